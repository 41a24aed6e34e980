/*
 * Fallback extension that keeps the OID, critical flag and value exactly as passed and does no
 * parsing of the value.
 */
package welroren.secsignersigg;

public class GenericExtension extends CertificateExtension
{
    /*
     * The value is printed flat from its string form
     */

    public GenericExtension(ObjectIdentifier oid, boolean critical, Asn1Object value)
    {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
    }
    
    @Override
    public String toIndentedString(String initialIndent, boolean indentFirstLine)
    {
        StringBuilder out = new StringBuilder();
        if (indentFirstLine)
            out.append(initialIndent);
        // Only the first line gets the initial indent; line breaks inside the value's text are not
        // re-indented.
        out.append(this.value.toString());
        return out.toString();
    }

}
