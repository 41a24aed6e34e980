/*
 * Collects a cached TLS session, its raw session data and id, the host, protocol, cipher suite,
 * timeout and a persistence flag, and names the server operation that adds it to a cache. Callers
 * fill these values through the setters before sending. This class declares no getters for them. A
 * failure is reported through getErrorResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.TLSSession;

public class AddTlsSessionToCacheRequest extends SecPKIRequest
{

    private static final long serialVersionUID = 20151110001L;

    private TLSSession tlsSession;

    private byte[] sessionData;

    private String sessionId;

    private boolean persistent;

    private String host;

    private String protocol;

    private String cipherSuite;

    /**
     * Boxed, so it stays null unless setTimeout is called, which keeps "no timeout given" apart
     * from a timeout of 0.
     */
    private Integer timeout;

    public void setSessionData(byte[] aSessionData)
    {
        sessionData = aSessionData;
    }

    public void setSessionId(String aSessionId)
    {
        sessionId = aSessionId;
    }

    public void setTlsSession(TLSSession aTlsSession)
    {
        tlsSession = aTlsSession;
    }

    public void setPersistent(boolean aPersistent)
    {
        persistent = aPersistent;
    }

    public void setHost(String aHost)
    {
        host = aHost;
    }

    public void setProtocol(String aProtocol)
    {
        protocol = aProtocol;
    }

    public void setCipherSuite(String aCipherSuite)
    {
        cipherSuite = aCipherSuite;
    }

    public void setTimeout(Integer aTimeout)
    {
        timeout = aTimeout;
    }

    @Override
    public String getRequestName()
    {
        return "welroren.secappserver.pki.PKIUserSecAppServer.addTLSSessionToCache";
    }

    @Override
    public SecPKIResponse getErrorResponse(int aErrorCode, String aErrorMessage)
    {
        // The failure response is a VersionInfoResponse holding the given error code and message.
        return new VersionInfoResponse(aErrorCode, aErrorMessage);
    }

}
