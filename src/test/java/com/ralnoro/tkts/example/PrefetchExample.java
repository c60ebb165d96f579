package com.ralnoro.tkts.example;

import com.ralnoro.tkts.caching.PackedRowCache;
import com.ralnoro.tkts.caching.Row;
import com.ralnoro.tkts.info.PackedParameterSetBuffer.ParameterType;
import com.ralnoro.tkts.iom.StatementWrapper;
import com.ralnoro.tkts.server.ServerStatement;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.util.List;

/**
 * The README's example: a few rows of mixed types served by the server-statement stand-in,
 * fetched ahead and unpacked by the row cache, printed and closed.
 */
public class PrefetchExample
{
    /**
     * Prints each row, then closes the row cache.
     * @param args not used.
     * @throws SQLException when a fetch fails.
     */
    public static void main(String[] args) throws SQLException
    {
        ParameterType[] types = {ParameterType.INT, ParameterType.STRING, ParameterType.DATE, ParameterType.BIG_DECIMAL};
        List<Object[]> rows = List.of(
                new Object[] {1, "apples", Date.valueOf("2026-12-01"), new BigDecimal("3.20")},
                new Object[] {2, "pears", Date.valueOf("2026-12-02"), new BigDecimal("-1.05")},
                new Object[] {3, null, Date.valueOf("2026-12-03"), new BigDecimal("12.50")});
        PackedRowCache cache = new PackedRowCache(new StatementWrapper(new ServerStatement(types, rows, 2)), 0, 0, types);
        for (List<Row> block = cache.getNextRows(); block != null; block = cache.getNextRows())
        {
            for (Row row : block)
            {
                System.out.println("ROW " + row);
            }
        }
        cache.close();
    }
}
