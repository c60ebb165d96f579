package com.ralnoro.tkts.info;

import com.ralnoro.tkts.util.CharSetUtil;
import com.ralnoro.tkts.util.TimeRepresentation;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * This class provides the serrvices to materialize instances of class
 * ParameterInfo(s) into the corresponding NIO ByteBuffer accordingly with a 
 * Pack Type 0 binary representation.
 * 
 * In the PT0 representation of the PSB we have the following convenions when serializing and 
 * de-serializing the data:
 * Column Ordinal: 4 Byte signed int.
 * Indicator: byte encoding
 * Bind Values: values packed according to the specific type  
 * 
 * This class in conjunction with <class>PreParedStatementInfo</class> and 
 *     <class>ParameterInfo</class> implement strategies In the client driver 
 * that aid the serialization and de-serialization of information about the 
 * Parameters (each of the bind values) that will be sent alonside a request 
 * SQL prepare/execute or a request to 
 * just call the Execute method of an already prepared statement
 * 
 */
public class PackedParameterSetBufferPT0 extends PackedParameterSetBuffer {
        

    /**
     * create packed parameter set buffer 
     */
    public PackedParameterSetBufferPT0(){
    }
    
    /**
     * create packed parameter set buffer
     * @param bufferSize
     */
    public PackedParameterSetBufferPT0(int bufferSize){
        super(bufferSize);
    }
    
    /* (non-Javadoc)
     * @see com.ralnoro.tkts.info.PackedParameterSetBuffer#addColumnNumbers(com.ralnoro.tkts.info.ParameterInfo[])
     */
    public void addColumnNumbers(ParameterInfo[] pia) {
    	// nothing here.. only relevant for PT1..
    }

    /*
     * 
     * serialization methods below..
     * 
     */

    /**
     * internal method to serialize a column ordinal value and indicator
     *
     * @param ordinal
     * @param indicatorValue
     */
    public void insertOrdinalAndIndicator(int ordinal, long indicatorValue){
        // Every PT0 value starts with its own 4-byte ordinal, so no column list is written up
        // front.
        packedByteBuffer.putInt(ordinal);
        // Negative indicators such as -1 (null) and -2 (missing) take this single-byte branch.
        // Larger values get a marker byte and a wider field: 200 becomes -8 then a short, 40000
        // becomes -6 then an int, and anything above the int range becomes -9 then a long.
        if      (indicatorValue <= Byte.MAX_VALUE)
        {
            packedByteBuffer.put((byte)indicatorValue);
        }
        else if (indicatorValue <= Short.MAX_VALUE)
        {
            packedByteBuffer.put((byte)-8);
            packedByteBuffer.putShort((short)indicatorValue);
        }
        else if (indicatorValue <= Integer.MAX_VALUE)
        {
            packedByteBuffer.put((byte)-6);
            packedByteBuffer.putInt((int)indicatorValue);
        }
        else
        {
            packedByteBuffer.put((byte)-9);
            packedByteBuffer.putLong(indicatorValue);
        }
    }

    /**
     * internally serialize a string along with its ordinal position
     *
     * @param ordinal the ordinal position of the parameter
     * @param str the string to be processed
     * @return the number of data bytes written (0 for an empty string)
     */
    public int insertStringData(int ordinal, String str)
    {
    	int dataStartIndx;
    	// 5 bytes is the header for an empty string: a 4-byte ordinal plus a 1-byte zero
    	// indicator.
    	int retval = 5;
    	// check for empty string
    	if (str.equals(""))
        {
            checkCapacity(retval);
            insertOrdinalAndIndicator(ordinal, 0);
            retval = 0;
        }
    	else
    	{
    		int indicatorSizeInBytes;
            Charset insertCharSet = CharSetUtil.getToServerCharset();
            // Length is measured on the encoded bytes, so non-ASCII text may count more bytes than
            // characters. The indicator width depends on that byte length.
            byte[] valueBytes = str.getBytes(insertCharSet);
        	int dataLength = valueBytes.length;
        	indicatorSizeInBytes = resolveIndicatorSizeInBytes(dataLength);
			dataStartIndx = getCurrentPosition() + 4 + indicatorSizeInBytes;
    		retval = 4 + indicatorSizeInBytes + 4 + dataLength;
            checkCapacity(retval);
    		insertOrdinalAndIndicator(ordinal, dataLength);
            setCurrentPosition(dataStartIndx);
            // insert the string length first
            packedByteBuffer.putInt(dataLength);
            packedByteBuffer.put(valueBytes);
        	// The return value counts only the encoded data bytes, not the ordinal, indicator or
        	// length prefix.
        	retval = valueBytes.length;
        }
        return retval;
    }
    /**
     * internally serialize a byte[] along with its ordinal position
     *
     * @param ordinal the ordinal position of the parameter
     * @param value the byte[] to be processed
     * @return the number of data bytes written (0 for an empty array)
     */
    public int insertByteData(int ordinal, byte[]  value)
    {
    	int retval; 
    	// check for empty array
    	if (value.length == 0)
        {
            checkCapacity(5);
            insertOrdinalAndIndicator(ordinal, 0);
            retval = 0;
        }
    	else
    	{
    		int indicatorSizeInBytes;
        	int dataLength = value.length;
            indicatorSizeInBytes = resolveIndicatorSizeInBytes(dataLength);
    		retval  = 4 + indicatorSizeInBytes + 4 + dataLength;
            checkCapacity(retval);
    		insertOrdinalAndIndicator(ordinal, dataLength);
            // insert the byte length first
            packedByteBuffer.putInt(dataLength);
            packedByteBuffer.put(value);
        	retval = value.length;
        }
        return retval;
    }
    /**
     * @param ordinal the ordinal position of the parameter
     * @param theValue the value to be serialized
     * @param ptype the parameter type
     * @return the number of data bytes written for string and byte values, 0 otherwise
     */
    public int packParameterValue(int ordinal,Object theValue,Object ptype)
    {
    	Number number;
    	// ptype must be a ParameterType, and theValue must match the cast its index selects;
    	// otherwise a ClassCastException is thrown.
    	PackedParameterSetBuffer.ParameterType pt = (PackedParameterSetBuffer.ParameterType) ptype;
        int out = 0;
		switch (pt.getIndex())
		{
		case 0: // null value
		{
			// Null writes the ordinal and indicator -1 with no value bytes. theValue is not read.
			checkCapacity(5);  
			insertOrdinalAndIndicator(ordinal,-1);
			break;
		}
		case 1: // double
		{
			// For fixed-size numerics the indicator equals the value's byte width. Capacity is
			// ordinal plus indicator plus width: 13 = 4 + 1 + 8.
			checkCapacity(13);  
			insertOrdinalAndIndicator(ordinal,8);
	        number = (Number)theValue;
			packedByteBuffer.putDouble(number.doubleValue());
			break;
		}
		case 2: // float
		{
			checkCapacity(9);  
			insertOrdinalAndIndicator(ordinal,4);
			number = (Number)theValue;
			packedByteBuffer.putFloat(number.floatValue());
			break;
		}
		case 3: // byte
		{
			checkCapacity(6);  
			insertOrdinalAndIndicator(ordinal,1);
			// byteValue narrows the value, so 300 is sent as 44.
			number = (Number)theValue;
			packedByteBuffer.put(number.byteValue());
			break;
		}
		case 4: // short
		{
			checkCapacity(7);  
			insertOrdinalAndIndicator(ordinal,2);
			number = (Number)theValue;
			packedByteBuffer.putShort(number.shortValue());
			break;
		}
		case 5: // int
		{
			checkCapacity(9);  
			insertOrdinalAndIndicator(ordinal,4);
			number = (Number)theValue;
			packedByteBuffer.putInt(number.intValue());
			break;
		}
		case 6: // long
		{
			checkCapacity(13);  
			insertOrdinalAndIndicator(ordinal,8);
			number = (Number)theValue;
			packedByteBuffer.putLong(number.longValue());
			break;
		}
		case 7: // date
		{
			checkCapacity(9);  
			insertOrdinalAndIndicator(ordinal,6);
			java.sql.Date dateTimeValue = (Date)(((TimeRepresentation)theValue).getRawDateTimeValue());
			insertDateData( dateTimeValue );
			break;
		}
		case 8: // time
		{
			checkCapacity(8);  
			insertOrdinalAndIndicator(ordinal,6);
			java.sql.Time dateTimeValue = (Time)(((TimeRepresentation)theValue).getRawDateTimeValue());
			insertTimeData( dateTimeValue );
			break;
		}
		case 9: // timestamp
		{
			checkCapacity(16);  
			insertOrdinalAndIndicator(ordinal,16);
			java.sql.Timestamp dateTimeValue = (Timestamp)(((TimeRepresentation)theValue).getRawDateTimeValue());
			insertTimestampData( dateTimeValue );
			break;
		}
		case 10: // strings
		case 11:
		{
			out = insertStringData(ordinal,(String) theValue);
			break;
		}
		case 12: // byte arrays
		case 13:
		{
			byte[] tb = (byte[]) theValue;
			out = insertByteData(ordinal,tb);
			break;
		}
		case 14: // nothing is written for this type
		{
			// Neither an ordinal nor a value is written, so this parameter does not appear in the
			// buffer.
			break;
		}
		case 15: // BigDecimal
		{
			checkCapacity(32);
			insertOrdinalAndIndicator(ordinal, 19);
			insertNumericData((BigDecimal)theValue);
			break;
		}
		case 16: // missing values
		case 17:
		{
			// Both missing-value types share indicator -2 and carry no value bytes.
			checkCapacity(5);
			insertOrdinalAndIndicator(ordinal, -2);
			break;
		}

		default:
		{
			// Unknown types are only logged. Nothing is written, and 0 is returned.
			logger.trace(
					"INVALID DATA TYPE DETECTED while precessing parameter=["+ordinal+"]  ");
		}
		}
		return out;
	}
 }
