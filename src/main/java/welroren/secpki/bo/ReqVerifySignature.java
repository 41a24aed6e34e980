/*
 * Describes a signature verification call. It holds the DocumentSig array to verify, the flags the
 * signer's certificate must meet, tolerance and handling switches, and which reports to build and
 * in what language. It also says what to return about signers and whether to store documents and
 * signatures. The settings are independent fields that nothing here checks together; for example,
 * generateVerifyReportsPDF can be true while generateVerifyReports is false. A new instance
 * requires nothing: every boolean reads false, the ints read 0 and the Strings read null.
 * getRequestName names the server method, and getErrorResponse gives a ResVerifySignature carrying
 * the code and message.
 */
package welroren.secpki.bo;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Verifies the signatures of documents; the flags say what a valid signature needs and what the
 * response reports.
 */
public class ReqVerifySignature extends SecPKIRequest {

    private static final long serialVersionUID = 100135L;

    /**
     * The array reference is kept as passed, and the DocumentSig objects inside it are not copied.
     */
    private DocumentSig[] documentSig;
    private boolean verifyAll;
    private boolean allowPseudonym;
    private boolean checkPermissionToSign;
    private boolean requireNonRepudiationFlag;
    /**
     * The require flags are separate booleans. Setting requireQualifiedCert does not also set the
     * device, known-CA or trusted-CA flags.
     */
    private boolean requireQualifiedCert;
    private boolean requirePrivKeyInQualifiedSignatureCreationDevice;
    private boolean requireKnownCA;
    private boolean requireTrustedCA;
    /**
     * The OID is text that is null when unset, and nothing here checks its syntax.
     */
    private String requiredAdmissionProfessionOid;
    private boolean enforceAlgSuitability;
    private boolean ignoreOcspResponseEmbeddedInSig;
    /**
     * This is an int with no unit stated in this code. It reads 0 until set, and negative values
     * are not rejected here.
     */
    private int signatureFutureAgeTolerance;
    private boolean treatExistingSigAsError;
    private boolean enableSignatureEvidencePreservation;
    /**
     * The three report switches are independent, so any mix of them can be set.
     */
    private boolean generateVerifyReports;
    private boolean generateVerifyReportsPDF;
    private boolean generateOverallVerifyReportPDF;
    /**
     * The language is a free String that is null until set.
     */
    private String verifyReportLanguage;
    private boolean returnSignersCert;
    private boolean returnSignersUserId;
    /**
     * These store flags are independent of each other and of the report flags.
     */
    private boolean storeDocuments;
    private boolean storeSignatures;
    /**
     * This is an int code that reads 0 until set, and this class defines no constants for it.
     */
    private int signDataTypeId;

    public DocumentSig[] getDocumentSig() {
        return documentSig;
    }

    public void setDocumentSig(DocumentSig[] documentSig) {
        this.documentSig = documentSig;
    }

    public boolean getVerifyAll() {
        return verifyAll;
    }

    public void setVerifyAll(boolean verifyAll) {
        this.verifyAll = verifyAll;
    }

    public boolean getAllowPseudonym() {
        return allowPseudonym;
    }

    public void setAllowPseudonym(boolean allowPseudonym) {
        this.allowPseudonym = allowPseudonym;
    }

    public boolean getCheckPermissionToSign() {
        return checkPermissionToSign;
    }

    public void setCheckPermissionToSign(boolean checkPermissionToSign) {
        this.checkPermissionToSign = checkPermissionToSign;
    }

    public boolean getRequireNonRepudiationFlag() {
        return requireNonRepudiationFlag;
    }

    public void setRequireNonRepudiationFlag(boolean requireNonRepudiationFlag) {
        this.requireNonRepudiationFlag = requireNonRepudiationFlag;
    }

    public boolean getRequireQualifiedCert() {
        return requireQualifiedCert;
    }

    public void setRequireQualifiedCert(boolean requireQualifiedCert) {
        this.requireQualifiedCert = requireQualifiedCert;
    }

    public boolean getRequirePrivKeyInQualifiedSignatureCreationDevice() {
        return requirePrivKeyInQualifiedSignatureCreationDevice;
    }

    public void setRequirePrivKeyInQualifiedSignatureCreationDevice(boolean requirePrivKeyInQualifiedSignatureCreationDevice) {
        this.requirePrivKeyInQualifiedSignatureCreationDevice = requirePrivKeyInQualifiedSignatureCreationDevice;
    }

    public boolean getRequireKnownCA() {
        return requireKnownCA;
    }

    public void setRequireKnownCA(boolean requireKnownCA) {
        this.requireKnownCA = requireKnownCA;
    }

    public boolean getRequireTrustedCA() {
        return requireTrustedCA;
    }

    public void setRequireTrustedCA(boolean requireTrustedCA) {
        this.requireTrustedCA = requireTrustedCA;
    }

    public String getRequiredAdmissionProfessionOid() {
        return requiredAdmissionProfessionOid;
    }

    public void setRequiredAdmissionProfessionOid(String requiredAdmissionProfessionOid) {
        this.requiredAdmissionProfessionOid = requiredAdmissionProfessionOid;
    }

    public boolean getEnforceAlgSuitability() {
        return enforceAlgSuitability;
    }

    public void setEnforceAlgSuitability(boolean enforceAlgSuitability) {
        this.enforceAlgSuitability = enforceAlgSuitability;
    }

    public boolean getIgnoreOcspResponseEmbeddedInSig() {
        return ignoreOcspResponseEmbeddedInSig;
    }

    public void setIgnoreOcspResponseEmbeddedInSig(boolean ignoreOcspResponseEmbeddedInSig) {
        this.ignoreOcspResponseEmbeddedInSig = ignoreOcspResponseEmbeddedInSig;
    }

    public int getSignatureFutureAgeTolerance() {
        return signatureFutureAgeTolerance;
    }

    public void setSignatureFutureAgeTolerance(int signatureFutureAgeTolerance) {
        this.signatureFutureAgeTolerance = signatureFutureAgeTolerance;
    }

    public boolean getTreatExistingSigAsError() {
        return treatExistingSigAsError;
    }

    public void setTreatExistingSigAsError(boolean treatExistingSigAsError) {
        this.treatExistingSigAsError = treatExistingSigAsError;
    }

    public boolean getEnableSignatureEvidencePreservation() {
        return enableSignatureEvidencePreservation;
    }

    public void setEnableSignatureEvidencePreservation(boolean enableSignatureEvidencePreservation) {
        this.enableSignatureEvidencePreservation = enableSignatureEvidencePreservation;
    }

    public boolean getGenerateVerifyReports() {
        return generateVerifyReports;
    }

    public void setGenerateVerifyReports(boolean generateVerifyReports) {
        this.generateVerifyReports = generateVerifyReports;
    }

    public boolean getGenerateVerifyReportsPDF() {
        return generateVerifyReportsPDF;
    }

    public void setGenerateVerifyReportsPDF(boolean generateVerifyReportsPDF) {
        this.generateVerifyReportsPDF = generateVerifyReportsPDF;
    }

    public boolean getGenerateOverallVerifyReportPDF() {
        return generateOverallVerifyReportPDF;
    }

    public void setGenerateOverallVerifyReportPDF(boolean generateOverallVerifyReportPDF) {
        this.generateOverallVerifyReportPDF = generateOverallVerifyReportPDF;
    }

    public String getVerifyReportLanguage() {
        return verifyReportLanguage;
    }

    public void setVerifyReportLanguage(String verifyReportLanguage) {
        this.verifyReportLanguage = verifyReportLanguage;
    }

    public boolean getReturnSignersCert() {
        return returnSignersCert;
    }

    public void setReturnSignersCert(boolean returnSignersCert) {
        this.returnSignersCert = returnSignersCert;
    }

    public boolean getReturnSignersUserId() {
        return returnSignersUserId;
    }

    public void setReturnSignersUserId(boolean returnSignersUserId) {
        this.returnSignersUserId = returnSignersUserId;
    }

    public boolean getStoreDocuments() {
        return storeDocuments;
    }

    public void setStoreDocuments(boolean storeDocuments) {
        this.storeDocuments = storeDocuments;
    }

    public boolean getStoreSignatures() {
        return storeSignatures;
    }

    public void setStoreSignatures(boolean storeSignatures) {
        this.storeSignatures = storeSignatures;
    }

    public int getSignDataTypeId() {
        return signDataTypeId;
    }

    public void setSignDataTypeId(int signDataTypeId) {
        this.signDataTypeId = signDataTypeId;
    }

    @Override
    public String getRequestName() {
        // The string must name the verification method. Pointing it elsewhere makes the request
        // name a different server method.
        return "welroren.secappserver.pki.PKIUserSecAppServer.verifySignature";
    }

    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
        // The response built here carries only the code and message, because that constructor
        // passes just those two to SecPKIResponse. Its valid flag reads false and its result array
        // is null.
        return new ResVerifySignature(errorCode, errorMessage);
    }
}
