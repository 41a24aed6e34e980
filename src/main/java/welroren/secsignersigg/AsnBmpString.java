package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;

/** Class represents an ASN.1 object of type BMPString (tag 30), two octets per character, big-endian.
 */
public class AsnBmpString extends AsnTaggedString
  {
    /** Internal constructor from the content octets. */
    protected AsnBmpString(byte[] content)
      {
        super(content, (byte) 30);
      }

    /** Constructor from a given string. */
    public AsnBmpString(String x)
      {
        // UTF-16BE writes each char as two octets without a byte-order mark, which is what getText
        // decodes. A character outside the BMP becomes a surrogate pair of four octets.
        this(x.getBytes(StandardCharsets.UTF_16BE));
      }

    @Override
    protected String getText()
      { return new String(content, StandardCharsets.UTF_16BE); }
  }
