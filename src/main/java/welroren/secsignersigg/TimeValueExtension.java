/*
 * Holds an extension whose value is an ASN.1 time and prints it through the time object's
 * toString.
 */
package welroren.secsignersigg;

public class TimeValueExtension extends CertificateExtension
{
    private AsnTime time;
    
    public TimeValueExtension(ObjectIdentifier oid, boolean critical, Asn1Object value)
    {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
        // A value of another type fails this cast with ClassCastException.
        this.time = (AsnTime)value;
    }

    @Override
    public String toIndentedString(String initialIndent, boolean indentFirstLine)
    {
        StringBuilder out = new StringBuilder();
        if (indentFirstLine)
            out.append(initialIndent);
        out.append(this.time.toString());
        return out.toString();
    }

}
