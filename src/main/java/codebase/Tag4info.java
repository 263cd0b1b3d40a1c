package codebase;

import java.util.Vector;

/**
 * Collects tag definitions in the order they are sent when a table or an index is created.
 */
public class Tag4info
{
   private Vector createTags = new Vector();

   /**
    * Returns the vector itself, not a copy, so later additions show in it.
    */
   protected Vector getTags()
   {
      return createTags;
   }

   public synchronized void add(String name,
                                String expression,
                                String filter,
                                short unique,
                                short descending)
      throws Error4usage
   {
      // An empty name or expression throws before anything is added.
      createTags.addElement(new Tag4define(name, expression, filter, unique, descending));
   }
}
