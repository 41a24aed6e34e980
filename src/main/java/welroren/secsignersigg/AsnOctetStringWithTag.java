package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

/** Class represents an ASN.1 object of type BIT STRING (tag 3).
 * The first content octet holds the number of unused bits in the last octet.
 */
public class AsnOctetStringWithTag extends Asn1Object implements Serializable
  {
    /** Internal constructor from the content octets, the unused-bits octet included. */
    protected AsnOctetStringWithTag(byte[] content)
      {
        setContent(content);
      }

    /** Constructor from the number of unused bits and the bit octets. */
    public AsnOctetStringWithTag(byte unusedBits, byte[] bits)
      {
        // The content is one octet longer than the bits: 2 bit octets give 3 content octets, the
        // first holding unusedBits.
        byte[] c = new byte[bits.length + 1];
        c[0] = unusedBits;
        System.arraycopy(bits, 0, c, 1, bits.length);
        setContent(c);
      }

    /** Get the bit octets without the unused-bits octet. */
    public byte[] getBitOctets()
      {
        // Math.max gives an empty array for empty content instead of a negative size; the copy
        // then starts at offset 0.
        byte[] bits = new byte[Math.max(0, content.length - 1)];
        System.arraycopy(content, content.length - bits.length, bits, 0, bits.length);
        return bits;
      }

    /** Test a named bit; bit 0 is the most significant bit of the first bit octet. Bits beyond the string are clear. */
    public boolean getBit(int bit)
      {
        // Bit 10 reads content[1 + 1] with mask 0x80 >> 2 = 0x20. An index at or past the end
        // gives false.
        int index = 1 + (bit >> 3);
        return index < content.length && 0 != (content[index] & (0x80 >> (bit & 7)));
      }

    //--Calculating Methods------------------------------------------------------------------------------------//
    @Override
    public long getContentLength()
      { return content.length; }

    @Override
    public long getEncodedLength()
      {
        try
          {
            long contentLength = getContentLength();
            // The header is written into a discarded buffer only to learn its length.
            return contentLength + DerParser.writeDerHeader(new ByteArrayOutputStream(), 3, false, false, contentLength);
          }
        catch(IOException exe)
          { throw new Error("IOException in ByteArrayOutputStream: " + exe.getMessage()); }
      }

    @Override
    public void encodeTo(OutputStream os) throws IOException
      {
        DerParser.writeDerHeader(os, 3, false, false, getContentLength());
        // The content starts with the unused-bits octet, so it is written unchanged after the
        // header.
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
        sb.append("bits {\n");
        appendHex(getBitOctets(), sb, indent + "    ", true);
        sb.append('\n').append(indent).append('}');
        return sb.toString();
      }
  }
