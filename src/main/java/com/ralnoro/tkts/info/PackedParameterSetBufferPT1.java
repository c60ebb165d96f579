package com.ralnoro.tkts.info;

import com.ralnoro.tkts.logging.AbstractLogger;
import com.ralnoro.tkts.util.CharSetUtil;
import com.ralnoro.tkts.util.ParameterInfoHelper;
import com.ralnoro.tkts.util.TimeRepresentation;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * This class provides the services to materialize instances of class
 * ParameterInfo(s) into the corresponding NIO ByteBuffer accordingly with a 
 * Pack Type 1 binary representation.
 * 
 * In the PT1 client binary representation of the PSB we have the following convenions when serializing and 
 * de-serializing the data:
 * Column Ordinals (4 bytes) Int, written once ahead of the values
 * Indicator: byte encoding 
 * Bind Values: values packed according to the clients allowed packing schema
 * 
 * This class in conjunction with <class>PreParedStatementInfo</class> and 
 *     <class>ParameterInfo</class> implement strategies In the client driver 
 * that aid the serialization and de-serialization of information about the 
 * Parameters (each of the bind values) that will be sent alonside a request 
 * SQL prepare/execute or a request to 
 * just call the Execute method of an already prepared statement
 * 
 */
public class PackedParameterSetBufferPT1 extends PackedParameterSetBuffer {
    

    // 33 Unsigned 1
    // 34 Unsigned 2
    // 35 Unsigned 4
    static final int TSPACK_IND_FLOAT              =   4;
    static final int TSPACK_IND_DOUBLE             =   8;
    /**
     * A zero value is sent as this indicator alone, with no value bytes.
     */
    static final int TSPACK_IND_ZERO               =  32;
    // NOTE 33..35 is positive unsigned indicators
    static final int TSPACK_IND_UI8             =  33; // IND_ZERO + IND_1
    static final int TSPACK_IND_UI16            =  34; // IND_ZERO + IND_2
    static final int TSPACK_IND_UI32            =  35; // IND_ZERO + IND_4
    static final int TSPACK_IND_I8                 =  36;
    static final int TSPACK_IND_I16                =  37;
    static final int TSPACK_IND_I32                =  38;
    
    /**
     * create packed parameter set buffer 
     */
    public PackedParameterSetBufferPT1(){
    	isPackType1 = true;
    }

    /**
     * create packed parameter set buffer 
     */
    public PackedParameterSetBufferPT1(int bufferSize){
        super(bufferSize);
    	isPackType1 = true;
    }
    
    /* (non-Javadoc)
     * @see com.ralnoro.tkts.info.PackedParameterSetBuffer#addColumnNumbers(com.ralnoro.tkts.info.ParameterInfo[])
     */
    public void addColumnNumbers(ParameterInfo[] pia) {
     	// PT1 writes the count and all ordinals once, ahead of the values, so the value methods
     	// write no ordinal. Capacity is 4 bytes per ordinal plus 4 for the count: 3 parameters
     	// need 16 bytes.
     	int numberColumns = pia.length; 
           checkCapacity(4*(numberColumns+1));
           packedByteBuffer.putInt(numberColumns);
           for( int i = 0 ; i < numberColumns; i++){
        	   packedByteBuffer.putInt(pia[i].getOrdinal());
           }
    }

    /**
     * internal method to serialize an indicator value into the packedByteBuffer 
     *
     * @param indicatorValue
     */
    public void insertIndicator( long indicatorValue){
        // Same scheme as the PT0 indicator, without an ordinal. Negative values also take the
        // single-byte branch.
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
     * internal method to store 1 to 4 bytes in the Black Box lcompressed length
     * format
     * 
     * @param int dataLength
     */
    protected void insertCompressedLength(int dataLength) {

        // Lengths up to 127 take one byte. Up to 16383 take two bytes, high part first with its
        // top bit set: 200 becomes 0x81 0x48. Larger lengths take four bytes, and the top bit is
        // set in both of the first two: 70000 becomes 0x80 0x81 0x11 0x70.
        if (dataLength <= 127) {
            //  <= 127 store in 7 bits, no carry
            packedByteBuffer.put((byte) dataLength);
        } else if (dataLength <= 16383) {
            //  <= 16383 (7 + 7 bits, high byte first, high byte flagged)
            byte lbyte = (byte)(0x7F & dataLength);
            byte hbyte = (byte)(dataLength >> 7);

            // The set top bit on the first byte tells the reader that a second byte follows.
            hbyte |= 0x80;
            packedByteBuffer.put(hbyte);
            packedByteBuffer.put(lbyte);
        } else {
            //  > 16383 (14 + 16 bits, high bytes first)
            // the length is limited to 30 bits.

            // max data length on 30 bits is this value
            if (dataLength > 0x3fffffff)
                dataLength = 0x3fffffff;

            // split dataLength
            int unpackedBytes = dataLength & 0xFFFF;
            // Lengths above 0x3FFFFFFF have already been clamped to that value, so at most 14 bits
            // remain here and the encoding never exceeds four bytes.
            dataLength >>= 16;

            // pack high bits
            byte lbyte = (byte)(0x7F & dataLength);
            byte hbyte = (byte)(dataLength >> 7);
            // Flagging both leading bytes marks the four-byte form. In the two-byte form the
            // second byte's top bit is always clear, so a reader can tell the forms apart.
            lbyte |= 0x80;
            hbyte |= 0x80;

            packedByteBuffer.put(hbyte);
            packedByteBuffer.put(lbyte);


            // pack low 16 bits
            lbyte = (byte)(0xFF & unpackedBytes);
            unpackedBytes >>= 8;
            hbyte = (byte)(0xFF & unpackedBytes);

            packedByteBuffer.put(hbyte);
            packedByteBuffer.put(lbyte);

        }
    }

    /**
     *  serialize a string with its trailing blanks stripped
     *
     * @param String value, the string value to be processed
     * @param boolean isPacked
     * @return the length in bytes of the encoded string (0 for an empty string)
     */
    public int insertStringData(String value, boolean isPacked)
    {
        int dataLength  = 0;
    	long bytesNeeded;
        // check for empty string
        if (value.equals("")){
            checkCapacity(1);
            insertIndicator(0);
        }
        else 
        {
            Charset insertCharSet = CharSetUtil.getToServerCharset();
            byte[] valueBytes = value.getBytes(insertCharSet);
            dataLength = valueBytes.length;
            // Trailing spaces are dropped from the data, but the indicator still carries the full
            // encoded length. "ab  " gives indicator 4, compressed length 2 and two data bytes. An
            // all-blank string writes length 0 and no data.
            int strippedLength = dataLength;
        
            // strip blanks at end
            strippedLength--;
            for (; strippedLength >= 0 ; strippedLength--) {
                if (valueBytes[strippedLength] != ' ')
                    break;
            }
            strippedLength++;
            // 9 covers the widest indicator an int length needs (marker plus 4 bytes) and the
            // widest compressed length (4 bytes).
            bytesNeeded = 8 + 1 + strippedLength;
            checkCapacity(bytesNeeded);
            insertIndicator(dataLength);
            insertCompressedLength(strippedLength);
            packedByteBuffer.put(valueBytes, 0, strippedLength);
        }
        // Returns the full encoded length, including any stripped blanks.
        return dataLength;
    }
    
    /**
     * internally serialize a byte[] with its trailing zero bytes stripped
     *
     * @param byte[] the byte[] to be processed
     * @param boolean isPacked 
     * @return the length of the array (0 for an empty array)
     */
    public int insertByteData(byte[]  value, boolean isPacked)
    {
        int dataLength = 0; 
        long totalBytes = 1;
        // check for empty array
        if (value.length == 0){
            checkCapacity(totalBytes);
            insertIndicator(dataLength);
        }
        else 
        {
            dataLength = value.length;
            int strippedLength = dataLength;
            
            // strip zero bytes at end
            strippedLength--;
            // Trailing zero bytes are dropped the same way. {1, 2, 0, 0} gives indicator 4,
            // compressed length 2 and data bytes 1, 2.
            for (; strippedLength >= 0 && value[strippedLength] == 0 ; strippedLength--) {
            }
            strippedLength++;
            totalBytes += strippedLength + 8;
            checkCapacity(totalBytes);
            insertIndicator(dataLength);
            insertCompressedLength(strippedLength);
            packedByteBuffer.put(value, 0, strippedLength);
        }
        return dataLength;
    }

    /**
     * @param ordinal the ordinal position of the parameter
     * @param theValue the value to be serialized
     * @param ptype the parameter type
     * @return the data length for string and byte values, 0 otherwise
     */
    public int packParameterValue(int ordinal,Object theValue,Object ptype)
    {
    	Number number;
    	PackedParameterSetBuffer.ParameterType pt = (PackedParameterSetBuffer.ParameterType) ptype;
        int out = 0;
        int index = pt.getIndex();
		switch (index)
		{
		case 0: // null value
		{
			checkCapacity(1);
			insertIndicator(-1);
			break;
		}
		case 1: // double
		case 2: // float
		{
			checkCapacity(9);
			number = (Number)theValue;
			double d = number.doubleValue();
			// A NaN that maps to a nonzero missing-value indicator is sent as that indicator
			// alone, and the method returns 0 at once. A NaN that maps to 0 fails the integral
			// test below and is written as a double or float.
			if(Double.isNaN(d)){
				long l = ParameterInfoHelper.doubleToMissingValueIndicator(d);
				if(l != 0){
					insertIndicator(l);
					return out;
				}
			}
			// Whole values inside the int range are sent as integers whatever the declared type.
			// 3.0 goes as indicator 33 plus one byte, and -200.0 as indicator 37 plus a short.
			// -0.0 counts as integral and is sent as zero.
			double fd = Math.floor(d);
			if ((d == fd) &&
					(fd <= Integer.MAX_VALUE && fd >= Integer.MIN_VALUE)) //this value is an Integer
			{
				long l = (long) fd;
				if (l == 0) {
					insertIndicator(TSPACK_IND_ZERO);
				} else if (l > 0) { 
					if (l <= Byte.MAX_VALUE) {
						insertIndicator(TSPACK_IND_UI8);
						packedByteBuffer.put((byte)l);
					} else if (l <= Short.MAX_VALUE) {
						insertIndicator(TSPACK_IND_UI16);
						packedByteBuffer.putShort((short)l);
					} else if (l <= Integer.MAX_VALUE) {
						insertIndicator(TSPACK_IND_UI32);
						packedByteBuffer.putInt((int)l);
					}  
				} else { // l < 0
					if (l >= Byte.MIN_VALUE) {
						insertIndicator(TSPACK_IND_I8);
						packedByteBuffer.put((byte)l);
					} else if (l >= Short.MIN_VALUE) {
						insertIndicator(TSPACK_IND_I16);
						packedByteBuffer.putShort((short)l);
					} else if (l >= Integer.MIN_VALUE) {
						insertIndicator(TSPACK_IND_I32);
						packedByteBuffer.putInt((int)l);
					} 
				}
			} else {
				// not an integral value: store it as double or float
				if (index == 1) {
					insertIndicator(TSPACK_IND_DOUBLE);
					packedByteBuffer.putDouble(d);
				} else {
					insertIndicator(TSPACK_IND_FLOAT);
					packedByteBuffer.putFloat((float)d);
				}
			}
			break;
		}
		case 3: // byte
		{
			checkCapacity(2);
			number = (Number)theValue;
			byte b = number.byteValue();
			// A nonzero byte always goes as indicator 1 plus the byte, with no split by sign.
			if (b == 0) {
				insertIndicator(TSPACK_IND_ZERO);
			} else {
				insertIndicator(1);
				packedByteBuffer.put(b);
			}
			break;
		}
		case 4: // short
		{
			checkCapacity(3);
			number = (Number)theValue;
			short s = number.shortValue();
			if (s == 0) {
				insertIndicator(TSPACK_IND_ZERO);
			} else if (s > 0) {
				// Only 1..127 and -128..-1 shrink to one byte. Other shorts use plain indicator 2
				// with the raw 2-byte value.
				if (s <= Byte.MAX_VALUE) { // test if we can store it as unsigned byte
					insertIndicator(TSPACK_IND_UI8);
					packedByteBuffer.put((byte)s);
				} else {
					insertIndicator(2);
					packedByteBuffer.putShort(s);
				}
			} else { //s < 0
				if (s >= Byte.MIN_VALUE) {
					insertIndicator(TSPACK_IND_I8);
					packedByteBuffer.put((byte)s);
				} else {
					insertIndicator(2);
					packedByteBuffer.putShort(s);
				}
			}
			break;
		}
		case 5: // int
		{
			checkCapacity(5);
			number = (Number)theValue;
			int i = number.intValue();
			// Values outside -32768..32767 use plain indicator 4 with the raw int: 40000 gives
			// indicator 4, then four bytes.
			if (i == 0) {
				insertIndicator(TSPACK_IND_ZERO);
			} else if (i > 0) {
				if (i <= Byte.MAX_VALUE) { // test if we can store it as unsigned byte
					insertIndicator(TSPACK_IND_UI8);
					packedByteBuffer.put((byte)i);
				} else if (i <= Short.MAX_VALUE) { // test if we can store it as unsigned short
					insertIndicator(TSPACK_IND_UI16);
					packedByteBuffer.putShort((short)i);
				} else { //store it as an "signed" 4bytes
					insertIndicator(4);
					packedByteBuffer.putInt(i);
				}
			} else { //i < 0
				if (i >= Byte.MIN_VALUE) { // store as a signed byte
					insertIndicator(TSPACK_IND_I8);
					packedByteBuffer.put((byte)i);
				} else if (i >= Short.MIN_VALUE) { //we store it as a signed short
					insertIndicator(TSPACK_IND_I16);
					packedByteBuffer.putShort((short)i);
				} else {
					insertIndicator(4);
					packedByteBuffer.putInt(i);
				}
			}
			break;
		}
		case 6: // long
		{
			checkCapacity(9);
			number = (Number)theValue;
			long l = number.longValue();
			if (l == 0) {
				insertIndicator(TSPACK_IND_ZERO);
			} else if (l > 0) {
				if (l <= Byte.MAX_VALUE) { // test if we can store it as unsigned byte
					insertIndicator(TSPACK_IND_UI8);
					packedByteBuffer.put((byte)l);
				} else if (l <= Short.MAX_VALUE) { // test if we can store it as unsigned short
					insertIndicator(TSPACK_IND_UI16);
					packedByteBuffer.putShort((short)l);
				} else if (l <= Integer.MAX_VALUE) { // test if we can store it as unsigned int
					insertIndicator(TSPACK_IND_UI32);
					packedByteBuffer.putInt((int)l);
				} else { // store it as an 8 byte long
					insertIndicator(TSPACK_IND_DOUBLE);
					packedByteBuffer.putLong(l);
				}
			} else { // l < 0
				if (l >= Byte.MIN_VALUE) { // store as a signed byte
					insertIndicator(TSPACK_IND_I8);
					packedByteBuffer.put((byte)l);
				} else if (l >= Short.MIN_VALUE) { //we store it as a signed short
					insertIndicator(TSPACK_IND_I16);
					packedByteBuffer.putShort((short)l);
				} else if (l >= Integer.MIN_VALUE) {
					insertIndicator(TSPACK_IND_I32);
					packedByteBuffer.putInt((int)l);
				} else { // store it as an 8 byte long
					insertIndicator(TSPACK_IND_DOUBLE);
					packedByteBuffer.putLong(l);
				}
			}
			break;
		}
		case 7: // date
		{
			checkCapacity(1 + 4);  
			insertIndicator(6);
			java.sql.Date dateTimeValue = (Date)(((TimeRepresentation)theValue).getRawDateTimeValue());
			insertDateData( dateTimeValue );
			break;
		}
		case 8: // time
		{
			checkCapacity(1 + 3);  
			insertIndicator(6);
			java.sql.Time dateTimeValue = (Time)(((TimeRepresentation)theValue).getRawDateTimeValue());
			insertTimeData( dateTimeValue );
			break;
		}
		case 9: // timestamp
		{
			checkCapacity(1 + 11);  
			insertIndicator(16);
			java.sql.Timestamp dateTimeValue = (Timestamp)(((TimeRepresentation)theValue).getRawDateTimeValue());
			insertTimestampData( dateTimeValue );
			break;
		}
		case 10: // strings
		case 11:
		{
			out = insertStringData((String) theValue, false);
			break;
		}
		case 12: // byte arrays
		case 13:
		{
			byte[] tb = (byte[]) theValue;
			out = insertByteData(tb,false);
			break;
		}
		case 14: // numeric values
		case 15:
		{
			checkCapacity(32);
			insertIndicator(19);
			insertNumericData((BigDecimal)theValue);
			break;
		}
		case 16: // missing value
		{
			// Missing values carry indicator -2 and no value bytes.
			checkCapacity(1);
			insertIndicator(-2);
			break;
		}
		case 17: // missing value
		{
			byte[] tb = (byte[]) theValue;
			checkCapacity(1);
			insertIndicator(-2);
			break;
		}
		default:
		{
			// Invalid types are logged only when trace is enabled. Nothing is written, and 0 is
			// returned.
			if (AbstractLogger.isTrace)
			logger.trace(
					"INVALID DATA TYPE DETECTED while precessing parameter=["+ordinal+"] ");
		}
		}
		return out;
	}
 }
