/*
 * Thrown when a column cannot be registered or its type is refused.
 */
package codebase;

public class Error4field extends Exception
{
   public Error4field(String message)
   {
      super(message);
   }
}
