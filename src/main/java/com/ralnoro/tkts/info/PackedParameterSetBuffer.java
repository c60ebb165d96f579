package com.ralnoro.tkts.info;

import com.ralnoro.tkts.logging.AbstractLogger;
import com.ralnoro.tkts.logging.LoggerFactory;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Arrays;

/**
 * The packed parameter set buffer (PSB): the bind values of a statement serialized into a
 * little-endian NIO ByteBuffer, the order in which ByteExtractor reads them back. The subclasses
 * give the layout of each pack type.
 */
public abstract class PackedParameterSetBuffer
{
    /**
     * The value types of the bind parameters. getIndex selects the case in packParameterValue.
     */
    public enum ParameterType
    {
        /** A null value. */
        NULL,
        /** A double. */
        DOUBLE,
        /** A float. */
        FLOAT,
        /** A byte. */
        BYTE,
        /** A short. */
        SHORT,
        /** An int. */
        INT,
        /** A long. */
        LONG,
        /** A java.sql.Date in a TimeRepresentation. */
        DATE,
        /** A java.sql.Time in a TimeRepresentation. */
        TIME,
        /** A java.sql.Timestamp in a TimeRepresentation. */
        TIMESTAMP,
        /** A string. */
        STRING,
        /** A second string type. */
        STRING_2,
        /** A byte array. */
        BYTE_ARRAY,
        /** A second byte array type. */
        BYTE_ARRAY_2,
        /** A numeric value: written by pack type 1 only. */
        NUMERIC,
        /** A BigDecimal. */
        BIG_DECIMAL,
        /** A missing value. */
        MISSING_VALUE,
        /** A second missing value type. */
        MISSING_VALUE_2;

        /**
         * Gets the index that packParameterValue switches on.
         * @return the type's position in this list, from 0.
         */
        public int getIndex()
        {
            return ordinal();
        }
    }

    /**
     * The buffer size that the constructor without arguments takes.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024;

    /**
     * The logger of the packers.
     */
    protected static AbstractLogger logger = LoggerFactory.getLogger(PackedParameterSetBuffer.class.getName());

    /**
     * The buffer the values are packed into. checkCapacity replaces it with a larger one.
     */
    protected ByteBuffer packedByteBuffer;

    /**
     * True for pack type 1.
     */
    protected boolean isPackType1;

    /**
     * Creates a buffer of the default size.
     */
    public PackedParameterSetBuffer()
    {
        this(DEFAULT_BUFFER_SIZE);
    }

    /**
     * Creates a buffer of the given size.
     * @param bufferSize the initial capacity in bytes.
     */
    public PackedParameterSetBuffer(int bufferSize)
    {
        packedByteBuffer = ByteBuffer.allocate(bufferSize).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Serializes the ordinals of the parameters, where the pack type writes them ahead of the
     * values.
     * @param pia the parameters.
     */
    public abstract void addColumnNumbers(ParameterInfo[] pia);

    /**
     * Serializes one bind value.
     * @param ordinal the ordinal position of the parameter.
     * @param theValue the value to be serialized.
     * @param ptype the ParameterType of the value.
     * @return the data length for string and byte values, 0 otherwise.
     */
    public abstract int packParameterValue(int ordinal, Object theValue, Object ptype);

    /**
     * Makes room for bytesNeeded more bytes: when fewer remain, the buffer is replaced with a
     * larger one that holds what was written, at the same position and in the same order.
     * @param bytesNeeded the number of bytes about to be written.
     */
    public void checkCapacity(long bytesNeeded)
    {
        if (packedByteBuffer.remaining() >= bytesNeeded)
        {
            return;
        }
        int position = packedByteBuffer.position();
        int capacity = (int) Math.max(2L * packedByteBuffer.capacity(), position + bytesNeeded);
        ByteBuffer larger = ByteBuffer.allocate(capacity).order(packedByteBuffer.order());
        packedByteBuffer.flip();
        larger.put(packedByteBuffer);
        packedByteBuffer = larger;
    }

    /**
     * Gets the position that the next value is written at.
     * @return the buffer's position.
     */
    public int getCurrentPosition()
    {
        return packedByteBuffer.position();
    }

    /**
     * Moves the position that the next value is written at.
     * @param position the new position.
     */
    public void setCurrentPosition(int position)
    {
        packedByteBuffer.position(position);
    }

    /**
     * Gets the bytes packed so far.
     * @return a copy of the buffer up to its position.
     */
    public byte[] getPackedBytes()
    {
        return Arrays.copyOf(packedByteBuffer.array(), packedByteBuffer.position());
    }

    /**
     * Gets the number of bytes that the indicator of a value of this length takes.
     * @param length the data length that the indicator carries.
     * @return 1 up to 127, 3 up to 32767, else 5.
     */
    public int resolveIndicatorSizeInBytes(int length)
    {
        if (length <= Byte.MAX_VALUE)
        {
            return 1;
        }
        return length <= Short.MAX_VALUE ? 3 : 5;
    }

    /**
     * Serializes a date in 4 bytes: the year as a short, then the 1-based month and the day.
     * @param value the date.
     */
    protected void insertDateData(Date value)
    {
        LocalDate date = value.toLocalDate();
        packedByteBuffer.putShort((short) date.getYear());
        packedByteBuffer.put((byte) date.getMonthValue());
        packedByteBuffer.put((byte) date.getDayOfMonth());
    }

    /**
     * Serializes a time in 3 bytes: hour, minutes and seconds.
     * @param value the time.
     */
    protected void insertTimeData(Time value)
    {
        LocalTime time = value.toLocalTime();
        packedByteBuffer.put((byte) time.getHour());
        packedByteBuffer.put((byte) time.getMinute());
        packedByteBuffer.put((byte) time.getSecond());
    }

    /**
     * Serializes a timestamp in 11 bytes: the year as a short, month, day, hour, minutes and
     * seconds, then the nanoseconds as an int.
     * @param value the timestamp.
     */
    protected void insertTimestampData(Timestamp value)
    {
        LocalDateTime dateTime = value.toLocalDateTime();
        packedByteBuffer.putShort((short) dateTime.getYear());
        packedByteBuffer.put((byte) dateTime.getMonthValue());
        packedByteBuffer.put((byte) dateTime.getDayOfMonth());
        packedByteBuffer.put((byte) dateTime.getHour());
        packedByteBuffer.put((byte) dateTime.getMinute());
        packedByteBuffer.put((byte) dateTime.getSecond());
        packedByteBuffer.putInt(value.getNanos());
    }

    /**
     * Serializes a BigDecimal: a length byte counting the bytes after it, the precision, the
     * scale, a sign byte (1 positive, 0 negative), then the unscaled magnitude little-endian.
     * @param value the number.
     */
    protected void insertNumericData(BigDecimal value)
    {
        byte[] magnitude = value.unscaledValue().abs().toByteArray();
        checkCapacity(4 + magnitude.length);
        packedByteBuffer.put((byte) (3 + magnitude.length));
        packedByteBuffer.put((byte) value.precision());
        packedByteBuffer.put((byte) value.scale());
        packedByteBuffer.put((byte) (value.signum() < 0 ? 0 : 1));
        for (int i = magnitude.length - 1; i >= 0; i--)
        {
            packedByteBuffer.put(magnitude[i]);
        }
    }
}
