/*
 * Defines the five node kinds as shared instances, which the tree code compares with ==. They are
 * built in declaration order when the class initializes, so their ordinals run from ATTRIBUTE at 0
 * to TEXT at 4.
 */
package app.xml.tree;

/**
 * Represents one of the types of an {@link XmlNode} instance.
 */
public class NodeType extends EnumValue {
   public static NodeType ATTRIBUTE_TYPE = new NodeType("ATTRIBUTE");
   public static NodeType COMMENT_TYPE = new NodeType("COMMENT");
   public static NodeType END_TAG_TYPE = new NodeType("END_TAG");
   public static NodeType TAG_TYPE = new NodeType("TAG");
   public static NodeType TEXT_TYPE = new NodeType("TEXT");

   ///////////////////////////////////////////////////////////////////////

   public NodeType(String name) {
      super(name, NodeType.class);
   }
}
