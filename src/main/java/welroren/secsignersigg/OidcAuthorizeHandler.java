package welroren.secsignersigg;

import java.sql.Connection;
import java.util.Set;

import welroren.mobile.bo.OidcClient;

/**
 * Handles the OpenID Connect authorization endpoint. Only GET is allowed, and it validates the
 * authentication request and prepares an OIDC login session.
 */
public class OidcAuthorizeHandler extends RestRequest implements RequestMarker {
    @Override
    protected Set<Integer> allowedMethods() {
        return RestRequestConstants.singleCode1;
    }

    @Override
    protected void doGet(final RequestContext ctx, Connection con) throws SecResultException {
        // ------------------------------------------------------
        // This is for processing OpenID Connect's Authorization Code Flow's Authentication Request
        final HttpRequest request = this.getRequest();
        // The state is read first so that every error below can be returned together with it.
        final String state = request.getStringParameter("state");

        // Extract the mandatory request parameter clientId from the query string
        // and try resolving the client linked to that identifier
        final String clientId = request.getStringParameter("client_id");
        // Each exception carries a numeric error code next to the message. Missing or invalid
        // parameters use code 1.
        if (null == clientId) {
            throw new SecResultException("OpenID Connect Authorization Code Flow's Authentication Request is missing the 'clientId' parameter.", 1, state);
        }
        OidcClientDao clientDao = new OidcClientDao(RequestContext.getInstance(), null);
        OidcClient client;
        try {
            // resolve the configured client for the flow continuation
            client = clientDao.findByClientId(clientId, con);
        } catch (Exception e) {
            Logger.logException(e);
            // Any lookup error is treated as an unknown client. Whether a missing client yields
            // null is decided by the DAO.
            throw new SecResultException("Could not find a configured OpenID Connect client having the 'clientId' '" + clientId + "'.", 2, state);
        }

        // check if the redirect_uri in the request matches the stored one
        final String redirectUri = request.getStringParameter("redirect_uri");
        if (null == redirectUri) {
            throw new SecResultException("OpenID Connect Authorization Code Flow's Authentication Request is missing the 'redirect_uri' parameter.", 1, state);
        }
        final String allowedRedirectUri = client.getRedirectUri();
        if (null == allowedRedirectUri) {
            throw new SecResultException("OpenID Connect Authorization Code Flow's Authentication Request cannot be processed since no allowed 'redirect_uri' was configured in the database for he 'clientId' '" + clientId + "'.", 6, state);
        }
        // The redirect URI must exactly equal the single stored value. There is no prefix or
        // case-insensitive matching.
        if (!allowedRedirectUri.equals(redirectUri)) {
            throw new SecResultException("OpenID Connect Authorization Code Flow's Authentication Request's 'redirect_uri' '" + redirectUri + "' does not match the allowed redirect URI '" + allowedRedirectUri + "' configured in the dashboard.", 1, state);
        }

        // great, we found a redirect_uri that we can use now
        Logger.logVerbose("Received an OpenID Connect authorization request for the 'clientId' '" + clientId + "'. The configured redirect_uri is '" + redirectUri + "'.");

        // get the mandatory scope parameter
        final String scope = request.getStringParameter("scope");
        if (null == scope) {
            throw new SecResultException("OpenID Connect Authorization Code Flow's Authentication Request is missing the 'scope' parameter.", 5, state);
        }
        Logger.logTrace("Scope of OpenID-authorize call: " + scope);
        // extract scopes and check if 'openid' scope is given.
        final String[] scopes = StringUtil.splitOnAnyChar(scope, new char[]{' '});
        boolean foundOpenidScope = false;
        for (String scopeItem : scopes) {
            if (scopeItem.equals("openid")) {
                foundOpenidScope = true;
                break;
            }
        }
        if (!foundOpenidScope) {
            throw new SecResultException("OpenID Connect Authorization Code Flow's Authentication Request's 'scope' parameter must contain the value 'openid'. Scope was '" + scope + "'.", 5, state);
        }
        // check the response_type parameter which identifies the flow type as authorization code flow
        final String responseType = request.getStringParameter("response_type");
        if (null == responseType) {
            throw new SecResultException("OpenID Connect Authorization Code Flow's Authentication Request is missing the 'response_type' parameter.", 1, state);
        }
        // Only the authorization code flow is supported, so any other response_type is rejected
        // with code 4.
        if (!responseType.equals("code")) {
            throw new SecResultException("OpenID Connect Authorization Code Flow's Authentication Request's 'response_type' parameter must have the value 'code' not '" + responseType + "'.", 4, state);
        }
        // optional parameters:
        final String loginHint = request.getStringParameter("login_hint");
        final String nonce = request.getStringParameter("nonce");

        // check if there currently is an active session
        if (this.getSession() != null) {
            // reuse the identity of the existing session for a new OpenID Connect session
            final OidcLoginSession oidcSession = (OidcLoginSession) this.createSession(null, this.getSession().getUserIdentity(), 20, true);
            // This reads the login ID from the previous session, because this.session is only
            // switched to the new OIDC session below.
            oidcSession.startLogin(this.session.getSecSignId(), this, ctx, con);
            oidcSession.setLoggedIn(true);
            oidcSession.initialize(loginHint, nonce, client, state);
            this.session = oidcSession;
            // on an error nothing is triggered and the login is shown
            try {
                // Errors while continuing are only traced. The result then carries no next step
                // and the login is shown.
                this.result.putAll(oidcSession.nextLoginStep(null, null, "", this, RequestContext.getInstance(), con));
            } catch (final Exception e) {
                Logger.logTrace("Error on reusing existing dashboard session. Logout and show login");
            }
        } else {
            // create a session specifically tailored to this flow
            this.session = this.createSession(null, null, 20, true);
            // store login hint, nonce, client and state in the session
            try {
                final OidcLoginSession loginSession = (OidcLoginSession) this.session;
                loginSession.initialize(loginHint, nonce, client, state);
                this.session = loginSession;
            } catch (Exception e) {
                Logger.logException(e);
                throw new SecResultException("OpenID Connect Authorization Code Flow's Authentication Request failed to create a session due to '" + e.getMessage() + "'.", 6, state);
            }
        }
    }

    @Override
    protected void doPost(RequestContext ctx, Connection con) throws SecResultException {
        throw methodNotAllowed();
    }

    @Override
    protected void doDelete(RequestContext ctx, Connection con) throws SecResultException {
        throw methodNotAllowed();
    }

    @Override
    public StringBuilder createHtml() {
        return null;
    }
}
