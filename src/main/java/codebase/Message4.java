/*
 * Speaks a binary request protocol over a Socket4: each request writes a short command code and
 * then its arguments. Requests that expect a reply call getStatus, which flushes and reads a short
 * status, plus an error text when the status is negative. Strings go as a length followed by the
 * text, and field values use the length-tagged form of sendField and receiveField. The request
 * methods use commSocket, which is null until connect, so connect must come first. currentDataID
 * tracks which data file the server acts on: open and create set it from the reply, and
 * setCurrentData sends a select only when it changes.
 */
package codebase;

import java.io.IOException;
import java.util.Vector;

final class Message4
{
   /**
    * Each request starts with one of these codes; JAVA4SEEK_N serves the String, byte-array and
    * Unicode seeks alike.
    */
   private static final short STREAM4PING = 10050;
   private static final short JAVA4LOCK = 20100;
   private static final short JAVA4UNLOCK = 20200;
   private static final short JAVA4WRITE = 20300;
   private static final short JAVA4GO = 20400;
   private static final short JAVA4SKIP = 20500;
   private static final short JAVA4SEEK_N = 20600;
   private static final short JAVA4SEEK_DBL = 20650;
   private static final short JAVA4OPEN = 21100;
   private static final short JAVA4CLOSE = 21200;
   private static final short JAVA4REC_COUNT = 21300;
   public static final short JAVA4CONNECT = 21700;
   private static final short JAVA4DISCONNECT = 21800;
   private static final short JAVA4CREATE = 22200;
   private static final short JAVA4INDEX_CREATE = 23300;
   private static final short JAVA4INDEX_OPEN = 23400;
   private static final short JAVA4POSITION = 23600;
   private static final short JAVA4POSITION_SET = 23700;
   private static final short JAVA4TOP = 24000;
   private static final short JAVA4BOTTOM = 24100;
   private static final short JAVA4APPEND = 24200;
   private static final short JAVA4PACK = 22000;
   private static final short JAVA4REINDEX = 23800;
   private static final short JAVA4ACCESS_MODE = 28000;
   private static final short JAVA4BLANK = 28100;
   private static final short JAVA4DEFAULT_UNIQUE = 28200;
   private static final short JAVA4READ_LOCK = 28300;
   private static final short JAVA4READ_ONLY = 28400;
   private static final short JAVA4REC_NO = 28500;
   private static final short JAVA4REGISTER_FIELD = 28600;
   private static final short JAVA4SAFETY = 28700;
   private static final short JAVA4SELECT_DATA = 28800;
   private static final short JAVA4SELECT_TAG = 28900;
   private static final short JAVA4STATUS_CODE = 29000;
   private static final short JAVA4STATUS_FIELDS = 29100;
   private static final short JAVA4UNLOCK_AUTO = 29200;

   private static final byte CON4ACK_1 = 12;
   private static final byte CON4ACK_2 = 23;
   private static final byte PACKET4SIZE = 42;
   public static final short VERSION = 6500;

   /**
    * Marker bytes that lead a field value; a positive first byte is instead the length itself.
    */
   private static final byte EMPTY_VALUE = 0;
   private static final byte NULL_VALUE = -1;
   private static final byte FULL_VALUE = -2;
   private static final byte SHORT_VALUE = -3;
   private static final byte INT_VALUE = -4;
   private static final byte UNCHANGED_VALUE = -5;
   private static final byte DOUBLE_VALUE = -6;

   /**
    * Null until connect and again after disconnect; connected reports exactly this.
    */
   private Socket4 commSocket = null;
   /**
    * Id of the data file the server acts on, as last set by open, create or setCurrentData; it
    * starts at 0.
    */
   private int currentDataID;

   /**
    * Every getStatus resets errorMessage, but errorBytes is replaced only on a negative status, so
    * it can still hold an earlier error.
    */
   String errorMessage;
   byte[] errorBytes;

   protected synchronized void finalize()
   {
      if (commSocket != null) commSocket = null;
   }

   private synchronized short getStatus()
      throws IOException
   {
      // Flushes first so any buffered request reaches the server before the read blocks on its
      // reply.
      commSocket.flush();
      short status = commSocket.readShort();
      // A negative status is followed by a short message length and that many bytes; for example,
      // length 5 followed by 5 bytes yields a five-character errorMessage.
      if (status < 0)
      {
         short messageLen = commSocket.readShort();
         if (messageLen < 0)
            throw new IOException("Invalid error message length");
         errorBytes = new byte[messageLen];
         if (messageLen != 0)
         {
            commSocket.readBuffer(errorBytes);
            errorMessage = new String(errorBytes);
         }
         else errorMessage = new String();
      }
      else errorMessage = new String();
      return status;
   }

   private synchronized void sendFields(Vector fields)
      throws IOException
   {
      // Layout is a short count, then per field a one-byte name length, the name, a type byte, a
      // short length, a decimals byte and a nulls byte of 1 or 0. For example, ("AMOUNT", 'N', 10,
      // 2, false) goes out as 6, AMOUNT, 'N', 10, 2, 0.
      int size = fields.size();
      commSocket.writeShort((short) size);

      for(int i = 0; i < size; i++)
      {
         Field4define field = (Field4define) fields.elementAt(i);
         String s = field.getName();
         commSocket.writeByte((byte) s.length());
         commSocket.writeString(s);
         commSocket.writeByte((byte) field.getType());
         commSocket.writeShort((short) field.getLength());
         commSocket.writeByte((byte) field.getDecimals());
         commSocket.writeByte((field.getNulls()) ? (byte) 0x1 : (byte) 0);
      }
   }

   private synchronized void sendTags(Vector info)
      throws IOException
   {
      String s;
      int size;

      // A null list is sent as a count of 0, which create uses when it has no tags.
      if (info == null) size = 0;
      else size = info.size();
      commSocket.writeShort((short) size);

      for (int i = 0; i < size; i++)
      {
         Tag4define tag = (Tag4define) info.elementAt(i);
         // Per tag: a one-byte name length and the name, a short expression length and the
         // expression, and a short filter length and the filter. A null filter sends length 0 and
         // no text. Unique and descending follow as shorts.
         s = tag.getName();
         commSocket.writeByte((byte) s.length());
         commSocket.writeString(s);

         s = tag.getExpression();
         commSocket.writeShort((short) s.length());
         commSocket.writeString(s);

         s = tag.getFilter();
         if (s == null) commSocket.writeShort((short) 0);
         else
         {
            commSocket.writeShort((short) s.length());
            commSocket.writeString(s);
         }

         commSocket.writeShort((short) tag.getUnique());
         commSocket.writeShort((short) tag.getDescending());
      }
   }

   /**
    * Writes the ping code and both counts, then pads with sentBytes minus 10 zero bytes when
    * sentBytes exceeds 10 (100 gives 90). It then reads and discards receiveBytes bytes of reply;
    * no status is read.
    */
   synchronized void ping(int sentBytes,
                          int receiveBytes)
      throws IOException
   {
      commSocket.writeShort(STREAM4PING);
      commSocket.writeInt(sentBytes);
      commSocket.writeInt(receiveBytes);
      if (sentBytes > 10)
      {
         byte[] bytes = new byte[sentBytes - 10];
         commSocket.writeBuffer(bytes);
      }
      if (receiveBytes > 0)
      {
         byte[] bytes = new byte[receiveBytes];
         commSocket.readBuffer(bytes);
      }
   }

   /**
    * Writes the append code, then calls each element's send in vector order; no status is read
    * here.
    */
   synchronized void append(Vector fields)
      throws IOException
   {
      commSocket.writeShort(JAVA4APPEND);
      int size = fields.size();
      Field4base field;
      for (int i = 0; i < size; i++)
      {
         field = (Field4base) fields.elementAt(i);
         field.send();
      }
   }

   synchronized void blank()
      throws IOException
   {
      commSocket.writeShort(JAVA4BLANK);
   }

   synchronized void bottom()
      throws IOException
   {
      commSocket.writeShort(JAVA4BOTTOM);
   }

   synchronized void close()
      throws IOException
   {
      commSocket.writeShort(JAVA4CLOSE);
   }

   synchronized void connect(String address,
                             short portNumber,
                             String userId,
                             String userPassword)
      throws IOException, Error4unexpected
   {
      commSocket = new Socket4(address, portNumber, userId, userPassword);
   }

   /**
    * Sends the file name, the column definitions and the tags, then reads a status. Only on
    * Code4.SUCCESS does an int data id follow, which is stored in dataIdArray[0] and becomes
    * currentDataID. dataIdArray is an out-parameter and needs at least one slot.
    */
   synchronized short create(String fileName,
                             Field4info fieldInfo,
                             Tag4info tagInfo,
                             int[] dataIdArray)
      throws IOException
   {
      commSocket.writeShort(JAVA4CREATE);
      commSocket.writeShort((short) fileName.length());
      commSocket.writeString(fileName);
      sendFields(fieldInfo.getFields());
      if (tagInfo != null) sendTags(tagInfo.getTags());
      else
         sendTags(null);

      short status = getStatus();
      // On any status other than SUCCESS, neither dataIdArray[0] nor currentDataID changes.
      if (status == Code4.SUCCESS) currentDataID = dataIdArray[0] = commSocket.readInt();
      return status;
   }

   synchronized boolean connected()
   {
      return (commSocket == null) ? false : true;
   }

   synchronized void createIndex(String indexName,
                                 Tag4info tagInfo)
      throws IOException
   {
      commSocket.writeShort(JAVA4INDEX_CREATE);
      // A null index name is sent as length 0 with no text; tagInfo must be non-null, because
      // getTags is called on it directly.
      if (indexName == null) commSocket.writeShort((short) 0);
      else
      {
         commSocket.writeShort((short) indexName.length());
         commSocket.writeString(indexName);
      }
      sendTags(tagInfo.getTags());
   }

   synchronized void disconnect()
      throws IOException
   {
      commSocket.writeShort(JAVA4DISCONNECT);
      // Closing and dropping the socket makes connected() false. Later requests need a new
      // connect.
      commSocket.close();
      commSocket = null;
   }

   synchronized void go(int record)
      throws IOException
   {
      commSocket.writeShort(JAVA4GO);
      // The record number goes out as an int, and no reply is read.
      commSocket.writeInt(record);
   }

   synchronized void lock(Vector lockVector)
      throws IOException
   {
      // Layout is the code, a short count, then the id and lock code as ints for each entry; two
      // locks send 2, id1, code1, id2, code2.
      commSocket.writeShort(JAVA4LOCK);
      // The count is cast to short, and so is the loop index that runs up to it.
      short size = (short) lockVector.size();
      commSocket.writeShort(size);
      Lock4 lock;
      for (short i = 0; i < size; i++)
      {
         lock = (Lock4) lockVector.elementAt(i);
         commSocket.writeInt(lock.getDataId());
         commSocket.writeInt(lock.getLockCode());
      }
   }

   /**
    * Handles the reply as create does: a status, then on SUCCESS the new data id goes into
    * dataIdArray[0] and currentDataID.
    */
   synchronized short open(String fileName,
                           int[] dataIdArray)
      throws IOException
   {
      commSocket.writeShort(JAVA4OPEN);
      commSocket.writeShort((short) fileName.length());
      commSocket.writeString(fileName);
      short status = getStatus();
      if (status == Code4.SUCCESS) currentDataID = dataIdArray[0] = commSocket.readInt();
      return status;
   }

   synchronized void openIndex(String indexName)
      throws IOException
   {
      commSocket.writeShort(JAVA4INDEX_OPEN);
      commSocket.writeShort((short) indexName.length());
      commSocket.writeString(indexName);
   }

   synchronized void pack()
      throws IOException
   {
      commSocket.writeShort(JAVA4PACK);
   }

   /**
    * position[0] is written only on SUCCESS; on any other status it keeps its old value.
    */
   synchronized short position(double[] position)
      throws IOException
   {
      commSocket.writeShort(JAVA4POSITION);
      short status = getStatus();
      if (status == Code4.SUCCESS) position[0] = commSocket.readDouble();
      return status;
   }

   synchronized void positionSet(double position)
      throws IOException
   {
      commSocket.writeShort(JAVA4POSITION_SET);
      commSocket.writeDouble(position);
   }

   /**
    * As with position, countArray[0] changes only on SUCCESS.
    */
   synchronized short recCount(int[] countArray)
      throws IOException
   {
      commSocket.writeShort(JAVA4REC_COUNT);
      short status = getStatus();
      if (status == Code4.SUCCESS) countArray[0] = commSocket.readInt();
      return status;
   }

   synchronized byte[] receiveField(int defLength)
      throws IOException, Error4message
   {
      // values of the first byte indicate length encoding:
      //    -1: null length
      //    -2: max length (defLength)
      //    -3: short
      //    -4: int
      //     0: field of length 0
      //    >0: single-byte encoding (length is a field value)
      int encoding = commSocket.readByte();
      int length;
      switch (encoding)
      {
         case NULL_VALUE: return null;
         case EMPTY_VALUE: return new byte[0];
         // FULL_VALUE carries no length, so the caller's defLength supplies it; a defLength of 0
         // marks a variable-length column, and this encoding is rejected for it.
         case FULL_VALUE:
            length = defLength;
            if (length == 0)
               throw new Error4message("Field length encoding for variable length field");
            break;
         case SHORT_VALUE:
            length = commSocket.readShort();
            break;
         case INT_VALUE:
            length = commSocket.readInt();
            break;
         // A positive byte is the length itself, so 5 reads five bytes; any other negative marker,
         // such as UNCHANGED_VALUE or DOUBLE_VALUE, is rejected here.
         default:
            if (encoding > 0) length = encoding;
            else
               throw new Error4message("Negative field length encoding");
      }
      // Catches negative lengths from the short and int cases, which are read from the socket
      // unchecked.
      if (length < 0)
         throw new Error4message("Negative field length");
      byte[] buffer = new byte[length];
      commSocket.readBuffer(buffer);
      return buffer;
   }

   /**
    * As with recCount, recNoArray[0] changes only on SUCCESS.
    */
   synchronized short recNo(int[] recNoArray)
      throws IOException
   {
      commSocket.writeShort(JAVA4REC_NO);
      short status = getStatus();
      if (status == Code4.SUCCESS) recNoArray[0] = commSocket.readInt();
      return status;
   }

   synchronized short registerField(String alias,
                                    String name,
                                    Field4define field)
      throws IOException
   {
      commSocket.writeShort(JAVA4REGISTER_FIELD);
      // A null alias is sent as a single zero byte, and the name is then not sent; with an alias,
      // both alias and name follow with one-byte lengths.
      if (alias == null) commSocket.writeByte((byte) 0);
      else
      {
         commSocket.writeByte((byte) alias.length());
         commSocket.writeString(alias);
         commSocket.writeByte((byte) name.length());
         commSocket.writeString(name);
      }
      short status = getStatus();
      // Only a successful registration with an alias gets column details back: a short length, a
      // decimals byte and a type byte. These overwrite the values in field, so field must then be
      // non-null.
      if (status == Code4.SUCCESS && alias != null)
      {
         field.setLength(commSocket.readShort());
         field.setDecimals(commSocket.readByte());
         field.setType((char) commSocket.readByte());
      }
      return status;
   }

   synchronized void reindex()
      throws IOException
   {
      commSocket.writeShort(JAVA4REINDEX);
   }

   /**
    * Numeric keys use their own command, while String and byte keys share JAVA4SEEK_N with a short
    * length prefix.
    */
   synchronized void seek(double key)
      throws IOException
   {
      commSocket.writeShort(JAVA4SEEK_DBL);
      commSocket.writeDouble(key);
   }

   synchronized void seek(String key)
      throws IOException
   {
      commSocket.writeShort(JAVA4SEEK_N);
      // The length counts the chars of key as passed to writeString.
      commSocket.writeShort((short) key.length());
      commSocket.writeString(key);
   }

   synchronized void seek(byte[] key)
      throws IOException
   {
      commSocket.writeShort(JAVA4SEEK_N);
      commSocket.writeShort((short) key.length);
      commSocket.writeBuffer(key);
   }

   synchronized void seekUnicode(String key)
      throws IOException
   {
      commSocket.writeShort(JAVA4SEEK_N);
      // The length sent counts bytes, two a char, as writeStringUnicode writes them.
      commSocket.writeShort((short) (key.length() * 2));
      commSocket.writeStringUnicode(key);
   }

   synchronized void select(String tagName)
      throws IOException
   {
      commSocket.writeShort(JAVA4SELECT_TAG);
      // A null tag name is sent as length 0 with no text.
      if (tagName == null) commSocket.writeShort((short) 0);
      else
      {
         commSocket.writeShort((short) tagName.length());
         commSocket.writeString(tagName);
      }
   }

   synchronized void sendField(byte[] value,
                               int maxLength)
      throws IOException
   {
      // A null value sends NULL_VALUE when maxLength is 0 and UNCHANGED_VALUE otherwise, with no
      // data after it.
      if (value == null)
      {
         if (maxLength == 0) commSocket.writeByte(NULL_VALUE);
         else
            commSocket.writeByte(UNCHANGED_VALUE);
         return;
      }

      if (value.length < 1)
      {
         commSocket.writeByte(EMPTY_VALUE);
         return;
      }
      // A value exactly maxLength long sends only FULL_VALUE, and this is checked before the size
      // bands. With maxLength 10, a 10-byte value goes as -2 then data, 5 bytes as 5, 200 bytes as
      // -3 and a short 200, and 40000 bytes as -4 and an int. Keeping one-byte lengths below 128
      // stops the cast from producing a negative marker.
      if (value.length == maxLength) commSocket.writeByte(FULL_VALUE);
      else
         if (value.length < 128) commSocket.writeByte((byte) value.length);
         else
            if (value.length < 32768)
            {
               commSocket.writeByte(SHORT_VALUE);
               commSocket.writeShort((short) value.length);
            }
            else
            {
               commSocket.writeByte(INT_VALUE);
               commSocket.writeInt(value.length);
            }
      commSocket.writeBuffer(value);
   }

   synchronized void sendFieldDouble(double value)
      throws IOException
   {
      commSocket.writeByte(DOUBLE_VALUE);
      commSocket.writeDouble(value);
   }

   /**
    * Sends the select only when dataId differs from currentDataID; right after open has returned
    * that id, nothing is sent.
    */
   synchronized void setCurrentData(int dataId)
      throws IOException
   {
      if (currentDataID != dataId)
      {
         currentDataID = dataId;
         commSocket.writeShort(JAVA4SELECT_DATA);
         commSocket.writeInt(dataId);
      }
   }

   synchronized void setAccessMode(byte accessMode)
      throws IOException
   {
      commSocket.writeShort(JAVA4ACCESS_MODE);
      commSocket.writeByte(accessMode);
   }

   synchronized void setDefaultUnique(byte uniqueMode)
      throws IOException
   {
      commSocket.writeShort(JAVA4DEFAULT_UNIQUE);
      commSocket.writeByte(uniqueMode);
   }

   synchronized void setReadLock(boolean value)
      throws IOException
   {
      commSocket.writeShort(JAVA4READ_LOCK);
      // Booleans go as one byte, 1 or 0; setReadOnly and setSafety use the same form.
      commSocket.writeByte((value == true) ? (byte) 1 : (byte) 0);
   }

   synchronized void setReadOnly(boolean value)
      throws IOException
   {
      commSocket.writeShort(JAVA4READ_ONLY);
      commSocket.writeByte((value == true) ? (byte) 1 : (byte) 0);
   }

   synchronized void setSafety(boolean value)
      throws IOException
   {
      commSocket.writeShort(JAVA4SAFETY);
      commSocket.writeByte((value == true) ? (byte) 1 : (byte) 0);
   }

   synchronized void setUnlockAuto(byte unlockAuto)
      throws IOException
   {
      commSocket.writeShort(JAVA4UNLOCK_AUTO);
      commSocket.writeByte(unlockAuto);
   }

   synchronized void skip(int records)
      throws IOException
   {
      commSocket.writeShort(JAVA4SKIP);
      commSocket.writeInt(records);
   }

   /**
    * The status is the whole reply; a negative one leaves its text in errorMessage.
    */
   synchronized short statusCode()
      throws IOException
   {
      commSocket.writeShort(JAVA4STATUS_CODE);
      return getStatus();
   }

   synchronized short statusFields(Vector fields)
      throws IOException, Error4message
   {
      commSocket.writeShort(JAVA4STATUS_FIELDS);
      short status = getStatus();
      // Field values follow SUCCESS and AFTER, and are read in vector order.
      if (status == Code4.SUCCESS || status == Code4.AFTER)
      {
         int size = fields.size();
         Field4base field;
         for (int i = 0; i < size; i++)
         {
            field = (Field4base) fields.elementAt(i);
            field.receive();
         }
      }
      return status;
   }

   synchronized void top()
      throws IOException
   {
      commSocket.writeShort(JAVA4TOP);
   }

   synchronized void unlock()
      throws IOException
   {
      commSocket.writeShort(JAVA4UNLOCK);
   }

   /**
    * Uses the same layout as append, with the write command in place of the append one.
    */
   synchronized void update(Vector fields)
      throws IOException
   {
      commSocket.writeShort(JAVA4WRITE);
      int size = fields.size();
      Field4base field;
      for (int i = 0; i < size; i++)
      {
         field = (Field4base) fields.elementAt(i);
         field.send();
      }
   }
}
