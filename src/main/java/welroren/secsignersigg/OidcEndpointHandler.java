/*
 * Serves the OpenID Connect provider endpoints of an organization by running each request in one
 * database transaction and picking a handler from the decoded request path. The authorization code
 * flow spans three browser calls that share one OidcSession: authorize checks the client and
 * starts a new session or reuses a logged-in one, done turns a completed authentication into an
 * authorization code redirect, and cancel ends the authentication. The token endpoint exchanges a
 * code, a refresh token or client credentials for tokens and registers them with OidcTokenManager.
 * The userinfo, introspection and end-session endpoints later look up sessions by those tokens.
 * Discovery and JWKS answer with JSON built from OidcTokenManager values.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.OidcClient;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

/**
 * This class dispatches the OpenID Connect requests to the correct method:
 * - authorize
 *   This is used to login a user using a SecSign Authentication session.
 * - authorize done
 *   This signals that the SecSign ID authentication was successful or failed
 *   and that a redirect back to the OAuth (OIDC) Relying Party must be returned.
 * - authorize cancel
 *   Cancels the SecSign ID authentication session.
 * - token
 *   This supplies the ID token after the client sends us the authorization code
 *   or a refresh token.
 * - userinfo
 *   Returns a JSON with the claims according to the access token queried at
 *   this endpoint.
 * - OpenID Provider configuration
 *   Reports the features and capabilities of this OpenID Provider.
 * - jwks
 *   Reports the JWKS of the server.
 * - introspection
 *   Requires authentication and only reports if a token is active.
 * - end session
 *   Used by an OpenID Connect Relying Party to log the user out.
 */
public class OidcEndpointHandler extends SecSignWebRequest {


	/**
     * This defines generic functions to handle all OpenID Connect servlet URLs.
	 * 
	 * @param aWebConnection The connection the request was received on.
     * @param aRequest       The HTTP request as received from the browser.
     * @param aRequestTarget The structure that has been decoded from the URL.
     * @param anOrgId        The ID of the organization that called this URL.
     * @param aSession       The server-side session object of that user.
     */
    protected OidcEndpointHandler(WebConnection aWebConnection, HttpRequest aRequest,
           RequestTarget aRequestTarget, Long anOrgId, ServerSession aSession) {
		
		// Only hands the request state to the base class; all work starts when dispatch is called.
		super(aWebConnection, aRequest, aRequestTarget, anOrgId, aSession);
		
	}
	
	
    /**
     * Handles the request within a database transaction.
     */	
	@Override
    protected void dispatch() {

		// Every endpoint goes through runInTransaction, so all database work of one request is
		// committed or rolled back together.
		this.runInTransaction();
    	
    }


	/** This method is the real entry for the work of this class. */	
	private final void runInTransaction() {

		// The licence check comes before any connection is opened, so a disabled provider returns
		// without any database work and without this method writing a response.
		final RequestContext rc = RequestContext.getInstance();
    	if (! rc.getLicence().isOidcIdpEnabled()) {
    		Logger.logError("The ability to provide a OIDC IdP is not enabled in the license file.");
    		return;
    	}
		Connection connection = null;
		try {

			connection = rc.openConnection();
			// Auto-commit is switched off so the DAO calls of the handlers share one transaction.
			// The handlers catch their own OAuthException and answer the client themselves, so an
			// OAuth error still reaches the commit; only other exceptions lead to the rollback
			// below.
			connection.setAutoCommit(false);
			this.dispatchRequest(connection);
			connection.commit();
			
		} catch (final Exception e) {
			
			Logger.logException(e);
			Logger.logError("Rollback SecPKI's data base during an OpenID Connect request due to: " + e.getMessage());
			try {
				// handleError gets the connection and the cause to undo the transaction; a
				// SQLException it throws is only logged, so the original failure is still the one
				// reported below.
				rc.getDbOperations().handleError(connection, e);
			} catch (final SQLException e2) {
				Logger.logException(e2);
				Logger.logError("Rollback SecPKI's data base during a OpenID Connect request failed due to: " + e2.getMessage());
			}
			Logger.logError("OpenID Connect request failed: " + e.getMessage());

		} finally {
			
			// Runs after success and failure alike, handing the connection back to the request
			// context.
			rc.releaseConnection(connection);
		}
	}
	
	
	/**
	 * Checks the path in this order. Any path matching none of these endpoints falls through to
	 * the authorization code flow, which itself rejects URLs that are not authorize, done or
	 * cancel.
	 */
	private final void dispatchRequest(final Connection aConnection) {

		if (this.path.isOpenIdToken()) {
			this.handleTokenRequest(aConnection);	
		} else if (this.path.isOpenIdUserInfo()) {
			this.handleUserInfo(aConnection);
		} else if (this.path.isOpenIdTokenConfig()) {
            // Discovery, JWKS and introspection are not given the transaction's connection.
            this.handleDiscovery();
        } else if (this.path.isOpenIdJwks()) {
            this.handleJwks();
        } else if (this.path.isOpenIdIntrospection()) {
            this.handleIntrospection();
        } else if (this.path.isOpenIdEndSession()) {
            this.handleEndSession(aConnection);
        } else {
			this.handleAuthorizationCodeFlow(aConnection);
	    }
	}
	
    
    /** This method handles the standard OpenID Connect Authorization Code Flow.
     */
    private final void handleAuthorizationCodeFlow(final Connection aConnection) {
        
        final HttpRequest request = this.getRequest();
        try {
        
        
            // Authorize step. The parameters are checked in a fixed order. Until redirect_uri has
            // been compared with the client's configured URI, every OAuthException carries a null
            // redirect URI, so the error handler shows an error page instead of sending the
            // browser to an unchecked address.
            if (this.path.isOpenIdAuthorize()) {
            	//get the state of this authentication request
            	final String state = request.getStringParameter("state");
            	final String clientId = request.getStringParameter("client_id");
            	if (null == clientId) {
            		throw new OAuthException("OpenID Connect " +
                            "Authorization Code Flow's Authentication Request is missing the " +
                            "'clientId' parameter.", 1, null, state);
            	}
            	// The client is looked up by client_id inside the current transaction, and any
            	// failure of the lookup is reported as an unknown client.
            	final OidcClientDao clientDao = new OidcClientDao(RequestContext.getInstance(), null);
            	final OidcClient client;
            	try {
                    client = clientDao.findByClientId(clientId, aConnection);
            	} catch (final Exception e) {
            		Logger.logException(e);
            		throw new OAuthException("Could not find a configured OpenID Connect " +
                            "client having the 'clientId' '" + clientId + "'.", 
                            2, null, state);
            		
            	}
            	//get the redirect_uri to be able to redirect the browser back to the
            	//OIDC (OAuth) Relying Party's website
            	final String redirectUri = request.getStringParameter("redirect_uri");
            	if (null == redirectUri) {
            		throw new OAuthException("OpenID Connect " +
                            "Authorization Code Flow's Authentication Request is missing the " +
                            "'redirect_uri' parameter.", 1, null, state);
            	}
            	final String allowedRedirectUri = client.getRedirectUri();
            	if (null == allowedRedirectUri) {
            		//Without a configured redirect_uri the received one cannot be checked.
                    throw new OAuthException("OpenID Connect " +
                            "Authorization Code Flow's Authentication Request cannot be processed since no allowed " +
                                "'redirect_uri' was configured in the database for he 'clientId' '" + clientId + "'.", 
                            6, null, state);            		
            	}
            	// Plain case-sensitive string equality: a redirect_uri ending in '/cb/' is
            	// rejected when '/cb' is configured.
            	if (! allowedRedirectUri.equals(redirectUri)) {
                    throw new OAuthException("OpenID Connect " +
                            "Authorization Code Flow's Authentication Request's 'redirect_uri' '" + 
                                redirectUri + "' does not match the allowed redirect URI '" +
                                allowedRedirectUri + "' configured in the dashboard.", 
                            1, null, state);     		
            	}
            	// From here on the redirect URI is verified, so each OAuthException below carries
            	// it and the browser is sent back to the client with the error.
            	Logger.logVerbose("Received an OpenID Connect authorization request for the 'clientId' '" +
                        clientId + "'. The configured redirect_uri is '" + redirectUri +"'.");
            	final String scope = request.getStringParameter("scope");
            	if (null == scope) {
            		throw new OAuthException("OpenID Connect " +
                            "Authorization Code Flow's Authentication Request is missing the " +
                            "'scope' parameter.", 5, redirectUri, state);
            	}
            	Logger.logTrace("Scope of OpenID-authorize call: " + scope);
            	//check if the scope includes the "openid" scope
            	final String scopes[] = StringUtil.splitOnChar(scope, ' ');
            	boolean foundOpenIdScope = false;
            	for (final String current : scopes) {
            		if (current.equals("openid")) {
            			foundOpenIdScope = true;
            			break;
            		}
            	}
            	if (! foundOpenIdScope) {
            		throw new OAuthException("OpenID Connect " +
                            "Authorization Code Flow's Authentication Request's 'scope' parameter must contain " +
                            "the value 'openid'. Scope was '" + scope + "'.", 5, 
                            redirectUri, state);
            	}
            	final String responseType = request.getStringParameter("response_type");
            	if (null == responseType) {
            		throw new OAuthException("OpenID Connect " +
                            "Authorization Code Flow's Authentication Request is missing the " +
                            "'response_type' parameter.", 1, redirectUri, state);
            	}
            	// Only the code response type is accepted, matching response_types_supported in
            	// the discovery document.
            	if (! responseType.equals("code")) {
            		throw new OAuthException("OpenID Connect " +
                            "Authorization Code Flow's Authentication Request's " +
                            "'response_type' parameter must have the value 'code' not '" +
                            responseType + "'.", 4, redirectUri, state);
            	}
            	// login_hint and nonce are optional; a null value is stored as it is.
            	final String loginHint = request.getStringParameter("login_hint");
            	//the nonce is stored with the session
                final String nonce = request.getStringParameter("nonce");
                
                Logger.logTrace("Check for existing (Dashboard)Session");
                // An active session decides between starting a new login and single sign-on for
                // the user who is already logged in.
                final ServerSession existingSession = this.findActiveSession();
                if(existingSession == null) {
                	//no existing session. proceed with new session with openid connection            	
                	try {
                        Logger.logTrace("Creating a new session with an OpenID connection.");
	            		// The started session is cast to OidcSession, so startSession must return
	            		// that type here. setAuthParams keeps the login hint, nonce, client and
	            		// state for the later steps of the flow.
	            		final OidcSession session = (OidcSession) this.startSession(null, null, 2, true);
						session.setAuthParams(loginHint, nonce, client, state);
					}catch (SecResultException e) {
						Logger.logException(e);
	            		throw new OAuthException("OpenID Connect " +
	                            "Authorization Code Flow's Authentication Request failed to create a session.", 6, 
	                            redirectUri, state);
	            		
					} catch (Exception e) {
	            		Logger.logException(e);
	            		throw new OAuthException("OpenID Connect " +
	                            "Authorization Code Flow's Authentication Request failed to create a session due to '"+e.getMessage()+"'.", 6, 
	                            redirectUri, state);
						
					}
            	}else {
        			// user is already logged in, try SSO
        			Logger.logTrace("(Dashboard)Session exists, will try SSO");
        			final OidcClientUsrGroupDao clientGroupDao = new OidcClientUsrGroupDao(RequestContext.getInstance(), null);
        			try {
    					// For single sign-on, the logged-in identity must be allowed for this
    					// client in the current session organization. A refusal or a database
    					// failure ends the flow with an OAuthException that has no redirect URI,
    					// and the error handler below recognises its message text.
    					if (! clientGroupDao.isAllowedBySecSignId(client.getId(), existingSession.getUserIdentity(), this.getSessionOrgId(), aConnection)) {
    						throw new OAuthException("The SecSign ID '" + existingSession.getUserIdentity()
                                + "' is not allowed to have an OAuth authorization code generated for a log-in at the " +
                                "OIDC client with ID " + client.getId() + ".", 3);
    					}
    				} catch (SecSignerException e) {
						throw new OAuthException("Could not check in the database if the " +
                                "SecSign ID '" + existingSession.getUserIdentity() + "' is allowed to " +
                                "have an OAuth authorization code generated " +
                                "for a log-in at the OIDC client with ID " + client.getId() + ".", 3);
					}	            
                }

                // Both the new-session and the single sign-on branches send the browser with
                // status 303 to the login page, passing the original query string unchanged.
                final String redirectUri2 = "/rest/login/v1/OIDC?"+getRequest().getQuery();
                try {
    
                    this.redirect(redirectUri2, 303, null);
                    
                } catch (final IOException e) {
                	
                    //show an error page
                    Logger.logException(e);
                    // A failed redirect is answered with a 500 error page instead of an
                    // OAuthException.
                    this.sendErrorResponse(500, "Server Error on OIDC Login!", e, aConnection);
                }
                
            } else if (this.path.isOpenIdAuthorizeDone()) {
				
                // Done step. It needs the OidcSession created at authorize, its client and its
                // authentication session, and a missing object ends the flow. The first two
                // failures have no redirect URI, so they end on an error page.
                Logger.logTrace("Processing an OpenID-authorize-done call.");
                final ServerSession existingSession = this.findActiveSession();
                if (null == existingSession) {
                    throw new OAuthException("OpenID Connect " +
                            "authorize done request did not find the session.", 6);
                }
                final OidcSession session = (OidcSession) existingSession;
                final OidcClient client = session.getOidcClient();
                if (null == client) {
                    throw new OAuthException("OpenID Connect " +
                            "authorize done request did not find the OIDC client object.", 
                            6);
                }
                final AuthSession authSession = session.getAuthSession();
                if (null == authSession) {
                    throw new OAuthException("OpenID Connect " +
                            "authorize done request did not find the authentication session.", 
                            6, client.getRedirectUri(), session.getNonce());                	
                }

				// check the authentication session state
                final int authSessionState = authSession.getState();

                // States 2, 4 and 6 are reported as denied, canceled or expired. Any other state
                // except 3 means the login is not finished yet, and only state 3 goes on to issue
                // an authorization code. Both failures carry the client's redirect URI, so the
                // browser returns to the client.
                if (authSessionState == 2 || 
						authSessionState == 4 || 
							authSessionState == 6) {
					
					throw new OAuthException("The user denied or canceled the SecSign ID log-in or it expired.", 
						3, client.getRedirectUri(), session.getNonce());
					
				} else if (authSessionState != 3) {
					
					throw new OAuthException("OpenID Connect authorize done request called too early. " +
						"The user did not complete the SecSign ID log-in yet.",
						6, client.getRedirectUri(), session.getNonce());
				}


				// authentication succeeded, create an auth code and redirect back to the OAuth server
				this.redirectWithAuthCode(session, aConnection);
            	
            } else if (this.path.isOpenIdAuthorizeCancel()) {
                // Cancel step: every path through this branch ends in an OAuthException. After the
                // authentication session is canceled and the local session is ended, the last
                // exception carries the client's redirect URI, so the handler redirects the
                // browser back with the error.
                Logger.logTrace("Processing an OpenID-authorize-cancel call.");
                final ServerSession existingSession = this.findActiveSession();
                if (null == existingSession) {
                    throw new OAuthException("OpenID Connect " +
                            "onboarding- or authorize-done request did not find the session.", 6);
                }
                final OidcSession session = (OidcSession) existingSession;
                final OidcClient client = session.getOidcClient();
                if (null == client) {
                    throw new OAuthException("OpenID Connect " +
                            "onboarding done request did not find the OIDC client object.", 
                            6);
                }
                final AuthSession authSession = session.getAuthSession();
                if (null == authSession) {
                    throw new OAuthException("OpenID Connect " +
                            "authorize done request did not find the authentication session.", 
                            6, client.getRedirectUri(), session.getNonce());                	
                }
                Logger.logInfo("OpenID Connect Authorization Code Flow session canceled by the browser.");
                final InetAddress clientAddress = this.getClientAddress();
                final AuthSessionService service = this.getSecSignIdServer();
                try {
                	// The authentication session is canceled with the browser's address and the
                	// session's organization ID. A failure throws before session.end(), so the
                	// local session is not ended in that case.
                	service.cancelAuthSession(authSession.getId(), clientAddress, "OAuth", 
                        session.getSessionOrgId(), aConnection);
                } catch (Exception e) {
                
                    Logger.logException(e);
                    throw new OAuthException("OpenID Connect " +
                            "Authorization Code Flow's Authentication Request failed to check the SecSign ID " +
                            "authentication session state for session='" + session + "'.", 
                            6);
                }
                session.end();
                
                throw new OAuthException("OpenID Connect " +
                        "Authorization Code Flow's Authentication Request canceled by the browser.", 
                        3, 
                        client.getRedirectUri(), session.getNonce());                
                
            } else {
            	
            	// Any other path that reached this method is rejected with no redirect URI.
            	throw new OAuthException("Unknown OpenID Connect URL called: " + this.path, 
                        1);
            }
            
        } catch (OAuthException e) {//errorhandler
        	// Errors that carry a redirect URI go back to the client as a 303 redirect built by
        	// buildRedirectUri, with a session cookie added. All other errors are answered with a
        	// 500 page.
        	Logger.logException(e);
            Logger.logError("OAuth error: " + e.getMessage());
            if (e.hasRedirectUri()) {
                final List cookies = new LinkedList<>();
                cookies.add(SecSignLoginSession.createSessionCookie());
                
                try {
                
                    this.redirect(e.buildRedirectUri(), 303, cookies);
                    
                } catch (final IOException e2) {
                    Logger.logException(e2);
                    Logger.logError("Could not return a HTTP redirect with an error message " +
                            "about an OAuth request to the user: " + e2.getMessage());
                }
            } else if (e.getMessage().contains("is not allowed to have an OAuth authorization code " +
                    "generated")){
                // Only the single sign-on permission errors are recognised here, by a substring of
                // their message, and they show their own text. Changing the wording at the
                // permission check would send them to the generic localized message instead.
                this.sendErrorResponse(500, e.getMessage(), e, aConnection);
            } else {
                //show an error page
                this.sendErrorResponse(500, CertificateMessages.getMessageForLanguage(getLanguage(), 50005001),
                    e, aConnection);
            }
        }
	}
    
	
    /** Redirects the browser back to the client with a newly created
     * authorization code.
     */
	private final void redirectWithAuthCode(final OidcSession aSession, 
			final Connection aConnection) throws OAuthException {

		// the session cookie is added to the redirect
		final List cookies = new LinkedList<>();
		// The OidcSession's own cookie is attached to the redirect response.
		cookies.add(aSession.createCookie());

		try {

			// buildOidcRedirect builds the client redirect target from the session. The redirect
			// uses 302, while the authorize and error redirects use 303.
			final String redirectUri = this.buildOidcRedirect(aSession, aConnection);
			
			this.redirect(redirectUri, 302, cookies);
			
		} catch (final IOException e) {
			Logger.logException(e);
			// An IOException from the redirect is rethrown without a redirect URI, so the caller's
			// handler shows an error page.
			throw new OAuthException("OpenID Connect " +
					"Authorization Code Flow's Authentication Request failed to redirect the browser with the auth code for session='" +
                    aSession.getIdentifier() + "'.", 6);
		}
	}

    /** This method handles the OAuth Token Grant to exchange an
     * authorization code or a refresh token by a token.
     * 
     * @param aConnection has already run in a transaction.
     */
	private final void handleTokenRequest(final Connection aConnection) {
		
        final HttpRequest request = this.getRequest();
		final RequestContext rc = RequestContext.getInstance();
		try {
			// The client credentials come from the HTTP basic authentication header
			// or from the request body.
			String clientId = request.getAuthUserName();
			// HTTP basic authentication is read first. Only when it has no user name are client_id
			// and client_secret read from the request body, and both must then be present.
			String clientSecret = request.getAuthPassword();
			Long userId = null;
			if (clientId == null) {
				final String bodyClientId = request.getStringParameter("client_id");
				clientSecret = request.getStringParameter("client_secret");
				if (null == bodyClientId || null == clientSecret) {
					throw new OAuthException("OAuth Access Token request denied since neither HTTP basic authentication " +
							"nor client_id and client_secret were found in the request.", 2);
				}
                //the credentials might be a userID and its password instead
				try {
                    // Body credentials are first tried as a user login. A non-null userId means
                    // they were a user ID and password, a null result means they count as client
                    // credentials, and an invalid login denies the request.
                    userId = this.authenticateHttpBasic(bodyClientId, clientSecret, false);
				} catch (SecSignerException e) {
				    throw new OAuthException("OAuth Access Token request denied since client_id or client_secret " +
                            "found in the OAuth Access Token request body are invalid.", 2);
                }
                if (null == userId) {
                    clientId = bodyClientId;
                }
			}
			// The DAO is needed only by the client_credentials grant, to find the client of the
			// authenticated user.
			final OidcIdTokenDao tokenDao = new OidcIdTokenDao(rc, this.getIdentityProvider());
			//first check which grant type this request is
			final String grantType = request.getStringParameter("grant_type");
            if (null == grantType) {
                throw new OAuthException("OAuth Access Token request is missing the 'grant_type' parameter.", 1);
            }
			final OAuthSession session;
			final OidcClient client;
			final long issuedAt;
			final boolean generateRefreshToken;
			// Each case must assign session, client, issuedAt and generateRefreshToken, because
			// these are final and are used after the switch.
			switch(grantType) {

				case "authorization_code":
	    			//extract our authorization code
	    			final String authCode = request.getStringParameter("code");
	                if (null == authCode) {
	                    throw new OAuthException("OAuth Access Token Request is missing the 'code' parameter.", 
	                            1);
	                }    			
	    			//check if our REDIRECT_URI is the same as we received earlier
	    			final String redirectUri = request.getStringParameter("redirect_uri");
	                if (null == redirectUri) {
	                    throw new OAuthException("OAuth Access Token Request is missing the 'redirect_uri' parameter.", 
	                            1);
	                }
	                final OAuthToken authCodeToken;
	                try {
	                    // redeemAuthCode checks the code together with the redirect_uri sent now.
	                    // Its OAuthException is logged and rethrown to the JSON error reply at the
	                    // end.
	                    authCodeToken = OidcTokenManager.getInstance().redeemAuthCode(authCode, redirectUri);
	                } catch (OAuthException e) {
                        Logger.logError("Could not issue the OAuth access token: " + e.getMessage());
                        Logger.logException(e);
                        throw e;
	                }
	                session = authCodeToken.getSession();
	                client = session.getOidcClient();
	                // The token's issue time is the creation time of the authorization code, not
	                // the time of this request.
	                issuedAt = authCodeToken.getCreatedAt();
					generateRefreshToken = true;
					break;
					
				case "refresh_token":
					final String refreshToken = request.getStringParameter("refresh_token");
	                if (null == refreshToken) {
	                    throw new OAuthException("OAuth Access Token Request is missing the 'refresh_token' parameter.", 
	                            1);
	                }
	                try {
	                    session = OidcTokenManager.getInstance().refreshSession(refreshToken);
	                } catch (OAuthException e) {
                        Logger.logError("Could not refresh the OAuth access token: " + e.getMessage());
                        Logger.logException(e);
                        throw e;
	                }
	                client = session.getOidcClient();
	                // A refresh keeps the issue time of the authorization code the session started
	                // with.
	                issuedAt = session.getAuthCodeToken().getCreatedAt();
					generateRefreshToken = true;
					break;
					
				case "client_credentials":
					// The client is found from the authenticated userId. The session is built here
					// with the client ID as both identifiers, and no refresh token is issued for
					// this grant.
					client = tokenDao.findAuthenticatedClient(userId, aConnection);
					session = new OAuthSession(client.getClientId(), client.getClientId(), null, null, 
							client, false, null);
					issuedAt = System.currentTimeMillis();
					generateRefreshToken = false;
					break;
					
				default:
					// Any other grant type is rejected.
					throw new OAuthException("OAuth Access Token Request's 'grant_type' parameter must have " +
							"the value 'authorization_code' or 'refresh_token' not '" +
							grantType + "'.", 9);				
			}

			//check if the access is allowed
			if (userId != null) {
				// When a user login was given, it must equal the single user ID configured for the
				// client: userId 17 passes against a configured 17, while 18 is denied.
				final Long allowedUserId = client.getTokenEndAuthUserId();
				if (null == allowedUserId) {
					throw new OAuthException("OAuth Access Token Request of userID " + userId + 
							" denied since no allowed userID was configured in the database.",
							2);
				}
				if (userId.longValue() != allowedUserId.longValue()) {
					throw new OAuthException("OAuth Access Token Request of userID " + userId + 
							" denied since only userID " + allowedUserId + " was allowed in the properties file.", 
							2);
				}
			} else if (null == clientId || ! clientId.equals(client.getClientId())) {
				// Otherwise the client_id must equal the client bound to the code, refresh token
				// or credentials, so a client cannot redeem another client's code.
				throw new OAuthException("OAuth Access Token Request of client_id " + clientId + 
						" denied since client_id not allowed.",
						2);
			} else
            if (! clientSecret.equals(client.getLoginDescription())) {
                // The secret is compared by plain equality with the client's getLoginDescription
                // value.
                throw new OAuthException("OAuth Access Token Request of client_id " + clientId + 
                        " denied since client_id not allowed.",
                        2);
            }
			// A non-null getExpiresAt value is used as the LDAP connector ID, and for such
			// sessions the user's LDAP account must still be enabled before a token is issued.
			if (null != session.getExpiresAt()) {//check ldapuser
				
				final ExtLdapDirService dirService = new ExtLdapDirService(rc, null);
                final LdapConnector ldapConnector;
				try {
				
                    // The connector is looked up for the request's organization; a lookup failure
                    // or a missing connector denies the request.
                    ldapConnector = dirService.getConnectorById(session.getExpiresAt(), 
                            this.getOrgId(), true, aConnection);

				} catch (Exception e) {
                	
                    Logger.logException(e);
                    final String message = "Could not get the LDAP server configuration for the OAuth Access Token Request";
					Logger.logError(message + ": " + e.getMessage());
					throw new OAuthException(message, 6);
				}
				if (null == ldapConnector) {
					throw new OAuthException("Could not process the OAuth Access Token Request since " +
							"the LDAP configuration has disappeared.", 
							6);
				}
				final String sid = session.getSessionId();
				try {
					if (ldapConnector.isAccountDisabled(sid)) {
						throw new OAuthException("Denying the OAuth Access Token Request since " +
								"the LDAP account of the user '" + sid + "' is disabled.", 
								3);
					}
				} catch (SecSignerException e) {
                    Logger.logException(e);
                    final String message = "Denying the OAuth Access Token Request since " +
                            "it could not be checked if the LDAP account of the user '" + sid + "' is disabled.";
					Logger.logError(message + e.getMessage());
					throw new OAuthException(message, 3);
				} finally {
				    // The LDAP connection is closed whether the check passed, denied the user or
				    // failed.
				    ldapConnector.closeConnection();
                }
			}
			//if this user has no profile, we do not have its attributes..
	        final String userIdentity = session.getSessionId();
	        final Boolean rememberMe = session.getRememberMe();
	        final String nonce = session.getNonce();
            final String codeChallenge = session.getCode();
	        MobileDevice [] devices = null;
	        IdProfile idProfile = null;
	        if (null != userIdentity) {		
	        	// A failure to read the devices or the profile is only logged, so the token is
	        	// still issued with whatever status the values read so far give.
	        	try {
	        		//get the SecSign ID of the user identity
					final SecSignID secSignId = new SecSignIdBL(rc, this.getIdentityProvider())
							.getSecSignIdForUsername(userIdentity, this.getOrgId(), true, aConnection);
					devices = rc.getSecSignIdManager().getMobileDevices(secSignId, (Long) null, aConnection);
					idProfile = new IdProfileDao(rc, getIdentityProvider()).findBySecSignId(secSignId, aConnection);
				} catch (Exception e) {
					Logger.logException(e);
					Logger.logWarning("Can't get MobileDevices and IDProfile for SecSign ID " + userIdentity);
				}
	        }
	        //check user status
	        final String userStatus = UserStatusHandler.computeStatus(devices, idProfile);		
            // The same token string serves as access token and, for the code and refresh grants,
            // as ID token.
            final String idToken = OidcIdTokenDao.createIdToken(userIdentity, this.getOrgId(), rememberMe, 
                    nonce, issuedAt, client, codeChallenge, userStatus, aConnection);
			final Map<String, Object> responseData = new HashMap<String, Object>();
			responseData.put("access_token", idToken);
			responseData.put("token_type", "Bearer");
			// The reply always has access_token, token_type and expires_in. refresh_token,
			// refresh_expires_in and id_token are added only when generateRefreshToken is set,
			// which the code and refresh grants do.
			responseData.put("expires_in", OidcTokenManager.getInstance().getAccessTokenLifetime());
			String generatedRefreshToken = null;
			if (generateRefreshToken) {//optional
				//the random refresh token is Base64 encoded and URL encoded
				final byte[] randomRefreshToken = OidcTokenManager.generateRandomBytes(18);
				generatedRefreshToken = StringUtil.urlEncodeUtf8(
						new String(Base64Codec.encode(randomRefreshToken, false), StandardCharsets.UTF_8));
				responseData.put("refresh_token", generatedRefreshToken);
				responseData.put("refresh_expires_in", OidcTokenManager.getInstance().getRefreshTokenLifetime());
				responseData.put("id_token", idToken);
			}
			Logger.logTrace("Issuing access token, refresh token and ID Token.");
			// The tokens are registered with the session before the reply is sent, so later
			// userinfo, introspection, refresh and end-session calls can find the session by them.
			OidcTokenManager.getInstance().registerTokens(session, idToken, generatedRefreshToken);
			// The flag is set before sendJson writes the body.
			this.responseSent = true;
			this.sendJson(Json.toJson(responseData));
		} catch (OAuthException e) {
			Logger.logError("OAuth Token endpoint failed: " + e.getMessage());
			Logger.logException(e);
			// Every OAuth failure is answered with status 400 and a JSON object that holds only
			// the error name; the message goes only to the log.
			this.sendJsonWithStatus(400, Json.toJson(Collections.singletonMap("error", e.getErrorName())));
		}
	}


    /** This method returns the OpenID Provider configuration.
     */
    private final void handleDiscovery() {
        
        final Long orgId = this.getOrgId();
        try {
            final Map<String, Object> responseData = new HashMap<String, Object>();
            // The issuer and the token endpoint are the same URL for the organization.
            responseData.put("issuer", OidcTokenManager.getTokenEndpointUrl(orgId));
            responseData.put("authorization_endpoint", OidcTokenManager.getAuthorizationEndpointUrl(orgId));
            responseData.put("token_endpoint", OidcTokenManager.getTokenEndpointUrl(orgId));
            responseData.put("userinfo_endpoint", OidcTokenManager.getUserInfoEndpointUrl(orgId));
            responseData.put("end_session_endpoint", OidcTokenManager.getEndSessionEndpointUrl(orgId));
            responseData.put("jwks_uri", OidcTokenManager.getJwksUrl(orgId));
            // The supported values are fixed lists and do not depend on the configured clients.
            responseData.put("scopes_supported", Arrays.asList(
                    new String [] { "openid", "onboarding" }));
            responseData.put("response_types_supported", Collections.singletonList("code"));
            responseData.put("grant_types_supported", Collections.singletonList("authorization_code"));
            responseData.put("subject_types_supported", Collections.singletonList("public"));
            responseData.put("id_token_signing_alg_values_supported", Collections.singletonList("RS256"));
            responseData.put("token_endpoint_auth_methods_supported", Collections.singletonList("client_secret_basic"));
            responseData.put("display_values_supported", Collections.singletonList("page"));
            responseData.put("claim_types_supported", Collections.singletonList("normal"));
            responseData.put("claims_supported", Collections.singletonList("sub"));
            responseData.put("ui_locales_supported", Collections.singletonList("en"));
            responseData.put("claims_parameter_supported", Boolean.FALSE);
            responseData.put("request_parameter_supported", Boolean.FALSE);
            responseData.put("request_uri_parameter_supported", Boolean.FALSE);
            responseData.put("require_request_uri_registration", Boolean.FALSE);
            this.responseSent = true;
            this.sendJson(Json.toJson(responseData));
            
        } catch (RuntimeException e) {
            // Building the endpoint URLs declares no OAuthException in this version; a failure
            // while building the document is reported as the OAuth error "server_error".
            Logger.logError("OpenID Provider Configuration Request failed: " + e.getMessage());
            Logger.logException(e);
            this.sendJson(Json.toJson(Collections.singletonMap("error", "server_error")));
        }
    }


    /** This method returns the JSON Web Key Set with the signing key of the server.
     */
    private final void handleJwks() {
        
        final Map<String, Object> responseData = new HashMap<String, Object>();
        // The set holds exactly one RSA key: OidcTokenManager's signing key, marked for use sig
        // and tagged with its key ID.
        responseData.put("keys", Collections.singletonList(JwsSerializer.toRsaJwk(
                OidcTokenManager.getInstance().getSigningKey().getKeyInfo(), 
                "sig", OidcTokenManager.getInstance().getKeyId(), false)));
        this.responseSent = true;
        this.sendJson(Json.toJson(responseData));
    }


    /** This method answers an OAuth 2.0 Token Introspection Request.
     */    
    private final void handleIntrospection() {

        final HttpRequest request = this.getRequest();        
        
        try {
            //Get the user ID from HTTP Basic Auth
            Long userId = null;
            try {
                // The caller must log in with HTTP basic authentication. Bad credentials get a 401
                // at once, and missing ones get an OAuth error.
                userId = this.resolveLoginUserId(false);
            } catch (SecSignerException e) {
                final String message = "Invalid HTTP basic authentication. ";
                Logger.logError(message + e.getMessage());
                this.sendError(401, message, null, true);
                return;
            }            
            if (userId == null) {
                throw new OAuthException("OAuth 2.0 Token Introspection Request denied since no " +
                   "HTTP basic authentication was found in the request.", 2);
            }

            final String token = request.getStringParameter("token");
            if (null == token) {
                throw new OAuthException("OAuth 2.0 Token Introspection Request is missing the 'token' parameter.", 
                        1);
            }
            boolean active = true;
            OidcClient client = null;
            try {
                // An unknown or invalid token is not an error; it only sets active to false, and
                // client stays null.
                final OAuthSession session = OidcTokenManager.getInstance().findSessionByAccessToken(token);
                client = session.getOidcClient();
            } catch (OAuthException e) {
                active = false;
                Logger.logInfo("The OAuth access token '" + token +
                        "' queried at the introspection endpoint is not valid: " + e.getMessage());
            }
            // For an active token, the caller's user ID must equal the one configured for the
            // token's client: user 17 asking about a token of a client configured with 17 gets
            // active true.
            final Long allowedUserId = null == client ? null : client.getTokenEndAuthUserId();
            if (active && null == allowedUserId) {
                throw new OAuthException("OAuth 2.0 Token Introspection Request of userID " + userId + 
                        " denied since no allowed userID was configured in the database.",
                        2);
            }
            if (active && userId.longValue() != allowedUserId.longValue()) {
                throw new OAuthException("OAuth 2.0 Token Introspection Request of userID " + userId + 
                        " denied since only userID " + allowedUserId + " was allowed in the properties file.", 
                        2);
            }
            final Map<String, Object> responseData = new HashMap<String, Object>();
            // The reply holds only the active flag and no details of the token.
            responseData.put("active", active);
            this.responseSent = true;
            this.sendJson(Json.toJson(responseData));
            
        } catch (OAuthException e) {
            Logger.logError("OAuth 2.0 Token Introspection endpoint failed: " + e.getMessage());
            Logger.logException(e);
            this.responseSent = true;
            // Introspection errors are sent as JSON holding only the error name.
            this.sendJson(Json.toJson(Collections.singletonMap("error", e.getErrorName())));
        }
    }


    /** Logs the user out and redirects the browser, to the post logout redirect URI only when it
     *  is the redirect URI of a configured client.
     */
    private final void handleEndSession(final Connection aConnection) {
        
        RequestContext rc = RequestContext.getInstance();
       	if (! rc.getLicence().isOidcIdpEnabled()) {
    		Logger.logError("The ability to provide a OIDC IdP is not enabled in the license file.");
    		return;
    	}

        // post_logout_redirect_uri is kept only when a client with exactly this redirect URI is
        // found by example. Otherwise, or on a database error, the browser is sent to the site
        // root.
        String endSessionUrl = this.getFirstParamValue("post_logout_redirect_uri");
        final OidcClient registeredClient = new OidcClient();
        registeredClient.setRedirectUri(endSessionUrl);
        try {
            if (null != endSessionUrl && new OidcClientDao(rc, null).findByExample(registeredClient, aConnection).isEmpty()) {
                endSessionUrl = null;
            }
        } catch (final SQLException e) {
            Logger.logException(e);
            endSessionUrl = null;
        }
        // With an id_token_hint and an active session, the hint is looked up as an access token.
        // The browser session is logged out only when it belongs to the same user, while the
        // hint's tokens are revoked in both cases. With a hint but no active session, nothing is
        // logged out or revoked.
        String logoutHint2 = this.getFirstParamValue("id_token_hint");
       	if (null != logoutHint2 && !logoutHint2.isEmpty()) {
            if (this.findActiveSession() != null) {
                try {
                    OAuthSession session = OidcTokenManager.getInstance().findSessionByAccessToken(logoutHint2);
                    if (session.getSessionId().equals(this.findActiveSession().getUserIdentity())) {	
                    	this.logout(this.findActiveSession(), null);
                    }
                    OidcTokenManager.getInstance().revokeTokens(session, logoutHint2, null);
                } catch (OAuthException e) {
                    Logger.logError("OAuth 2.0 End Session endpoint failed: " + e.getMessage());
                    Logger.logException(e);
                    this.responseSent = true;
                    this.sendJson(Json.toJson(Collections.singletonMap("error", e.getErrorName())));
                }	   
       		}
       	} else {
        	// Without a hint, the current session is logged out directly.
        	this.logout(this.findActiveSession(), null);
        }
	
		// Both redirects use 303, and a failed redirect is only logged.
		if(null != endSessionUrl && !endSessionUrl.isEmpty()) {
			try {	
				this.redirect(endSessionUrl, 303, null); //redirect to provided post logout redir uri
			} catch (final IOException e) {
				Logger.logExceptionWithMessage(e,"Redirect to '" + endSessionUrl + "' could not be send: " + e.getMessage());
			}
		}else {
			try {
				this.redirect("/", 303, null); //redirect to domain root
			} catch (final IOException e) {
				Logger.logExceptionWithMessage(e,"Redirect to the root of the domain could not be send: " + e.getMessage());
			}
		}

    }


    /** This method returns the claims of the user the access token was issued for.
	 *
     * @param aConnection has already run in a transaction.
     */
    private final void handleUserInfo(final Connection aConnection) {
        
        final HttpRequest request = this.getRequest();
        try {

        	// Only the first Authorization header is used.
        	String[] authorizationHeaders = request.getHeaderValues("Authorization");
	    	if (null == authorizationHeaders) {
	            throw new UserinfoException("OAuth UserInfo Request is missing the 'Authorization' header.", 1);	    		
	    	}
	    	String authorizationHeader = authorizationHeaders[0];
	    	// Only the prefix 'Bearer' is checked, and substring(7) removes the seven characters
	    	// of 'Bearer ' before trimming: 'Bearer abc' gives the token 'abc'.
	    	if (! authorizationHeader.startsWith("Bearer")) {
	            throw new UserinfoException("OAuth UserInfo Request' 'Authorization' header does not " +
	            		"start with 'Bearer': " + authorizationHeader, 1);	    		
	    	}
            OAuthSession session;
	    	try {
				final String accessToken = authorizationHeader.substring(7).trim();
	    		// A failed lookup becomes a UserinfoException, so the client gets a
	    		// WWW-Authenticate error instead of claims.
	    		session = OidcTokenManager.getInstance().findSessionByAccessToken(accessToken);
			} catch (OAuthException e) {
	            Logger.logError("Could not retrieve the external GUID of the SecSign ID at the UserInfo " +
	                    "endpoint: " + e.getMessage());
                Logger.logException(e);
                throw new UserinfoException("Could not retrieve the external GUID of the SecSign ID at " +
                		"the UserInfo endpoint: " + e.getMessage(), 2);
			}

	    	final OidcClient client = session.getOidcClient();
			boolean isSub = false;
			final Map<String, Object> responseData = new HashMap<String, Object>();
			OidcIdTokenAttribute[] attributeData;
			try {
                // The claims are those configured for the token's client and the session's user in
                // the request's organization.
                attributeData = OidcIdTokenDao.getClaims(client, session.getSessionId(), this.getOrgId(), aConnection);
			} catch (SecSignerException | SecResultException e) {
	            throw new UserinfoException("Could not assemble the claims for the OpenID Connect " +
	                    "UserInfo endpoint has been configured for the client " +
	            		client.getClientId(), 2);
			}
			// Claims are copied by name, and a later claim with the same name replaces an earlier
			// one. The sub claim is found regardless of case.
			for (final OidcIdTokenAttribute attribute : attributeData) {
				if ("sub".equalsIgnoreCase(attribute.getName())) {
					isSub = true;
				}
				responseData.put(attribute.getName(), attribute.getValue());
			}
			// The nonce is added after the claims, so it replaces any claim that is also named
			// nonce.
			final String nonce = session.getNonce();
			if (null != nonce) {
				responseData.put("nonce", nonce);
			}
			// A reply without a sub claim is refused even though the other claims were found.
			if (! isSub) {
	            throw new UserinfoException("No value for the 'sub' claim for the OpenID Connect " +
                		"UserInfo endpoint has been configured for the client " +
                        client.getClientId(), 2);
			}
			
			this.responseSent = true;
	    	
			this.sendJson(Json.toJson(responseData));

        } catch (UserinfoException e) {
        	
			Logger.logError("Query at my OpenID Userinfo endpoint failed: " + e.getMessage());
            // Errors go out with the exception's HTTP status and a WWW-Authenticate Bearer header
            // that holds the error name, not as JSON.
            final String wwwAuthenticateContent = "error=\"" + e.getErrorName() + "\"";
            this.sendWwwAuthenticateError(e.getHttpStatus(), null, wwwAuthenticateContent);
        }
    }

    /**
     * Answers a request to a bearer token protected endpoint with an error status and the
     * WWW-Authenticate header that names the error (RFC 6750).
     */
    private void sendWwwAuthenticateError(int httpStatus, String body, String wwwAuthenticateContent) {
        // A null body sends zero bytes. The content length is the body's byte length in UTF-8.
        final byte[] bytes = null == body ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        final List<HttpHeader> headers = Collections.singletonList(new HttpHeader("WWW-Authenticate", "Bearer " + wwwAuthenticateContent));
        // The status line and headers are built as one string and written separately from the
        // body.
        final String header = new ResponseBuilder().status(httpStatus).serverName(getWebServer().getServerName())
                .headers(() -> headers).contentType("text/plain").length(bytes.length).build();
        try {
            // The header block is encoded in ISO-8859-1 and the body is written after it. A write
            // failure is only logged, because the response can no longer be completed.
            getConnection().writeBytesAndFlush(header.getBytes(StandardCharsets.ISO_8859_1), false);
            getConnection().writeBytes(bytes);
        } catch (Exception e) {
            Logger.logExceptionWithMessage(e, "Cannot send the error of the OpenID Userinfo endpoint");
        }
    }
}
