/*
 * Holds a numeric column's value as a Double, which receive reads through d4.getDouble and send
 * writes through d4.putDouble; setBlank resets it to 0.0, and the constructor passes the type
 * letters "CNF" to Field4.
 */
package codebase;

import java.io.IOException;

public class Field4double extends Field4
{
   public Double contents;

   public Field4double(Data4 data,
                       String name)
      throws IOException, Error4usage, Error4unexpected,
             Error4field, Error4message
   {
      super(data, name, "CNF");
   }

   synchronized void setBlank()
   {
      contents = new Double(0.0);
   }

   protected synchronized void receive()
      throws IOException, Error4message
   {
      d4.getDouble(this);
   }

   protected synchronized void send()
      throws IOException
   {
      d4.putDouble(this);
   }
}
