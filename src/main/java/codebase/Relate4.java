/*
 * Abstract base for a tree of related data sets. Each node keeps its Data4, its direct master, the
 * topmost master and a Vector of slaves, while subclasses supply navigation, query, sort and
 * locking. finalize calls free, so free also runs when the collector finalizes the object, even if
 * it was called before.
 */
package codebase;

import java.util.Vector;

public abstract class Relate4
{
   protected Data4 data;
   protected Relate4 master;
   protected Relate4 topMaster;
   protected Vector slaves;

   /**
    * These are distinct short codes from 105 to 110, not in declaration order: SCAN is 109 and
    * APPROX is 110.
    */
   public static final short BLANK = 105;
   public static final short SKIPREC = 106;
   public static final short ERROR = 107;
   public static final short EXACT = 108;
   public static final short APPROX = 110;
   public static final short SCAN = 109;

   public Data4 getData4()
   {
      return data;
   }


   protected void finalize()
   {
      free();
   }

   /**
    * Steps one record by delegating to skip(1) and returns its result.
    */
   public short skip()
      throws Error4relateMatch
   {
      return skip(1);
   }

   public abstract short bottom() throws Error4relateMatch;

   public abstract void changed();

   public abstract void doAll() throws Error4relateMatch;

   public abstract void doOne() throws Error4relateMatch;

   public abstract boolean eof();

   public abstract void errorAction(short fail);

   public abstract void free();

   public abstract void lockAdd();

   public abstract void matchLen(int len);

   public abstract boolean optimizeable();

   public abstract void querySet(String query);

   public abstract short skip(int i) throws Error4relateMatch;

   public abstract void skipEnable();

   public abstract void sortSet(String sort);

   public abstract short top() throws Error4relateMatch;

   public abstract void type(short longint);

}
