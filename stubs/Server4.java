/*
 * Stand-in for the remote table server, for the tests and tries of the codebase library. It
 * answers the request protocol that codebase.Message4 speaks and keeps its tables in memory. It
 * leaves out keeping tables on disk, tag expressions beyond one column's name, filters beyond one
 * logical column, and every request that the library does not send.
 *
 * Run: java stubs/Server4.java PORT USER PASSWORD   (listens on 127.0.0.1 only)
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Server4 implements Runnable
{
   // Requests whose status, and what follows it, is answered at once.
   static final List<Integer> REPLIES = List.of(21100, 22200, 21300, 28500, 23600, 28600, 29000, 29100);

   static class Refused extends Exception
   {
      Refused(String message)
      {
         super(message);
      }
   }

   // Column 0 of every table is the deletion flag, '*' or a space.
   record Column(String name, char type, int length, int decimals, boolean nulls)
   {
      boolean fixed()
      {
         return "CNFDL*".indexOf(type) >= 0;
      }
   }

   record Tag(String name, int column, int filter, boolean unique, boolean descending, boolean numeric) {}

   // Code: a record number (> 0), append (0), file (-1) or all (-2).
   record Lock(Connection owner, Table table, int code) {}

   static class Table
   {
      List<Column> columns = new ArrayList<>();
      List<byte[][]> records = new ArrayList<>();
      // "" is the table's own index, from CREATE.
      Map<String, List<Tag>> indexes = new HashMap<>();
   }

   static class Data
   {
      Connection owner;
      Table table;
      boolean exclusive;
      List<Integer> fields = new ArrayList<>();
      List<Tag> tags;
      Tag tag;
      byte[][] current, blank;
   }

   final ServerSocket listener;
   final String user, password;
   final Map<String, Table> tables = new HashMap<>();
   final List<Lock> locks = new ArrayList<>();
   final List<Data> open = new ArrayList<>();

   public Server4(int port, String user, String password)
      throws IOException
   {
      listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
      this.user = user;
      this.password = password;
   }

   public int port()
   {
      return listener.getLocalPort();
   }

   public void run()
   {
      try
      {
         while (true)
            new Connection(listener.accept()).start();
      }
      catch (IOException e)
      {
         System.err.println("Server4 stopped: " + e);
      }
   }

   public static void main(String[] args)
      throws IOException
   {
      Server4 server = new Server4(Integer.parseInt(args[0]), args[1], args[2]);
      System.out.println("Server4 stand-in listening on 127.0.0.1:" + server.port());
      server.run();
   }

   static int column(Table table, String name)
   {
      for (int i = 1; i < table.columns.size(); i++)
         if (table.columns.get(i).name().equalsIgnoreCase(name.trim())) return i;
      return -1;
   }

   static byte[] key(byte[][] record, int column)
   {
      return (record[column] == null) ? new byte[0] : record[column];
   }

   static double number(byte[] value)
   {
      try
      {
         String text = new String(value).trim();
         return text.isEmpty() ? 0 : Double.parseDouble(text);
      }
      catch (NumberFormatException e)
      {
         return Double.NaN;
      }
   }

   static int compare(Tag tag, byte[][] a, byte[][] b)
   {
      byte[] x = key(a, tag.column()), y = key(b, tag.column());
      return tag.numeric() ? Double.compare(number(x), number(y)) : Arrays.compareUnsigned(x, y);
   }

   static boolean passes(Tag tag, byte[][] record)
   {
      return tag.filter() == 0 || new String(key(record, tag.filter())).trim().matches("[TtYy]");
   }

   // The records in the tag's order: filtered, sorted stably, one a key for a unique tag (the
   // first in record order), then reversed for a descending one.
   static List<byte[][]> order(Table table, Tag tag)
   {
      if (tag == null) return table.records;
      List<byte[][]> order = new ArrayList<>();
      for (byte[][] record : table.records)
         if (passes(tag, record)) order.add(record);
      order.sort((a, b) -> compare(tag, a, b));
      if (tag.unique())
         for (int i = order.size() - 1; i > 0; i--)
            if (compare(tag, order.get(i), order.get(i - 1)) == 0) order.remove(i);
      if (tag.descending()) Collections.reverse(order);
      return order;
   }

   // A fixed column's value padded to its length: numbers to the right, the rest to the left.
   static byte[] store(Column column, byte[] value)
   {
      if (value == null && column.nulls()) return null;
      if (value == null) value = new byte[0];
      if (!column.fixed()) return value;
      byte[] stored = new byte[column.length()];
      Arrays.fill(stored, (byte) ' ');
      int n = Math.min(value.length, stored.length);
      boolean right = column.type() == 'N' || column.type() == 'F';
      System.arraycopy(value, 0, stored, right ? stored.length - n : 0, n);
      return stored;
   }

   static byte[][] blank(Table table)
   {
      byte[][] record = new byte[table.columns.size()][];
      for (int i = 0; i < record.length; i++)
         record[i] = store(table.columns.get(i), new byte[0]);
      return record;
   }

   class Connection extends Thread
   {
      final Socket socket;
      DataInputStream in;
      DataOutputStream out;
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream reply = new DataOutputStream(buffer);
      final List<Data> datas = new ArrayList<>();
      Data data;
      short status;
      String message;
      boolean readOnly, readLock, safety = true;
      byte accessMode, unlockAuto, defaultUnique;

      Connection(Socket socket)
      {
         this.socket = socket;
      }

      public void run()
      {
         try (socket)
         {
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            short connect = in.readShort(), version = in.readShort();
            boolean known = text(in.readShort()).equals(user) & text(in.readShort()).equals(password);
            String refused = (connect != 21700 || version != 6500) ? "wrong protocol version"
               : known ? null : "user id or password refused";
            answer((short) (refused == null ? 0 : -1), refused);
            out.flush();
            if (refused != null) return;
            for (short code = in.readShort(); code != 21800; code = in.readShort())
            {
               synchronized (Server4.this)
               {
                  request(code);
               }
               out.flush();
            }
         }
         catch (IOException e)
         {
            // The client went away.
         }
         finally
         {
            synchronized (Server4.this)
            {
               locks.removeIf(lock -> lock.owner() == this);
               open.removeIf(data -> data.owner == this);
            }
         }
      }

      String text(int length)
         throws IOException
      {
         return new String(bytes(length), "ISO-8859-1");
      }

      byte[] bytes(int length)
         throws IOException
      {
         byte[] bytes = new byte[length];
         in.readFully(bytes);
         return bytes;
      }

      void answer(short code, String text)
         throws IOException
      {
         out.writeShort(code);
         if (code < 0)
         {
            out.writeShort(text.length());
            out.writeBytes(text);
         }
      }

      void request(short code)
         throws IOException
      {
         if (code == 10050)
         {
            int sent = in.readInt(), receive = in.readInt();
            in.skipNBytes(Math.max(sent - 10, 0));
            out.write(new byte[receive]);
            return;
         }
         buffer.reset();
         short result;
         String text = null;
         try
         {
            result = perform(code);
         }
         catch (Refused e)
         {
            result = -1;
            text = e.getMessage();
         }
         if (REPLIES.contains((int) code))
         {
            answer(result, text);
            if (result >= 0) buffer.writeTo(out);
         }
         else
         {
            status = result;
            message = text;
         }
      }

      Data data()
         throws Refused
      {
         if (!open.contains(data)) throw new Refused("no open data is selected");
         return data;
      }

      boolean blocked(Table table, int code)
      {
         for (Lock lock : locks)
            if (lock.owner() != this && lock.table() == table
                && (lock.code() < 0 || code < 0 || lock.code() == code)) return true;
         return false;
      }

      // Makes position i of the order current: past the end is eof, before the start the first
      // record and bof.
      short land(Data data, List<byte[][]> order, int i, int found)
      {
         short result = (short) found;
         if (i < 0)
         {
            i = 0;
            result = 4;
         }
         if (i >= order.size())
         {
            data.current = null;
            return 3;
         }
         data.current = order.get(i);
         if (!readLock) return result;
         Lock lock = new Lock(this, data.table, data.table.records.indexOf(data.current) + 1);
         if (blocked(lock.table(), lock.code())) return 50;
         if (!locks.contains(lock)) locks.add(lock);
         return result;
      }

      short seek(byte[] key, Double value)
         throws Refused
      {
         Data data = data();
         Tag tag = data.tag;
         if (tag == null) throw new Refused("no tag is selected");
         List<byte[][]> order = order(data.table, tag);
         for (int i = 0; i < order.size(); i++)
         {
            byte[] k = key(order.get(i), tag.column());
            int c = (value != null) ? Double.compare(number(k), value)
               : Arrays.compareUnsigned(k, 0, Math.min(k.length, key.length), key, 0, key.length);
            if (tag.descending()) c = -c;
            if (c >= 0) return land(data, order, i, (c == 0) ? 0 : 2);
         }
         return land(data, order, order.size(), 0);
      }

      // Reads one value a registered field, as Message4.sendField writes them, onto a copy.
      byte[][] values(Data data, byte[][] base)
         throws IOException
      {
         byte[][] record = base.clone();
         for (int field : data.fields)
         {
            Column column = data.table.columns.get(field);
            byte code = in.readByte();
            if (code == -5) continue;
            byte[] value = switch (code)
            {
               case -1 -> null;
               case -2 -> bytes(column.length());
               case -3 -> bytes(in.readShort());
               case -4 -> bytes(in.readInt());
               case -6 -> String.format(Locale.ROOT, "%." + column.decimals() + "f", in.readDouble()).getBytes();
               default -> bytes(code);
            };
            record[field] = store(column, value);
         }
         return record;
      }

      void writable(Table table, byte[][] record, byte[][] self)
         throws Refused
      {
         if (readOnly) throw new Refused("read-only is on");
         if (defaultUnique != 0) return;
         for (List<Tag> index : table.indexes.values())
            for (Tag tag : index)
               if (tag.unique() && passes(tag, record))
                  for (byte[][] other : order(table, tag))
                     if (other != self && compare(tag, other, record) == 0)
                        throw new Refused("duplicate key in unique tag " + tag.name());
      }

      List<Tag> tags(Table table)
         throws IOException, Refused
      {
         List<Tag> tags = new ArrayList<>();
         String refused = null;
         for (int n = in.readShort(); n > 0; n--)
         {
            String name = text(in.readUnsignedByte()), expression = text(in.readShort());
            String filter = text(in.readShort());
            boolean unique = in.readShort() != 0, descending = in.readShort() != 0;
            int column = column(table, expression), f = filter.isEmpty() ? 0 : column(table, filter);
            if (column < 1 || f < 0 || (f > 0 && table.columns.get(f).type() != 'L'))
               refused = "the stand-in does not evaluate the expression or filter of tag " + name;
            else
               tags.add(new Tag(name, column, f, unique, descending,
                                "NF".indexOf(table.columns.get(column).type()) >= 0));
         }
         if (refused != null) throw new Refused(refused);
         return tags;
      }

      short opened(Table table)
         throws Refused, IOException
      {
         for (Data other : open)
            if (other.table == table && other.owner != this && (other.exclusive || accessMode != 0))
               throw new Refused("the table is open exclusively");
         data = new Data();
         data.owner = this;
         data.table = table;
         data.exclusive = accessMode != 0;
         data.tags = new ArrayList<>(table.indexes.get(""));
         open.add(data);
         datas.add(data);
         reply.writeInt(datas.size());
         return 0;
      }

      short perform(short code)
         throws IOException, Refused
      {
         Data d = data;
         switch (code)
         {
            case 29000: // STATUS_CODE
            case 29100: // STATUS_FIELDS
               if (status < 0) throw new Refused(message);
               if (code == 29100 && (status == 0 || status == 2))
                  for (int field : d.fields)
                  {
                     Column column = d.table.columns.get(field);
                     byte[] value = d.current[field];
                     if (value == null) reply.writeByte(-1);
                     else
                     {
                        if (column.fixed() && value.length == column.length()) reply.writeByte(-2);
                        else if (value.length < 128) reply.writeByte(value.length);
                        else if (value.length < 32768)
                        {
                           reply.writeByte(-3);
                           reply.writeShort(value.length);
                        }
                        else
                        {
                           reply.writeByte(-4);
                           reply.writeInt(value.length);
                        }
                        reply.write(value);
                     }
                  }
               return status;
            case 22200: // CREATE
            {
               String name = text(in.readShort());
               Table table = new Table();
               table.columns.add(new Column("", '*', 1, 0, false));
               for (int n = in.readShort(); n > 0; n--)
                  table.columns.add(new Column(text(in.readUnsignedByte()), (char) in.readByte(),
                                               in.readShort(), in.readByte(), in.readByte() != 0));
               table.indexes.put("", tags(table));
               if (safety && tables.containsKey(name)) throw new Refused("table " + name + " exists");
               tables.put(name, table);
               return opened(table);
            }
            case 21100: // OPEN
            {
               String name = text(in.readShort());
               if (!tables.containsKey(name)) throw new Refused("no table " + name);
               return opened(tables.get(name));
            }
            case 28800: // SELECT_DATA
            {
               int id = in.readInt();
               if (id < 1 || id > datas.size()) throw new Refused("no data " + id);
               data = datas.get(id - 1);
               return 0;
            }
            case 28600: // REGISTER_FIELD
            {
               String alias = text(in.readUnsignedByte());
               String name = alias.isEmpty() ? "" : text(in.readUnsignedByte());
               int column = alias.isEmpty() ? 0 : column(data().table, name);
               data();
               if (column < 0) throw new Refused("no column " + name);
               d.fields.add(column);
               if (column > 0)
               {
                  reply.writeShort(d.table.columns.get(column).length());
                  reply.writeByte(d.table.columns.get(column).decimals());
                  reply.writeByte(d.table.columns.get(column).type());
               }
               return 0;
            }
            case 21200: // CLOSE
               open.remove(data());
               locks.removeIf(lock -> lock.owner() == this && lock.table() == d.table);
               return 0;
            case 21300: // REC_COUNT
               reply.writeInt(data().table.records.size());
               return 0;
            case 28500: // REC_NO
               data();
               reply.writeInt((d.current == null) ? d.table.records.size() + 1
                              : d.table.records.indexOf(d.current) + 1);
               return 0;
            case 23600: // POSITION
            {
               List<byte[][]> order = order(data().table, d.tag);
               reply.writeDouble((d.current == null) ? 1 : (order.size() < 2) ? 0
                                 : (double) order.indexOf(d.current) / (order.size() - 1));
               return 0;
            }
            case 24000: // TOP
               return land(data(), order(d.table, d.tag), 0, 0);
            case 24100: // BOTTOM
            {
               List<byte[][]> order = order(data().table, d.tag);
               return land(d, order, order.size() - 1, 0);
            }
            case 20500: // SKIP
            {
               int n = in.readInt();
               List<byte[][]> order = order(data().table, d.tag);
               return land(d, order, ((d.current == null) ? order.size() : order.indexOf(d.current)) + n, 0);
            }
            case 20400: // GO
            {
               int record = in.readInt();
               return land(data(), d.table.records, (record < 1) ? Integer.MAX_VALUE : record - 1, 0);
            }
            case 23700: // POSITION_SET
            {
               double position = in.readDouble();
               List<byte[][]> order = order(data().table, d.tag);
               return land(d, order, (int) Math.round(position * (order.size() - 1)), 0);
            }
            case 20600: // SEEK_N
               return seek(bytes(in.readShort()), null);
            case 20650: // SEEK_DBL
               return seek(null, in.readDouble());
            case 28900: // SELECT_TAG
            {
               String name = text(in.readShort());
               data().tag = null;
               for (Tag tag : d.tags)
                  if (tag.name().equalsIgnoreCase(name)) d.tag = tag;
               if (d.tag == null && !name.isEmpty()) throw new Refused("no tag " + name);
               return 0;
            }
            case 23300: // INDEX_CREATE
            {
               String name = text(in.readShort());
               List<Tag> tags = tags(d.table);
               data().table.indexes.computeIfAbsent(name, k -> new ArrayList<>()).addAll(tags);
               d.tags.addAll(tags);
               return 0;
            }
            case 23400: // INDEX_OPEN
            {
               String name = text(in.readShort());
               if (!data().table.indexes.containsKey(name)) throw new Refused("no index " + name);
               d.tags.addAll(d.table.indexes.get(name));
               return 0;
            }
            case 23800: // REINDEX: order is worked out when it is needed
               data();
               return 0;
            case 28100: // BLANK
               data().blank = blank(d.table);
               return 0;
            case 24200: // APPEND
            {
               byte[][] record = values(d, (d.blank != null) ? d.blank
                                        : (d.current != null) ? d.current : blank(d.table));
               writable(data().table, record, null);
               if (blocked(d.table, 0)) return 50;
               d.table.records.add(record);
               d.current = record;
               d.blank = null;
               return 0;
            }
            case 20300: // WRITE
            {
               byte[][] record = values(d, (d.current != null) ? d.current : blank(d.table));
               if (data().current == null) throw new Refused("no current record");
               writable(d.table, record, d.current);
               if (blocked(d.table, d.table.records.indexOf(d.current) + 1)) return 50;
               System.arraycopy(record, 0, d.current, 0, record.length);
               return 0;
            }
            case 22000: // PACK
               if (readOnly) throw new Refused("read-only is on");
               data().table.records.removeIf(record -> record[0][0] == '*');
               if (d.current != null && d.current[0][0] == '*') d.current = null;
               return 0;
            case 20100: // LOCK
            {
               List<Lock> wanted = new ArrayList<>();
               for (int n = in.readShort(); n > 0; n--)
               {
                  int id = in.readInt(), lock = in.readInt();
                  wanted.add(new Lock(this, (id < 1 || id > datas.size()) ? null : datas.get(id - 1).table, lock));
               }
               if (unlockAuto != 0) locks.removeIf(lock -> lock.owner() == this);
               for (Lock lock : wanted)
               {
                  if (lock.table() == null) throw new Refused("lock of an unknown data");
                  if (blocked(lock.table(), lock.code())) return 50;
               }
               locks.addAll(wanted);
               return 0;
            }
            case 20200: // UNLOCK
               locks.removeIf(lock -> lock.owner() == this);
               return 0;
            case 28000: // ACCESS_MODE
               accessMode = in.readByte();
               return 0;
            case 28200: // DEFAULT_UNIQUE
               defaultUnique = in.readByte();
               return 0;
            case 28300: // READ_LOCK
               readLock = in.readByte() != 0;
               return 0;
            case 28400: // READ_ONLY
               readOnly = in.readByte() != 0;
               return 0;
            case 28700: // SAFETY
               safety = in.readByte() != 0;
               return 0;
            case 29200: // UNLOCK_AUTO
               unlockAuto = in.readByte();
               return 0;
            default:
               // The rest of the stream cannot be followed: the connection ends.
               throw new IOException("the stand-in does not know request " + code);
         }
      }
   }
}
