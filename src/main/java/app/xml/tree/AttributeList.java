/*
 * Keeps an element's attributes as a chain of XmlAttribute nodes linked through their sibling
 * fields. The head and tail pointers let append and prepend each run in constant time, and
 * iteration follows getNextAttribute from the head until it returns null.
 */
package app.xml.tree;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Provides a linked-list representation of {@link XmlAttribute} definitions applied
 * to an element.
 */
public class AttributeList {
   /**
    * Both are null while the list is empty; after the first attribute is added, both point at it.
    */
   private XmlAttribute head = null;
   private XmlAttribute tail = null;

   ///////////////////////////////////////////////////////////////////////

   public void append(XmlAttribute attribute) {
      // Null is ignored, so append(null) leaves the list unchanged.
      if(attribute != null) {
         if(this.head == null) {
            this.head = attribute;
         }
         else {
            this.tail.appendAttribute(attribute);
         }

         this.tail = attribute;
      }
   }

   public Iterator iterator() {
      return new AttributeList.AttributeIterator(this.head);
   }

   public void prepend(XmlAttribute attribute) {
      if(attribute != null) {
         if(this.head == null) {
            this.head = this.tail = attribute;
         }
         else {
            // Linking the new node to the old head also sets the old head's previous-sibling link
            // back to the new node.
            attribute.appendAttribute(this.head);
            this.head = attribute;
         }
      }
   }

   ///////////////////////////////////////////////////////////////////////

   private static class AttributeIterator implements Iterator {
      private XmlAttribute current = null;

      public AttributeIterator(XmlAttribute head) {
         this.current = head;
      }

      @Override
      public boolean hasNext() {
         return this.current != null;
      }

      @Override
      public Object next() {
         XmlAttribute result = this.current;
         if(result == null) {
            throw new NoSuchElementException();
         }

         this.current = result.getNextAttribute();
         return result;
      }

      @Override
      public void remove() {
         // Removal is unsupported, so attributes leave the chain only through direct link changes
         // on the nodes.
         throw new UnsupportedOperationException();
      }
   }
}
