package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * A timestamp token used for signing data and returned by a
 *  timestamp server on request by a timestamp client.
 *
 *
 */  public class TimeStampToken extends Asn1Object {

    /**
     * Construct a timestamp token from a DER encoded
     *  stream holding the object.
     *
     *  @param is The stream to read this type of object from.
     *
     *  @throws IOException General parsing error.
     *  @throws ParseException Specific parsing error.
     */
    public TimeStampToken(InputStream is)
        throws IOException, ParseException {

        this(DerParser.readDerObject(is));
    }

    /**
     * Construct a timestamp token from a decoded
     *  DER object.
     *
     *  @param obj Any DER object.
     *
     *  @throws ParseException If changeover to a
     *   timestamp token fails.
     */

    public TimeStampToken(Asn1Object obj) throws ParseException {
        try {
            timeStamp = new ArchiveTimestamp((Sequence) obj);
            tokenType = 6;
        }
        catch (Exception e1) {
            try {
                timeStamp = new TimeStampResponse2((Sequence) obj);
                tokenType = 0;
            }
            catch (Exception e2) {
                throw new ParseException(CertificateMessages.getMessage(
                    90000096) +
                    e2.getMessage(), 0);
            }
        }

        initFields();
    }
    /**
     * Construct a timestamp token from a given token.
     * @param token The token.
     * @throws ParseException If the token's data cannot be read.
     */
    public TimeStampToken(ArchiveTimestamp token) throws ParseException {
        timeStamp = token;
        tokenType = 6;
        initFields();
    }

    private final void initFields() throws ParseException {

        switch (tokenType) {

            case 0:
                signingTime = ((TimeStampResponse2)
                    timeStamp).getTime();
                imprintHash = ((TimeStampResponse2)
                    timeStamp).getTstInfo().getHashedMessage();
                signerCertificate = ((TimeStampResponse2)
                    timeStamp).getSignerCertificate();
                certificates = ((TimeStampResponse2)
                    timeStamp).getCertificates();
                hashAlgorithm = ((TimeStampResponse2)
                    timeStamp).getDigestAlgorithm();
                signatureAlgorithm = ((TimeStampResponse2)
                    timeStamp).getSignatureAlgorithm();
                attributes = ((TimeStampResponse2)
                    timeStamp).getCrls();
                break;

            case 6:

                TstInfo tstInfo = ((ArchiveTimestamp)
                    timeStamp).getTstInfo();
                signingTime = (tstInfo == null ? null : tstInfo.getGenTime());
                imprintHash = ((ArchiveTimestamp)
                    timeStamp).getTstInfo().getMessageImprint().getHashedMessage();

                signerCertificate = ((ArchiveTimestamp)
                    timeStamp).getCertificate();
                certificates =
                    ((SignatureContainer) timeStamp).getCertificates(0);
                hashAlgorithm = ((ArchiveTimestamp)
                    timeStamp).getSingleSignerInfo().getDigestAlgorithm();
                signatureAlgorithm = ((ArchiveTimestamp)
                    timeStamp).getSingleSignerInfo().getDigestEncryptionAlgorithm();
                attributes = ((SignatureContainer)
                    timeStamp).getValidityPeriod(0);
                break;

            default:
                throw new ParseException(CertificateMessages.
                    getMessage(90000096), 0);
        }
    }

    /**
     * Get the type of the timestamp token.
     *  The token is either a timestamp response or a timestamp token,
     *  the latter is reported as 0.
     */
    public int getTokenType() {
        return ((tokenType == 6 ? 0 : tokenType));
    }

    public X509Cert getSignerCertificate() {
        return signerCertificate;
    }

    /**
     * Get the time the timestamp reflects.
     *
     * @return The signingTime/attribute, if present, or the timeStamp present in the timestamp token or null.
     */
    public Date getSigningTime() {
        return signingTime;
    }

    public byte[] getImprintHash() {
        return imprintHash;
    }

    public DateRange getAttributes() {
        return attributes;
    }

    /**
     * Get the algorithm identifier of the hash algorithm
     *  used to produce the hash of the timestamped
     *  document.
     *
     * @return The algorithm identifier of the hash algorithm.
     */
    public AlgorithmIdentifier getHashAlgorithm() {
        return hashAlgorithm;
    }

    @Override
    public void encodeTo(OutputStream os) throws IOException {
        timeStamp.encodeTo(os);
    }

    @Override
    public byte[] getEncoded() {
        return timeStamp.getEncoded();
    }
    @Override
    public long getEncodedLength() {
        return timeStamp.getEncodedLength();
    }

    @Override
    public byte[] getContent() throws IOException {
        return timeStamp.getContent();
    }
    @Override
    public long getContentLength() {
        return timeStamp.getContentLength();
    }


    /**
     * Verify the timestamp token as signed and not tampered with.
     *
     *  <p>It is checked whether the signed hash of the timestamp token
     *  matches the given data or hash and whether the timestamp token
     *  is signed by a timestamp server that is accepted by the given
     *  certificate validator.
     *
     * @param timeStampedData The data timestamped. If not null a hash is
     *   computed on it with the algorithm identified in the timestamp.
     * @param timeStampedDataHash The pre-calculated hash of the data timestamped.
     *   This must be null if timeStampedData is given.
     * @param validationDate The date used for verifying certificate or signature
     *   validity. If null, the current date is used.
     * @param certValidator The certificate validator for verifying the
     *   signer's certificate.
     * @param messages A List return for validation messages. Can be null.
     * @param details A List return for detailed info. Can be null.
     * @param certList A list of all certificates validated. Can be null.
     * @param entries A List return for status entries. Can be null.
     * @param toleranceSeconds Time discrepancy in sec. ignored when checking the
     *   signer's timestamp. For zero (default) check is strict.
     * @param requireFullMatch Selects which status code is recorded in entries
     *   for a matching hash.
     * @param downgradeIssues If true, an exception while checking the timestamp's
     *   message imprint makes the verification fail; if false, such an exception
     *   does not fail it. An exception while checking the signature always makes
     *   the verification fail.
     *
     *  @return true if verification was successful.
     *
     *  @throws IOException Something wrong in checking the
     *   hash.
     *  @throws ParseException Serious error decoding the timestamp
     *   token to be verified.
     */
    public boolean verify(byte[] timeStampedData, byte[] timeStampedDataHash,
                          Date validationDate, CertificateChainValidator certValidator,
                          List<String> messages, List<String> details, List<CertificateBase> certList,
                          List<CertEntry> entries, long toleranceSeconds,
                          boolean requireFullMatch, boolean downgradeIssues)
        throws IOException, ParseException {

        if ((null == timeStampedData) == (null == timeStampedDataHash)) {
            throw new ParseException("Exactly one of timeStampedData or " +
                    "timeStampedDataHash must be set.", 0);
        }

        if (null == signingTime) {
            throw new ParseException("Signing time for TimeStamp is unknown.", 0);
        }

        Date checkDate = (validationDate == null ? new Date() : validationDate);

        if (signingTime.getTime() > (checkDate.getTime() + (toleranceSeconds * 1000))) {
            throw new IOException("Check date " + checkDate + " predates signing time " +
                    signingTime + (toleranceSeconds > 0  ? " [tolerance: " + toleranceSeconds + "s]." : "."));
        }


        switch (tokenType) {

            case 6:
                return verifyToken((ArchiveTimestamp) timeStamp,
                        timeStampedData, timeStampedDataHash, validationDate, certValidator,
                        messages, details, certList, entries, requireFullMatch, downgradeIssues);

            case 0:

                TimeStampResponse2 tsr = (TimeStampResponse2) timeStamp;
                int status = tsr.getStatusCode();
                if (null != messages) {
                    messages.add("Timestamp status: " + tsr.getStatusString());
                }
                if (null != details) {
                    details.add(tsr.toString());
                }
                if (0 == status || 1 == status) {
                    return verifyToken(tsr.getTimeStampToken(),
                            timeStampedData, timeStampedDataHash, validationDate, certValidator,
                            messages, details, certList, entries, requireFullMatch, downgradeIssues);
                }
                return false;

            default:
                throw new ParseException("verify: " +
                    "timestamp cannot be parsed or is not supported.", 0);
        }
    }

    private final boolean verifyToken(ArchiveTimestamp tsToken,
                                      byte[] timeStampedData, byte[] timeStampedDataHash,
                                      Date validationDate, CertificateChainValidator validator,
                                      List<String> messages, List<String> details, List<CertificateBase> certList,
                                      List<CertEntry> entries, boolean requireFullMatch, boolean downgradeIssues)
            throws ParseException {

        boolean signatureIsOK = false;
        String signatureError = null;

        // 1. Check the signature.
        try {
            signatureIsOK = tsToken.verifySignature(validationDate, entries);
        } catch (VerificationException ve) {

            Logger.logInfo(CertificateMessages.getMessage(90000074) + ve.getMessage());

            signatureIsOK = false;
            signatureError = ": " + ve.getMessage();
        }

        // 2. Check the signer certificate.
        signerCertificate = tsToken.getCertificate();
        if (null != messages) {

            String dsc = CertificateMessages.getMessage(signatureIsOK ?
                90000076 : 90000077);
            dsc += CertificateMessages.getMessage(90000078) + signerCertificate.getSubject().
                toDisplayString() + CertificateMessages.getMessage(90000079);

            if (null != signatureError) {
                dsc += signatureError;
            }
            messages.add(dsc);
        }

        if (null != details) {
            details.add(timeStamp.toString());
        }

        signingTime = tsToken.getTstInfo().getGenTime();

        if (null != entries) {
            entries.add(new CertEntry(1003, signingTime));
        }

		// 3. validate the signer's certificate
        DistinguishedName signerDN = signerCertificate.getSubject();
        String signerName = signerDN.toDisplayString();
        AuthorityKeyIdentifier keyId = null;

        try {
            /*
             *  get the signer's key identifier for looking up
             *  candidate certificates at the validator
             */

            CertificateExtension[] ext = signerCertificate.
                getExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.KEY_USAGE));

            if (null != ext && (1 == ext.length)) {

                KeyIdentifierExtension extension =
                    (KeyIdentifierExtension) ext[0];
                keyId = new AuthorityKeyIdentifier(extension.getKeyIdentifier(), null, null);
            }
        }
        catch (Exception e) {
            Logger.logWarning("Failed to have the certificate chain validator look up the TSS signing certificate: " + e.getMessage());
            Logger.logException(e);
        }

        for (X509Cert cert : validator.findCandidateCertificates(signerDN, keyId)) try {

            if (java.util.Arrays.equals(cert.getEncoded(),
                    signerCertificate.getEncoded())) {

                signerCertificate = cert;
                Logger.logTrace("The timestamp signer's certificate '" +
                    signerName + "' is known as a trust anchor.");
                break;
            }
        }
        catch (Exception e) {
            Logger.logWarning("Could not compare the TSS signing certificate to a similar certificate from the chain validator: " + e.getMessage());
            Logger.logException(e);
        }

        // Add the timestamp's certificate chain cert to the validator's list.
        validator.addCaCerts(tsToken.getCertificates(0));

        if (1 != validator.validate(signerCertificate, getSigningTime(),
            messages, details, certList, entries, true, true, false, false)) {
            Logger.logWarning("Timestamp signer's certificate could not be validated: " + signerCertificate);
            signatureIsOK = false;
        }
        if (signatureIsOK) {
            Logger.logTrace("Timestamp's signature and the signature certificate are OK.");
        }

        // ensure proper settings: timestamping bit-flag set!
        CertificateExtension[] allowedUses = signerCertificate.getExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.SUBJECT_INFO_ACCESS));
        boolean allowedUse = false;
        if (null != allowedUses) {
            if (1 != allowedUses.length) {
                if (null != messages) {
                    messages.add("Certificate of the signer of the timestamp contains several extKeyUsage extensions.\n");
                }
                if (null != details) {
                    details.add(signerCertificate.toString());
                }
                signatureIsOK = false;
            }
            else {
                allowedUse = ((ExtendedKeyUsageExtension) allowedUses[0]).isTimeStamping();
            }
        }

        if (!allowedUse) {
            signatureIsOK = false;
            if (null != entries) {
                entries.add(new CertEntry(6037));
            }
            if (null != messages) {
                messages.add("Certificate of the signer of the timestamp is not allowed to sign timestamps.\n");
            }
            if (null != details) {
                details.add(signerCertificate.toString());
            }
        }

        final MessageImprint mi = tsToken.getTstInfo().getMessageImprint();

		// Verify imprint hash
        String hashError = null;
		try {
            mi.verify(validationDate,
                    signingTime, entries);
        }
        catch (VerificationException ve) {
            signatureIsOK = signatureIsOK && !downgradeIssues;
            hashError = ve.getMessage();
        }

        /*
         * If "timeStampedData" is given, its hash is compared with the hash
         * in the timestamp, else the given hash is compared directly.
         */
        final byte[] hashToMatch = (null != timeStampedData ?
            mi.computeHash(timeStampedData) : timeStampedDataHash);
        hashOnlyMatch = false;

        byte[] imprint = mi.getHashedMessage();
        Logger.logTrace("The message imprint signed by the timestamp is  " + HexUtil.toHex(imprint));
        Logger.logTrace("The newly computed hash of the data to check is " + HexUtil.toHex(hashToMatch));
		boolean imprintIsOK = java.util.Arrays.equals(imprint, hashToMatch);
        if (!imprintIsOK && null != timeStampedDataHash) {

            // As a final fall-back, check the hash of that hash.
            imprintIsOK = java.util.Arrays.equals(imprint,
                mi.computeHash(timeStampedDataHash));

            hashOnlyMatch = imprintIsOK;
        }

        if (!imprintIsOK) {
            signatureIsOK = false;
        }

        if (null != messages) {

            String dsc = (CertificateMessages.getMessage(90000092) +
                (imprintIsOK ? "" : (
                    CertificateMessages.getMessage(10270006) + ' ')));

            if (hashOnlyMatch) {
                dsc += CertificateMessages.getMessage(90000093);
            }
            else if (null != timeStampedDataHash) {
                dsc += CertificateMessages.getMessage(90000094);
            }
            else {
                dsc += CertificateMessages.getMessage(90000095);
            }

            if (null != hashError) {
                dsc += CertificateMessages.getMessage(90000075) + hashError;
            }

            messages.add(dsc);
        }

        if (null != details) {
            details.add(mi.toString());
        }

        if (null != entries) {
            entries.add(new CertEntry(imprintIsOK ? (requireFullMatch ?
                42 :
                33) :
                6012));
        }

        return signatureIsOK;
    }

    /**
     * Verify the timestamp token as signed and not tampered with.
     *
     * <p>This method provides a fallback verification of a mere hash.
     * 
     * @param hash Hash value of the hashed document.
     *
     *  @return 'true' if verification was successful.
     *
     *  @throws ParseException Serious error.
     */

    public boolean verifyHash(byte[] hash) throws ParseException {
        if (timeStamp instanceof ArchiveTimestamp) {
            MessageImprint mi = ((ArchiveTimestamp) timeStamp).
                getTstInfo().getMessageImprint();

            byte[] imprint = mi.getHashedMessage();

            boolean result = java.util.Arrays.equals(imprint, hash);
            if (!result) {
                // Do final fall-back to check the hash of the given hash (presig hash) here, too.
                result = java.util.Arrays.equals(imprint,
                    mi.computeHash(hash));
            }
            return result;
        }

        throw new ParseException("Hash only check only supported " +
            "for TimeStampToken.", 0);
    }

    /**
     * Get the algorithm identifier of the hash signed by this timestamp.
     *
     *  @return The algorithm identifier of the signed hash.
     */
    public AlgorithmIdentifier getDigestAlgorithm()
        throws ParseException {

        if ((null != timeStamp) &&
            (timeStamp instanceof ArchiveTimestamp)) {

            MessageImprint mi =
                ((ArchiveTimestamp) timeStamp).getTstInfo().getMessageImprint();
            if (null != mi) {
                return (mi.getHashAlgorithm());
            }
        }

        throw new ParseException((null != timeStamp ?
            "cannot extract algorithm identifier " +
                "for signed hash from timeStamp." : "timeStamp is 'null'."), 0);
    }


    /**
     * Get the encoded items carried by this timestamp, depending on its type.
     * @return The encoded items.
     * @throws ParseException If the timestamp type is not supported.
     */
    public byte[][] getCertificateBytes() throws ParseException {
        switch (tokenType) {

            case 0:
                return ((TimeStampResponse2) timeStamp).getOcspResponses();

            case 6:
                return ((SignatureContainer) timeStamp).getCertificateBytes(0);

            default:
                throw new ParseException(CertificateMessages.
                    getMessage(90000096), 0);
        }
    }
    /**
     * Print a short info on this timestamp.
     * @return A short info on this timestamp.
     */
    @Override
    public String toString() {
        try {
            return toIndentedString("", false);
        }
        catch (ParseException pe) {
            return "Cannot parse this " + getClass().getName();
        }
    }

    /**
     * Create an indented string.
     * @param indent The indent string.
     * @param inHex If 'true', the first line is indented as well.
     * @return The indented string.
     * @throws ParseException Parse error.
     */
    @Override
    public String toIndentedString(String indent, boolean inHex)
        throws ParseException {
        return timeStamp.toIndentedString(indent, inHex);
    }

    // PRIVATE DATA

    private Asn1Object timeStamp;
    private int tokenType;
    private X509Cert signerCertificate;
    private X509Cert[] certificates;
    private DateRange attributes;
    private byte[] imprintHash;
    private boolean hashOnlyMatch;
    private Date signingTime;
    private AlgorithmIdentifier hashAlgorithm;
    private AlgorithmIdentifier signatureAlgorithm;
}
