/*
 * Keeps an extension value together with its string form, which is computed once in the
 * constructor and printed later after the optional indent.
 */
package welroren.secsignersigg;

public class StringValueExtension extends CertificateExtension
{
    private String text;
 
    public StringValueExtension(ObjectIdentifier oid, boolean critical, Asn1Object value)
    {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
        // The text is fixed here, so later printing never calls toString on the value again.
        this.text = value.toString();
    }

    @Override
    public String toIndentedString(String initialIndent, boolean indentFirstLine)
    {
        StringBuilder out = new StringBuilder();
        if (indentFirstLine)
            out.append(initialIndent);
        out.append(text);
        return out.toString();
    }
    
}
