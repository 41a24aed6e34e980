/*
 * Carries one encoded certificate, an int code for the kind of status check and a non-repudiation
 * flag to the certificate verification method. Errors come back as a ResVerifyCertificate holding
 * the code and message.
 */
package welroren.secpki.bo;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Checks a certificate, with the given kind of status check.
 */
public class ReqVerifyCertificate extends SecPKIRequest {

    private static final long serialVersionUID = 100137L;

    /**
     * The bytes are kept as passed, not copied, and their encoding is not checked here.
     */
    private byte[] certificate;
    /**
     * This reads 0 until set, and the class defines no values for it.
     */
    private int certStatChkType;
    private boolean requireNonRepudiationFlag;

    public byte[] getCertificate() {
        return certificate;
    }

    public void setCertificate(byte[] certificate) {
        this.certificate = certificate;
    }

    public int getCertStatChkType() {
        return certStatChkType;
    }

    public void setCertStatChkType(int certStatChkType) {
        this.certStatChkType = certStatChkType;
    }

    public boolean getRequireNonRepudiationFlag() {
        return requireNonRepudiationFlag;
    }

    public void setRequireNonRepudiationFlag(boolean requireNonRepudiationFlag) {
        this.requireNonRepudiationFlag = requireNonRepudiationFlag;
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.verifyCertificate";
    }

    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
        // The response built here holds only the status, while its valid and certCheckResult
        // fields stay null.
        return new ResVerifyCertificate(errorCode, errorMessage);
    }
}
