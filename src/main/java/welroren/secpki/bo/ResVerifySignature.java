package welroren.secpki.bo;

import welroren.secpki.api.SecPKIResponse;

/**
 * The results of the verification, one for each document of the request, in its order.
 */
public class ResVerifySignature extends SecPKIResponse {

    private static final long serialVersionUID = 100136L;

    private DocumentSigCheckResult[] documentSigCheckResult;

    public ResVerifySignature() {
    }

    public ResVerifySignature(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }

    public DocumentSigCheckResult[] getDocumentSigCheckResult() {
        return documentSigCheckResult;
    }

    public void setDocumentSigCheckResult(DocumentSigCheckResult[] documentSigCheckResult) {
        this.documentSigCheckResult = documentSigCheckResult;
    }
}
