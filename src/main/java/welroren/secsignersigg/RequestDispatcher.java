/*
 * Picks the handler for an incoming request by testing the target's path kinds in a fixed order.
 * The first matching test builds its handler from the raw request's connection, HTTP request,
 * target, org id and session. For plain paths, and for any path that no test matches, the raw
 * request itself is returned. Whenever a new handler is returned, or a test or constructor throws,
 * the raw request is closed on the way out.
 */
package welroren.secsignersigg;

public class RequestDispatcher {

	public static WebServerRequest createHandler(WebServerRequest rawRequest) {
		WebConnection connection = rawRequest.getConnection();
		RequestTarget target = rawRequest.getPath();
		HttpRequest request = rawRequest.getRequest();
		Long orgId = rawRequest.getOrgId();
		// Only a SecSignWebRequest carries a session; any other raw request gives its handler a
		// null session.
		ServerSession session = null;
		if (rawRequest instanceof SecSignWebRequest) {
			SecSignWebRequest secsignRequest = (SecSignWebRequest) rawRequest;
			session = secsignRequest.getSession();
		}

		// create the appropriate handler
		boolean closeConnection = true;
		try {
			// basic http response for all requests to classic web server
			if (target.isPlainPath()) {
				// The raw request is itself the handler here, so it must not be closed in the
				// finally block.
				closeConnection = false;
				return rawRequest;
			} else if (target.isRestPath()) {
				// Order matters: a target passing several tests gets the first one, so the REST
				// check wins over SAML, OpenID and the rest.
				return RestRequestResolver.createRequest(
						connection, request, target, orgId, session);
            } else if (target.isSamlPath()) {
                return new SamlRequestHandler(connection, request,
                        target, orgId, session);
            } else if (target.isOpenIdPath()) {
                return new OidcEndpointHandler(connection, request,
                        target, orgId, session);
            } else if (target.isSamlBrokerPath()) {
                return new SamlIdentityBrokerHandler(connection, request,
                        target, orgId, session);
            } else if (target.isIdentityBrokerPath()) {
                return new OidcIdentityBrokerRequest(connection, request,
                        target, orgId, session);
			} else if (target.isSecSignAppApi()) {
				return new SecSignAppRequest(
					connection, request, target, orgId, session);
			} else if (target.isMetrics()) {
				return new OpenMetricsHandler(
					connection, request, target, orgId, session);
			} else if (target.isSoap()) {
			    return new SamlIdentityBrokerRequest(connection, request, target, orgId, session);
			} else if(target.isSecPkiApi()) {
                return new BasicRequest(connection, request, target, orgId, session);
			} else if (target.isEidSamlRequest()
					|| target.isEidSamlResponse()
					|| target.isEidOidcResponse()) {
				return new EidRequestHandler(
						connection, request, target, orgId, session);
            } else if(target.isSmsCallback()) {
                return new WebSmsNotificationRequest(
                        connection, request, target, orgId, session);
            }

			closeConnection = false;
			return rawRequest;
		} finally {
			// Still true when a new handler was returned or an exception left the try block.
			if (closeConnection) {
				rawRequest.close();
			}
		}
	}

}
