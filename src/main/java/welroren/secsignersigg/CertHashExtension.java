/*
 * Models a certificate extension holding an algorithm identifier and a hash value. It can be built
 * from those two parts or parsed from a decoded extension value. The building constructor sets a
 * fixed OID, marks the extension non-critical and wraps both parts in a new sequence that becomes
 * the value. The parsing constructor keeps the given value and reads element 0 as the algorithm
 * sequence and element 1 as an octet string.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;

public class CertHashExtension extends CertificateExtension
{
    private AlgorithmIdentifier hashAlgorithm;
    private byte[] certificateHash;
    
    public CertHashExtension(AlgorithmIdentifier hashAlgorithm, byte[] certificateHash)
    {
        this.hashAlgorithm = hashAlgorithm;
        this.certificateHash = certificateHash;
        this.oid = ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_36_8_3_13);
        this.critical = false;
        Sequence seq = new Sequence(true);
        seq.addElement(hashAlgorithm);
        seq.addElement(new OctetString(certificateHash));
        this.value = seq;
    }

    public CertHashExtension(ObjectIdentifier oid, boolean critical, Asn1Object value) throws ParseException, IOException
    {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
        // The value must be a sequence of at least two elements, in this order, or the casts fail.
        Sequence sequence = (Sequence)value;
        this.hashAlgorithm = new AlgorithmIdentifier((Sequence)sequence.getElement(0));
        this.certificateHash = ((OctetString)sequence.getElement(1)).getContent();
    }
    
    public AlgorithmIdentifier getHashAlgorithm()
    {
        return this.hashAlgorithm;
    }
    
    public byte[] getCertificateHash()
    {
        return this.certificateHash;
    }
    
    @Override
    public String toIndentedString(String initialIndent, boolean indentFirstLine) throws ParseException
    {
        String indent = initialIndent + "    ";
        String deepIndent = initialIndent + "        ";
        StringBuilder out = new StringBuilder();
        if (indentFirstLine)
            out.append(initialIndent);
        out.append("{\n");
        out.append(indent + "hashAlgorithm = \n" + this.hashAlgorithm.toIndentedString(indent, true) + '\n');
        // The hash is printed as hex bytes separated by spaces, on its own line at the deeper
        // indent.
        out.append(indent + "certificateHash = \n" + deepIndent + HexUtil.toHex(this.certificateHash, ' ') + '\n');
        out.append(initialIndent + "}");
        return out.toString();
    }
    
    
}
