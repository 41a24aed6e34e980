package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;

/**
 * The mapping of the signed data piece of a timestamp response
 *  in ASN.1.
 *
 *  <p>It has the following data:
 *  <pre>
 *
 *          TSTInfo : : =  SEQUENCE  {
 *              version     INTEGER,
 *              policy      OBJECT IDENTIFIER,
 *              messageImprint MessageImprint,
 *              serialNumber INTEGER,
 *              genTime GeneralizedTime,
 *              accuracy Accuracy OPTIONAL,
 *              ordering BOOLEAN DEFAULT FALSE,
 *              nonce INTEGER OPTIONAL,
 *              tsa [0] GeneralName  OPTIONAL,
 *              extensions [1] IMPLICIT Extensions OPTIONAL
 *          }
 *  </pre>
 */  public class TstInfo extends Asn1Object implements AsnMarker {

    /**
     * Construct a new timestamp info from the given data.
     *
     *  @param time the time to place into the timestamp.
     *  @param policy ObjectIdentifier of the TSA policy.
     *  @param hashAlgorithm Algorithm identifier of the
     *   digest algorithm used for the imprintHash.
     *  @param imprintHash Hash of the timestamped data.
     *  @param serial Unique ID for the timestamp.
     *  @param accuracySeconds the accuracy of the time.
     *  @param nonce The optional nonce.
     *  @throws java.text.ParseException If the timestamp cannot be produced.
     */
    public TstInfo(Date time, ObjectIdentifier policy,
        AlgorithmIdentifier hashAlgorithm, byte[] imprintHash,
        BigInteger serial, int accuracySeconds, BigInteger nonce)
        throws ParseException {
        // Elements are added in the fixed TSTInfo order. parse() relies on positions 0 to 4 being
        // version, policy, imprint, serial and time.
        super();

        content = new Sequence(true);

        // Version
        version = 1;
        content.addElement(new AsnInteger(BigInteger.valueOf(version)));

        // Policy ID
        this.policy = policy;
        content.addElement(policy);

        // Message Imprint
        messageImprint = new MessageImprint(hashAlgorithm,
            new OctetString(imprintHash));
        content.addElement(messageImprint);

        // Serial Number
        serialNumber = serial;
        content.addElement(new AsnInteger(serial));

        // Time
        genTime = time;
        // The flag passed here selects the AsnTime encoding, which is fixed for every TSTInfo
        // built by this constructor.
        content.addElement(new AsnTime(time, true));

        // Accuracy, if given
        if (0 < accuracySeconds) {
            accuracy = new TimeStampAccuracy(accuracySeconds, 0, 0);
            content.addElement(accuracy);
        }

        // Nonce
        if (null != (this.nonce = nonce)) {
            content.addElement(new AsnInteger(nonce));
        }
    }

    public TstInfo(byte[] encodedTstInfo) throws ParseException {

        // Only a top-level Sequence is accepted. Field checks inside the sequence are left to
        // parse().
        Asn1Object tstInfoObj = DerParser.parseDer(encodedTstInfo);
        if (!(tstInfoObj instanceof Sequence)) {
            throw new ParseException("Invalid TSTInfo class: " +
                tstInfoObj.getClass().getName(), 0);
        }

        content = (Sequence) tstInfoObj;
        parse();
    }

    /**
     * The mandatory fields are read by position and cast without type checks. The optional fields
     * after index 4 are recognised by type, and a repeated field overwrites the earlier one.
     */
    public void parse() throws ParseException {

        // 1. get the version (currently 1)
        version = ((AsnInteger) content.getElement(0)).
            toBigInteger().intValue();
        if (version != 1) {
            throw new ParseException("TSTInfo version " + version +
                " not supported.", 0);
        }

        // 2. get the policy
        Asn1Object policyObject = content.getElement(1);
        // The policy is accepted either as a bare OID or as a sequence whose first element is the
        // OID.
        if (policyObject instanceof ObjectIdentifier) {
            policy = (ObjectIdentifier) policyObject;
        }
        else {
            policy = (ObjectIdentifier)
                ((Sequence) policyObject).getElement(0);
        }

        // 3. get the message imprint
        messageImprint = new MessageImprint((Sequence)
            (content.getElement(2)));

        // 4. Get the serial number.
        serialNumber = ((AsnInteger) content.getElement(3)).toBigInteger();

        // 5. Get the generation time.
        genTime = ((AsnTime) content.getElement(4)).getDate();

        // Set defaults
        ordering = false;

        // Process remaining elements
        for (int idx = 5; idx < content.size(); ++idx) {

            Asn1Object obj = content.getElement(idx);

            if (obj instanceof Sequence) {
                accuracy = new TimeStampAccuracy((Sequence) obj);
            }
            else if (obj instanceof AsnBoolean) {
                ordering = ((AsnBoolean) obj).getValue();
            }
            else if (obj instanceof AsnInteger) {
                nonce = ((AsnInteger) obj).toBigInteger();
            }
            else {
                DERTaggedObject taggedObject = (DERTaggedObject) obj;
                int tag = taggedObject.getTagNumber();

                switch (tag) {

                    case 0:
                        // The tsa name is explicitly tagged, so the inner object is unwrapped
                        // before it is read as a GeneralName.
                        obj = taggedObject.asExplicit();

                        timeStampAuthority = new GeneralName((DERTaggedObject) obj);
                        break;
                    // extensions are implicitly tagged, so the content is reinterpreted as a
                    // SEQUENCE of extension sequences.
                    case 1:
                        // 16 is the ASN.1 SEQUENCE tag
                        Sequence sequence = (Sequence) taggedObject.asImplicit(16);
                        for (int i = 0; i < sequence.size(); i++) {
                            Sequence extension = (Sequence) sequence.getElement(i);
                            try {
                                CertificateExtension certExt = CertificateExtension.decodeExtension(extension);    // throws IOException
                                // Extensions are appended to the existing list, so parsing again
                                // on the same instance adds them a second time.
                                this.extensions.add(certExt);
                            }
                            catch (IOException ioe) {
                                // The error offset is the index of the extension that could not be
                                // decoded, not a byte position.
                                throw new ParseException("Cannot parse TSTInfo extension:  " +
                                    ioe.getMessage(), i);
                            }
                        }
                        break;
                    default:
                        throw new ParseException("Unknown TSTInfo tag: " + tag, 0);
                }
            }
        }
    }


    /**
     * Get the policy this time stamp adheres to.
     *
     * @return TSA Policy.
     */
    public ObjectIdentifier getPolicy() {
        return policy;
    }

    /**
     * Get the message hash.
     *
     * @return The message imprint.
     */
    public MessageImprint getMessageImprint() {
        return messageImprint;
    }

    /**
     * Get the serial number of the timestamp.
     *
     * @return The serial number of the timestamp.
     */
    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    public Date getGenTime() {
        return genTime;
    }

    public TimeStampAccuracy getAccuracy() {
        return accuracy;
    }

    /**
     * Is the timestamp sorted by time ?
     *
     * @return 'true' if ordering was requested.
     */
    public boolean isOrdering() {
        return ordering;
    }

    public BigInteger getNonce() {
        return nonce;
    }

    // ASN.1 ENCODER/DECODER EXTENSION

    /**
     * Get the encoded stream value from this object.
     *
     * @return The encoded stream value.
     */
    @Override
    public byte[] getContent() {
        return content.getContent();
    }

    @Override
    public void encodeTo(OutputStream os) throws IOException {
        content.encodeTo(os);
    }

    @Override
    public long getContentLength() {
        return content.getContentLength();
    }
    @Override
    public long getEncodedLength() {
        return content.getEncodedLength();
    }

    /**
     * Get a string representation of this object suitable for printing purposes.
     *
     * @param indent The indent string.
     * @param inHex If 'true', the first line is indented as well.
     * @return The indented string.
     * @throws ParseException If this object cannot be parsed.
     */
    @Override
    public String toIndentedString(String indent, boolean inHex)
        throws ParseException {

        String subIndent = indent + "    ";
        String longIndent = subIndent + "    ";

        StringBuilder sb = new StringBuilder();

        if (inHex) {
            sb.append(indent);
        }
        sb.append("{\n");

        sb.append(subIndent + "version = " + version + '\n');

        // getPolicy(), getMessageImprint(), getSerialNumber() and getGenTime() are dereferenced
        // without null checks. accuracy, nonce, tsa and extensions are printed only when present.
        sb.append(subIndent + "policy = " + getPolicy().toString() + '\n');

        sb.append(subIndent + "messageImprint =\n");
        sb.append(getMessageImprint().toIndentedString(subIndent, true)
            + '\n');

        sb.append(subIndent + "serialNumber = " +
            getSerialNumber() + '\n');

        sb.append(subIndent + "generation time = " +
            getGenTime().toString() + '\n');

        if (getAccuracy() != null) {
            sb.append(subIndent + "accuracy = \n");
            sb.append(getAccuracy().toIndentedString(subIndent, true) + '\n');
        }

        sb.append(subIndent + "ordering = " + AsnBoolean.valueOf(isOrdering()) + '\n');

        if (getNonce() != null) {
            sb.append(subIndent + "nonce = " + getNonce().toString() + '\n');
        }

        if (timeStampAuthority != null) {
            sb.append(subIndent + "time stamp authority =\n");
            sb.append(timeStampAuthority.toIndentedString(longIndent, true) + '\n');
        }

        if (!extensions.isEmpty()) {

            sb.append(subIndent + "extensions =\n");
            sb.append(subIndent + "{\n");
            for (CertificateExtension extension : extensions) {
                sb.append(extension.getOid().toIndentedString(longIndent, true));
                sb.append(" = ");
                sb.append(extension.toIndentedString(longIndent, false) + '\n');
            }
            sb.append(subIndent + "}\n");
        }

        sb.append(indent + "}");

        return sb.toString();
    }

    // PRIVATE DATA

    private Sequence content;
    private int version;
    private ObjectIdentifier policy;
    private MessageImprint messageImprint;
    private BigInteger serialNumber;
    private Date genTime;
    private TimeStampAccuracy accuracy;
    private boolean ordering;
    private BigInteger nonce;
    private GeneralName timeStampAuthority;
    private Collection<CertificateExtension> extensions = new LinkedList<>();
}
