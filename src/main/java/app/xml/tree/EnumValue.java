/*
 * Gives each instance a name and an ordinal counted per class. The constructor looks up, or
 * creates, a registry entry for the passed class and takes that entry's current count before
 * incrementing it. The registry is one static list shared by all subclasses; it is searched
 * linearly and keeps every instance ever created.
 */
package app.xml.tree;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Serves as a base-class for named, enumeration-like types. Each instance receives an
 * ordinal that counts the instances created for its class.
 */
public abstract class EnumValue {
   private static class RegistryEntry {
      public int key;
      public int count;
      public ArrayList instances;

      RegistryEntry(int key) {
         this.key = key;
         this.count = 0;
         this.instances = new ArrayList();
      }
   }

   ///////////////////////////////////////////////////////////////////////

   private static ArrayList registry = new ArrayList();

   private String name;
   private int ordinal;

   ///////////////////////////////////////////////////////////////////////

   public EnumValue(String name, Class clazz) {
      this.name = name;
      EnumValue.RegistryEntry entry = findEntry(clazz, true);
      // Post-increment: the first instance for a class gets ordinal 0, the second gets 1, and so
      // on.
      this.ordinal = entry.count++;
      entry.instances.add(this);
   }

   ///////////////////////////////////////////////////////////////////////

   private static EnumValue.RegistryEntry findEntry(Class clazz, boolean create) {
      EnumValue.RegistryEntry result = null;
      // Entries are matched by the class object's hashCode, not by the class itself.
      int key = clazz.hashCode();
      Iterator i = registry.iterator();

      while(i.hasNext()) {
         EnumValue.RegistryEntry entry = (EnumValue.RegistryEntry)i.next();

         if(entry.key == key) {
            result = entry;
            break;
         }
      }

      // When create is false, a class that has no entry yields null instead of a new entry.
      if(result == null && create) {
         result = new EnumValue.RegistryEntry(key);
         registry.add(result);
      }

      return result;
   }

   ///////////////////////////////////////////////////////////////////////

   public String getName() {
      return this.name;
   }
   @Override
   public String toString() {
      return this.getName();
   }
}
