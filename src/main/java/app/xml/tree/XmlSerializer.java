/*
 * Turns a node tree back into XML text. toString writes the root and each of its following
 * siblings through appendNode, which writes the start tag, recurses into children that have
 * children of their own and closes the tag. Leaf nodes go through appendContent alone, so an
 * element without children becomes a self-closing tag, and text is escaped in place. The output
 * builds up in one StringBuffer, which toString replaces on every call.
 */
package app.xml.tree;

import java.util.Iterator;

/**
 * Class that knows how to serialize an {@link XmlNode} tree as it results from parsing
 * some XML-fragment.
 */
public class XmlSerializer {
   private StringBuffer buffer = null;
   private XmlNode root;

   private final int indentSize = 4;
   /**
    * Rises by indentSize on entering each node written through appendNode and falls by the same
    * amount on leaving, so it is back to 0 after each top-level node.
    */
   private int indentLevel;

   ///////////////////////////////////////////////////////////////////////

   public XmlSerializer(XmlNode root) {
      this.root = root;
   }

   ///////////////////////////////////////////////////////////////////////

   private void dedent(boolean childrenAreAllLeaves) {
      this.indentLevel -= this.indentSize;

      if(!childrenAreAllLeaves) {
         this.noOp();
      }
   }
   private void appendEndTag(XmlNode node) {
      // Only TAG_TYPE nodes get a closing tag, and appendNode calls this only for nodes with
      // children, since leaf elements already closed themselves with "/>".
      if(node != null && node.getType() == NodeType.TAG_TYPE) {
         String elementName = node.toString();

         this.buffer.append("</");
         this.buffer.append(elementName);
         this.buffer.append('>');
      }
   }

   ///////////////////////////////////////////////////////////////////////

   private String escapeXml(String xml) {
      if(xml == null) {
         return null;
      }

      // Checking first lets strings without special characters skip all five replacement passes.
      boolean requiresReplacement =
            xml.contains("&")
            || xml.contains("'")
            || xml.contains("\"")
            || xml.contains("<")
            || xml.contains(">")
            ;

      if(requiresReplacement) {
         // & must be replaced first; otherwise the entities added below would be escaped again,
         // turning "<" into "&amp;lt;".
         xml = xml.replaceAll("&", "&amp;");
         xml = xml.replaceAll("\'", "&apos;");
         xml = xml.replaceAll("\"", "&quot;");
         xml = xml.replaceAll("<", "&lt;");
         xml = xml.replaceAll(">", "&gt;");
      }

      // For example, "a<b & c" comes out as "a&lt;b &amp; c".
      return xml;
   }

   private void noOp() {}

   private void appendChildren(XmlNode node) {
      if(node != null) {
         XmlNode child = node.getFirstChild();

         while(child != null) {
            // A child that has children of its own is written as a full element; a leaf child,
            // whether text, comment or empty element, goes through appendContent.
            if(!child.isLeaf()) {
               this.appendNode(child);
            }
            else {
               this.appendContent(child);
            }

            child = child.getNextSibling();
         }
      }
   }
   private void indent() {
      this.noOp();
      this.indentLevel += this.indentSize;
   }
   private void appendNode(XmlNode node) {
      if(node != null) {
         this.indent();

         this.appendContent(node);
         boolean childrenAreAllLeaves = true;

         if(!node.isLeaf()) {
            // The flag stays true only if no child has children of its own.
            for(XmlNode child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
               if(!child.isLeaf()) {
                  childrenAreAllLeaves = false;
               }
            }

            this.appendChildren(node);
            this.appendEndTag(node);
         }

         this.dedent(childrenAreAllLeaves);
      }
   }
   private void appendAttribute(XmlAttribute attr) {
      String attrName = attr.toString();

      this.buffer.append(attrName);
      this.buffer.append("=\"");

      // Unescaped first and then escaped, so an already escaped value such as "&amp;" is not
      // doubled to "&amp;amp;".
      String attrValue = this.unescapeXml(attr.getValue());
      attrValue = this.escapeXml(attrValue);

      this.buffer.append(attrValue);
      this.buffer.append('\"');
   }
   private void appendContent(XmlNode node) {
      if(node != null) {
         NodeType type = node.getType();

         if(type == NodeType.TAG_TYPE) {
            this.appendStartTag(node);
         }
         else {
            String text = node.toString();

            // Comments are written on a new line inside <!-- -->; text is escaped, as its
            // entities and CDATA sections were resolved when parsed.
            if(type == NodeType.COMMENT_TYPE) {
               text = "\n<!--" + text + "-->";
            }
            else if(type == NodeType.TEXT_TYPE) {
               text = this.escapeXml(text);
            }

            this.buffer.append(text);
         }
      }
   }
   private void appendStartTag(XmlNode xmlNode) {
      String name = xmlNode.toString();

      this.buffer.append("<");
      this.buffer.append(name);

      // The cast requires every TAG_TYPE node to be an AttributedTagNode, which is what
      // XmlTreeParser builds.
      AttributedTagNode tagNode = (AttributedTagNode)xmlNode;
      AttributeList attributes = tagNode.getAttributes();

      if(attributes != null) {
         Iterator i = attributes.iterator();

         while(i.hasNext()) {
            XmlAttribute attr = (XmlAttribute)i.next();

            this.buffer.append(' ');
            this.appendAttribute(attr);
         }
      }

      // An element without children closes itself here, so appendEndTag is never reached for it.
      if(xmlNode.isLeaf()) {
         this.buffer.append("/>");
      }
      else {
         this.buffer.append('>');
      }
   }
   /**
    * Calls contains on the argument, so a null attribute value throws NullPointerException here.
    */
   private String unescapeXml(String xml) {
      String result = xml;

      if(result.contains("&")) {
         // &amp; is decoded first, so "&amp;lt;" becomes "&lt;" and then "<" in the later pass.
         result = result.replaceAll("&amp;", "&");
         result = result.replaceAll("&apos;", "\'");
         result = result.replaceAll("&quot;", "\"");
         result = result.replaceAll("&lt;", "<");
         result = result.replaceAll("&gt;", ">");
      }

      return result;
   }

   ///////////////////////////////////////////////////////////////////////

   @Override
   public String toString() {
      // A fresh buffer on each call makes repeated toString calls return the same text instead of
      // accumulating it.
      this.buffer = new StringBuffer();
      XmlNode currentNode = this.root;

      while(currentNode != null) {
         // Each top-level sibling starts again at indent level 0.
         this.indentLevel = 0;
         this.appendNode(currentNode);
         currentNode = currentNode.getNextSibling();
      }

      return this.buffer.toString();
   }
}
