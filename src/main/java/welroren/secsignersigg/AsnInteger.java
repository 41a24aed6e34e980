package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigInteger;

/** Class represents an ASN.1 object of type INTEGER.
 * The content octets are the two's complement big-endian value.
 */
public class AsnInteger extends Asn1Object implements Serializable
  {
    /** Universal tag written by encodeTo. */
    protected int tag = 2;

    /** Internal constructor from the content octets. */
    protected AsnInteger(byte[] content)
      {
        setContent(content);
      }

    /** Constructor from a given value. */
    public AsnInteger(BigInteger value)
      {
        // toByteArray gives the shortest two's complement form, as DER requires. For example, 128
        // becomes 00 80, -1 becomes FF and 0 becomes 00.
        setContent(value.toByteArray());
      }

    //--Calculating Methods------------------------------------------------------------------------------------//
    @Override
    public long getContentLength()
      { return content.length; }

    @Override
    public long getEncodedLength()
      {
        // ByteArrayOutputStream does not throw IOException, so the Error only satisfies the
        // checked signature.
        try
          {
            long contentLength = getContentLength();
            // The header is written into a throwaway buffer only to count its octets, long-form
            // length included. For example, 200 content octets take header 02 81 C8, 203 octets in
            // all.
            return contentLength + DerParser.writeDerHeader(new ByteArrayOutputStream(), tag, false, false, contentLength);
          }
        catch(IOException exe)
          { throw new Error("IOException in ByteArrayOutputStream: " + exe.getMessage()); }
      }

    @Override
    public void encodeTo(OutputStream os) throws IOException
      {
        // This uses the tag field, so a subclass such as AsnEnumerated encodes with its own tag.
        DerParser.writeDerHeader(os, tag, false, false, getContentLength());
        os.write(content);
      }

    //-- Conversion Methods--------------------------------------------------------------------------------------//
    @Override
    public boolean isPrimitive()
      { return true; }

    /** Get the value. */
    public BigInteger toBigInteger()
      { return new BigInteger(content); }

    /** Get the value as int; higher bits are cut off. */
    public int intValue()
      { return toBigInteger().intValue(); }

    /** Get the value as long; higher bits are cut off. */
    public long longValue()
      { return toBigInteger().longValue(); }

    /** Get the content octets, e.g. an RSA modulus with its leading zero octet. */
    public byte[] getValueBytes()
      { return content; }

    @Override
    public String toIndentedString(String indent, boolean withType)
      {
        StringBuilder sb = new StringBuilder();
        if (withType)
          sb.append(indent);
        // An empty content array makes the BigInteger constructor throw NumberFormatException.
        sb.append(toBigInteger().toString());
        return sb.toString();
      }
  }
