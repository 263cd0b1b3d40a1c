/*
 * Opens a connection from four command-line arguments (host, port, user, password), creates a
 * four-column table indexed on NAME, binds one field object per column, appends three rows, seeks
 * one row by name and prints every record in NAME order. The fields are static so that print reads
 * whatever the last move loaded into them.
 */
import codebase.Code4;
import codebase.Data4;
import codebase.Field4date;
import codebase.Field4double;
import codebase.Field4info;
import codebase.Field4stringBuffer;
import codebase.Tag4info;
import java.text.SimpleDateFormat;

/**
 * Connects, creates a table of people, appends three, seeks one by name and lists them all.
 * Run: java -cp target/classes examples/Example.java HOST PORT USER PASSWORD
 */
public class Example
{
   static Field4stringBuffer name, note;
   static Field4double amount;
   static Field4date born;

   public static void main(String[] args)
      throws Exception
   {
      Code4 code = new Code4();
      // The port is parsed as an int and narrowed to a short, so ports above 32767 become
      // negative; Socket4 masks them back.
      code.connect(args[0], (short) Integer.parseInt(args[1]), args[2], args[3]);
      code.setSafety(false); // replaces the table of an earlier run

      Field4info fields = new Field4info();
      fields.add("NAME", Field4info.CHARACTER, 10, 0);
      fields.add("AMOUNT", Field4info.NUMERIC, 8, 2);
      fields.add("BORN", Field4info.DATE, 8, 0);
      fields.add("NOTE", Field4info.MEMO, 10, 0);
      Tag4info tags = new Tag4info();
      tags.add("NAME", "NAME", null, (short) 0, (short) 0);
      Data4 people = new Data4(code, "PEOPLE", fields, tags);
      // Fields can only be bound once the Data4 exists, and the order of binding fixes the order
      // in which values are sent and received.
      name = new Field4stringBuffer(people, "NAME");
      amount = new Field4double(people, "AMOUNT");
      born = new Field4date(people, "BORN");
      note = new Field4stringBuffer(people, "NOTE");

      String[][] rows = {{"MARY", "120.50", "19650704", "likes tables"},
                         {"ALAN", "80", "19801231", "new"},
                         {"JOAN", "7.25", "19991111", "moved away"}};
      for (String[] row : rows)
      {
         // Blanking both the record and the local fields first means no value from the previous
         // row is carried into this one.
         people.blank();
         name.contents = new StringBuffer(row[0]);
         amount.contents = Double.valueOf(row[1]);
         // The parsed Date falls at midnight of that day; putDate sends it back as yyyyMMdd text.
         born.contents = new SimpleDateFormat("yyyyMMdd").parse(row[2]);
         note.contents = new StringBuffer(row[3]);
         people.append();
      }

      people.select("NAME");
      // The prefix is printed only on an exact match. A seek that returns AFTER or EOF prints
      // nothing here, though the loop below still lists every row.
      if (people.seek("JOAN") == Code4.SUCCESS) print("found: ");
      // The loop stops at the first status other than SUCCESS, which is EOF once skip passes the
      // last record.
      for (short status = people.top(); status == Code4.SUCCESS; status = people.skip(1))
         print("");
      people.close();
      code.disconnect();
   }

   static void print(String prefix)
   {
      // The name prints space-padded to its defined length of 10.
      System.out.println(prefix + name.contents + " " + amount.contents + " "
                         + new SimpleDateFormat("yyyy-MM-dd").format(born.contents) + " " + note.contents);
   }
}
