/*
 * Counts values passed to update as hits when non-null and misses when null, but only when enabled
 * at construction, and prints both counts with the thread and title on log.
 */
package com.ralnoro.tkts.util;

public class Hits
{
   private boolean COLLECT_HITS;
   
   private String title;
   private String threadStr;
   private long hits;
   private long misses;

   public Hits(String threadID, String title, boolean enable)
   {
      this.threadStr = threadID;
      this.title = title;
      this.COLLECT_HITS = enable;
      
      hits = 0;
      misses = 0;
   }
   
   public void update(Object value)
   {
      if (!COLLECT_HITS)
      {
         return;
      }
      
      // Increments happen under the instance lock so that concurrent callers lose no counts; the
      // getters and log read the counts without it.
      synchronized (this)
      {
         if (value != null)
         {
            hits++;
         }
         else
         {
            misses++;
         }
      }
   }
   
   public long getHits()
   {
      return hits;
   }
   
   public long getMisses()
   {
      return misses;
   }
   
   
   public void log()
   {
      if (!COLLECT_HITS)
      {
         return;
      }
      
      String line = String.format("%s %20s Hits:  %12d, Misses:  %12d ", threadStr, title, hits, misses);
      System.out.println(line);
   }
}
