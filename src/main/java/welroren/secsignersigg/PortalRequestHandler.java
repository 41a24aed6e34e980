package welroren.secsignersigg;

import java.io.IOException;
import java.sql.Connection;

public class PortalRequestHandler extends SecSignWebRequest
{
	protected PortalRequestHandler (WebConnection conn, HttpRequest request, RequestTarget target, Long orgId, ServerSession session)
	{
		super(conn, request, target, orgId, session);
	}

    /**
	 * Creates a request listener process.
	 * 
	 * @param conn the wrapper with the web server connection and streams.
	 */
	public PortalRequestHandler(final WebConnection conn)
	{
		super(conn);
	}
	
	// -------------------------------------------------------------------------
	// implemented methods.
	

	/**
	 * Checks whether the request may be processed further.
	 *      
	 * @param session the session which is linked to the request.
	 * @param disableChecking the access mode; 1000 requires an active, logged-in session.
	 * @param con the open JDBC connection to the database.
	 * 
	 * @return Returns true if no further processing should take place.
	 */
	@Override
	protected boolean tryHandleRequest (ServerSession session, final int disableChecking, final Connection con) 
		throws IOException
	{
		// Requests without a session skip the checks when their path and query are allowed for the
		// organisation.
		boolean allowed = session == null && 
			isAllowedRequest(path.getPath(), path.getQuery(), getOrgIdOrDefault(), con);
		
		if(allowed) return false;

		if(disableChecking == 1000)
		{
			// In mode 1000, a missing, inactive or logged-out session is sent to login with 303.
			if(session == null || !session.isActive() || !session.isLoggedIn())
			{
				redirect(DashboardRequests.loginPath(), 303, null);
				return true;
			}
		}
				
		return false;
	}
	
	@Override
	public void sendErrorResponse (final int statusCode, final String msg, final Throwable exc, Connection con)
	{
		if(!isClosed())
		{
			final String terminate = "Process error: "+msg+
				" (sending status '"+statusCode+"' to client "+getClientAddress()+")";
			// 404s are logged only as warnings; all other codes as errors.
			if(statusCode == 404) Logger.logWarning(terminate);
			else Logger.logError(terminate);
			TemplatePage page = DashboardRequests.createErrorPage(statusCode, this, exc, con); 
			try
			{
				sendErrorPage(statusCode, page.render().toString(), null);
			}
			catch(Exception exc2)
			{
				final String errorMessage = "Web server connection process error failed: "+exc2.getMessage();
				Logger.logError(errorMessage);
				Logger.logException(exc2);
			}
		}
		else
		{
			// A closed connection still gets a simple built error page.
			sendErrorPage(statusCode, buildErrorResponse(statusCode, msg, statusCode, exc), null);
		}
	}

	/**
	 * A request without a session needs no checks when it asks for the login page itself.
	 */
	private boolean isAllowedRequest(final String requestPath, final String query, final Long orgId, final Connection con)
	{
		return DashboardRequests.loginPath().equals(requestPath);
	}
}
