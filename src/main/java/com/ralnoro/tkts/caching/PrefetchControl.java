/*
 * Runs a prefetching pipeline that reads a result set ahead of the application. A data source
 * thread takes empty PrefetchData entries from a free queue and fills each with a FetchScroll2
 * call, numbering them in call order. It then hands them to an unpack queue, where a pool of
 * unpack threads turns packed buffers into row lists through the row cache and posts them into a
 * priority queue ordered by fetch number. getReadyEntry blocks until the entry with the next
 * expected number is at the head, so rows reach the application in fetch order even when unpack
 * threads finish out of order. A thread failure goes through handleThreadException, which posts an
 * error entry and flags every thread to stop; cleanup wakes blocked threads, joins them and drains
 * all three queues.
 */
package com.ralnoro.tkts.caching;

import com.ralnoro.tkts.iom.StatementWrapper;
import com.ralnoro.tkts.sql.LocalizedErrorHandler;
import com.ralnoro.tkts.util.Hits;
import com.ralnoro.tkts.util.Timings;

import java.sql.SQLException;
import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.concurrent.LinkedBlockingDeque;

public class PrefetchControl extends Thread
{
  /**
   * Hard ceiling on unpack threads; it also sizes the unpackThreads array.
   */
  private final int UNPACK_THREADS_MAX = 9;
  private final int UNPACK_THREADS_START = 3;
  /**
   * Twelve entries; the queues are sized from it, so dataQueue starts with 36 slots and freeQueue
   * and unpackQueue block on put beyond 24.
   */
  private final int PREFETCH_ENTRIES_MAX = UNPACK_THREADS_MAX + 3;
  /**
   * Six entries, used when no thread count is configured.
   */
  private final int PREFETCH_ENTRIES = UNPACK_THREADS_START + 3;
  
  /**
   * Static switches shared by every instance; most of them gate console output on each queue
   * hand-off and fetch.
   */
  protected static boolean debug = true;
  protected static boolean debugVerbose = true;
  protected static boolean debugRows = false;
  
  protected static boolean debugHits = true;
  protected static boolean debugPosts = true;
  protected static boolean debugTimings = true;
  protected static boolean debugTimingSamples = false;
  protected static boolean debugUnpack = true;
  
  /**
   * Log prefix built from this object's thread name with "A-", padded to twelve characters.
   */
  protected transient String threadStr;
  /**
   * Set by handleThreadException; getReadyEntry reads it, and nothing shown clears it.
   */
  protected transient Exception threadException;
  
  protected transient AbstractRowCache arc;
  protected transient StatementWrapper statementWrapper;
  /**
   * How many PrefetchData entries have been created for the free queue, which caps how many
   * fetches can be in flight.
   */
  protected transient int numberEntries;
  protected transient int unpackThreadsCurrent;
  protected transient int unpackThreadsMax;
  /**
   * Construction time in microseconds, the zero point for nowMicroseconds.
   */
  protected transient long logStartTime;

  /**
   * PriorityQueue is not thread-safe, so the pipeline touches it only inside
   * synchronized(dataQueue); the same object is the monitor for the application's wait and notify.
   */
  protected transient PriorityQueue<PrefetchData> dataQueue;
  /**
   * nanoTime of the post that woke the application, so postTimings can measure wake-up latency;
   * zero means no post is pending.
   */
  protected transient long dataQueuePostStart;
  
  /**
   * Blocking queue of empty entries; when it is empty the data source waits, which limits how far
   * fetching can run ahead.
   */
  protected transient LinkedBlockingDeque<PrefetchData> freeQueue;
  protected transient LinkedBlockingDeque<PrefetchData> unpackQueue;

  protected transient Timings applicationWaitTimings;
  protected transient Hits applicationHits;

  /**
   * Filled from peeks at the unpack queue; adjustUnpackThreads compares its hit and miss counts
   * with the last* snapshots to decide growth.
   */
  protected transient Hits unpackHits;
  protected transient long unpackThreshold;
  protected transient long lastUnpackHits;
  protected transient long lastUnpackMisses;

  /**
   * Next fetch number the application expects. It changes only under the dataQueue lock, and
   * unpack threads read it to choose priorities.
   */
  protected transient long fetchNumberApplication;
  
  protected transient DataSourceThread dataSourceThread;
  protected transient UnpackThread[] unpackThreads;
  
  /**
   * nanoTime when the previous fetch ended; zero before the first fetch, so no delay is recorded
   * then.
   */
  protected transient long fetchLastEnd;
  protected transient long fetchStartOfData;
  /**
   * Once true, fetchFromDataSource makes no more server calls.
   */
  protected transient boolean fetchEndOfData;
  /**
   * Next number to assign; only fetchFromDataSource, on the data source thread, changes it and the
   * byte and row totals.
   */
  protected transient long fetchNumberDataSource;
  protected transient long fetchBytesDataSource;
  protected transient long fetchRowsDataSource;
  protected transient Timings fetchDelayTimings;
  protected transient Timings fetchDurationTimings;
  protected transient Timings unpackTimings;
  protected transient Timings postTimings;
  protected transient Hits freeQueueHits;
  
  /**
   * Progress marker for getReadyEntry, set before and after it waits.
   */
  protected transient String takeStatus;

  /**
   * Elapsed time since a nanoTime start, in microseconds; a start taken 5,000,000 ns ago gives
   * 5000.
   */
  public static long deltaMicroSeconds( long start )
  {
    return (System.nanoTime() - start) / 1000l;
  }

  /**
   * Microseconds to seconds; 2,500,000 gives 2.5.
   */
  public static double toSeconds( long microseconds )
  {
    return microseconds / 1000000.0;
  }

  public static double toMilliSeconds( long microseconds )
  {
    return microseconds / 1000.0;
  }
  
  /**
   * Orders entries by ascending fetch number, so the next one to deliver is at the head and
   * Long.MAX_VALUE entries sort last; equal numbers compare as 0 and come out in no set order.
   */
  public class PrefetchDataComparator implements  Comparator<PrefetchData>
  {
      @Override
      public int compare( PrefetchData p1, PrefetchData p2)
      {
          if( p1.fetchNumber > p2.fetchNumber ) return 1 ;
          if( p1.fetchNumber < p2.fetchNumber ) return -1 ;
          return 0 ;
      }
  }
  
  /**
   * Builds the queues and entries, then starts the data source thread and the first unpack
   * threads, so fetching begins before the constructor returns.
   */
  public PrefetchControl( AbstractRowCache abstractRowCache, StatementWrapper inStatementWrapper )
  {
    String n = "A-" + this.getName();
    threadStr = String.format( "[%12s] ", n );

    arc = abstractRowCache;
    statementWrapper = inStatementWrapper;

    dataQueue = new PriorityQueue<PrefetchData>( PREFETCH_ENTRIES_MAX*3, new PrefetchDataComparator() );
    freeQueue = new LinkedBlockingDeque<PrefetchData>( PREFETCH_ENTRIES_MAX*2 );
    unpackQueue = new LinkedBlockingDeque<PrefetchData>( PREFETCH_ENTRIES_MAX*2 );
    
    applicationWaitTimings = new Timings( threadStr, "ApplicationWait", debugTimings, debugTimingSamples );
    applicationHits = new Hits( threadStr, "ApplicationFetch", debugHits );
    unpackHits = new Hits( threadStr, "unpack", debugHits );
    unpackThreshold = 20;
    fetchNumberDataSource = 0;
    fetchNumberApplication = 0;
    fetchEndOfData = false;

    // Adaptive thread count: derive the unpack thread limits and
    // the number of prefetch entries from the configured thread count
    unpackThreadsMax = arc.getPrefetchThreads();
    unpackThreadsCurrent = UNPACK_THREADS_START;
    // One configured thread is kept for fetching, but at least one is left to unpack. For example,
    // 1 configured gives a maximum of 1 unpack thread, 1 started and 4 entries. 3 configured gives
    // a maximum of 2 unpack threads, 2 started and 5 entries. 8 configured gives a maximum of 7, 3
    // started and 6 entries.
    if( unpackThreadsMax > 0 )
    {
      unpackThreadsMax = Math.max( unpackThreadsMax - 1, 1 ); // remove one thread for data source processing
      if( unpackThreadsMax < UNPACK_THREADS_START ){
        unpackThreadsCurrent = unpackThreadsMax; 
      }
      numberEntries = unpackThreadsCurrent + 3;
    } else {
      // A count of zero or less means none configured: growth may reach nine threads, three start
      // and six entries are made.
      unpackThreadsMax = UNPACK_THREADS_MAX;
      numberEntries = PREFETCH_ENTRIES; 
    }
    
    logStartTime = System.nanoTime() / 1000l;

    if( inStatementWrapper == null )
    {
      System.out.println( "inStatementWrapper == null" );
    }
    if( debug )
    {
      System.out.println( "" );
      String o;
      o = String.format( threadStr + "PrefetchControl: StatementHandle[%s] enter ", inStatementWrapper );
      System.out.println( o );
    }
    // Entries go to the free queue before any thread starts, so the first take succeeds at once;
    // at most six here, well under the queue's 24, so put does not block.
    for( int i = 0; i < numberEntries; i++ )
    {
      PrefetchData pe = new PrefetchData( this );
      try
      {
        freeQueue.put( pe );
      }
      catch( InterruptedException ie )
      {
        System.out.println( threadStr + "Exception: " + ie );
      }
    }

    fetchDelayTimings = new Timings( threadStr, "FetchDelay", debugTimings, debugTimingSamples );
    fetchDurationTimings = new Timings( threadStr, "FetchDuration", debugTimings, debugTimingSamples );
    freeQueueHits = new Hits( threadStr, "FreeQueue", debugHits );
    unpackTimings = new Timings( threadStr, "Unpack", debugUnpack, debugTimingSamples );
    postTimings = new Timings( threadStr, "Post", debugPosts, debugTimingSamples );
    // Taken before the data source starts, so the end-of-data duration includes thread startup.
    fetchStartOfData = System.nanoTime();
    

    // Sized for the largest pool so adjustUnpackThreads can fill later slots. Loops over it skip
    // null slots. Made before the data source starts, whose failed fetch locks it in
    // handleThreadException.
    unpackThreads = new UnpackThread[UNPACK_THREADS_MAX];
    // The PrefetchThread constructor starts this thread, so every field the pipeline reads is
    // assigned above.
    dataSourceThread = new DataSourceThread( this );
    // Each new UnpackThread starts immediately and blocks on the unpack queue until an entry
    // arrives.
    for( int i=0; i < unpackThreadsCurrent; i++ )
    {
      unpackThreads[i] = new UnpackThread( this );
    }

    if( debug )
    {
      String o = String.format( threadStr + "PrefetchControl: StatementHandle[%s] exit ", inStatementWrapper );
      System.out.println( o );
      System.out.println( "" );
    }
  }

  /**
   * Takes a nanoTime value and reports microseconds since construction; 3,000,000,000 ns with
   * logStartTime 2,000,000 µs prints 1,000,000.
   */
  public String nowMicroseconds( long now )
  {
    now = now / 1000l;
    now = now - logStartTime;
    return String.format( "[%12d]:", now );
  }
  
  /**
   * Prints only the first and last rows of an entry and returns quietly when there are none; with
   * one row both lines show row 0.
   */
  public void logRows( PrefetchData pe, String pStr  )
  {
    if( pe == null || pe.rows_data_cache == null || pe.rows_data_cache.size() == 0 ) return;
    
    Row row = pe.rows_data_cache.get( 0 );
    int last = 0;
    final String FMT = "%s fetchNumber:%12d %s Row[%12d]: Values: %s";
    String o = String.format( FMT, 
        pStr, pe.fetchNumber, 
        "first", last, row.toString() );
    System.out.println( o );

    last = pe.rows_data_cache.size();
    last--;
    row = pe.rows_data_cache.get( last );
    o = String.format( FMT, 
        pStr, pe.fetchNumber, 
        "last ", last, row.toString() );
    System.out.println( o );
  }
  
  /**
   * Runs on the data source thread only, so numbers are given out in the same order as the
   * FetchScroll2 calls.
   */
  protected void fetchFromDataSource( PrefetchData pe, PrefetchThread pThread )
  {
    int fetchOrientation = 1;
    int fetchOffset = 0;
    String pStr = pThread.threadStr;

    pThread.threadStatus = "fetchFromDataSource enter ";
    if( pThread.terminate ) return;
    
    // Entries are recycled, so each one is reset before it is refilled.
    pe.reset();
    long start = System.nanoTime();
    // If already done don't need to do any fetches
    if( fetchEndOfData ) {
      pe.fetchNumber = Long.MAX_VALUE;
      pThread.threadStatus = "fetchFromDataSource fetchEndOfData ";
      fetchNumberDataSource++;
      pe.status.value = -2130708476;
      pe.rowStatus.value = new byte[0];
      if( debugVerbose )
      {
        String o = String.format( pStr + "fetchFromDataSource: Fake EndOfData: %s", pe.toString() );
        System.out.println( o );
      }
      fetchLastEnd = start;
      pThread.threadStatus = "fetchFromDataSource exit ";
      return;
    }
    
    try
    {
      // The gap between fetches is recorded only after a first fetch has set fetchLastEnd.
      if( fetchLastEnd > 0 )
      {
        fetchDelayTimings.update( fetchLastEnd, start );
      }
      if( statementWrapper == null )
      {
        System.out.println( "statementWrapper == null" );
      }
      statementWrapper.FetchScroll2(
          fetchOrientation, fetchOffset, 
          pe.bookmarkArray,  pe.rowsFetched,
          pe.rowStatus, pe.packedRowsBuffer, pe.status);
      
      // The value returned by update becomes the end time used for the next delay and for the
      // verbose fetch time.
      fetchLastEnd = fetchDurationTimings.update( start );
      // A number is used only after FetchScroll2 returns, so a failed call takes none.
      pe.fetchNumber = fetchNumberDataSource;
      fetchNumberDataSource++;

      if( pe.packedRowsBuffer.value != null )
        fetchBytesDataSource += pe.packedRowsBuffer.value.length;
      if( pe.rowStatus.value != null )
        fetchRowsDataSource += pe.rowStatus.value.length;
      
      // The entry that reports end of data is still numbered and passed on, so the application
      // receives it; only later fetches are skipped.
      if( pe.isEndOfData() )
      {
        fetchEndOfData = true;
        if( debug )
        {
          double d = toSeconds( deltaMicroSeconds( fetchStartOfData ) );
          String o = String.format( pStr + "fetchFromDataSource:EndOfDataReached duration(seconds): %10.4f",  
              d );
          System.out.println( o );
        }
      }

      
      if( debugVerbose )
      {
        long delta = (fetchLastEnd-start) / 1000l;  // Convert nano to micro seconds
        String o = String.format( pStr + "fetchFromDataSource: fetchTime(us): %12d  %s", delta, pe.toString() );
        System.out.println( o );
      }
    }
    catch( Exception ex )
    {
      pe.fetchEx = LocalizedErrorHandler.createExceptionsInFunction( "FetchScroll2", ex, statementWrapper, null );
      handleThreadException( pe.fetchEx );
    }
    pThread.threadStatus = "fetchFromDataSource exit ";
  }
  
  /**
   * Called by several unpack threads at once, each on its own entry; the rows list is replaced in
   * place on the entry.
   */
  private void unpackResultSet( PrefetchData pe, PrefetchThread pThread )
  {
    pThread.threadStatus = "unpackResultSet(pe) debugVerbose";
    if( debugVerbose ) System.out.println( pThread.threadName + " " + pe.toString() );
    
    pThread.threadStatus = "unpackResultSet(pe) before";
    
    String pStr = pThread.threadStr;
    long start = System.nanoTime();
    if( pe == null ) pThread.threadStatus = "null";
    if( pe.status == null ) pThread.threadStatus = "pe.status == null";
    if( pe.rowStatus == null || pe.rowStatus.value == null  ) pThread.threadStatus = "pe.rowStatus == null";
    if( pe.packedRowsBuffer == null || pe.packedRowsBuffer.value == null  ) pThread.threadStatus = "pe.packedRowsBuffer == null";
    
    pThread.threadStatus = "unpackResultSet(pe) pe.status.value";
    // An end-of-data entry has nothing to unpack but is still posted, so the application sees the
    // end in sequence.
    if( !pe.isEndOfData() )
    {
      int cacheOffset = 0;
      try
      {
        pThread.threadStatus = "unpackResultSet(pe) prepareToUnpackDataAndCache";
        // Passes the entry's current list and keeps whatever list comes back.
        pe.rows_data_cache = arc.prepareToUnpackDataAndCache( 
            pe.packedRowsBuffer.value,
            pe.rowStatus.value,
            cacheOffset,
            pe.rows_data_cache );
        
        pThread.threadStatus = "unpackResultSet(pe) unpackTimings";
        unpackTimings.update( start );
      }
      catch( SQLException se )
      {
        System.out.println( pStr + "ERROR: unpackResultSet Exception: " + se );
        pe.fetchEx = se;
      }
      if( debugRows ) logRows( pe, pStr );
    }
    if( debugVerbose )
    {
      long delta = PrefetchControl.deltaMicroSeconds( start );
      System.out.println( pStr + "unpackResultSet:Duration(us): " + delta + " " + pe.toString() );
    }
    pThread.threadStatus = "unpackResultSet after";
  }

  /**
   * Application side: returns the entry whose number equals fetchNumberApplication, waiting if it
   * is not ready, then advances the expected number by one.
   */
  public PrefetchData getReadyEntry()
  {
    int entries = 0; // only used if debug
    PrefetchData out = null;
    long start = System.nanoTime();
    if( debugVerbose ) System.out.println( threadStr + "getReadyEntry: fetchNumberApplication: " + fetchNumberApplication );
    try
    {
      takeStatus = "before dataQueue.take()";
      synchronized( dataQueue )
      {
        dataQueuePostStart = 0;
        // Fast path: the expected entry is already at the head, counted as a hit with no wait.
        out = dataQueue.peek();
        if( out != null && fetchNumberApplication == out.fetchNumber )
        {
          applicationHits.update( out );
        }
        else
        {
          applicationHits.update( null );
          
          // Woken by putReadyEntry when the entry it posts is the one expected, or by
          // handleThreadException, which posts an error entry under that same number. A wakeup
          // without that entry at the head waits again.
          do
          {
            dataQueue.wait();
            out = dataQueue.peek();
          }
          while( out == null || fetchNumberApplication != out.fetchNumber );
          // Measures the time from the posting notify to this thread holding the lock again.
          if( dataQueuePostStart > 0 )
          {
            postTimings.update( dataQueuePostStart );
          }
          dataQueuePostStart = 0;
        }
        // Removes the head, which the checks above have confirmed is the expected entry.
        out = dataQueue.poll();
        entries = dataQueue.size();
        if( fetchNumberApplication != out.fetchNumber )
        {
          System.out.println("");
          System.out.println("Expected: " + fetchNumberApplication + " Actual: " + out.toString() );
          System.out.println("");
        }
        // Unpack threads read the new value to boost the entry now awaited.
        fetchNumberApplication++;
        // Any exception recorded by a pipeline thread is attached to every entry handed out from
        // then on, unless the entry already carries its own.
        if( out.fetchEx == null ) out.fetchEx = threadException;
      }
      takeStatus = "after dataQueue.take()";
    }
    catch( InterruptedException ie )
    {
      System.out.println( 
          "new PrefetchThread(): " + ie );
    }

    // Wait times and row logs are recorded only for entries without an error.
    if( out.fetchEx == null )    
    {
      applicationWaitTimings.update( start );
      if( debugVerbose )
      {
        long delta = PrefetchControl.deltaMicroSeconds( start );
        System.out.println( threadStr + "getReadyEntry:Duration(us): " + delta + " entries: " + entries + " " + out.toString() );
      }
      if( debugRows ) logRows( out, threadStr );
    }

    return out;
  }

  /**
   * Posts an unpacked entry and wakes the application only when it is the one awaited. For
   * example, with 4 expected, posting 5 does not notify; posting 4 does, and the next
   * getReadyEntry then finds 5 at the head without waiting.
   */
  protected void putReadyEntry( PrefetchData pe,  PrefetchThread pThread )
  {
    long start = 0;
    int entries = 0; // only used if debug
    String pStr = pThread.threadStr;
    // A thread told to stop drops the entry instead of posting it.
    if( pThread.terminate ) return;

    pThread.threadStatus = "putReadyEntry before synchronized";
    if (debugVerbose )
    {
      start = System.nanoTime();
      System.out.println( pStr + "putReadyEntry: fetchNumberApplication: " + fetchNumberApplication + " " + pe.toString() );
    }
    synchronized( dataQueue )
    {
      dataQueuePostStart = 0;
      dataQueue.add( pe );
      entries = dataQueue.size();
      if( fetchNumberApplication == pe.fetchNumber)
      {
        dataQueuePostStart = System.nanoTime();
        // The only wait on this monitor is in getReadyEntry, so a single notify reaches it.
        dataQueue.notify();
      }
    }
    if( debugVerbose )
    {
      long delta = PrefetchControl.deltaMicroSeconds( start );
      System.out.println( pStr + "putReadyEntry Duration(us): " + delta + " dataQueueEntries: " + entries );
    }

    pThread.threadStatus = "putReadyEntry exiting ";
  }
  
  /**
   * Gives the unpack thread nearest to delivery the group's top priority and the next-nearest one
   * step less. Idle threads hold Long.MAX_VALUE and the comparisons are strict, so they are never
   * picked; with threads on 7, 9 and idle, 7 gets the top and 9 one less.
   */
  protected void adjustUnpackThreadPriorities()
  {
    
    long n0 = Long.MAX_VALUE;
    PrefetchThread pt0 = null;
    long n1 = Long.MAX_VALUE;
    PrefetchThread pt1 = null;
    synchronized( unpackThreads )
    {
      for( int i=0; i < unpackThreads.length; i++ )
      {
        PrefetchThread pt = unpackThreads[i];
        if( pt == null ) continue;
        if( pt.unpackFetchNumber < n0 )
        {
          n0 = pt.unpackFetchNumber;
          pt0 = pt;
        }
      }
      for( int i=0; i < unpackThreads.length; i++ )
      {
        PrefetchThread pt = unpackThreads[i];
        if( pt == null ) continue;
        // Skips threads on the same number as the first pick so the second pick is a different
        // fetch.
        if( pt.unpackFetchNumber == n0 ) continue;
        if( pt.unpackFetchNumber < n1 )
        {
          n1 = pt.unpackFetchNumber;
          pt1 = pt;
        }
      }
      if( pt0 != null )
      {
        pt0.increasePriority(true);
      }
      if( pt1 != null )
      {
        pt1.increasePriority(false);
      }
    }
  }
  
  /**
   * Prints the thread counts, timings and hit counters, or nothing beyond a blank line if no fetch
   * has been timed yet.
   */
  public void logMeasurements()
  {
    System.out.println("");
    if( arc == null ) System.out.println( "arc == null" );
    long rtt = arc.getRTT();
    // No fetch has been timed yet, so the other timers have nothing useful to show.
    if( !fetchDurationTimings.hasData() ) return;
    
    if( rtt > 0 )
    {
      System.out.println( threadStr + " NumberEntries: " + numberEntries + 
          " unpackThreadsCurrent: " + unpackThreadsCurrent + " ServerRTT(us): " + rtt );
    }
    else
    {
      System.out.println(  threadStr + " NumberEntries: " + numberEntries + 
          " unpackThreadsCurrent: " );
    }
    fetchDelayTimings.log();
    fetchDurationTimings.log();
    applicationWaitTimings.log();
    unpackTimings.log();
    postTimings.log();

    applicationHits.log();
    unpackHits.log();
    freeQueueHits.log();
  }
  
  /**
   * Only sets the flag; a thread blocked in a queue take does not see it until an entry arrives,
   * which is why cleanup posts extra entries.
   */
  private void signalTerminate( PrefetchThread pt )
  {
    if( pt != null )
    {
      if( debug ) System.out.println( threadStr + "Signal Thread to terminate" + pt.threadStr + " " + pt.threadStatus );
      pt.terminate();
    }
  }
  
  /**
   * Waits for the thread to end; an exception from join is printed and cleanup goes on.
   */
  private void stopThread(PrefetchThread pt)
  {
    if( pt != null )
    {
      try
      {
        if( debug ) System.out.println( threadStr + "Join Before " + pt.threadStr + " " + pt.threadStatus );
        pt.join();
        if( debug ) System.out.println( threadStr + "Join After " + pt.threadStr + " " + pt.threadStatus );
      }
      catch( Exception ex )
      {
        System.out.println( "prefetchThread.join() " + ex);
      }
    }
  }
  
  /**
   * Called from a failing pipeline thread. The error entry gets the number the application
   * expects, so its wait loop accepts it at once. Clearing the queue first makes the error the
   * only entry there; the cleared entries are not returned to the free queue.
   */
  public void handleThreadException( Exception ex )
  {
    if( debug ) System.out.println( "handleThreadException: " + ex );

    threadException = ex;
    PrefetchData pe = new PrefetchData( this );
    pe.fetchNumber = Long.MAX_VALUE;
    pe.fetchEx = ex;
    
    synchronized( dataQueue )
    {
      dataQueuePostStart = 0;
      pe.fetchNumber = fetchNumberApplication;
      dataQueue.clear();
      dataQueue.add( pe );
      dataQueuePostStart = System.nanoTime();
      dataQueue.notify();
    }

    // Threads blocked in a take keep waiting until cleanup posts entries to their queues.
    signalTerminate( dataSourceThread );
    synchronized( unpackThreads )
    {
      for( int i=0; i < unpackThreads.length; i++ )
      {
        PrefetchThread pt = unpackThreads[i];
        signalTerminate( pt );
      }
    }
  }
  
  /**
   * Order matters: flag every thread, post entries so blocked takes return, join each thread, and
   * only then drain the queues without the lock.
   */
  public void cleanup()
  {
    if( debug ) System.out.println( "" );
    if( debug ) System.out.println( threadStr + "Cleanup start" );
    PrefetchData pe;

    // First, signal all threads that they need to terminate
    signalTerminate( dataSourceThread );
    
    synchronized( unpackThreads )
    {
      for( int i=0; i < unpackThreads.length; i++ )
      {
        PrefetchThread pt = unpackThreads[i];
        signalTerminate( pt );
      }
      
      // Then, shutdown the datsourceThread
      pe = new PrefetchData( this );
      pe.fetchNumber = Long.MAX_VALUE;
      // This entry and the next one give a data source thread blocked in getFreeEntry something to
      // take; any left over is drained with the free queue below.
      putFreeEntry( pe, threadStr );
    }
    
    if( debug ) System.out.println( threadStr + "Stopping DataSourceThread" );
    // Now we can shutdown the dataSourceThread
    pe = new PrefetchData( this );
    pe.fetchNumber = Long.MAX_VALUE;
    putFreeEntry( pe, threadStr );
    // Joined only after entries are posted, so a take blocked on an empty queue can return.
    stopThread( dataSourceThread );
    dataSourceThread = null;

    if( debug ) System.out.println( threadStr + "Stopping all UnpackThreads" );
    // Then, shutdown the unpackThreads
    synchronized( unpackThreads )
    {
      // One entry per slot, nine in all, so every live unpack thread blocked in getUnpackQueue
      // wakes; the extra ones are drained below.
      for( int i=0; i < unpackThreads.length; i++ )
      {
        pe = new PrefetchData( this );
        pe.fetchNumber = Long.MAX_VALUE;
        putUnpackQueue( pe, threadStr );
      }
      for( int i=0; i < unpackThreads.length; i++ )
      {
        PrefetchThread pt = unpackThreads[i];
        // stopThread ignores null slots, and each slot is cleared after its join.
        stopThread( pt );
        unpackThreads[i] = null;
      }
    }
    
    
    
    // Then, clean up the PrefetchData objects that are in queues
    if( debug ) System.out.println( threadStr + "clearing Queues" );
    // After the joins no pipeline thread touches the queues, so they are drained here without
    // locks.
    while( dataQueue.size() > 0 )
    {
      pe = dataQueue.poll();
      pe.cleanup();
    }
    dataQueue.clear();
    
    while( unpackQueue.size() > 0 )
    {
      try
      {
        // size() was above zero and no other consumer runs now, so take returns without blocking.
        pe = unpackQueue.take();
      }
      catch( InterruptedException ie )
      {
        System.out.println( threadStr + " unpackQueue.take(): " + ie );
      }
      pe.cleanup();
    }
    unpackQueue.clear();
    
    while( freeQueue.size() > 0 )
    {
      try
      {
        pe = freeQueue.take();
      }
      catch( InterruptedException ie )
      {
        System.out.println( threadStr + " freeQueue.take();: " + ie );
      }
      pe.cleanup();
    }
    freeQueue.clear();

    if( debug ) System.out.println( threadStr + "Cleanup end" );

    // From here on the queues and statement are null, so no other method may run on this object.
    arc = null;
    statementWrapper = null;

    fetchDelayTimings.cleanup();
    fetchDurationTimings.cleanup();
    unpackTimings.cleanup();
    postTimings.cleanup();
    
    dataQueue = null;
    freeQueue = null;
    unpackQueue = null;

    applicationWaitTimings.cleanup();

  }

  /**
   * Data source side: the peek records the head, which is null when nothing was free, before take
   * blocks until an entry is returned; pe is null only if the take is interrupted.
   */
  protected PrefetchData getFreeEntry( PrefetchThread pThread )
  {
    long start = 0;
    PrefetchData pe = null;
    int entries = 0; // only used if debug
    
    pThread.threadStatus = "getFreeEntry:enter";
    final String pStr = pThread.threadStr;
    
    if( debugVerbose )
    {
      start = System.nanoTime();
      System.out.println( pStr + "getFreeEntry: enter"  );
    }
    try
    {
      pe = freeQueue.peek();
      freeQueueHits.update( pe );
      pe = freeQueue.take();
      entries = freeQueue.size();
          pThread.threadStatus = "after freeQueue.take()";
    }
    catch( InterruptedException ie )
    {
      System.out.println( pStr + "getFreeEntry: " + ie );
    }

    if( debugVerbose )
    {
      long delta = PrefetchControl.deltaMicroSeconds( start );
      System.out.println( pStr + "getFreeEntry:Duration(us): " + delta + " entries: " + entries );
    }

    pThread.threadStatus = "getFreeEntry:exit";
    return pe;
  }

  /**
   * Resets the entry before queueing so the next fetch starts from a clean entry; a null pStr
   * falls back to this object's prefix.
   */
  protected void putFreeEntry( PrefetchData pe,  String pStr )
  {
    long start = 0;
    int entries = 0; // only used if debug

    if( pStr == null ) { pStr = threadStr; }
    if( debugVerbose )
    {
      start = System.nanoTime();
      System.out.println( pStr + "putFreeEntry: " + pe.toString() );
    }
    pe.reset();
    try
    {
      freeQueue.put( pe );
      entries = freeQueue.size();
    }
    catch( InterruptedException ie )
    {
      System.out.println( threadStr + "PrefetchControl.freePrefetchEntry(): " + ie );
    }

    if( debugVerbose )
    {
      long delta = PrefetchControl.deltaMicroSeconds( start );
      System.out.println( pStr + "putFreeEntry:Duration(us): " + delta + " entries: " + entries );
    }
  }
  
  /**
   * Unpack side: the peeked head, null when no entry was waiting, feeds unpackHits, which drives
   * pool growth; returns null only if the take is interrupted.
   */
  protected PrefetchData getUnpackQueue( PrefetchThread pThread )
  {
    long start = 0;
    PrefetchData pe = null;
    int entries = 0; // only used if debug
    
    pThread.threadStatus = "getUnpackQueue:before";
    final String pStr = pThread.threadStr;
    
    if( debugVerbose )
    {
      start = System.nanoTime();
      System.out.println( pStr + "getUnpackQueue: "  );
    }
    try
    {
      PrefetchData pePeek = unpackQueue.peek();
      unpackHits.update( pePeek );
      
      pe = unpackQueue.take();
      entries = unpackQueue.size();
    }
    catch( InterruptedException ie )
    {
      System.out.println( pStr + "getUnpackQueue: " + ie );
    }
    
    if( pe == null )
    {
      System.out.println( threadStr + "ERROR: pe==null" );
      return pe;
    }

    if( debugVerbose )
    {
      long delta = PrefetchControl.deltaMicroSeconds( start );
      System.out.println( pStr + "getUnpackQueue:Duration(us): " + delta + " entries: " + entries + " " + pe.toString() );
    }
    pThread.threadStatus = "getUnpackQueue:after";
    return pe;
  }
  
  /**
   * Blocks once 24 entries are queued, which also holds back the data source.
   */
  protected void putUnpackQueue( PrefetchData pe,  String pStr )
  {
    long start = 0;
    int entries = 0;

    if( pStr == null ) { pStr = threadStr; }
    if( debugVerbose )
    {
      start = System.nanoTime();
      System.out.println( pStr + "putUnpackQueue: " + pe.toString() );
    }

    try
    {
      unpackQueue.put( pe );
      entries = unpackQueue.size();
    }
    catch( InterruptedException ie )
    {
      System.out.println( threadStr + "PrefetchControl.putUnpackQueue(): " + ie );
    }

    if( debugVerbose )
    {
      long delta = PrefetchControl.deltaMicroSeconds( start );
      System.out.println( pStr + "putUnpackQueue:Duration(us): " + delta + " entries: " + entries );
    }
  }
  
  /**
   * Base for the pipeline threads. The constructor calls start, so a subclass constructor must do
   * nothing after its super call.
   */
  public abstract class PrefetchThread extends Thread
  {
    /**
     * Polled between steps of run; setting it does not interrupt a blocked take.
     */
    protected transient boolean terminate;
    protected transient boolean debug;
    protected transient boolean debugTimings;
    protected transient String threadStr;
    protected transient String threadName;
    protected transient String threadStatus;
    protected transient PrefetchControl control;
    protected transient int originalPriority;
    protected transient int maxPriority;
    /**
     * Fetch number being unpacked, or Long.MAX_VALUE while idle; adjustUnpackThreadPriorities
     * ranks threads by it.
     */
    protected transient long unpackFetchNumber;
    protected transient Exception threadException;
    
    public PrefetchThread( PrefetchControl pc, String threadName, String threadLetter )
    {
      this.debug = PrefetchControl.debug;
      this.debugTimings = PrefetchControl.debugVerbose;
      terminate = false;
      String n = threadLetter + "-" + this.getName();
      threadStr = String.format( "[%12s] ", n );
      control = pc;
      
      ThreadGroup tg = this.getThreadGroup();
      // setPriority cannot go above the group's maximum, so priorities are set relative to it.
      maxPriority = tg.getMaxPriority();
      originalPriority = this.getPriority();

      this.threadName = threadName;

      if( debug )
      {
        String o;
        System.out.println( "" );
        o = String.format( pc.threadStr + "Creating %s[%s] ThreadGroup[%s] CurrentPriority: %d", 
            threadName, this.getName(), tg, originalPriority );
        System.out.println( o );
      }
      this.start();
    }

    public void terminate()
    {
      this.terminate = true;
    }
    
    /**
     * true sets the group maximum, false one step below, so the entry awaited and the one after it
     * get different levels.
     */
    public void increasePriority( boolean max )
    {
      if( max )
      {
        this.setPriority( maxPriority );
      }
      else
      {
        this.setPriority( maxPriority-1 );
      }
    }

    public void resetPriority()
    {
      this.setPriority( originalPriority );
    }
    
    public abstract void run();

    
    public String toString()
    {
      final String FMT = "%s:%s:[%s]:[%s]";
      String o = String.format( FMT, threadName, threadStr, threadStatus, threadException );
      return o;
    }
  }

  /**
   * Loops: take a free entry, fetch into it, queue it for unpacking. It stops when terminated,
   * when the free take returns null, or when it gets an entry numbered Long.MAX_VALUE, which is
   * what happens to the first entry after end of data.
   */
  public class DataSourceThread extends PrefetchThread
  {
    public DataSourceThread( PrefetchControl pc )
    {
      super( pc, "DataSourceThread", "D" );
    }

    public void run()
    {
      PrefetchData pe;
      threadStatus = "start run()";
      // Fetching runs at the group's top priority.
      increasePriority(true);
      
      try
      {
        while( true )
        {
          if( terminate ) break;
          pe = control.getFreeEntry( this );
          if( pe == null )
          {
            System.out.println( threadStr + "pe==null" );
            threadStatus = "terminate pe==null"; 
            break;
          }
          if( terminate || pe.fetchNumber == Long.MAX_VALUE )
          {
            threadStatus = "terminate";
            break;
          }
          
          threadStatus = "fetchFromDataSource(pe) before";
          fetchFromDataSource( pe, this );
          threadStatus = "fetchFromDataSource(pe) after";
          
          // After end of data the entry comes back as Long.MAX_VALUE and the loop ends here
          // without queueing it.
          if( terminate || pe.fetchNumber == Long.MAX_VALUE )
          {
            threadStatus = "terminate";
            break;
          }

          threadStatus = "putUnpackQueue(pe) before";
          putUnpackQueue( pe, threadStr );
          threadStatus = "putUnpackQueue(pe) after";
          if( terminate || pe.fetchNumber == Long.MAX_VALUE )
          {
            threadStatus = "terminate";
            break;
          }

        }
      }
      catch( Exception ex )
      {
        System.out.println( threadStr + "DataSourceThread Exception: " + ex );
        threadStatus = "exiting " + ex;
        
        System.out.println( toString() );
        System.out.println( "" );

        handleThreadException(ex);
        return;
      }
      
      threadStatus = "exiting";
      if( debug ) System.out.println( threadStr + "Exiting" );
    }
  }

  /**
   * Takes fetched entries, unpacks them and posts them in any order, leaving ordering to the data
   * queue.
   */
  public class UnpackThread extends PrefetchThread
  {
    public UnpackThread( PrefetchControl pc )
    {
      super( pc, "UnpackThread", "U" );
    }

    /**
     * Besides the flag, entries numbered -1 or Long.MAX_VALUE end the loop, which is how cleanup's
     * entries stop the thread; a null entry also sets terminate.
     */
    public boolean isTerminate( PrefetchData pe )
    {
      if( pe == null )
      {
        System.out.println( threadStr + "pe==null" );
        threadStatus = "terminate pe==null";
        terminate = true;
        return true;
      }

      if( terminate || pe.fetchNumber == -1 || pe.fetchNumber == Long.MAX_VALUE )
      {
        threadStatus = "terminate";
        return true;
      } 
      else {
        return false;
      }
    }
    
    public void run()
    {
      PrefetchData pe = null;
      threadStatus = "start run()";
      // Kept before raising so resetPriority can restore it.
      originalPriority = this.getPriority();
      increasePriority(false);
      
      try
      {
        while( true )
        {
          if( terminate ) break;
          // Marked idle before blocking so it is not picked as nearest to delivery.
          unpackFetchNumber = Long.MAX_VALUE;
          pe = control.getUnpackQueue( this );
          if( isTerminate( pe ) ) break;
          
          unpackFetchNumber = pe.fetchNumber;
          // The entry the application waits for gets the top priority, the one after it one level
          // less.
          if( pe.fetchNumber == control.fetchNumberApplication )
          {
            increasePriority( true );
          }
          else if( pe.fetchNumber == control.fetchNumberApplication+1 )
          {
            increasePriority( false );
          }

          unpackResultSet( pe, this );
          // Checked again because terminate may have been set while unpacking.
          if( isTerminate( pe ) ) break;
          
          control.putReadyEntry( pe, this );
          unpackFetchNumber = Long.MAX_VALUE;
          // Growth is checked after each post, so the pool can only grow while data flows.
          control.adjustUnpackThreads();
          if( terminate )
          {
            threadStatus = "terminate";
            break;
          }
        }
      }
      catch( Exception ex )
      {
        threadException = ex;
        System.out.println( threadStr + "UnpackThread Exception: " + ex );
        System.out.println( threadStr + "status: " + threadStatus );
        if( pe != null ) System.out.println( threadStr + " " + pe.toString() );
        System.out.println( toString() );
        System.out.println( "" );
        
        threadStatus = "exiting " + ex;
        handleThreadException(ex);
        return;
      }
      
      threadStatus = "exiting";
      if( debug ) System.out.println( threadStr + "Exiting" );
    }
  }
  
  /**
   * Synchronized on this so two unpack threads finishing together cannot both grow the pool into
   * the same unpackThreads slot. Growth stops at the configured maximum, and at nine threads.
   */
  protected synchronized void adjustUnpackThreads()
  {
    long deltaHits;
    long currentHits;
    long deltaMisses;
    long currentMisses;
    PrefetchData pe;

    // Growth happens only below both the configured limit and nine threads.
    if( unpackThreadsCurrent < unpackThreadsMax && unpackThreadsCurrent < UNPACK_THREADS_MAX )
    {
      currentHits = unpackHits.getHits();
      deltaHits = currentHits- lastUnpackHits;
      // Checked once per threshold of new hits; the threshold doubles after each growth, 20 then
      // 40 then 80, so growth slows down.
      if( deltaHits > unpackThreshold  )
      {
        lastUnpackHits = currentHits;
        currentMisses = unpackHits.getMisses();
        deltaMisses = currentMisses - lastUnpackMisses;
        lastUnpackMisses = currentMisses;
        // Zero misses count as one so the ratio stays defined; 21 hits and no misses gives 21.
        if( deltaMisses == 0 ) deltaMisses = 1;
        // Integer ratio; 25 hits over 4 misses gives 6 and grows the pool, over 5 misses gives 5
        // and does not.
        if( (deltaHits/deltaMisses) > 5 )
        {
          try
          {
            // Two more entries per new thread let more fetches be in flight; entries top out at
            // 18, under the free queue's 24, so put does not block.
            pe = new PrefetchData( this );
            freeQueue.put( pe );
            numberEntries++;
            pe = new PrefetchData( this );
            freeQueue.put( pe );
            numberEntries++;
          }
          catch( InterruptedException ie )
          {
            System.out.println( threadStr + "Exception: " + ie );
          }
          // Create new thread
          int i = unpackThreadsCurrent;
          unpackThreshold = unpackThreshold * 2;
          unpackThreadsCurrent++;
          if( debug ) System.out.println( "Creating Unpack Thread deltaHits: " + deltaHits + " deltaMisses: " + deltaMisses + " currentHits: " + currentHits ); 
          // The new thread starts at once and begins taking from the unpack queue.
          unpackThreads[i] = new UnpackThread( this );
        }
      }
    }
  }
  
}
