/*
 * Collects column definitions for a new table. Each add builds a Field4define, which checks the
 * arguments and throws Error4usage before anything is appended. Message4.create later reads the
 * Vector back through getFields. Duplicate names are not checked here.
 */
package codebase;

import java.util.Vector;

public class Field4info
{
   public static final char BINARY = 'B';
   public static final char CHARACTER = 'C';
   public static final char DATE = 'D';
   public static final char FLOAT = 'F';
   public static final char LOGICAL = 'L';
   public static final char NUMERIC = 'N';
   public static final char MEMO = 'M';
   public static final char GENERAL = 'G';

   protected static final char DELETE_FLAG = '*';

   private Vector createFields = new Vector();

   /**
    * Returns the Vector itself, so changes made through it show up in what create sends.
    */
   protected Vector getFields()
   {
      return createFields;
   }

   public synchronized void add(String name,
                                char type,
                                int length,
                                int decimals,
                                boolean allowNulls)
      throws Error4usage
   {
      createFields.addElement(new Field4define(name, type, length, decimals, allowNulls));
   }

   /**
    * Defaults allowNulls to false.
    */
   public void add(String name,
                   char type,
                   int length,
                   int decimals)
      throws Error4usage
   {
      add(name, type, length, decimals, false);
   }
}
