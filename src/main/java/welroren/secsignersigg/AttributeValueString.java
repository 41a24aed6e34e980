/*
 * Keeps an extension's OID, critical flag and value, and takes the value's text once in the
 * constructor, so printing never re-reads the value.
 */
package welroren.secsignersigg;

public class AttributeValueString extends CertificateExtension {
    private String encodedText;
    
    public AttributeValueString(ObjectIdentifier oid0, boolean b, Asn1Object value) {
        oid = oid0;
        critical = b;
        this.value = value;
        encodedText = value.toString();
    }
    
    /**
     * Returns the fixed ATTRIBUTE_VALUE_STRING OID, not the oid field the constructor set.
     */
    @Override
    public ObjectIdentifier getOid() {
        return ObjectIdentifier.fromDer(ObjectIdentifier.ATTRIBUTE_VALUE_STRING);
    }

    @Override
    public String toIndentedString(String indent, boolean newline) {
        StringBuilder builder = new StringBuilder();
        if(newline) {
            builder.append(indent);
        }
        builder.append(encodedText);
        return builder.toString();
    }
}
