/*
 * Carries a record's deletion state as a boolean and exchanges it with d4 through getDeleted and
 * putDeleted. The two one-byte arrays hold the flag characters '*' for deleted and ' ' for not
 * deleted as bytes, filled once when the class loads.
 */
package codebase;

import java.io.IOException;

public class Field4deleteFlag extends Field4
{
   protected static final char DELETION_FLAG = '*';
   protected static final char NOT_DELETION_FLAG = ' ';
   protected static byte[] deletedValue = new byte[1];
   protected static byte[] undeletedValue = new byte[1];

   static
   {
      deletedValue[0] = (byte) DELETION_FLAG;
      undeletedValue[0] = (byte) NOT_DELETION_FLAG;
   }

   public boolean deleted;

   /**
    * Unlike the named field classes, it is built from the data object alone, with no column name.
    */
   public Field4deleteFlag(Data4 data)
      throws IOException, Error4usage, Error4unexpected,
             Error4message, Error4field
   {
      super(data);
   }

   void setBlank()
   {
      deleted = false;
   }

   protected synchronized void receive()
      throws IOException, Error4message
   {
      d4.getDeleted(this);
   }

   protected synchronized void send()
      throws IOException
   {
      d4.putDeleted(this);
   }
}
