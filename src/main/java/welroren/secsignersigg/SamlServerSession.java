package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.Connection;
import java.text.ParseException;

/**
 * A server session of type 3 that also keeps its own session ID, authentication state, relay state
 * and attempt count.
 */
public class SamlServerSession extends ServerSession {
	private SamlAuthRequest provider;
	/**
	 * Kept apart from the session ID passed to the constructor. findBySessionId matches on this
	 * field.
	 */
	private String sessionId2;
	private boolean authenticated;
	private boolean sessionOverride;
	private String relayState;
	private int attemptCount;
	
	public SamlServerSession(String sessionId, String account, InetAddress clientIp, String idpName, Long providerId) {
		super(sessionId, account, clientIp, idpName, providerId);
	}
	
	/**
	 * get provider sending the request
	 */
	public SamlAuthRequest getProvider() {
		return provider;
	}

	/**
	 * get provider name sending the request
	 */
	public String getProviderName() {

		// Throws a NullPointerException while no provider has been set.
		return provider.getName();
	}

	/**
	 * set SP session ID
	 */
	public void setSessionId(String sessionId2) {

		this.sessionId2 = sessionId2;
	}
	
	/**
	 * Returns the ID given to setSessionId, not the one passed to the constructor.
	 */
	public String getSessionId() {
		
		return sessionId2;
		
	}
	
	public boolean isAuthenticated() {
		
		return authenticated;
		
	}
	
	public void setAuthenticated(boolean authenticated) {
		
		this.authenticated = authenticated;
		
	}
	
	public int getAttemptCount() {
		
		return attemptCount;
		
	}
	
	/**
	 * set the session override flag
	 */
	public void setSessionOverride(boolean sessionOverride) {

		this.sessionOverride = sessionOverride;
	}
	
	/**
	 * @return the e-mail address that the user entered after an eID log-in (the session attribute
	 *         "eidResponse"), or null
	 */
	public String getEidResponse() {
		// Read from the base-class session attributes under the key "eidResponse".
		return getAttribute("eidResponse");
	}

	public String getRelayState() {
		
		return relayState;
		
	}
	
	public static String buildLoginUrl(Long providerId) throws ParseException {
		
		// providerId selects the org for the base URL and is also sent as the "org" parameter.
		return UrlBuilder.forOrg(providerId).appendPath("SAML_Login").addParam("org", providerId).build();
		
	}
	
	/**
	 * Returns null when no SAML session of the org has this ID; every session of type 3 must be a
	 * SamlServerSession, or the cast fails.
	 */
	public static SamlServerSession findBySessionId(String sessionId, Long orgId, RequestContext context) {
		
		// 3 is the session type of SAML sessions
		for(ServerSession session : context.getSessionStore().getSessionsByType(3, orgId)) {
			SamlServerSession samlSess = (SamlServerSession) session;
			// A null sessionId argument throws NullPointerException. Sessions whose ID was never
			// set never match.
			if (sessionId.equals(samlSess.getSessionId())) {
				return samlSess;
			}
		}
		return null;
		
	}
	
	@Override
	protected String getSessionCookieName() {
		return "secsign-saml-session-id";
	}
	
	@Override
	public int getSessionType() {
		// Must stay equal to the type used in findBySessionId.
		return 3;
	}
	
	@Override
	protected void afterLogin(Connection connection) {
		// Nothing to do for SAML sessions.
	}

}
