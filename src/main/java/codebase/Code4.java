/*
 * Owns one Message4 that every Data4 opened on it uses, plus a queue of locks that the Data4
 * lockAdd methods fill. Each public method is synchronized and forwards to the Message4. lock and
 * unlock then read a status and pass it to check.
 */
package codebase;

import java.io.IOException;
import java.util.Vector;

/**
 * One connection to the table server. The Data4 objects opened on it share its Message4.
 */
public class Code4
{
   /**
    * These statuses are returned, not thrown: EOF for a move past the last record, BOF for one
    * before the first, AFTER for a seek that misses, and LOCKED for a request blocked by another
    * connection's lock.
    */
   public static final short SUCCESS = 0;
   public static final short AFTER = 2;
   public static final short EOF = 3;
   public static final short BOF = 4;
   public static final short LOCKED = 50;

   Message4 m4 = new Message4();
   // Locks that Data4.lockAdd* queue for the next lock().
   Vector locks = new Vector();

   /**
    * Returns a status that is zero or positive, and throws one below zero with the server's
    * message.
    */
   short check(short status)
      throws Error4unexpected
   {
      // For example, EOF (3) is returned as 3, while any negative status throws with the error
      // text of the last reply.
      if (status < 0) throw new Error4unexpected(m4.errorMessage);
      return status;
   }

   public synchronized void connect(String address,
                                    short portNumber,
                                    String userId,
                                    String userPassword)
      throws IOException, Error4unexpected
   {
      m4.connect(address, portNumber, userId, userPassword);
   }

   public synchronized boolean connected()
   {
      return m4.connected();
   }

   public synchronized void disconnect()
      throws IOException
   {
      m4.disconnect();
   }

   public synchronized void ping(int sentBytes,
                                 int receiveBytes)
      throws IOException
   {
      m4.ping(sentBytes, receiveBytes);
   }

   public synchronized short lock()
      throws IOException, Error4unexpected
   {
      m4.lock(locks);
      // The queue is emptied before the status is checked, so a LOCKED or failed attempt also
      // discards its queued requests; a retry must queue them again.
      locks.removeAllElements();
      return check(m4.statusCode());
   }

   public synchronized short unlock()
      throws IOException, Error4unexpected
   {
      // Only held locks are released; the queue is left as it is.
      m4.unlock();
      return check(m4.statusCode());
   }

   public synchronized void setAccessMode(byte accessMode)
      throws IOException
   {
      m4.setAccessMode(accessMode);
   }

   public synchronized void setReadOnly(boolean value)
      throws IOException
   {
      m4.setReadOnly(value);
   }

   public synchronized void setReadLock(boolean value)
      throws IOException
   {
      m4.setReadLock(value);
   }

   public synchronized void setSafety(boolean value)
      throws IOException
   {
      m4.setSafety(value);
   }

   public synchronized void setUnlockAuto(byte unlockAuto)
      throws IOException
   {
      m4.setUnlockAuto(unlockAuto);
   }

   public synchronized void setDefaultUnique(byte uniqueMode)
      throws IOException
   {
      m4.setDefaultUnique(uniqueMode);
   }
}
