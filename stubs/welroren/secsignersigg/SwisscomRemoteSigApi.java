/*
 * Stand-in for the client of the Swisscom All-in Signing Service (a remote signing service that
 * cannot be reached from this build). It keeps the provider and the TLS authentication sign unit
 * it is created with, and every request to the service fails with an IOException.
 */
package welroren.secsignersigg;

import java.io.IOException;

import welroren.secpki.bo.RemoteSigProv;

public class SwisscomRemoteSigApi {

    /** No additional signature options. */
    public static final String[] emptyArray = new String[0];

    private final SignUnit authSignUnit;
    private final RemoteSigProv provider;

    private SwisscomRemoteSigApi(SignUnit authSignUnit, RemoteSigProv provider) {
        this.authSignUnit = authSignUnit;
        this.provider = provider;
    }

    /**
     * @param authSignUnit the sign unit that authenticates the server at the service
     * @param provider the remote signature provider with the service URL and claimed identity
     */
    public static SwisscomRemoteSigApi create(SignUnit authSignUnit, RemoteSigProv provider) {
        return new SwisscomRemoteSigApi(authSignUnit, provider);
    }

    /** Starts an asynchronous signature of the documents whose signer authenticates at the Multiple Authentication Broker. */
    public SignRequest startMabSignature(String claimedIdentity, String loginHint, String[] options, SignRequest2[] documents,
            Digest2 digest, boolean qualified, String processId) throws IOException {
        throw unavailable();
    }

    /** Completes the authentication of a started signature and returns the login hint for the next signature. */
    public String completeMabSignature(SignRequest request, String note) throws IOException {
        throw unavailable();
    }

    /** Asks the service for the state of a pending signature and updates the request with it. */
    public void pollPendingSignature(SignRequest request) throws IOException {
        throw unavailable();
    }

    /** Signs the document hashes with the claimed identity, with a mobile authentication of the signer if asked for. */
    public SignRequest sign(String claimedIdentity, boolean mobileAuthentication, String loginHint, SignRequest2[] documents,
            boolean addNote, Digest2 digest, String message, String language) throws IOException {
        throw unavailable();
    }

    /** Signs the document hashes in one request, see {@link #sign}. */
    public SignRequest signMobile(String claimedIdentity, boolean mobileAuthentication, String loginHint, SignRequest2[] documents,
            boolean addNote, Digest2 digest, String message, String language) throws IOException {
        return sign(claimedIdentity, mobileAuthentication, loginHint, documents, addNote, digest, message, language);
    }

    private IOException unavailable() {
        return new IOException("The Swisscom signing service of the remote signature provider '" + provider.getName()
                + "' cannot be reached from this server (sign unit " + authSignUnit + ").");
    }
}
