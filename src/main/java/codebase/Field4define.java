/*
 * Describes one column to create (name, type letter, length, decimals and a nulls flag) and checks
 * these on construction. Message4 writes the values out in sendFields and can overwrite type,
 * length and decimals in registerField.
 */
package codebase;

final class Field4define
{
   private String name;
   private char type;
   private int length;
   private int decimals;
   private boolean allowNulls;

   /**
    * Leaves every field at its default (null name, type 0, zeros, false) and makes none of the
    * checks the five-argument constructor makes.
    */
   Field4define()
   {
   }

   Field4define(String fieldName,
                char fieldType,
                int fieldLength,
                int fieldDecimals,
                boolean nulls)
      throws Error4usage
   {
      // The checks run in the order name, type, length, decimals, so only the first problem is
      // reported. For example, ("AMOUNT", 'N', 10, 2, false) passes, while length 0 throws
      // "Invalid field length".
      if ((fieldName == null) || (fieldName.length() == 0))
         throw new Error4usage("fieldName is empty");
      name = new String(fieldName);
      type = fieldType;
      switch (type)
      {
      case 'B':
      case 'C':
      case 'D':
      case 'F':
      case 'G':
      case 'L':
      case 'M':
      case 'N':
         break;
      default:
         throw new Error4usage("Invalid field type");
      }
      length = fieldLength;
      if (length < 1)
         throw new Error4usage("Invalid field length");
      decimals = fieldDecimals;
      if (decimals < 0)
         throw new Error4usage("Invalid field decimals");
      allowNulls = nulls;
   }

   synchronized String getName()
   {
      return name;
   }

   synchronized char getType()
   {
      return type;
   }

   /**
    * The setters make no range or type checks.
    */
   synchronized void setType(char t)
   {
      type = t;
   }

   synchronized int getLength()
   {
      return length;
   }

   synchronized void setLength(int len)
   {
      length = len;
   }

   synchronized int getDecimals()
   {
      return decimals;
   }

   synchronized void setDecimals(int dec)
   {
      decimals = dec;
   }

   synchronized boolean getNulls()
   {
      return allowNulls;
   }

}
