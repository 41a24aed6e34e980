/*
 * Session for an OpenID Connect login that holds the client id, the redirect URI, the client and
 * the nonce, all set by one setAuthParams call. Each getter returns null until that call. The
 * session uses no cookie name and does nothing after login.
 */
package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.Connection;

import welroren.mobile.bo.OidcClient;

public class OidcSession extends ServerSession
{
    private OidcClient oidcClient;
    private String nonce;
    private String clientId;
    private String redirectUri;

    public OidcSession(String key, String userName, InetAddress addr, String userAgent, Long masterNo)
    {
        super (key, userName, addr, userAgent, masterNo);
    }

    @Override
    public void setName (String name)
    {
        super.setName (name);
    }

    /**
     * Sets all four values at once; a later call replaces every one of them.
     */
    public void setAuthParams(String clientId, String redirectUri, OidcClient oidcClient, String nonce)
    {
        this.clientId = clientId;
        this.redirectUri = redirectUri;
        this.oidcClient = oidcClient;
        this.nonce = nonce;
    }

    public String getClientId()
    {
        return clientId;
    }

    public String getRedirectUri()
    {
        return redirectUri;
    }

    public OidcClient getOidcClient()
    {
        return oidcClient;
    }

    public String getNonce()
    {
        return nonce;
    }

    @Override
    public int getSessionType ()
    {
        // Fixed type 2 for every session of this class.
        return 2;
    }

    @Override
    protected void afterLogin (Connection con) { }

    @Override
    protected String getSessionCookieName () { return null; }
}
