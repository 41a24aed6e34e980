package welroren.secsignersigg;

/**
 * Base of the requests that the web server hands to a request class of its own, such as the REST
 * requests: {@link #dispatch()} runs the request through {@link #handle()}.
 */
public abstract class WebRequest extends SecSignWebRequest
{
	/** Checks the rights of the session user for this request. */
	protected PermissionChecker permissionChecker;

	/** The user of the request's session, or {@code null}. */
	protected SessionUser currentUser;

	protected WebRequest(WebConnection connection, HttpRequest request, RequestTarget target, Long orgId,
		ServerSession session)
	{
		super(connection, request, target, orgId, session);
	}

	@Override
	protected void dispatch()
	{
		handle();
	}

	/** Processes the request and sends its answer. */
	protected abstract void handle();
}
