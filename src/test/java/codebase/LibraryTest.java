/*
 * Starts one Server4 on a daemon thread for the whole class, and gives each test a fresh Code4
 * connection that tearDown closes. The create helper builds a four-column table, optionally
 * tagged, and binds five fields to it: four columns plus the deletion flag. add appends numbered
 * records through them. Tests cover each public operation, then the rules behind markers, value
 * lengths and definitions. refused asserts the class of the exception a step throws.
 */
package codebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.Server4;

/**
 * Each use of the library, then the rules it rests on, against the stand-in server.
 */
public class LibraryTest
{
   /**
    * The short cast can make ports above 32767 negative; Socket4 masks them back.
    */
   private static short port;

   private Code4 code;
   private Data4 data;
   private Field4stringBuffer name;
   private Field4double amount;
   private Field4date born;
   private Field4stringBufferUnicode note;
   private Field4deleteFlag deleted;

   @BeforeClass
   public static void startServer()
      throws Exception
   {
      Server4 server = new Server4(0, "user", "secret");
      Thread thread = new Thread(server);
      // A daemon thread does not keep the JVM alive once the tests finish.
      thread.setDaemon(true);
      thread.start();
      port = (short) server.port();
   }

   private static Code4 connect()
      throws Exception
   {
      Code4 code = new Code4();
      code.connect("localhost", port, "user", "secret");
      return code;
   }

   @Before
   public void setUp()
      throws Exception
   {
      code = connect();
   }

   @After
   public void tearDown()
      throws Exception
   {
      // The guard is needed because connectsAndDisconnects has already disconnected.
      if (code.connected()) code.disconnect();
   }

   private void create(String table,
                       Tag4info tags)
      throws Exception
   {
      Field4info fields = new Field4info();
      fields.add("NAME", Field4info.CHARACTER, 10, 0);
      fields.add("AMOUNT", Field4info.NUMERIC, 8, 2);
      fields.add("BORN", Field4info.DATE, 8, 0);
      fields.add("NOTE", Field4info.MEMO, 10, 0, true);
      data = new Data4(code, table, fields, tags);
      name = new Field4stringBuffer(data, "NAME");
      amount = new Field4double(data, "AMOUNT");
      born = new Field4date(data, "BORN");
      note = new Field4stringBufferUnicode(data, "NOTE");
      // The deletion flag is registered last, after the four columns.
      deleted = new Field4deleteFlag(data);
   }

   // Appends one record a name, with amounts 1, 2, 3... and the name as note.
   private void add(String... names)
      throws Exception
   {
      // Amounts follow position, so three names get 1.0, 2.0 and 3.0. Blanking before each record
      // keeps the date blank.
      for (int i = 0; i < names.length; i++)
      {
         data.blank();
         name.contents = new StringBuffer(names[i]);
         amount.contents = Double.valueOf(i + 1);
         note.contents = new StringBuffer(names[i]);
         assertEquals(Code4.SUCCESS, data.append());
      }
   }

   private String current()
   {
      // Trimming drops the padding, so a name stored as "ANN" plus seven spaces compares as "ANN".
      return name.contents.toString().trim();
   }

   private static Tag4info tag(String name,
                               String expression,
                               int unique,
                               int descending)
      throws Error4usage
   {
      Tag4info tags = new Tag4info();
      tags.add(name, expression, null, (short) unique, (short) descending);
      return tags;
   }

   private static Date date(int year,
                            int month,
                            int day)
   {
      // The current time of day is kept and only the date is set; tests compare dates through
      // day(), which ignores the time.
      Calendar calendar = Calendar.getInstance();
      calendar.set(year, month - 1, day);
      return calendar.getTime();
   }

   private static String day(Date date)
   {
      return new SimpleDateFormat("yyyyMMdd").format(date);
   }

   private static void refused(Class expected,
                               Step step)
      throws Exception
   {
      try
      {
         step.run();
         // fail throws an AssertionError, which is not an Exception, so the catch below does not
         // swallow it.
         fail("not refused");
      }
      catch (Exception e)
      {
         // An exception of another class is rethrown, so a wrong kind of failure still fails the
         // test.
         if (!expected.isInstance(e)) throw e;
      }
   }

   private interface Step
   {
      void run() throws Exception;
   }

   @Test
   public void connectsAndDisconnects()
      throws Exception
   {
      assertTrue(code.connected());
      code.disconnect();
      assertFalse(code.connected());
      // A wrong password is refused during the handshake in Socket4.
      refused(Error4unexpected.class, () -> new Code4().connect("localhost", port, "user", "wrong"));
   }

   @Test
   public void createsTable()
      throws Exception
   {
      create("CREATED", tag("NAME", "NAME", 0, 0));
      assertEquals(0, data.recCount());
      assertEquals(Code4.SUCCESS, data.select("NAME"));
      refused(Error4usage.class, () -> new Field4info().add("BAD", 'X', 1, 0));
   }

   @Test
   public void opensAndClosesTable()
      throws Exception
   {
      create("OPENED", null);
      add("ANN");
      assertEquals(Code4.SUCCESS, data.close());
      Data4 again = new Data4(code, "OPENED");
      assertEquals(1, again.recCount());
      assertEquals(Code4.SUCCESS, again.close());
      // A missing table fails the open, so the Data4 constructor throws.
      refused(Error4unexpected.class, () -> new Data4(code, "MISSING"));
   }

   @Test
   public void bindsFieldsByName()
      throws Exception
   {
      create("BOUND", null);
      data.blank();
      name.contents = new StringBuffer("ANN");
      amount.contents = Double.valueOf(12.5);
      born.contents = date(1965, 7, 4);
      note.contents = new StringBuffer("\u00dcn\u00efcode");
      data.append();
      refused(Error4field.class, () -> new Field4stringBuffer(data, "MISSING"));
      refused(Error4field.class, () -> new Field4date(data, "AMOUNT"));
      // The refused date stays registered, so each field still reads its own column.
      assertEquals(Code4.SUCCESS, data.top());
      // The name reads back padded with spaces to its defined length of 10.
      assertEquals("ANN       ", name.contents.toString());
      assertEquals(12.5, amount.contents.doubleValue(), 0);
      assertEquals("19650704", day(born.contents));
      // Non-ASCII text survives because the memo travels as UTF-16BE.
      assertEquals("\u00dcn\u00efcode", note.contents.toString());
      assertFalse(deleted.deleted);
      assertEquals(1, data.recCount());
   }

   @Test
   public void appendsRecords()
      throws Exception
   {
      create("APPENDED", null);
      add("ANN", "BOB");
      assertEquals(2, data.recCount());
      // Record 2 is the second record appended, whose amount add set to 2.0.
      assertEquals(Code4.SUCCESS, data.go(2));
      assertEquals("BOB", current());
      assertEquals(2.0, amount.contents.doubleValue(), 0);
   }

   @Test
   public void movesThroughRecords()
      throws Exception
   {
      create("MOVES", null);
      add("ANN", "BOB", "CID");
      assertEquals(Code4.SUCCESS, data.top());
      assertEquals("ANN", current());
      assertEquals(Code4.SUCCESS, data.skip(1));
      assertEquals("BOB", current());
      assertEquals(Code4.SUCCESS, data.bottom());
      assertEquals("CID", current());
      // Moving past the ends returns a status instead of throwing.
      assertEquals(Code4.EOF, data.skip(1));
      assertEquals(Code4.BOF, data.skip(-5));
      assertEquals(1, data.recNo());
      assertEquals(Code4.SUCCESS, data.go(2));
      assertEquals("BOB", current());
      assertEquals(Code4.EOF, data.go(9));
   }

   @Test
   public void updatesRecord()
      throws Exception
   {
      create("UPDATED", null);
      add("ANN", "BOB");
      // Moving to record 1 loads it into the fields, so the update changes only what the test sets
      // afterwards.
      data.go(1);
      name.contents = new StringBuffer("AMY");
      amount.contents = null;
      assertEquals(Code4.SUCCESS, data.update());
      data.top();
      assertEquals("AMY", current());
      // A null value goes as unchanged.
      assertEquals(1.0, amount.contents.doubleValue(), 0);
      assertEquals(2, data.recCount());
   }

   @Test
   public void deletesAndPacks()
      throws Exception
   {
      create("PACKED", null);
      add("ANN", "BOB", "CID");
      data.go(2);
      deleted.deleted = true;
      data.update();
      // Moving away and back reloads the record from the server, so the assert checks the stored
      // flag and not the local one.
      data.go(1);
      data.go(2);
      assertTrue(deleted.deleted);
      // Packing removes the deleted second record, so the third record becomes record 2.
      assertEquals(Code4.SUCCESS, data.pack());
      assertEquals(2, data.recCount());
      data.go(2);
      assertEquals("CID", current());
   }

   @Test
   public void countsAndPositions()
      throws Exception
   {
      create("POSITIONS", null);
      add("ANN", "BOB", "CID");
      assertEquals(3, data.recCount());
      data.go(2);
      assertEquals(2, data.recNo());
      // Record 2 of 3 sits at (2-1)/(3-1) = 0.5.
      assertEquals(0.5, data.position(), 1e-9);
      assertEquals(Code4.SUCCESS, data.positionSet(1.0));
      assertEquals("CID", current());
      assertEquals(3, data.recNo());
      data.skip(1);
      // Skipping past the last record leaves the position at 1.0.
      assertEquals(1.0, data.position(), 0);
   }

   @Test
   public void usesIndexes()
      throws Exception
   {
      // The descending NAME tag puts the alphabetically last name on top.
      create("INDEXED", tag("NAME", "NAME", 0, 1));
      add("BOB", "ANN", "CID");
      assertEquals(Code4.SUCCESS, data.select("NAME"));
      data.top();
      assertEquals("CID", current());
      // This tag is unique on AMOUNT, so bottom reaches amount 3 and a second record with amount 3
      // is refused below.
      assertEquals(Code4.SUCCESS, data.createIndex("BYAMOUNT", tag("AMOUNT", "AMOUNT", 1, 0)));
      assertEquals(Code4.SUCCESS, data.select("AMOUNT"));
      data.bottom();
      assertEquals("CID", current());
      data.blank();
      name.contents = new StringBuffer("DAN");
      amount.contents = Double.valueOf(3);
      refused(Error4unexpected.class, () -> data.append());
      assertEquals(Code4.SUCCESS, data.reindex());
      Data4 other = new Data4(code, "INDEXED");
      // Another Data4 on the same table does not see the new tag until it opens that index.
      refused(Error4unexpected.class, () -> other.select("AMOUNT"));
      assertEquals(Code4.SUCCESS, other.openIndex("BYAMOUNT"));
      assertEquals(Code4.SUCCESS, other.select("AMOUNT"));
      // Selecting null goes back to record order, so top is the first record appended.
      assertEquals(Code4.SUCCESS, data.select(null));
      data.top();
      assertEquals("BOB", current());
   }

   @Test
   public void seeks()
      throws Exception
   {
      Tag4info tags = tag("NAME", "NAME", 0, 0);
      tags.add("AMOUNT", "AMOUNT", null, (short) 0, (short) 0);
      tags.add("NOTE", "NOTE", null, (short) 0, (short) 0);
      create("SOUGHT", tags);
      add("ANN", "BOB", "CID");
      data.select("NAME");
      assertEquals(Code4.SUCCESS, data.seek("BOB"));
      assertEquals("BOB", current());
      // A missed key returns AFTER and positions on the next higher key; a key above all returns
      // EOF.
      assertEquals(Code4.AFTER, data.seek("BZ"));
      assertEquals("CID", current());
      assertEquals(Code4.EOF, data.seek("DAN"));
      assertEquals(Code4.SUCCESS, data.seek("AN".getBytes()));
      assertEquals("ANN", current());
      data.select("AMOUNT");
      assertEquals(Code4.SUCCESS, data.seek(2.0));
      assertEquals("BOB", current());
      assertEquals(Code4.AFTER, data.seek(2.5));
      assertEquals("CID", current());
      data.select("NOTE");
      assertEquals(Code4.SUCCESS, data.seekUnicode("BOB"));
      assertEquals("BOB", current());
      assertEquals(3, data.recCount());
   }

   @Test
   public void locksAgainstSecondConnection()
      throws Exception
   {
      create("LOCKED", null);
      add("ANN", "BOB");
      Code4 second = connect();
      Data4 other = new Data4(second, "LOCKED");
      data.lockAdd(1);
      data.lockAddAppend();
      assertEquals(Code4.SUCCESS, code.lock());
      other.lockAdd(1);
      // Record 1 is held by the first connection, so the second gets LOCKED. Its queue is cleared
      // anyway, so the lock on record 2 alone then succeeds.
      assertEquals(Code4.LOCKED, second.lock());
      other.lockAdd(2);
      assertEquals(Code4.SUCCESS, second.lock());
      other.go(1);
      // Writes blocked by the other connection's locks return LOCKED rather than throwing.
      assertEquals(Code4.LOCKED, other.update());
      assertEquals(Code4.LOCKED, other.append());
      other.lockAddFile();
      assertEquals(Code4.LOCKED, second.lock());
      assertEquals(Code4.SUCCESS, code.unlock());
      other.lockAddAll();
      // Once the first connection has unlocked, a lock on everything succeeds.
      assertEquals(Code4.SUCCESS, second.lock());
      second.disconnect();
   }

   @Test
   public void appliesSettings()
      throws Exception
   {
      create("SETTINGS", tag("NAME", "NAME", 1, 0));
      add("ANN", "BOB");
      Code4 second = connect();
      code.setReadOnly(true);
      // Packing is refused while the connection is read-only.
      refused(Error4unexpected.class, () -> data.pack());
      code.setReadOnly(false);
      code.setDefaultUnique((byte) 1);
      // With default unique mode 1, a duplicate NAME is still appended, giving three records.
      add("ANN");
      assertEquals(3, data.recCount());
      // Creating a table that already exists is refused while safety is on; with safety off the
      // same create replaces it, and the table is empty.
      refused(Error4unexpected.class, () -> create("SETTINGS", null));
      code.setSafety(false);
      code.setAccessMode((byte) 1);
      create("SETTINGS", null);
      assertEquals(0, data.recCount());
      // With access mode 1 the second connection cannot open the table.
      refused(Error4unexpected.class, () -> new Data4(second, "SETTINGS"));
      data.close();
      code.setAccessMode((byte) 0);
      create("SETTINGS", null);
      add("ANN", "BOB");
      Data4 other = new Data4(second, "SETTINGS");
      second.setReadLock(true);
      // With read locks on, reading record 1 locks it for the second connection, so the first
      // connection's lock on record 1 fails.
      other.go(1);
      data.lockAdd(1);
      assertEquals(Code4.LOCKED, code.lock());
      second.setUnlockAuto((byte) 1);
      other.lockAdd(2);
      // After setUnlockAuto(1), locking record 2 releases record 1, so the first connection can
      // then lock it.
      assertEquals(Code4.SUCCESS, second.lock());
      data.lockAdd(1);
      assertEquals(Code4.SUCCESS, code.lock());
      second.disconnect();
   }

   @Test
   public void pings()
      throws Exception
   {
      code.ping(100, 50);
      create("PINGED", null);
      assertEquals(0, data.recCount());
   }

   @Test
   public void dateMarkers()
      throws Exception
   {
      create("DATES", null);
      // A second field bound to the date column gives raw text access to the same column.
      Field4stringBuffer text = new Field4stringBuffer(data, "BORN");
      data.blank();
      assertTrue(born.isBlank());
      assertFalse(born.isOld());
      assertFalse(born.isValid());
      data.append();
      data.top();
      assertTrue(born.isBlank());
      text.contents = new StringBuffer("19700101");
      data.update();
      data.top();
      // Text "19700101" reads back as the old marker, which isValid rejects like the blank one.
      assertTrue(born.isOld());
      assertFalse(born.isValid());
      born.contents = date(1965, 7, 4);
      assertTrue(born.isValid());
   }

   @Test
   public void valuesKeepEveryLengthEncoding()
      throws Exception
   {
      create("ENCODED", null);
      String longer = "x".repeat(100);
      String longest = "y".repeat(20000);
      // The notes cover null, empty, short and very long values; each must read back exactly as
      // written.
      String[] notes = {null, "", longer, longest};
      data.blank();
      // The name fills exactly its 10 characters, so it reads back with no padding.
      name.contents = new StringBuffer("FULL NAME!");
      data.append();
      for (int i = 0; i < notes.length; i++)
      {
         note.contents = (notes[i] == null) ? null : new StringBuffer(notes[i]);
         data.update();
         data.top();
         assertEquals(notes[i], (note.contents == null) ? null : note.contents.toString());
      }
      assertEquals("FULL NAME!", name.contents.toString());
      // A record appended with no values holds blanks, read as 0.0 and the blank date.
      Data4 bare = new Data4(code, "ENCODED");
      bare.blank();
      bare.append();
      data.go(2);
      assertEquals(0.0, amount.contents.doubleValue(), 0);
      assertTrue(born.isBlank());
      assertEquals("", note.contents.toString());
   }

   @Test
   public void definitionsAreChecked()
      throws Exception
   {
      Field4info fields = new Field4info();
      // Field definitions with an empty name, a length of zero or negative decimals are refused.
      refused(Error4usage.class, () -> fields.add("", 'C', 1, 0));
      refused(Error4usage.class, () -> fields.add("NAME", 'C', 0, 0));
      refused(Error4usage.class, () -> fields.add("NAME", 'N', 5, -1));
      Tag4info tags = new Tag4info();
      // Tag definitions with an empty name or expression are refused by Tag4define.
      refused(Error4usage.class, () -> tags.add("", "NAME", null, (short) 0, (short) 0));
      refused(Error4usage.class, () -> tags.add("NAME", "", null, (short) 0, (short) 0));
   }
}
