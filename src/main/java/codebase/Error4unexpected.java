/*
 * Thrown for negative statuses, failed opens and refused logins, carrying the server's message.
 */
package codebase;

public class Error4unexpected extends Exception
{
   public Error4unexpected(String message)
   {
      super(message);
   }
}
