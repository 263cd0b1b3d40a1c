/*
 * Opens a TCP connection and runs a login handshake in its constructor: a connect code and a
 * version, then the user and the password, each as a short length followed by one byte per char. A
 * negative reply short is followed by a short length and that many message bytes, which become an
 * Error4unexpected after the socket is closed. Every read and write is a synchronized wrapper over
 * DataInputStream or DataOutputStream, so multi-byte values are big-endian. Reads are buffered,
 * writes are not.
 */
package codebase;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * One connection to the server, big-endian. Output goes straight to the socket, so requests that
 * read no reply reach the server without a flush.
 */
final class Socket4
{
   private Socket socket;
   private DataInputStream in;
   private DataOutputStream out;

   Socket4(String address,
           short portNumber,
           String userId,
           String userPassword)
      throws IOException, Error4unexpected
   {
      // Ports above 32767 arrive negative in a short.
      socket = new Socket(address, portNumber & 0xFFFF);
      // This disables Nagle's algorithm, so small requests are sent at once instead of waiting to
      // be combined.
      socket.setTcpNoDelay(true);
      in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
      out = new DataOutputStream(socket.getOutputStream());
      writeShort(Message4.JAVA4CONNECT);
      writeShort(Message4.VERSION);
      // The length counts chars; writeString sends only the low byte of each char, so the prefix
      // equals the number of bytes sent.
      writeShort((short) userId.length());
      writeString(userId);
      writeShort((short) userPassword.length());
      writeString(userPassword);
      // Any zero or positive reply accepts the login; any negative one refuses it.
      if (readShort() < 0)
      {
         // The message length is read from the next short.
         byte[] message = new byte[readShort()];
         readBuffer(message);
         // The socket is closed before the throw, so a refused login leaves no connection open.
         socket.close();
         throw new Error4unexpected(new String(message));
      }
   }

   synchronized void flush()
      throws IOException
   {
      out.flush();
   }

   synchronized void close()
      throws IOException
   {
      socket.close();
   }

   synchronized byte readByte()
      throws IOException
   {
      return in.readByte();
   }

   synchronized short readShort()
      throws IOException
   {
      return in.readShort();
   }

   synchronized int readInt()
      throws IOException
   {
      return in.readInt();
   }

   synchronized double readDouble()
      throws IOException
   {
      return in.readDouble();
   }

   synchronized void readBuffer(byte[] buffer)
      throws IOException
   {
      // readFully blocks until the array is full, and throws EOFException if the stream ends
      // first.
      in.readFully(buffer);
   }

   synchronized void writeByte(byte value)
      throws IOException
   {
      out.writeByte(value);
   }

   synchronized void writeShort(short value)
      throws IOException
   {
      out.writeShort(value);
   }

   synchronized void writeInt(int value)
      throws IOException
   {
      out.writeInt(value);
   }

   synchronized void writeDouble(double value)
      throws IOException
   {
      out.writeDouble(value);
   }

   synchronized void writeBuffer(byte[] buffer)
      throws IOException
   {
      // The whole array is written with no length prefix, so the reader must already know its
      // size.
      out.write(buffer);
   }

   synchronized void writeString(String value)
      throws IOException
   {
      // One byte a char.
      out.writeBytes(value);
   }

   synchronized void writeStringUnicode(String value)
      throws IOException
   {
      // Two bytes a char, high byte first.
      out.writeChars(value);
   }
}
