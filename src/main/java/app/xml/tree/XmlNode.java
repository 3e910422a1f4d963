/*
 * Stores a node's type and its links to its parent, first child and neighbouring siblings.
 * Children are reached by following nextSibling from firstChild, so a node keeps no list of them.
 * The setters keep some back-links in step: setFirstChild sets the child's parent, and
 * setNextSibling sets the sibling's previous link.
 */
package app.xml.tree;

/**
 * Represents a node in a parsed XML tree. The {@link XmlTreeParser} class parses an
 * input-stream of XML into a tree of these nodes.
 */
public abstract class XmlNode {
   private NodeType type;
   private XmlNode parent = null;
   private XmlNode firstChild = null;
   private XmlNode nextSibling = null;
   private XmlNode previousSibling = null;

   ///////////////////////////////////////////////////////////////////////

   public XmlNode(NodeType type) {
      this.type = type;
   }

   ///////////////////////////////////////////////////////////////////////

   public XmlNode getFirstChild() {
      return this.firstChild;
   }
   public XmlNode getLastChild() {
      // Walks the whole sibling chain, so the cost grows with the number of children; returns null
      // when there are none.
      XmlNode result = this.getFirstChild();

      for(XmlNode sibling = result; sibling != null; sibling = sibling.getNextSibling()) {
         result = sibling;
      }

      return result;
   }
   public XmlNode getNextSibling() {
      return this.nextSibling;
   }

   ///////////////////////////////////////////////////////////////////////

   public NodeType getType() {
      return this.type;
   }

   ///////////////////////////////////////////////////////////////////////

   public boolean isLeaf() {
      // Goes through getFirstChild, so subclasses that override it, such as XmlAttribute, decide
      // what counts as a leaf.
      return this.getFirstChild() == null;
   }

   ///////////////////////////////////////////////////////////////////////

   public void setFirstChild(XmlNode child) {
      this.firstChild = child;

      // Only the given node gets its parent set here.
      if(child != null) {
         child.setParent(this);
      }
   }
   public void setParent(XmlNode parent) {
      this.parent = parent;
   }
   public void setPreviousSibling(XmlNode node) {
      this.previousSibling = node;
   }
   public void setNextSibling(XmlNode sibling) {
      this.nextSibling = sibling;

      if(sibling != null) {
         sibling.setPreviousSibling(this);
      }
   }

   ///////////////////////////////////////////////////////////////////////

   @Override
   public abstract String toString();
}
