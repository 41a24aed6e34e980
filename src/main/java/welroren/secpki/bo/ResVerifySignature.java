package welroren.secpki.bo;

import welroren.secpki.api.SecPKIResponse;

/**
 * The results of the verification, one for each document of the request, in its order.
 */
public class ResVerifySignature extends SecPKIResponse {

    private static final long serialVersionUID = 100136L;

    /**
     * A primitive, so an error response reads as not valid.
     */
    private boolean valid;
    /**
     * This is null in an error response; otherwise it has one entry per document of the request,
     * matched by index.
     */
    private DocumentSigCheckResult[] documentSigCheckResult;

    public ResVerifySignature() {
    }

    public ResVerifySignature(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }

    /**
     * @return whether all signatures of the request are valid
     */
    public boolean getValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public DocumentSigCheckResult[] getDocumentSigCheckResult() {
        return documentSigCheckResult;
    }

    public void setDocumentSigCheckResult(DocumentSigCheckResult[] documentSigCheckResult) {
        this.documentSigCheckResult = documentSigCheckResult;
    }
}
