package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Represents a Digitally Signed Document with an underlying Cryptographic
 * Message Syntax SignedData (CMS) object.
 * 
 */
public class SignedData extends ContentInfo implements SignatureContainer {

    protected CmsSignedData signedData;

    /**
     * Create an empty signed document with the given data to be signed.
     * 
     * @param toBeSigned the bytes as they are going to be signed
     * @param contentType the content type identifying the content type of the
     *          signed data. If <code>null</code>, the default OID
     *          {@link ObjectIdentifier#PKCS7_DATA}is assumed.
     * @throws ParseException if the created structure cannot be parsed.
     */
    public SignedData(byte[] toBeSigned, ObjectIdentifier contentType)
            throws ParseException {
        // The outer content info starts with no content. The [0] tagged CmsSignedData is appended
        // below, and initSignedData then parses it back.
        super(ObjectIdentifier.fromDer(ObjectIdentifier.PKCS7_SIGNED_DATA), null);
        // set data (no data at all will be indicated by null contentValue)
        if (null == contentType) {
            contentType = ObjectIdentifier.fromDer(ObjectIdentifier.PKCS7_DATA);
        }
        ContentInfo contentInfo = new ContentInfo(contentType,
                null != toBeSigned ? new OctetString(toBeSigned) : null);
        AlgorithmIdentifierSequence algorithms = new AlgorithmIdentifierSequence();
        CmsSignedData sd = new CmsSignedData(algorithms, contentInfo);
        contentSequence.addElement(new DERTaggedObject(sd, 0, false));
        initSignedData();
    }

    /**
     * Based upon input stream parse a signed data object ASN.1 object types.
     * 
     * @param in the encoded bytes of the CMS SignedData object
     * @throws IOException on I/O exceptions
     * @throws ParseException on ASN. parsing exceptions
     */
    public SignedData(InputStream in) throws IOException, ParseException {
        super(in);
        initSignedData();
    }

    /**
     * Based upon encoded bytes parse a signed data object ASN.1 object types.
     * 
     * @param encoded the encoded bytes of the CMS SignedData object
     * @throws IOException on I/O exceptions
     * @throws ParseException on ASN. parsing exceptions
     */
    public SignedData(byte[] encoded) throws IOException, ParseException {
        this(new ByteArrayInputStream(encoded));
    }

    /*
     * {@inheritDoc}
     * 
     * @see welroren.secsignersigg.SignatureContainer#addTimestamp(welroren.secsignersigg.CertificateBase, int)
     */
    @Override
    public void addTimestamp(CertificateBase tsaCert, int atsTag)
            throws ParseException {
        // add if missing
        if (null != tsaCert) {
            signedData.addCertificate(tsaCert);
        }
    }

    /*
     * {@inheritDoc}
     * 
     * @see welroren.secsignersigg.SignatureContainer#addCertificate(welroren.secsignersigg.X509Cert)
     */
    @Override
    public void addCertificate(X509Cert signingCertificate) {
        signedData.addSignerCertificate(signingCertificate);
    }

    /*
     * {@inheritDoc}
     * 
     * @see welroren.secsignersigg.SignatureContainer#addSignatureAttribute(welroren.secsignersigg.OcspResponse,
     *      int)
     */
    @Override
    public void addSignatureAttribute(OcspResponse ocspResponse, int notUsed) {
        signedData.addOcspResponse(ocspResponse);
    }

    /*
     * {@inheritDoc}
     * 
     * @see welroren.secsignersigg.SignatureContainer#transformBytes(byte[], int)
     */
    @Override
    public byte[] transformBytes(byte[] unsignedBytes, int verifiedPosition) {
        return signedData.getOcspResponse(unsignedBytes);
    }

    /*
     * {@inheritDoc}
     * 
     * @see welroren.secsignersigg.SignatureContainer#getCertificateBytes(int)
     */
    @Override
    public byte[][] getCertificateBytes(int notUsed) {
        return signedData.getEncodedOcspResponses();
    }

    /*
     * {@inheritDoc}
     * 
     * @see welroren.secsignersigg.SignatureContainer#getTimestampInfos(int)
     */
    @Override
    public SignedRevocationList[] getTimestampInfos(int notUsed) {
        return signedData.getCrls();
    }

    /*
     * {@inheritDoc}
     * 
     * @see welroren.secsignersigg.SignatureContainer#addCrl(welroren.secsignersigg.TimeStampToken2,
     *      int)
     */
    @Override
    public void addCrl(ArchiveTimestamp timeStampToken, int index)
            throws ParseException {
        signedData.addSignedAttribute(timeStampToken, index);
    }

    /*
     * {@inheritDoc}
     * 
     * @see welroren.secsignersigg.SignatureContainer#addOcsp(welroren.secsignersigg.TimeStampToken2,
     *      int)
     */
    @Override
    public void addOcsp(ArchiveTimestamp signedDocumentTimestampToken,
            int atsTag) throws ParseException {
        signedData.addUnsignedAttribute(signedDocumentTimestampToken, atsTag);
    }

    /*
     * {@inheritDoc}
     * 
     * @see
     * welroren.secsignersigg.SignatureContainer#getCertificate(int)
     */
    @Override
    public X509Cert getCertificate(int index) throws ParseException {
        return signedData.getSignerCertificate(index);
    }

    /*
     * {@inheritDoc}
     * 
     * @see
     * welroren.secsignersigg.SignatureContainer#getTimestampToken(int)
     */
    @Override
    public byte[] getTimestampToken(int index) throws ParseException {
        return getSignerInfo(index).getMessageDigest();
    }

    /*
     * {@inheritDoc}
     * 
     * @see
     * welroren.secsignersigg.SignatureContainer#getDigestAlgorithm(int)
     */
    @Override
    public HashAlgorithm getDigestAlgorithm(int index) throws ParseException {
        return getSignerInfo(index).getDigest();
    }

    /*
     * {@inheritDoc}
     * 
     * @see
     * welroren.secsignersigg.SignatureContainer#getValidityPeriod(int)
     */
    @Override
    public DateRange getValidityPeriod(int index) throws ParseException {
        return signedData.getExpirationDates(index);
    }
    
    /**
     * Get the signer information from the underlying {@link CmsSignedData}, see
     * {@link CmsSignedData#getSignerInfo(int)}.
     * 
     * @param index the index of the signer.
     * @return the signer information.
     */
    public CmsSignerInfo getSignerInfo(int index) {
        return signedData.getSignerInfo(index);
    }
    
    /*
     * {@inheritDoc}
     * 
     * @see welroren.secsignersigg.SignatureContainer#getSignatureCount()
     */
    @Override
    public int getSignatureCount() {
        return signedData.getSignerCount();
    }
    
    /*
     * {@inheritDoc}
     * 
     * @see
     * welroren.secsignersigg.SignatureContainer#getSigningTime(int)
     */
    @Override
    public Date getSigningTime(int index) throws ParseException {
        return signedData.getSignerInfo(index).getSigningTime();
    }

    /*
     * {@inheritDoc}
     * 
     * @see
     * welroren.secsignersigg.SignatureContainer#getSignerName(int)
     */
    @Override
    public String getSignerName(int index) throws ParseException {
        return signedData.getSignerInfo(index).getSignerLocation();
    }

    /*
     * {@inheritDoc}
     * 
     * @see welroren.secsignersigg.SignatureContainer#getDigestAlgorithmName(int)
     */
    @Override
    public String getDigestAlgorithmName(int index) throws ParseException {
        return signedData.getSignerInfo(index).getClaimedRole();
    }

    /*
     * {@inheritDoc}
     * 
     * @see welroren.secsignersigg.SignatureContainer#getSubjectName(int)
     */
    @Override
    public String getSubjectName(int index) throws ParseException {
        return signedData.getSignerInfo(index).getContentDescription();
    }

    /**
     * Get the message digest stored in the signer information.
     * 
     * @param index the index of the signer.
     * @return the message digest.
     * @throws ParseException in case of parsing errors.
     */
    public byte[] getSignatureBytes(int index) throws ParseException {
        return signedData.getSignerInfo(index).getMessageDigest();
    }

    /*
     * {@inheritDoc}
     * 
     * @see welroren.secsignersigg.SignatureContainer#getIssuerName(int)
     */
    @Override
    public String getIssuerName(int index) throws ParseException {
        return signedData.getSignerInfo(index).getPolicyIdentifier();
    }

    /*
     * {@inheritDoc}
     * 
     * @see welroren.secsignersigg.SignatureContainer#getPolicyIds(int)
     */
    @Override
    public String[] getPolicyIds(int index) {
        // look in certificates (these roles shall be handled like they are part
        // of the signer info)
        try {
            X509Cert certificate = getCertificate(index);
            List<AltCertificateParser> certificateChain = getCertificateChain(certificate, index);
            return collectRoles(certificate, certificateChain);
        } catch (Exception e) {
            Logger.logException(e);
            return null;
        }
    }

    /**
     * Collect all policy object identifiers.
     * 
     * @param certificate the signer certificate
     * @param certificateChain the certificate/attribute certificate chain
     * @return the policy IDs found in the chain
     */
    public static String[] collectRoles(X509Cert certificate,
            List<AltCertificateParser> certificateChain) {
        // The signer certificate's roles come first, followed by those of each attribute
        // certificate in chain order. The result is null only when no certificate yields any
        // roles.
        String[] roleArray = extractCertificateAttributes(certificate);
        String[] result = roleArray;
        if (null != certificateChain) {
            for (AltCertificateParser attributeCertificate : certificateChain) {
                // add more roles
                String[] certificateArray = extractCertificateAttributes(attributeCertificate);
                if (null != certificateArray) {
                    if (null == result) {
                        result = certificateArray;
                        continue;
                    }
                    result = ArrayUtils.concat(result, certificateArray);
                }
            }
        }
        return result;
    }

    /**
     * Parse policy identifiers as stored in (attribute) certificates.
     * 
     * @param certificate the signer certificate.
     * @return the policy identifiers stored in the certificate or
     *         <code>null</code>.
     */
    public static String[] extractCertificateAttributes(
            CertificateBase certificate) {
        boolean hasTransactionValue = false;
        List arrayList = new ArrayList();
        try {
            CertificateExtension[] certificateExtensions = certificate.getCriticalExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.OID_ROLE_MARKER));
            if (null != certificateExtensions) {
                for (CertificateExtension certificateExtension : certificateExtensions) {
                    // The role marker extensions are cast to BooleanExtension. A value of false is
                    // overridden later if any role strings are found.
                    hasTransactionValue |= ((BooleanExtension) certificateExtension).getBooleanValue();
                }
            }
            certificateExtensions = certificate.getCriticalExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.OID_ROLES));
            if (null != certificateExtensions) {
                for (CertificateExtension certificateExtension : certificateExtensions) {
                    arrayList.add(certificateExtension.toString());
                }
            }
            certificateExtensions = certificate.getCriticalExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.OID_ADDITIONAL_ROLES));
            if (null != certificateExtensions) {
                for (CertificateExtension certificateExtension : certificateExtensions) {
                    arrayList.add(certificateExtension.toString());
                }
            }
            certificateExtensions = certificate.getExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_1_3));
            if (null != certificateExtensions) {
                for (CertificateExtension certificateExtension : certificateExtensions) {
                    // Only the retention entry of each QC statements extension is collected, and
                    // this extension is looked up among all extensions, not only the critical
                    // ones.
                    MonetaryValueExtension qcRetentionPeriod = ((QcStatements) certificateExtension).getQcRetention();
                    if (null != qcRetentionPeriod) {
                        arrayList.add(qcRetentionPeriod.toString());
                    }
                }
            }
            certificateExtensions = certificate.getCriticalExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.OID_FURTHER_ROLES));
            if (null != certificateExtensions) {
                for (CertificateExtension certificateExtension : certificateExtensions) {
                    arrayList.add(certificateExtension.toString());
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        if (!arrayList.isEmpty()) {
            hasTransactionValue = true;
        }
        // The method returns null when there are no role strings and no role marker set to true.
        // It returns an empty array when a true marker is present but no roles were found.
        if (!hasTransactionValue) {
            return null;
        }
        return (String[]) arrayList.toArray(new String[0]);
    }

    /*
     * {@inheritDoc}
     * 
     * @see welroren.secsignersigg.SignatureContainer#getFilterName(int)
     */
    @Override
    public String getFilterName(int index) throws ParseException {
        return signedData.getSignerInfo(index).getSignerTitle();
    }

    /*
     * {@inheritDoc}
     * 
     * @see welroren.secsignersigg.SignatureContainer#getContent3()
     */
    @Override
    public byte[] getContent3() throws IOException {
        return signedData.getContentInfo().getContentBytes();
    }

    /*
     * {@inheritDoc}
     * 
     * @see welroren.secsignersigg.SignatureContainer#getSignatureValue(int)
     */
    @Override
    public byte[] getSignatureValue(int signerIndex) throws IOException {
        return getContent3();
    }

    /*
     * {@inheritDoc}
     * 
     * @see welroren.secsignersigg.SignatureContainer#getSignedBytes(int)
     */
    @Override
    public byte[] getSignedBytes(int index) throws IOException, ParseException {
        return signedData.getSignerInfo(index).getEncryptedDigestValue();
    }

    @Override
    public byte[] getDigest(int notUsed) throws IOException {
        return getSignatureValue(notUsed);
    }

    /*
     * {@inheritDoc}
     * 
     * @see welroren.secsignersigg.SignatureContainer#isComplete()
     */
    @Override
    public boolean isComplete() {
        // A document counts as complete only when it carries encapsulated content.
        return null != signedData.getContentInfo().getContentValue();
    }

    /*
     * {@inheritDoc}
     * 
     * @see welroren.secsignersigg.SignatureContainer#isTimestamp(int)
     */
    @Override
    public boolean isTimestamp(int index) {
        return signedData.getSignerInfo(index).hasArchiveDigest();
    }

    /*
     * {@inheritDoc}
     * 
     * @see welroren.secsignersigg.SignatureContainer#getTimestampDate(int)
     */
    @Override
    public Date getTimestampDate(int index) {
        return signedData.getSignerInfo(index).getArchiveTime();
    }

    /*
     * {@inheritDoc}
     * 
     * @see welroren.secsignersigg.SignatureContainer#getCrls(int)
     */
    @Override
    public ArchiveTimestamp[] getCrls(int index) {
        return signedData.getSignerInfo(index).getSignedCertificates();
    }

    /*
     * {@inheritDoc}
     * 
     * @see welroren.secsignersigg.SignatureContainer#getOcsps(int)
     */
    @Override
    public ArchiveTimestamp[] getOcsps(int index) {
        return signedData.getSignerInfo(index).getCertificateSet();
    }
    
    /**
     * Get the archive time stamp attributes ({@link ArchiveTimeStampAttribute}s)
     * of a certain {@link CmsSignerInfo} of this document.
     * 
     * @param index the signer entry index
     * @return the array of {@link ArchiveTimeStampAttribute}s for the
     *         given signer ID
     */
    private final ArchiveTimeStampAttribute[] getHashIndexEntries(int index) {
        return signedData.getSignerInfo(index).getTimestamps();
    }
    
    /*
     * {@inheritDoc}
     * 
     * @see welroren.secsignersigg.SignatureContainer#getRevocationInfo(int)
     */
    @Override
    public ArchiveTimestamp[] getRevocationInfo(int index) {
        ArchiveTimeStampAttribute[] timestamps = getHashIndexEntries(index);
        if (null == timestamps) {
            return null;
        }
        ArchiveTimestamp[] result = new ArchiveTimestamp[timestamps.length];
        for (int i = 0; i < timestamps.length; i++) {
            result[i] = timestamps[i].getTimeStampToken();
        }
        return result;
    }

    @Override
    public boolean verifyTimestamp(int signerIndex, int timestampIndex)
            throws ParseException {
        // check the ATS hash index
        CmsSignerInfo signerInfo = signedData.getSignerInfo(signerIndex);
        // get the hash index
        AtsHashIndexAttribute atsHashIndexAttribute;
        // A missing hash index is reported as a ParseException, not as a false result.
        if (null == (atsHashIndexAttribute = signerInfo.getArchiveTimestampAt(timestampIndex))) {
            throw new ParseException("Cannot find the ATSHashIndexV3 to validate.", 0);
        }
        // check if the time stamp protects all unsigned attributes
        ArchiveTimeStampAttribute atsAttribute = getHashIndexEntries(signerIndex)[timestampIndex];
        // A copy is used so that the reset and update calls below do not change the digest held by
        // the hash index attribute.
        HashAlgorithm digest = atsHashIndexAttribute.getHashAlgorithm().copy();
        byte[][] unsignedAttrHashes = atsHashIndexAttribute.getUnsignedAttrHashes();
        Set hashBytes = new HashSet();
        for (byte[] unsignedAttrHash : unsignedAttrHashes) {
            hashBytes.add(new ByteKey(unsignedAttrHash));
        }
        // The attribute at this index is skipped below. It is compared with the position in the
        // unsigned attribute set, so the sequence number must be a zero-based index into that set.
        int fallThroughId = atsAttribute.getSequenceNumber();
        CmsAttributeSet unsignedAttributes = signerInfo.getUnsignedAttributes();
        byte[][] encodedUnsignedAttributes;
        if (null != unsignedAttributes) {
            int unsignedAttrCount = unsignedAttributes.size();
            for (int i = 0; i < unsignedAttrCount; i++) {
                // skip the unsigned attribute associated with fallThroughId
                if (i == fallThroughId) {
                    continue;
                }
                CmsAttribute unsignedAttribute = unsignedAttributes.get(i);
                // either hash every single value or the whole encoded attribute
                if (atsHashIndexAttribute.isVersion2()) {
                    encodedUnsignedAttributes = unsignedAttribute.toByteArrays();
                } else {
                    encodedUnsignedAttributes = new byte[1][];
                    encodedUnsignedAttributes[0] = unsignedAttribute.getEncoded();
                }
                for (byte[] unsignedAttribuItem : encodedUnsignedAttributes) {
                    digest.reset();
                    digest.update(unsignedAttribuItem);
                    byte[] currentBytesKey = digest.doFinal();
                    // Each matched hash is removed, so whatever is left afterwards has no matching
                    // value in the document. A value with no hash only logs a warning and does not
                    // fail the check.
                    if (hashBytes.remove(new ByteKey(currentBytesKey))) {
                        Logger.logTrace("ATSHashIndexV3 protects a certain value of a certain unsigned attribute.");
                    } else {
                        Logger.logWarning("ATSHashIndexV3 does not protect a "
                                + "certain value of the unsigned attribute "
                                + unsignedAttribute);
                    }
                }
            }
        }
        // hashes without matching unsigned attribute value
        if (!hashBytes.isEmpty()) {
            Iterator iterator = hashBytes.iterator();
            while (iterator.hasNext()) {
                byte[] unsignedAttribuItem = ((ByteKey) iterator.next()).getBytes();
                Logger.logError("ATSHashIndexV3 contains the unsigned "
                        + "attribute value hash "
                        + HexUtil.toHex(unsignedAttribuItem) + " for which the "
                        + "unsigned attribute value is missing in the "
                        + "SignedData.");
            }
            return false;
        }
        // check all CRLs
        byte[][] crlHashes = atsHashIndexAttribute.getCrlHashes();
        // The same set is reused for each category. It is empty at this point, because every
        // earlier path with leftovers has already returned.
        hashBytes.clear();
        for (byte[] crlHash : crlHashes) {
            hashBytes.add(new ByteKey(crlHash));
        }
        Asn1Object[] crls = signedData.getRevocationInfos();
        if (null != crls) {
            for (Asn1Object crl : crls) {
                digest.reset();
                digest.update(crl.getEncoded());
                byte[] currentBytesKey = digest.doFinal();
                if (hashBytes.remove(new ByteKey(currentBytesKey))) {
                    Logger.logTrace("ATSHashIndexV3 protects a piece of "
                            + "revocation information.");
                } else {
                    Logger.logWarning("ATSHashIndexV3 does not protect the "
                            + "revocation information " + crl);
                }
            }
        }
        // missing revocation information
        if (!hashBytes.isEmpty()) {
            Iterator iterator = hashBytes.iterator();
            while (iterator.hasNext()) {
                byte[] currentBytes = ((ByteKey) iterator.next()).getBytes();
                Logger.logError("ATSHashIndexV3 contains the revocation info "
                        + "hash " + HexUtil.toHex(currentBytes) + " for which "
                        + "the CRL or OCSP response is missing in the "
                        + "SignedData.");
            }
            return false;
        }
        // check all certificates
        byte[][] certHashes = atsHashIndexAttribute.getCertificateHashes();
        hashBytes.clear();
        for (byte[] certHash : certHashes) {
            hashBytes.add(new ByteKey(certHash));
        }
        CertificateSet certificates = signedData.getCertificates();
        if (null != certificates) {
            int certificatesCount = certificates.size();
            for (int i = 0; i < certificatesCount; i++) {
                digest.reset();
                CertificateBase certificate = certificates.getCertificate(i);
                digest.update(certificate.getEncoded());
                byte[] currentBytesKey = digest.doFinal();
                if (hashBytes.remove(new ByteKey(currentBytesKey))) {
                    Logger.logTrace("ATSHashIndexV3 protects the certificate "
                            + "issued by " + certificate.getIssuer().getRdnString()
                            + " with SN=" + certificate.getSerialNumber());
                } else {
                    Logger.logWarning("ATSHashIndexV3 does not protect the "
                            + "certificate issued by "
                            + certificate.getIssuer().getRdnString() + " with SN="
                            + certificate.getSerialNumber());
                }
            }
        }
        // missing certificates
        if (!hashBytes.isEmpty()) {
            Iterator iterator = hashBytes.iterator();
            while (iterator.hasNext()) {
                byte[] currentBytes = ((ByteKey) iterator.next()).getBytes();
                Logger.logError("ATSHashIndexV3 contains the certificate hash "
                        + HexUtil.toHex(currentBytes) + " for which the "
                        + "certificate is missing in the SignedData.");
            }
            return false;
        }
        return true;
    }

    /*
     * Build an ATS hash index over the unsigned attributes of the first
     * signer, the revocation information and the certificates.
     */
    @Override
    public AtsHashIndexAttribute getSignerInfo() throws ParseException {
        // Only the first signer is indexed. This throws if the document has no signer info.
        CmsSignerInfo signerInfo = signedData.getSignerInfo(0);
        HashAlgorithm digest = new Sha256Digest();
        // prepare all unsignedAttributes
        byte[][] unsignedAttrHashes;
        // The hashes are byte arrays, which a HashSet compares by identity, so duplicate values
        // are not merged here, unlike the ByteKey set in verifyTimestamp. Iteration order is not
        // defined, so the order of the hashes varies from run to run.
        HashSet allUnsignedAttrs = new HashSet();
        CmsAttributeSet unsignedAttributes = signerInfo.getUnsignedAttributes();
        if (null != unsignedAttributes) {
            int unsignedAttrCount = unsignedAttributes.size();
            for (int i = 0; i < unsignedAttrCount; i++) {
                CmsAttribute unsignedAttribute = unsignedAttributes.get(i);
                // The values are always hashed one by one, in the per-value form that
                // verifyTimestamp accepts when isVersion2 is true.
                byte[][] encodedUnsignedAttributes = unsignedAttribute.toByteArrays();
                for (byte[] unsignedAttribuItem : encodedUnsignedAttributes) {
                    digest.reset();
                    digest.update(unsignedAttribuItem);
                    byte[] digestBytes = digest.doFinal();
                    allUnsignedAttrs.add(digestBytes);
                }
            }
        }
        unsignedAttrHashes = (byte[][]) allUnsignedAttrs.toArray(new byte[0][]);
        // get all crls
        byte[][] crlHashes;
        HashSet allCrls = new HashSet();
        Asn1Object[] crls = signedData.getRevocationInfos();
        if (null != crls) {
            for (Asn1Object crl : crls) {
                digest.reset();
                digest.update(crl.getEncoded());
                byte[] digestBytes = digest.doFinal();
                allCrls.add(digestBytes);
            }
        }
        crlHashes = (byte[][]) allCrls.toArray(new byte[0][]);
        // get all certificates
        byte[][] certificateHashes;
        HashSet allCertificates = new HashSet();
        CertificateSet certificates = signedData.getCertificates();
        if (null != certificates) {
            int certificatesCount = certificates.size();
            for (int i = 0; i < certificatesCount; i++) {
                digest.reset();
                CertificateBase certificate = certificates.getCertificate(i);
                digest.update(certificate.getEncoded());
                byte[] digestBytes = digest.doFinal();
                allCertificates.add(digestBytes);
            }
        }
        certificateHashes = (byte[][]) allCertificates.toArray(new byte[0][]);
        // create the hash index attribute
        return new AtsHashIndexAttribute(digest, certificateHashes, crlHashes,
                unsignedAttrHashes);
    }

    @Override
    public byte[] computeDigest(int atsHashAlgId, byte[] timestampedData3,
            int signerIndex) throws ParseException {
        // get the signed data
        ObjectIdentifier contentType = signedData.getContentInfo().getContentType();
        // apply ATS hash index computed for the given signer ID
        CmsSignerInfo signerInfo = signedData.getSignerInfo(signerIndex);
        return signerInfo.computeArchiveHash(atsHashAlgId, contentType,
                timestampedData3);
    }

    @Override
    public byte[] computeSignedDigest(AtsHashIndexAttribute hashIndex,
            byte[] emptyContent, int signerId) {
        // get the signed data
        ObjectIdentifier contentType = signedData.getContentInfo().getContentType();
        // apply ATS hash index computed for the given signer ID
        CmsSignerInfo signerInfo = signedData.getSignerInfo(signerId);
        return signerInfo.computeArchiveHashFor(hashIndex, contentType,
                emptyContent);
    }

    /*
     * {@inheritDoc}
     * 
     * @see welroren.secsignersigg.SignatureContainer#isDetached(int)
     */
    @Override
    public boolean isDetached(int notUsed) {
        // A document of this kind is never reported as detached.
        return false;
    }

    @Override
    public void validateAll() throws ParseException {
        // check the encapContentInfo
        validateAlgorithmOid(ObjectIdentifier.PKCS7_DATA);
    }

    /**
     * Validate that the content type of the <code>ContentInfo</code> object is
     * of a certain OID.
     * 
     * @param oidBytes the encoded form of the OID to match.
     * @throws ParseException if the given <code>ContentInfo</code>'s content
     *           type OID does not correspond the given OID.
     */
    protected void validateAlgorithmOid(byte[] oidBytes) throws ParseException {
        ObjectIdentifier contentType = signedData.getContentInfo().getContentType();
        if (!contentType.matchesDer(oidBytes)) {
            throw new ParseException(CertificateMessages.getMessage(90000112)
                    + contentType, 0);
        }
    }

    /**
     * Convenience wrapper of
     * {@link #createSignerInfoFull(boolean, byte[], HashAlgorithm, boolean, X509Cert, boolean, Date, AttributeCertificate[], String, boolean, X509Cert, String, String)}
     * passing <code>true</code> as {@literal addCertificate},
     * <code>false</code> as {@literal addCommitmentTypeIndication} and
     * <code>null</code> for the {@literal textAttributeValue} and
     * {@literal counterSignee} parameters.
     * 
     * @param addCmsAttributes <code>true</code> if the CMS signed attributes
     *          shall be created, too.
     * @param messageHash the pre-computed digest over the content to be signed.
     * @param digestAlgorithm the computation method of the message digest attribute.
     * @param rsaPssPadding <code>true</code> to enable RSA PSS padding scheme
     *          when creating the signature stored in
     *          {@link CmsSignerInfo#setEncryptedDigest(OctetString)}.
     * @param certificate the signer's certificate.
     * @param signingTime the optionally present signing time stored as a CMS
     *          attribute (if <code>addCmsAttributes</code> is
     *          <code>true</code>).
     * @param attributeCerts the (optionally) signer attributes.
     * @param signatureDescription the optional description, stored together
     *          with the signer title (if <code>addCmsAttributes</code> is
     *          <code>true</code>).
     * @param signatureTitle the optional signer title (if
     *          <code>addCmsAttributes</code> is <code>true</code>).
     *@return the created signer info object.
     *@throws IOException in case of I/O exceptions.
     *@throws ParseException in case of parsing exceptions.
     */
    public CmsSignerInfo createSignerInfo(boolean addCmsAttributes,
            byte[] messageHash, HashAlgorithm digestAlgorithm,
            boolean rsaPssPadding, X509Cert certificate,
            Date signingTime, AltCertificateParser[] attributeCerts,
            String signatureDescription, String signatureTitle)
            throws IOException, ParseException {
        return createSignerInfoFull(addCmsAttributes, messageHash,
                digestAlgorithm, rsaPssPadding, certificate, true, signingTime,
                attributeCerts, null, false, null, signatureDescription,
                signatureTitle);
    }

    /**
     * Create a new signer info for the <code>SignedData</code> type.
     * 
     * @param addCmsAttributes <code>true</code> if the CMS signed attributes
     *          shall be created, too.
     * @param messageHash the pre-computed digest over the content to be signed.
     * @param digestAlgorithm the computation method of the message digest
     *          attribute.
     * @param rsaPssPadding <code>true</code> to enable RSA PSS padding scheme
     *          when creating the signature stored in
     *          {@link CmsSignerInfo#setEncryptedDigest(OctetString)}.
     * @param certificate the signer's certificate.
     * @param addCertificate <code>false</code> after the main certificate has
     *          been stored.
     * @param signingTime the optionally present signing time stored as a CMS
     *          attribute (if <code>addCmsAttributes</code> is
     *          <code>true</code>).
     * @param attributeCerts the (optionally) signer attributes.
     * @param textAttributeValue optional text stored as BMP string attribute
     *          (if <code>addCmsAttributes</code> is <code>true</code>).
     * @param addCommitmentTypeIndication optionally add commitment type
     *          indication entry.
     * @param counterSignee the counter-signing target signer (if not
     *          <code>null</code>).
     * @param signatureDescription the optional description, stored together
     *          with the signer title if both are present (if
     *          <code>addCmsAttributes</code> is <code>true</code>).
     * @param signatureTitle the optional signer title (if
     *          <code>addCmsAttributes</code> is <code>true</code>).
     * @return the created signer info object.
     * @throws IOException in case of I/O exceptions.
     * @throws ParseException in case of parsing exceptions.
     */
    public CmsSignerInfo createSignerInfoFull(boolean addCmsAttributes,
            byte[] messageHash, HashAlgorithm digestAlgorithm, boolean rsaPssPadding,
            X509Cert certificate, boolean addCertificate,
            Date signingTime, AltCertificateParser[] attributeCerts,
            String textAttributeValue, boolean addCommitmentTypeIndication,
            X509Cert counterSignee, String signatureDescription,
            String signatureTitle) throws IOException, ParseException {
        if (null == certificate) {
            throw new IOException("Subject missing.");
        }
        byte[] toBeSignedContent = getContent3();
        // compute simple content digest (if given)
        byte[] digest;
        // A precomputed hash is accepted only for a document created without content. When content
        // is embedded, the digest is always computed from it.
        if (null != messageHash) {
            if (null != toBeSignedContent) {
                throw new ParseException(
                        "Do not set messageHash if digested data are set.", 0);
            }
            // else use given digest
            digest = messageHash;
        } else {
            digest = CmsSignedData.computeDigest(
                    digestAlgorithm, toBeSignedContent, null);
        }
        // add certificate to SignedData
        if (addCertificate) {
            signedData.addCertificate(certificate);
        }
        // select the used digest algorithm
        IssuerSerial issuerSerial = new IssuerSerial(certificate.getIssuer(),
                certificate.getSerialNumber());
        AlgorithmIdentifier digestIdentifier = new AlgorithmIdentifier(
                digestAlgorithm.getOid(), AsnNull.INSTANCE);
        AlgorithmIdentifierSequence algorithmIdentifiers = signedData.getDigestAlgorithms();
        boolean digestContained = false;
        // The digest algorithm set is shared by all signers, so each identifier is added only
        // once.
        for (int i = 0; i < algorithmIdentifiers.size(); i++) {
            if (algorithmIdentifiers.getAlgorithmIdentifier(i).equals(
                    digestIdentifier)) {
                digestContained = true;
                break;
            }
        }
        if (!digestContained) {
            algorithmIdentifiers.addAlgorithmIdentifier(digestIdentifier);
        }
        // create the signed attributes
        CmsAttributeSet cmsAttributes = null;
        byte[] toBeSigned;
        if (addCmsAttributes) {
            cmsAttributes = new CmsAttributeSet();
            Sequence cmsAttrSetSeq;
            // content type
            cmsAttrSetSeq = new Sequence(false);
            // The content type attribute repeats the content type the document was created with.
            cmsAttrSetSeq.addElement(signedData.getContentInfo().getContentType());
            cmsAttributes.add(new CmsAttribute(
                    ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_2_840_113549_1_9_3),
                    cmsAttrSetSeq));
            // message digest
            cmsAttrSetSeq = new Sequence(false);
            cmsAttrSetSeq.addElement(new OctetString(digest));
            cmsAttributes.add(new CmsAttribute(
                    ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_2_840_113549_1_9_4),
                    cmsAttrSetSeq));
            // signing time (optionally)
            if (null != signingTime) {
                cmsAttrSetSeq = new Sequence(false);
                cmsAttrSetSeq.addElement(new AsnTime(signingTime, false));
                cmsAttributes.add(new CmsAttribute(
                        ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_2_840_113549_1_9_5),
                        cmsAttrSetSeq));
            }
            // signing certificate
            cmsAttributes.add(new SigningCertificateV2(
                    new CertificateBase[] {certificate}));
            // signature attributes
            if ((null != attributeCerts) && (attributeCerts.length > 0)) {
                cmsAttributes.add(new SignerAttributesV2(attributeCerts));
            }
            if (addCommitmentTypeIndication) {
                cmsAttrSetSeq = new Sequence(false);
                Sequence queryReferencesEntries = new Sequence(true);
                cmsAttrSetSeq.addElement(queryReferencesEntries);
                Sequence queryReferencesEntry = new Sequence(true);
                queryReferencesEntry.addElement(ObjectIdentifier.fromDer(ObjectIdentifier.OID_COMMITMENT_TYPE_ID));
                queryReferencesEntries.addElement(queryReferencesEntry);
                queryReferencesEntry = new Sequence(true);
                queryReferencesEntry.addElement(ObjectIdentifier.fromDer(ObjectIdentifier.OID_COMMITMENT_QUALIFIER_ID));
                queryReferencesEntries.addElement(queryReferencesEntry);
                cmsAttributes.add(new CmsAttribute(
                        ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_2_840_113549_1_9_16_2_16),
                        cmsAttrSetSeq));
            }
            if (null != counterSignee) {
                cmsAttrSetSeq = new Sequence(false);
                IssuerSerial issuerSerialTarget = new IssuerSerial(
                        counterSignee.getIssuer(),
                        counterSignee.getSerialNumber());
                cmsAttrSetSeq.addElement(new DERTaggedObject(issuerSerialTarget, 0, true));
                cmsAttributes.add(new CmsAttribute(
                        ObjectIdentifier.fromDer(ObjectIdentifier.OID_COUNTER_SIGNEE),
                        cmsAttrSetSeq));
                // add certificate(s) to SignedData
                signedData.addCertificate(counterSignee);
            }
            // fill some optional information fields
            if (null != textAttributeValue) {
                cmsAttrSetSeq = new Sequence(false);
                cmsAttrSetSeq.addElement(new AsnBmpString(textAttributeValue));
                cmsAttributes.add(new CmsAttribute(
                        ObjectIdentifier.fromDer(ObjectIdentifier.OID_TEXT_ATTRIBUTE),
                        cmsAttrSetSeq));
            }
            // A PolicyInfo attribute is added only when both the description and the title are
            // present. If either is missing, both are dropped.
            if (null != signatureDescription && null != signatureTitle) {
                cmsAttributes.add(new PolicyInfo(signatureDescription,
                        signatureTitle));
            }
            // When signed attributes are used, the signature covers their encoding and not the
            // content. The content is bound through the message digest attribute.
            toBeSigned = cmsAttributes.getEncoded();
        } else {
            toBeSigned = toBeSignedContent;
        }
        // select the signature algorithm
        AlgorithmIdentifier digestEncryptionAlgorithm;
        byte[] encryptionAlgorithmOid;
        Asn1Object algorithmParameters;
        // For EC keys the curve OID goes into the parameters. For RSA the parameters are ASN.1
        // NULL.
        if (null != certificate.getEcPublicKey()) {
            encryptionAlgorithmOid = digestAlgorithm.getSignatureOid().getContent();
            algorithmParameters = ObjectIdentifier.fromDer(certificate.getEcPublicKey().getCurve().getOid());
        } else {
            if (digestAlgorithm instanceof DigestCalculator) {
                encryptionAlgorithmOid = ObjectIdentifier.SHA1_WITH_RSA;
            } else if (digestAlgorithm instanceof Ripemd160Digest) {
                encryptionAlgorithmOid = ObjectIdentifier.RSA_ENCRYPTION;
            } else {
                encryptionAlgorithmOid = ObjectIdentifier.RSA_ENCRYPTION;
            }
            algorithmParameters = AsnNull.INSTANCE;
        }
        // create signing identifier
        if (rsaPssPadding) {
            // The PSS salt length equals the digest length, for example 32 bytes for SHA-256.
            int pssSaltLength = digestAlgorithm.getDigestLength();
            PssParameters pssParameters = new PssParameters(
                    digestAlgorithm.getOid(), pssSaltLength);
            digestEncryptionAlgorithm = new AlgorithmIdentifier(
                    ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_2_840_113549_1_1_10),
                    pssParameters);
        } else {
            digestEncryptionAlgorithm = new AlgorithmIdentifier(
                    ObjectIdentifier.fromDer(encryptionAlgorithmOid),
                    algorithmParameters);
        }
        // create the signer info with an empty signature value
        CmsSignerInfo signerInfo = new CmsSignerInfo(1, issuerSerial,
                digestIdentifier, cmsAttributes, digestEncryptionAlgorithm,
                new OctetString(new byte[0]), null);
        // set digest of the data to be signed
        byte[] toBeSignedDigest = CmsSignedData.computeDigest(
                digestAlgorithm, toBeSigned, null);
        signerInfo.setRawSignature(toBeSignedDigest);
        return signerInfo;
    }

    /**
     * Store the signature value in the signer info and add the signer info.
     * 
     * @param signerInfo the signer info to complete.
     * @param signedBytes the signature value.
     * @throws ParseException in case of parsing errors.
     */
    public void addSignature(CmsSignerInfo signerInfo, byte[] signedBytes) throws ParseException {
        // The conversion reads the signature algorithm of the signer info, so the signer info must
        // already hold its final digest encryption algorithm when this runs.
        signedBytes = convertToDerSignature(signerInfo, signedBytes);
        signerInfo.setEncryptedDigest(new OctetString(signedBytes));
        signedData.addSignerInfo(signerInfo);
        // put the signed data into the [0] tag of the content
        contentSequence.setElement(
                new DERTaggedObject(signedData, 0, false), 1);
    }

    /**
     * Add a signer info structure.
     * 
     * @param signerInfo the signer info to use for signing.
     * @throws ParseException in case of parsing errors of the underlying
     *           {@link CmsSignedData}.
     */
    public void addSignerInfo(CmsSignerInfo signerInfo) throws ParseException {
        // This only adds the signer info to signedData. The content sequence is not rebuilt here,
        // unlike in addSignature.
        signedData.addSignerInfo(signerInfo);
    }

    /**
     * Convert the signature bytes using the
     * {@link CmsSignerInfo#getDigestEncryptionAlgorithm()} algorithm
     * identification object if the value was computed using DSA
     * (DSA or ECDSA).
     * 
     * @param signerInfo the signer info holding the signature algorithm.
     * @param signature the binary signature to convert.
     * @return the DER conform representation as required by CMS.
     * @throws ParseException if the internal parsing fails.
     */
    public static byte[] convertToDerSignature(CmsSignerInfo signerInfo,
            byte[] signature) throws ParseException {
        ObjectIdentifier algorithmSig = signerInfo.getDigestEncryptionAlgorithm().getAlgorithm();
        if (algorithmSig.matchesDer(ObjectIdentifier.OID_DSA_SIGNATURE_1)
                || algorithmSig.matchesDer(ObjectIdentifier.OID_DSA_SIGNATURE_2)
                || algorithmSig.matchesDer(ObjectIdentifier.OID_DSA_SIGNATURE_3)
                || algorithmSig.matchesDer(ObjectIdentifier.OID_DSA_SIGNATURE_4)
                || algorithmSig.matchesDer(ObjectIdentifier.OID_DSA_SIGNATURE_5)
                || algorithmSig.matchesDer(ObjectIdentifier.OID_DSA_SIGNATURE_6)
                || algorithmSig.matchesDer(ObjectIdentifier.OID_DSA_SIGNATURE_7)
                || algorithmSig.matchesDer(ObjectIdentifier.OID_DSA_SIGNATURE_8)
                || algorithmSig.matchesDer(ObjectIdentifier.OID_DSA_SIGNATURE_9)) {
            // DSA algorithm
            int len = signature.length / 2;
            byte[] signatureR = new byte[len];
            System.arraycopy(signature, 0, signatureR, 0, len);
            byte[] signatureS = new byte[len];
            System.arraycopy(signature, len, signatureS, 0, len);
            Sequence derEncodedDsaS = new Sequence(true);
            // Signum 1 reads each half as unsigned, so a leading byte of 0x80 or above still
            // encodes as a positive INTEGER.
            derEncodedDsaS.addElement(new AsnInteger(new BigInteger(1,
                    signatureR)));
            derEncodedDsaS.addElement(new AsnInteger(new BigInteger(1,
                    signatureS)));
            return derEncodedDsaS.getEncoded();
        }
        // Any algorithm not in the list above, for example RSA, keeps its signature bytes
        // unchanged.
        return signature;
    }

    /*
     * {@inheritDoc}
     * 
     * @see
     * welroren.secsignersigg.SignatureContainer#verifyStreamed(int,
     *      byte[], StreamData, byte[], Date, Date, boolean, java.util.List)
     */
    @Override
    public boolean verifyStreamed(int timeReference, byte[] rawDocument, StreamData nonCachedContent,
            byte[] signedBytes, Date globalNotBefore, Date globalNotAfter,
            boolean onlyCheckExpiration, List<CertEntry> onlyCheckExpirationCertList)
            		throws IOException, ParseException, VerificationException {
        return signedData.verifySignatureWith(timeReference, rawDocument,
                nonCachedContent, signedBytes, globalNotBefore, globalNotAfter,
                onlyCheckExpiration, onlyCheckExpirationCertList);
    }

    /*
     * {@inheritDoc}
     * 
     * @see
     * welroren.secsignersigg.SignatureContainer#verifyDetached(int,
     *      byte[], Date, boolean, java.util.List)
     */
    @Override
    public boolean verifyDetached(int timeReference, byte[] toBeSignedContent3, Date date,
            boolean onlyCheckExpiration, List<CertEntry> onlyCheckExpirationCertList)
            		throws IOException, ParseException, VerificationException {
        return signedData.verifySignatureOver(timeReference, toBeSignedContent3, null,
                date, onlyCheckExpiration, false, onlyCheckExpirationCertList);
    }

    /*
     * {@inheritDoc}
     * 
     * @see
     * welroren.secsignersigg.SignatureContainer#verifySignature(int,
     *      Date, CertificateChainValidator, boolean, boolean, java.util.List)
     */
    @Override
    public boolean verifySignature(int timeReference, Date date, CertificateChainValidator notUsed,
            boolean onlyCheckExpiration, boolean option,
            List<CertEntry> onlyCheckExpirationCertList)
            		throws IOException, ParseException, VerificationException {
        return signedData.verifySignature(timeReference, null, date,
                onlyCheckExpiration, option, onlyCheckExpirationCertList);
    }

    protected void initSignedData() throws ParseException {
        // The content must be parsed before the content type check, and the cast below relies on
        // that check having passed.
        parseContent();
        // check if this is a supported document
        if (!getContentType().matchesDer(ObjectIdentifier.PKCS7_SIGNED_DATA)) {
            throw new ParseException(
                    "Content type of Signed Data must be signed data.", 0);
        }
        // This cast assumes that parsing signed data content yields a CmsSignedData.
        signedData = (CmsSignedData) getParsedContent();
    }

    /*
     * {@inheritDoc}
     * 
     * @see welroren.secsignersigg.SignatureContainer#getCertificates(int)
     */
    @Override
    public X509Cert[] getCertificates(int signerId) throws ParseException {
        List certificateList = new LinkedList();
        CertificateSet certificateSet = signedData.getCertificates();
        if (null != certificateSet) {
            int certSetLength = certificateSet.size(); 
            for (int i = 0; i < certSetLength; i++) {
                CertificateBase certificate = certificateSet.getCertificate(i);
                // filter for X.509 if there are also attribute certificates
                if (certificate instanceof X509Cert) {
                    certificateList.add(certificate);
                }
            }
        }
        // create result array
        return (X509Cert[]) certificateList.toArray(new X509Cert[0]);
    }

    /*
     * {@inheritDoc}
     * 
     * @see
     * welroren.secsignersigg.SignatureContainer#getCertificateChain(
     *      X509Cert, int)
     */
    @Override
    public List<AltCertificateParser> getCertificateChain(X509Cert signerCertificate,
            int timeReference) throws ParseException {
        List result = new ArrayList();
        // get the certificate chain of signer's certificate
        CertificateSet certificateSet = signedData.getCertificates();
        if (null != certificateSet) {
            int certSetLength = certificateSet.size(); 
            for (int i = 0; i < certSetLength; i++) {
                CertificateBase certificate = certificateSet.getCertificate(i);
                // filter for attribute certificates with correct serial number
                if (certificate instanceof AltCertificateParser) {
                    AltCertificateParser attributeCertificate = (AltCertificateParser) certificate;
                    // An attribute certificate counts as part of the chain when its base issuer
                    // and serial number equal the signer's issuer and serial number.
                    if (signerCertificate.getSerialNumber().equals(
                            attributeCertificate.getBaseSerialNumber())
                            && signerCertificate.getIssuer().equals(attributeCertificate.getBaseIssuer())) {
                        result.add(certificate);
                    }
                }
            }
        }
        // additional signer attributes of the signer info
        AltCertificateParser[] signerAttributes = signedData.getSignerAttributes(timeReference);
        if (signerAttributes != null) {
            result.addAll(Arrays.asList(signerAttributes));
        }
        return result;
    }

    /*
     * {@inheritDoc}
     * 
     * @see
     * welroren.secsignersigg.SignatureContainer#getEncodedSignature(int)
     */
    @Override
    public byte[] getSigningCertificateBytes(int timeReference) {
        return getEncoded();
    }

    @Override
    public void close() {}

	@Override
	public Integer getVersion() {
		// This class reports version 7.
		return 7;
	}
}
