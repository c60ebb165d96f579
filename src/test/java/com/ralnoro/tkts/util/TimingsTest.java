/*
 * Tests the timing and hit counters: four durations go into a Timings object, its log() output is
 * captured from System.out and searched for the count, the average and one bucket line per sample.
 * Hits is then fed values and nulls, once enabled and once disabled.
 */
package com.ralnoro.tkts.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The timing and hit statistics that the prefetch pipeline keeps.
 */
class TimingsTest
{
   /**
    * Durations are averaged and each sample is counted under its own label.
    */
   @Test
   void samplesAreCountedUnderTheirOwnLabels()
   {
      Timings timings = new Timings("[t] ", "Fetch", true, true);
      for (long ms : new long[] {7, 37, 250, 1500})
      {
         // The end is ms milliseconds after the start, in nanoseconds, so the average is
         // (7+37+250+1500)/4 = 448.5.
         timings.update(1_000L, 1_000L + ms * 1_000_000L);
      }
      PrintStream out = System.out;
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      // Autoflush puts each printed line into the buffer before it is read.
      System.setOut(new PrintStream(buffer, true));
      try
      {
         timings.log();
      }
      finally
      {
         // Restoring in finally keeps a failing log() from leaving System.out redirected for later
         // tests.
         System.setOut(out);
      }
      String log = buffer.toString();
      assertTrue(log.contains(String.format("Count: %12d,", 4)), log);
      assertTrue(log.contains(String.format("Avg(ms): %10.2f", 448.5)), log);
      final String fmt = "milliseconds[%4s] count: %12d";
      List<String> samples = log.lines().filter(l -> l.startsWith("milliseconds")).collect(Collectors.toList());
      // Each duration lands in its own bucket once.
      assertEquals(Arrays.asList(String.format(fmt, "  7", 1), String.format(fmt, " 3x", 1),
            String.format(fmt, "2xx", 1), String.format(fmt, "1xxx", 1)), samples);
   }

   /**
    * A value is a hit, a null a miss, and nothing is counted when disabled.
    */
   @Test
   void hitsCountValuesAndNulls()
   {
      Hits hits = new Hits("[t] ", "Free", true);
      hits.update("x");
      hits.update(null);
      hits.update(1);
      assertEquals(2, hits.getHits());
      assertEquals(1, hits.getMisses());
      Hits off = new Hits("[t] ", "Free", false);
      off.update("x");
      off.update(null);
      assertEquals(0, off.getHits() + off.getMisses());
   }
}
