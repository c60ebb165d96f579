/*
 * Checks that ByteExtractor decodes little-endian fields from a byte array in call order, with one
 * cursor shared by every getter. Each test builds its bytes by hand or with a little-endian
 * ByteBuffer, reads them back and compares the values with the cursor position. Dates, times and
 * timestamps are also read from packed records: year as a short, then one byte per later field,
 * and nanoseconds as an int. The last test decodes dates on three threads at once, each with its
 * own extractor.
 */
package com.ralnoro.tkts.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

/**
 * Tests for {@link ByteExtractor}: little-endian reads in call order, the offset constructor,
 * toString and dates decoded by several threads at once.
 */
class ByteExtractorTest
{
   /**
    * Every getter reads its little-endian field and moves the cursor past it.
    */
   @Test
   void gettersReadLittleEndianFieldsInCallOrder()
   {
      // 47 bytes is exactly what is put: 29 for the primitives, 4 for the date, 3 for the time and
      // 11 for the timestamp.
      ByteBuffer bb = ByteBuffer.allocate(47).order(ByteOrder.LITTLE_ENDIAN);
      bb.put((byte) -5).putShort((short) -1234).putChar('Z').putInt(0x12345678)
         .putLong(0x0102030405060708L).putFloat(1.5f).putDouble(-2.25);
      bb.putShort((short) 2024).put((byte) 2).put((byte) 29);
      bb.put((byte) 13).put((byte) 45).put((byte) 30);
      bb.putShort((short) 2021).put((byte) 3).put((byte) 4).put((byte) 5).put((byte) 6)
         .put((byte) 7).putInt(123456789);
      ByteExtractor ex = new ByteExtractor(bb.array());

      assertEquals(-5, ex.getByte());
      assertEquals(-1234, ex.getShort());
      assertEquals('Z', ex.getChar());
      assertEquals(0x12345678, ex.getInt());
      assertEquals(0x0102030405060708L, ex.getLong());
      assertEquals(1.5f, ex.getFloat());
      assertEquals(-2.25, ex.getDouble());
      assertEquals(Date.valueOf("2024-02-29"), ex.getDate());
      assertEquals(Time.valueOf("13:45:30"), ex.getTime());
      assertEquals(Timestamp.valueOf("2021-03-04 05:06:07.123456789"), ex.getTimestamp());
      // 47 shows the reads used every byte, with no gaps or overlaps between fields.
      assertEquals(47, ex.getCurrentPosition());
   }

   /**
    * Short headers give zero; longer ones decode sign, scale (also negative) and magnitude.
    */
   @Test
   void getBigDecimalDecodesHeadersAndMagnitude()
   {
      // The first three records are a length byte followed by 0, 1 and 2 bytes, 6 bytes in all.
      // Each of the next three has length 5, and its last two bytes 0x39 0x30 are 12345
      // little-endian.
      byte[] bytes = { 0, 1, 9, 2, 9, 2,
                       5, 9, 2, 1, 0x39, 0x30,
                       5, 9, 2, 0, 0x39, 0x30,
                       5, 9, -2, 1, 0x39, 0x30, 0x7F };
      ByteExtractor ex = new ByteExtractor(bytes);

      assertEquals(BigDecimal.ZERO, ex.getBigDecimal());
      assertEquals(BigDecimal.ZERO, ex.getBigDecimal());
      assertEquals(BigDecimal.ZERO, ex.getBigDecimal());
      assertEquals(6, ex.getCurrentPosition());
      // With scale 2 and sign byte 1, 12345 becomes 123.45. Sign byte 0 gives -123.45, and scale
      // -2 gives 12345 × 100.
      assertEquals(new BigDecimal("123.45"), ex.getBigDecimal());
      assertEquals(new BigDecimal("-123.45"), ex.getBigDecimal());
      assertEquals(new BigDecimal("1234500"), ex.getBigDecimal());
      // Reading 0x7F here shows the six records took exactly 24 bytes.
      assertEquals(0x7F, ex.getByte());
   }

   /**
    * Padded reads fill up to totalLength but move the cursor by length only.
    */
   @Test
   void paddedReadsAdvanceByLengthOnly()
   {
      ByteExtractor ex = new ByteExtractor("abcdef".getBytes(StandardCharsets.US_ASCII));

      // "abc" is padded with two blanks to length 5, and "de" with two zero bytes to length 4. The
      // cursor has moved only 3 + 2 bytes, so 'f' comes next.
      assertEquals("abc  ", ex.getString(3, 5, StandardCharsets.US_ASCII));
      assertArrayEquals(new byte[] { 'd', 'e', 0, 0 }, ex.getByteArrayBE(2, 4));
      assertEquals('f', ex.getByte());
   }

   /**
    * The offset constructor starts reading at the offset, not at index 0.
    */
   @Test
   void offsetConstructorStartsAtOffset()
   {
      ByteExtractor ex = new ByteExtractor(new byte[] { 1, 2, 3, 4, 5, 6 }, 2, 4);

      // Reading starts at index 2, so the bytes 3, 4 make 0x0403 little-endian.
      assertEquals(0x0403, ex.getShort());
      assertEquals(0x0605, ex.getShort());
   }

   /**
    * toString shows up to 8 bytes before the position and up to 10 from it, in lowercase hex.
    */
   @Test
   void toStringShowsHexRowsAroundPosition()
   {
      byte[] bytes = new byte[24];
      for (int i = 0; i < bytes.length; i++)
      {
         bytes[i] = (byte) (0xf0 + i);
      }
      ByteExtractor ex = new ByteExtractor(bytes);
      ex.getLong();
      ex.getShort();

      // After 8 + 2 bytes the position is 10. "before" shows indices 2 to 9, and "current" shows
      // indices 10 to 19, where 0xf0 + 16 wraps to 00.
      assertEquals("capacity: 24 Position: 10 \nbefore[f2 f3 f4 f5 f6 f7 f8 f9]\n"
         + "current[fa fb fc fd fe ff 00 01 02 03]", ex.toString());
   }

   /**
    * Three threads, each with its own extractor, decode many dates at once and all come out right.
    */
   @Test
   void datesDecodeCorrectlyInParallelThreads() throws Exception
   {
      int count = 5000;
      CountDownLatch start = new CountDownLatch(1);
      Queue<String> failures = new ConcurrentLinkedQueue<>();
      List<Thread> threads = new ArrayList<>();
      for (int t = 0; t < 3; t++)
      {
         // The threads start on 1950-01-01, 1980-05-10 and 2010-09-19.
         LocalDate first = LocalDate.of(1950 + 30 * t, 1 + 4 * t, 1 + 9 * t);
         ByteBuffer bb = ByteBuffer.allocate(4 * count).order(ByteOrder.LITTLE_ENDIAN);
         for (int i = 0; i < count; i++)
         {
            LocalDate d = first.plusDays(3L * i);
            bb.putShort((short) d.getYear()).put((byte) d.getMonthValue())
               .put((byte) d.getDayOfMonth());
         }
         Thread thread = new Thread(() ->
         {
            try
            {
               // The latch holds every thread until all three are started, so the decoding
               // overlaps.
               start.await();
               ByteExtractor ex = new ByteExtractor(bb.array());
               for (int i = 0; i < count; i++)
               {
                  Date expected = Date.valueOf(first.plusDays(3L * i));
                  Date actual = ex.getDate();
                  if (!expected.equals(actual))
                  {
                     // A failed assertion inside a worker thread would not fail the test, so
                     // mismatches and errors are queued and checked after join.
                     failures.add(expected + " != " + actual);
                  }
               }
            }
            catch (Throwable e)
            {
               failures.add(e.toString());
            }
         });
         threads.add(thread);
         thread.start();
      }
      start.countDown();
      for (Thread thread : threads)
      {
         thread.join();
      }

      assertTrue(failures.isEmpty(), failures.size() + " failures, first: " + failures.peek());
   }
}
