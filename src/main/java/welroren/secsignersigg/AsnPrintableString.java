package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;

/** Class represents an ASN.1 object of type PrintableString (tag 19).
 */
public class AsnPrintableString extends AsnTaggedString
  {
    /** Internal constructor from the content octets. */
    protected AsnPrintableString(byte[] content)
      {
        super(content, (byte) 19);
      }

    /** Constructor from a given string. */
    public AsnPrintableString(String x)
      {
        // ISO-8859-1 gives one octet per char; a char outside it is replaced with '?'.
        this(x.getBytes(StandardCharsets.ISO_8859_1));
      }
  }
