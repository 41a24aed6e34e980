package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * <p>This class encapsulates a certificate signing request.</p>
 */
public class CertificationRequest extends Asn1Object implements AsnMarker {
    /** Collection containing all requested unsupported extensions. */
    private List<CertificateExtension> unsupportedExtensions = new ArrayList<CertificateExtension>();
    /** Contains requested key usage or null if no key usage is requested. */
    private KeyUsage keyUsage;
    /** Contains the modulus of the public key. */
    private byte[] modulus;
    /** Contains the public exponent of the public key. */
    private byte[] publicExponent;
    /** Contains the EC public key info or null. */
    private EcParameters ecPublicKey;
    /** Length of the public key in bits. */
    private int keySize;
    /** Subject distinguished name */
    private DistinguishedName subject;
    /** hash algorithm */
    private HashAlgorithm sigHelper;

    private ObjectIdentifier algorithmId;
    private boolean useNullParams = true;
    /** Contains the requested extensions to the certificate. */
    private LinkedList<CertificateExtension> extensions = new LinkedList<CertificateExtension>();
    /** CSR version, 0 = v1. */
    private BigInteger version;
    /** Contains the signature of the request certInfo part. */
    private byte[] signature;
    /** Contains the signature algorithm. */
    private ObjectIdentifier signatureAlgorithm;
    private PssParameters pssParams;
    /** Algorithm parameters of the encoded public key. */
    private Asn1Object algorithmParams = AsnNull.INSTANCE;
    /** Contains the parsed encoded data. */
    private Sequence requestInfo;
    /** Contains the requested extended key usage or null if no extended key usage is requested. */
    private ExtendedKeyUsageExtension extendedKeyUsage;
    /** Contains the subject alternative name or null if the request does not contain a subject alternative name. */
    private CmpRegistrationInfo subjectAltName;
    /**
     * Contains the certificate restriction extension.
     * A certificate restriction is a user defined string that is put into the certificate.
     */
    private TextValue restriction;
    /**
     * This extension can only appear in CSRs.
     * It contains the subject key ID which must equal the serial number of the certificate
     * that will be renewed.
     */
    private KeyIdentifierExtension subjectKeyId;
    /** Contains requested unsupported attributes. */
    private List<CmsAttribute> unsupportedAttributes = new ArrayList<CmsAttribute>();
    private CmsAttribute cspAttribute;
    private CmsAttribute osVersionAttribute;
    private CmsAttribute clientIdAttribute;

    /**
     * <p>
     * This constructor takes the DER encoded X.509v1 certificate signing request.</p>
     *
     * @param certReqData The encoded certification_reqest.
     * @throws ParseException in case that the DER encoding contains one of these errors.
     * @throws IOException If the secsigner is unable to read requested input data.
     */
    public CertificationRequest(byte[] certReqData)
        throws ParseException, IOException {
        this(new java.io.ByteArrayInputStream(certReqData));
    }

    /**
     * <p>
     * This constructor takes the DER encoded X.509v1 certificate signing request.</p>
     *
     * @param certData The certificate_reqest.
     * @throws ParseException in case that the DER encoding contains one of these errors.
     * @throws IOException If the secsigner is unable to read requested input data.
     */
    private CertificationRequest(java.io.InputStream certData)
        throws ParseException, IOException, SignatureDefectException {
        // Parses the request in one pass; any element of the wrong type fails with a
        // ClassCastException instead of a ParseException.
        String errMsg;
        Asn1Object obj;
        Sequence certificationRequest;
        Sequence subjectPKInfo, algId, pubKey;
        byte[] publicKeyBits;
        int pubKeyBitStringLength;
        AsnInteger mod, pubEx;
        java.io.ByteArrayInputStream bais;

        if (null == certData) {
            throw new IOException("Cannot parse certificate data: No data provided.");
        }
        // read the first length + tag of CertificateRequest sequence
        obj = DerParser.readDerObject(certData);
        if (obj instanceof Sequence) {
            certificationRequest = (Sequence) obj;
        } else {
            errMsg = "Invalid CertificationRequestInfo class: ";
            errMsg += (obj == null ? "<null obj>" : obj.getClass().getName());
            throw new ParseException(errMsg, 0);
        }

        // read the first length + tag of CertificateRequestInfo sequence
        requestInfo = (Sequence) certificationRequest.getElement(0);

        version = ((AsnInteger) requestInfo.getElement(0)).toBigInteger();

        // the distinguished name sequence
        subject = new DistinguishedName((Sequence) requestInfo.getElement(1));

        // the subjectPK
        subjectPKInfo = (Sequence) requestInfo.getElement(2);
        algId = (Sequence) subjectPKInfo.getElement(0);
        algorithmId = (ObjectIdentifier) algId.getElement(0);

        // With no parameters element, algorithmParams becomes null so buildRequestInfo writes the
        // algorithm identifier back without parameters.
        if (algId.size() == 1) {
            algorithmParams = null;
        } else {
            algorithmParams = algId.getElement(1);
        }

        // "the" public key
        publicKeyBits = ((AsnOctetStringWithTag) subjectPKInfo.getElement(1)).getBitOctets();

        // EC keys take the point bytes as they are; any other algorithm is parsed as a DER
        // sequence of modulus and exponent.
        if (algorithmId.matchesDer(ObjectIdentifier.OID_1_2_840_10045_2_1)) {
            EcCurve curve = EcCurve.fromAsn1(algorithmParams);
            try {
                ecPublicKey = new EcParameters(curve, publicKeyBits);
                // For EC keys the key size is the bit length of the curve prime.
                keySize = ecPublicKey.getCurve().getPrime().bitLength();
            } catch (Exception ex) {
                throw new ParseException("Invalid EC pub key: " + ex, 0);
            }
        } else {
            // the public key modulus result
            bais = new java.io.ByteArrayInputStream(publicKeyBits);
            try {
                obj = DerParser.readDerObject(bais);
                if (obj instanceof Sequence) {
                    pubKey = (Sequence) obj;
                } else {
                    errMsg = "Invalid pubKey in cert class: " + obj.getClass().getName();
                    throw new ParseException(errMsg, 0);
                }
                bais.close();

                mod = (AsnInteger) pubKey.getElement(0);
                modulus = mod.getContent();

                // Key size = 8 * number of bytes, not counting a leading zero byte.
                pubKeyBitStringLength = modulus[0] == 0 ? modulus.length - 1 : modulus.length;
                // Key size is the modulus byte count times 8, after dropping one leading zero sign
                // byte; e.g. a 257-byte content starting with 0x00 gives 256 * 8 = 2048 bits.
                keySize = pubKeyBitStringLength << 3;

                // the public exponent
                pubEx = (AsnInteger) pubKey.getElement(1);
                publicExponent = pubEx.getContent();
                // An exponent of 1 is rejected, because the request is treated as unusable with
                // such a key.
                if (pubEx.toBigInteger().equals(BigInteger.valueOf(1))) {
                    throw new ParseException("RSA public exponent is 1. Certification request is unsafe.", 1);
                }
            } catch (java.io.IOException ex) {
                Logger.logException(ex);
                throw new ParseException("pub key in certification request: " + ex.getMessage(), 0);
            }
        }

        // Element 3 is the implicitly tagged attribute set; it is read as a SEQUENCE so the loop
        // below can index it.
        DERTaggedObject dto = (DERTaggedObject) requestInfo.getElement(3);
        // implicitly tagged SEQUENCE (universal tag 16)
        Sequence certAttributes = (Sequence) dto.asImplicit(16);
        for (int certAttrCnt = 0; certAttrCnt < certAttributes.size(); certAttrCnt++) {
            Sequence attr = (Sequence) certAttributes.getElement(certAttrCnt);
            ObjectIdentifier oid = (ObjectIdentifier) attr.getElement(0);
            Sequence attrValues = (Sequence) attr.getElement(1);
            // Only the extension request attribute is unpacked into extensions; the first value
            // must be the extension sequence, further values are ignored.
            if (oid.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_9_14)) {
                Sequence context = (Sequence) attrValues.getElement(0);

                for (int extCntr = 0; extCntr < context.size(); extCntr++) {
                    try {
                        CertificateExtension ext = CertificateExtension.decodeExtension((Sequence) context.getElement(extCntr));
                        // Every decoded extension is kept in extensions, including unsupported
                        // ones, so re-encoding writes them all back in their original order.
                        extensions.add(ext);
                        if (ext instanceof KeyUsage) {
                            // Each of these recognized extension types may appear at most once; a
                            // second one fails the whole parse.
                            if (null != keyUsage) {
                                throw new ParseException("The certification request contains more "
                                                                + "than one KeyUsage extension.", 0);
                            }
                            keyUsage = (KeyUsage) ext;
                        } else if (ext instanceof ExtendedKeyUsageExtension) {
                            if (null != extendedKeyUsage) {
                                throw new ParseException("The certification request contains more "
                                                                + "than one ExtendedKeyUsage extension.", 0);
                            }
                            extendedKeyUsage = (ExtendedKeyUsageExtension) ext;
                        } else if (ext instanceof CmpRegistrationInfo) {
                            if (null != subjectAltName) {
                                throw new ParseException("The certification request contains more than "
                                                                + "one SubjectAltName extension.", 0);
                            }
                            subjectAltName = (CmpRegistrationInfo) ext;
                        } else if (ext instanceof TextValue) {
                            if (null != restriction) {
                                throw new ParseException("The certification request contains more than one "
                                                                + "Restriction extension.", 0);
                            }
                            restriction = (TextValue) ext;
                        } else if (ext instanceof KeyIdentifierExtension) {
                            if (null != subjectKeyId) {
                                throw new ParseException("The certification request contains more than one "
                                                                + "SubjectKeyID extension.", 0);
                            }
                            subjectKeyId = (KeyIdentifierExtension) ext;
                        } else {
                            unsupportedExtensions.add(ext);
                        }
                    } catch (java.io.IOException ex) {
                        throw new ParseException("Cannot parse certification request attribute: "
                                                        + " " + ex.getMessage(), 0);
                    }

                }
            } else if (oid.matchesDer(ObjectIdentifier.OID_1_3_6_1_4_1_311_13_2_2)) {
                cspAttribute = new CmsAttribute(oid, attrValues);
                Logger.logWarning("Ignored the Microsoft CSR attribute CSP provider: " + cspAttribute);
            } else if (oid.matchesDer(ObjectIdentifier.OID_1_3_6_1_4_1_311_13_2_3)) {
                osVersionAttribute = new CmsAttribute(oid, attrValues);
                Logger.logWarning("Ignored the Microsoft CSR attribute OS version: " + osVersionAttribute);
            } else if (oid.matchesDer(ObjectIdentifier.OID_1_3_6_1_4_1_311_21_20)) {
                clientIdAttribute = new CmsAttribute(oid, attrValues);
                Logger.logWarning("Ignored the Microsoft CSR attribute client ID: " + clientIdAttribute);
            } else {
                CmsAttribute csrAttr = new CmsAttribute(oid, attrValues);
                Logger.logWarning("Ignored CSR attribute " + csrAttr);
                unsupportedAttributes.add(csrAttr);
            }
        }

        AlgorithmIdentifier ai = new AlgorithmIdentifier((Sequence) certificationRequest.getElement(1));
        signatureAlgorithm = ai.getAlgorithm();
        // useNullParams is true only when the parsed algorithm identifier had a parameters
        // element, so re-encoding keeps or omits the NULL as it was read.
        useNullParams = ai.getElementCount() > 1;

        // PSS takes its hash from its parameters; every other supported OID fixes the hash, and an
        // unknown OID fails the parse.
        if (signatureAlgorithm.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_1_10)) {
            pssParams = new PssParameters((Sequence) ai.getParameters(), null);
            sigHelper = DigestFactory.forOid(pssParams.getHashAlgorithm());
        } else if (signatureAlgorithm.matchesDer(ObjectIdentifier.SHA1_WITH_RSA)) {
            sigHelper = new DigestCalculator();
        } else if (signatureAlgorithm.matchesDer(ObjectIdentifier.SHA256_WITH_RSA)) {
            sigHelper = new Sha256Digest();
        } else if (signatureAlgorithm.matchesDer(ObjectIdentifier.SHA384_WITH_RSA)) {
            sigHelper = new Sha384Digest();
        } else if (signatureAlgorithm.matchesDer(ObjectIdentifier.SHA512_WITH_RSA)) {
            sigHelper = new Sha512Digest();
        } else if (signatureAlgorithm.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_1_14)) {
            sigHelper = new Sha224Digest();
        } else if (signatureAlgorithm.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_14)) {
            sigHelper = new Sha3256Digest();
        } else if (signatureAlgorithm.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_15)) {
            sigHelper = new Sha3384Digest();
        } else if (signatureAlgorithm.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_16)) {
            sigHelper = new Sha3512Digest();
        } else if (signatureAlgorithm.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_13)) {
            sigHelper = new Sha3224Digest();
        } else if (signatureAlgorithm.matchesDer(ObjectIdentifier.OID_1_3_36_3_3_1_2)) {
            sigHelper = new Ripemd160Digest();
        } else if (signatureAlgorithm.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_1_4)) {
            sigHelper = new MD5Digest();
        } else if (signatureAlgorithm.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_1_2)) {
            sigHelper = new Md2Digest();
        } else if (signatureAlgorithm.matchesDer(ObjectIdentifier.SHA512_256_WITH_RSA)) {
            sigHelper = new Sha512256Digest();
        } else if (signatureAlgorithm.matchesDer(ObjectIdentifier.OID_1_2_840_10045_4_1)) {
            sigHelper = new DigestCalculator();
        } else if (signatureAlgorithm.matchesDer(ObjectIdentifier.OID_1_2_840_10045_4_3_1)) {
            sigHelper = new Sha224Digest();
        } else if (signatureAlgorithm.matchesDer(ObjectIdentifier.OID_1_2_840_10045_4_3_2)) {
            sigHelper = new Sha256Digest();
        } else if (signatureAlgorithm.matchesDer(ObjectIdentifier.OID_1_2_840_10045_4_3_3)) {
            sigHelper = new Sha384Digest();
        } else if (signatureAlgorithm.matchesDer(ObjectIdentifier.OID_1_2_840_10045_4_3_4)) {
            sigHelper = new Sha512Digest();
        } else if (signatureAlgorithm.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_9)) {
            sigHelper = new Sha3224Digest();
        } else if (signatureAlgorithm.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_10)) {
            sigHelper = new Sha3256Digest();
        } else if (signatureAlgorithm.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_11)) {
            sigHelper = new Sha3384Digest();
        } else if (signatureAlgorithm.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_12)) {
            sigHelper = new Sha3512Digest();
        } else {
            throw new ParseException("Unknown hash algorithm used by this certificate signing request: " 
                                            + ai, 0);
        }

        // the signature
        signature = ((AsnOctetStringWithTag) certificationRequest.getElement(2)).getBitOctets();
    }

    /**
     * Creates a certificate signing request for the given distinguished name
     * and RSA or EC key.
     *
     * @param subject Subject distinguished name.
     * @param hashAlgId Hash algorithm.
     * @param modulus RSA modulus.
     * @param publicExponent RSA public exponent.
     * @param ecParams EC public key, or null for an RSA key.
     */
    public CertificationRequest(DistinguishedName subject, HashAlgorithm hashAlgId,
                                byte[] modulus, byte[] publicExponent, EcParameters ecParams) {
        this.version = BigInteger.ZERO;
        this.subject = subject;
        this.sigHelper = hashAlgId;
        this.modulus = modulus;
        this.publicExponent = publicExponent;
        this.ecPublicKey = ecParams;
        // Built requests always use version 0 and take the key algorithm from whether an EC key
        // was given; for EC keys the curve OID becomes the parameters.
        algorithmId = ObjectIdentifier.fromDer(null != ecParams ? ObjectIdentifier.OID_1_2_840_10045_2_1 : ObjectIdentifier.RSA_ENCRYPTION);
        if (null != ecParams) {
            algorithmParams = ObjectIdentifier.fromDer(ecParams.getCurve().getOid());
        }
    }

    private final Sequence buildRequest()
                                    throws IOException {
        Sequence certReq = new Sequence(true);

        certReq.addElement(buildRequestInfo());

        // the signature
        Sequence s = new Sequence(true);
        certReq.addElement(s);

        // A parsed request keeps the signature algorithm it was read with; a built request picks
        // one from the hash helper, using the signature OID for EC keys and the digest OID
        // otherwise.
        if (null == signatureAlgorithm) {
            signatureAlgorithm = ecPublicKey != null ? sigHelper.getSignatureOid() : sigHelper.getDigestOid();
        }
        s.addElement(signatureAlgorithm);
        // PSS parameters replace the NULL parameter; the NULL is written only for non-PSS
        // algorithms and only when useNullParams is set.
        if (null != pssParams) {
            s.addElement(pssParams);
        } else if (useNullParams) {
            s.addElement(AsnNull.INSTANCE);
        }

        // Same layout as the public key: a zero byte is put in front of the stored signature, so
        // setSignature must receive the bare signature bytes.
        byte[] sig = new byte[this.signature.length + 1];
        System.arraycopy(this.signature, 0, sig, 1, this.signature.length);
        AsnOctetStringWithTag bs1 = new AsnOctetStringWithTag(sig);
        certReq.addElement(bs1);

        return certReq;
    }

    /**
     * The request info is rebuilt on every call from the current fields, so extensions added later
     * are included in both the digest and the encoding.
     */
    private final synchronized Sequence buildRequestInfo()
                    throws IOException {
        // A subject is required, plus either an EC key or both modulus and exponent.
        if (null == this.subject || ((null == publicExponent || null == modulus) && null == ecPublicKey)) {
            throw new NullPointerException("getCertReqInfo() params null");
        }

        Sequence certReqInfo = new Sequence(true);

        // Version: 0 = 1
        AsnInteger versionAsn = new AsnInteger(version);
        certReqInfo.addElement(versionAsn);

        // Subject
        certReqInfo.addElement(this.subject);

        // Subject public key info
        Sequence subjectPkInfo = new Sequence(true);
        certReqInfo.addElement(subjectPkInfo);

        // Algorithm id
        Sequence algId = new Sequence(true);
        subjectPkInfo.addElement(algId);
        algId.addElement(algorithmId);
        if (algorithmParams != null) {
            algId.addElement(algorithmParams);
        }

        // "The" public key
        byte[] key;
        if (null != ecPublicKey) {
            key = ecPublicKey.getEncoded();
        } else {
            Sequence keyValueSeq = new Sequence(true);

            keyValueSeq.addElement(new AsnInteger(this.modulus));
            keyValueSeq.addElement(new AsnInteger(this.publicExponent));
            key = keyValueSeq.getEncoded();
        }
        // The key bytes are shifted right by one to leave a leading zero byte in front; e.g. a
        // 270-byte key yields a 271-byte value whose first byte is 0.
        byte[] key2 = new byte[key.length + 1];
        System.arraycopy(key, 0, key2, 1, key.length);
        AsnOctetStringWithTag pkValues = new AsnOctetStringWithTag(key2);
        // Add public key value.
        subjectPkInfo.addElement(pkValues);

        // Attributes context
        Sequence attrsContext = new Sequence(false);
        // Add the implicitly tagged context.
        certReqInfo.addElement(new DERTaggedObject(attrsContext, 0, true));

        // The requested extensions.
        if (null != extensions && !extensions.isEmpty()) {
            // CertificationRequestInfo: Extension requests.
            Sequence extensionAttribute = new Sequence(true);
            attrsContext.addElement(extensionAttribute);
            extensionAttribute.addElement(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_2_840_113549_1_9_14));
            Sequence extensionAttributeValues = new Sequence(false);
            extensionAttribute.addElement(extensionAttributeValues);
            Sequence singleExtensionAttribute = new Sequence(true);
            extensionAttributeValues.addElement(singleExtensionAttribute);

            for (CertificateExtension ex : extensions) {
                singleExtensionAttribute.addElement(ex);
            }

        }

        // Add Microsoft attributes
        if (null != cspAttribute) {
            attrsContext.addElement(cspAttribute);
        }
        if (null != osVersionAttribute) {
            attrsContext.addElement(osVersionAttribute);
        }
        if (null != clientIdAttribute) {
            attrsContext.addElement(clientIdAttribute);
        }
        // Add unsupported attributes
        for (CmsAttribute a : unsupportedAttributes) {
            attrsContext.addElement(a);
        }

        return certReqInfo;
    }

    /**
     * Adds extension to this certification request.
     *
     * @param ex The extension to be added.
     */
    public synchronized void addExtension(CertificateExtension ex) {
        this.extensions.add(ex);
    }

    /**
     * Gets the requested subject distinguished name of the certificate signing request.
     *
     * @return DistinguishedName The requested subject distinguished name of the certificate signing request.
     */
    public DistinguishedName getSubject() {
        return subject;
    }

    /**
     * Gets the OID of the hash algorithm used for the signature.
     *
     * @return the hash algorithm OID in dotted form.
     */
    public String getSignatureAlgorithm() {
        // This returns the OID of the hash helper, not the signature algorithm OID read from the
        // request.
        return sigHelper.getOid().toDotString();
    }

    public String getCurveName() {
        // Returns null for RSA keys.
        return ecPublicKey == null ? null : ObjectIdentifier.fromDer(ecPublicKey.getCurve().getOid()).toDotString();
    }

    /**
     * Gets the public modulus in bits.
     *
     * @return The modulus in bits.
     */
    public int getKeySize() {
        return keySize;
    }

    /**
     * Gets the public modulus.
     *
     * @return the public modulus.
     */
    public byte[] getModulus() {
        return this.modulus;
    }

    /**
     * Gets the public exponent.
     *
     * @return the public exponent.
     */
    public byte[] getPublicExponent() {
        return this.publicExponent;
    }

    public EcParameters getEcPublicKey() {
        return ecPublicKey;
    }

    /**
     * Gets the requested key usage.
     *
     * @return The requested key usage or null if no key usage is requested.
     */
    public KeyUsage getKeyUsage() {
        return keyUsage;
    }

    /**
     * Gets the requested extended key usage.
     *
     * @return The requested extended key usage or null if no extended key usage is requested.
     */
    public ExtendedKeyUsageExtension getExtendedKeyUsage() {
        return extendedKeyUsage;
    }

    /**
     * Gets the requested subject alternative name or null if the request does not contain a subject
     * alternate name.
     *
     * @return the requested subject alternative name or null if the request does not contain a subject
     *         alternate name.
     */
    public CmpRegistrationInfo getSubjectAltName() {
        return subjectAltName;
    }

    /**
     * Gets the request restriction.
     *
     * @return the request restriction.
     */
    public TextValue getRestriction() {
        return restriction;
    }

    /**
     * Gets all requested unsupported extensions.
     *
     * @return all requested unsupported extensions.
     */
    public List<CertificateExtension> getUnsupportedExtensions() {
        return Collections.unmodifiableList(unsupportedExtensions);
    }

    public List<CmsAttribute> getUnsupportedAttributes() {
        return Collections.unmodifiableList(unsupportedAttributes);
    }


    /**
     * Verifies the certificate signing request.
     *
     * @return True if all signatures in the certificate signing requests are good.
     */
    public boolean verifySignature()
                            throws IOException, VerificationException, ParseException, SignatureDefectException {
        // The PKCS#1 v1.5 or PSS policy is checked in addition to the hash and key policy below.
        SignatureAlgorithm signingEncAlg = null;
        boolean isPss = signatureAlgorithm.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_1_10);
        if (isPss) {
            signingEncAlg = new RsaPssAlgorithm();
        }
        byte[] tbsDigest = computeTbsDigest();
        boolean isPkcs1v15 = signatureAlgorithm.matchesDer(ObjectIdentifier.RSA_ENCRYPTION)
                        || signatureAlgorithm.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_1_2)
                        || signatureAlgorithm.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_1_4)
                        || signatureAlgorithm.matchesDer(ObjectIdentifier.SHA1_WITH_RSA)
                        || signatureAlgorithm.matchesDer(ObjectIdentifier.OTHER_PKCS1_SIGNATURE)
                        || signatureAlgorithm.matchesDer(ObjectIdentifier.SHA256_WITH_RSA)
                        || signatureAlgorithm.matchesDer(ObjectIdentifier.SHA384_WITH_RSA)
                        || signatureAlgorithm.matchesDer(ObjectIdentifier.SHA512_WITH_RSA)
                        || signatureAlgorithm.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_1_14)
                        || signatureAlgorithm.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_13)
                        || signatureAlgorithm.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_14)
                        || signatureAlgorithm.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_15)
                        || signatureAlgorithm.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_16)
                        || signatureAlgorithm.matchesDer(ObjectIdentifier.SHA512_256_WITH_RSA)
                        || signatureAlgorithm.matchesDer(ObjectIdentifier.OID_1_3_36_3_3_1_2);
        if (isPkcs1v15) {
            signingEncAlg = new Pkcs1v15Algorithm();
        }

        boolean verOk;
        int fieldSize, keySize;
        SignatureAlgorithm sigOp;
        if (signatureAlgorithm.matchesDer(ObjectIdentifier.OID_1_2_840_10045_4_1)
                        || signatureAlgorithm.matchesDer(ObjectIdentifier.OID_1_2_840_10045_4_3_1)
                        || signatureAlgorithm.matchesDer(ObjectIdentifier.OID_1_2_840_10045_4_3_2)
                        || signatureAlgorithm.matchesDer(ObjectIdentifier.OID_1_2_840_10045_4_3_3)
                        || signatureAlgorithm.matchesDer(ObjectIdentifier.OID_1_2_840_10045_4_3_4)
                        || signatureAlgorithm.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_9)
                        || signatureAlgorithm.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_10)
                        || signatureAlgorithm.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_11)
                        || signatureAlgorithm.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_12)) {
            // ECDSA, DER encoded X9.62 signature
            Sequence signatureValue = (Sequence) DerParser.parseDer(signature);
            // Both ECDSA branches need the EC public key; a request with an RSA key and an ECDSA
            // algorithm fails here.
            fieldSize = ecPublicKey.getFieldSize();
            keySize = ecPublicKey.getCurve().getPrime().bitLength();
            try {
                EcdsaVerifier verifier = new EcdsaVerifier(ecPublicKey.getCurve());
                sigOp = verifier;
                verOk = verifier.verify(signatureValue, tbsDigest, ecPublicKey);
            } catch (Exception ex) {
                throw new ParseException("ECDSA X9.62 CSR verify: " + ex, 0);
            }
        } else if (signatureAlgorithm.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_1)
                        || signatureAlgorithm.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_2)
                        || signatureAlgorithm.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_3)
                        || signatureAlgorithm.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_4)
                        || signatureAlgorithm.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_5)
                        || signatureAlgorithm.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_8)
                        || signatureAlgorithm.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_9)
                        || signatureAlgorithm.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_10)
                        || signatureAlgorithm.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_11)
                        || signatureAlgorithm.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_6)) {
            // plain R + S
            fieldSize = ecPublicKey.getFieldSize();
            keySize = ecPublicKey.getCurve().getPrime().bitLength();
            int keyByteCount = fieldSize / 8;
            // A plain signature is R followed by S, each fieldSize / 8 bytes; e.g. a 256-bit field
            // needs exactly 64 bytes, anything else is rejected before splitting.
            if (fieldSize / 4 != signature.length) {
                throw new ParseException("Plain ECDSA CSR signature has wrong length " + HexUtil.toHex(signature), 0);
            }
            // The first half is R and the second half is S, both read as unsigned big-endian
            // numbers.
            byte[] tmp = new byte[keyByteCount];
            System.arraycopy(signature, 0, tmp, 0, keyByteCount);
            BigInteger r = new BigInteger(1, tmp);
            tmp = new byte[keyByteCount];
            System.arraycopy(signature, keyByteCount, tmp, 0, keyByteCount);
            BigInteger s = new BigInteger(1, tmp);
            try {
                EcdsaVerifier verifier = new EcdsaVerifier(ecPublicKey.getCurve());
                sigOp = verifier;
                verOk = verifier.verifyRaw(r, s, tbsDigest, ecPublicKey);
            } catch (Exception ex) {
                throw new ParseException("ECDSA plain CSR verify: " + ex, 0);
            }
        } else {
            // Any RSA algorithm that is neither PSS nor a listed PKCS#1 v1.5 OID is rejected.
            if (!isPss && !isPkcs1v15) {
                String algName = signatureAlgorithm.toString();
                throw new SignatureDefectException("Unsupported CSR signature alg: " + algName, algName);
            }
            sigOp = new RsaSignatureAlgorithm();
            // The salt length stays 0 for PKCS#1 v1.5 and is taken from the PSS parameters
            // otherwise.
            int saltLength = 0;
            if (isPss) {
                saltLength = pssParams.getSaltLength();
                Logger.logTrace("Validating a RSA PSS CSR signature with hash alg="
                                        + sigHelper.getDigestName() + " and salt length=" + saltLength + ".");
            }
            BigInteger m = new BigInteger(1, modulus);
            BigInteger e = new BigInteger(1, publicExponent);
            RsaPublicKey pubKey = new RsaPublicKey(m, e);
            // Here the key size is the exact bit length of the modulus, unlike the byte-rounded
            // value from the parse.
            keySize = m.bitLength();
            // A field size of -1 marks an RSA key for the policy check.
            fieldSize = -1;
            verOk = RsaSignatureAlgorithm.verify(signature, tbsDigest, saltLength, sigHelper.getOid(), pubKey);
        }
        // A failed signature is only logged here; the policy checks below still run and may throw.
        if (! verOk) {
            Logger.logError("Certification request verify failed. Sig=" + HexUtil.toHex(signature) + ", tbsRespHash=" + HexUtil.toHex(tbsDigest));
        }
        Date notBefore = null; // no validity check
        boolean maxValidityCheck = false;
        List validationStatus = null;
        Date now = new java.util.Date();
        // Policy checks use the current time, no start date and no maximum validity check, so they
        // can reject algorithms or key sizes that are expired now.
        sigHelper.checkAgainstDates(notBefore, now, -1, -1, maxValidityCheck, validationStatus);
        if (null != signingEncAlg) {
            signingEncAlg.checkAgainstDates(notBefore, now, -1, -1, maxValidityCheck, validationStatus);
        }
        sigOp.checkAgainstDates(notBefore, now, keySize, fieldSize, maxValidityCheck, validationStatus);
        return verOk;
    }

    /**
     * Creates the digest of the tbsCertificationRequest section using the request's hash algorithm.
     * @return the tbs digest.
     */
    public byte[] computeTbsDigest()
                            throws IOException {
        // The digest covers the re-encoded request info, so it matches the signed data only if
        // re-encoding gives the same bytes that were signed.
        byte[] tbsData = buildRequestInfo().getEncoded();
        // The helper is copied so repeated calls each start a fresh digest.
        HashAlgorithm md = sigHelper.copy();
        md.update(tbsData);
        return md.doFinal();
    }

    public void setSignature(byte[] sig) {
        signature = sig;
    }

    /**
     * Writes the encoded certification request to the given stream.
     *
     * @exception java.io.IOException If the signature is not set or a DER encoding error occured.
     */
    @Override
    public void encodeTo(java.io.OutputStream os)
                    throws IOException {
        // The signature has to be set first, since buildRequest cannot encode the request without
        // it.
        if (null == signature) {
            throw new IOException("The signature has to be set before calling CertificationRequest.getEncoded().");
        }
        buildRequest().encodeTo(os);
    }

    /**
     * Builds the whole request to measure it and turns encoding errors into
     * IllegalArgumentException.
     */
    @Override
    public long getEncodedLength() {
        long len = 0;
        try {
            len = buildRequest().getEncodedLength();
        } catch (java.io.IOException e) {
            Logger.logException(e);
            throw new IllegalArgumentException("certReq.gdl " + e.getMessage());
        }
        return len;
    }

    @Override
    public byte[] getContent()
                    throws IOException {
        return buildRequest().getContent();
    }

    @Override
    public long getContentLength() {
        long len = 0;
        try {
            len = buildRequest().getContentLength();
        } catch (java.io.IOException e) {
            Logger.logException(e);
            throw new IllegalArgumentException("certReq.gvdl " + e.getMessage());
        }
        return len;
    }

    /**
     * <p>Get the content in form of an indented string.
     * <p>
     * @param indent Indent.
     * @param first Indicates if the indent should be printed
     *              before the first line.
     * @return The string representation.
     */
    @Override
    public String toIndentedString(String indent, boolean first)
                    throws ParseException {
        String indent2 = indent + "    ";
        String indent3 = indent + "        ";
        String indent4 = indent + "            ";
        String indent5 = indent + "                ";
        String indent6 = indent + "                    ";
        StringBuilder sb = new StringBuilder();
        if (first) {
            sb.append(indent);
        }

        sb.append("{\n");
        sb.append(indent2 + "certificationRequestInfo = \n");
                   sb.append(indent2 + "{\n");
        // The version is shown as stored value plus one, so 0 prints as 1.
        sb.append(indent3 + "version = " + (version.intValue() + 1) + '\n');
        sb.append(indent3 + "subject = \n");
        sb.append(subject.toIndentedString(indent3, true) + "\n");
        sb.append(indent3 + "subjectPKInfo = \n");
        sb.append(indent3 + "{\n");
        sb.append(indent4 + "algorithm = " + algorithmId.toString() + '\n');
        sb.append(indent4 + "subject public key =\n");
        sb.append(indent4 + "{\n");
        if (ecPublicKey != null) {
            sb.append(indent5 + " curve = " + ecPublicKey.getCurve() + '\n');
            sb.append(indent5 + " point = " + ecPublicKey);
        } else {
            sb.append(indent5 + "modulus=");
            String newIndent = indent + "                        ";
            appendHex(modulus, sb, newIndent, false);
            sb.append('\n' + indent5 + "public exponent =");
            appendHex(publicExponent, sb, newIndent, false);
        }
        sb.append('\n' + indent4 + "}\n");
        sb.append(indent3 + "}\n");
        sb.append(indent3 + "requested supported extensions = \n");
        sb.append(indent3 + "{\n");
        for (CertificateExtension ex : extensions) {
            sb.append(ex.getOid().toIndentedString(indent4, true));
            sb.append(" = ");
            sb.append(ex.toIndentedString(indent4, false) + '\n');
        }
        sb.append(indent3 + "}\n");
        sb.append(indent3 + "requested unsupported extensions = \n");
        sb.append(indent3 + "{\n");
        for (CertificateExtension ex : unsupportedExtensions) {
            sb.append(ex.getOid().toIndentedString(indent4, true));
            sb.append(" = ");
            sb.append(ex.toIndentedString(indent4, false) + '\n');
        }
        sb.append(indent3 + "}\n");
        sb.append(indent3 + "requested unsupported attributes = \n");
        sb.append(indent3 + "{\n");
        for (CmsAttribute ex : unsupportedAttributes) {
            sb.append(ex.getAttributeType().toIndentedString(indent4, true));
            sb.append(" = ");
            sb.append(ex.toIndentedString(indent4, false) + '\n');
        }
        sb.append(indent3 + "}\n");
        sb.append(indent2 + "}\n");
        sb.append(indent2 + "signatureAlgorithm = " + signatureAlgorithm.toString() + '\n');
        sb.append(indent2 + "signature =");
        appendHex(signature, sb, indent6, false);
        sb.append("\n" + indent + "}");
        return sb.toString();
    }
}
