package app.xml.tree;

/**
 * Specialization of the {@link XmlNode} class that carries along some piece of text.
 */
public class TextNode extends XmlNode {
   private String text;

   ///////////////////////////////////////////////////////////////////////

   public TextNode(String text) {
      super(NodeType.TEXT_TYPE);
      this.text = text;
   }
   /**
    * Lets comments share this class: the parser passes COMMENT_TYPE, and the serializer wraps that
    * text in comment markers.
    */
   public TextNode(NodeType type, String text) {
      super(type);
      this.text = text;
   }

   /** {@inheritDoc} */
   @Override
   public String toString() {
      return this.text;
   }
}
