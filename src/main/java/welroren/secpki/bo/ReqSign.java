/*
 * Builds a signing request. It holds the DocumentSig array to sign and the boxed user, user group
 * and sign unit IDs, any of which may be null. It also holds flags for seal, pseudonym, time stamp
 * and data transfer, a wait for card and PIN with its timeout, and softkey data. getRequestName
 * gives the server method string, and getErrorResponse wraps an error in a SignatureResponse.
 * cloneEveryThingButDocumentSigArray copies every setting but drops the documents, so the copy can
 * take another document array without touching the original.
 */
package welroren.secpki.bo;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.secsignersigg.SignatureResponse;

/**
 * Signs documents with the signature unit of a user or user group.
 */
public class ReqSign extends SecPKIRequest implements Cloneable {

    private static final long serialVersionUID = 100134L;

    private DocumentSig[] documentSig;
    /**
     * The user, group and sign unit IDs are boxed and may each stay null. No method here requires
     * any of them or checks which ones are set.
     */
    private Integer userId;
    private Integer userGroupId;
    private Long signUnitId;
    private boolean useSeal;
    private boolean allowPseudonym;
    private boolean generateTimestamp;
    private boolean includeToBeSignedData;
    private boolean transferCompleteDocuments;
    private boolean waitForCardAndPin;
    /**
     * This reads 0 when never set, and nothing here rejects zero or negative values.
     */
    private int waitForCardAndPinTimeoutSeconds;
    private byte[] encryptedSoftkey;
    private String softkeyPassword;

    public DocumentSig[] getDocumentSig() {
        return documentSig;
    }

    public void setDocumentSig(DocumentSig[] documentSig) {
        this.documentSig = documentSig;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public Integer getUserGroupId() {
        return userGroupId;
    }

    public void setUserGroupId(Integer userGroupId) {
        this.userGroupId = userGroupId;
    }

    public Long getSignUnitId() {
        return signUnitId;
    }

    public void setSignUnitId(Long signUnitId) {
        this.signUnitId = signUnitId;
    }

    public boolean getUseSeal() {
        return useSeal;
    }

    public void setUseSeal(boolean useSeal) {
        this.useSeal = useSeal;
    }

    public boolean getAllowPseudonym() {
        return allowPseudonym;
    }

    public void setAllowPseudonym(boolean allowPseudonym) {
        this.allowPseudonym = allowPseudonym;
    }

    public boolean getGenerateTimestamp() {
        return generateTimestamp;
    }

    public void setGenerateTimestamp(boolean generateTimestamp) {
        this.generateTimestamp = generateTimestamp;
    }

    public boolean getIncludeToBeSignedData() {
        return includeToBeSignedData;
    }

    public void setIncludeToBeSignedData(boolean includeToBeSignedData) {
        this.includeToBeSignedData = includeToBeSignedData;
    }

    public boolean getTransferCompleteDocuments() {
        return transferCompleteDocuments;
    }

    public void setTransferCompleteDocuments(boolean transferCompleteDocuments) {
        this.transferCompleteDocuments = transferCompleteDocuments;
    }

    public boolean getWaitForCardAndPin() {
        return waitForCardAndPin;
    }

    public void setWaitForCardAndPin(boolean waitForCardAndPin) {
        this.waitForCardAndPin = waitForCardAndPin;
    }

    public int getWaitForCardAndPinTimeoutSeconds() {
        return waitForCardAndPinTimeoutSeconds;
    }

    public void setWaitForCardAndPinTimeoutSeconds(int waitForCardAndPinTimeoutSeconds) {
        this.waitForCardAndPinTimeoutSeconds = waitForCardAndPinTimeoutSeconds;
    }

    public byte[] getEncryptedSoftkey() {
        return encryptedSoftkey;
    }

    public void setEncryptedSoftkey(byte[] encryptedSoftkey) {
        this.encryptedSoftkey = encryptedSoftkey;
    }

    public String getSoftkeyPassword() {
        return softkeyPassword;
    }

    public void setSoftkeyPassword(String softkeyPassword) {
        this.softkeyPassword = softkeyPassword;
    }

    /**
     * @return a copy of this request that shares everything with it but the array of documents,
     *         which is null in the copy
     */
    public ReqSign cloneEveryThingButDocumentSigArray() {
        try {
            // The class implements Cloneable, which is what lets this clone call succeed. The
            // result is a field-by-field copy, so it holds the same references as this request.
            ReqSign copy = (ReqSign) clone();
            // Only the copy's field is set to null, and this request keeps its own array. For
            // example, a request with 3 documents still has 3 after the call, while the copy has
            // none.
            copy.documentSig = null;
            return copy;
        }
        catch (CloneNotSupportedException e) {
            // Cloneable is implemented, so this is not expected. Wrapping the exception in an
            // unchecked one spares callers a throws clause.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getRequestName() {
        // Changing this string changes which server method the request names.
        return "welroren.secappserver.pki.PKIUserSecAppServer.sign";
    }

    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
        return new SignatureResponse(errorCode, errorMessage);
    }

    /**
     * It is declared after the methods but, like every other field, is part of the copy that
     * cloneEveryThingButDocumentSigArray makes. It is null until set.
     */
    private Long requestStartedByUserIdId;

    public Long getRequestStartedByUserIdId() {
        return requestStartedByUserIdId;
    }

    public void setRequestStartedByUserIdId(Long requestStartedByUserIdId) {
        this.requestStartedByUserIdId = requestStartedByUserIdId;
    }
}
