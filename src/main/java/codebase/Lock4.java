/*
 * Pairs a data id with a lock code; Message4.lock writes each pair as two ints, id first. The
 * named codes are 0 and two negative values.
 */
package codebase;

final class Lock4
{
   static final int LOCK_ALL = -2;
   static final int LOCK_APPEND = 0;
   static final int LOCK_FILE = -1;

   private int dataId;
   private int lockCode;

   Lock4(int id, int code)
   {
      dataId = id;
      lockCode = code;
   }

   int getDataId()
   {
      return dataId;
   }

   int getLockCode()
   {
      return lockCode;
   }
}
