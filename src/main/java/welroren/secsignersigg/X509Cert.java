/*
 * Turns a DER-encoded X.509 certificate into fields and writes it back out, or assembles a new
 * certificate from setters. When parsing, a constructor reads one DER object and parse walks the
 * tbsCertificate with a running index. It decodes the public key either as an EC point or as an
 * RSA SEQUENCE, collects the extensions, and maps the outer signature algorithm OID to a digest
 * kept in algorithmInfo. When building, the HashAlgorithm constructor and the setters fill the
 * fields. getEncodedTbs then hashes the rebuilt tbsCertificate, setSignature stores the signature,
 * and encodeTo writes the whole certificate. The query helpers look up extensions by OID through
 * getExtensions and cast them to the expected extension classes.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/***************************************************************************/
/*
* Parses and builds X.509 certificates.
*/
public class X509Cert extends CertificateBase implements LabeledStrings {
    /**
     * encodedPublicKey holds the subjectPublicKeyInfo key bytes: the EC point, or the encoded RSA
     * SEQUENCE. buildTbsCertificate overwrites it on every call.
     */
    private byte[] encodedPublicKey, rsaModulus, rsaPublicExponent;
    private EcParameters ecPublicKey;
    private ObjectIdentifier tbsSignatureAlgorithm;
    /**
     * Both flags default to true, so a built certificate writes a NULL parameter into its
     * algorithm identifiers; parse sets them from the input so that re-encoding keeps NULL out
     * where it was absent.
     */
    private boolean tbsSignatureHasParams = true;
    private boolean signatureHasParams = true;
    private PssParameters tbsRsaPssParams;
    private ObjectIdentifier publicKeyAlgorithm;
    private int publicKeyBitLength;
    /**
     * AsnNull by default, as for RSA; null means the algorithm identifier had no parameters, and
     * buildTbsCertificate then writes none.
     */
    private Asn1Object publicKeyParams = AsnNull.INSTANCE;
    private DistinguishedName subject;
    private DERTaggedObject issuerUniqueId, subjectUniqueId;
    /**
     * Only stored and returned here; no method in this class reads it.
     */
    private Long validationTime;
    /**
     * Recorded for isLenient only; parse does not consult it.
     */
    private boolean lenient;

    public X509Cert(byte[] cert) throws ParseException, IOException {
        this(new ByteArrayInputStream(cert), false);
    }

    public X509Cert(byte[] cert, boolean lenient) throws ParseException, IOException {
        this(new ByteArrayInputStream(cert), lenient);
    }

    public X509Cert(InputStream is) throws ParseException, IOException {
        this(is, false);
    }

    /**
     * Reads exactly one DER object from the stream; anything but a SEQUENCE is rejected before
     * parse runs. lenient is assigned after parse, so a parse failure leaves no object at all.
     */
    private X509Cert(InputStream is, boolean lenient) throws ParseException, IOException {
        if (null == is) throw new IOException("Cannot parse certificate data: No data provided.");
        Asn1Object obj = DerParser.readDerObject(is);
        if (!(obj instanceof Sequence)) throw new ParseException(
                "Invalid X509Cert class: " + (obj == null ? "<null obj>" : obj.getClass().getName()), 0);
        parse((Sequence) obj);
        this.lenient = lenient;
    }

    /**
     * Certificates built from an existing Sequence are never lenient.
     */
    public X509Cert(Sequence cert) throws ParseException {
        parse(cert);
    }

    /**
     * This is a convenience constructor to use for creating a x.509 certificate.
     */
    public X509Cert(HashAlgorithm sig) {
        // Starts an empty certificate to be filled by setters: there are no extensions, and
        // version value 2 is encoded as v3. The given HashAlgorithm later picks the algorithm OIDs
        // and computes the digest in getEncodedTbs.
        extensions = new LinkedList<>();
        byte[] oneDimensionalArray = {2};
        version = new BigInteger(oneDimensionalArray);
        algorithmInfo = sig;
    }

    // Build a certificate from an internal sequence object.
    // Use the InputStream constructor for parsing an external source.
    protected synchronized void parse(Sequence seq) throws ParseException, SignatureDefectException {
        // seq is the Certificate SEQUENCE: tbsCertificate, signatureAlgorithm, signatureValue, in
        // that order.
        if (null == seq) throw new ParseException("cert is null", 0);
        Asn1Object cObj = seq.getElement(0);
        // Some sources wrap the certificate as an attribute whose first element is the attribute
        // type OID; in that case the real Certificate SEQUENCE is the second element, and it
        // replaces seq.
        if ((cObj instanceof ObjectIdentifier)
                && (((ObjectIdentifier) cObj).matchesDer(ObjectIdentifier.ATTR_USER_CERTIFICATE)
                        || ((ObjectIdentifier) cObj).matchesDer(ObjectIdentifier.ATTR_CA_CERTIFICATE)
                        || ((ObjectIdentifier) cObj).matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_9_22_1)))
            seq = (Sequence) seq.getElement(1);
        Sequence tbsCert = (Sequence) seq.getElement(0);
        int i = 0;

        // tbsCertificate
        Asn1Object asnObj = tbsCert.getElement(i);
        // The version is an optional explicit [0]; when it is present, every later field moves one
        // index further on.
        if (asnObj instanceof DERTaggedObject) {
            DERTaggedObject taggedObj = (DERTaggedObject) asnObj;
            AsnInteger v = (AsnInteger) taggedObj.asExplicit();
            version = v.toBigInteger();
            i++;
        } else {
            // An absent version means value 0, which is X.509 v1.
            byte[] oneDimensionalArray = {0};
            version = new BigInteger(oneDimensionalArray);
        }

        serialNumber = ((AsnInteger) tbsCert.getElement(i++)).toBigInteger();

        AlgorithmIdentifier tbsSigId = new AlgorithmIdentifier((Sequence) tbsCert.getElement(i++));
        tbsSignatureAlgorithm = tbsSigId.getAlgorithm();

        // Records whether parameters followed the OID, so buildTbsCertificate can write NULL back
        // only where the input had it.
        tbsSignatureHasParams = tbsSigId.getElementCount() > 1;
        // For RSA-PSS the TBS parameters are decoded with no default hash; the outer signature
        // algorithm later depends on them.
        if (tbsSignatureAlgorithm.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_1_10))
            tbsRsaPssParams = new PssParameters((Sequence) tbsSigId.getParameters(), null);

        Sequence issuerSeq = (Sequence) tbsCert.getElement(i++);
        issuer = new DistinguishedName(issuerSeq);

        Sequence validity = (Sequence) tbsCert.getElement(i++);
        notBeforeTime = (AsnTime) validity.getElement(0);
        notAfterTime = (AsnTime) validity.getElement(1);

        Sequence subjectSeq = (Sequence) tbsCert.getElement(i++);
        subject = new DistinguishedName(subjectSeq);

        // parse the public key
        Sequence subjectPublicKeyInfo = (Sequence) tbsCert.getElement(i);
        Sequence algorithmID = (Sequence) subjectPublicKeyInfo.getElement(0);
        publicKeyAlgorithm = (ObjectIdentifier) algorithmID.getElement(0);
        // A one-element AlgorithmIdentifier has no parameters; null makes buildTbsCertificate
        // leave them out.
        if (algorithmID.size() == 1)
            publicKeyParams = null;
        else publicKeyParams = algorithmID.getElement(1);

        AsnOctetStringWithTag pubKey = (AsnOctetStringWithTag) subjectPublicKeyInfo.getElement(1);
        encodedPublicKey = pubKey.getBitOctets();
        // An EC key is read as a point on the curve named by the parameters; its bit length is the
        // bit length of the curve prime, so a 256-bit prime gives 256.
        if (publicKeyAlgorithm.matchesDer(ObjectIdentifier.OID_1_2_840_10045_2_1)) {
            EcCurve curve = EcCurve.fromAsn1(publicKeyParams);
            try {
                ecPublicKey = new EcParameters(curve, encodedPublicKey);
                publicKeyBitLength = ecPublicKey.getCurve().getPrime().bitLength();
            } catch (Exception ex) {
                throw new ParseException("Invalid EC pub key: " + ex, 0);
            }
        } else {
            // Every other algorithm is treated as RSA: the key bytes must hold a DER SEQUENCE of
            // modulus and exponent.
            ByteArrayInputStream pis = new ByteArrayInputStream(encodedPublicKey);
            try {
                Asn1Object pubKeyObj = DerParser.readDerObject(pis);
                if (!(pubKeyObj instanceof Sequence)) throw new ParseException(
                        "Invalid pubKey in cert class: " + pubKeyObj.getClass().getName(), 0);
                Sequence pubKeySeq = (Sequence) pubKeyObj;
                pis.close();
                rsaModulus = ((AsnInteger) pubKeySeq.getElement(0)).getValueBytes();
                // Bit length is the modulus byte count times 8 after dropping a leading zero byte:
                // a 257-byte modulus starting with 0x00 gives 256 << 3 = 2048.
                publicKeyBitLength = getRsaModulusLength() << 3;
                AsnInteger exponentObj = (AsnInteger) pubKeySeq.getElement(1);
                rsaPublicExponent = exponentObj.getValueBytes();
                // A public exponent of 1 leaves the value unchanged, so the certificate is
                // rejected with error offset 1.
                if (exponentObj.toBigInteger().equals(BigInteger.valueOf(1)))
                    throw new ParseException("Public exponent is 1. Cerificate is unsafe.", 1);
            } catch (IOException ex) {
                throw new ParseException("pub key in cert: " + ex.getMessage(), 0);
            }
        }
        extensions = new LinkedList<>();
        // The optional tagged fields start at index 7, which is the slot after
        // subjectPublicKeyInfo when the version field is present.
        for (int iExt = 7; iExt < tbsCert.size(); iExt++) {
            DERTaggedObject extenField = (DERTaggedObject) tbsCert.getElement(iExt);
            // Tag 1 and tag 2 are kept as raw tagged objects so they can be written back
            // unchanged; tag 3 wraps a SEQUENCE of extension SEQUENCEs.
            switch (extenField.getTagNumber()) {
                case 1: /* issuerUniqueId */
                    issuerUniqueId = extenField;
                    break;
                case 2: /* subjectUniqueId */
                    subjectUniqueId = extenField;
                    break;
                case 3: /* extensions */
                    Sequence extensionSeq = (Sequence) extenField.asExplicit();
                    for (int j = 0; j < extensionSeq.size(); j++) {
                        Sequence extSeq = (Sequence) extensionSeq.getElement(j);
                        try {
                            // decodeExtension chooses the concrete extension class, which the
                            // query helpers below rely on when they cast.
                            CertificateExtension ext = CertificateExtension.decodeExtension(extSeq);
                            extensions.add(ext);
                        } catch (IOException ex) {
                            // The error offset is the tbsCertificate index of the extensions
                            // field, not the index of the failing extension.
                            throw new ParseException(
                                    "Cannot parse certificate extension:  " + ex.getMessage(), iExt);
                        }
                    } // for all extensions
                    break;
                default: /* Problem */
                    throw new ParseException(
                            "Found tagged object with tag " + extenField.getTagNumber()
                                    + " in TBSCertificate.", iExt);
            }
        }/* for */

        // The outer signatureAlgorithm is element 1 of the Certificate SEQUENCE; its parameters
        // flag is tracked apart from the TBS one.
        AlgorithmIdentifier acsi = new AlgorithmIdentifier((Sequence) seq.getElement(1));
        signatureAlgOid = acsi.getAlgorithm();
        signatureHasParams = acsi.getElementCount() > 1;
        // Outer RSA-PSS parameters are decoded with the hash OID from the TBS parameters passed as
        // the second argument, and the digest follows the PSS hash. A certificate whose TBS lacks
        // PSS parameters is rejected.
        if (signatureAlgOid.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_1_10)) {
            if (null == tbsRsaPssParams)
                throw new ParseException(
                        "Found RSA-PSS parameters in the signature algorithm of the certificate but not in TBSCertificate.",
                        0);
            ObjectIdentifier hashOid = tbsRsaPssParams.getHashAlgorithm();
            pssParams = new PssParameters((Sequence) acsi.getParameters(), hashOid);
            // Each of the branches below maps one signature algorithm OID to the digest used by
            // getEncodedTbs; any OID not listed fails the parse.
            algorithmInfo = DigestFactory.forOid(pssParams.getHashAlgorithm());
        } else if (signatureAlgOid.matchesDer(ObjectIdentifier.SHA1_WITH_RSA))
            algorithmInfo = new DigestCalculator();
        else if (signatureAlgOid.matchesDer(ObjectIdentifier.SHA256_WITH_RSA))
            algorithmInfo = new Sha256Digest();
        else if (signatureAlgOid.matchesDer(ObjectIdentifier.SHA384_WITH_RSA))
            algorithmInfo = new Sha384Digest();
        else if (signatureAlgOid.matchesDer(ObjectIdentifier.SHA512_WITH_RSA))
            algorithmInfo = new Sha512Digest();
        else if (signatureAlgOid.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_1_14))
            algorithmInfo = new Sha224Digest();
        else if (signatureAlgOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_14))
            algorithmInfo = new Sha3256Digest();
        else if (signatureAlgOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_15))
            algorithmInfo = new Sha3384Digest();
        else if (signatureAlgOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_16))
            algorithmInfo = new Sha3512Digest();
        else if (signatureAlgOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_13))
            algorithmInfo = new Sha3224Digest();
        else if (signatureAlgOid.matchesDer(ObjectIdentifier.OID_1_3_36_3_3_1_2))
            algorithmInfo = new Ripemd160Digest();
        else if (signatureAlgOid.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_1_4))
            algorithmInfo = new MD5Digest();
        else if (signatureAlgOid.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_1_2))
            algorithmInfo = new Md2Digest();
        else if (signatureAlgOid.matchesDer(ObjectIdentifier.SHA512_224_WITH_RSA))
            algorithmInfo = new Sha512224Digest();
        else if (signatureAlgOid.matchesDer(ObjectIdentifier.OID_1_2_840_10045_4_1))
            algorithmInfo = new DigestCalculator();
        else if (signatureAlgOid.matchesDer(ObjectIdentifier.OID_1_2_840_10045_4_3_1))
            algorithmInfo = new Sha224Digest();
        else if (signatureAlgOid.matchesDer(ObjectIdentifier.OID_1_2_840_10045_4_3_2))
            algorithmInfo = new Sha256Digest();
        else if (signatureAlgOid.matchesDer(ObjectIdentifier.OID_1_2_840_10045_4_3_3))
            algorithmInfo = new Sha384Digest();
        else if (signatureAlgOid.matchesDer(ObjectIdentifier.OID_1_2_840_10045_4_3_4))
            algorithmInfo = new Sha512Digest();
        else if (signatureAlgOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_9))
            algorithmInfo = new Sha3224Digest();
        else if (signatureAlgOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_10))
            algorithmInfo = new Sha3256Digest();
        else if (signatureAlgOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_11))
            algorithmInfo = new Sha3384Digest();
        else if (signatureAlgOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_12))
            algorithmInfo = new Sha3512Digest();
        else throw new ParseException(
                "Unknown hash algorithm used by this certificate: " + acsi, 0);

        // The signatureValue BIT STRING is element 2; its bytes are what encodeTo writes back.
        AsnOctetStringWithTag signature = (AsnOctetStringWithTag) seq.getElement(2);
        encodedSignature = signature.getBitOctets();
    }

    public synchronized void setIssuer(DistinguishedName dn) {
        issuer = dn;
    }

    public DistinguishedName getSubject() {
        return subject;
    }

    public synchronized void setSubject(DistinguishedName dn) {
        subject = dn;
    }

    public synchronized void setSerialNumber(BigInteger serial) {
        serialNumber = serial;
    }

    /**
     * Times set here are built with the second AsnTime argument set to false.
     */
    public synchronized void setNotBefore(Date date) {
        notBeforeTime = new AsnTime(date, false);
    }

    public void setNotAfter(Date date) {
        notAfterTime = new AsnTime(date, false);
    }

    /**
     * Returns the encoded public key as contained in the subjectPublicKeyInfo:
     * for RSA keys a SEQUENCE with the modulus and the public exponent,
     * for EC keys the encoded point.
     */
    public byte[] getEncodedPublicKey() {
        return encodedPublicKey;
    }

    public byte[] getRsaModulus() {
        return rsaModulus;
    }

    /**
     * DER INTEGERs carry a leading 0x00 when the top bit is set, so that byte is not counted: 257
     * bytes starting with 0x00 give 256, and 256 bytes starting with 0x8F give 256. It returns 0
     * for a null or empty modulus.
     */
    public int getRsaModulusLength() {
        return null == rsaModulus || rsaModulus.length < 1 ? 0
                : (rsaModulus[0] == 0 ? rsaModulus.length - 1 : rsaModulus.length);
    }

    public synchronized void setRsaPublicKey(byte[] pubMod, byte[] pubExp) {
        rsaModulus = pubMod;
        rsaPublicExponent = pubExp;
        // Switches the key type to RSA with NULL parameters; any ecPublicKey set earlier is not
        // cleared, and buildTbsCertificate prefers the EC key when both are set.
        publicKeyAlgorithm = ObjectIdentifier.fromDer(ObjectIdentifier.RSA_ENCRYPTION);
        publicKeyParams = AsnNull.INSTANCE;
    }

    public byte[] getRsaPublicExponent() {
        return rsaPublicExponent;
    }

    public EcParameters getEcPublicKey() {
        return ecPublicKey;
    }

    public void setEcPublicKey(EcParameters ecPubKey) throws ParseException {
        ecPublicKey = ecPubKey;
        publicKeyAlgorithm = ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_2_840_10045_2_1);
        // Only named curves work, because the parameters must be the curve OID; the fields above
        // are already updated when the exception is thrown.
        byte[] oid = ecPubKey.getCurve().getOid();
        if (null == oid)
            throw new ParseException("Only named elliptic curves are supported to create a certificate.", 0);
        publicKeyParams = ObjectIdentifier.fromDer(oid);
    }

    /**
     * @return the public key algorithm ID
     *     (RSA encryption or EC public key)
     */
    public ObjectIdentifier getPublicKeyAlgorithm() {
        // Fails with a NullPointerException carrying this message when neither parse nor a key
        // setter has set the algorithm.
        return Objects.requireNonNull(publicKeyAlgorithm, "Public key algorithm ID is not set.");
    }

    public int getPublicKeyBitLength() {
        // A bit length of 0 means neither the EC branch nor the RSA branch of parse ran; the
        // setters never set it, so built certificates throw here.
        if (1 > publicKeyBitLength) throw new NullPointerException("Public key bit length is not set.");
        return publicKeyBitLength;
    }

    /**
     * @return the extensions with the given OID, or null if there are no
     * matching extensions.
     */
    @Override
    public CertificateExtension[] getExtensions(ObjectIdentifier oid) {
        // Matching uses ObjectIdentifier.equals, and list order is kept; an empty result becomes
        // null rather than an empty array, so callers must check for null.
        final List<CertificateExtension> ee =
                extensions.stream().filter(e -> e.getOid().equals(oid)).collect(Collectors.toList());
        return ee.isEmpty() ? null : ee.toArray(new CertificateExtension[0]);
    }

    public synchronized void addExtension(CertificateExtension ext) {
        extensions.add(ext);
    }

    @Override()
    public CertificateExtension[] getCriticalExtensions(ObjectIdentifier oid) {
        // Delegates to getExtensions, so extensions with the OID are returned whether or not they
        // are marked critical.
        return getExtensions(oid);
    }

    /**
     * Expects a subject to be set; a common name is taken as a pseudonym if it contains ":PN"
     * anywhere.
     */
    public boolean hasPseudonym() {
        // Check the X.509 subject pseudonym attribute...
        if (subject.getPseudonym() != null) return true;
        // ..or the X.509 subject common name identifying the user as a pseudonym:
        String cn = getSubject().getCommonName();
        if (cn != null) return cn.contains(":PN");
        return false;
    }

    /**
     * This is the sequence Certificate in X.509. It can be used to get
     * the coding of that item by calling getEncoded() on it.
     */
    @Override
    protected Sequence getAsn1Sequence() throws IOException {
        Sequence x509cert = new Sequence(true);
        x509cert.addElement(buildTbsCertificate());
        Sequence sigAlgId = new Sequence(true);
        x509cert.addElement(sigAlgId);
        // A built certificate has no outer OID until the first encoding: EC keys take the digest
        // OID from algorithmInfo and others take its signature OID. The result is cached in the
        // field, so later encodings reuse it.
        if (null == signatureAlgOid) {
            boolean isEcCert = null != getEcPublicKey();
            signatureAlgOid = isEcCert
                    ? algorithmInfo.getDigestOid() : algorithmInfo.getSignatureOid();
        }
        sigAlgId.addElement(signatureAlgOid);
        // PSS parameters win; otherwise NULL is written only if signatureHasParams, which is true
        // for built certificates.
        if (null != pssParams) sigAlgId.addElement(pssParams);
        else if (signatureHasParams) sigAlgId.addElement(AsnNull.INSTANCE);
        // The signature is copied behind one 0x00 byte, the unused-bits count of the BIT STRING,
        // so a 256-byte signature becomes 257 content bytes.
        byte[] sigWithPad = new byte[encodedSignature.length + 1];
        System.arraycopy(encodedSignature, 0, sigWithPad, 1, encodedSignature.length);
        x509cert.addElement(new AsnOctetStringWithTag(
                sigWithPad)); // BIT String in RFC 3280
        return x509cert;
    }

    @Override
    public void encodeTo(OutputStream ostream) throws IOException {
        // The signature must be set first; without this check the copy in getAsn1Sequence would
        // fail on a null array.
        if (null == encodedSignature) throw new IOException("The signature has to be set " + "before calling getEncoded.");
        getAsn1Sequence().encodeTo(ostream);
    }

    // TBSCertificate
    private synchronized final Sequence buildTbsCertificate() throws IOException {
        // A certificate needs a serial number, an issuer, a subject, both times, and either both
        // RSA parts or an EC key; otherwise it throws IOException.
        if (null == serialNumber || null == issuer || null == subject || null == notBeforeTime
                || null == notAfterTime
                || (null == rsaPublicExponent || null == rsaModulus) && null == ecPublicKey)
            throw new IOException("getTbsCert params");
        Sequence seq = new Sequence(true);
        // Version 0 is the DER default and is omitted; a non-zero version goes into an explicit
        // [0]. version must be non-null, as parse and the HashAlgorithm constructor both ensure.
        if (version.intValue() != 0)
            seq.addElement(new DERTaggedObject(new AsnInteger(version), 0, false));
        seq.addElement(new AsnInteger(serialNumber));
        Sequence sigAlgId = new Sequence(true);
        seq.addElement(sigAlgId);
        // Same lazy choice as for the outer algorithm, but cached in tbsSignatureAlgorithm, which
        // setTbsSignatureAlgorithm can preset.
        if (null == tbsSignatureAlgorithm) {
            boolean isEcCert = null != getEcPublicKey();
            tbsSignatureAlgorithm = isEcCert
                    ? algorithmInfo.getDigestOid() : algorithmInfo.getSignatureOid();
        }
        sigAlgId.addElement(tbsSignatureAlgorithm);
        if (null != tbsRsaPssParams) sigAlgId.addElement(tbsRsaPssParams);
        else if (tbsSignatureHasParams) sigAlgId.addElement(AsnNull.INSTANCE);
        seq.addElement(issuer);
        Sequence validity = new Sequence(true);
        seq.addElement(validity);
        validity.addElement(notBeforeTime);
        validity.addElement(notAfterTime);
        seq.addElement(subject);
        Sequence subjectPublicKeyInfo = new Sequence(true);
        seq.addElement(subjectPublicKeyInfo);

        Sequence algorithm = new Sequence(true);
        subjectPublicKeyInfo.addElement(algorithm);
        algorithm.addElement(publicKeyAlgorithm);
        if (publicKeyParams != null) algorithm.addElement(publicKeyParams);
        // The key bytes are rebuilt from the current key on every call, so changes made by the
        // setters show up in encodedPublicKey and getPublicKeyInfo after the next build.
        if (null != ecPublicKey) encodedPublicKey = ecPublicKey.getEncoded();
        else {
            Sequence pubKey = new Sequence(true);
            pubKey.addElement(new AsnInteger(rsaModulus));
            pubKey.addElement(new AsnInteger(rsaPublicExponent));
            encodedPublicKey = pubKey.getEncoded();
        }
        // pad BIT STRING with leading 0x00-byte
        byte[] doublePubKey = new byte[encodedPublicKey.length + 1];
        System.arraycopy(encodedPublicKey, 0, doublePubKey, 1, encodedPublicKey.length);
        // Unique IDs go back in tag order before the extensions; they are only present for
        // certificates that were parsed with them.
        subjectPublicKeyInfo.addElement(new AsnOctetStringWithTag(doublePubKey));
        if (issuerUniqueId != null) seq.addElement(issuerUniqueId);
        if (subjectUniqueId != null) seq.addElement(subjectUniqueId);
        // The [3] field is written only when the list is not empty; extensions keep insertion or
        // parse order.
        if (!extensions.isEmpty()) {
            Sequence extSeq = new Sequence(true);
            seq.addElement(new DERTaggedObject(extSeq, 3, false));
            for (CertificateExtension ext : extensions)
                extSeq.addElement(ext);
        }
        return seq;
    }

    /**
     * Returns the digest of the encoded tbsCertificate.
     */
    @Override
    public byte[] getEncodedTbs() throws IOException {
        // Returns the digest of the DER tbsCertificate, not its encoding, so a caller signs this
        // hash. Working on a copy of algorithmInfo leaves the stored hash state untouched, so
        // repeated calls give the same result.
        byte[] tbsData = buildTbsCertificate().getEncoded();
        HashAlgorithm calc = algorithmInfo.copy();
        calc.update(tbsData);
        return calc.doFinal();
    }

    // Signature
    public void setSignature(byte[] value) {
        encodedSignature = value;
    }

    /**
     * Returns the signature.
     */
    public byte[] getSignature() {
        return encodedSignature;
    }

    /**
     * @return true if a QC statements extension declares the certificate qualified.
     */
    public boolean isQualifiedCertificate() {
        CertificateExtension statements[] = getExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_1_3));
        // Every QC statements extension is cast to QcStatements, relying on decodeExtension having
        // produced that class; the first one with QC types returns true.
        if (null != statements) for (CertificateExtension statement : statements)
            if (((QcStatements) statement).hasQcTypes()) return true;
        return false;
    }

    /**
     * @return true if a QC statement (QcSSCD) declares the private key to be on a qualified
     * signature creation device.
     */
    public boolean isOnSignatureCreationDevice() {
        CertificateExtension statements[] = getExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_1_3));
        if (null != statements) for (CertificateExtension statement : statements)
            if (((QcStatements) statement).hasStatement(ObjectIdentifier.OID_0_4_0_1862_1_4)) return true;
        return false;
    }

    /**
     * @return true if the QC type statement declares the certificate for electronic seals.
     */
    public boolean isSealCertificate() {
        CertificateExtension statements[] = getExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_1_3));
        if (null != statements) for (CertificateExtension statement : statements) {
            // A statements extension without a QC type statement is skipped, not failed.
            QcTypeStatement qcType = ((QcStatements) statement).getQcType();
            if (null != qcType && qcType.isElectronicSeals()) return true;
        }
        return false;
    }

    /**
     * @return true if the certificate is issued by a seal ID CA, i.e. its issuer's common name
     *         contains "sealID" (case ignored).
     */
    public boolean isSealIdCertificate() {
        String issuerName = null == issuer ? null : issuer.getCommonName();
        // The issuer common name is lowercased before the search, so "SealID" and "SEALID" both
        // match.
        return null != issuerName && issuerName.toLowerCase().contains("sealid");
    }

    /**
     * @return true if the certificate names its subject as its issuer.
     */
    public boolean isSelfSigned() {
        // Compares names only; the signature is not checked, and a certificate with no subject is
        // never self-signed.
        return null != subject && subject.equals(issuer);
    }

    /**
     * Very simple check for whether a certificate is a SigG CA certificate.
     */
    public boolean isCaCertificate() {
        CertificateExtension dtag[] = getCriticalExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.OID_0_2_262_1_10_12_0));
        // Without the OID_0_2_262_1_10_12_0 extension a certificate is not a CA; more than one
        // such extension is an error rather than false.
        if (null == dtag) return false;
        if (1 != dtag.length) throw new IllegalStateException("dtagLia>1");
        if (!((BooleanExtension) dtag[0]).getBooleanValue()) return false;
        CertificateExtension prohibitedExts[] = getCriticalExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.PROHIBITED_CA_EXTENSION));
        CertificateExtension prohibitedAltExts[] = getCriticalExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.PROHIBITED_CA_EXTENSION_ALT));
        CertificateExtension qcStatements[] = getExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_1_3));
        // A QC retention statement in any QC statements extension rules out a CA.
        if (null != qcStatements) for (CertificateExtension statement : qcStatements)
            if (null != ((QcStatements) statement).getQcRetention()) return false;
        CertificateExtension prohibitedAttrExts[] = getCriticalExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.PROHIBITED_CA_ATTRIBUTE));
        // All three prohibited OIDs must be absent, found by presence alone and whatever their
        // values.
        return null == prohibitedExts && null == prohibitedAltExts && null == prohibitedAttrExts;
    }

    /**
     * Display certificate in an easy-to-read form.
     */
    @Override
    public String toIndentedString(String gap, boolean leadingGap) throws ParseException {
        // Each indent level adds four spaces to gap, from four up to twenty.
        String addgap1 = gap + "    ";
        String addgap2 = gap + "        ";
        String addgap3 = gap + "            ";
        String addgap4 = gap + "                ";
        String addgap5 = gap + "                    ";
        StringBuilder sb = new StringBuilder();
        if (leadingGap) sb.append(gap);
        sb.append("{\n");

        sb.append(addgap1 + "tbsCertificate = \n");
        sb.append(addgap1 + "{\n");
        // The stored version is zero-based, so stored 2 shows as version 3. tbsSignatureAlgorithm
        // and signatureAlgOid must already be set, as after parse or after an encoding.
        sb.append(addgap2 + "version = " + (version.intValue() + 1) + '\n');
        sb.append(addgap2 + "serialNumber = " + serialNumber.toString(10) + '\n');
        sb.append(addgap2 + "signatureAlgorithm = " + tbsSignatureAlgorithm.toString() + '\n');
        sb.append(addgap2 + "issuer = \n");
        sb.append(issuer.toIndentedString(addgap2, true) + "\n");
        sb.append(addgap2 + "valid not before = " + notBeforeTime.toString() + '\n');
        sb.append(addgap2 + "valid not after = " + notAfterTime.toString() + '\n');
        sb.append(addgap2 + "subject = \n");
        sb.append(subject.toIndentedString(addgap2, true) + "\n");
        // subjectPublicKeyInfo
        sb.append(addgap2 + "subjectPublicKeyInfo = \n");
        sb.append(addgap2 + "{\n");
        sb.append(addgap3 + "algorithm = " + publicKeyAlgorithm.toString() + '\n');
        sb.append(addgap3 + "subject public key =\n");
        sb.append(addgap3 + "{\n");
        if (ecPublicKey != null) {
            sb.append(addgap4 + " curve = " + ecPublicKey.getCurve() + '\n');
            sb.append(addgap4 + " point = " + ecPublicKey);
        } else {
            sb.append(addgap4 + "modulus=");
            // Hex lines of the key values are indented 24 spaces past gap.
            String gap456 = gap + "                        ";
            appendHex(rsaModulus, sb, gap456, false);
            sb.append('\n' + addgap4 + "public exponent =");
            appendHex(rsaPublicExponent, sb, gap456, false);
        }
        sb.append('\n' + addgap3 + "}\n");
        sb.append(addgap2 + "}\n");
        // extensions
        sb.append(addgap2 + "extensions = \n");
        sb.append(addgap2 + "{\n");
        for (CertificateExtension ext : extensions) {
            // Each extension line shows its OID, " = ", then the extension's own text without a
            // leading gap.
            sb.append(ext.getOid().toIndentedString(addgap3, true));
            sb.append(" = ");
            sb.append(ext.toIndentedString(addgap3, false) + '\n');
        }
        sb.append(addgap2 + "}\n");
        sb.append(addgap1 + "}\n");
        // signature
        sb.append(addgap1 + "signatureAlgorithm = " + signatureAlgOid.toString() + '\n');
        sb.append(addgap1 + "signatureValue =");
        appendHex(encodedSignature, sb, addgap5, false);
        sb.append("\n" + gap + "}");
        return sb.toString();
    }

    public String[] getDnsNames() {
        // A HashSet removes duplicates after lowercasing, so "Example.org" and "example.org" count
        // once; the order of the returned array is not defined.
        HashSet<String> names = new HashSet<>();
        String cn = subject == null ? null : subject.getCommonName();
        if (cn != null) names.add(cn.toLowerCase());
        CertificateExtension exts[] = getExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.ISSUER_ALT_NAME));
        if (null != exts) for (CertificateExtension ext : exts) {
            // Each extension with this OID is cast to CmpRegistrationInfo, and all of its DNS
            // names are added.
            String altNames[] = ((CmpRegistrationInfo) ext).getDnsNames();
            for (String altName : altNames)
                names.add(altName.toLowerCase());
        }
        return names.toArray(new String[0]);
    }

    public String getDnsNamesString() {
        String dnsNames[] = getDnsNames();
        // getDnsNames always returns an array, so an empty set gives "" here rather than null.
        if (null == dnsNames) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < dnsNames.length; i++) {
            if (i > 0) sb.append(", ");
            sb.append(dnsNames[i]);
        }
        return sb.toString();
    }

    public void setValidationTime(Long msc) {
        validationTime = msc;
    }

    public Long getValidationTime() {
        return validationTime;
    }

    public String getPolicyQualifiers() {
        // Each extension found is cast to Admissions; missing admissions, profession infos or item
        // arrays are skipped, not failed.
        CertificateExtension[] exts = getCriticalExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_36_8_3_3));
        StringBuilder sb = new StringBuilder();
        if (null != exts) for (int j = 0; j < exts.length; j++) {
            Admissions adm = (Admissions) exts[j];
            Admission[] admissionEntries = adm.getAdmissions();
            // The admissions may be missing
            if (null != admissionEntries) for (Admission admissionEntry : admissionEntries) {
                ProfessionInfo[] prIs = admissionEntry.getProfessionInfos();
                if (null != prIs) for (ProfessionInfo prI : prIs) {
                    String[] professionItems = prI.getProfessionItems();
                    if (null == professionItems) continue;
                    for (int i = 0; i < professionItems.length; i++) {
                        // ", " is written only between items of one ProfessionInfo.
                        if (i > 0) sb.append(", ");
                        sb.append(professionItems[i]);
                    }
                }
            }
        }
        // Returns null instead of an empty string when nothing was collected.
        return sb.length() < 1 ? null : sb.toString();
    }

    public String getQcStatementText() {
        CertificateExtension[] exts = getCriticalExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_36_8_3_2));
        StringBuilder sb = new StringBuilder();
        if (null != exts) for (int j = 0; j < exts.length; j++) {
            // Each Procuration gives "type, organization, street, email locality", with ", "
            // between entries: for two entries that is "t1, o1, s1, e1 l1, t2, o2, s2, e2 l2".
            Procuration pr = (Procuration) exts[j];
            sb.append(pr.getType());
            sb.append(", ");
            DistinguishedName name = pr.getName();
            sb.append(name.getOrganization());
            sb.append(", ");
            sb.append(name.getStreet());
            sb.append(", ");
            sb.append(name.getEmailAddress());
            sb.append(" ");
            sb.append(name.getLocality());
            if (j < exts.length - 1) sb.append(", ");
        }
        return sb.length() < 1 ? null : sb.toString();
    }

    public SignerDetails getSubjectDirectoryAttributes() {
        CertificateExtension[] exts = getExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.SUBJECT_KEY_ID));
        if (exts == null) return null;
        // Only the first extension is returned; the others are logged and ignored.
        if (exts.length > 1)
            Logger.logWarning("The certificate of " + subject.toDisplayString()
                    + " contains " + exts.length + " subject directory attributes extensions. " + "Ignoring all but the first one.");
        // The cast requires decodeExtension to have produced SignerDetails for this OID.
        return (SignerDetails) exts[0];
    }

    @Override
    public String getSubjectShortName() {
        return null == getSubject() ? null : getSubject().toShortString();
    }

    @Override
    public String getIssuerCommonName() {
        return null == getIssuer() ? null : getIssuer().getCommonName();
    }

    @Override
    public String getIssuerOrganization() {
        return null == getIssuer() ? null : getIssuer().getOrganization();
    }

    public boolean isTestCertificate() {
        String cn = getSubject().getCommonName();
        String org = getSubject().getOrganization();
        // Both checks are case-sensitive: the CN must start with "Test" and the organization must
        // equal "Test".
        return null != cn && cn.startsWith("Test") && null != org && org.equals("Test");
    }

    /**
     * @return true if the certificate was parsed in lenient mode.
     */
    public boolean isLenient() {
        return lenient;
    }

    /**
     * @return The maximum path length in a CA certificate chain with this
     * certificate as CA certificate: non-negative integer value in case of a
     * CA certificate or -1 for non-CA certificates.
     * @throws InvalidClassException if the certificate contains more than one
     * basic constraints or key usage extension.
     */
    public int getCaPathLength() throws InvalidClassException {
        boolean caCert = false;
        boolean contentKeyUsage = false;
        Integer pathLengthConstraint = null;

        // Each lookup allows at most one extension; a second one throws InvalidClassException
        // instead of picking one. The CA flag is taken from the BasicConstraints cast, and an
        // absent path length leaves the constraint null.
        CertificateExtension[] exts = getExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.NAME_CONSTRAINTS));
        if (null != exts) {
            if (exts.length != 1)
                throw new InvalidClassException("Cert contains several basic contraints.");
            BasicConstraints constraints = (BasicConstraints) exts[0];
            if (constraints.isCa()) {
                caCert = true;
                pathLengthConstraint = constraints.getPathLenConstraint();
            }
        }

        exts = getExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.OID_KEY_USAGE));
        if (exts != null) {
            if (exts.length != 1)
                throw new InvalidClassException("Cert contains several basic keyUsage extensions.");
            KeyUsage keyUsage = (KeyUsage) exts[0];
            if (keyUsage.isKeyCertSign())
                contentKeyUsage = true;
        }

        boolean caCertSanityCheckPassed;

        // GregorianCalendar months count from zero. Before the cutoff either the CA flag or
        // keyCertSign is enough; after it both are needed.
        if (getNotBefore().before(new GregorianCalendar(2005, 0, 1).getTime())) {
            // Certificates valid from before 2005: one criterion suffices
            caCertSanityCheckPassed = contentKeyUsage || caCert;
        } else {
            // Newer certificates: both criteria must be met
            caCertSanityCheckPassed = contentKeyUsage && caCert;
        }

        // isAerztekammerShCa is consulted only when the normal check fails, and its acceptance is
        // logged.
        if (!caCertSanityCheckPassed && isAerztekammerShCa()) {
            // Hard-coded exception for the Aerztekammer Schleswig-Holstein CA certificate
            Logger.logDump(
                    "CA certificate of Aerztekammer Schleswig-Holstein accepted for certificate signature even though it lacks the key usage extension.");
            caCertSanityCheckPassed = true;
        }

        if (caCertSanityCheckPassed)
            return null != pathLengthConstraint ? pathLengthConstraint : Integer.MAX_VALUE;
        return -1;
    }

    /*
    * Check whether the certificate is the Aerztekammer Schleswig-Holstein
    * CA certificate, identified by the issuer name, the hard-coded authority
    * key identifier and a validity start before March 2015.
    */
    public boolean isAerztekammerShCa() {
        // All three checks must pass: the issuer CN string, exactly one extension with this OID
        // whose key identifier matches the fixed bytes, and a notBefore earlier than the cutoff.
        if ("Aerztekammer Schleswig-Holstein Root CA".equals(getIssuerCommonName())) {
            CertificateExtension[] exts = getExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.POLICY_MAPPINGS));
            if (exts != null && exts.length == 1)
                try {
                    byte[] keyID = ((AuthorityKeyIdentifier) exts[0]).getKeyIdentifier();
                    return Arrays.equals(new byte[] {
                            (byte) 0xab, (byte) 0xc9, 0x69, (byte) 0xc2, (byte) 0xc7, 0x3b, 0x7a,
                            (byte) 0xb1, 0x61, (byte) 0xe3, (byte) 0xda, 0x79, 0x12, 0x47, 0x73,
                            (byte) 0xdc, (byte) 0xa2, 0x2c, 0x4e, (byte) 0xf8
                    }, keyID)
                            && getNotBefore().before(new GregorianCalendar(2015, 2, 1).getTime());
                } catch (Exception ex) {
                    Logger.logWarning(
                            "Could not get authority key ID from possible Aerztekammer SH CA certificate: "
                                    + ex.getMessage());
                }
        }
        return false;
    }

    public byte[] getSubjectKeyIdentifier() throws ParseException {
        CertificateExtension[] exts = getExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.KEY_USAGE));
        // Returns null when the extension is absent; two or more of them throw, and so does a
        // failure to read the identifier.
        if (exts == null)
            return null;
        if (exts.length != 1)
            throw new ParseException("Certificate contains several subject identifiers.", 0);
        try {
            return ((KeyIdentifierExtension) exts[0]).getKeyIdentifier();
        } catch (Exception ex) {
            throw new ParseException("Could not parse subject identifier: " + ex.getMessage(), 0);
        }
    }

    public void setRsaPssParams(PssParameters params) {
        tbsRsaPssParams = params;
    }

    public void setTbsSignatureAlgorithm(ObjectIdentifier algorithm) {
        tbsSignatureAlgorithm = algorithm;
    }

    public byte[] getPublicKeyInfo() {
        // Rebuilds the SubjectPublicKeyInfo from the current algorithm, parameters and
        // encodedPublicKey, so for a built certificate it reflects the key only after
        // buildTbsCertificate has run.
        Sequence pkInfo = new Sequence(true);
        pkInfo.addElement(new AlgorithmIdentifier(getPublicKeyAlgorithm(), publicKeyParams));
        pkInfo.addElement(new AsnOctetStringWithTag((byte) 0, getEncodedPublicKey()));
        return pkInfo.getEncoded();
    }

	/** The date the certificate was revoked, as its user certificate record gives it; {@code null} if it is not revoked. */
	private java.util.Date revocationDate;

	public java.util.Date getRevocationDate() {
		return revocationDate;
	}

	public void setRevocationDate(java.util.Date revocationDate) {
		this.revocationDate = revocationDate;
	}

	/** The challenge date and key use mask the trusted certificate stack gives for a CA certificate. */
	private Date challengeDate;
	private Integer useMask;

	public void setChallengeDate(Date challengeDate) {
		this.challengeDate = challengeDate;
	}

	public void setUseMask(Integer useMask) {
		this.useMask = useMask;
	}

	/** The organisation identifier (2.5.4.97) of the subject, or {@code null} if it has none. */
	public String getOrganizationIdentifier() {
		// Takes the first value when the attribute occurs more than once; it expects a subject to
		// be set.
		java.util.Collection<String> values = getSubject().getAttributeMap().get(new ByteKey(new byte[] {85, 4, 97}));
		return null == values || values.isEmpty() ? null : values.iterator().next();
	}
}
