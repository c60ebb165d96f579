package com.ralnoro.tkts.util;

/**
 * Holds a date, time or timestamp bind value for the packers.
 */
public class TimeRepresentation
{
   /**
    * The java.sql.Date, Time or Timestamp that is held.
    */
   private java.util.Date rawDateTimeValue;

   /**
    * Creates a holder for a date, time or timestamp.
    * @param value a java.sql.Date, Time or Timestamp.
    */
   public TimeRepresentation(java.util.Date value)
   {
      rawDateTimeValue = value;
   }

   /**
    * Gets the value that is held.
    * @return the java.sql.Date, Time or Timestamp given to the constructor.
    */
   public java.util.Date getRawDateTimeValue()
   {
      return rawDateTimeValue;
   }
}
