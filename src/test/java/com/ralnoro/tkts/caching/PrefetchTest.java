package com.ralnoro.tkts.caching;

import static com.ralnoro.tkts.info.PackedParameterSetBuffer.ParameterType.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.tkts.info.PackedParameterSetBuffer.ParameterType;
import com.ralnoro.tkts.iom.StatementWrapper;
import com.ralnoro.tkts.server.ServerStatement;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Rows fetched ahead in background threads, unpacked in parallel and handed out in order.
 */
class PrefetchTest
{
  /**
   * A column of every type but NUMERIC, for which pack type 0 writes nothing.
   */
  private static final ParameterType[] TYPES = { NULL, DOUBLE, FLOAT, BYTE, SHORT, INT, LONG, DATE,
      TIME, TIMESTAMP, STRING, STRING_2, BYTE_ARRAY, BYTE_ARRAY_2, BIG_DECIMAL, MISSING_VALUE, MISSING_VALUE_2 };

  /**
   * Row i of the served result, with a null in one column of every fifth row.
   */
  private static Object[] row( int i )
  {
    Object[] values = { null, i + 0.25, i + 0.5f, (byte) i, (short) -i, i * 1000, (long) i << 33,
        Date.valueOf( LocalDate.of( 2000, 1, 1 ).plusDays( i ) ), Time.valueOf( LocalTime.ofSecondOfDay( i * 37L ) ),
        Timestamp.valueOf( LocalDateTime.of( 2024, 2, 29, 23, 59, 58, i * 1001 ).plusSeconds( i ) ),
        "row " + i, "", new byte[] { (byte) i, 0, 1 }, new byte[0], BigDecimal.valueOf( i * 100L - 5000, 2 ),
        null, null };
    if( i % 5 == 0 ) values[1 + i % 14] = null;
    return values;
  }

  /**
   * One INT column of rows 0 to count - 1.
   */
  private static List<Object[]> ints( int count )
  {
    List<Object[]> rows = new ArrayList<>();
    for( int i = 0; i < count; i++ ) rows.add( new Object[] { i } );
    return rows;
  }

  /**
   * A row cache with the given number of prefetch threads over the stand-in serving these rows.
   */
  private static PackedRowCache cache( ParameterType[] types, List<Object[]> rows, int rowsPerFetch, int threads )
  {
    return new PackedRowCache( new StatementWrapper( new ServerStatement( types, rows, rowsPerFetch ) ), threads, 0, types );
  }

  /**
   * Fails if a thread of a prefetch pipeline is alive.
   */
  private static void assertNoPipelineThreadAlive()
  {
    assertTrue( Thread.getAllStackTraces().keySet().stream().noneMatch( t -> t instanceof PrefetchControl.PrefetchThread ) );
  }

  /**
   * Every row comes back once, in order, equal to what was served, then the end; close stops
   * every thread.
   */
  @Test
  void rowsComeBackInOrder() throws SQLException
  {
    List<Object[]> served = new ArrayList<>();
    for( int i = 0; i < 1003; i++ ) served.add( row( i ) );
    PackedRowCache cache = cache( TYPES, served, 7, 3 );
    List<Object[]> received = new ArrayList<>();
    for( List<Row> rows = cache.getNextRows(); rows != null; rows = cache.getNextRows() )
    {
      for( Row r : rows ) received.add( r.getValues() );
    }
    assertNull( cache.getNextRows() );
    cache.close();
    assertEquals( served.size(), received.size() );
    for( int i = 0; i < served.size(); i++ ) assertArrayEquals( served.get( i ), received.get( i ), "row " + i );
    assertNoPipelineThreadAlive();
  }

  /**
   * A value that doesn't fit its column's type fails the fetch, and the caller gets the error.
   */
  @Test
  void failedFetchReachesTheCaller()
  {
    ParameterType[] types = { INT };
    List<Object[]> served = ints( 30 );
    served.set( 22, new Object[] { "x" } );
    PackedRowCache cache = cache( types, served, 5, 3 );
    SQLException e = assertThrows( SQLException.class, () -> { while( cache.getNextRows() != null ) { } } );
    assertTrue( e.getMessage().contains( "FetchScroll2" ), e.getMessage() );
    assertInstanceOf( ClassCastException.class, e.getCause() );
    cache.close();
    assertNoPipelineThreadAlive();
  }

  /**
   * An unpack error stays on its entry, and the caller gets it rather than an early end.
   */
  @Test
  void unpackErrorReachesTheCaller()
  {
    AbstractRowCache cache = new AbstractRowCache( new StatementWrapper( new ServerStatement( new ParameterType[] { INT }, ints( 30 ), 5 ) ), 3, 0 )
    {
      @Override
      public List<Row> prepareToUnpackDataAndCache( byte[] packedRows, byte[] rowStatus, int cacheOffset,
          List<Row> rowsDataCache ) throws SQLException
      {
        throw new SQLException( "unpack failed" );
      }
    };
    assertEquals( "unpack failed", assertThrows( SQLException.class, cache::getNextRows ).getMessage() );
    cache.close();
    assertNoPipelineThreadAlive();
  }

  /**
   * With one configured thread, one unpack thread is still started and every row comes back.
   */
  @Test
  @Timeout( 20 )
  void oneConfiguredThreadStillUnpacks() throws SQLException
  {
    PackedRowCache cache = cache( new ParameterType[] { INT }, ints( 30 ), 4, 1 );
    int received = 0;
    for( List<Row> rows = cache.getNextRows(); rows != null; rows = cache.getNextRows() ) received += rows.size();
    cache.close();
    assertEquals( 30, received );
    assertNoPipelineThreadAlive();
  }
}
