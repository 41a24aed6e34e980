/*
 * Holds a password carried as UTF-8 text in an octet-string extension value. It is decoded from a
 * parsed extension or built as non-critical under its own fixed OID. It works like CmpFreeText
 * except for the OID and the error text, and prints the password followed by a newline.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

public class CmpSenderInfo extends CertificateExtension
{
    private String password;
    
    public CmpSenderInfo(ObjectIdentifier oid, boolean critical, Asn1Object value) throws ParseException
    {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
        try
        {
            // Only an IOException from reading the octet bytes becomes a ParseException; a value
            // of another type fails the cast with ClassCastException.
            this.password = new String(((OctetString)value).getValue(), StandardCharsets.UTF_8);
        }
        catch (IOException ex)
        {
            throw new ParseException("The D-Trust CSM authority revocation password could not be parsed: " + 
                    ex.getMessage(), 0);
        }
    }

    public CmpSenderInfo(String pwdStr)
    {
        this.oid = ObjectIdentifier.fromDer(ObjectIdentifier.CSM_AUTHORITY_REVOCATION_PASSWORD);
        this.critical = false;
        this.password = pwdStr;
        this.value = new OctetString(pwdStr.getBytes(StandardCharsets.UTF_8));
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
