package codebase;

import java.io.IOException;

/**
 * One column of a Data4's current record, registered with the server when it is built.
 */
public abstract class Field4 extends Field4base
{
   protected Data4 d4;
   protected char type;
   protected int length;

   protected Field4(Data4 data,
                    String name,
                    String types)
      throws IOException, Error4field
   {
      d4 = data;
      Field4define field = new Field4define();
      // Registered before the type check, so even a refused field keeps its slot.
      d4.registerField(this, name, field);
      type = field.getType();
      length = field.getLength();
      // The server has registered the column, so this field stays in the data's field order.
      if (types.indexOf(type) < 0)
         throw new Error4field("Column " + name + " has type " + type + ", not one of " + types);
   }

   /**
    * Deletion flag: registered with no name and fixed as one byte of type DELETE_FLAG.
    */
   protected Field4(Data4 data)
      throws IOException, Error4field
   {
      d4 = data;
      d4.registerField(this, null, null);
      type = Field4info.DELETE_FLAG;
      length = 1;
   }
}
