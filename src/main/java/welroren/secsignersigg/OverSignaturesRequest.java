/*
 * Carries hashes, signatures and a certificate, each as a single byte array, for
 * reqGetOverSignatures on PKILongTermArchiveSecAppServer. Failures are reported as a
 * CertificateListResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class OverSignaturesRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100012L;
    
    /**
     * All three arrays are stored and returned by reference, and neither setters nor getters copy
     * them; each stays null until it is set.
     */
    private byte[] hashes;
    private byte[] signatures;
    private byte[] certificate;

    public void setHashes(byte[] hashes) {
        this.hashes = hashes;
    }
    public byte[] getHashes() {
        return this.hashes;
    }
    public void setSignatures(byte[] signatures) {
        this.signatures = signatures;
    }
    public byte[] getSignatures() {
        return this.signatures;
    }
    public byte[] getCertificate() {
        return certificate;
    }
    public void setCertificate(byte[] cert) {
        this.certificate = cert;
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKILongTermArchiveSecAppServer.reqGetOverSignatures";
    }


    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorText) {
        return new CertificateListResponse(errorCode, errorText);
    }

}
