/*
 * Carries the outcome of checking one signer's certificate as plain bean properties, added to the
 * fields it inherits from CertCheckResult. Every member is a private field with a getter and
 * setter pair, and no method computes or checks anything, so each getter returns exactly what was
 * last set. The Boolean and Integer fields can stay null, while the primitive flags and
 * sigCertStatus read false or 0 until they are set. DocumentSigCheckResult holds these results in
 * its signerCertCheckResults array.
 */
package welroren.secpki.bo;

import java.util.Date;

import welroren.secsignersigg.CertCheckResult;

/**
 * Result of the check of a signer's certificate, as the server returns it for a verified
 * signature, with the ID under which the certificate is kept.
 */
public class CertificateCheckResult extends CertCheckResult {

    /**
     * This is the version tag that Java serialization compares when it reads an instance back.
     * Changing it makes forms of the class serialized earlier fail to load.
     */
    private static final long serialVersionUID = 100132L;

    /**
     * This is null until set, and nothing here checks its form.
     */
    private String certificateId;

    public String getCertificateId() {
        return certificateId;
    }

    public void setCertificateId(String certificateId) {
        this.certificateId = certificateId;
    }

    private String signer;

    public String getSigner() {
        return signer;
    }

    public void setSigner(String signer) {
        this.signer = signer;
    }

    /**
     * Date is mutable and is stored and returned by reference. A caller that later changes the
     * Date it passed in, or the one it got back, changes this result too.
     */
    private Date signingTime;

    public Date getSigningTime() {
        return signingTime;
    }

    public void setSigningTime(Date signingTime) {
        this.signingTime = signingTime;
    }

    /**
     * It is boxed, so null stays distinct from page 0, whereas a primitive int would read 0 when
     * never set.
     */
    private Integer pageIndex;

    public Integer getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(Integer pageIndex) {
        this.pageIndex = pageIndex;
    }

    /**
     * The rectangle is held as a String in whatever text form the filler chose, and nothing here
     * parses or validates it.
     */
    private String signatureRect;

    public String getSignatureRect() {
        return signatureRect;
    }

    public void setSignatureRect(String signatureRect) {
        this.signatureRect = signatureRect;
    }

    /**
     * This field and the next two Boolean fields have three states, with null meaning unset. The
     * primitive boolean flags further down cannot be null and read false until set.
     */
    private Boolean signingTimeBasedOnTimestamp;

    public Boolean getSigningTimeBasedOnTimestamp() {
        return signingTimeBasedOnTimestamp;
    }

    public void setSigningTimeBasedOnTimestamp(Boolean signingTimeBasedOnTimestamp) {
        this.signingTimeBasedOnTimestamp = signingTimeBasedOnTimestamp;
    }

    private Boolean signatureContainsTimestamp;

    public Boolean getSignatureContainsTimestamp() {
        return signatureContainsTimestamp;
    }

    public void setSignatureContainsTimestamp(Boolean signatureContainsTimestamp) {
        this.signatureContainsTimestamp = signatureContainsTimestamp;
    }

    private Boolean qualifiedCert;

    public Boolean isQualifiedCert() {
        return qualifiedCert;
    }

    public void setQualifiedCert(Boolean qualifiedCert) {
        this.qualifiedCert = qualifiedCert;
    }

    /**
     * From here on the flags are primitive, so a flag that was never set cannot be told apart from
     * an explicit false.
     */
    private boolean privKeyInQualifiedSignatureCreationDevice;

    public boolean isPrivKeyInQualifiedSignatureCreationDevice() {
        return privKeyInQualifiedSignatureCreationDevice;
    }

    public void setPrivKeyInQualifiedSignatureCreationDevice(boolean privKeyInQualifiedSignatureCreationDevice) {
        this.privKeyInQualifiedSignatureCreationDevice = privKeyInQualifiedSignatureCreationDevice;
    }

    private boolean seal;

    public boolean isSeal() {
        return seal;
    }

    public void setSeal(boolean seal) {
        this.seal = seal;
    }

    private boolean timestampOnly;

    public boolean isTimestampOnly() {
        return timestampOnly;
    }

    public void setTimestampOnly(boolean timestampOnly) {
        this.timestampOnly = timestampOnly;
    }

    private boolean eidasTrustedListUsed;

    public boolean isEidasTrustedListUsed() {
        return eidasTrustedListUsed;
    }

    public void setEidasTrustedListUsed(boolean eidasTrustedListUsed) {
        this.eidasTrustedListUsed = eidasTrustedListUsed;
    }

    private boolean ocspRespFromSigUsed;

    public boolean isOcspRespFromSigUsed() {
        return ocspRespFromSigUsed;
    }

    public void setOcspRespFromSigUsed(boolean ocspRespFromSigUsed) {
        this.ocspRespFromSigUsed = ocspRespFromSigUsed;
    }

    private boolean certChainFoundInSig;

    public boolean isCertChainFoundInSig() {
        return certChainFoundInSig;
    }

    public void setCertChainFoundInSig(boolean certChainFoundInSig) {
        this.certChainFoundInSig = certChainFoundInSig;
    }

    private boolean visibleContentChanged;

    public boolean isVisibleContentChanged() {
        return visibleContentChanged;
    }

    public void setVisibleContentChanged(boolean visibleContentChanged) {
        this.visibleContentChanged = visibleContentChanged;
    }

    /**
     * It is boxed like pageIndex, so it reads null rather than 0 when never set.
     */
    private Integer pdfDocumentVersion;

    public Integer getPdfDocumentVersion() {
        return pdfDocumentVersion;
    }

    public void setPdfDocumentVersion(Integer pdfDocumentVersion) {
        this.pdfDocumentVersion = pdfDocumentVersion;
    }

    private boolean docHashMatchesSig;

    public boolean isDocHashMatchesSig() {
        return docHashMatchesSig;
    }

    public void setDocHashMatchesSig(boolean docHashMatchesSig) {
        this.docHashMatchesSig = docHashMatchesSig;
    }

    /**
     * This is a plain int code that reads 0 until set. The class defines no constants for its
     * values.
     */
    private int sigCertStatus;

    public int getSigCertStatus() {
        return sigCertStatus;
    }

    public void setSigCertStatus(int sigCertStatus) {
        this.sigCertStatus = sigCertStatus;
    }

    /**
     * This field and sigCertCheckMsg are independent, so setting one neither clears nor fills the
     * other.
     */
    private String sigCertCheckErrorMsg;

    public String getSigCertCheckErrorMsg() {
        return sigCertCheckErrorMsg;
    }

    public void setSigCertCheckErrorMsg(String sigCertCheckErrorMsg) {
        this.sigCertCheckErrorMsg = sigCertCheckErrorMsg;
    }

    private String sigCertCheckMsg;

    public String getSigCertCheckMsg() {
        return sigCertCheckMsg;
    }

    public void setSigCertCheckMsg(String sigCertCheckMsg) {
        this.sigCertCheckMsg = sigCertCheckMsg;
    }

    /**
     * The array is stored and returned by reference, not copied. Writing into it after setting it
     * or getting it changes what this result holds.
     */
    private byte[] reportPdf;

    public byte[] getReportPdf() {
        return reportPdf;
    }

    public void setReportPdf(byte[] reportPdf) {
        this.reportPdf = reportPdf;
    }

    private boolean refersToAllDocVersions;

    /** @return whether the signature covers every version of the document */
    public boolean refersToAllDocVersions() {
        return refersToAllDocVersions;
    }

    public void setRefersToAllDocVersions(boolean refersToAllDocVersions) {
        this.refersToAllDocVersions = refersToAllDocVersions;
    }
}
