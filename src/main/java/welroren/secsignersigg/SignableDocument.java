/*
 * Carries one document through signing. It holds the content as raw bytes, a stream, or up to ten
 * resource arrays, along with the options that steer signing and slots for the signature,
 * timestamp and OCSP bytes and a verification report. A SignRequestQueue links itself into each
 * document it is created with and names it by its 1-based position; the document reads the queue's
 * user and user-group constraints through that link. All fields are plain mutable state with no
 * synchronization, set through setters after construction.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import welroren.pdf.PDFAnnotationDataItem;
import welroren.xml.dsig.XPathTransformFilter;

/**
 * Most options get defaults in their declarations below, so a document built with only content and
 * a connection allows pseudonyms and soft keys, uses selection mode autoselect, waits for a card,
 * validates certificates, uses the enveloped-signature transform and requests no timestamp.
 */
public class SignableDocument {
    /**
     * Set only by the byte-array constructor. The stream constructor sets source instead, and the
     * resource constructors leave both null, so a reader must check which one is present.
     */
    private byte[] data;
    private StreamData source;
    /**
     * Null until setSignature is called; nothing in this class fills it.
     */
    private byte[] signature;
    /**
     * resource1 to resource10 are filled only by the two multi-resource constructors, in a fixed
     * order. The other constructors leave all ten null.
     */
    private byte[] resource1;
    private byte[] resource2;
    private byte[] resource3;
    private byte[] resource4;
    private byte[] resource5;
    private byte[] resource6;
    private byte[] resource7;
    private byte[] resource8;
    private byte[] resource9;
    private byte[] resource10;
    private boolean pseudonymAllowed = true;
    private boolean softKeyAllowed = true;
    /**
     * Starts false, while the two permissions above start true. SignRequestQueue takes its own
     * softKeyAssigned flag as a constructor argument and does not read this one.
     */
    private boolean softKeyAssigned = false;
    /**
     * Declared as ArrayList because the setter demands one, yet the getter exposes it only as a
     * List.
     */
    private ArrayList<SignData> dataItems;
    private PdfDocument settings;
    private XmlElement signingOptions;
    private TiffDocument keyProvider;
    private XadesSignature certificateChain;
    private HashAlgorithm timestampSource;
    private byte[] timestampData;
    private byte[] ocspData;
    /**
     * Assigned by SignRequestQueue: its constructor numbers the documents it receives and sets
     * "1", "2" and so on in list order.
     */
    private String signatureName;
    private String reason;
    private String location;
    private List<SignData> annotations;
    private List<CertEntry> verificationReport;
    /**
     * Defaults to "autoselect"; the setter accepts any string, including null, without checking.
     */
    private String selectionMode = "autoselect";
    private boolean waitForCard = true;
    /**
     * Stored and returned as the same array reference, like every byte-array field here.
     */
    private byte[] keyData;
    private boolean cardPresent;
    private boolean cardReady;
    /**
     * Starts at 0; the setter takes any int, negative values included.
     */
    private int retryCount = 0;
    /**
     * The pin and the password are held as plain Strings for as long as this object lives, and
     * each getter returns the stored value.
     */
    private String pin;
    private String alias;
    /**
     * Starts true, like waitForCard, so validation is on until setValidateCertificates(false) is
     * called.
     */
    private boolean validateCertificates = true;
    private boolean interactive;
    private String password;
    private String contentType;
    private Integer pageNumber;
    private XPathTransformFilter[] transforms;
    /**
     * Defaults to the enveloped-signature transform; the setter accepts null.
     */
    private XmlDSigTypes.ReferenceTransformType signatureType = XmlDSigTypes.ReferenceTransformType.ENVELOPED_SIG;
    private PDFAnnotationDataItem[] annotationItems;
    private FormFieldDataItem[] visuals;
    /**
     * Kept non-null: it starts as FALSE and the setter turns null into FALSE, so callers may unbox
     * it directly.
     */
    private Boolean timestampRequested = Boolean.FALSE;
    private boolean sealed;
    private boolean archived;
    private Long signingTime;
    private boolean verifyOnly;
    private String ownerName;
    private String displayName;
    private String subject;
    private String issuer;
    /**
     * Link back to the owning queue, set by SignRequestQueue's constructor for every document it
     * receives. getUserId and getUserGroupId return null while it is unset.
     */
    private SignRequestQueue requestQueue;
    /**
     * Every constructor requires a Connection and stores it as given. There is no setter, so it is
     * fixed for the life of the object.
     */
    private Connection connection;
    private Long timeLimit;
    private boolean rsaPssRequested;
    private boolean cardLocked;
    /** XML signatures: namespace prefix of the signature, "dsig" when null. */
    private String annotationsPrefix;
    /** XML signatures: XPath of the parent of the signature node, the root when null. */
    private String parentPath;
    private boolean includeKey;
    private boolean includeAll;
    private String prefix;
    private String suffix;
    private String codeText;
    private String language;

    /**
     * Keeps the content as raw bytes; source and the ten resources stay null.
     */
    public SignableDocument(byte[] data, Connection connection) {
        this.data = data;
        this.connection = connection;
    }

    /**
     * Keeps the content as a stream; data and the ten resources stay null.
     */
    public SignableDocument(StreamData source, Connection connection) {
        this.source = source;
        this.connection = connection;
    }

    /**
     * Takes ten separate arrays and keeps them in order as resource1 to resource10, with no null
     * check on any of them.
     */
    public SignableDocument(byte[] resource1, byte[] resource2, byte[] resource3, byte[] resource4, byte[] resource5, byte[] resource6, byte[] resource7, byte[] resource8, byte[] resource9, byte[] resource10, Connection connection) {
        this.resource1 = resource1;
        this.resource2 = resource2;
        this.resource3 = resource3;
        this.resource4 = resource4;
        this.resource5 = resource5;
        this.resource6 = resource6;
        this.resource7 = resource7;
        this.resource8 = resource8;
        this.resource9 = resource9;
        this.resource10 = resource10;
        this.connection = connection;
    }

    /**
     * Fills resource1 to resource10 from the map. For each slot a fresh digest object is created,
     * its blob link yields a NamedBlob, and that name is looked up in blobs. Each slot uses a
     * different class, from Sha256Digest for resource1 through Ripemd160Digest for resource9 to
     * DigestCalculator for resource10.
     */
    public SignableDocument(NamedBlobMap blobs, Connection connection) {
        Sha256Digest digest = new Sha256Digest();
        BlobLink blobActivity = digest.getBlobLink();
        NamedBlob data = blobActivity.getNamedBlob();
        // The bytes come straight from blobs.getBytes with no length or null check here, and the
        // same pattern repeats for each following slot.
        this.resource1 = blobs.getBytes(data);
        Sha384Digest digest1 = new Sha384Digest();
        BlobLink blobActivity1 = digest1.getBlobLink();
        NamedBlob data1 = blobActivity1.getNamedBlob();
        this.resource2 = blobs.getBytes(data1);
        Sha512Digest digest2 = new Sha512Digest();
        BlobLink blobActivity2 = digest2.getBlobLink();
        NamedBlob data2 = blobActivity2.getNamedBlob();
        this.resource3 = blobs.getBytes(data2);
        Sha224Digest digest3 = new Sha224Digest();
        BlobLink blobActivity3 = digest3.getBlobLink();
        NamedBlob data3 = blobActivity3.getNamedBlob();
        this.resource4 = blobs.getBytes(data3);
        Sha3256Digest digest4 = new Sha3256Digest();
        BlobLink blobActivity4 = digest4.getBlobLink();
        NamedBlob data4 = blobActivity4.getNamedBlob();
        this.resource5 = blobs.getBytes(data4);
        Sha3384Digest digest5 = new Sha3384Digest();
        BlobLink blobActivity5 = digest5.getBlobLink();
        NamedBlob data5 = blobActivity5.getNamedBlob();
        this.resource6 = blobs.getBytes(data5);
        Sha3512Digest digest6 = new Sha3512Digest();
        BlobLink blobActivity6 = digest6.getBlobLink();
        NamedBlob data6 = blobActivity6.getNamedBlob();
        this.resource7 = blobs.getBytes(data6);
        Sha3224Digest digest7 = new Sha3224Digest();
        BlobLink blobActivity7 = digest7.getBlobLink();
        NamedBlob data7 = blobActivity7.getNamedBlob();
        this.resource8 = blobs.getBytes(data7);
        Ripemd160Digest digest8 = new Ripemd160Digest();
        BlobLink blobActivity8 = digest8.getBlobLink();
        NamedBlob data8 = blobActivity8.getNamedBlob();
        this.resource9 = blobs.getBytes(data8);
        DigestCalculator digest9 = new DigestCalculator();
        BlobLink blobActivity9 = digest9.getBlobLink();
        NamedBlob data9 = blobActivity9.getNamedBlob();
        this.resource10 = blobs.getBytes(data9);
        // The connection is stored last, after all ten lookups; an exception in any lookup stops
        // construction before this line.
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    public byte[] getData() {
        return this.data;
    }

    public StreamData getSource() {
        return this.source;
    }

    /**
     * Stores the given array reference, not a copy, so a later change to the caller's array shows
     * up here.
     */
    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public byte[] getSignature() {
        return signature;
    }

    public byte[] getResource1() {
        return resource1;
    }

    public byte[] getResource2() {
        return resource2;
    }

    public byte[] getResource3() {
        return resource3;
    }

    public byte[] getResource4() {
        return resource4;
    }

    public byte[] getResource5() {
        return resource5;
    }

    public byte[] getResource6() {
        return resource6;
    }

    public byte[] getResource7() {
        return resource7;
    }

    public byte[] getResource8() {
        return resource8;
    }

    public byte[] getResource9() {
        return resource9;
    }

    public byte[] getResource10() {
        return resource10;
    }

    public void setPseudonymAllowed(boolean pseudonymAllowed) {
        this.pseudonymAllowed = pseudonymAllowed;
    }

    public boolean isPseudonymAllowed() {
        return pseudonymAllowed;
    }

    public void setSoftKeyAllowed(boolean softKeyAllowed) {
        this.softKeyAllowed = softKeyAllowed;
    }

    public boolean isSoftKeyAllowed() {
        return softKeyAllowed;
    }

    public void setSoftKeyAssigned(boolean softKeyAssigned) {
        this.softKeyAssigned = softKeyAssigned;
    }

    public boolean isSoftKeyAssigned() {
        return softKeyAssigned;
    }

    public void setDataItems(ArrayList<SignData> dataItems) {
        this.dataItems = dataItems;
    }

    /**
     * Returns the stored list itself, so adding to it changes this document's items.
     */
    public List<SignData> getDataItems() {
        return dataItems;
    }

    public void setSettings(PdfDocument settings) {
        this.settings = settings;
    }

    public PdfDocument getSettings() {
        return settings;
    }

    public void setSigningOptions(XmlElement signingOptions) {
        this.signingOptions = signingOptions;
    }

    public XmlElement getSigningOptions() {
        return signingOptions;
    }

    public void setKeyProvider(TiffDocument keyProvider) {
        this.keyProvider = keyProvider;
    }

    public TiffDocument getKeyProvider() {
        return keyProvider;
    }

    public void setCertificateChain(XadesSignature certificateChain) {
        this.certificateChain = certificateChain;
    }

    public XadesSignature getCertificateChain() {
        return certificateChain;
    }

    public void setTimestampSource(HashAlgorithm timestampSource) {
        this.timestampSource = timestampSource;
    }

    public HashAlgorithm getTimestampSource() {
        return timestampSource;
    }

    public void setTimestampData(byte[] timestampData) {
        this.timestampData = timestampData;
    }

    public byte[] getTimestampData() {
        return timestampData;
    }

    public void setOcspData(byte[] ocspData) {
        this.ocspData = ocspData;
    }

    public byte[] getOcspData() {
        return ocspData;
    }

    /**
     * Protected, so package classes such as SignRequestQueue can name documents while other
     * callers only reach it from subclasses.
     */
    protected void setSignatureName(String name) {
        this.signatureName = name;
    }

    protected String getSignatureName() {
        return signatureName;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getReason() {
        return reason;
    }

    public void setSelectionMode(String selectionMode) {
        this.selectionMode = selectionMode;
    }

    public String getSelectionMode() {
        return selectionMode;
    }

    public void setWaitForCard(boolean waitForCard) {
        this.waitForCard = waitForCard;
    }

    public boolean isWaitForCard() {
        return waitForCard;
    }

    public byte[] getKeyData() {
        return keyData;
    }

    public void setKeyData(byte[] keyData) {
        this.keyData = keyData;
    }

    public void setCardPresent(boolean cardPresent) {
        this.cardPresent = cardPresent;
    }

    public boolean isCardPresent() {
        return cardPresent;
    }

    public void setCardReady(boolean cardReady) {
        this.cardReady = cardReady;
    }

    public boolean isCardReady() {
        return cardReady;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getPin() {
        return pin;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }

    public void setValidateCertificates(boolean validateCertificates) {
        this.validateCertificates = validateCertificates;
    }

    public boolean isValidateCertificates() {
        return validateCertificates;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public boolean isInteractive() {
        return interactive;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }

    public void setPageNumber(Integer pageNumber) {
        this.pageNumber = pageNumber;
    }

    public Integer getPageNumber() {
        return pageNumber;
    }

    /**
     * Stores the caller's array itself, so later edits to its elements are seen here.
     */
    public void setTransforms(XPathTransformFilter[] transforms) {
        this.transforms = transforms;
    }

    public XPathTransformFilter[] getTransforms() {
        return transforms;
    }

    public void setSignatureType(XmlDSigTypes.ReferenceTransformType signatureType) {
        this.signatureType = signatureType;
    }

    public XmlDSigTypes.ReferenceTransformType getSignatureType() {
        return signatureType;
    }

    public void setAnnotations(List<SignData> annotations) {
        this.annotations = annotations;
    }

    public List<SignData> getAnnotations() {
        return annotations;
    }

    public void setAnnotationItems(PDFAnnotationDataItem[] annotationItems) {
        this.annotationItems = annotationItems;
    }

    public PDFAnnotationDataItem[] getAnnotationItems() {
        return annotationItems;
    }

    public FormFieldDataItem[] getVisuals() {
        return visuals;
    }

    public void setVisuals(FormFieldDataItem[] visuals) {
        this.visuals = visuals;
    }

    /**
     * Never returns null, because of the declaration default and the setter's null check.
     */
    public Boolean getTimestampRequested() {
        return timestampRequested;
    }

    public void setTimestampRequested(Boolean timestampRequested) {
        // Normalizes null to FALSE before storing: after setTimestampRequested(null),
        // getTimestampRequested() returns FALSE, while TRUE is stored as given.
        if (timestampRequested == null) {
            timestampRequested = Boolean.FALSE;
        }

        this.timestampRequested = timestampRequested;
    }

    public boolean isSealed() {
        return sealed;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public void setSigningTime(Long signingTime) {
        this.signingTime = signingTime;
    }

    public Long getSigningTime() {
        return signingTime;
    }

    public boolean isVerifyOnly() {
        return verifyOnly;
    }

    public void setVerifyOnly(boolean verifyOnly) {
        this.verifyOnly = verifyOnly;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSubject() {
        return subject;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    /**
     * Public and unguarded: a later call replaces the queue link and so changes what getUserId and
     * getUserGroupId report.
     */
    public void setRequestQueue(SignRequestQueue requestQueue) {
        this.requestQueue = requestQueue;
    }

    public Integer getUserId() {
        // Reads the queue's Long id and narrows it with intValue. For example, 42L becomes 42,
        // while a value beyond the int range wraps, so 2147483648L becomes -2147483648.
        Long userId = requestQueue == null ? null : requestQueue.getUserId();
        return null == userId ? null : Integer.valueOf(userId.intValue());
    }

    public Integer getUserGroupId() {
        // Same rule as getUserId, applied to the queue's user group id. Having no queue and having
        // no group id both give null.
        Long userGroupId = requestQueue == null ? null : requestQueue.getUserGroupId();
        return null == userGroupId ? null : Integer.valueOf(userGroupId.intValue());
    }

    public Long getTimeLimit() {
        return timeLimit;
    }

    public void setTimeLimit(Long timeLimit) {
        this.timeLimit = timeLimit;
    }

    public boolean isRsaPssRequested() {
        return rsaPssRequested;
    }

    public void setRsaPssRequested(boolean rsaPssRequested) {
        this.rsaPssRequested = rsaPssRequested;
    }

    public boolean isCardLocked() {
        return cardLocked;
    }

    public String getAnnotationsPrefix() {
        return annotationsPrefix;
    }

    public void setAnnotationsPrefix(String annotationsPrefix) {
        this.annotationsPrefix = annotationsPrefix;
    }

    public String getParentPath() {
        return parentPath;
    }

    public void setParentPath(String parentPath) {
        this.parentPath = parentPath;
    }

    public boolean isIncludeKey() {
        return includeKey;
    }

    public boolean isIncludeAll() {
        return includeAll;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    /** XML signatures: the ID of the element that the signature's reference names, the whole document when null. */
    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public String getCodeText() {
        return codeText;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * The verification messages of the signing, or null if none were collected.
     */
    public List<CertEntry> getVerificationReport() {
        // Returns the list held, not a copy.
        return verificationReport;
    }

    public void setVerificationReport(List<CertEntry> verificationReport) {
        this.verificationReport = verificationReport;
    }
}
