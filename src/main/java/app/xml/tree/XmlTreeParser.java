/*
 * Builds an XmlNode tree from a stream with a namespace-aware pull parser. parse sets up the
 * parser and calls parseNode once. parseNode reads tokens until it can return one node; for a
 * start tag it calls itself repeatedly to collect children until a returned EndTagNode marks the
 * matching end. The parser and the root element sit in fields shared by these methods, and the
 * root's namespace declarations are added to its attributes when its end tag is read.
 */
package app.xml.tree;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Implementation of a parser that sets up a tree-representation for the XML being parsed.
 */
public class XmlTreeParser {
   private XmlPullParser parser = null;
   private XmlNode root = null;

   ///////////////////////////////////////////////////////////////////////

   private void declareNamespaces(int currentDepth) throws XmlPullParserException {
      // Copies the namespace declarations made at this depth to the front of the root
      // element's attribute list.
      AttributeList attributes = ((AttributedTagNode)this.root).getAttributes();

      // getNamespaceCount(d) counts the declarations in scope at depth d, so the indexes from the
      // parent depth's count up to this depth's count are the ones declared here; at depth 1 the
      // parent depth is 0.
      int startOffset = this.parser.getNamespaceCount(currentDepth - 1);
      int n = this.parser.getNamespaceCount(currentDepth);

      // Walking backwards while prepending keeps the declaration order: indexes 0 and 1 are
      // prepended as 1 and then 0, which leaves 0 first.
      for(int i = n - 1; i >= startOffset; i--) {
         attributes.prepend(this.createNamespace(i));
      }
   }

   ///////////////////////////////////////////////////////////////////////

   private XmlAttribute createAttribute(int index) {
      String name = this.parser.getAttributeName(index);
      String prefix = this.parser.getAttributePrefix(index);
      String namespace = this.parser.getAttributeNamespace(index);

      XmlAttribute attr = new XmlAttribute(name, prefix, namespace);
      String type = this.parser.getAttributeType(index);
      String value = this.parser.getAttributeValue(index);

      attr.setType(type);
      attr.setValue(value);

      return attr;
   }
   private XmlAttribute createNamespace(int n) throws XmlPullParserException {
      String prefix = this.parser.getNamespacePrefix(n);
      String uri = this.parser.getNamespaceUri(n);

      // The name holds the declared prefix and the prefix holds "xmlns", so prefix "a" serializes
      // as xmlns:a with the URI as its value.
      XmlAttribute attr = new XmlAttribute(prefix, "xmlns", uri);
      attr.setValue(uri);

      return attr;
   }
   private AttributedTagNode createElement() {
      String name = this.parser.getName();
      String prefix = this.parser.getPrefix();
      String namespace = this.parser.getNamespace();

      AttributedTagNode tagNode = new AttributedTagNode(name, prefix, namespace);
      AttributeList attributes = new AttributeList();

      int numAttributes = this.parser.getAttributeCount();

      // Attributes are appended in parser order, so serialization keeps their source order.
      for(int i = 0; i < numAttributes; i++) {
         attributes.append(this.createAttribute(i));
      }

      tagNode.setAttributes(attributes);
      return tagNode;
   }

   ///////////////////////////////////////////////////////////////////////

   private XmlNode parseNode() throws IOException, XmlPullParserException {
      XmlNode result = null;
      // These locals belong to a single call, so each element builds its own child chain.
      XmlNode firstChild = null;
      XmlNode previousSibling = null;
      int state = 0;

      do {
         state = this.parser.nextToken();

         if(state == XmlPullParser.START_TAG) {
            result = this.createElement();

            // Depth 1 is the outermost element; recording it here lets declareNamespaces find it
            // at the end tag.
            if(this.parser.getDepth() == 1) {
               this.root = result;
            }

            // Collects the children until the matching end-tag is reached.
            while(true) {
               XmlNode child = this.parseNode();

               // The end marker is dropped rather than linked as a child; an empty element such as
               // <a/> meets it at once and stays a leaf.
               if(child instanceof EndTagNode) {
                  break;
               }

               if(firstChild == null) {
                  firstChild = child;
               }
               else {
                  previousSibling.setNextSibling(child);
               }

               previousSibling = child;
            }

            // Only the first child is attached; the rest hang off it through sibling links.
            result.setFirstChild(firstChild);
         }
         else if(state == XmlPullParser.COMMENT) {
            String text = this.parser.getText();
            result = new TextNode(NodeType.COMMENT_TYPE, text);
         }
         else if(state == XmlPullParser.TEXT || state == XmlPullParser.ENTITY_REF
               || state == XmlPullParser.CDSECT) {
            String text = this.parser.getText();
            result = new TextNode(text);
         }
         else if(state == XmlPullParser.END_TAG) {
            String text = this.parser.getName();
            result = new EndTagNode(text);
            // At an end tag the parser reports the closing element's depth, so 1 means the root is
            // closing while its namespaces are still in scope.
            int depth = this.parser.getDepth();

            if(depth == 1) {
               declareNamespaces(depth);
            }
         }
         else if(state == XmlPullParser.END_DOCUMENT) {
            // Also ends the child loop if input runs out before an element is closed.
            result = new EndTagNode("END DOCUMENT");
         }
         else {
            // Other tokens, such as processing instructions, document type declarations and
            // ignorable whitespace, are skipped.
            continue;
         }

         break;
      }
      while(true);

      return result;
   }

   ///////////////////////////////////////////////////////////////////////

   private XmlPullParser createPullParser() throws XmlPullParserException {
      XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
      // With namespace awareness, getName returns the local name and getPrefix the prefix, which
      // TagNode joins back as prefix:name.
      factory.setNamespaceAware(true);
      factory.setValidating(false);

      return factory.newPullParser();
   }

   ///////////////////////////////////////////////////////////////////////

   public XmlNode parse(InputStream xmlStream) throws IOException, XmlPullParserException {
      XmlNode result = null;
      XmlPullParser parser = this.createPullParser();
      this.parser = parser;

      if(parser != null) {
         parser.setInput(xmlStream, "UTF-8");
         // Returns the first node read; when the document begins with its root element, that node
         // carries the whole tree.
         result = this.parseNode();
      }

      return result;
   }
}
