/*
 * Wraps a certificate extension whose value is an octet string holding a password as UTF-8 text.
 * It is either decoded from an existing extension or built from a string under a fixed OID as
 * non-critical. Printing emits the text as is, followed by a newline.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

/** D-Trust certificate service manager revocation password  
 */
public class CmpFreeText extends CertificateExtension
{
    private String password;
    
    public CmpFreeText(ObjectIdentifier oid, boolean critical, Asn1Object value) throws ParseException
    {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
        try
        {
            // A value that is not an octet string fails with ClassCastException; only an
            // IOException from reading the bytes becomes a ParseException.
            this.password = new String(((OctetString)value).getValue(), StandardCharsets.UTF_8);
        }
        catch (IOException ex)
        {
            throw new ParseException("The D-Trust CSM revocation password could not be parsed: " + 
                    ex.getMessage(), 0);
        }
    }

    public CmpFreeText(String password)
    {
        this.oid = ObjectIdentifier.fromDer(ObjectIdentifier.CSM_REVOCATION_PASSWORD);
        this.critical = false;
        this.password = password;
        this.value = new OctetString(password.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String toIndentedString(String initialIndent, boolean indentFirstLine)
    {
        StringBuilder out = new StringBuilder();
        if (indentFirstLine)
            out.append(initialIndent);
        out.append(password + '\n');
        return out.toString();
    }

}
