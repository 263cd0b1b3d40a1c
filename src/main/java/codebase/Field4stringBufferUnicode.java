package codebase;

import java.io.IOException;

/**
 * Same as Field4stringBuffer but goes through the Unicode get and put routines. Its type list
 * leaves out L.
 */
public class Field4stringBufferUnicode extends Field4
{
   public StringBuffer contents;
   protected int messageFieldLength;

   public Field4stringBufferUnicode(Data4 data,
                                    String name)
      throws IOException, Error4usage, Error4unexpected,
             Error4field, Error4message
   {
      super(data, name, "CNFDBGM");

      switch (type)
      {
         // message layer field length encodings for the following column types
         // do not have explicit field lengths; field lengths and
         // variable-length encoding must be managed separately.
         case 'B':
         case 'G':
         case 'M':
            // Zero means no fixed length, as in Field4stringBuffer.
            messageFieldLength = 0;
            break;
         default:
            // Fixed-size types always take the declared column length here.
            messageFieldLength = length;
      }
   }

   void setBlank()
   {
      contents = new StringBuffer();
   }

   protected synchronized void receive()
      throws IOException, Error4message
   {
      d4.getStringBufferUnicode(this);
   }

   protected synchronized void send()
      throws IOException
   {
      d4.putStringBufferUnicode(this);
   }
}
