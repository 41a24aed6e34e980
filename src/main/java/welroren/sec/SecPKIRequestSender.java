package welroren.sec;

import java.io.Serializable;

import welroren.http.TCPHostPort;
import welroren.secpki.api.SecPKIApiException;
import welroren.secpki.api.SecPKIRequest;

/**
 * Sends a SecPKI request to a SecPKI server and returns what the server answered.
 */
public interface SecPKIRequestSender {

    /**
     * Returns the answer as a plain Serializable for the caller to cast; failures raise
     * SecPKIApiException.
     */
    Serializable sendRequest(SecPKIRequest request) throws SecPKIApiException;

    /**
     * @return the first SecPKI server the requests are sent to, or null if none is configured
     */
    TCPHostPort getFirstConfiguredSecPkiServer();
}
