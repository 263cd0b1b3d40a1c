/*
 * Checked exception declared by field receives and record moves.
 */
package codebase;

public class Error4message extends Exception
{
   public Error4message(String message)
   {
      super(message);
   }
}
