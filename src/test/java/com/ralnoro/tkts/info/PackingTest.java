package com.ralnoro.tkts.info;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralnoro.tkts.info.PackedParameterSetBuffer.ParameterType;
import com.ralnoro.tkts.util.ByteExtractor;
import com.ralnoro.tkts.util.TimeRepresentation;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

/**
 * Checks the bytes that pack types 0 and 1 write for a statement's bind values.
 */
class PackingTest
{
    /** One value per ParameterType, in ordinal order. */
    private static final Object[] VALUES = {null, 2.5, 1.5f, (byte) -5, (short) 1000, 300, -300L,
        new TimeRepresentation(Date.valueOf("2024-02-29")), new TimeRepresentation(Time.valueOf("13:45:07")),
        new TimeRepresentation(Timestamp.valueOf("2024-02-29 13:45:07.123456789")), "h\u00e9llo", "",
        new byte[] {1, 2, 3}, new byte[0], new BigDecimal("-7"), new BigDecimal("3.00"), null, null};

    /** UTF-8 bytes of the string in VALUES. */
    private static final byte[] HELLO = "h\u00e9llo".getBytes(StandardCharsets.UTF_8);

    /** Creates a little-endian buffer for the expected bytes. */
    private static ByteBuffer le(int size)
    {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Gets the bytes written so far. */
    private static byte[] bytes(ByteBuffer b)
    {
        return Arrays.copyOf(b.array(), b.position());
    }

    /** Packs VALUES, one per type, with ordinals from 1. */
    private static void packAll(PackedParameterSetBuffer buf)
    {
        for (ParameterType t : ParameterType.values())
        {
            buf.packParameterValue(t.getIndex() + 1, VALUES[t.getIndex()], t);
        }
    }

    /** Appends the date, time and timestamp of VALUES, after ordinals 8 to 10 for pack type 0. */
    private static ByteBuffer dateTimes(ByteBuffer e, boolean pt0)
    {
        (pt0 ? e.putInt(8) : e).put((byte) 6).putShort((short) 2024).put((byte) 2).put((byte) 29);
        (pt0 ? e.putInt(9) : e).put((byte) 6).put((byte) 13).put((byte) 45).put((byte) 7);
        return (pt0 ? e.putInt(10) : e).put((byte) 16).putShort((short) 2024).put((byte) 2).put((byte) 29)
            .put((byte) 13).put((byte) 45).put((byte) 7).putInt(123456789);
    }

    /**
     * Pack type 0: every type into a buffer that has to grow, byte for byte.
     */
    @Test
    void pt0PacksEveryType()
    {
        PackedParameterSetBufferPT0 buf = new PackedParameterSetBufferPT0(8);
        packAll(buf);
        ByteBuffer e = le(256);
        e.putInt(1).put((byte) -1).putInt(2).put((byte) 8).putDouble(2.5).putInt(3).put((byte) 4).putFloat(1.5f)
            .putInt(4).put((byte) 1).put((byte) -5).putInt(5).put((byte) 2).putShort((short) 1000)
            .putInt(6).put((byte) 4).putInt(300).putInt(7).put((byte) 8).putLong(-300L);
        dateTimes(e, true).putInt(11).put((byte) 6).putInt(6).put(HELLO).putInt(12).put((byte) 0)
            .putInt(13).put((byte) 3).putInt(3).put(new byte[] {1, 2, 3}).putInt(14).put((byte) 0)
            .putInt(16).put(new byte[] {19, 5, 3, 2, 1, 0x2C, 0x01})
            .putInt(17).put((byte) -2).putInt(18).put((byte) -2);
        assertArrayEquals(bytes(e), buf.getPackedBytes());
    }

    /**
     * Pack type 1: column numbers, then every type into a buffer that has to grow, byte for byte.
     */
    @Test
    void pt1PacksEveryType()
    {
        PackedParameterSetBufferPT1 buf = new PackedParameterSetBufferPT1(8);
        ParameterInfo[] pia = new ParameterInfo[18];
        ByteBuffer e = le(256).putInt(18);
        for (int i = 0; i < 18; i++)
        {
            pia[i] = new ParameterInfo(i + 1);
            e.putInt(i + 1);
        }
        buf.addColumnNumbers(pia);
        packAll(buf);
        e.put((byte) -1).put((byte) 8).putDouble(2.5).put((byte) 4).putFloat(1.5f).put((byte) 1).put((byte) -5)
            .put((byte) 2).putShort((short) 1000).put((byte) 34).putShort((short) 300)
            .put((byte) 37).putShort((short) -300);
        dateTimes(e, false).put((byte) 6).put((byte) 6).put(HELLO).put((byte) 0).put(new byte[] {3, 3, 1, 2, 3, 0})
            .put(new byte[] {19, 4, 1, 0, 0, 7, 19, 5, 3, 2, 1, 0x2C, 0x01, -2, -2});
        assertArrayEquals(bytes(e), buf.getPackedBytes());
    }

    /**
     * Pack type 1 narrows numbers: whole doubles, an int, a long past the int range, -0.0 and NaN.
     */
    @Test
    void pt1NarrowsNumbers()
    {
        PackedParameterSetBufferPT1 buf = new PackedParameterSetBufferPT1();
        buf.packParameterValue(1, 3.0, ParameterType.DOUBLE);
        buf.packParameterValue(2, -200.0, ParameterType.DOUBLE);
        buf.packParameterValue(3, 40000, ParameterType.INT);
        buf.packParameterValue(4, 1L << 33, ParameterType.LONG);
        buf.packParameterValue(5, -0.0, ParameterType.DOUBLE);
        buf.packParameterValue(6, Double.NaN, ParameterType.DOUBLE);
        ByteBuffer e = le(64).put((byte) 33).put((byte) 3).put((byte) 37).putShort((short) -200)
            .put((byte) 4).putInt(40000).put((byte) 8).putLong(1L << 33).put((byte) 32).put((byte) -2);
        assertArrayEquals(bytes(e), buf.getPackedBytes());
    }

    /**
     * Pack type 1 strips trailing blanks and zero bytes, and writes compressed lengths in 1, 2 or 4 bytes.
     */
    @Test
    void pt1StripsAndCompressesLengths()
    {
        PackedParameterSetBufferPT1 buf = new PackedParameterSetBufferPT1();
        assertEquals(4, buf.packParameterValue(1, "ab  ", ParameterType.STRING));
        assertEquals(4, buf.packParameterValue(2, new byte[] {1, 2, 0, 0}, ParameterType.BYTE_ARRAY));
        buf.insertCompressedLength(127);
        buf.insertCompressedLength(200);
        buf.insertCompressedLength(70000);
        assertArrayEquals(new byte[] {4, 2, 'a', 'b', 4, 2, 1, 2, 0x7F, (byte) 0x81, 0x48,
            (byte) 0x80, (byte) 0x81, 0x11, 0x70}, buf.getPackedBytes());
    }

    /**
     * Pack type 0 widens the indicator to a short past 127 bytes and to an int past 32767.
     */
    @Test
    void pt0WidensIndicators()
    {
        PackedParameterSetBufferPT0 buf = new PackedParameterSetBufferPT0();
        String s = "x".repeat(200);
        byte[] b = new byte[40000];
        Arrays.fill(b, (byte) 7);
        buf.packParameterValue(1, s, ParameterType.STRING);
        buf.packParameterValue(2, b, ParameterType.BYTE_ARRAY);
        ByteBuffer e = le(40300).putInt(1).put((byte) -8).putShort((short) 200).putInt(200)
            .put(s.getBytes(StandardCharsets.UTF_8)).putInt(2).put((byte) -6).putInt(40000).putInt(40000).put(b);
        assertArrayEquals(bytes(e), buf.getPackedBytes());
    }

    /**
     * A BigDecimal packed by insertNumericData reads back equal through ByteExtractor.
     */
    @Test
    void numericDataReadsBack()
    {
        BigDecimal value = new BigDecimal("-12345.678");
        PackedParameterSetBufferPT0 buf = new PackedParameterSetBufferPT0(4);
        buf.insertNumericData(value);
        assertEquals(value, new ByteExtractor(buf.getPackedBytes()).getBigDecimal());
    }

    /**
     * The capacity checks leave room for the PT0 string and byte array length prefix and the PT1 double.
     */
    @Test
    void capacityCoversLengthPrefixesAndDoubles()
    {
        byte[] data = "abcdefgh".getBytes(StandardCharsets.UTF_8);
        ByteBuffer e = le(17).putInt(1).put((byte) 8).putInt(8).put(data);
        for (Object value : new Object[] {"abcdefgh", data})
        {
            PackedParameterSetBufferPT0 pt0 = new PackedParameterSetBufferPT0(13);
            pt0.packParameterValue(1, value, value == data ? ParameterType.BYTE_ARRAY : ParameterType.STRING);
            assertArrayEquals(bytes(e), pt0.getPackedBytes());
        }
        PackedParameterSetBufferPT1 pt1 = new PackedParameterSetBufferPT1(0);
        pt1.packParameterValue(1, 2.5, ParameterType.DOUBLE);
        assertArrayEquals(bytes(le(9).put((byte) 8).putDouble(2.5)), pt1.getPackedBytes());
    }
}
