/*
 * Reads little-endian primitives, strings, decimals, dates, times and timestamps one after another
 * from a byte array. The field currentPosition acts as the read cursor: each getter moves the
 * ByteBuffer to it, reads, and advances it by the bytes consumed, so calls must follow the order
 * of the fields in the data. The date, time and timestamp readers share one lazily created
 * Calendar per instance. getBigDecimal relies on extractBigEndianByteArray to reverse its
 * little-endian magnitude bytes.
 */
package com.ralnoro.tkts.util;

import com.ralnoro.tkts.logging.AbstractLogger;
import com.ralnoro.tkts.logging.LoggerFactory;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

public class ByteExtractor 
{
    
    private transient ByteBuffer buffer = null;
    /**
     * Absolute index into the backing array of the next byte to read; this value, not the
     * ByteBuffer's own position, decides where each getter reads.
     */
    private transient int currentPosition;
    /**
     * Each extractor has its own Calendar, so extractors can decode in several threads at once.
     * The date and time getters clear it before setting fields.
     */
    private transient Calendar calendar = null;
    
    public ByteExtractor(byte[] bytes)
    {
        buffer = ByteBuffer.wrap(bytes);
        // Multi-byte values in the data are little-endian; without this call the ByteBuffer
        // default of big-endian would apply.
        buffer.order( ByteOrder.LITTLE_ENDIAN );
    }
    
    public ByteExtractor(byte[] bytes, int offset, int length)
    {
        buffer = ByteBuffer.wrap(bytes, offset, length );
        buffer.order( ByteOrder.LITTLE_ENDIAN );
        // wrap with an offset starts the buffer position at offset, so the cursor starts there too
        // and stays an absolute array index.
        currentPosition = offset;
    }
    
    /**
     * Puts the byte order back to little-endian when it has been switched to big-endian.
     */
    public void resetBufferOrder()
    {
        if (buffer.order() == ByteOrder.BIG_ENDIAN)
        {
            buffer.order(ByteOrder.LITTLE_ENDIAN);
        }
    }
    
    public void clean()
    {
        // Resets only the ByteBuffer's position and limit; currentPosition is kept, so the next
        // getter still reads from it.
        buffer.clear();
    }
    
    public int getCurrentPosition() 
    {
        return currentPosition;
    }
    
    /**
     * Creates the Calendar on first use, in the default time zone and locale, and returns that
     * same instance afterward.
     */
    public Calendar getCalendar()
    {
        if (calendar == null)
        {
           calendar = Calendar.getInstance();
        }
        
        return calendar;
    }
    
    public byte getByte() 
    {
        // Moves the buffer to the cursor before every read, since clean or a direct buffer call
        // may have moved it; reading past the limit throws BufferUnderflowException.
        buffer.position(currentPosition);
        byte value = buffer.get();
        currentPosition++;
        return value;
    }
    
   public short getShort() 
   {
       buffer.position(currentPosition);
       short value = buffer.getShort();
       currentPosition += 2;
       return value;
    }
    
   public char getChar() 
   {
       buffer.position(currentPosition);
       char value = buffer.getChar();
       currentPosition += 2;
       return value;
    }
    
   public int getInt() 
   {
       buffer.position(currentPosition);
       int value = buffer.getInt();
       currentPosition += 4;
       return value;
    }
    
   public long getLong() 
   {
       buffer.position(currentPosition);
       long value = buffer.getLong();
       currentPosition += 8;
       return value;
    }
    
  public float getFloat() 
  {
      buffer.position(currentPosition);
      float value = buffer.getFloat();
      currentPosition += 4;
      return value;
    }
    
    public double getDouble() 
    {
       buffer.position(currentPosition);
       double value = buffer.getDouble();
       currentPosition += 8;
       return value;
    }
    
    /**
     * Reads a length byte, then up to three header bytes (precision, scale, sign) and len-3
     * magnitude bytes stored little-endian. Lengths 0, 1 and 2 give zero after consuming the
     * header bytes present. Example: len 5, scale 2, sign 1, bytes 0x39 0x30 become 0x3039 =
     * 12345, giving 123.45; a sign byte of 0 gives -123.45.
     */
    public BigDecimal getBigDecimal() 
    {
        BigDecimal bigDec = null;
        byte precision = 0;
        byte scale = 0;
        byte sign = 0;
        int dataLen = 0;

        // The length is a signed byte, so stored values of 128 and up read as negative and reach
        // the default case, where the negative dataLen makes the array allocation throw
        // NegativeArraySizeException.
        byte len  = getByte();
        switch (len)
        {
           case 0:
              bigDec = BigDecimal.ZERO;
              break;
              
           case 1:
              precision = getByte();
              bigDec = BigDecimal.ZERO;
              break;
              
           case 2:
              precision = getByte();
              scale     = getByte();
              bigDec = BigDecimal.ZERO;
              break;
              
           default:
              precision = getByte();
              scale     = getByte();
              sign      = getByte();
              dataLen = len - 3;
              
              byte[] rawValue = extractBigEndianByteArray(dataLen);
              BigInteger bigInt = new BigInteger(rawValue);
              if (scale > 0)
              {
                 bigDec = new BigDecimal(bigInt, scale);            
              }
              else
              {
                 bigDec = new BigDecimal(bigInt);
                 bigDec = bigDec.movePointLeft(scale);
              }
              
              if (sign == 0)
              {
                 bigDec = bigDec.negate();
              }

              break;
        }
        
        return bigDec;
    }
    
    /**
     * Copies length bytes from the cursor and pads them with spaces up to totalLength before
     * decoding, so "abc" with length 3 and totalLength 5 decodes as "abc  ". The cursor moves by
     * length only, and a totalLength below length makes the copy throw IndexOutOfBoundsException.
     */
    public String getString(int length, int totalLength, Charset charset)
    {
       buffer.position(currentPosition);
       byte[] auxBuffer = buffer.array();     
       byte[] outBuffer = new byte[totalLength]; 
 
       System.arraycopy(auxBuffer, currentPosition, outBuffer, 0, length);
       for(int i = length; i < totalLength; i++)
       {
          outBuffer[i] = (byte) ' ';
       }
       
       String value = new String(outBuffer, 0 , totalLength, charset);
       currentPosition += length;
       buffer.position(currentPosition);
       
       return value;
    }
    
    public String getString(int length, Charset charset) 
    {
       buffer.position(currentPosition);
       byte[] auxBuffer = buffer.array();
       String value = new String(auxBuffer, currentPosition, length, charset);
       currentPosition += length;
       buffer.position(currentPosition);
       return value;
    }
    
    /**
     * Copies length bytes into a new array of totalLength bytes, whose remaining bytes stay zero;
     * for example, length 2 and totalLength 4 give {b0, b1, 0, 0}.
     */
    public byte[] getByteArrayBE(int length, int totalLength)
    {
       byte[] bytes = new byte[totalLength];
       buffer.position(currentPosition);
       buffer.get(bytes, 0, length);
       currentPosition += length;

       return bytes;
    }
    
    /**
     * Reads a 2-byte year, a 1-based month and a day, and builds a Date at midnight local time;
     * month 1 maps to Calendar month 0.
     */
    public Date getDate()
    {
       String method = "getDate()";
       Calendar calendar = getCalendar();
       
       short year  = getShort();
       byte  month = getByte();
       byte  day   = getByte();
       
       // clear() drops every field left over from an earlier call on this Calendar.
       calendar.clear();
       calendar.set(Calendar.YEAR, year);
       calendar.set(Calendar.DATE, day);
       calendar.set(Calendar.MONTH, month - 1);
       calendar.set(Calendar.HOUR, 0);
       calendar.set(Calendar.MINUTE, 0);
       calendar.set(Calendar.SECOND, 0);
       calendar.set(Calendar.MILLISECOND, 0);
       
       long xTime = calendar.getTime().getTime();
       Date value = new Date(xTime);
       
       if (AbstractLogger.isTrace)
       {
          logger.trace(method, "DATE=[" + year + "/" + month + "/" + day + "]");
          logger.trace(method, "DATE=[" + value + "]");
       }

       return value;
     }
    
    /**
     * Reads hour, minute and second bytes and fixes the date at 1 January 1970 in the local zone,
     * so the Time carries only the time of day.
     */
    public Time getTime()
    {
       String method = "getTime()";
       Calendar calendar = getCalendar();
       
       byte hour    = getByte();
       byte minutes = getByte();
       byte seconds = getByte();

       calendar.clear();
       calendar.set(Calendar.YEAR, 1970);
       calendar.set(Calendar.MONTH, 0);
       calendar.set(Calendar.DATE, 1);  

       calendar.set(Calendar.HOUR_OF_DAY, hour);
       calendar.set(Calendar.MINUTE, minutes);
       calendar.set(Calendar.SECOND, seconds);
       calendar.set(Calendar.MILLISECOND, 0);

       long xTime = calendar.getTime().getTime();
       Time value = new Time(xTime);

       if (AbstractLogger.isTrace)
       {
          logger.trace(method, "TIME=[" + hour + ":" + minutes + ":" + seconds + "]");
          logger.trace(method, "TIME=[" + value + "]");
       }
       
       return value;
     }

    /**
     * Reads a 2-byte year, one byte each for month, day, hour, minute and second, and then a
     * 4-byte nanosecond fraction. setNanos replaces the whole sub-second part and throws
     * IllegalArgumentException for a fraction outside 0 to 999999999.
     */
    public Timestamp getTimestamp()
    {
       String method = "getTimestamp()";
       Calendar calendar = getCalendar();
       
       short year  = getShort();
       
       byte month   = getByte();
       byte day     = getByte();
       byte hour    = getByte();
       byte minutes = getByte();
       byte seconds = getByte();
       
       int fraction = getInt();
       
       calendar.clear();
       
       calendar.set(Calendar.YEAR, year);
       calendar.set(Calendar.MONTH, month - 1);
       calendar.set(Calendar.DATE, day);
       
       calendar.set(Calendar.HOUR_OF_DAY, hour);
       calendar.set(Calendar.MINUTE, minutes);
       calendar.set(Calendar.SECOND, seconds);
       
       long xTime = calendar.getTime().getTime();
       Timestamp timestamp = new Timestamp( xTime );
       timestamp.setNanos(fraction);
       
       if (AbstractLogger.isTrace)
       {
          logger.trace(method, "TIMESTAMP=[" + year    + "/"  + month + "/" + day + " " + 
                                               hour    + ":"  + minutes + ":" + 
                                               seconds + "."  + fraction + "]");
          logger.trace(method, "TIMESTAMP=[" + timestamp + "]");
       }

       return timestamp;
    }
        
    /**
     * Stores length bytes in reverse after a leading zero byte, turning the little-endian data
     * into the big-endian order that BigInteger expects. The zero byte keeps the value
     * non-negative, because the sign comes separately. For example, bytes A, B read as {0, B, A}.
     */
    private byte[] extractBigEndianByteArray(int length)
    {
       byte[] bytes = new byte[length + 1];
       buffer.position(currentPosition);
       bytes[0] = 0;
       for (int i = length; i > 0; i--)
       {
          bytes[i] = buffer.get();
       }
       
       currentPosition += length;
       return bytes;
    }
    
    /**
     * Shows the capacity and the buffer position, which the getters leave at the cursor, plus hex
     * of up to 8 bytes before that position and up to 10 from it, clipped at both ends. For
     * example, capacity 20 and position 15 show bytes 7 to 14 and bytes 15 to 19.
     */
    public String toString()
    {
        String out;
        if (buffer != null)
        {
            int capacity = buffer.capacity();
            byte[] array = buffer.array();
            int position = buffer.position();
            
            int len = 8; // previous
            int start = position - len;
            if (start < 0)
            {
                start = 0;
                len   = position;
            }
            String before = UtilityFunctions.formatBytesHex(array, start, len);
            
            len = 10; // current row
            start = position;
            if (start + len >= capacity)
            {
                len = capacity - position;
            }
            String current = UtilityFunctions.formatBytesHex(array, start, len);
            
            out = String.format("capacity: %d Position: %d \nbefore[%s]\ncurrent[%s]",
                    capacity, position, before, current);
        }
        else
        {
            out = "buffer is null";
        }
        
        return out;
    }
    
    private static String thisClassName = ByteExtractor.class.getName();
    /**
     * Shared by all instances; the date and time readers call it only when AbstractLogger.isTrace
     * is set.
     */
    private static AbstractLogger logger = LoggerFactory.getLogger(thisClassName);
}
