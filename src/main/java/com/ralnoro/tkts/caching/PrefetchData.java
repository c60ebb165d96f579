package com.ralnoro.tkts.caching;

import java.util.List;

import org.omg.CORBA.IntHolder;
import org.omg.CORBA.LongSeqHolder;
import org.omg.CORBA.OctetSeqHolder;

/**
 * One entry of the prefetch pipeline: the holders that one FetchScroll2 fills, the rows unpacked
 * from them, and the error if the fetch or unpack failed. Entries are recycled through the free
 * queue.
 */
public class PrefetchData
{
  /**
   * The order of the fetch; -1 while unused, Long.MAX_VALUE for end and shutdown entries.
   */
  protected transient long fetchNumber;
  /**
   * The row numbers of the fetched rows.
   */
  protected transient LongSeqHolder bookmarkArray;
  /**
   * The number of rows fetched.
   */
  protected transient IntHolder rowsFetched;
  /**
   * One status byte per fetched row.
   */
  protected transient OctetSeqHolder rowStatus;
  /**
   * The packed rows.
   */
  protected transient OctetSeqHolder packedRowsBuffer;
  /**
   * The status of the fetch; -2130708476 at the end of the data.
   */
  protected transient IntHolder status;
  /**
   * The error of the fetch or unpack, or null.
   */
  protected transient Exception fetchEx;
  /**
   * The unpacked rows; kept across reset for reuse.
   */
  protected transient List<Row> rows_data_cache;
  /**
   * The pipeline this entry belongs to.
   */
  protected transient PrefetchControl control;

  /**
   * Creates an unused entry.
   * @param pc the pipeline this entry belongs to.
   */
  public PrefetchData( PrefetchControl pc )
  {
    control = pc;
    bookmarkArray = new LongSeqHolder();
    rowsFetched = new IntHolder();
    rowStatus = new OctetSeqHolder();
    packedRowsBuffer = new OctetSeqHolder();
    status = new IntHolder();
    reset();
  }

  /**
   * Makes the entry unused again: fetchNumber -1, holders and fetchEx cleared. rows_data_cache is
   * kept for reuse.
   */
  public void reset()
  {
    fetchNumber = -1;
    bookmarkArray.value = null;
    rowsFetched.value = 0;
    rowStatus.value = null;
    packedRowsBuffer.value = null;
    status.value = 0;
    fetchEx = null;
  }

  /**
   * Tells whether the entry ends the data: the end-of-data status, or no rows.
   * @return true at the end of the data.
   */
  public boolean isEndOfData()
  {
    return status.value == -2130708476 || rowStatus.value.length == 0;
  }

  /**
   * Lets go of everything the entry holds.
   */
  public void cleanup()
  {
    reset();
    rows_data_cache = null;
    control = null;
  }

  /**
   * Describes the entry.
   * @return the fetch number, status, rows, bytes and error.
   */
  @Override
  public String toString()
  {
    int rows = ( rowStatus.value == null ) ? 0 : rowStatus.value.length;
    int bytes = ( packedRowsBuffer.value == null ) ? 0 : packedRowsBuffer.value.length;
    return String.format( "PrefetchData fetchNumber: %d status: %d rows: %d bytes: %d error: %s",
        fetchNumber, status.value, rows, bytes, fetchEx );
  }
}
