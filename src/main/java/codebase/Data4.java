/*
 * Binds a server table to the id returned by open or create, and forwards every request through
 * the Code4's shared Message4 after first selecting that id. Field objects register themselves
 * when they are built and are kept in a vector. Moves pass the vector to statusFields so the
 * current record's values flow into the fields; append and update pass it so the values flow back.
 * Each field does this through one of the package get and put methods here. Statuses go through
 * Code4.check, so negative ones throw while positive ones such as EOF or LOCKED are returned.
 */
package codebase;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;

/**
 * One open table on a Code4. Moves return the server's status and fill the registered fields
 * with the current record's values; append and update send the fields' values.
 */
public class Data4
{
   private Code4 code;
   /**
    * Copied from the Code4, so every Data4 on one connection talks through the same Message4.
    */
   private Message4 m4;
   /**
    * The server's id for this table, selected before each request.
    */
   private int dataId;
   // The registered fields, in the order the server registered them.
   private Vector fields = new Vector();

   public Data4(Code4 code,
                String name)
      throws IOException, Error4unexpected
   {
      this.code = code;
      m4 = code.m4;
      // A one-element array serves as the out parameter that open fills with the id.
      int[] id = new int[1];
      // The constructor throws when the open fails, so dataId is assigned only after success.
      opened(m4.open(name, id), id);
   }

   public Data4(Code4 code,
                String name,
                Field4info fields,
                Tag4info tags)
      throws IOException, Error4unexpected
   {
      this.code = code;
      m4 = code.m4;
      int[] id = new int[1];
      opened(m4.create(name, fields, tags, id), id);
   }

   private void opened(short status,
                       int[] id)
      throws Error4unexpected
   {
      // Unlike Code4.check, any nonzero status is refused here, positive ones included.
      if (status != Code4.SUCCESS) throw new Error4unexpected(m4.errorMessage);
      dataId = id[0];
   }

   private short moved()
      throws IOException, Error4unexpected, Error4message
   {
      // Positive statuses such as EOF or AFTER are returned, so callers must test the result
      // before trusting the field values.
      return code.check(m4.statusFields(fields));
   }

   private short done()
      throws IOException, Error4unexpected
   {
      return code.check(m4.statusCode());
   }

   public synchronized short top()
      throws IOException, Error4unexpected, Error4message
   {
      // Since m4 is shared by every Data4 on the connection, each request must first select this
      // table; otherwise it would act on whichever table was selected last.
      m4.setCurrentData(dataId);
      m4.top();
      return moved();
   }

   public synchronized short bottom()
      throws IOException, Error4unexpected, Error4message
   {
      m4.setCurrentData(dataId);
      m4.bottom();
      return moved();
   }

   /**
    * Negative counts move backwards; the tests expect skip(-5) from the last of three records to
    * give BOF and leave recNo at 1.
    */
   public synchronized short skip(int records)
      throws IOException, Error4unexpected, Error4message
   {
      m4.setCurrentData(dataId);
      m4.skip(records);
      return moved();
   }

   /**
    * Record numbers start at 1; a number past the last record gives EOF.
    */
   public synchronized short go(int record)
      throws IOException, Error4unexpected, Error4message
   {
      m4.setCurrentData(dataId);
      m4.go(record);
      return moved();
   }

   public synchronized short seek(String key)
      throws IOException, Error4unexpected, Error4message
   {
      m4.setCurrentData(dataId);
      m4.seek(key);
      return moved();
   }

   /**
    * Used for numeric tags. For example, 2.5 against amounts 1, 2 and 3 returns AFTER positioned
    * on 3.
    */
   public synchronized short seek(double key)
      throws IOException, Error4unexpected, Error4message
   {
      m4.setCurrentData(dataId);
      m4.seek(key);
      return moved();
   }

   /**
    * The raw key bytes may be a prefix; the tests expect "AN" to match the first name beginning
    * with it.
    */
   public synchronized short seek(byte[] key)
      throws IOException, Error4unexpected, Error4message
   {
      m4.setCurrentData(dataId);
      m4.seek(key);
      return moved();
   }

   public synchronized short seekUnicode(String key)
      throws IOException, Error4unexpected, Error4message
   {
      m4.setCurrentData(dataId);
      m4.seekUnicode(key);
      return moved();
   }

   /**
    * The position runs from 0.0 at the first record to 1.0 at the last.
    */
   public synchronized short positionSet(double position)
      throws IOException, Error4unexpected, Error4message
   {
      m4.setCurrentData(dataId);
      m4.positionSet(position);
      return moved();
   }

   public synchronized double position()
      throws IOException, Error4unexpected
   {
      double[] position = new double[1];
      m4.setCurrentData(dataId);
      // The status only decides whether to throw; the value returned comes from the out parameter.
      code.check(m4.position(position));
      return position[0];
   }

   public synchronized int recCount()
      throws IOException, Error4unexpected
   {
      int[] count = new int[1];
      m4.setCurrentData(dataId);
      code.check(m4.recCount(count));
      return count[0];
   }

   public synchronized int recNo()
      throws IOException, Error4unexpected
   {
      int[] recNo = new int[1];
      m4.setCurrentData(dataId);
      code.check(m4.recNo(recNo));
      return recNo[0];
   }

   /**
    * The tests use null to go back to record-number order.
    */
   public synchronized short select(String tag)
      throws IOException, Error4unexpected
   {
      m4.setCurrentData(dataId);
      m4.select(tag);
      return done();
   }

   public synchronized short blank()
      throws IOException, Error4unexpected
   {
      m4.setCurrentData(dataId);
      m4.blank();
      // The local fields are blanked too, so append does not send stale values left by the
      // previous move.
      for (int i = 0; i < fields.size(); i++)
         ((Field4base) fields.elementAt(i)).setBlank();
      return done();
   }

   public synchronized short append()
      throws IOException, Error4unexpected
   {
      m4.setCurrentData(dataId);
      // Every registered field is sent in registration order. A LOCKED status is returned, not
      // thrown.
      m4.append(fields);
      return done();
   }

   public synchronized short update()
      throws IOException, Error4unexpected
   {
      m4.setCurrentData(dataId);
      m4.update(fields);
      return done();
   }

   public synchronized short pack()
      throws IOException, Error4unexpected
   {
      m4.setCurrentData(dataId);
      m4.pack();
      return done();
   }

   public synchronized short reindex()
      throws IOException, Error4unexpected
   {
      m4.setCurrentData(dataId);
      m4.reindex();
      return done();
   }

   public synchronized short createIndex(String name,
                                         Tag4info tags)
      throws IOException, Error4unexpected
   {
      m4.setCurrentData(dataId);
      m4.createIndex(name, tags);
      return done();
   }

   public synchronized short openIndex(String name)
      throws IOException, Error4unexpected
   {
      m4.setCurrentData(dataId);
      m4.openIndex(name);
      return done();
   }

   public synchronized short close()
      throws IOException, Error4unexpected
   {
      m4.setCurrentData(dataId);
      m4.close();
      return done();
   }

   public void lockAdd(int record)
   {
      // This only queues the request on the Code4; nothing is sent until Code4.lock, and locks
      // queued by several tables on one connection go out together.
      code.locks.addElement(new Lock4(dataId, record));
   }

   public void lockAddAppend()
   {
      code.locks.addElement(new Lock4(dataId, Lock4.LOCK_APPEND));
   }

   public void lockAddFile()
   {
      code.locks.addElement(new Lock4(dataId, Lock4.LOCK_FILE));
   }

   public void lockAddAll()
   {
      code.locks.addElement(new Lock4(dataId, Lock4.LOCK_ALL));
   }

   /**
    * Registers a column (the deletion flag when name is null) with the server. A field the server
    * registered joins the field vector, so client and server keep the same order.
    */
   synchronized void registerField(Field4 field,
                                   String name,
                                   Field4define define)
      throws IOException, Error4field
   {
      m4.setCurrentData(dataId);
      if (m4.registerField(name, name, define) != Code4.SUCCESS)
         throw new Error4field(m4.errorMessage);
      fields.addElement(field);
   }

   private String text(int length)
      throws IOException, Error4message
   {
      byte[] value = m4.receiveField(length);
      // A null from receiveField stays null instead of becoming an empty string.
      return (value == null) ? null : new String(value);
   }

   synchronized void getStringBuffer(Field4stringBuffer field)
      throws IOException, Error4message
   {
      String value = text(field.messageFieldLength);
      field.contents = (value == null) ? null : new StringBuffer(value);
   }

   synchronized void putStringBuffer(Field4stringBuffer field)
      throws IOException
   {
      // Null contents are passed to sendField as null rather than as empty bytes.
      m4.sendField((field.contents == null) ? null : field.contents.toString().getBytes(),
                   field.messageFieldLength);
   }

   synchronized void getStringBufferUnicode(Field4stringBufferUnicode field)
      throws IOException, Error4message
   {
      byte[] value = m4.receiveField(field.messageFieldLength);
      // The value is decoded as two bytes per char, high byte first, the same charset that
      // putStringBufferUnicode encodes with, so values round-trip.
      field.contents = (value == null) ? null : new StringBuffer(new String(value, "UTF-16BE"));
   }

   synchronized void putStringBufferUnicode(Field4stringBufferUnicode field)
      throws IOException
   {
      m4.sendField((field.contents == null) ? null : field.contents.toString().getBytes("UTF-16BE"),
                   field.messageFieldLength);
   }

   synchronized void getDouble(Field4double field)
      throws IOException, Error4message
   {
      String value = text(field.length);
      try
      {
         // For example, text "   12.50" trims to 12.5, all-space text becomes 0.0, and null text
         // gives null contents.
         field.contents = (value == null) ? null
            : Double.valueOf((value.trim().length() == 0) ? "0" : value.trim());
      }
      catch (NumberFormatException e)
      {
         // Text that is no number, in a column whose type the field refused, leaves null.
         field.contents = null;
      }
   }

   synchronized void putDouble(Field4double field)
      throws IOException
   {
      // A null value goes as null bytes at the column length; any other value goes as a binary
      // double.
      if (field.contents == null) m4.sendField(null, field.length);
      else
         m4.sendFieldDouble(field.contents.doubleValue());
   }

   synchronized void getDate(Field4date field)
      throws IOException, Error4message
   {
      String value = text(field.length);
      boolean blank = (value == null) || (value.trim().length() == 0);
      // A clone of a marker's calendar keeps the marker's time of day, so blank text gives the
      // blank marker and a received 1970-01-01 equals the old one.
      Calendar date = (Calendar) (blank ? Field4date.BLANK_CAL : Field4date.OLD_CAL).clone();
      try
      {
         // For "19650704" the year is 19*100+65 = 1965 and the month is 7-1 = 6, because Calendar
         // months start at 0; the day is 4.
         if (!blank)
            date.set(Integer.parseInt(value.substring(Field4date.CENTURY_START, Field4date.YEAR_START)) * 100
                     + Integer.parseInt(value.substring(Field4date.YEAR_START, Field4date.YEAR_END)),
                     Integer.parseInt(value.substring(Field4date.MONTH_START, Field4date.MONTH_END)) - 1,
                     Integer.parseInt(value.substring(Field4date.DAY_START, Field4date.DAY_END)));
         // Null text counts as blank above but still gives null contents, not the blank marker.
         field.contents = (value == null) ? null : date.getTime();
      }
      catch (RuntimeException e)
      {
         // Text that is no CCYYMMDD date, in a column whose type the field refused, leaves null.
         field.contents = null;
      }
   }

   synchronized void putDate(Field4date field)
      throws IOException
   {
      // The old marker is never written; like null it goes as null bytes. The blank marker goes as
      // eight spaces, and any other date as yyyyMMdd, so 1965-07-04 becomes "19650704".
      if (field.contents == null || field.isOld()) m4.sendField(null, field.length);
      else
         m4.sendField((field.isBlank() ? "        "
                       : new SimpleDateFormat("yyyyMMdd").format(field.contents)).getBytes(),
                      field.length);
   }

   synchronized void getDeleted(Field4deleteFlag field)
      throws IOException, Error4message
   {
      String value = text(field.length);
      // The flag is set only when the text starts with the deletion character; null text reads as
      // not deleted.
      field.deleted = (value != null) && value.startsWith("" + Field4deleteFlag.DELETION_FLAG);
   }

   synchronized void putDeleted(Field4deleteFlag field)
      throws IOException
   {
      m4.sendField(field.deleted ? Field4deleteFlag.deletedValue : Field4deleteFlag.undeletedValue,
                   field.length);
   }
}
