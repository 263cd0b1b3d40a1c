/*
 * Thrown for invalid definitions, such as an empty tag name or expression.
 */
package codebase;

public class Error4usage extends Exception
{
   public Error4usage(String message)
   {
      super(message);
   }
}
