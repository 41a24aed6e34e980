/*
 * Passes every hostname check to the HostnameVerifier that HttpsURLConnection reported as default
 * when this class loaded, and returns its verdict unchanged.
 */
package welroren.secsignersigg;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class AllowAllHostnameVerifier implements HostnameVerifier {
    private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    @Override
    public boolean verify(String string, SSLSession sslSession) {
        return PLATFORM_VERIFIER.verify(string, sslSession);
    }
}
