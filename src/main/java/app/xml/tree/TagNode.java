/*
 * Adds a local name, prefix and namespace to XmlNode for element and attribute nodes. A node
 * renders as the qualified name that XmlSerializer writes into tags.
 */
package app.xml.tree;

/**
 * Specialization of the {@link XmlNode} class that carries along an XML element.
 */
public class TagNode extends XmlNode {
   private String namespace = null;
   private String prefix = null;
   private String name = null;

   ///////////////////////////////////////////////////////////////////////

   public TagNode(NodeType type) {
      super(type);
   }
   public TagNode(NodeType type, String name) {
      super(type);
      this.name = name;
   }
   public TagNode(NodeType type, String name, String prefix, String namespace) {
      super(type);

      this.name = name;
      this.prefix = prefix;
      this.namespace = namespace;
   }

   ///////////////////////////////////////////////////////////////////////

   public String getName() {
      return this.name;
   }
   @Override
   public String toString() {
      // For name "text" and prefix "android" this yields "android:text"; with a null prefix, only
      // the name is returned.
      String result = this.name;

      if(this.prefix != null) {
         result = this.prefix + ':' + result;
      }

      return result;
   }
}
