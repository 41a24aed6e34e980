package welroren.secsignersigg;

import java.sql.Connection;
import java.util.Set;

/**
 * Base of the requests that the web server hands to a request class of its own, such as the REST
 * requests: {@link #dispatch()} runs the request through {@link #handle()}.
 */
public abstract class WebRequest extends SecSignWebRequest
{
	/** HTTP method codes (as HttpRequest numbers them) that the requests allow. */
	protected static final Set<Integer> getOnlyMethods = Set.of(1);
	/**
	 * These are the codes that isPost, isPut and isDelete test: 3, 4 and 5.
	 */
	protected static final Set<Integer> methodsGetPostDelete = Set.of(1, 3, 5);
	protected static final Set<Integer> methodsGetPostPut = Set.of(1, 3, 4);
	protected static final Set<Integer> methodsGetPostPutDelete = Set.of(1, 3, 4, 5);

	/** Checks the rights of the session user for this request. */
	protected PermissionChecker permissionChecker;

	protected WebRequest(WebConnection connection, HttpRequest request, RequestTarget target, Long orgId,
		ServerSession session)
	{
		super(connection, request, target, orgId, session);
		this.permissionChecker = new PermissionChecker(session);
	}

	/** Creates a request whose data {@link #init} hands over later. */
	protected WebRequest()
	{
		// Request data and permissionChecker stay unset here until init sets them.
		super(null);
	}

	/** Hands over the data of a request created without it, as the request constructor does. */
	protected void init(WebConnection connection, HttpRequest request, RequestTarget target, Long orgId,
		ServerSession session)
	{
		// The org check runs before any field is assigned, so a rejected session leaves the
		// request as it was.
		if (session != null && !SoapUtils.equalsNullSafe(session.getOrgId(), orgId)) {
			throw new IllegalArgumentException("Cannot create the web request. The session belongs to a different org "
				+ "than the org of the virtual web server name.");
		}
		setConnection(connection);
		this.request = request;
		this.path = target;
		this.orgId = orgId;
		this.session = session;
		// Built for the session just handed over, as the constructor does.
		this.permissionChecker = new PermissionChecker(session);
	}

	@Override
	protected void dispatch()
	{
		handle();
	}

	protected boolean isPost()
	{
		return getRequest().getMethodCode() == 3;
	}

	protected boolean isPut()
	{
		return getRequest().getMethodCode() == 4;
	}

	protected boolean isDelete()
	{
		return getRequest().getMethodCode() == 5;
	}

	/**
	 * Refuses the request with 403 unless the user of the session may use the data process, e.g.
	 * "welroren.secsignid.rest.signatureportal.v1.SPMetaData.getSignaturePortalPortfolioMetaDataList".
	 */
	protected void requireRight(String dataProcessName, RequestContext ctx, Connection conn) throws RestException
	{
		ServerSession session = getSession();
		// A request without a session is refused like a user without the right; the message then
		// names the user as null.
		if (session == null || !session.hasDataProcess(dataProcessName, ctx, conn)) {
			throw new RestException("User '" + (session == null ? null : session.getUserIdentity())
				+ "' is not allowed to use '" + dataProcessName + "'.", 403);
		}
	}

	/** Processes the request and sends its answer. */
	protected abstract void handle();

	/** HTTP method codes of the requests that allow GET and POST only. */
	protected static final Set<Integer> methodsGetPost = Set.of(1, 3);

	/** The device the request comes from, as the User-Agent header of the request tells it. */
	protected ClientDevice getDeviceInfo()
	{
		return new ClientDevice(getRequest().getUserAgent());
	}
}
