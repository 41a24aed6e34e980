package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A PDF Integer number, stored internally as a long.
 */
public class PdfInteger extends PdfNumber
{
	private long value =0;
	
    public static final PdfInteger ZERO = new PdfInteger(0);
    public static final PdfInteger ONE = new PdfInteger(1);
    public static final PdfInteger TWO = new PdfInteger(2);
    public static final PdfInteger THREE = new PdfInteger(3);
    public static final PdfInteger FOUR = new PdfInteger(4);
    public static final PdfInteger EIGHT = new PdfInteger(8);
    /** Font descriptor flags of a nonsymbolic font (bit 6, PDF reference table "Font flags"). */
    public static final PdfInteger FONT_FLAGS = new PdfInteger(32);
     
    
    
	/** Creates a new PdfInteger.
	 * 
	 * @param value An integer value.
	 */
	public PdfInteger(int value)
	{
		this.value = value;
	}

	/** Creates a new PdfInteger.
	 * 
	 * @param value A long value.
	 */
	public PdfInteger(long value)
	{
		this.value = value;
	}

	/** @return value as int.
	 * 
	 */
	@Override
	public int intValue()
	{
		// Keeps only the low 32 bits, so values outside the int range wrap around.
		return (int) value;
	}

	/** @return value as double.
	 */
	@Override
	public double doubleValue()
	{
		return value;
	}

	/** Returns the value as a string.
	 */
	@Override
	public String toString()
	{
		return Long.toString(value);
	}

   /** Checks whether the given object is a PdfInteger that has the same value.
	 * 
	 * @param o An object.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (o instanceof PdfInteger)
		{
	        PdfInteger other = (PdfInteger) o;
	        return this.value == other.value;
		}
		return false;
	}

	/** Writes the contents of this PdfInteger to the given OutputStream.
	 *
	 * @param out An OutputStream.
	 * @param encryption The PdfEncryption to use.
	 */
	@Override
	public void writeTo(OutputStream out, PdfEncryption encryption)
		throws IOException
    {
        // Written as plain decimal digits, with a leading minus for negatives. The encryption
        // argument is not used.
        out.write(toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public PdfInteger copy()
    {
    	PdfInteger copy = new PdfInteger(value);
    	// The copy keeps this object's number and generation.
    	copy.setObjectId(objectNumber, generation);
    	return copy;
    }


    /**
     * Place values indexed by digit position from the right. Ten entries cover every digit count
     * an int can hold.
     */
    private static final int[] POWERS_OF_TEN = new int[] {
        1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000
    };
	
    public final static int parseDigits(byte[] digits)
    {
        return parseDigits(digits, 0, digits.length);
    }

    /**
     * Reads ASCII decimal digits from right to left without a sign or validation. For example, the
     * bytes "407" give 7*1 + 0*10 + 4*100 = 407. The length must be at most 10, or the table index
     * runs past its end.
     */
    public final static int parseDigits(byte[] digits, int start, int length)
    {
        int num = 0;
        for (int i = length-1 + start, k = 0; i >= start; i--)
        {
            num += ((digits[i] - /*'0'*/ 48) * POWERS_OF_TEN[k++]);
        }
        return num;
    }

}
