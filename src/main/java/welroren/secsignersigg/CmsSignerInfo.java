/*
 * Wraps one CMS SignerInfo. It is either built from given parts or parsed from a decoded sequence,
 * and it keeps both the raw sequence and the decoded fields. After the fields are set,
 * processAttributes scans the signed and unsigned attribute sets and copies recognised values into
 * fields, such as the message digest, signing time, signing-certificate hashes, counter signatures
 * and time stamps. The raw sequence stays the source for encoding: the Asn1Object methods delegate
 * to it, computeArchiveHashFor hashes its leading elements, and the setters and add methods write
 * into it. Counter signatures receive this signer's encrypted digest and signing time as their
 * archive digest and time.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Class to access a CMS SignerInfo.
 * Parses the signer info fields and assigns the known signed and unsigned attributes to fields.
 *
 */
public class CmsSignerInfo extends Asn1Object implements AsnMarker {

    /**
     * Backing sequence. Its element order is version, signer identifier, digest algorithm,
     * optional [0] signed attributes, signature algorithm, encrypted digest, then optional [1]
     * unsigned attributes; encoding and archive hashing read it directly.
     */
    private Sequence signerInfoSequence;

    private int version;
    private IssuerSerial signerIdentifier;
    private AlgorithmIdentifier digestAlgorithm;
    private CmsAttributeSet signedAttributes;           // [0] IMPLICIT
    private AlgorithmIdentifier digestEncryptionAlgorithm;
    private OctetString encryptedDigest;
    /**
     * Position of the encrypted digest inside signerInfoSequence, so setEncryptedDigest can
     * replace it in place: 5 when signed attributes are present, 4 when they are not.
     */
    private int encryptedDigestIndex;
    private CmsAttributeSet unsignedAttributes;         // [1] IMPLICIT

    // some signed attributes we can understand and parse:
    private ObjectIdentifier contentType;
    /**
     * Content octets of the message-digest signed attribute; null when that attribute is absent.
     */
    private byte[] messageDigest;
    private Date signingTime;
    private String signerLocation;
    private String claimedRole;
    private String contentDescription;
    private String policyIdentifier;
    private String policyHash;
    private String signerTitle;

    /**
     * Per-certificate hashes from a signing-certificate attribute of either version, index-aligned
     * with certificateIssuerOids.
     */
    private byte[][] certificateHashes;
    private ObjectIdentifier[] certificateIssuerOids;      // hash algorithm OIDs

    /**
     * Signer's attribute certificates, taken from whichever of the three attribute kinds supplied
     * them.
     */
    private AltCertificateParser[] attributeCertificates;
    private IssuerSerial encryptedCertificate;

    private boolean lazyParse;
    private byte[] rawSignature;
    private CmsSignerInfo[] counterSignatures;
    /**
     * Null unless this signer info is a counter signature, which gets the parent's encrypted
     * digest, or was parsed with determineArchiveDigest set, which gives an empty array;
     * hasArchiveDigest tests only for non-null.
     */
    private byte[] archiveDigest;
    private Date archiveTime;
    /**
     * Null when no signature time stamp attribute exists.
     */
    private ArchiveTimestamp[] signedCertificates;      // signature time stamps from the unsigned attributes
    /**
     * Unlike the unsigned-attribute arrays, this one is an empty array rather than null whenever
     * signed attributes exist but hold no content time stamp.
     */
    private ArchiveTimestamp[] certificateSet;          // content time stamps from the signed attributes
    private ArchiveTimeStampAttribute[] timestamps;     // from ArchiveTimestamps
    /**
     * Last ATS hash index attribute seen among the unsigned attributes under either of its two
     * OIDs, or the one passed to setArchiveTimestamp.
     */
    private AtsHashIndexAttribute archiveTimestamp;
    private List<OcspResponse> referencedObjects;
    private List<SignedRevocationList> referenceTypes;
    private List<OcspResponse> otherReferences;


    /**
     * Creates a SignerInfo instance by setting all the available objects manually.
     * @param version  CMS version of the signer info
     * @param signerIdentifier  signer's issuer and serial number
     * @param digestAlgorithm  message digest algorithm
     * @param signedAttributes  signed attributes including the message digest
     * @param digestEncryptionAlgorithm  signature public key encryption algorithm
     * @param encryptedDigest  encrypted message digest
     * @param unsignedAttributes  unsigned attributes like counter signatures and time stamps (may be null)
     * @throws ParseException if the signerInfoSequence object could not be created
     */
    protected CmsSignerInfo (int version, IssuerSerial signerIdentifier,
                 AlgorithmIdentifier digestAlgorithm, CmsAttributeSet signedAttributes, AlgorithmIdentifier digestEncryptionAlgorithm,
                 OctetString encryptedDigest, CmsAttributeSet unsignedAttributes) throws ParseException {
        // Assembles the sequence in the same element order that parseFields expects, so
        // encryptedDigestIndex and computeArchiveHashFor work on built and parsed instances alike.
        signerInfoSequence = new Sequence(true);
        this.version = version;
        this.signerIdentifier = signerIdentifier;
        this.digestAlgorithm = digestAlgorithm;
        this.signedAttributes = signedAttributes;
        this.digestEncryptionAlgorithm = digestEncryptionAlgorithm;
        this.encryptedDigest = encryptedDigest;
        this.unsignedAttributes = unsignedAttributes;
        // The int version becomes an ASN.1 INTEGER through its decimal string; for example, 1
        // becomes "1" and then BigInteger 1.
        signerInfoSequence.addElement(new AsnInteger(new BigInteger(""+this.version)));
        signerInfoSequence.addElement(this.signerIdentifier);
        signerInfoSequence.addElement(this.digestAlgorithm);
        if (this.signedAttributes != null) {
            // Signed attributes go in as the [0] tagged element between the digest algorithm and
            // the signature algorithm; leaving them out shifts every later index down by one.
            signerInfoSequence.addElement(new DERTaggedObject(this.signedAttributes,0,true));
        }
        signerInfoSequence.addElement(this.digestEncryptionAlgorithm);
        signerInfoSequence.addElement(this.encryptedDigest);
        // Computed right after the encrypted digest is appended, so it is the last index: 6
        // elements with signed attributes gives 5, and 5 elements without them gives 4.
        encryptedDigestIndex = getSequenceSize()-1;
        if (this.unsignedAttributes != null) {
            // Unsigned attributes, when given, are appended last as the [1] tagged element.
            signerInfoSequence.addElement(new DERTaggedObject(this.unsignedAttributes,1,true));
        }
        lazyParse = false;
        archiveDigest=null;
        // Derives the convenience fields from the attribute sets just stored, the same way the
        // parsing path does.
        processAttributes();
    }


    /**
     * Creates a new SignerInfo parser instance.
     * @param seq  sequence with signer info attributes
     * @param determineArchiveDigest  whether an (initially empty) archive digest is set
     * @throws ParseException
     */
    protected CmsSignerInfo(Sequence seq, boolean determineArchiveDigest) throws ParseException {
        // An empty but non-null array marks that an archive digest is wanted, so hasArchiveDigest
        // is true before any digest is set.
        archiveDigest=determineArchiveDigest?new byte[0]:null;
        signerInfoSequence = seq;
        // Reads the fields from seq at once; a ParseException, or a ClassCastException from an
        // element of the wrong type, escapes the constructor.
        parseFields();
    }


    protected void setRawSignature(byte[] signature) {
        rawSignature = signature;
    }

    public byte[] getRawSignature() {
        return rawSignature;
    }


    /**
     * Parses the fields of the signer info sequence, i.e. brings them in readable format.
     *
     * @throws ParseException
     */
    private final void parseFields() throws ParseException {
        // i walks the sequence positions and moves past the optional [0] element only when that
        // element is present.
        int i = 0;
        // The version is read as a BigInteger and narrowed with intValue, which keeps only the
        // low-order 32 bits.
        version = ((AsnInteger) signerInfoSequence.getElement(i)).toBigInteger().intValue();
        signerIdentifier = new IssuerSerial((Sequence) signerInfoSequence.getElement(++i));
        digestAlgorithm = new AlgorithmIdentifier((Sequence) signerInfoSequence.getElement(++i));
        // Element 3 is either the [0] signed attributes or already the signature algorithm.
        Asn1Object element = signerInfoSequence.getElement(++i);
        // the tagged signed attributes are optional
        if (element instanceof DERTaggedObject) {
            // The implicit [0] tag is reread as a SET (universal tag 17) to get at the attribute
            // sequence.
            signedAttributes = new CmsAttributeSet((Sequence) ((DERTaggedObject) element).asImplicit(17));
            element=signerInfoSequence.getElement(++i);
        }
        digestEncryptionAlgorithm = new AlgorithmIdentifier((Sequence) element);
        // Worked example: with signed attributes the signature algorithm is at 4, so the encrypted
        // digest index is 5 and i ends at 6; without them these are 3, 4 and 5.
        encryptedDigestIndex = ++i;
        encryptedDigest = ((OctetString) signerInfoSequence.getElement(i++));
        // Any element after the encrypted digest is taken as the [1] unsigned attribute set; only
        // the first such element is read.
        if (signerInfoSequence.size() > i) {
            element=signerInfoSequence.getElement(i);
            unsignedAttributes = new CmsAttributeSet((Sequence) ((DERTaggedObject) element).asImplicit(17));
        }
        // Marks the fields as parsed so the accessors' lazyParse checks do not run parseFields
        // again.
        lazyParse = false;
        processAttributes();
    }

    /**
     * Assigns the known probably relevant attributes to fields.
     * @throws ParseException
     */
    private final void processAttributes() throws ParseException {
        // Clears these fields before the scan, so an attribute that is absent leaves null in its
        // field.
        contentType = null;
        messageDigest = null;            // signed hash
        signingTime = null;
        signerLocation = null;
        claimedRole = null;
        contentDescription = null;
        certificateHashes = null;
        certificateIssuerOids = null;
        int i;

        // Each signed attribute is matched by its type OID. Unknown types are skipped, and a
        // repeated type overwrites the field, except for the three attribute-certificate sources,
        // which throw.
        if (signedAttributes != null) {
            // Collects content time stamps in attribute order; the list becomes certificateSet.
            LinkedList<ArchiveTimestamp> tempAux = new LinkedList<>();
            for (i = 0; i < signedAttributes.size(); ++i) {
                CmsAttribute at = signedAttributes.get(i);
                if (at.getAttributeType().matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_9_3)) {
                    // Takes only the first value and casts it; a value that is not an OID raises
                    // ClassCastException.
                    contentType = (ObjectIdentifier) at.getAttributeValues().getElement(0);
                } else if (at.getAttributeType().matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_9_4)) {
                    try {
                        // Stores the content octets of the first value; an IOException is rethrown
                        // as a ParseException with error offset 0.
                        messageDigest = at.getAttributeValues().getElement(0).getContent();
                    } catch (IOException e) {
                        throw new ParseException("SignerInfo: cannot parse message digest!",0);
                    }
                } else if (at.getAttributeType().matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_9_5)) {
                    Asn1Object x = at.getAttributeValues().getElement(0);
                    // Accepts the time either as a bare time value or wrapped in a sequence; in
                    // the wrapped case the first element is used and a warning is logged.
                    if (x instanceof AsnTime) {
                        signingTime = ((AsnTime) x).getDate();
                    } else {
                        signingTime = ((AsnTime) ((Sequence) x).getElement(0)).getDate();
                        Logger.logWarning("Found a sequence around the signing time attribute's value. It shouldn't be there.");
                    }
                } else if (at.getAttributeType().matchesDer(ObjectIdentifier.OID_CONTENT_DESCRIPTION)) {
                    contentDescription = at.getAttributeValues().getElement(0).toString();
                } else if (at.getAttributeType().matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_9_16_2_17)) {
                    // This cast and the similar ones below rely on the attribute set having
                    // created the specific subclass for this type; a plain CmsAttribute here would
                    // fail with ClassCastException.
                    signerLocation = ((SignerLocation) at).getLocationText();
                } else if (at.getAttributeType().matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_9_16_2_16)) {
                    claimedRole = ((CommitmentType) at).getSummary();
                } else if (at.getAttributeType().matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_9_16_2_12) ||
                        at.getAttributeType().matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_9_16_2_47)) {
                    // Both the older signing-certificate OID and the V2 OID are read through
                    // SigningCertificateV2, which handles both layouts.
                    SigningCertificateV2 scv2 = (SigningCertificateV2) at;
                    certificateHashes = scv2.getCertificateHashes();
                    certificateIssuerOids = scv2.getHashAlgorithms();
                } else if (at.getAttributeType().matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_9_16_2_18)) {
                    // Only one of SignerAttributes, SignerAttributesV2 and attribute-certificate
                    // attributes may appear; a non-null attributeCertificates shows that one was
                    // already seen.
                    if (null != attributeCertificates) {
                        throw new ParseException("Found SignerAttributes but there was a SignerAttributesV2 or AttributeCertificate already",0);
                    }
                    SignerAttributes sAts = (SignerAttributes) at;
                    attributeCertificates = sAts.getAttributes();
                    signerTitle = sAts.getSignerTitle();
                } else if (at.getAttributeType().matchesDer(ObjectIdentifier.OID_0_4_0_19122_1_1)) {
                    if (null != attributeCertificates) {
                        throw new ParseException("Found SignerAttributesV2 but there was a SignerAttributes or AttributeCertificate already",0);
                    }
                    SignerAttributesV2 sAtsV2 = (SignerAttributesV2) at;
                    attributeCertificates = sAtsV2.getAttributes();
                    signerTitle = sAtsV2.getSignerTitle();
                } else if (at.getAttributeType().matchesDer(ObjectIdentifier.OID_SKIPPED_ATTRIBUTE)) {
                    // nothing is collected from this attribute
                } else if (at.getAttributeType().matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_9_16_2_20)) {
                    ContentTimeStamp ats = (ContentTimeStamp)at;
                    tempAux.add(ats.getContentTimeStamp());
                } else if (at.getAttributeType().matchesDer(ObjectIdentifier.ATTR_ATTRIBUTE_CERTIFICATE)) {
                    if (null != attributeCertificates) {
                        throw new ParseException("Found AttributeCertificate but there was a SignerAttributesV2 or SignerAttributes already",0);
                    }
                    // Every value of this attribute must already be an AltCertificateParser
                    // instance; the values are copied into an array in order.
                    LinkedList<AltCertificateParser> certs = new LinkedList<>();
                    Sequence seq = at.getAttributeValues();
                    for (int j=0; j<seq.size(); ++j) {
                        certs.add((AltCertificateParser) seq.getElement(j));
                    }
                    attributeCertificates = certs.toArray(new AltCertificateParser[0]);
                } else if (at.getAttributeType().matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_9_16_2_11)) {
                    // Only a [0] tagged first value is decoded. Its implicit tag is reread as a
                    // SEQUENCE (universal tag 16) and turned into an IssuerSerial, unless the
                    // reread already yields one; other tags are only logged.
                    DERTaggedObject elem = (DERTaggedObject) at.getAttributeValues().getElement(0);
                    int tag = elem.getTagNumber();
                    if (tag==0) {
                        Asn1Object rest=elem.asImplicit(16);
                        if (rest instanceof Sequence) {
                            encryptedCertificate = new IssuerSerial((Sequence)rest);
                        } else {
                            encryptedCertificate = (IssuerSerial)rest;
                        }
                    } else {
                        Logger.logInfo("SMIME encrCert: "+elem);
                    }
                } else if (at.getAttributeType().matchesDer(ObjectIdentifier.OID_POLICY_INFO)) {
                    PolicyInfo piat = (PolicyInfo)at;
                    policyIdentifier=piat.getCreatorName();
                    policyHash=piat.getCreatorVersion();
                } else if (at.getAttributeType().matchesDer(ObjectIdentifier.OID_1_2_840_113583_1_1_8)) {
                    // OCSP responses and CRLs from the revocation-info archival attribute go into
                    // referencedObjects and referenceTypes.
                    RevocationInfoArchivalAttribute akat = (RevocationInfoArchivalAttribute)at;
                    referencedObjects=akat.getOcspResponses();
                    referenceTypes=akat.getCrls();
                }
            }
            // Set on every pass with signed attributes, even when the list is empty.
            certificateSet = tempAux.toArray(new ArchiveTimestamp[0]);
        }

        // Unsigned attributes are processed after the signed ones because counter signatures need
        // the signingTime found above.
        if (unsignedAttributes != null) {
            LinkedList<ArchiveTimestamp> tempAux = new LinkedList<>();
            LinkedList<ArchiveTimeStampAttribute> tempAux2 = new LinkedList<>();
            byte[] ecDigest;
            try {
                // The encrypted digest content is read up front even when no counter signature
                // follows, so an unreadable digest fails the whole attribute pass.
                ecDigest = encryptedDigest.getContent();
            } catch (IOException e) {
                throw new ParseException("Could not get the encrypted message digest for counter signature: "
                        + e.getMessage(),0);
            }
            LinkedList<CmsSignerInfo> tempAux3 = new LinkedList<>();
            for (i = 0; i < unsignedAttributes.size(); ++i) {
                CmsAttribute at = unsignedAttributes.get(i);
                if (at.getAttributeType().matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_9_6)) {    // CounterSignature
                    CounterSignatureAttribute cs = (CounterSignatureAttribute) at;
                    CmsSignerInfo[] sis = cs.getCounterSignatures();
                    for (CmsSignerInfo si : sis) {
                        // Each counter signature receives this signer's encrypted digest octets
                        // and signing time as its archive digest and time; signingTime is null
                        // when no signing-time attribute was present.
                        si.setArchiveDigestAndTime(ecDigest, signingTime);
                        tempAux3.add(si);
                    }
                } else if (at.getAttributeType().matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_9_16_2_14)) {
                    SignatureTimeStamp ats = (SignatureTimeStamp)at;
                    tempAux.add(ats.getTimeStampToken());
                } else if (at.getAttributeType().matchesDer(ObjectIdentifier.OID_ARCHIVE_TIMESTAMP)) {
                    ArchiveTimeStampAttribute ats = (ArchiveTimeStampAttribute)at;
                    tempAux2.add(ats);
                } else if (at.getAttributeType().matchesDer(ObjectIdentifier.OID_0_4_0_19122_1_5)) {
                    // Both OIDs fill the same field; when both are present, the later one wins.
                    archiveTimestamp = (AtsHashIndexAttribute)at;
                } else if (at.getAttributeType().matchesDer(ObjectIdentifier.ATS_HASH_INDEX)) {
                    archiveTimestamp = (AtsHashIndexAttribute)at;
                } else if (at.getAttributeType().matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_9_16_2_24)) {
                    RevocationValues atsh = (RevocationValues)at;
                    // Revocation values from the unsigned attributes; if this attribute repeats,
                    // the last one wins.
                    otherReferences = atsh.getResponses();
                }
            }
            // These three arrays are null rather than empty when nothing of their kind was found,
            // so callers must check for null.
            counterSignatures=tempAux3.isEmpty()?null:tempAux3.toArray(new CmsSignerInfo[0]);
            signedCertificates = tempAux.isEmpty()?null:tempAux.toArray(new ArchiveTimestamp[0]);
            timestamps = tempAux2.isEmpty()?null:tempAux2.toArray(new ArchiveTimeStampAttribute[0]);
        }
    }



    /* 
     * Accessor methods
     */

    private final int getVersion() throws ParseException {
        // Each accessor runs parseFields first when lazyParse is set, so the field is populated
        // before it is returned.
        if (lazyParse) {
            parseFields();
        }
        return version;
    }


    public IssuerSerial getSignerIdentifier() throws ParseException {
        if (lazyParse) {
            parseFields();
        }
        return signerIdentifier;
    }


    public AlgorithmIdentifier getDigestAlgorithm() throws ParseException {
        if (lazyParse) {
            parseFields();
        }
        return digestAlgorithm;
    }


    protected CmsAttributeSet getSignedAttributes() throws ParseException {
        if (lazyParse) {
            parseFields();
        }
        return signedAttributes;
    }


    public OctetString getEncryptedDigest() throws ParseException {
        if (lazyParse) {
            parseFields();
        }
        return encryptedDigest;
    }


    /**
     * Returns the value octets of the encrypted digest; the lazyParse check happens inside
     * getEncryptedDigest.
     */
    public byte[] getEncryptedDigestValue() throws IOException, ParseException {
        return getEncryptedDigest().getValue();
    }


    public AlgorithmIdentifier getDigestEncryptionAlgorithm() throws ParseException {
        if (lazyParse) {
            parseFields();
        }
        return digestEncryptionAlgorithm;
    }


    protected CmsAttributeSet getUnsignedAttributes() throws ParseException {
        if (lazyParse) {
            parseFields();
        }
        return unsignedAttributes;
    }


    /**
     * @return message digest octets from the signed attributes
     * @throws ParseException
     */
    public byte[] getMessageDigest() throws ParseException {
        if (lazyParse) {
            parseFields();
        }
        return messageDigest;
    }


    protected Date getSigningTime() throws ParseException {
        if (lazyParse) {
            parseFields();
        }
        return signingTime;
    }


    protected String getSignerLocation() throws ParseException {
        if (lazyParse) {
            parseFields();
        }
        return signerLocation;
    }


    protected String getClaimedRole() throws ParseException {
        if (lazyParse) {
            parseFields();
        }
        return claimedRole;
    }


    protected String getContentDescription() throws ParseException {
        if (lazyParse) {
            parseFields();
        }
        return contentDescription;
    }


    public String getPolicyIdentifier() throws ParseException {
        if (lazyParse) {
            parseFields();
        }
        return policyIdentifier;
    }


    public String getSignerTitle() throws ParseException {
        if (lazyParse) {
            parseFields();
        }
        return signerTitle;
    }


    /**
     * Replaces the encrypted digest in the signer info sequence.
     * @param sig  signature value
     * @throws ParseException
     */
    protected void setEncryptedDigest(OctetString sig) throws ParseException {
        // Replaces both the field and the sequence element at encryptedDigestIndex, so encoding
        // and computeArchiveHashFor both see the new value.
        if (lazyParse) {
            parseFields();
        }
        encryptedDigest=sig;
        signerInfoSequence.setElement(encryptedDigest,encryptedDigestIndex);
    }


    /**
     * Called from processAttributes of the parent for each counter signature found in its unsigned
     * attributes.
     */
    private final void setArchiveDigestAndTime(byte[] digest, Date time) {
        archiveDigest=digest;
        archiveTime=time;
    }


    protected byte[] getArchiveDigest() {
        return archiveDigest;
    }


    protected Date getArchiveTime() {
        return archiveTime;
    }


    public ArchiveTimestamp[] getSignedCertificates() {
        return signedCertificates;
    }


    public ArchiveTimeStampAttribute[] getTimestamps() {
        return timestamps;
    }


    public AtsHashIndexAttribute getArchiveTimestamp() {
        return archiveTimestamp;
    }


    public AtsHashIndexAttribute getArchiveTimestampAt(int index) {
        // Returns null when no archive time stamp attributes were found. Otherwise it picks the
        // attribute at index and returns hash index entry 0 of its token; an index outside the
        // array throws ArrayIndexOutOfBoundsException.
        return timestamps==null?null:timestamps[index].getTimeStampToken().getHashIndexEntries(0);
    }


    /**
     * Sets the ATS hash index attribute and adds it to the unsigned attributes of this signer info.
     * @param ts  ATS hash index attribute
     * @throws ParseException
     */
    protected void setArchiveTimestamp(AtsHashIndexAttribute ts) throws ParseException {
        // The attribute is appended to the unsigned set; the cached timestamps and
        // signedCertificates arrays are not rebuilt by this call.
        archiveTimestamp = ts;
        if (lazyParse) {
            parseFields();
        }
        // Appending the new [1] set at the end keeps the SignerInfo element order, since unsigned
        // attributes come last; later adds go into this same set object.
        if (null == unsignedAttributes) {
            unsignedAttributes = new CmsAttributeSet();
            signerInfoSequence.addElement(new DERTaggedObject(unsignedAttributes,1,true));
        }
        unsignedAttributes.add(archiveTimestamp);
    }


    public byte[] computeArchiveHashFor(AtsHashIndexAttribute timestamp, ObjectIdentifier contentTypeOid, byte[] contentDigest) {
        // Works on a copy of the time stamp's hash algorithm, so the time stamp's own instance is
        // not updated.
        HashAlgorithm digester = timestamp.getHashAlgorithm().copy();
        digester.update(contentTypeOid.getEncoded());
        // digester2 forks the state after the content type OID, so it yields H(OID encoding ||
        // contentDigest), which is then fed back into digester.
        HashAlgorithm digester2 = digester.copy();
        digester2.update(contentDigest);
        digester.update(digester2.doFinal());
        // the signer info fields before the unsigned attributes
        int from = 5;
        if (null != signedAttributes) {
            ++from;
        }
        for (int i = 0; i < from; ++i) {
            digester.update(signerInfoSequence.getElement(i).getEncoded());
        }
        // Overall result: H(OID encoding || H(OID encoding || contentDigest) || leading signer
        // info elements || encoded hash index).
        digester.update(timestamp.getEncodedHashIndex());
        return digester.doFinal();
    }


    public byte[] computeArchiveHash(int position, ObjectIdentifier contentTypeOid, byte[] contentDigest) throws ParseException {
        AtsHashIndexAttribute atsHashIndexEntry=getArchiveTimestampAt(position);
        // A missing ATS hash index, including the case where no archive time stamps exist, becomes
        // a ParseException here instead of a null result.
        if (null == atsHashIndexEntry) {
            throw new ParseException("Cannot validate the ArchiveTimeStampV3 since it does not contain an ATSHashIndexV3",0);
        }
        return computeArchiveHashFor(atsHashIndexEntry,contentTypeOid,contentDigest);
    }


    protected void addCertificate(ArchiveTimestamp timestamp) throws ParseException {
        if (lazyParse) {
            parseFields();
        }
        if (null == unsignedAttributes) {
            unsignedAttributes = new CmsAttributeSet();
            signerInfoSequence.addElement(new DERTaggedObject(unsignedAttributes,1,true));
        }
        // Wraps the time stamp as a signature time stamp attribute; getSignedCertificates still
        // returns the array from the last processAttributes run.
        unsignedAttributes.add(new SignatureTimeStamp(timestamp));
    }


    public ArchiveTimestamp[] getCertificateSet() {
        return certificateSet;
    }


    /**
     * Adds an archive timestamp to the unsigned attributes of this signer info.
     * @param timestamp  archive timestamp
     * @throws ParseException
     */
    protected void addTimestampCertificate(ArchiveTimestamp timestamp) throws ParseException {
        if (lazyParse) {
            parseFields();
        }
        if (null == unsignedAttributes) {
            unsignedAttributes = new CmsAttributeSet();
            signerInfoSequence.addElement(new DERTaggedObject(unsignedAttributes,1,true));
        }
        // Wraps the time stamp as an archive time stamp attribute and appends it after any
        // existing unsigned attributes.
        unsignedAttributes.add(new ArchiveTimeStampAttribute(timestamp));
    }


    public boolean hasArchiveDigest() {
        return archiveDigest!=null;
    }


    public CmsSignerInfo[] getAllSignerInfos() throws ParseException {
        if (lazyParse) {
            parseFields();
        }
        // Collects counter signatures depth first, with each nested chain before this signer,
        // which comes last; A countersigned by B, itself countersigned by C, gives C, B, A.
        LinkedList<CmsSignerInfo> siAux = new LinkedList<>();
        if (null != counterSignatures) {
            for (CmsSignerInfo counterSignature : counterSignatures) {
                siAux.addAll(Arrays.asList(counterSignature.getAllSignerInfos()));
            }
        }
        siAux.add(this);
        return siAux.toArray(new CmsSignerInfo[0]);
    }


    /**
     * @return the hashes of the signer's certificates
     * @throws ParseException
     */
    public byte[][] getCertificateHashes() throws ParseException {
        if (lazyParse) {
            parseFields();
        }
        return certificateHashes;
    }


    /**
     * @return the hash algorithm OIDs of the signer's certificate hashes
     * @throws ParseException
     */
    public ObjectIdentifier[] getCertificateIssuerOids() throws ParseException {
        if (lazyParse) {
            parseFields();
        }
        return certificateIssuerOids;
    }


    protected AltCertificateParser[] getAttributeCertificates() throws ParseException {
        if (lazyParse) {
            parseFields();
        }
        return attributeCertificates;
    }


    public HashAlgorithm getDigest() throws ParseException, SignatureDefectException {
        if (lazyParse) {
            parseFields();
        }
        // Resolves the digest algorithm OID through DigestFactory, which may throw the declared
        // SignatureDefectException.
        return DigestFactory.forOid(digestAlgorithm.getAlgorithm());
    }


    public List<OcspResponse> getReferencedObjects() {
        return referencedObjects;
    }


    public List<SignedRevocationList> getReferenceTypes() {
        return referenceTypes;
    }


    public List<OcspResponse> getOtherReferences() {
        return otherReferences;
    }


    /* 
     * Methods of the Asn1Object class
     */

    public int getSequenceSize() {
        return signerInfoSequence.size();
    }


    @Override
    public byte[] getContent() {
        // These overrides delegate to the backing sequence, so changes made by the setters and add
        // methods are what gets encoded and measured.
        return signerInfoSequence.getContent();
    }


    @Override
    public void encodeTo(OutputStream os) throws IOException {
        signerInfoSequence.encodeTo(os);
    }


    @Override
    public long getContentLength() {
        return signerInfoSequence.getContentLength();
    }


    @Override
    public long getEncodedLength() {
        return signerInfoSequence.getEncodedLength();
    }


    @Override
    public String toIndentedString(String indent, boolean isInnerElement) throws ParseException {
        // Builds the dump through the accessors; the optional attribute blocks appear only when
        // present, and the encrypted digest is indented one level deeper.
        String ind1 = indent+"    ";
        String ind2 = indent+"        ";
        StringBuilder str = new StringBuilder();
        if (isInnerElement) {
            str.append(indent);
        }
        str.append("{\n");
        str.append(ind1+"version = "+getVersion()+'\n');
        str.append(ind1+"issuer and serial number ="+'\n');
        str.append(getSignerIdentifier().toIndentedString(ind1,true)+'\n');
        str.append(ind1+"digest algorithm ="+'\n');
        str.append(getDigestAlgorithm().toIndentedString(ind1,true)+'\n');
        if (getSignedAttributes() != null) {
            str.append(ind1+"[authenticated attributes]"+'\n');
            str.append(getSignedAttributes().toIndentedString(ind1,true)+'\n');
        }
        str.append(ind1+"digest encryption algorithm ="+'\n');
        str.append(getDigestEncryptionAlgorithm().toIndentedString(ind1,true)+'\n');
        str.append(ind1+"encrypted digest ="+'\n');
        str.append(getEncryptedDigest().toIndentedString(ind2,true)+'\n');
        if (getUnsignedAttributes() != null) {
            str.append(ind1+"[unauthenticated attributes]"+'\n');
            str.append(getUnsignedAttributes().toIndentedString(ind1,true)+'\n');
        }
        str.append(indent);
        str.append("}");
        return str.toString();
    }

}
