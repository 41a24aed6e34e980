/*
 * Wraps an ASN.1 sequence that holds the integer 1 followed by the nonce bytes as an octet string,
 * and passes every encoding, length and display call straight to that sequence.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * ASN.1 sequence of the version 1 and the nonce octets.
 */
public class OcspNonceValue extends Asn1Object implements AsnMarker {
    /**
     * Filled once by the constructor; every override reads it.
     */
    private Sequence sequence = new Sequence(true);

    public OcspNonceValue(BigInteger nonce) {
        sequence.addElement(new AsnInteger(BigInteger.valueOf(1L)));
        // toByteArray gives two's-complement bytes, so 128 becomes two bytes, 0x00 0x80.
        sequence.addElement(new OctetString(nonce.toByteArray()));
    }

    @Override
    public byte[] getContent() {
        return sequence.getContent();
    }

    @Override
    public void encodeTo(OutputStream stream) throws IOException {
        sequence.encodeTo(stream);
    }

    @Override
    public long getContentLength() {
        return sequence.getContentLength();
    }

    @Override
    public long getEncodedLength() {
        return sequence.getEncodedLength();
    }

    @Override
    public String toIndentedString(String indent, boolean expand) throws ParseException {
        return sequence.toIndentedString(indent, expand);
    }
}
