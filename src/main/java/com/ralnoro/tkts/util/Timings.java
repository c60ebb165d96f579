package com.ralnoro.tkts.util;

import com.ralnoro.tkts.caching.PrefetchControl;

/**
 * Accumulates durations in microseconds and, optionally, a histogram of 29 buckets (indices 0 to
 * 28), one for each label that log prints.
 */
public class Timings
{
   private short COLLECT_TIMINGS;
   private short COLLECT_SAMPLES;

   private String title;
   private String threadStr;
   
   private long count;
   private long duration;
   
   private final int MAX_SAMPLES = 29;
   private int[] samples;
   
   public Timings(String threadID, String title, boolean debug, boolean debugSamples)
   {
      threadStr = threadID;
      this.title = title;
      
      if (debug)
      {
         COLLECT_TIMINGS = 1;
      }
      
      if (debugSamples)
      {
         COLLECT_SAMPLES = 1;
         samples = new int[MAX_SAMPLES];
      }

   }
   
   public void update(long start, long end)
   {
      
      if (COLLECT_TIMINGS == 0)
      {
         return;
      }
      
      synchronized (this)
      {
         // start and end are nanoTime values. Dividing by 1000 turns a 2500000 ns gap into 2500
         // microseconds.
         long delta = (end - start) / 1000L; // to microseconds
         duration += delta;
         count++;

         if (COLLECT_SAMPLES == 0)
         {
            return;
         }
         
         int index = 0;
         delta = delta / 1000L; // to milliseconds
         // Below 10 ms the bucket is the millisecond count itself, so 7 ms goes to index 7.
         if (delta < 10L)
         {
            index = ((int) delta);
            samples[index]++;
            return;
         }
         
         delta = delta / 10L;
         // From 10 to 99 ms the bucket is 9 plus the tens digit, so 37 ms goes to index 12 (" 3x").
         if (delta < 10L)
         {
            index = 9 + ((int) delta);
            samples[index]++;
            return;
         }
         
         delta = delta / 10L;
         // From 100 to 999 ms the bucket is 18 plus the hundreds digit, so 250 ms goes to index 20
         // ("2xx").
         if (delta < 10L)
         {
            index = 18 + ((int) delta);
            samples[index]++;
            return;
         }
         
         // Index 28 ("1xxx") is the last slot and is used for a second and more.
         index = 28;
         samples[index]++;

         return;
      }
   }
   
   public long update(long start)
   {
      long end = System.nanoTime();
      update(start, end);
      return end;
   }
   
   /**
    * Reports data only after at least 10 measurements.
    */
   public boolean hasData()
   {
      if (count >= 10L)
      {
         return true;
      }
      
      return false;
   }
   
   public void log()
   { 
      final String[] ranges = 
         { "  0", "  1", "  2", "  3", "  4", "  5", "  6", "  7", " 8", " 9", 
           " 1x", " 2x", " 3x", " 4x", " 5x", " 6x", " 7x", " 8x", " 9x",
           "1xx", "2xx", "3xx", "4xx", "5xx", "6xx", "7xx", "8xx", "9xx",
           "1xxx"            
         };
      
      if (COLLECT_TIMINGS == 0)   
      {
         return;
      }
      
      String line;
      // With no measurements, only that is printed.
      if (count == 0)
      {
         line = String.format("%s %20s No Measurements ",
               threadStr, title);
         System.out.println(line);
         return;
      }
      
         
      // The average is in milliseconds: microsecond total / 1000 / count. For example, 50000
      // microseconds over 10 calls gives 5.00 ms.
      double avg = PrefetchControl.toMilliSeconds(duration) / count;
         
      double seconds = PrefetchControl.toSeconds(duration);
      
      line = String.format("%s %20s Count: %12d, Duration(s): %12.2f Avg(ms): %10.2f ",
               threadStr, title, count, seconds, avg); 
      System.out.println(line);
       
      final String FMT = "milliseconds[%4s] count: %12d";
      if (COLLECT_SAMPLES > 0)
      {
         for (int i = 0; i < MAX_SAMPLES; i++)
         {
            int sampleCount = samples[i];
            if (sampleCount > 0)
            {
               String range = ranges[i];
               line = String.format(FMT, range, sampleCount);
               System.out.println(line);
            }
         }
      }
      
   }


   
   public void cleanup()
   {
      threadStr = null;
      title = null;
      samples = null;
   }
}
