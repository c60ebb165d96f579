// Stand-in for a statement on the federation server: serves given rows, packed in pack type 0.
package com.ralnoro.tkts.server;

import com.ralnoro.tkts.info.PackedParameterSetBuffer.ParameterType;
import com.ralnoro.tkts.info.PackedParameterSetBufferPT0;
import com.ralnoro.tkts.util.TimeRepresentation;

import java.util.List;

import org.omg.CORBA.IntHolder;
import org.omg.CORBA.LongSeqHolder;
import org.omg.CORBA.OctetSeqHolder;

/**
 * A result on the server: its rows, handed out a block at a time by FetchScroll2.
 */
public class ServerStatement
{
    /**
     * The status of a fetch past the last row.
     */
    private static final int END_OF_DATA = -2130708476;
    /**
     * The types of the columns.
     */
    private final ParameterType[] columnTypes;
    /**
     * The rows, their values in column order.
     */
    private final List<Object[]> rows;
    /**
     * The most rows that one fetch sends.
     */
    private final int rowsPerFetch;
    /**
     * The index of the next row to send.
     */
    private int nextRow;

    /**
     * Creates a result.
     * @param columnTypes the types of the columns.
     * @param rows the rows.
     * @param rowsPerFetch the most rows that one fetch sends.
     */
    public ServerStatement(ParameterType[] columnTypes, List<Object[]> rows, int rowsPerFetch)
    {
        this.columnTypes = columnTypes;
        this.rows = rows;
        this.rowsPerFetch = rowsPerFetch;
    }

    /**
     * Sends the next rows packed in pack type 0, a null value as type NULL; once every row has
     * been sent, the end-of-data status and empty arrays. A value that doesn't fit its column's
     * type fails with the packer's exception.
     * @param fetchOrientation not used: fetches go forward.
     * @param fetchOffset not used.
     * @param bookmarkArray receives the rows' numbers.
     * @param rowsFetched receives the rows' count.
     * @param rowStatus receives a 0 byte per row.
     * @param packedRowsBuffer receives the packed rows.
     * @param status receives 0, or the end-of-data status.
     */
    public void FetchScroll2(int fetchOrientation, int fetchOffset, LongSeqHolder bookmarkArray,
            IntHolder rowsFetched, OctetSeqHolder rowStatus, OctetSeqHolder packedRowsBuffer, IntHolder status)
    {
        int count = Math.min(rowsPerFetch, rows.size() - nextRow);
        PackedParameterSetBufferPT0 buffer = new PackedParameterSetBufferPT0();
        bookmarkArray.value = new int[count];
        for (int r = 0; r < count; r++)
        {
            Object[] row = rows.get(nextRow + r);
            for (int c = 0; c < columnTypes.length; c++)
            {
                Object value = row[c];
                if (value instanceof java.util.Date)
                {
                    value = new TimeRepresentation((java.util.Date) value);
                }
                buffer.packParameterValue(c + 1, value, value == null ? ParameterType.NULL : columnTypes[c]);
            }
            bookmarkArray.value[r] = nextRow + r + 1;
        }
        nextRow += count;
        rowsFetched.value = count;
        rowStatus.value = new byte[count];
        packedRowsBuffer.value = buffer.getPackedBytes();
        status.value = (count == 0) ? END_OF_DATA : 0;
    }
}
