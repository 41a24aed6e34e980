/*
 * Reads and writes a DER-encoded timestamp request. One path parses a request: it checks the
 * version and the message imprint strictly, but records a hash, policy or extension problem in
 * flags instead of throwing. The other path builds a request from a hash, an algorithm OID and an
 * optional nonce. Both paths use checkHashLength to check the hash against the OID. Every encoding
 * method hands off to requestSequence, so a parsed request encodes exactly as it was read.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * The mapping of a timestamp server's request in ASN.1.
 *
 * <p>The request contains the hash of the data to be timestamped.
 *
 */  public class TimeStampRequest extends Asn1Object implements AsnMarker {

    /**
     * Wraps the bytes in a stream so all parsing and checking runs through the stream constructor.
     */
    public TimeStampRequest(byte[] b) throws ParseException {
        this(new ByteArrayInputStream(b));
    }

    /**
     * Parse a time stamp request.
     *
     *  @param is The input stream the request is read from.
     *
     *  @throws ParseException If the request is not a valid
     *   timestamp request.
     */
    public TimeStampRequest(InputStream is) throws ParseException {

        Asn1Object readObject;
        try {
            readObject = DerParser.readDerObject(is);
        }
        catch (Exception e) {
            throw new ParseException("DER encoding of this timestamp " +
                "request cannot be parsed: " + e, 0);
        }

        // A null result from the reader also fails here, because instanceof is false for null.
        if (!(readObject instanceof Sequence)) {
            throw new ParseException("timestamp request " +
                "must be sequence. " + readObject, 0);
        }
        requestSequence = (Sequence) readObject;

        // ri walks requestSequence in order; version and imprint are required, so fewer than two
        // elements is rejected before any element is read.
        int ri = 0;
        int requestCount = requestSequence.size();
        if (2 > requestCount) {
            throw new ParseException("timestamp request " +
                "has to few fields. " + requestSequence, 0);
        }

        readObject = requestSequence.getElement(ri++);
        if (!(readObject instanceof AsnInteger)) {
            throw new ParseException("timestamp version must " +
                "be integer. " + requestSequence, 0);
        }
        int tspVersion = ((AsnInteger) readObject).
            toBigInteger().intValue();
        if (1 != tspVersion) {
            throw new ParseException("timestamp version must " +
                "be 1, not " + tspVersion, 0);
        }

        readObject = requestSequence.getElement(ri++);
        if (!(readObject instanceof Sequence)) {
        throw new ParseException("timestamp msg imprint " +
                "must be sequence. " + requestSequence, 0);
        }
        messageImprint = (Sequence) readObject;
        // The imprint needs an algorithm identifier and a hash; elements after the second are not
        // read.
        if (2 > messageImprint.size()) {
            throw new ParseException("timestamp message imprint " +
                "has wrong number of fields. " + requestSequence, 0);
        }

        readObject = messageImprint.getElement(0);
        if (!(readObject instanceof Sequence)) {
            throw new ParseException("timestamp hash algorithm " +
                "must be sequence. " + requestSequence, 0);
        }
        // Only the algorithm OID is kept; the algorithm parameters are not checked.
        hashAlgorithm = (new AlgorithmIdentifier
            ((Sequence) readObject)).getAlgorithm();

        readObject = messageImprint.getElement(1);
        if (!(readObject instanceof OctetString)) {
            throw new ParseException("timestamp hashed msg must be " +
                "OCTET STRING. " + requestSequence, 0);
        }
        try {
            hash = readObject.getContent();
        }
        catch (IOException e) {
            Logger.logException(e);
            throw new ParseException("Can't get tspReqHash", 0);
        }

        // A wrong length or an unknown OID does not stop parsing, unlike the structural errors
        // above. It sets hashMismatch and keeps the message, so the caller can still read the
        // request and reject it through isValid and getStatusMessage.
        try {
            checkHashLength(hash, hashAlgorithm);
        }
        catch (Exception e) {
            hashMismatch = true;
            statusMessage = e.getMessage();
        }

        // Optional fields: policy, nonce, certReq and extensions.
        while (ri < requestCount) {

            // Each optional element is classified by its ASN.1 type alone, not by its position,
            // and other types are skipped. statusMessage keeps only the last problem: a hash
            // mismatch followed by an OID element ends as "Policy not accepted". A second INTEGER
            // overwrites the nonce.
            readObject = requestSequence.getElement(ri++);
            if (readObject instanceof ObjectIdentifier) {
                policyRejected = true;
                statusMessage = "Policy not accepted";
            }
            else if (readObject instanceof AsnInteger) {
                nonce = ((AsnInteger) readObject).toBigInteger();
            }
            else if (readObject instanceof AsnBoolean) {
                certReq = ((AsnBoolean) readObject).getValue();
            }
            else if (readObject instanceof DERTaggedObject) {
                extensionRejected = true;
                statusMessage = "Extension not accepted";
            }
        }
    }

    /**
     * Get the hash value in this timestamp request.
     *
     * @return The hash this timestamp request refers to.
     */
    public byte[] getHash() {
        return hash;
    }

    /**
     * Is the request a valid one ?
     *
     *  @return 'true' if no problems have been detected.
     */
    public boolean isValid() {
        // The flags are only ever set by the parsing constructor, so a request built from a hash
        // always reports valid; that constructor throws instead.
        return (!hashMismatch && !policyRejected && !extensionRejected);
    }

    public boolean isHashMismatch() {
        return hashMismatch;
    }

    public boolean isPolicyRejected() {
        return policyRejected;
    }

    public BigInteger getNonce() {
        return nonce;
    }

    public boolean isExtensionRejected() {
        return extensionRejected;
    }

    public String getStatusMessage() {
        return statusMessage;
    }



    /**
     * Create a timestamp request for a given hash.
     *
     * @param hash Hash value to build the request for.
     * @param hashAlgorithmOid OID of the hash algorithm.
     * @param nonce The optional nonce.
     * @throws ParseException If the hash does not match the given hash algorithm.
     */
    public TimeStampRequest(byte[] hash, ObjectIdentifier hashAlgorithmOid,
        BigInteger nonce) throws ParseException {

        // The length is checked first, so a bad hash throws before any ASN.1 is built.
        checkHashLength(hash, hashAlgorithmOid);
        this.hash = hash;

        // Elements are added as version 1, imprint, optional nonce and then certReq. The parsing
        // constructor reads the first two in this position and accepts the rest by type.
        requestSequence = new Sequence(true);
        requestSequence.addElement(new AsnInteger(BigInteger.valueOf(1)));
        messageImprint = new Sequence(true);
        // The algorithm identifier carries an explicit NULL as its parameters.
        messageImprint.addElement(new AlgorithmIdentifier(hashAlgorithmOid,
            AsnNull.INSTANCE));
        messageImprint.addElement(new OctetString(hash));
        requestSequence.addElement(messageImprint);

        // Without a nonce, no INTEGER is added and getNonce returns null.
        if (null != nonce) {
            this.nonce = nonce;
            requestSequence.addElement(new AsnInteger(nonce));
        }

        // Every built request asks for the signer certificate.
        requestSequence.addElement(AsnBoolean.valueOf(true));
        certReq = true;
    }

    /**
     * Maps each known OID to the digest length it requires, in bytes, and throws for any other
     * OID. For example, OID_1_3_14_3_2_26 requires 0x14, which is 20 bytes. A 32-byte hash then
     * fails with "TSP request hash is 32 bytes long. Mismatch with required 20 bytes length for
     * OID" followed by the dotted OID.
     */
    private static void checkHashLength(byte[] hash, ObjectIdentifier oid)
        throws ParseException {

        int hashLength;
        if (oid.matchesDer(ObjectIdentifier.OID_1_3_14_3_2_26)) {
            hashLength = 0x14;
        }
        else if (oid.matchesDer(ObjectIdentifier.OID_1_2_840_113549_2_5)) {
            hashLength = 0x10;
        }
        else if (oid.matchesDer(ObjectIdentifier.OID_1_3_36_3_2_1)) {
            hashLength = 0x14;
        }
        else if (oid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_1)) {
            hashLength = 0x20;
        }
        else if (oid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_2)) {
            hashLength = 0x30;
        }
        else if (oid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_4)) {
            hashLength = 28;
        }
        else if (oid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_3)) {
            hashLength = 0x40;
        }
        else if (oid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_8)) {
            hashLength = 32;
        }
        else if (oid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_9)) {
            hashLength = 48;
        }
        else if (oid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_7)) {
            hashLength = 28;
        }
        else if (oid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_10)) {
            hashLength = 64;
        }
        else {
            throw new ParseException("Hash algorithm OID " +
                oid.toDotString() + " is unknown.", 0);
        }

        // Only the length is compared here, not the bytes of the hash.
        if (hashLength != hash.length) {
            throw new ParseException("TSP request hash is " +
                hash.length + " bytes long. Mismatch with required " +
                hashLength + " bytes length for OID " + oid.toDotString(), 0);
        }
    }

    // part of Asn1Object

    @Override
    public byte[] getContent() {
        // The content comes from requestSequence, whether it was parsed or built.
        return requestSequence.getContent();
    }
    @Override
    public long getContentLength() {
        return requestSequence.getContentLength();
    }
    @Override
    public long getEncodedLength() {
        return requestSequence.getEncodedLength();
    }
    @Override
    public void encodeTo(OutputStream os) throws IOException {
        requestSequence.encodeTo(os);
    }
    @Override
    public String toIndentedString(String indent, boolean inHex)
        throws ParseException {
        return requestSequence.toIndentedString(indent, inHex);
    }

    // PRIVATE DATA

    private Sequence requestSequence;
    private Sequence messageImprint;
    private ObjectIdentifier hashAlgorithm;
    private byte[] hash;
    private boolean certReq;
    private BigInteger nonce;
    /**
     * Each of the three flags starts false, and only the parsing constructor sets it.
     */
    private boolean hashMismatch;
    private boolean policyRejected;
    private boolean extensionRejected;
    /**
     * Stays null when no problem was found; otherwise it holds the most recently recorded problem.
     */
    private String statusMessage;
}
