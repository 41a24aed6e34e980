/*
 * Request without parameters that names the server operation reading the certificate from a cached
 * TLS session. Failures come back as a PlainResponse holding the code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class TlsSessionCertificateRequest extends SecPKIRequest
{

    private static final long serialVersionUID = 100003L;

    @Override
    public String getRequestName()
    {
        return "welroren.secappserver.pki.PKIUserSecAppServer.getCertificateFromTLSSessionInCache";
    }

    @Override
    public SecPKIResponse getErrorResponse(int aErrorCode, String aErrorMessage)
    {
        return new PlainResponse(aErrorCode, aErrorMessage);
    }

}
