/*
 * Keeps a certificate extension whose value is an OCTET STRING, holding its raw bytes so they can
 * be shown as hex; it is either decoded from a parsed OID, criticality and value, or built from
 * the bytes alone with a fixed OID.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;

public class AcmeIdentifierExtension extends CertificateExtension {
    private byte[] authorizationValue;

    public AcmeIdentifierExtension(ObjectIdentifier oid, boolean critical, Asn1Object value) throws ParseException {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
        try {
            // The value must be an OctetString, or the cast fails; an IOException while reading
            // its bytes becomes a ParseException at offset 0.
            this.authorizationValue = ((OctetString)value).getValue();
        } catch (IOException ex) {
            throw new ParseException("Could not get the AcmeIdentifier authorization value: " + ex.getMessage(), 0);
        }
    }

    public AcmeIdentifierExtension(byte[] authorizationValue) {
        this.oid = ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_1_31);
        // An extension built from bytes is always marked critical.
        this.critical = true;
        this.authorizationValue = authorizationValue;
        this.value = new OctetString(authorizationValue);
    }

    @Override
    public String toIndentedString(String gap, boolean leadingGap) {
        StringBuilder sb = new StringBuilder();
        if (leadingGap) sb.append(gap);
        // Shows only the value bytes as hex, with no OID or criticality.
        sb.append(HexUtil.toHex(this.authorizationValue));
        return sb.toString();
    }
}
