/*
 * Handles requests whose target passes isSecPkiApi, which RequestDispatcher routes here; dispatch
 * is its only addition, and it hands all the work to the inherited processRequest.
 */
package welroren.secsignersigg;

import java.io.IOException;

public class BasicRequest extends SecPkiApiRequestHandler {

	// -------------------------------------------------------------------
	// CONSTRUCTORS
	// -------------------------------------------------------------------
	protected BasicRequest(WebConnection connection,
			HttpRequest request,
			RequestTarget target,
			Long orgId,
			ServerSession session) {

		super(connection, request, target, orgId, session);
	}

	// -------------------------------------------------------------------
	// EXTENDED SecPkiApiRequestHandler
	// -------------------------------------------------------------------
	@Override
	protected void dispatch()
			throws IOException {
		// Passes false as processRequest's one argument; nothing else happens in dispatch.
		this.processRequest(false);
	}

}
