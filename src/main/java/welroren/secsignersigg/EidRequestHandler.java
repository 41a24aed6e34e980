package welroren.secsignersigg;

public class EidRequestHandler extends SecSignWebRequest {

	protected EidRequestHandler(final WebConnection conn, final HttpRequest request, RequestTarget target, Long orgId, ServerSession session) {
		super(conn, request, target, orgId, session);
	}

	@Override
	protected void handleRequest() {
		if (getTarget().isEidSamlRequest()
				|| getTarget().isEidSamlResponse())
			EidSamlHandler.handleEidRequest(this);
		else if (getTarget().isEidOidcResponse())
			EidOidcClient.handleEidRequest(this);
		else
			Logger.logError("Can't process eID request for path " + getTarget());
	}
}
