package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.List;

public class TiffField implements TiffConstants
{
	// byte size of a single value, indexed by the "type" field.
	private final int[] TYPE_SIZES = 
	{
	    1,		    // no type 0
	    1,		    // TYPE_BYTE = 1;
	    1,		    // TYPE_ASCII = 2;
	    2,		    // TYPE_SHORT = 3;
	    4,		    // TYPE_LONG = 4;
	    8,		    // TYPE_RATIONAL = 5;
	    1,		    // TYPE_SBYTE = 6;
	    1,		    // TYPE_UNDEFINED = 7;
	    2,		    // TYPE_SSHORT = 8;
	    4,		    // TYPE_SLONG = 9;
	    8,		    // TYPE_SRATIONAL = 10;
	    4,		    // TYPE_FLOAT = 11;
	    8,		    // TYPE_DOUBLE = 12;
	    4,	        // TYPE_IFDLONG = 13;
    };
    
    private int tag;
    private int type;
    private int count;
    /**
     * -1 marks an unset offset, but every constructor overwrites it, with 0 at the least.
     */
    private long offset = -1;	// -1 => Invalid
    private List values; 		// our values
 
    /**
     * Creates a new tiff-field and initialize that with 
     * tag, type, count and offset 
     * 
     * @param tag
     * @param type
     * @param count
     * @param offset
     */
    public TiffField(int tag, int type, int count, int offset)
    {
        // initialize tag, type, count and offset
    	setTag(tag);
        setType(type);
        setCount(count);
        setOffset(offset);
    }
    
    /**
     * Creates a new tiff-field and initialize that with 
     * tag, type, count and values
     * 
     * @param tag
     * @param type
     * @param count
     * @param values
     */
    public TiffField(int tag, int type, int count, short[] values)
    {
        // first initialize tag, type, count and offset
    	this(tag, type, count, 0);
        
        // initialize values
    	if (values != null)
    	{
    		// we have only one value
    		if (values.length == 1)
    		{
    			// With exactly one value it is also copied into the offset, so getOffset() returns
    			// that value; otherwise the offset stays 0 from the delegated constructor.
    			setOffset(values[0]);
    		}
    		
    		// set values
            this.values = new ArrayList();
            for (short id : values)
            {
            	// Each element is autoboxed to Short, which getIntValue and getShortArray match
            	// with instanceof Short.
            	this.values.add(id);
            }
    	}
    }
    
    /**
     * Creates a new tiff-field and initialize that with 
     * tag, type, count and values
     * 
     * @param tag
     * @param type
     * @param count
     * @param values
     */
    public TiffField(int tag, int type, int count, long[] values)
    {
    	// first initialize tag, type, count and offset
    	this(tag, type, count, 0);
        
    	// initialize values
        if (values != null)
        {
        	// we have only one value
        	if (values.length == 1)
        	{
        		// Same rule as the short constructor: a single value doubles as the offset, so for
        		// 70000 the offset becomes 70000.
        		setOffset(values[0]);
        	}
        	
        	// set values
            this.values = new ArrayList();
        	for (long id : values)
            {
            	// Each element is autoboxed to Long; getIntValue and getIntArray keep only the low
            	// 32 bits, so 4294967297 reads back as 1.
            	this.values.add(id);
            }
        }
    }
    
    /**
     * Creates a new tiff-field and initialize that with 
     * tag, type, count and values
     * 
     * @param tag
     * @param type
     * @param count
     * @param values
     */
    public TiffField(int tag, int type, int count, byte[] values)
    {
    	// first initialize tag, type, count and offset
    	this(tag, type, count, 0);

    	// initialize values
        if (values != null)
        {
            this.values = new ArrayList();
            // The whole array is stored as one list element, not one element per byte, so
            // getValues().size() is 1 and getBytes() returns this array.
            this.values.add(values);
        }
    }
    
    /**
     * Creates a new tiff-field and initialize that with 
     * tag, type, count and values
     * 
     * @param tag
     * @param type
     * @param count
     * @param values
     */
    public TiffField(int tag, int type, int count, String values)
    {
    	// first initialize tag, type, count and offset
    	this(tag, type, count, 0);

    	// initialize values
        if (values != null)
        {
            this.values = new ArrayList();
            // The string is kept as a single element; getStringValue() returns it unchanged.
            this.values.add(values);
        }
    }
    
    /**
     * sets the id of this tiff-field.
     * 
     * @param id the id to set
     */
    public void setTag(int id)
    {
    	this.tag = id;
    }
    
    /**
     * @param type the type to set
     */
    public void setType(int type)
    {
    	this.type = type;
    }
    
    /**
     * sets how many values are in this tiff-field. 
     * 
     * @param count the count to set
     */
    public void setCount(int count)
    {
    	this.count = count;
    }
    
    /**
     * Sets the offset value
     * 
     * @param offset the offset to set
     */
    public void setOffset(long offset)
    {
    	this.offset = offset;
    }
    
    /**
     * sets the values of this tiff-field
     */
    public void setValues(List values)
    {
    	this.values = values;
    }
    
    /**
     * @return the id
     */
    public int getTag()
    {
        return tag;
    }

    /**
     * @return the type
     */
    public short getType()
    {
        // The stored type is an int, but it is returned truncated to 16 bits.
        return (short)type;
    }

    /**
     * @return the count
     */
    public int getCount()
    {
        return count;
    }

    /**
     * @return the offset
     */
    public long getOffset()
    {
        return offset;
    }
    
    /**
     * Returns the byte count of this field value
     * 
     * @return the count
     */
    public int getValueByteCount()
    {
        // getType() narrows the stored int to a short, so type codes above 32767 wrap and may come
        // back negative, which the range check below then catches.
        int typeIndex = getType();
        // Out-of-range type codes fall back to index 0, so an unknown type is sized as one byte
        // per value.
        if (typeIndex < 0 || typeIndex >= TYPE_SIZES.length){
            typeIndex = 0;
        }
        // Widened to long before multiplying so a large count cannot wrap; the product is clamped
        // to Integer.MAX_VALUE. Example: type 5 (8 bytes) with count 300000000 gives 2400000000,
        // which is returned as 2147483647.
        long byteCount = (long)TYPE_SIZES[typeIndex] * getCount();
        if (byteCount < 0 || byteCount > Integer.MAX_VALUE){
            return Integer.MAX_VALUE;
        }
        return (int)byteCount;
    }
    
    /**
     * Returns true, if the given tag is an
     * tag, that MUST be available for this field.
     * 
     * @return true if the tag is a mandatory tag
     */
    private static boolean isMandatoryTag(int tag)
    {
        // These are the only tags for which the typed getters throw DecodeException instead of
        // logging and returning 0.
        return
            256 == tag ||	// TAG_IMAGE_WIDTH
            257 == tag ||	// TAG_IMAGE_LENGTH
            258 == tag ||	// TAG_BITS_PER_SAMPLE
            259 == tag ||	// TAG_COMPRESSION
            262 == tag ||	// TAG_PHOTOMETRIC_INTERPRETATION
            273 == tag ||	// TAG_STRIP_OFFSETS
            274 == tag ||	// TAG_ORIENTATION
            277 == tag ||	// TAG_SAMPLES_PER_PIXEL
            278 == tag ||	// TAG_ROWS_PER_STRIP
            279 == tag;		// TAG_STRIP_BYTE_COUNTS
    }
    
    /**
     * Compares the given tiff-fields by their tag in ascending order
     * 
     * @return the comparison result
     */
    public static int compareByTag(TiffField field1, TiffField field2)
    {
        // Integer.compare avoids the overflow that subtracting tags could cause.
        return Integer.compare(field1.getTag(), field2.getTag());
    }

	/**
	 * Creates an array-string for the values
	 * 
	 * @return
	 */
	private final String formatValues()
	{
	    // An empty string, not "[]", tells apart "no list" from an empty list.
	    if (values == null){
            return "";
        }
	    
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        
        for (Object value : values)
        {
            if (value != null)
            {
                // A separator is written only once something follows the opening bracket, and null
                // elements are skipped without a separator.
                if (sb.length() > 1){
                    sb.append(", ");
                }
                // A byte[] element is printed by Object.toString(), not as its contents.
                sb.append(value);
            }
        }
        
	    sb.append("]");
	    return sb.toString();
	}
	
    /**
     * @return the values
     */
    public List getValues()
    {
        return values;
    }
    
    /**
     * Returns the value at the given index
     * 
     * @return the value or null
     */
    public Object getValue(int index)
    {
    	// check if out of range
        if (this.values == null || index < 0 || values.size() <= index){
            return null;
        }
        
        // return object
        return values.get(index);
    }
    
    /**
     * Returns the first value as String or null
     * 
     * @return the value or null
     */
    public String getStringValue()
    {
    	// check if out of range
        if (values == null || values.isEmpty()){
            return null;
        }
        
    	// check for null
        Object value = values.get(0);
        if (value == null){
            return null;
        }
        
        // return object
        return String.valueOf(value);
    }
    
    /**
     * Returns the value at the given index as float.
     * Supported types are float and double.
     * 
     * @param index
     * @return the value or 0
     * @throws DecodeException 
     */
    public float getFloatValue(int index) throws DecodeException
    {
    	// check if out of range
        if (values == null || index < 0 || values.size() <= index)
        {
        	// only throw error if tag is a mandatory tag
        	if (isMandatoryTag(tag)){
            	throw new DecodeException("tiff-field "+tagName(tag)+" hasn't any values. it should have "+count+" values.");
        	}
			
        	// we are ok and don't throw an exception, because the image is only corrupted.
            return 0;
        }
        
    	// check for null
        Object value = values.get(index);
        if (value == null)
        {
        	// only throw error if tag is a mandatory tag
        	if (isMandatoryTag(tag)){
            	throw new DecodeException("value "+index+" of tiff-field "+tagName(tag)+" is null");
        	}else{
        		Logger.logInfo("value "+index+" of tiff-field "+tagName(tag)+" is null");		
        	}
            
        	// we are ok and don't throw an exception, because the image is only corrupted.
            return 0;
        }
        else if (value instanceof Float)
        {
            return (Float)value;
        }
        else if (value instanceof Double)
        {
            return ((Double)value).floatValue();
        }
        
    	// only throw error if tag is a mandatory tag
        if (isMandatoryTag(tag)){
        	throw new DecodeException("value of tiff-field "+tagName(tag)+" isn't a float or double. type="+value.getClass().getName());
    	}else{
    		Logger.logInfo("value of tiff-field "+tagName(tag)+" isn't a float or double. type="+value.getClass().getName());		
    	}
        
    	// we are ok and don't throw an exception, because the image is only corrupted.
        return 0;
    }
    
    /**
     * Returns the value at the given index as int.
     * Supported types are Byte, Short, Int and Long.
     * 
     * @param index
     * @return the value or 0
     * @throws DecodeException 
     */
    public int getIntValue(int index) throws DecodeException
    {
    	// check if out of range
        if (values == null || index < 0 || values.size() <= index)
        {
        	// some tags have no values. in this case use the offset instead.
            if (isMandatoryTag(tag)){
            	throw new DecodeException("tiff-field "+tagName(tag)+" hasn't any values. it should have "+count+" values. use field.getOffset() instead");
        	}
        	return 0;
        }
        
    	// check for null
        Object value = values.get(index);
        if (value == null)
        {
        	// only throw error if tag is a mandatory tag
        	if (isMandatoryTag(tag)){
            	throw new DecodeException("value "+index+" of tiff-field "+tagName(tag)+"  is null");
        	}else{
        		Logger.logInfo("value "+index+" of tiff-field "+tagName(tag)+" is null");		
        	}
            
        	// we are ok and don't throw an exception, because the image is only corrupted.
            return 0;
        }
        else if (value instanceof Byte)
        {
            // Bytes are read unsigned, so a stored -1 becomes 255.
            return ((Byte)value).intValue() & 0xff;
        }
        else if (value instanceof Short)
        {
            // Shorts are read unsigned, like getIntArray, so a stored 65535 (held as -1)
            // reads back as 65535.
            return ((Short)value).intValue() & 0xffff;
        }
        else if (value instanceof Integer)
        {
            return (Integer)value;
        }
        else if (value instanceof Long)
        {
            // Only the low 32 bits are kept; larger values wrap.
            return ((Long)value).intValue();
        }
        else if (value instanceof short[] && index < ((short[])value).length)
        {
            return ((short[])value)[index];
        }
        else if (value instanceof byte[] && index < ((byte[])value).length)
        {
            // Unlike the boxed Byte case, this element is sign-extended, so 0xFF reads back as -1.
            return ((byte[])value)[index];
        }
        else if (value instanceof int[] && index < ((int[])value).length)
        {
            return ((int[])value)[index];
        }
        else if (value instanceof long[] && index < ((long[])value).length)
        {
            return (int)((long[])value)[index];
        }
        
    	// only throw error if tag is a mandatory tag
        if (isMandatoryTag(tag)){
        	throw new DecodeException("value of tiff-field "+tagName(tag)+" isn't an int, short or byte type="+value.getClass().getName());
    	}else{
    		Logger.logInfo("value of tiff-field "+tagName(tag)+" isn't an int, short or byte. type="+value.getClass().getName());		
    	}
        
    	// we are ok and don't throw an exception, because the image is only corrupted.
        return 0;
    }
    
    /**
     * Returns all values as short array.
     * Supported types are Byte, Short, Int and Long.
     * A stored short array is returned as it is.
     * 
     * @return the values or null
     */
    public short[] getShortArray()
    {
        // empty is valid    	
        if (values == null){
        	return null;
        }
        
        // convert to short
        short result[] = new short[values.size()];
        
        // convert each value
    	for (int i = 0; i < values.size(); i++)
    	{
	        try
	        {
	        	// get value
	        	Object value = values.get(i);

	            // A stored short array ends the loop and is returned as is, not copied; earlier
	            // results are dropped.
	            if (value instanceof short[]){
	                return (short[])value;
	            }
	            else if (value instanceof Byte){
	                // Unlike getIntArray, bytes are sign-extended here, so 0xFF becomes -1.
	                result[i] = ((Byte)value).shortValue();
	            }
	            else if (value instanceof Short){
	                result[i] = ((Short)value);
	            }
	            else if (value instanceof Integer){
	                result[i] = ((Integer)value).shortValue();
	            }
	            else if (value instanceof Long){
	                // Unsupported element types leave 0 in the result slot; Integer and Long
	                // values are truncated to 16 bits.
	                result[i] = ((Long)value).shortValue();
	            }
	        }
	        catch (ClassCastException ex)
	        {
	         	// our return array is already initialized, so nothing to do.   	
	        }
    	}
            
		// return result
		return result;
    }
    
    /**
     * Returns all values as int array.
     * Supported types are Byte, Short, Int and Long.
     * A stored int array is returned as it is.
     * 
     * @return the values or null
     */
    public int[] getIntArray()
    {
        // empty is valid    	
        if (values == null){
        	return null;
        }
        
        // convert to int
        int result[] = new int[values.size()];
        
        // convert each value
    	for (int i = 0; i < values.size(); i++)
    	{
	        try
	        {
	        	// get value
	        	Object value = values.get(i);
	        	
	            // A stored int array is returned directly, ending the loop.
	            if (value instanceof int[]){
	                return (int[])value;
	            }
	            else if (value instanceof Byte){
	                // Byte and Short values are masked to unsigned, so a Short of -1 becomes
	                // 65535.
	                result[i] = ((Byte)value).byteValue() & 0xff;
	            }
	            else if (value instanceof Short){
	                result[i] = ((Short)value) & 0xffff;
	            }
	            else if (value instanceof Integer){
	                result[i] = ((Integer)value);
	            }
	            else if (value instanceof Long){
	                result[i] = ((Long)value).intValue();
	            }
	        }
	        catch (ClassCastException ex)
	        {
	         	// our return array is already initialized, so nothing to do.   	
	        }
    	}
            
		// return result
		return result;
    }
    
    /**
     * Returns the first value as byte array
     * 
     * @return the value or null
     */
    public byte[] getBytes()
    {
    	return getByteArrayValue(0);
    }
    
    /**
     * Returns the byte array at the given index, or null,
     * if the index is out of range.
     * 
     * @param index
     * @return the value or null
     */
    public byte[] getByteArrayValue(int index)
    {
    	// check if out of range
        if (values == null || index < 0 || values.size() <= index){
            return null;
        }
        
        // return object
        return (byte[]) values.get(index);
    }
    
    /**
     * Returns all values as byte arrays
     * 
     * @return the values
     */
    public byte[][] getByteArrays()
    {
    	// Throws NullPointerException when no values were set; getByteArrayValue is not reached in
    	// that case.
    	byte[][] result = new byte[values.size()][];
    	for (int i = 0; i < values.size(); i++)
    	{
    		result[i] = getByteArrayValue(i);
    	}
    	return result;
    }
    
    /**
     * Creates a string respresentation of this object
     */
	@Override
	public String toString() 
	{
		return 
			tagName(tag)+" ("+tag+") :" + 
			" Type="+typeName(type) + " ," +
			" Count=" + count + " ," +
			" Offset=" + offset + " ," +
			" Value=" + formatValues();
	}
	
    /**
     * Returns the Name of the given type
     * 
     * @param code
     * @return the name, or "Unknown (code)" if not found
     */
    public static String typeName(int code)
    {
        String result;
        switch (code)
        {
            case 1: result = "Byte"; break;
            case 2: result = "Ascii"; break;
            case 3: result = "Short"; break;
            case 4: result = "Long"; break;
            case 5: result = "Rational"; break;
            case 6: result = "S-Byte"; break;
            case 7: result = "Undefinied"; break;
            case 8: result = "S-Short"; break;
            case 9: result = "S-Long"; break;
            case 10: result = "S-Rational"; break;
            case 11: result = "Float"; break;
            case 12: result = "Double"; break;
            case 13: result = "Ifd-Long"; break;
            default: result = "Unknown ("+code+")";
		}
        return result;
    }
    
    /**
     * Returns the Name of the TAG
     * 
     * @param code
     * @return the name, or "NO TAG NAME WAS FOUND  (code)" if not found
     */
    public static String tagName(int code)
    {
        String result;
        switch (code)
        {
            case 254: result = "TAG_NEW_SUBFILE_TYPE"; break;
            case 255: result = "TAG_SUBFILE_TYPE"; break;
            case 256: result = "TAG_IMAGE_WIDTH"; break;
            case 257: result = "TAG_IMAGE_LENGTH"; break;
            case 258: result = "TAG_BITS_PER_SAMPLE"; break;
            case 259: result = "TAG_COMPRESSION"; break;
            case 262: result = "TAG_PHOTOMETRIC_INTERPRETATION"; break;
            case 263: result = "TAG_THRESHHOLDING"; break;
            case 264: result = "TAG_CELL_WIDTH"; break;
            case 265: result = "TAG_CELL_LENGTH"; break;
            case 266: result = "TAG_FILL_ORDER"; break;
            case 269: result = "TAG_DOCUMENT_NAME"; break;
            case 270: result = "TAG_IMAGE_DESCRIPTION"; break;
            case 271: result = "TAG_MAKE"; break;
            case 272: result = "TAG_MODEL"; break;
            case 273: result = "TAG_STRIP_OFFSETS"; break;
            case 274: result = "TAG_ORIENTATION"; break;
            case 277: result = "TAG_SAMPLES_PER_PIXEL"; break;
            case 278: result = "TAG_ROWS_PER_STRIP"; break;
            case 279: result = "TAG_STRIP_BYTE_COUNTS"; break;
            case 280: result = "TAG_MIN_SAMPLE_VALUE"; break;
            case 281: result = "TAG_MAX_SAMPLE_VALUE"; break;
            case 282: result = "TAG_RESOLUTION_X"; break;
            case 283: result = "TAG_RESOLUTION_Y"; break;
            case 284: result = "TAG_PLANAR_CONFIGURATION"; break;
            case 285: result = "TAG_PAGE_NAME"; break;
            case 286: result = "TAG_X_POSITION"; break;
            case 287: result = "TAG_Y_POSITION"; break;
            case 288: result = "TAG_FREE_OFFSETS"; break;
            case 289: result = "TAG_FREE_BYTE_COUNTS"; break;
            case 290: result = "TAG_GRAY_RESPONSE_UNIT"; break;
            case 291: result = "TAG_GRAY_RESPONSE_CURVE"; break;
            case 292: result = "TAG_T4_OPTIONS"; break;
            case 293: result = "TAG_T6_OPTIONS"; break;
            case 296: result = "TAG_RESOLUTION_UNIT"; break;
            case 297: result = "TAG_PAGE_NUMBER"; break;
            case 301: result = "TAG_TRANSFER_FUNCTION"; break;
            case 305: result = "TAG_SOFTWARE"; break;
            case 306: result = "TAG_DATE_TIME"; break;
            case 315: result = "TAG_ARTIST"; break;
            case 316: result = "TAG_HOST_COMPUTER"; break;
            case 317: result = "TAG_PREDICTOR"; break;
            case 318: result = "TAG_WHITE_POINT"; break;
            case 319: result = "TAG_PRIMARY_CHROMATICITES"; break;
            case 320: result = "TAG_COLOR_MAP"; break;
            case 321: result = "TAG_HALFTONE_HINTS"; break;
            case 322: result = "TAG_TILE_WIDTH"; break;
            case 323: result = "TAG_TILE_HEIGHT"; break;
            case 324: result = "TAG_TILE_OFFSETS"; break;
            case 325: result = "TAG_TILE_BYTE_COUNTS"; break;
            case 328: result = "TAG_CONSECUTIVE_BAD_FAX_LINES"; break;
            case 330: result = "TAG_SUB_IFD"; break;
            case 332: result = "TAG_INK_SET"; break;
            case 333: result = "TAG_INK_NAMES"; break;
            case 334: result = "TAG_NUMBER_OF_INKS"; break;
            case 336: result = "TAG_DOT_RANGE"; break;
            case 337: result = "TAG_TARGET_PRINTER"; break;
            case 338: result = "TAG_EXTRA_SAMPLES"; break;
            case 339: result = "TAG_SAMPLE_FORMAT"; break;
            case 340: result = "TAG_S_MIN_SAMPLE_VALUE"; break;
			case 341: result = "TAG_S_MAX_SAMPLE_VALUE"; break;
			case 342: result = "TAG_TRANSFER_RANGE"; break;
			case 347: result = "TAG_JPEG_TABLES"; break;
			case 512: result = "TAG_JPEG_PROC"; break;
			case 513: result = "TAG_JPEG_INTERCHANGE_FORMAT"; break;
			case 514: result = "TAG_JPEG_INTERCHANGE_FORMAT_LENGTH"; break;
			case 515: result = "TAG_JPEG_RESTART_INTERVAL"; break;
			case 517: result = "TAG_JPEG_LOSSLESS_PREDICTORS"; break;
			case 518: result = "TAG_JPEG_POINT_TRANSFORMS"; break;
			case 519: result = "TAG_JPEG_Q_TABLES"; break;
			case 520: result = "TAG_JPEG_DC_TABLES"; break;
			case 521: result = "TAG_JPEG_AC_TABLES"; break;
			case 529: result = "TAG_Y_CB_CR_COEFFICIENTS"; break;
			case 530: result = "TAG_Y_CB_CR_SUBSAMPLING"; break;
			case 531: result = "TAG_Y_CB_CR_POSITIONING"; break;
			case 532: result = "TAG_REFERENCE_BLACK_WHITE"; break;
			case 700: result = "TAG_XMP_METADATA"; break;
			case 32931: result = "TAG_WANG_PAGECONTROL"; break;
			case 33432: result = "TAG_COPYRIGHT"; break;
			case 33723: result = "TAG_ADOBE_PHOTOSHOP_IPTC_METADATA"; break;
			case 34377: result = "TAG_ADOBE_PHOTOSHOP_IMAGE_RESOURCE_BLOCKS"; break;
			case 34665: result = "TAG_EXIF_POINTER"; break;
			case 34675: result = "TAG_ICC_PROFILE"; break;
			case 36010: result = "TAG_JPEG_INTERCHANGE_TABLES"; break;
			case 37000: result = "TAG_VENDOR_CERTIFICATE"; break;
			case 37677: result = "TAG_MICROSOFT_OFFICE_OCR_TEXTDATA"; break;
			case 37678: result = "TAG_MICROSOFT_OFFICE_OCR_METADATA"; break;
			case 37679: result = "TAG_MICROSOFT_DOCUMENT_IMAGING_TEXT_CONTENT"; break;
			case 37680: result = "TAG_MICROSOFT_DOCUMENT_IMAGING_METADATA"; break;
			case 37724: result = "TAG_ADOBE_PHOTOSHOP_IMAGE_SOURCE"; break;
			case 50571: result = "SIGNATURE_AUTHENTIDATE"; break;
			case 50572: result = "SIGNATURE_AUTHENTIDATE2"; break;
			case 50573: result = "SIGNATURE_AUTHENTIDATE3"; break;
            default: result = "NO TAG NAME WAS FOUND "+" ("+code+")";
		}
        return result;
    }
}
