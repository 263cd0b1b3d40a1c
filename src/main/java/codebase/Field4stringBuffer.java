package codebase;

import java.io.IOException;

public class Field4stringBuffer extends Field4
{
   public StringBuffer contents;
   protected int messageFieldLength;

   public Field4stringBuffer(Data4 data,
                             String name)
      throws IOException, Error4usage, Error4unexpected,
             Error4field, Error4message
   {
      super(data, name, "CNFDBGML");

      switch (type)
      {
         // message field length encodings for the following column types
         // do not have explicit field lengths; field lengths and
         // variable-length encoding must be managed separately.
         case 'B':
         case 'G':
         case 'M':
            // Zero means no fixed length. Message4.receiveField refuses the full-length code for
            // zero, and sendField then writes a null marker instead of an unchanged one.
            messageFieldLength = 0;
            break;
         default:
            // Keeps a length already set, and otherwise uses the declared column length.
            if (messageFieldLength == 0) messageFieldLength = length;
      }
   }

   void setBlank()
   {
      contents = new StringBuffer();
   }

   protected synchronized void receive()
      throws IOException, Error4message
   {
      d4.getStringBuffer(this);
   }

   protected synchronized void send()
      throws IOException
   {
      d4.putStringBuffer(this);
   }
}
