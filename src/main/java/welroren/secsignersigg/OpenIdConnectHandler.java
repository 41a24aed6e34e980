package welroren.secsignersigg;

import java.sql.Connection;
import java.util.Set;

/**
 * This is a ReST handler that does not produce a page output. It handles the Authentication Request of the OpenID
 * Connect Authorization Code Flow. If an authenticated session is active, it is reused for the login; otherwise a new
 * session is created.
 */
public class OpenIdConnectHandler extends AbstractRestHandler implements RequestMarker {

	@Override
	protected Set<Integer> allowedMethods() {
		return getOnlyMethods;
	}

	@Override
	public StringBuilder createHtml() {
		return null;
	}

	@Override
	protected void doGet(RequestContext context, Connection connection) throws SecResultException {
		// The session is reused or created only when the request does not address the "login"
		// path; for that path the handler leaves the result untouched.
		HttpRequest request = getRequest();
		if (!isUsingRestDefaults() || !getPathParam(/* index= */0).equalsIgnoreCase("login")) {
			// try to reuse the active session
			if (null != getSession()) {
				// The reused session takes the identity of the active authenticated session, so
				// the user does not log in again.
				final SamlSession samlSession = (SamlSession) createSession(/* verificationId= */null, getSession().getUserIdentity(), 23, true);
				try {
					SamlAuthRequest samlAuthRequest = new SamlAuthRequest(context, getOrgId(), connection);
					samlAuthRequest.parseSamlRequest(request.getStringParameter("SAMLRequest"),
							request.hasFormBody(), connection);
					samlSession.setSamlResponse(samlAuthRequest);
					// The login is started with the SecSign ID of the current session, before
					// this.session is replaced by the reused session.
					samlSession.startLogin(session.getSecSignId(), /*requester= */this, context, connection);
					samlSession.setLoggedIn(true);
					this.session = samlSession;
				} catch (SamlException e) {
					Logger.logException(e);
					Logger.logError("SAMLException on retry to reuse the active dashboard session");
				}
				// Try to build the result map from the reused session
				try {
					// A successful resolution ends the request. Any failure falls through to a
					// fresh, unauthenticated session below.
					result.putAll(samlSession.forwardDefault(/* hashedSessionCookie= */null, connection));
					return;
				} catch (Exception e) {
					Logger.logTrace("Error on reusing existing dashboard session. Logout and show login");
				}
			}
			
			// no active session or unable to resolve user information from that active session:
			// create new dashboard session
			this.session = createSession(/* verificationId= */null, /* userId= */null, 23, true);
			try {

				SamlSession samlSession = (SamlSession) this.session;
				SamlAuthRequest samlAuthRequest = new SamlAuthRequest(context, getOrgId(), connection);
				samlAuthRequest.parseSamlRequest(request.getStringParameter("SAMLRequest"),
						request.hasFormBody(), connection);
				samlSession.setSamlResponse(samlAuthRequest);
				this.session = samlSession;
			} catch (Exception e) {
				Logger.logException(e);
				// Any failure here ends the request with the error code 6 and keeps the cause's
				// message.
				throw new RestException("OpenID Connect Authorization Code Flow's Authentication Request failed to create a session due to '" + e.getMessage() + "'.", 6);
			}
			
		}
	}

	@Override
	protected void doPost(RequestContext context, Connection connection) throws RestException {
		throw methodNotAllowed();
	}

	@Override
	protected void doDelete(RequestContext context, Connection connection) throws RestException {
		throw methodNotAllowed();
	}

}
