/*
 * Extension that holds a decoded value, raw bytes, or both, and prints whichever it has,
 * preferring the decoded value.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class RawCertExtension extends CertificateExtension
{

    public RawCertExtension(ObjectIdentifier oid, boolean critical, Asn1Object value, byte[] rawValue)
    {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
        this.rawValue = rawValue;
    }

    @Override
    public String toIndentedString(String initialIndent, boolean indentFirstLine) throws ParseException
    {
        if (null != this.value)
        {
            return this.value.toIndentedString(initialIndent, indentFirstLine);
        }
        else if (null != this.rawValue)
        {
            // Raw bytes are printed as hex without any indent; indentFirstLine is ignored on this
            // path.
            return HexUtil.toHex(this.rawValue);
        }
        
        // When neither is set, printing fails with IllegalStateException naming the OID in dotted
        // form.
        throw new IllegalStateException("No value is set for the cert extension " + this.oid.toDotString());
    }

}
