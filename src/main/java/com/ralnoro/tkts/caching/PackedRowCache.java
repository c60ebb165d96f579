package com.ralnoro.tkts.caching;

import com.ralnoro.tkts.info.PackedParameterSetBuffer.ParameterType;
import com.ralnoro.tkts.iom.StatementWrapper;
import com.ralnoro.tkts.util.ByteExtractor;
import com.ralnoro.tkts.util.CharSetUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Unpacks rows packed in the layout of PackedParameterSetBufferPT0: per value a 4-byte ordinal,
 * an indicator (-8, -6 and -9 widen it to a short, int or long; -1 is null and -2 missing), then
 * the value as its column's type says.
 */
public class PackedRowCache extends AbstractRowCache
{
  /**
   * The types of the columns, in order.
   */
  protected transient ParameterType[] columnTypes;

  /**
   * @param inStatementWrapper the statement whose rows are fetched.
   * @param inPrefetchThreads the number of prefetch threads; 0 lets PrefetchControl choose.
   * @param inRTT the server round-trip time in microseconds; 0 when not known.
   * @param inColumnTypes the types of the columns, in order.
   */
  public PackedRowCache( StatementWrapper inStatementWrapper, int inPrefetchThreads, long inRTT,
      ParameterType[] inColumnTypes )
  {
    super( inStatementWrapper, inPrefetchThreads, inRTT );
    columnTypes = inColumnTypes;
  }

  @Override
  public List<Row> prepareToUnpackDataAndCache( byte[] packedRows, byte[] rowStatus,
      int cacheOffset, List<Row> rowsDataCache )
  {
    List<Row> rows = ( rowsDataCache == null ) ? new ArrayList<Row>() : rowsDataCache;
    rows.subList( Math.min( cacheOffset, rows.size() ), rows.size() ).clear();
    ByteExtractor extractor = new ByteExtractor( packedRows );
    for( int r = 0; r < rowStatus.length; r++ )
    {
      Object[] values = new Object[columnTypes.length];
      for( int c = 0; c < columnTypes.length; c++ )
      {
        values[c] = unpackValue( extractor, columnTypes[c].getIndex() );
      }
      rows.add( new Row( values ) );
    }
    return rows;
  }

  /**
   * Reads one value.
   * @param extractor the extractor at the value's ordinal.
   * @param index the column type's index.
   * @return the value, or null for a null or missing value.
   */
  private Object unpackValue( ByteExtractor extractor, int index )
  {
    // Pack type 0 writes nothing at all for this type.
    if( index == 14 ) return null;
    extractor.getInt(); // ordinal
    long indicator = extractor.getByte();
    if( indicator == -8 ) indicator = extractor.getShort();
    else if( indicator == -6 ) indicator = extractor.getInt();
    else if( indicator == -9 ) indicator = extractor.getLong();
    if( indicator == -1 || indicator == -2 ) return null;
    switch( index )
    {
      case 1: return extractor.getDouble();
      case 2: return extractor.getFloat();
      case 3: return extractor.getByte();
      case 4: return extractor.getShort();
      case 5: return extractor.getInt();
      case 6: return extractor.getLong();
      case 7: return extractor.getDate();
      case 8: return extractor.getTime();
      case 9: return extractor.getTimestamp();
      case 10:
      case 11:
        return ( indicator == 0 ) ? "" : extractor.getString( extractor.getInt(), CharSetUtil.getToServerCharset() );
      case 12:
      case 13:
        if( indicator == 0 ) return new byte[0];
        int length = extractor.getInt();
        return extractor.getByteArrayBE( length, length );
      case 15: return extractor.getBigDecimal();
      default: return null;
    }
  }
}
