package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

/**
 * The MessageImprint class.
 */
public class MessageImprint extends Asn1Object 
        implements AsnMarker {
    private Sequence sequence;
    private AlgorithmIdentifier hashAlgorithm;
    private OctetString hashedMessage;
    
    /**
     * While true, hashAlgorithm and hashedMessage are still unset. The first getter call reads
     * them from the sequence, and reparse clears the flag.
     */
    private boolean parsed;
    
    /**
     * Creates a new MessageImprint Sequence.
     * @param hashAlgorithm
     * @param hashedMessage 
     */
    public MessageImprint(AlgorithmIdentifier hashAlgorithm, 
                OctetString hashedMessage) {
        sequence = new Sequence(true);
        this.hashAlgorithm = hashAlgorithm;
        this.hashedMessage = hashedMessage;
        // Order matters: reparse reads element 0 as the algorithm identifier and element 1 as the
        // octet string.
        sequence.addElement(this.hashAlgorithm);
        sequence.addElement(this.hashedMessage);
        parsed = false;
    }
    
    /**
     * Parses a MessageImprint object out of a Sequence.
     * @param asn1Seq The ASN.1 structure of the MessageImprint.
     */
    public MessageImprint(Sequence asn1Seq) {
        // Fields stay null here. A malformed sequence only surfaces as ParseException or
        // ClassCastException on the first getter call.
        this.sequence = asn1Seq;
        parsed = true;
    }
    
    /**
     * Computes the message hash value with the algorithm denoted in the message 
     * imprint.
     * @param content
     * @return
     * @throws java.text.ParseException
     * @throws welroren.secsignersigg.DetailedParseException
     */
    public byte[] computeHash(byte[] content) 
            throws ParseException, DetailedParseException {
        // The digest algorithm comes from this imprint, not from the caller, so the result can be
        // compared directly with getHashedMessage.
        HashAlgorithm od = DigestFactory.forOid(getHashAlgorithm().getAlgorithm());
        od.update(content);
        return od.doFinal();
    }
    
    /**
     * Verifies the hash algorithm identifier of the message imprint.
     * @param start
     * @param end
     * @param certEntries 
     * @throws welroren.secsignersigg.VerificationException 
     * @throws java.text.ParseException 
     * @throws welroren.secsignersigg.DetailedParseException 
     */
    public void verify(Date start, Date end, List<CertEntry> certEntries) 
            throws VerificationException, ParseException, DetailedParseException {
        DigestFactory.forOid(getHashAlgorithm().getAlgorithm()).checkAgainstDates(start, end, -1, -1, 
                true, certEntries);
    }
       
    /**
     * Reparses the sequence of the message imprint.
     * @throws java.text.ParseException 
     */
    public void reparse() throws ParseException {
        // Expects the layout the other constructor builds: element 0 a Sequence, element 1 an
        // OctetString. Any other type throws ClassCastException.
        this.hashAlgorithm = new AlgorithmIdentifier((Sequence) sequence.getElement(0));
        this.hashedMessage = (OctetString) sequence.getElement(1);
        // Cleared so later getters reuse the extracted fields instead of parsing again.
        parsed = false;
    }
    
    /**
     * Returns the used hash algorithm.
     * @return 
     * @throws java.text.ParseException 
     */
    public AlgorithmIdentifier getHashAlgorithm() throws ParseException {
        if (parsed)
            reparse();
        return hashAlgorithm;
    }
    
    /**
     * Returns the hash message (raw - not as octet string).
     * @return 
     * @throws java.text.ParseException
     */
    public byte[] getHashedMessage() throws ParseException {
        if (parsed)
            reparse();
        try {
            return hashedMessage.getValue();
        } catch (IOException exc) {
            // No byte position is known here, so the error offset is 0.
            throw new ParseException(
                    "Could not extract the byte value of the hashed message: " +
                    exc.getMessage(), 0);
        }
    }

    @Override
    public byte[] getContent() {
        return sequence.getContent();
    }

    @Override
    public void encodeTo(OutputStream os) throws IOException {
        sequence.encodeTo(os);
    }

    @Override
    public long getContentLength() {
        return sequence.getContentLength();
    }

    @Override
    public long getEncodedLength() {
        return sequence.getEncodedLength();
    }

    @Override
    public String toIndentedString(String indent, boolean firstIndent) throws ParseException {
        String indent2 = indent + "    ";
        StringBuilder sb = new StringBuilder();
        if (firstIndent)
            sb.append(indent);
        sb.append("{\n");
        sb.append(indent2 + "hashAlgorithm =\n");
        // Going through the getters rather than the fields forces the lazy parse before printing.
        sb.append(getHashAlgorithm().toIndentedString(indent2, true) + 
                '\n');
        sb.append(indent2 + "hashedMessage = " + 
                HexUtil.toHex(getHashedMessage()) + '\n');

        sb.append(indent);
        sb.append("}");
        return sb.toString();
    }
}
