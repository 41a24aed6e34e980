package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * An accuracy value used with time stamp tokens, consisting of seconds, microseconds and an optional sign.
 */
public class TimeStampAccuracy2 extends Asn1Object implements AsnMarker
{
  /** ASN.1 sequence of the time stamp accuracy values. */
  private Sequence sequence;

  /** Seconds part of the accuracy. */
  private BigInteger seconds;
  /** Microseconds part of the accuracy. */
  private BigInteger microseconds;
  /** Optional sign of the accuracy. */
  private BigInteger sign;

  /**
   * Create a new <code>TimeStampAccuracy2</code> instance from the given sequence.
   */
  public TimeStampAccuracy2(Sequence sequence)
  {
    // Seconds and microseconds are required; an input with fewer than two elements fails here.
    this.sequence = sequence;

    seconds = ((AsnInteger) sequence.getElement(0)).toBigInteger();
    microseconds = ((AsnInteger) sequence.getElement(1)).toBigInteger();
    // The third element is optional; sign stays null without it.
    if (sequence.size() > 2)
    {
      sign = ((AsnInteger) sequence.getElement(2)).toBigInteger();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void encodeTo(final OutputStream out)
      throws IOException
  {
    // Encoding reuses the parsed sequence, so output bytes equal input bytes.
    sequence.encodeTo(out);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getEncodedLength()
  {
    return sequence.getEncodedLength();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getContentLength()
  {
    return sequence.getContentLength();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toIndentedString(String indentation, boolean indentFirstLine)
  {
    final String subIndent = indentation + "    ";
    StringBuilder sb = new StringBuilder();

    if (indentFirstLine)
    {
      sb.append(indentation);
    }

    sb.append("{\n");

    sb.append(subIndent + "seconds = " + seconds.toString(10) + '\n');
    sb.append(subIndent + "microseconds = " + microseconds.toString(10) + '\n');

    if (null != sign)
    {
      sb.append(subIndent + "sign = " + sign.toString(10) + '\n');
    }

    sb.append(indentation + '}');

    return sb.toString();
  }

}
