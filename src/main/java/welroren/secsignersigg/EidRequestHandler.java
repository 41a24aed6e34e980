/*
 * Routes an eID request by its path: SAML request and response paths go to the SAML handler, OIDC
 * response paths go to the OIDC client, and any other path is only logged as an error.
 */
package welroren.secsignersigg;

public class EidRequestHandler extends SecSignWebRequest {

	protected EidRequestHandler(final WebConnection conn, final HttpRequest request, RequestTarget target, Long orgId, ServerSession session) {
		super(conn, request, target, orgId, session);
	}

	@Override
	protected void dispatch() {
		if (path.isEidSamlRequest()
				|| path.isEidSamlResponse())
			EidSamlHandler.handleEidRequest(this);
		else if (path.isEidOidcResponse())
			EidOidcClient.handleEidRequest(this);
		else
			Logger.logError("Can't process eID request for path " + path);
	}
}
