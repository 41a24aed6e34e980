package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

/** Class represents an ASN.1 object of type BOOLEAN.
 */
public class AsnBoolean extends Asn1Object implements Serializable
  {
    /**
     * Shared instances handed out by valueOf, so callers need not create new objects for the two
     * values.
     */
    public static final AsnBoolean TRUE  = new AsnBoolean(true);
    public static final AsnBoolean FALSE = new AsnBoolean(false);

    /** Internal constructor from the content octet; any non-zero octet is true. */
    protected AsnBoolean(byte[] content)
      {
        setContent(content);
      }

    /** Constructor from a given value; DER writes true as 0xFF. */
    public AsnBoolean(boolean value)
      {
        setContent(new byte[] {value ? (byte) 0xFF : 0});
      }

    /** Get the shared instance for a value. */
    public static AsnBoolean valueOf(boolean value)
      { return value ? TRUE : FALSE; }

    /** Get the value. */
    public boolean getValue()
      { return content.length > 0 && content[0] != 0; }

    //--Calculating Methods------------------------------------------------------------------------------------//
    @Override
    public long getContentLength()
      { return content.length; }

    /**
     * The header is counted as two octets: tag 1 and a short-form length. This holds only for
     * content under 128 octets, which a one-octet boolean meets.
     */
    @Override
    public long getEncodedLength()
      { return 2L + content.length; }

    @Override
    public void encodeTo(OutputStream os) throws IOException
      {
        // Universal tag 1 is BOOLEAN.
        DerParser.writeDerHeader(os, 1, false, false, getContentLength());
        os.write(content);
      }

    //-- Conversion Methods--------------------------------------------------------------------------------------//
    @Override
    public boolean isPrimitive()
      { return true; }

    @Override
    public String toIndentedString(String indent, boolean withType)
      {
        StringBuilder sb = new StringBuilder();
        if (withType)
          sb.append(indent);
        // A zero-length content prints false, because getValue reads empty content as false.
        sb.append(getValue());
        return sb.toString();
      }
  }
