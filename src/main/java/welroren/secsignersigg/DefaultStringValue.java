/*
 * Certificate extension whose value is printed as it is, built either as a non-critical extension
 * with an ASN.1 NULL value or from an already parsed identifier, criticality flag and value.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class DefaultStringValue extends CertificateExtension {

    public DefaultStringValue() {
        oid = ObjectIdentifier.fromDer(ObjectIdentifier.OID_DEFAULT_STRING_VALUE);
        critical = false;
        value = AsnNull.INSTANCE;
    }

    // Parse element
    public DefaultStringValue(ObjectIdentifier oid, boolean critical, Asn1Object value) {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
    }

    @Override
    public String format(final String indent, final boolean insertFirstIndent) throws ParseException {
        return value.toIndentedString(indent, insertFirstIndent);
    }

}
