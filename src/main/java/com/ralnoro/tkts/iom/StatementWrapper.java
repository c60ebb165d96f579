package com.ralnoro.tkts.iom;

import com.ralnoro.tkts.server.ServerStatement;

import org.omg.CORBA.IntHolder;
import org.omg.CORBA.LongSeqHolder;
import org.omg.CORBA.OctetSeqHolder;

/**
 * Wraps a statement on the server and forwards the driver's calls to it.
 */
public class StatementWrapper
{
  /**
   * The statement on the server.
   */
  protected transient ServerStatement statement;

  /**
   * Wraps a statement on the server.
   * @param inStatement the statement.
   */
  public StatementWrapper( ServerStatement inStatement )
  {
    statement = inStatement;
  }

  /**
   * Fetches the next block of packed rows. What the server throws passes through.
   * @param fetchOrientation the direction of the fetch.
   * @param fetchOffset the offset of the fetch.
   * @param bookmarkArray receives the row numbers.
   * @param rowsFetched receives the number of rows.
   * @param rowStatus receives one status byte per row.
   * @param packedRowsBuffer receives the packed rows.
   * @param status receives the status of the fetch.
   */
  public void FetchScroll2( int fetchOrientation, int fetchOffset, LongSeqHolder bookmarkArray,
      IntHolder rowsFetched, OctetSeqHolder rowStatus, OctetSeqHolder packedRowsBuffer, IntHolder status )
  {
    statement.FetchScroll2( fetchOrientation, fetchOffset, bookmarkArray, rowsFetched, rowStatus,
        packedRowsBuffer, status );
  }
}
