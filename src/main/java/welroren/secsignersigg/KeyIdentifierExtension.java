/*
 * Holds a key identifier stored as an octet string. It is taken from a parsed extension value or
 * built from raw bytes as a non-critical extension under a fixed OID. In both cases the same
 * OctetString object serves as the value and as the keyIdentifier field.
 */
package welroren.secsignersigg;

import java.io.IOException;

public class KeyIdentifierExtension extends CertificateExtension
{
    private OctetString keyIdentifier;

    public KeyIdentifierExtension(ObjectIdentifier oid, boolean critical, Asn1Object value)
    {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
        // A value of any other type fails here with ClassCastException.
        this.keyIdentifier = (OctetString)value;
    }
    
    public KeyIdentifierExtension(byte[] keyId)
    {
        this.oid = ObjectIdentifier.fromDer(ObjectIdentifier.KEY_USAGE);
        this.critical = false;
        this.keyIdentifier = new OctetString(keyId);
        this.value = keyIdentifier;
    }

    public byte[] getKeyIdentifier() throws IOException
    {
        return this.keyIdentifier.getContent();
    }
    
    @Override
    public String toIndentedString(String initialIndent, boolean indentFirstLine)
    {
        String indent = initialIndent + "    ";
        // subIndent, sixteen spaces past the field indent, is handed to the octet string for its
        // own layout; passing false keeps its first line on the label's line.
        String subIndent = indent + "                ";
        StringBuilder out = new StringBuilder();
        if (indentFirstLine)
            out.append(initialIndent);
        out.append("{\n");
        out.append(indent + "keyIdentifier = " + this.keyIdentifier.toIndentedString(subIndent, false) + '\n');
        out.append(initialIndent + "}");
        return out.toString();
    }
}
