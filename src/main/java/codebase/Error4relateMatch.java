/*
 * Checked exception that carries only a message string.
 */
package codebase;

public class Error4relateMatch extends Exception
{
   public Error4relateMatch(String message)
   {
      super(message);
   }
}
