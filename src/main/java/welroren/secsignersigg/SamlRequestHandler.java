/*
 * Handles SAML requests inside one database transaction. processSamlRequest checks the licence,
 * opens a connection with auto-commit off and runs handleSamlRequest. It commits on success, and
 * on any exception passes the connection to the error handler and ends the session.
 * handleSamlRequest branches on the path: login, cancel, metadata, or an unknown path.
 * SamlExceptions are caught there, any session involved is ended, and a server error is sent.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class SamlRequestHandler extends SecSignWebRequest
{
	protected SamlRequestHandler(WebConnection conn, HttpRequest request, RequestTarget target, Long forceOrgId, ServerSession session)
	{
		super(conn, request, target, forceOrgId, session);
	}
	@Override
	protected void dispatch()
	{
		processSamlRequest();
	}
	/**
	 *  The implementation of this handler.
	 */
	private final void processSamlRequest()
	{
		// Without the licence feature the method returns before any connection is opened.
		if (!RequestContext.getInstance().getLicence().isSamlIdpEnabled())
		{
			Logger.logError("The ability to provide a SAML IdP is not enabled in the license file.");
			return;
		}
		RequestContext context = RequestContext.getInstance();
		Connection conn = null;
		try
		{
			conn = context.getDatabase("secpkidb").openConnection();
			conn.setAutoCommit(false);//avoid dirty database
			handleSamlRequest(conn);
			// SamlExceptions are caught inside handleSamlRequest, so those requests also reach
			// this commit.
			conn.commit();
		} catch (Exception e)
		{
			Logger.logException(e);
			Logger.logError("Rollback SecPKI's data base during a SAML request due to: " + e.getMessage());
			try
			{
				// handleError receives the connection for the rollback; if that fails too, the
				// failure is only logged.
				context.getDbOperations().handleError(conn, e);
			} catch (SQLException e1)
			{
				Logger.logException(e1);
				Logger.logError("Rollback SecPKI's data base during a SAML request failed due to: " + e1.getMessage());
			}
			ServerSession session = getSession();
			if (session != null)
			{
				// The current session is ended so a failed request does not leave it open.
				session.end();
			}
			Logger.logError("SAML request failed: " + e.getMessage());
		} finally
		{
			// Closing is attempted on every path after the try; conn is still null if opening
			// failed.
			context.getDatabase("secpkidb").closeConnection(conn);
		}
	}

	private final void handleSamlRequest(Connection conn)
	{
		RequestContext context = RequestContext.getInstance();
		HttpRequest request = this.getRequest();
		SamlSession session = null;
		AuthSession authSession = null;
		try
		{
			if (path.isSamlLogin())
			{
				Logger.logTrace("Check for existing (Dashboard)Session");
				if (getSession() == null) // no session yet: create a SAML session for this request
				{
					// A missing org parameter aborts. A non-numeric one throws
					// NumberFormatException, which is not a SamlException and so reaches the outer
					// handler.
					String org = getFirstParamValue("org");
					if (org == null)
					{
						throw new SamlException("Failed to assign SAML request to any organisation on this server. Please check your SAML service provider's configuration!");
					}
					Long orgId = Long.valueOf(org);
					SamlAuthRequest samlAuthRequest = new SamlAuthRequest(context, orgId, conn);
					samlAuthRequest.setRelayState(request.getStringParameter("RelayState"));
					// The relay state is set before parsing; hasFormBody is passed to the parser
					// as a flag.
					samlAuthRequest.parseSamlRequest(request.getStringParameter("SAMLRequest"), request.hasFormBody(), conn);
					try
					{
						// Session type 23 is started with no base session or user, and the parsed
						// request is stored on it; any failure is turned into a SamlException.
						Logger.logTrace("Creating a new session with an OpenID connection.");
						((SamlSession)startSession(null, null, 23, true)).setSamlResponse(samlAuthRequest);
					}
					catch(RestException e) {
						Logger.logException(e);
						throw new SamlException("SAML Logion Call request failed:" + e.getMessage());
					} 
					catch (Exception e) {
						Logger.logException(e);
						throw new SamlException("SAML Logion Call request failed:" + e.getMessage());
					}
				}
				else {
					Logger.logTrace("(Dashboard)Session exists, will try SSO");
				}
				try {
					// New and existing sessions both end in a 303 redirect to the REST SAML login
					// that carries the original query string.
					redirect("/rest/login/v1/SAML?" + getRequest().getQuery(), 303, (List) null);
				} catch (IOException e) {
					Logger.logException(e);
					sendServerError("Server Error on OIDC Login!", e, conn);
				}
				// Returning here keeps the login path away from the metadata and unknown-path
				// checks.
				return;
			}
			if (path.isSamlLoginCancel())
			{
				// The session is found through the SAML session cookie; if none is found, the
				// request aborts before anything is canceled.
				String cookie = this.getSessionIdFromRequest("secsign-saml-session-id");
				session = (SamlSession)this.findSession(cookie, false);
				if (session == null)
				{
					throw new SamlException("SAML log-in-cancel request did not find the session to cancel.");
				}
				session.cancelLogin(context, conn);
				Logger.logInfo("SAML log-in session of SecSign ID " + session.getSecSignId() + " canceled by the browser.");
				// Even a successful cancel ends in a SamlException, so the catch below ends the
				// session and sends an error.
				throw new SamlException("SAML log-in request canceled by the browser.");
			}
			if (path.isSamlMetaData())
			{
				// The org id is everything after the metadata prefix; "SAML_MetaData/42" yields
				// "42". A non-numeric id fails in parseLong and is rethrown as a SamlException.
				String orgId = path.getPath().substring("SAML_MetaData/".length());
				try
				{
					this.sendText(SamlSpMetadataBuilder.buildMetadata(Long.parseLong(orgId), conn)); 
				}
				catch(Exception e) {
					Logger.logException(e);
					throw new SamlException("Could not generate and return the SAML meta data for the service provider with ID "
							+ orgId + ": " + e.getMessage());					
				}
			}
			else
			{
				String message = "Unknown SAML URL called";
				Logger.logError(message + ": " + path);
				throw new SamlException(message);
			}
		} 
		catch (SamlException e)
		{
			Logger.logException(e);
			Logger.logError("SAML error: " + e.getMessage());
			// session is only set on the cancel path, so only there is a session ended and its
			// auth use possibly recorded.
			if (session != null)
			{
				authSession = session.getAuthSession();
				if (authSession != null)
				{
					int authState = authSession.getState();
					// Auth use is recorded only for states 1 and 7; a recording failure is logged
					// as a message and does not stop the error response.
					if (authState == 1 || authState == 7)
					{
						try
						{
							this.getSecSignIdServer().recordAuthUse(authSession.getSecSignId(), this.getRequest().getMethodCode(), "SAML", session.getOrgId(), conn);
						} catch (AuthSessionException e1)
						{
							Logger.logException(e1);
							this.logMessage(CertificateMessages.formatMessageForLanguage(this.getLanguage(), 50006001, new String[]
									{ e1.getMessage() }));
						}
					}
				}
				session.end();
			}
			String loggingMsg = e.getMessage();
			// A null message is replaced by fixed text in the logged message, while
			// sendServerError still receives null.
			if (loggingMsg == null)
			{
				logMessage(CertificateMessages.formatMessageForLanguage(this.getLanguage(), 50006001, new String[]
						{ "NullpointerException...." }));
			} else
			{
				logMessage(CertificateMessages.formatMessageForLanguage(this.getLanguage(), 50006001, new String[]
						{ loggingMsg }));
			}
			sendServerError(loggingMsg, null, conn);
		}
	}
	/**
	 * Builds the login page for this request through DashboardRequests.
	 */
	protected TemplatePage createSessionState(Connection conn)
	{
		return DashboardRequests.createLoginPage(this, conn);
	}
	@Override
	protected SecSignIdManager getSecSignIdServer()
	{
		return RequestContext.getInstance().getSecSignIdManager();
	}
	@Override
	protected boolean checkSecSignIdExists(String userEmail, Connection conn)
	{
		SecSignIdManager secSignIdServer = getSecSignIdServer();
		try {
			// Any lookup failure is logged and counted as the ID not existing.
			if (secSignIdServer.loadSecSignId(userEmail, getOrgIdOrDefault(), false, conn) == null)
				return false;
			else 
				return true;
		} catch(Exception e) {
			Logger.logError("Cannot check if SecSignID '" + userEmail + "' exists in SecPKI.");
			Logger.logException(e);
		}
		return false;
	}
}
