package com.ralnoro.tkts.caching;

import com.ralnoro.tkts.iom.StatementWrapper;

import java.sql.SQLException;
import java.util.List;

/**
 * Hands a result's rows to the application, block by block in fetch order, from a PrefetchControl
 * that fetches and unpacks them ahead in background threads. Subclasses unpack the rows.
 */
public abstract class AbstractRowCache
{
  /** The statement whose rows are fetched. */
  protected transient StatementWrapper statementWrapper;
  /** The number of prefetch threads; 0 lets PrefetchControl choose. */
  protected transient int prefetchThreads;
  /** The server round-trip time in microseconds; 0 when not known. */
  protected transient long rtt;
  /** The pipeline, created by the first getNextRows. */
  protected transient PrefetchControl prefetchControl;
  /** The entry whose rows getNextRows returned last. */
  protected transient PrefetchData currentEntry;
  /** Set once the end of the data or an error has been handed out. */
  protected transient boolean endOfData;

  /**
   * @param inStatementWrapper the statement whose rows are fetched.
   * @param inPrefetchThreads the number of prefetch threads; 0 lets PrefetchControl choose.
   * @param inRTT the server round-trip time in microseconds; 0 when not known.
   */
  public AbstractRowCache( StatementWrapper inStatementWrapper, int inPrefetchThreads, long inRTT )
  {
    statementWrapper = inStatementWrapper;
    prefetchThreads = inPrefetchThreads;
    rtt = inRTT;
  }

  /**
   * @return the number of prefetch threads; 0 lets PrefetchControl choose.
   */
  public int getPrefetchThreads()
  {
    return prefetchThreads;
  }

  /**
   * @return the server round-trip time in microseconds; 0 when not known.
   */
  public long getRTT()
  {
    return rtt;
  }

  /**
   * Unpacks one fetched block. Called by several unpack threads at once.
   * @param packedRows the packed rows.
   * @param rowStatus one status byte per row.
   * @param cacheOffset the index in rowsDataCache of the first unpacked row.
   * @param rowsDataCache a list to reuse, or null.
   * @return the list, filled with the unpacked rows from cacheOffset on.
   */
  public abstract List<Row> prepareToUnpackDataAndCache( byte[] packedRows, byte[] rowStatus,
      int cacheOffset, List<Row> rowsDataCache ) throws SQLException;

  /**
   * Gets the next block of rows in fetch order. The block returned before is handed back to the
   * pipeline, so its list is reused.
   * @return the rows, or null from the end of the data on.
   * @throws SQLException when the fetch or unpack of the block failed.
   */
  public List<Row> getNextRows() throws SQLException
  {
    if( endOfData ) return null;
    // Created here rather than in the constructor: its threads start at once and call
    // prepareToUnpackDataAndCache, which needs the subclass built.
    if( prefetchControl == null )
    {
      prefetchControl = new PrefetchControl( this, statementWrapper );
    }
    if( currentEntry != null )
    {
      prefetchControl.putFreeEntry( currentEntry, null );
      currentEntry = null;
    }
    PrefetchData pe = prefetchControl.getReadyEntry();
    if( pe.fetchEx != null )
    {
      endOfData = true;
      if( pe.fetchEx instanceof SQLException ) throw (SQLException) pe.fetchEx;
      throw new SQLException( pe.fetchEx );
    }
    if( pe.isEndOfData() )
    {
      endOfData = true;
      return null;
    }
    currentEntry = pe;
    return pe.rows_data_cache;
  }

  /**
   * Logs the pipeline's measurements and stops its threads.
   */
  public void close()
  {
    if( prefetchControl != null )
    {
      prefetchControl.logMeasurements();
      prefetchControl.cleanup();
      prefetchControl = null;
    }
  }
}
