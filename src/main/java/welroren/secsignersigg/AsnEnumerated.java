package welroren.secsignersigg;

import java.math.BigInteger;

/** Class represents an ASN.1 object of type ENUMERATED, encoded like an INTEGER with tag 10.
 */
public class AsnEnumerated extends AsnInteger
  {
    /** Internal constructor from the content octets. */
    protected AsnEnumerated(byte[] content)
      {
        super(content);
        // The tag is set after the super call, so encodeTo and getEncodedLength write 10 instead
        // of INTEGER's 2.
        tag = 10;
      }

    /** Constructor from a given value. */
    public AsnEnumerated(BigInteger value)
      {
        super(value);
        tag = 10;
      }
  }
