/*
 * Reads a date from an extension whose value is an ASN.1 time and prints it using the JVM's
 * default date-time format.
 */
package welroren.secsignersigg;

import java.text.DateFormat;
import java.util.Date;

public class GenerationDateExtension extends CertificateExtension
{
    private Date generationDate;
    
    public GenerationDateExtension(ObjectIdentifier oid, boolean critical, Asn1Object value)
    {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
        // The value must be an AsnTime; the date is extracted once, here.
        this.generationDate = ((AsnTime)value).getDate();
    }
    
    public Date getGenerationDate()
    {
        return this.generationDate;
    }

    @Override
    public String toIndentedString(String initialIndent, boolean indentFirstLine)
    {
        StringBuilder out = new StringBuilder();
        if (indentFirstLine)
            out.append(initialIndent);
        // DateFormat.getInstance follows the default locale, so the text differs between machines;
        // no newline is appended.
        out.append(DateFormat.getInstance().format(this.generationDate));
        return out.toString();
    }
}
