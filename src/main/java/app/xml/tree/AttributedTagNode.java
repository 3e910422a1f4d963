/*
 * Adds an attribute list to a tag node. Every constructor types the node TAG_TYPE, which is the
 * type XmlSerializer checks before it casts a node to this class to write its attributes.
 */
package app.xml.tree;

/**
 * Specialization of the {@link TagNode} class that carries along an XML element together
 * with its attributes.
 */
public class AttributedTagNode extends TagNode {
   /**
    * Stays null until setAttributes is called; XmlSerializer then writes no attributes.
    * XmlTreeParser always sets a list, which may be empty.
    */
   private AttributeList attributes = null;

   ///////////////////////////////////////////////////////////////////////

   public AttributedTagNode() {
      super(NodeType.TAG_TYPE);
   }
   public AttributedTagNode(String name) {
      super(NodeType.TAG_TYPE, name);
   }
   public AttributedTagNode(String name, String prefix, String namespace) {
      super(NodeType.TAG_TYPE, name, prefix, namespace);
   }

   ///////////////////////////////////////////////////////////////////////

   public AttributeList getAttributes() {
      return this.attributes;
   }

   ///////////////////////////////////////////////////////////////////////

   public void setAttributes(AttributeList attributes) {
      this.attributes = attributes;
   }
}
