/*
 * Holds one date column's value as a java.util.Date and moves it through the Data4 object d4:
 * receive fills contents via getDate and send writes it via putDate. Two fixed dates act as
 * markers, 1970-01-01 for old and 1970-01-02 for blank. Every construction rebuilds them from
 * shared static calendars, and setBlank, isBlank, isOld and isValid compare contents against them.
 * The three checks call equals on contents, so contents must be set, by receive or setBlank,
 * before they run.
 */
package codebase;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class Field4date extends Field4
{
   /**
    * The start and end positions form adjacent two-wide ranges covering 0 to 8, with each end
    * equal to the next start.
    */
   protected static final short CENTURY_START = 0;

   protected static final short YEAR_START = 2;
   protected static final short YEAR_END = 4;

   protected static final short MONTH_START = 4;
   protected static final short MONTH_END = 6;

   protected static final short DAY_START = 6;
   protected static final short DAY_END = 8;

   // The following are values for an unused day.

   protected static final int OLD_DAY = 1;
   protected static final int OLD_MONTH = 0;
   protected static final int OLD_YEAR = 70;

   protected static final int BLANK_DAY = 2;
   protected static final int BLANK_MONTH = 0;
   protected static final int BLANK_YEAR = 70;

   /**
    * Calendar.getInstance starts at the current time, and set(year, month, day) later changes only
    * the date. Both markers therefore keep that time of day, and Date.equals compares the full
    * millisecond value.
    */
   protected static Calendar OLD_CAL = Calendar.getInstance();
   protected static Calendar BLANK_CAL = Calendar.getInstance();

   protected static Date OLD_DATE;
   protected static Date BLANK_DATE;

   public Date contents;

   public Field4date(Data4 data,
                     String name)
      throws IOException, Error4usage, Error4unexpected,
             Error4field, Error4message
   {
      super(data, name, "CD");
      // Calendar months count from 0, so month 0 with day 1 gives 1 January 1970.
      OLD_CAL.set(1970, OLD_MONTH, OLD_DAY);
      OLD_DATE = OLD_CAL.getTime();
      BLANK_CAL.set(1970, BLANK_MONTH, BLANK_DAY);
      BLANK_DATE = BLANK_CAL.getTime();
   }

   public synchronized void setBlank()
   {
      // Stores the 1970-01-02 marker, so afterwards isBlank is true and isValid is false.
      contents = BLANK_CAL.getTime();
   }

   protected synchronized void receive()
      throws IOException, Error4message
   {
      d4.getDate(this);
   }

   protected synchronized void send()
      throws IOException
   {
      d4.putDate(this);
   }

   public synchronized boolean isBlank()
   {
      if (contents.equals(BLANK_DATE)) return true;
      return false;
   }

   public synchronized boolean isOld()
   {
      if (contents.equals(OLD_DATE)) return true;
      return false;
   }

   public synchronized boolean isValid()
   {
      // Only the two markers are invalid; any other date, 1965 as well, is valid.
      if (contents.equals(OLD_DATE)) return false;
      if (contents.equals(BLANK_DATE)) return false;
      return true;
   }
}
