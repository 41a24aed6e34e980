package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

/**
 * Double-precision floating point number.
 *
 */
public class PdfDouble extends PdfNumber
{
    /**
     * The double 0.0.
     */
    public static final PdfDouble ZERO = new PdfDouble(0.0f);

    /**
     * The double 1.0.
     */
    public static final PdfDouble ONE = new PdfDouble(1.0f);

    private double value;

    /**
     * Creates a new PDF double.
     *
     * @param value the value of the double
     */
    public PdfDouble(float value)
    {
        this.value = value;
    }

    /**
     * Creates a new PDF double.
     *
     * @param value the value of the double
     */
    public PdfDouble(double value)
    {
        this.value = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int intValue()
    {
        return (int)value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double doubleValue()
    {
        return value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // BigDecimal avoids the exponent notation of Double.toString, which PDF number syntax does
        // not allow; for example 1.0E-5 is written as 0.000010.
        return BigDecimal.valueOf(value).toPlainString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof PdfDouble))
        {
            return false;
        }
        // Equality uses the raw double with ==, so NaN never equals itself; hashCode is not
        // overridden alongside equals.
        return ((PdfDouble)obj).value == value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeTo(OutputStream output, PdfEncryption encryption) throws IOException
    {
        output.write(toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Creates a copy of the PDF object.
     *
     * @return the copy
     */
    @Override
    public PdfDouble copy()
    {
        PdfDouble copy = new PdfDouble(value);
        // The copy keeps the same object number and generation so that references to the original
        // still work for it.
        copy.setObjectId(objectNumber, generation);
        return copy;
    }
}
