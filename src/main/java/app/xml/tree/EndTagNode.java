package app.xml.tree;

/**
 * Specialization of the {@link TagNode} class that marks the end of an element or of the document.
 */
public class EndTagNode extends TagNode {
   /**
    * XmlTreeParser also builds one named "END DOCUMENT" to mark the end of input.
    */
   public EndTagNode(String name) {
      super(NodeType.END_TAG_TYPE, name);
   }
}
