/*
 * Carries a set of signatures and a document hash for the reqMergeSignatures operation, with
 * failures reported as a ByteDataResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class MergeSignaturesRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100006L;

    private byte[][] signatures;
    private byte[] documentHash;


    /**
     * Stores the caller's array as it is, without copying, so later changes to it or to its inner
     * arrays show up here; the same holds for the document hash.
     */
    public void setSignatures(byte[][] signatures) {
        this.signatures = signatures;
    }

    public byte[][] getSignatures() {
        return signatures;
    }

    public void setDocumentHash(byte[] docHash) {
        this.documentHash = docHash;
    }


    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.reqMergeSignatures";
    }


    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorText) {
        return new ByteDataResponse(errorCode, errorText);
    }

    public byte[] getDocumentHash() {
        return documentHash;
    }
}
