/*
 * Represents an attribute as a TagNode whose sibling links chain it to the next attribute of the
 * same element. It overrides the child accessors so it never holds children, which makes isLeaf
 * always true for it.
 */
package app.xml.tree;

/**
 * Represents an attribute specified for an XML tag-element.
 */
public class XmlAttribute extends TagNode {
   private String value = null;
   private String attributeType = null;

   ///////////////////////////////////////////////////////////////////////

   public XmlAttribute(String name, String value) {
      super(NodeType.ATTRIBUTE_TYPE, name);
      this.value = value;
   }
   public XmlAttribute(String name, String prefix, String namespace) {
      super(NodeType.ATTRIBUTE_TYPE, name, prefix, namespace);
   }

   ///////////////////////////////////////////////////////////////////////

   @Override
   public XmlNode getFirstChild() {
      return null;
   }

   public XmlAttribute getNextAttribute() {
      // The cast needs the next sibling to be an XmlAttribute; AttributeList only ever links
      // XmlAttribute instances.
      return (XmlAttribute)this.getNextSibling();
   }

   public String getValue() {
      return this.value;
   }

   @Override
   public void setFirstChild(XmlNode node) {}

   public void setType(String type) {
      this.attributeType = type;
   }

   public void appendAttribute(XmlAttribute attribute) {
      // Through XmlNode.setNextSibling, this also points the given attribute's previous-sibling
      // link back here.
      super.setNextSibling(attribute);
   }

   public void setValue(String value) {
      this.value = value;
   }
}
