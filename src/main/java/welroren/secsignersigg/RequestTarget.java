package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Map;

/**
 * The <code>RequestTarget</code> contains a HTTP request target in its
 * decoded form. The {@link #getPath()} returns the normalized path of the
 * request. In addition to this basic information, it provides many checks for
 * the supported services.
 */
public class RequestTarget
{
    /**
     * Both <code>'+'</code> and <code>' '</code> can stand simultaneously for a
     * single space character in URL query strings.
     */
    public static final char[] PLUS_OR_SPACE = { '+', ' ' };

    /** the decoded path element with leading and trailing slash removed */
    private final String path;

    /** the undecoded query part */
    private final String query;

    /** Maps each path segment to the segment following it. */
    private Map<String, String> segments;

    /**
     * Segments are indexed once when the target is built; path becomes non-null through
     * nonNullOrEmpty.
     */
    protected RequestTarget( final String path, final String query )
    {
        this.path = StringUtil.nonNullOrEmpty( path );
        this.query = query;
        parseSegments();
    }

    public RequestTarget( HttpRequest httpRequest )
    {
        // Uses the decoded path but the still-encoded query.
        this( httpRequest.getDecodedPath(), httpRequest.getQuery() );
    }

    /**
     * Gets the normalized path of the request target.
     * 
     * @return
     *         the decoded path without query and without leading or
     *         trailing slash
     */
    public String getPath()
    {
        return path;
    }

    /**
     * Gets the query element of this request target.
     * 
     * @return
     *         unparsed query match. This may be null or an empty string.
     */
    public String getQuery()
    {
        return query;
    }

    /**
     * Parses the segments out of the path.
     */
    protected void parseSegments()
    {
        if (segments != null)
        {
            return;
        }
        segments = new HashMap<>();
        final String[] pathSegments = StringUtil.splitOnChar( path, '/' );
        if (pathSegments != null)
        {
            for (int i = 0; i < pathSegments.length; i++)
            {
                final String segment = pathSegments[i];
                final String nextSegment = i + 1 < pathSegments.length
                    ? pathSegments[i + 1]
                    : null;
                segments.put( segment, nextSegment );
            }
        }
    }

    /**
     * Searches for the segment identified by name.
     * If the segment was found then it returns
     * the next segment as String otherwise it returns null.
     * 
     * If there was no segment behind the matched
     * segment then null is returned.
     * 
     * @param segmentName the name of the segment that should be looked for in the path
     * @return the string behind the matched segment name or null
     */
    public String getSegment( String segmentName )
    {
        // Returns null both when the name is absent and when it is the last segment; these two
        // cases cannot be told apart.
        return segments.get( segmentName );
    }

    /**
     * Determines if the request target has an empty path.
     * 
     * @return
     *         true iff the path is null or empty
     */
    public boolean isPlainPath()
    {
        return StringUtil.isNullOrEmpty( path );
    }

    /**
     * Determines if the request path has a file extension.
     * 
     * @return
     *         true iff the request path has a suffix like <code>.pdf</code>
     */
    public boolean isEncodedPath()
    {
        return EnvPathUtils.hasExtension( path );
    }

    /**
     * Checks if the REST path &quot;rest/&quot; was found in the request.
     * 
     * @return
     *         true iff there is a &quot;rest/&quot; path
     */
    public boolean isRestPath()
    {
        return path.startsWith( "rest/" );
    }

    /**
     * Determines if the request target has one of the OpenID paths.
     * 
     * @return
     *         true iff the request has an OpenID path
     */
    public boolean isOpenIdPath()
    {
        // A request may match this and also other families, such as OpenID_UserInfo... by prefix;
        // callers decide which check comes first.
        return isOpenIdAuthorize() || isOpenIdAuthorizeDone()
            || isOpenIdToken()
            || isOpenIdUserInfo() || isOpenIdAuthorizeCancel() || isOpenIdTokenConfig() || isOpenIdJwks()
            || isOpenIdIntrospection() || isOpenIdEndSession();
    }

    /**
     * Determines if the request target has the OpenID authorize path.
     * 
     * @return
     *         true iff the path is &quot;OpenID_Authorize&quot;
     */
    public boolean isOpenIdAuthorize()
    {
        return path.equals( "OpenID_Authorize" );
    }

    /**
     * Determines if the request target has the OpenID authorize done path.
     * 
     * @return
     *         true iff the path is &quot;OpenID_AuthorizeDone&quot;
     */
    public boolean isOpenIdAuthorizeDone()
    {
        return path.equals( "OpenID_AuthorizeDone" );
    }

    /**
     * Determines a path for cancelling an authorization process.
     * 
     * @return
     *         true iff the path is &quot;OpenID_AuthorizeCancel&quot;
     */
    public boolean isOpenIdAuthorizeCancel()
    {
        return path.equals( "OpenID_AuthorizeCancel" );
    }

    /**
     * Determines if the request target has the OpenID token path.
     * 
     * @return
     *         true iff the path is &quot;OpenID_Token&quot;
     */
    public boolean isOpenIdToken()
    {
        return path.equals( "OpenID_Token" );
    }

    /**
     * Determines if the request target has the OpenID configuration path
     * below the token path.
     * 
     * @return
     *         true iff the request is for an OIDC configuration object
     */
    public boolean isOpenIdTokenConfig()
    {
        return path.equals( "OpenID_Token/.well-known/openid-configuration" );
    }

    /**
     * Determines if the request target has an OpenID userinfo path.
     * 
     * @return
     *         true iff the path starts with &quot;OpenID_UserInfo&quot;
     */
    public boolean isOpenIdUserInfo()
    {
        // Prefix match, so subpaths such as "OpenID_UserInfo/x" are included.
        return path.startsWith( "OpenID_UserInfo" );
    }

    /**
     * Determines if the request target has the OpenID JWKS path.
     * 
     * @return
     *         true iff the request has an jwks path
     */
    public boolean isOpenIdJwks()
    {
        return path.equals( "OpenID_JWKS_JSON" );
    }

    /**
     * Determines if the request target has the OpenID introspection path.
     * 
     * @return
     *         true iff the request has an introspection path
     */
    public boolean isOpenIdIntrospection()
    {
        return path.equals( "OpenID_TokenIntrospection" );
    }

    /**
     * Determines if the request target has the OpenID end session path.
     * 
     * @return
     *         true iff the request has an end session path
     */
    public boolean isOpenIdEndSession()
    {
        return path.equals( "OpenID_EndSession" );
    }

    /**
     * Determines if the request target has a SAML login, login cancel or
     * metadata path.
     * 
     * @return
     *         true iff the request has one of these SAML paths
     */
    public boolean isSamlPath()
    {
        return isSamlLogin() || isSamlLoginCancel() || isSamlMetaData();
    }

    /**
     * Determines if the request target has a SAML login, login cancel,
     * metadata, SAML auth session or SAML REST path.
     * 
     * @return
     *         true iff the request has an SAML path
     */
    public boolean isSamlOrSessionPath()
    {
        return isSamlPath() || isSamlAuthSession() || isSamlRestPath();
    }

    /**
     * Determines if the request target has a SAML REST path like
     * <code>rest/saml/v1/SAMLAuthSession</code>.
     * 
     * @return
     *         true iff the path starts with &quot;rest/saml/v1/SAML&quot;
     */
    public boolean isSamlRestPath()
    {
        return path.startsWith( "rest/saml/v1/SAML" );
    }

    /**
     * Determines if the request target has a &quot;SAML_Login...&quot; path.
     * 
     * @return
     *         true iff the request has a path for SAML login requests
     */
    public boolean isSamlLogin()
    {
        // Prefix match, so "SAML_LoginCancel" also counts as a login; callers that need to tell
        // them apart must test isSamlLoginCancel first.
        return path.startsWith( "SAML_Login" );
    }

    /**
     * Determines if the request target has a &quot;SAML_LoginCancel&quot;
     * path.
     * 
     * @return
     *         true iff the request has a path for SAML login cancel requests
     */
    public boolean isSamlLoginCancel()
    {
        return path.equals( "SAML_LoginCancel" );
    }

    /**
     * Determines if the request target has a &quot;SAML_MetaData/...&quot; path.
     * 
     * @return
     *         true iff the request has a path to get SAML metadata resources
     */
    public boolean isSamlMetaData()
    {
        return path.startsWith( "SAML_MetaData/" );
    }

    /**
     * Determines if the request target contains a
     * &quot;/SAMLAuthSession&quot; path.
     * 
     * @return
     *         true iff the request has an SAMLAuthSession path
     */
    public boolean isSamlAuthSession()
    {
        // Because of the leading slash this matches anywhere after the first segment, but never a
        // path that starts with "SAMLAuthSession".
        return path.contains( "/SAMLAuthSession" );
    }

    /**
     * Determines if the request target has a
     * &quot;websms-at-notification-callback&quot; path.
     * 
     * @return
     *         true iff the request has a path for the sms callback
     */
    public boolean isSmsCallback()
    {
        return path.equals( "websms-at-notification-callback" );
    }

    /**
     * Determines if the request target has one of the Identity Broker defined
     * paths
     * 
     * @return
     *         true if one of the identity broker paths was found
     */
    public boolean isIdentityBrokerPath()
    {
        return isOpenIdBrokerPath() || isOpenIdBrokerOnBoarding();
    }

    /**
     * Determines if the request target has an Identity Broker defined OpenID
     * path.
     * 
     * @return
     *         true iff the request has an path for the OpenID identity broker
     */
    public boolean isOpenIdBrokerPath()
    {
        return isOpenIdBrokerLogin() || isOpenIdBrokerAuthorization() || isIdentityBrokerEnrollment() || isOpenIdBrokerLogout()
            || isIdentityBrokerAuthorizeDone();
    }

    /**
     * Determines if the request target has an OpenID Identity Broker
     * authorization path.
     * 
     * @return
     *         true iff the request has an path &quot;OpenIDIdentityBrokerAuthorization/&quot;
     */
    public boolean isOpenIdBrokerAuthorization()
    {
        return path.startsWith( "OpenIDIdentityBrokerAuthorization/" );
    }

    /**
     * Determines if the request target has an OpenID Identity Broker
     * login path.
     * 
     * @return
     *         true iff the request has an path &quot;OpenIDIdentityBrokerLogin/&quot;
     */
    public boolean isOpenIdBrokerLogin()
    {
        return path.startsWith( "OpenIDIdentityBrokerLogin/" );
    }

    /**
     * Determines if the request target has an OpenID Identity Broker
     * logout path.
     * 
     * @return
     *         true iff the request has an path &quot;OpenIDIdentityBrokerLogout/&quot;
     */
    public boolean isOpenIdBrokerLogout()
    {
        return path.startsWith( "OpenIDIdentityBrokerLogout/" );
    }

    /**
     * Determines if the request target has an OpenID Identity Broker
     * onboarding done path.
     * 
     * @return
     *         true iff the request has an path &quot;OpenIDIdentityBrokerOnBoardingDone&quot;
     */
    public boolean isOpenIdBrokerOnBoarding()
    {
        return path.startsWith( "OpenIDIdentityBrokerOnBoardingDone" );
    }

    /**
     * Determines if the request target has an Identity Broker &quot;Enrollment&quot;
     * path.
     * 
     * @return
     *         true iff the request has an path &quot;IdentityBrokerEnrollment&quot;
     */
    public boolean isIdentityBrokerEnrollment()
    {
        return path.startsWith( "IdentityBrokerEnrollment" );
    }

    /**
     * Determines if the request target has an Identity Broker &quot;AuthorizeDone&quot;
     * path.
     * 
     * @return
     *         true iff the request has an path &quot;IdentityBrokerAuthorizeDone&quot;
     */
    public boolean isIdentityBrokerAuthorizeDone()
    {
        return path.startsWith( "IdentityBrokerAuthorizeDone" );
    }

    /**
     * Determines if the request target has an Identity Broker defined SAML
     * path.
     * 
     * @return
     *         true iff the request has an path for the SAML identity broker
     */
    public boolean isSamlBrokerPath()
    {
        return isSamlBrokerAuthorization() || isSamlBrokerLogin() || isSamlBrokerLogout();
    }

    /**
     * Determines if the request target has a SAML service provider metadata path.
     * 
     * @return
     *         true iff the request has an path &quot;SamlServiceProviderMeta/&quot;
     */
    public boolean isSamlServiceProviderMeta()
    {
        return path.startsWith( "SamlServiceProviderMeta/" );
    }

    /**
     * Determines if the request target has a SAML Identity Broker
     * authorization path.
     * 
     * @return
     *         true iff the request has an path &quot;SamlIdentityBrokerAuthorization/&quot;
     */
    public boolean isSamlBrokerAuthorization()
    {
        return path.startsWith( "SamlIdentityBrokerAuthorization/" );
    }

    /**
     * Determines if the request target has a SAML Identity Broker login path.
     * 
     * @return
     *         true iff the request has an path &quot;SamlIdentityBrokerLogin/&quot;
     */
    public boolean isSamlBrokerLogin()
    {
        return path.startsWith( "SamlIdentityBrokerLogin/" );
    }

    /**
     * Determines if the request target has an eID SAML request path.
     * 
     * @return
     *         true iff the request has an path &quot;eIdSamlRequest&quot;
     */
    public boolean isEidSamlRequest()
    {
        return path.startsWith( "eIdSamlRequest" );
    }

    /**
     * Determines if the request target has an eID SAML response path.
     * 
     * @return
     *         true iff the request has an path &quot;eIdSamlResponse&quot;
     */
    public boolean isEidSamlResponse()
    {
        return path.startsWith( "eIdSamlResponse" );
    }

    /**
     * Determines if the request target has an eID OIDC response path.
     * 
     * @return
     *         true iff the request has an path &quot;eIdOidcResponse&quot;
     */
    public boolean isEidOidcResponse()
    {
        return path.startsWith( "eIdOidcResponse" );
    }

    /**
     * Determines if the request target has a SAML Identity Broker logout path.
     * 
     * @return
     *         true iff the request has an path &quot;SamlIdentityBrokerLogout/&quot;
     */
    public boolean isSamlBrokerLogout()
    {
        return path.startsWith( "SamlIdentityBrokerLogout/" );
    }

    /**
     * Determines if the request target has a &quot;SecSignAppApi&quot; path.
     * 
     * @return
     *         true iff the request has a path &quot;SecSignAppApi&quot;
     */
    public boolean isSecSignAppApi()
    {
        return path.equals( "SecSignAppApi" );
    }

    /**
     * Determines if the request target has a &quot;SecPkiApi&quot; path.
     * 
     * @return
     *         true iff the request has a path &quot;SecPkiApi&quot;
     */
    public boolean isSecPkiApi()
    {
        return path.equals( "SecPkiApi" );
    }

    /**
     * Determines if the request target has a &quot;metrics&quot; path.
     * 
     * @return
     *         true iff the request has a path &quot;metrics&quot;
     */
    public boolean isMetrics()
    {
        return path.equals( "metrics" );
    }

    /**
     * Determines if the request target has a &quot;SOAP&quot; path.
     * 
     * @return
     *         true iff the request has a path &quot;SOAP&quot;
     */
    public boolean isSoap()
    {
        return path.equals( "SOAP" );
    }

    /**
     * Determines if the request target is targeting the signature portal path.
     * 
     * @return <code>true</code> if the path starts with
     *         &quot;rest/signatureportal/&quot;
     */
    public boolean isSignaturePortal()
    {
        return path.startsWith( "rest/signatureportal/" );
    }

    /**
     * Determines if the request target is for the login or the onboarding service.
     * 
     * @return <code>true</code> if the HTTPRequest is meant for the
     *         login or onboarding path
     */
    public boolean isOnboardingOrLogin()
    {
        return isLoginV1() || isOnboardingV1();
    }

    /**
     * Determines if the request target is for the login service.
     * 
     * @return <code>true</code> if the HTTPRequest is meant for the
     *         Login path
     */
    public boolean isLoginV1()
    {
        return path.startsWith( "rest/login/v1" );
    }

    /**
     * Determines if the request target is for the onboarding service.
     * 
     * @return <code>true</code> if the HTTPRequest is meant for the
     *         Onboarding path
     */
    public boolean isOnboardingV1()
    {
        return path.startsWith( "rest/onboarding/v1" );
    }

    /**
     * Gets the request target's string representation.
     * 
     * @return
     *         the path, followed by &quot;?&quot; and the query if there is one
     */
    @Override
    public String toString()
    {
        // Both null and empty queries print the path alone, so no trailing '?' appears.
        if (StringUtil.isNullOrEmpty( query ))
            return path;
        else
            return path + "?" + query;
    }

}
