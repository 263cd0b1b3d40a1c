package codebase;

import java.io.IOException;

/**
 * What Message4 sends and receives for each field of a record, in the data's field order.
 */
abstract class Field4base
{
   /**
    * Data4.blank calls this on every registered field.
    */
   abstract void setBlank();

   protected abstract void receive() throws IOException, Error4message;

   protected abstract void send() throws IOException;
}
