/*
 * Reads three flags from the first octet of a bit-string extension value and prints the set ones
 * as labels. getOid returns a fixed OID, not the oid passed in.
 */
package welroren.secsignersigg;

public class NetscapeCertTypeAttribute extends CertificateExtension {
    private boolean sslClient;
    private boolean sslServer;
    private boolean sslCa;
    
    /**
     * Bits are read from the top of the first octet: client is 0x80, server 0x40 and CA 0x04.
     * Server and CA are read only if the unused-bit count leaves them inside the string. Example:
     * 5 unused bits keep three bits, so server is read but CA stays false. An empty octet array
     * throws.
     */
    public NetscapeCertTypeAttribute(ObjectIdentifier oid0, boolean b, Asn1Object value) {
        oid = oid0;
        critical = b;
        this.value = value;
        AsnOctetStringWithTag taggedObject = (AsnOctetStringWithTag)value;
        int type = taggedObject.content[0]; // the number of unused bits
        byte bitString = taggedObject.getBitOctets()[0];
        sslClient = (bitString & 0x80) > 0;
        if(type < 7) sslServer = (bitString & 0x40) > 0;
        if(type < 3) sslCa = (bitString & 4) > 0;
    }

    public boolean isSslCa() {
        return sslCa;
    }

    @Override
    public ObjectIdentifier getOid() {
        return ObjectIdentifier.fromDer(ObjectIdentifier.OID_2_16_840_1_113730_1_1);
    }

    @Override
    public String toIndentedString(String indent, boolean newline) {
        StringBuilder builder = new StringBuilder();
        if(newline) builder.append(indent);
        if(sslClient) {
            builder.append("SSL-client ");
        }
        if(sslServer) {
            builder.append("SSL-server ");
        }
        if(sslCa) {
            builder.append("SSL-CA");
        }
        return builder.toString();
    }
}
