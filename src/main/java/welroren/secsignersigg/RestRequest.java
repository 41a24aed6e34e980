package welroren.secsignersigg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.Contact;
import welroren.bo.ContactType;
import welroren.bo.Country;
import welroren.ca.certmanage.bo.CertProfile;
import welroren.ca.certmanage.bo.CrtProfExtKeyUsg;
import welroren.ca.certmanage.bo.RegAuthPinLetter;
import welroren.ca.certmanage.bo.SmartCrdCertProf;
import welroren.ca.certmanage.bo.SmartcardProfile;
import welroren.dave.bo.CryptoAlg;
import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.MobileDeviceType;
import welroren.mobile.bo.SamlServiceProv;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.pintan.bo.Pin;
import welroren.pintan.bo.PinTanAdmin;
import welroren.pintan.bo.PolicyType;
import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.RemoteSigProv;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.GroupTemplate;
import welroren.user.bo.IdProfile;
import welroren.user.bo.Person;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.SignUpItem;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.user.bo.UserRole;
import welroren.user.bo.UserStatus;
import welroren.workflow.bo.DataItem;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.ProcessAccess;
import welroren.workflow.bo.SealConfig;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;

/**
 * Parent class abstraction for handling REST requests.
 * 
 * It is responsible for retrieving data from the SecSign ID database and processing incoming WebServer requests
 */
public abstract class RestRequest extends WebRequest
		implements ProgressTracking, TextTranslating {

	/**
	 * Canonical parameter names which {@link #PARAM_ALIASES} maps to.
	 */
	protected static ArrayList<String> INFO_PARAM_NAMES = new ArrayList<>();

	static {
		// Every value in PARAM_ALIASES must be one of these names, so a new alias target has to be
		// added here too.
		INFO_PARAM_NAMES.add("SecSignID.userName");
		INFO_PARAM_NAMES.add("IdProfile.emailAddress");
		INFO_PARAM_NAMES.add("IdProfile.firstName");
		INFO_PARAM_NAMES.add("IdProfile.lastName");
	}

	/**
	 * Map of possible parameter names. The map keys are lower case names of possible parameter names and the values
	 * the canonical {@link #INFO_PARAM_NAMES}.
	 */
	protected static Map<String, String> PARAM_ALIASES = new HashMap<>();

	static {
		// Keys are stored in lower case, so lookups must lower-case the incoming name first.
		// Mixed-case literals are lowered here so the key matches, e.g. "sAMAccountName" is stored
		// as "samaccountname".
		PARAM_ALIASES.put( "sAMAccountName".toLowerCase(), "SecSignID.userName" );
		PARAM_ALIASES.put( "username", "SecSignID.userName" );
		PARAM_ALIASES.put( "secsignid", "SecSignID.userName" );
		PARAM_ALIASES.put( "userPrincipalName".toLowerCase(), "IdProfile.emailAddress" );
		PARAM_ALIASES.put( "email", "IdProfile.emailAddress" );
		PARAM_ALIASES.put( "mail", "IdProfile.emailAddress" );
		PARAM_ALIASES.put( "email address", "IdProfile.emailAddress" );
		PARAM_ALIASES.put( "mail address", "IdProfile.emailAddress" );
		PARAM_ALIASES.put( "e-mail", "IdProfile.emailAddress" );
		PARAM_ALIASES.put( "E-Mail-Adresse".toLowerCase(), "IdProfile.emailAddress" );
		PARAM_ALIASES.put( "E-Mail Adresse".toLowerCase(), "IdProfile.emailAddress" );
		PARAM_ALIASES.put( "firstname", "IdProfile.firstName" );
		PARAM_ALIASES.put( "first name", "IdProfile.firstName" );
		PARAM_ALIASES.put( "givenname", "IdProfile.firstName" );
		PARAM_ALIASES.put( "given name", "IdProfile.firstName" );
		PARAM_ALIASES.put( "Vorname".toLowerCase(), "IdProfile.firstName" );
		PARAM_ALIASES.put( "lastname", "IdProfile.lastName" );
		PARAM_ALIASES.put( "last name", "IdProfile.lastName" );
		PARAM_ALIASES.put( "surname", "IdProfile.lastName" );
		PARAM_ALIASES.put( "sn", "IdProfile.lastName" );
		PARAM_ALIASES.put( "Nachname".toLowerCase(), "IdProfile.lastName" );
	}


	/**
	 * Creates a REST request object of the class <code>className</code> from the data of <code>request</code>.
	 * 
	 * The desired REST object class needs a constructor with only the following arguments:
	 * <ul>
	 * <li>{@link WebConnection}</li>
	 * <li>{@link HttpRequest}</li>
	 * <li>{@link RequestTarget}</li>
	 * <li>{@link Long} for the organisation ID</li>
	 * <li>{@link ServerSession}</li>
	 * </ul>
	 * 
	 * @throws SecResultException
	 *             if the request object cannot be created
	 */
	@SuppressWarnings("unchecked")
	public static <R extends RestRequest> R create( Class<R> className, SecSignWebRequest request )
			throws SecResultException {

		// The reflective checked exceptions are wrapped in one SecResultException, so callers only
		// handle that type. The target class needs the five-argument constructor listed above.
		try {
			return (R) RestRequestResolver.instantiateRequest( className, request.getConnection(), request.getRequest(),
					request.getPath(), request.getOrgId(), request.getSession() );
		} catch (ClassNotFoundException | InstantiationException
				| NoSuchMethodException | IllegalAccessException
				| InvocationTargetException e) {
			throw new SecResultException( "Cannot create REST request: " + e.getMessage(), e );
		}
	}

	/**
	 * HTTP method codes of requests that read with GET and act with POST, such as transactions.
	 */
	protected static final Set<Integer> transactionMethods = Set.of( 1, 3 );

	/**
	 * Path to all resources of this request.
	 */
	protected RestPathParams restPath;

	/**
	 * Contains all resource parameter names from {@link #getInfoParamNames()} that are present as parameters.
	 */
	private HashSet<String> presentInfoParams;

	/**
	 * Result table of this request which has to be set during processing.
	 */
	protected Map<String, Object> result;

	/**
	 * Returned by {@link #requiresLogin(Connection)}; {@code true} if a logged in user is required.
	 */
	protected boolean ready;

	/**
	 * The progress counter to indicate this request's progress.
	 * @see #progressMax
	 */
	protected long progress;

	/**
	 * The maximum value for progress.
	 * @see #progress
	 */
	protected long progressMax;

	/**
	 * The step this request is processing, such as the name of the document being signed.
	 */
	protected String progressMessage;

	/**
	 * Set when this request's task is to stop, checked by its processing loops.
	 */
	protected volatile boolean canceled;

	/**
	 * Name of this request if not the original URL
	 */
	protected String nameOverride;

	/**
	 * Indicator if this request is deferred.
	 */
	protected boolean deferred;

	/**
	 * Number of list rows an HTML request shows unless it asks for another number.
	 */
	protected Long maxListLength = Long.valueOf( 100 );

	/**
	 * Constructor with all necessary information from web server.
	 * 
	 * @param ol
	 *            web server connection
	 * @param response
	 *            request data
	 * @param restPath
	 *            REST URL of the request
	 * @param sessionCurrentUserId
	 *            user ID from request session data
	 * @param sessionUser
	 *            user from request session data or {@code null}
	 */
	/**
	 * Constructor of the requests that the resolver creates without arguments; it hands the request
	 * data over with {@link #init}.
	 */
	protected RestRequest() {
		ready = true;
		result = new HashMap<String, Object>();
	}

	@Override
	protected void init( WebConnection connection, HttpRequest request, RequestTarget target, Long orgId,
			ServerSession session ) {
		super.init( connection, request, target, orgId, session );
		this.restPath = new RestPathParams( Objects.requireNonNull( target ) );
	}

	public RestRequest(
			WebConnection connection,
			HttpRequest request,
			RequestTarget target,
			Long orgId,
			ServerSession session ) {

		super( connection, request, target, orgId, session );
		// A null request URL fails here at once rather than later during path handling. RestPathParams
		// wraps the URL so that path segments can be read by index or by name.
		this.restPath = new RestPathParams( Objects.requireNonNull( target ) );

		// By default every request needs a login. Subclasses clear this flag to make a request
		// public.
		ready = true;
		result = new HashMap<String, Object>();
	}

	/**
	 * The connection is not used here. Subclasses can override this method to decide per request.
	 */
	public boolean requiresLogin( Connection conn ) {
		// The requests tagged with RequestMarker (the login, onboarding and other public steps) need no login.
		return ready && !(this instanceof RequestMarker);
	}

	/**
	 * Returns whether the current session user is set and logged in.
	 * 
	 * @return {@code true} for a logged in session user,<br>
	 *         {@code false} otherwise.
	 */
	public boolean isAuthenticated() {

		// A session object alone is not enough; it must also report a completed login.
		return session != null && session.isLoggedIn();
	}

	protected Map<String, Object> createLoginResult( RequestContext ctx, String location,
			Connection conn ) {

		// The session keeps its current state and gets the value 3 as the second argument. The
		// returned "session" entry makes sendResult log the user in and set the cookie if no
		// browser session is active yet.
		AuthSession authSession = session.getAuthSession();
		if (authSession != null) {
			authSession.setState( authSession.getState(), 3 );
		}
		Map<String, Object> result = new HashMap<String, Object>();
		result.put( "session", session );
		result.put( "sendredirect", location );
		return result;

	}

	/**
	 * Cleans up this REST request and updates the session user.
	 */
	protected void finish( RequestContext ctx,
			Connection conn ) {

		// With no session user, only closeSession runs, and it receives null.
		if (session != null) {
			// update user
			Long userid = getSessionUserIdId();
			// API sessions and sessions without a user ID entry give null here, so no user update
			// runs for them.
			if (userid != null) {
				try {
					create( UserUpdateRequest.class, this )
							.updateUser( userid, ctx, conn );
				} catch (SecResultException | SQLException | ConfigException e) {
					// A failed user update is only logged, so the session user is still updated
					// and released below.
					Logger.error( e );
				}
			}

			// This runs after the user record update and before release; the release must come
			// last because the session user is used until then.
			session.update( ctx, conn );
			session.release();
		}
		closeSession( session, conn );
	}

	/**
	 * Ends the session of an API client, which lasts one request only.
	 */
	protected void closeSession( ServerSession session, Connection conn ) {
		if (session instanceof ApiSession) {
			session.end();
		}
	}

	/**
	 * Releases what this request holds besides its path and result; subclasses override it.
	 */
	protected void cleanup() {
	}

	/**
	 * Returns the set of HTTP method types allowed for this REST request.
	 * 
	 * @return set of Integer Objects each describing an allowed HTTP method during REST request processing.
	 */
	protected abstract Set<Integer> allowedMethods();

	/**
	 * All of these helpers return the exception instead of throwing it, so callers write "throw
	 * methodNotAllowed()". The status codes 405 and 400 travel with it to handleError.
	 */
	protected RestException methodNotAllowed() {
		return new RestException( "Request method " + getRequest().getMethodName() + " is not allowed for REST url '"
				+ getFullPath() + "'.", 405 );
	}

	protected RestException unknownParameter() {
		return new RestException( "Unknown parameter in REST url '" + getFullPath() + "' for method "
				+ getRequest().getMethodName() + ".", HTTP_400_BAD_REQUEST );
	}

	protected RestException unknownPostedParameter() {
		return new RestException( "Unknown posted parameter in REST url '" + getFullPath() + "' for method "
				+ getRequest().getMethodName() + ": "
				+ getRequest().getQuery() + "/" + getRequest().getJsonBody(), HTTP_400_BAD_REQUEST );
	}

	protected RestException unknownPostedValue( String parameterName ) {
		return new RestException(
				"Unknown posted value for parameter '" + parameterName + "' in REST url '"
						+ getFullPath() + "' for method " + getRequest().getMethodName() + ": "
						+ getRequest().getQuery() + "/" + getRequest().getJsonBody(), HTTP_400_BAD_REQUEST );
	}

	protected RestException wrongParameterCount() {
		return new RestException( "Wrong number of parameter (" + getPathParamCount() + ") in REST url '"
				+ getFullPath() + "'.", HTTP_400_BAD_REQUEST );
	}

	protected RestException unparsableParameter( String parameterName ) {
		// The cast picks the two-argument overload.
		return unparsableParameter( parameterName, (Exception) null );
	}

	protected RestException unparsableParameter( String parameterName, Exception e ) {
		if (e == null) {
			return new RestException( "Could not parse parameter value '" + parameterName + "' in REST url '"
					+ getFullPath() + "'.", HTTP_400_BAD_REQUEST );
		}
		else {
			return new RestException( "Could not parse parameter value '" + parameterName + "' in REST url '"
					+ getFullPath() + "': " + e.getMessage(), HTTP_400_BAD_REQUEST, e );
		}
	}

	/**
	 * The cast picks the overload that takes an Exception.
	 */
	protected static RestException internalError( String description ) {
		return internalError( description, (Exception) null );
	}

	/**
	 * Returns a generic internal server error.
	 * 
	 * @param description
	 *            short message without exception message
	 * @param e
	 *            the cause or {@code null}
	 * @return the exception with status 500
	 */
	public static RestException internalError( String description, Exception e ) {
		if (e == null) {
			// Without a cause, a final period is added unless the text already ends in "." or "!".
			// For example, "Failed" becomes "Failed.".
			if (!description.endsWith( "." ) && !description.endsWith( "!" )) {
				description += ".";
			}
			return new RestException( description, HTTP_500_SERVER_ERROR );
		}

		String message;
		// With a cause, the text is joined to the cause message with ": ". For example, "Load
		// failed" with cause "timeout" gives "Load failed: timeout". A DetailedException also adds
		// its detail after another ": ".
		if (!description.endsWith( ":" ) && !description.endsWith( ": " )) {
			description += ": ";
		}

		if (e instanceof DetailedException) {
			message = e.getMessage() + ": " + ((DetailedException) e).getValue();
		}
		else {
			message = e.getMessage();
		}
		return new RestException( description + message, HTTP_500_SERVER_ERROR, e );
	}

	public static RestException notFound( String resource, Object id ) {
		return notFound( resource, id, null );
	}

	public static RestException notFound( String resource, Object id, Exception e ) {
		// The ID is passed to RestException as well as placed in the text.
		return new RestException( "Item '" + resource + "' with ID '" + id + "' not found.", HTTP_404_NOT_FOUND, id, null, e );
	}

	/**
	 * Executes this request according to its HTTP method and returns {@link #result} which must be set by
	 * each subclass.
	 * 
	 * @return result values as described in the {@link #result}
	 * @throws ConfigException
	 * @throws SQLException
	 * @throws SecResultException
	 *             if the method is not allowed
	 */
	public final Map<String, Object> process( RequestContext ctx,
			Connection conn )
			throws SQLException, ConfigException, SecSignerException, SecResultException {
		// The method is checked against getAllowedMethods before any dispatch. A method in that
		// set but none of the four below still fails at the final else.
		if (!isRequestMethodAllowed()) {
			throw methodNotAllowed();
		}

		// Progress restarts at 0 of 100 for each run. It reaches the maximum only if the handler
		// returns normally; after an exception it stays where the handler left it.
		progress = 0;
		progressMax = 100;

		if (this.isGet()) {
			doGet( ctx, conn );
		}
		else if (this.isPut()) {
			doPut( ctx, conn );
		}
		else if (this.isDelete()) {
			doDelete( ctx, conn );
		}
		else if (this.isPost()) {
			doPost( ctx, conn );
		}
		else {
			throw methodNotAllowed();
		}

		progress = progressMax;
		// The result map is the field that the do* handler filled. It is returned by reference,
		// not copied.
		return getResultMap();
	}

	@Override
	protected void handle() {

		RequestContext ctx = RequestContext.getInstance();
		WebConnection ol = getConnection();
		// If the client has already gone, nothing is processed and nothing is rolled back.
		if (isClosed()) {
			Logger.warn( "The underlying webserver connection was closed. Cannot process REST request." );
			return;
		}
		// Local connections skip the database, the IP filter, the login check and the CSRF check.
		// Errors are only logged, and no error response is sent.
		if (ol instanceof LocalWebConnection) {
			try {
				Map<String, Object> result = process( ctx, null );
				sendResult( result, null, ctx, null );
			} catch (Exception e) {
				Logger.error( e );
			}
			return;
		}

		Connection conn = null;
		ServerSession user = null;
		DelayedResponse delayedResponse = null;
		try {
			// Without a database the request still runs with a null connection. Handlers must then
			// cope with conn being null.
			if (!ctx.isNoDatabase()) {
				conn = ctx.openConnection();
			}
			else {
				Logger.warn( "Processing the REST request without a database connection." );
			}

			InetAddress clientAddress = getRestClientAddress();
			// The IP filter runs before the connection or the user is placed in the context, so a
			// rejected client never reaches process.
			if (!ctx.isAddressAllowed( clientAddress )) {
				Logger.warn( "The client " + clientAddress + " is not allowed to send SecSign ID REST requests." );
				sendErrorResponse( 401, "REST requests not allowed from your IP address.", null, conn );
				return;
			}

			if (conn != null) {
				ctx.setAttribute( Connection.class, conn );
			}
			user = getSession();
			if (user != null) {
				ctx.setAttribute( ServerSession.class, user );
			}

			Long currentOrgId = getSessionOrgId();

			// This is only a trace message; the session user decides authentication below.
			if (ol.getAuthenticatedUserId() == null) {
				Logger.trace( "No authenticated userid set for this request." );
			}
			if (requiresLogin( conn )) {

				// HTML callers are redirected to the login page and other callers get 401. Either
				// way process is never reached.
				if (!isAuthenticated()) {
					// not logged in

					if (isHtml()) { // redirect instead of html response
						Logger.warn(
								"A user must be logged in for request '" + getFullPath()
										+ "' but no one is. Redirect to login page." );
						redirectToLogin( path.getPath(), path.getQuery(), currentOrgId, conn );
						return;
					}
					else { // send 401 UNAUTHORIZED
						Logger.error(
								"A user must be logged in for request '" + getFullPath()
										+ "' but no one is. Send HTTP_UNAUTHORIZED to caller." );
						sendErrorResponse( 401, "REST url '" + StringUtil.truncate( path.toString(), 2048 )
								+ "' cannot be received unless a user is logged in.", null, conn );
						return;
					}
				}

				// CSRF is checked only for methods other than GET, only for a logged-in session
				// user, and only when that user is not exempt. The token stored in the session
				// must equal the token sent with the request.
				if (user != null && !isGet() && !user.isCsrfExempt() ) {
					
					// check CSRF
					String tokenWeb = user.getToken();
					String tokenRequest = getCsrfToken();
					if (!SoapUtils.equalsNullSafe( tokenWeb, tokenRequest )) {

						Logger.error( "The CSRF token from request '" + getResourcePath() + "' with method "
								+ getRequest().getMethodName()
								+ " request does not match CSRF token in session" );
						sendErrorResponse( 401, "REST url '" + StringUtil.truncate( path.toString(), 2048 )
								+ "' cannot be processed due to wrong CSRF token.", null, conn );
						return;
					}

				}
			}

			Map<String, Object> message = process( ctx, conn );

			// sendResult commits by itself only for JSON results and then returns true. For the
			// other paths (HTML, redirects, errors, closed connection) it returns false, and the
			// commit is made here.
			if (!sendResult( message, getSession(), ctx, conn )) {
				ctx.commit( conn );
			}

		} catch (Throwable e1) {
			// This catch covers Throwable, so errors from process, sendResult and commit all end
			// in an error response and a rollback.
			Logger.error( e1 );

			// client errors are logged as warnings only
			boolean rollbackSilent = false;

			if (e1 instanceof SecResultException) {
				SecResultException appExc = (SecResultException) e1;
				String msg = "Error processing REST URL '" + StringUtil.truncate( path.toString(), 2048 )
						+ "': " + e1.getMessage() + " Rollback SecPKI's data base during a SecSign ID REST request.";
				// Any status outside 500-599, such as 400, 404 or 499, counts as a caller problem
				// and is logged only as a warning. Server errors are logged as errors.
				if (appExc.getHttpStatus() < 500 || appExc.getHttpStatus() > 599) {
					rollbackSilent = true;
					Logger.warn( msg );
				}
				else {
					Logger.error( msg );
				}

				// A positive delay does not send the error now. handleError stores the content in
				// delayedResponse, and the finally block sends it after the connection has been
				// released.
				if (appExc.getFlags() > 0) {
					delayedResponse = new DelayedResponse( appExc );
					Logger.trace( "Will send the response only after the db connection was closed and the thread has slept for "
							+ appExc.getFlags() + " seconds." );
				}
				handleError( appExc.getHttpStatus(), appExc.getLocalizedMessage( true, getLanguage() ), e1, delayedResponse, conn );
			}
			else if (e1 instanceof ClassNotFoundException) {
				Logger.error( "REST url '" + StringUtil.truncate( path.toString(), 2048 )
						+ "' is not valid because a corresponding class " + e1.getMessage()
						+ " could not be found. Rollback SecPKI's data base during a SecSign ID REST request." );
				handleError( HTTP_404_NOT_FOUND, "REST url '" + StringUtil.truncate( path.toString(), 2048 )
						+ "' is not valid. A corresponding class could not be found due to wrong name.", e1, null, conn );
			}
			else {
				Logger.error( "REST url '" + StringUtil.truncate( path.toString(), 2048 )
						+ "' is not valid. Rollback SecPKI's data base during a SecSign ID REST request due to "
						+ e1.getMessage() );
				handleError( HTTP_500_SERVER_ERROR, e1.getMessage(), e1, null, conn );
			}

			// The rollback runs after the error response was sent or stored. For a JSON result
			// that was already committed, this rollback comes after that commit.
			ctx.rollback( conn, e1 );
			if (rollbackSilent) {
				Logger.warn( "SecSign ID REST request failed: " + e1.getMessage() );
			}
			else {
				Logger.error( "SecSign ID REST request failed: " + e1.getMessage() );
			}
		}
		finally {
			// The path segments and the result map are cleared here, so getResultMap and
			// getFullPath have no request data after handle returns.
			cleanup();
			CacheManager.getInstance().clearThreadCaches();
			restPath.clearPathSegments();
			result.clear();

			// The connection is released before any delay below, so a delayed response never holds
			// a database connection while it sleeps.
			if (!ctx.isNoDatabase()) {
				ctx.releaseConnection( conn );
			}

			if (delayedResponse != null) {
				int delayInSec = delayedResponse.getDelaySeconds();
				Logger.warn( "DB connection was closed. Now delaying REST response for " + delayInSec + " seconds." );
				try {
					// The delay is given in seconds. For example, 5 means 5000 ms of sleep. An
					// interrupt ends the wait early, and the response is still sent.
					Thread.sleep( 1000 * delayInSec );
				} catch (InterruptedException e) {
					Logger.warn( "Interrupted while delaying REST response for " + delayInSec + " seconds." );
				}

				// now sending the response.
				if (isHtml()) {
					Logger.trace( "Sending delayed html content" );
					sendBuilderContent( delayedResponse.getStatusCode(), delayedResponse.getContent() );
				}
				else {
					Logger.trace( "Sending delayed content" );
					// The connection is passed as null because it was already released above.
					sendErrorResponse( delayedResponse.getStatusCode(),
							delayedResponse.getContent().toString(), delayedResponse.getException(), null );
				}
			}
		}
	}

	/**
	 * Handles the processed request result <code>message</code>.
	 * 
	 * @param message
	 *            from {@link #process(RequestContext, Connection)}
	 * @return {@code true} if the result was sent as JSON and the transaction was committed
	 * @throws SQLException
	 * @throws IOException
	 * @throws SecResultException
	 */
	private final boolean sendResult( Map<String, Object> message,
			ServerSession sessionUser,
			RequestContext ctx, Connection conn )
			throws SQLException, IOException, SecResultException {
		// Returning false means the caller still commits, even though nothing was sent.
		if (isClosed()) {
			Logger.warn( "The underlying webserver connection was closed. Cannot process REST request result." );
			return false;
		}

		// A null result is reported as 404. A result with an "exception" entry is reported as 500,
		// or as the SecResultException's own status.
		if (message == null || message.containsKey( "exception" )) { // process error
			int resultCode = HTTP_404_NOT_FOUND;
			Throwable exception = null;
			String errorMsg =
					"Could not find resource for REST URL '" + StringUtil.truncate( path.toString(), 2048 ) + "'";
			if (message != null) {
				resultCode = HTTP_500_SERVER_ERROR;
				Object found = message.get( "exception" );
				if (found instanceof SecResultException) {
					SecResultException appException = (SecResultException) found;
					exception = appException;
					errorMsg = appException.getLocalizedMessage( true, getLanguage() );
					resultCode = appException.getHttpStatus();
				}
				else if (found instanceof Exception) {
					exception = (Throwable) found;
					errorMsg = exception.getMessage();
				}
				else {
					// This branch handles an "exception" entry that is not an Exception; only its
					// class name is reported.
					errorMsg = "Found exception in result but has type "
							+ found.getClass().getName();
				}
			}
			handleError( resultCode, errorMsg, exception, null, conn );

			return false;
		}

		// URLs that reset the session send the current session cookie again.
		if (this.path.isOnboardingOrLogin()) {
			if (sessionUser != null) {
				addCookie( sessionUser.createCookie() );
			}
		}

		// The login happens only for a "session" entry whose browser session is not active yet. It
		// must come before the redirect and page steps so that they carry the new cookie.
		if (message.get( "session" ) instanceof ServerSession) {
			if (!((ServerSession) message.get( "session" )).isBrowserSessionActive()) {
				// set user including data and create browser session
				ServerSession userNew = (ServerSession) message.get( "session" );

				if (userNew.isSamlLogin()) {
					Logger.info( "Logging in user '" + userNew.getLoginName()
							+ "' at the SecSignID Dashboard as part of a SAML SSO login." );
				}
				else {
					Logger.info( "Logging in user '" + userNew.getLoginName() + "' at the SecSignID Dashboard in request "
							+ getRequestName() + "." );
				}
				userNew.login( conn );
				addCookie( userNew.createCookie() );
			}
		}

		// check for redirect
		if (hasRedirect()) {
			sendRedirect( getRedirect() );
			return false;
		}

		if (isHtml()) {

			if (message.containsKey( "error" )) {
				logMessage( (String) message.get( "error" ) );
			}

			// The "sendredirect" entry leads to a 303 that carries the response cookies, including
			// a login cookie that may have been set just above.
			if (message.get( "sendredirect" ) != null) {
				redirect( (String) message.get( "sendredirect" ),
						303, getCookies() );
			}
			else {
				sendPage( createPage( ctx, conn ) );
			}
			return false;

		}
		else { // request with json object as result
			// The commit comes before the JSON is sent, so the client only sees a result once it
			// has been stored. If the commit fails, handle turns that failure into an error
			// response and a rollback.
			ctx.commit( conn );
			sendJson( Json.toJson( message ) );

			return true;
		}
	}

	/**
	 * Redirects to the login page, unless another redirect could be provided.
	 * 
	 * @throws IOException
	 */
	protected void redirectToLogin( String class1, String service, Long orgId, Connection conn )
			throws IOException {

		boolean redirectProvided = false;
		// SSO is tried only when a target path is known. If it does not redirect, the login page
		// gets the original path and query as the "redirect" parameter.
		if (!StringUtil.isNullOrEmpty( class1 )) {
			redirectProvided = redirectToGlobalIdp( class1, service, orgId, conn );
		}
		if (!redirectProvided) {
			UrlBuilder loginUrl = UrlBuilder.of( HtmlPages.loginUrl() );
			redirect( loginUrl
					.addParam( "redirect", UrlBuilder.combine( class1, service ) )
					.build(), 303, null );
		}
	}

	/**
	 * This returns null when a trusted X-Forwarded-For header is missing, empty, lists more than
	 * one address, or cannot be resolved. The access filter then gets null.
	 */
	protected final InetAddress getRestClientAddress() {
		InetAddress clientAddress = null;

		if (RequestContext.getInstance().getSettings().isRestClientReadXForwardedFor()) {
			String[] forwardedAddresses = getRequest().getForwardedFor();
			Logger.trace( "REST request contains X-Forwarded-For header: " + Arrays.toString( forwardedAddresses ) );
			// A trusted forwarding setup requires the header; without it the client address is
			// left unset, and the socket address is not used instead.
			if (null == forwardedAddresses || forwardedAddresses.length < 1) {
				Logger.warn( "The client is not allowed to send SecSign ID REST requests "
						+ "since its HTTP request does not contain an X-Forwarded-For header "
						+ "or it was empty." );
			}
			else if (forwardedAddresses.length > 1) {
				Logger.warn( "The client is not allowed to send SecSign ID REST requests "
						+ "since its HTTP request contains an X-Forwarded-For header with more than one address." );
			}
			else {
				String address = forwardedAddresses[0];
				// cut off the port behind an ipv6 address in brackets
				int endIdx = address.indexOf( ']' );
				if (0 < endIdx) {
					address = address.substring( 0, endIdx + 1 );
				}
				else {
					// cut off the port
					endIdx = address.indexOf( ':' );
					if (0 < endIdx && endIdx == address.lastIndexOf( ':' )) {
						address = address.substring( 0, endIdx );
					}
				}

				try {
					clientAddress = InetAddress.getByName( address );
				} catch (UnknownHostException e) {
					Logger.warn( "The client is not allowed to send SecSign ID REST requests "
							+ "since its HTTP request contains an X-Forwarded-For header "
							+ "with an invalid address '" + forwardedAddresses[0] + "': " + e.getMessage() );
					Logger.error( e );
				}
			}
		}
		else {
			Logger.trace( "A possible X-Forwarded-For header in the REST request will be ignored." );
			// Without trusted forwarding, the header is ignored and only the socket peer address
			// counts.
			clientAddress = getRemoteAddress();
		}
		return clientAddress;
	}

	/**
	 * Sends an error response with <code>resultCode</code> to the user, either as HTML page or as plain message.
	 * 
	 * @param resultCode
	 *            the HTTP status code
	 * @param errorMessage
	 *            error message to present to the user
	 * @param exception
	 *            occured exception (or {@code null})
	 * @param delayedResponse
	 *            if not {@code null}, the content is stored there instead of being sent
	 */
	protected void handleError( int resultCode, String errorMessage,
			Throwable exception, DelayedResponse delayedResponse, Connection conn ) {

		if (isHtml()) {

			// Both HTML branches wrap the text in message 50006001. With no message, the exception
			// text followed by "..." is used.
			if (errorMessage == null) {
				logMessage( CertificateMessages.formatMessageForLanguage( getLocale(), 50006001,
						new String[]{(exception + "...")} ) );
			}
			else {
				logMessage( CertificateMessages.formatMessageForLanguage( getLocale(), 50006001,
						new String[]{errorMessage} ) );
			}

			// A 303 status redirects back to this resource, or to the result's "sendredirect"
			// entry if one is set. No error page is built in that case.
			if (resultCode == 303) {

				String sendredirect = getResourcePath();
				// redirect to itself
				Map<String, Object> result = getResultMap();
				if (result != null && result.containsKey( "sendredirect" )) {
					sendredirect = (String) result.get( "sendredirect" );
				}
				try {
					redirect( sendredirect,
							303, null );
				} catch (IOException e) {
					Logger.error( e, "Redirect '" + sendredirect + "' could not be send: " + e.getMessage() );
				}
			}
			else {

				TemplatePage response = new ErrorPage2(
						this, resultCode, exception, conn );
				// For delayed responses, only the page content is stored, and the finally block in
				// handle sends it.
				if (delayedResponse != null) {
					delayedResponse.setContent( response.render() );
				}
				else {
					sendBuilderContent( resultCode, response.render() );
				}
			}

		}
		else { // only send error message to caller
			if (errorMessage == null) {
				errorMessage = Objects.toString( exception, "Unknown exception" );
			}

			StringBuilder msg;
			// For HTML output the text is HTML-escaped. Otherwise only quotes in the causes are
			// backslash-escaped, and the main message is left as it is.
			if (isHtml()) {
				msg = new StringBuilder( StringUtil.escapeHtml( errorMessage ) );
			}
			else {
				msg = new StringBuilder( errorMessage );
			}

			// Each further cause is added after a blank line. Null causes add only the separator.
			while (peekMessage() != null) {
				msg.append( "\n\n" );
				String cause = pollMessage();
				String causeHTML;
				if (cause != null) {
					if (isHtml()) {
						causeHTML = StringUtil.escapeHtml( cause );
					}
					else {
						causeHTML = StringUtil.replaceAllOf(
								StringUtil.replaceAllOf( cause, "'", "\\'" ),
								"\"", "\\\"" );
					}
					msg.append( causeHTML );
				}
			}

			if (delayedResponse != null) {
				delayedResponse.setContent( msg );
			}
			else {
				sendErrorResponse( resultCode, msg.toString(), exception, conn );
			}
		}
	}

	@Override
	public void defer() {

		this.deferred = true;
	}

	@Override
	public final float getProgressPercent() {
		// A maximum of zero or less gives 0 instead of dividing by zero. For example, progress 25
		// of 100 gives 25.0.
		if (progressMax <= 0) {
			return 0f;
		}
		else {
			return (progress * 100f / progressMax);
		}
	}

	@Override
	public long getProgress() {
		return progress;
	}

	@Override
	public long getProgressMax() {
		return progressMax;
	}

	@Override
	public String getTaskName() {
		// A name override, when set, replaces the URL path as the task name.
		if (nameOverride == null) {
			return getFullPath();
		}
		else {
			return nameOverride;
		}
	}

	/**
	 * Does the REST function on GET method
	 */
	abstract protected void doGet( RequestContext ctx, Connection conn ) throws SQLException, ConfigException, SecSignerException, SecResultException;

	/**
	 * Does the REST function on PUT method
	 */
	protected void doPut( RequestContext ctx, Connection conn )
			throws SQLException, ConfigException, SecSignerException, SecResultException {
		// PUT is refused unless a subclass overrides this method, as DELETE below.
		throw methodNotAllowed();
	}

	/**
	 * Does the REST function on DELETE method; not allowed by default.
	 */
	protected void doDelete( RequestContext ctx,
			Connection conn ) throws SQLException, ConfigException, SecSignerException, SecResultException {
		// DELETE is refused by default even if getAllowedMethods contains it, unless a subclass
		// overrides this method.
		throw methodNotAllowed();
	}

	/**
	 * Does the REST function on POST method
	 */
	abstract protected void doPost( RequestContext ctx, Connection conn ) throws SQLException, ConfigException, SecSignerException, SecResultException;

	/**
	 * Prepares a handler's run before its permission checks: the rights of the session user are
	 * read afresh at the next check.
	 */
	protected void prepareRequest( RequestContext ctx, Connection conn ) {
		permissionChecker.refreshPermissions();
	}

	/**
	 * Checks if the HTTP request type is within {@link #allowedMethods()}.
	 * 
	 * @param requestType
	 *            HTTP request type
	 * @return {@code true} if type is in {@link #allowedMethods()} and {@code false} otherwise
	 */
	protected boolean isAllowedMethod( int requestType ) {

		return allowedMethods().contains( requestType );
	}


	protected boolean isRequestMethodAllowed() {
		return isAllowedMethod( getRequest().getMethodCode() );
	}

	/**
	 * Checks if the <code>resourceName</code> should be used as information parameter.
	 * 
	 * @return {@code true} if the parameter is present or no other information parameter is present
	 */
	protected boolean useInfoParam( String resourceName ) {
		// resourceName is in params
		if (hasParameter( resourceName )) {
			return true;
		}

		// no other resourceName is in params
		return !hasInformationParam();
	}

	/**
	 * Checks whether any {@link #getInfoParamNames()} is contained in the parameters.
	 * 
	 * @return {@code true} if any {@link #getInfoParamNames()} is contained in the parameters
	 */
	protected boolean hasInformationParam() {

		// The set is filled on the first call and then kept. Parameters changed later are not seen
		// again.
		if (presentInfoParams == null) {
			presentInfoParams = new HashSet<String>();
			for (String name : getInfoParamNames()) {
				if (hasParameter( name )) {
					presentInfoParams.add( name );
				}
			}
		}

		return !presentInfoParams.isEmpty();
	}

	/**
	 * Returns whether the information parameter <code>resourceName</code> is present.
	 */
	protected boolean hasInfoParam( String resourceName ) {
		// This fills the cache first, so the set is never null below.
		if (presentInfoParams == null) {
			hasInformationParam();
		}
		return presentInfoParams.contains( resourceName );
	}

	/**
	 * Returns {@code true} if the information parameter exists and is the only one present.
	 */
	protected boolean hasOnlyInfoParam( String resourceName ) {
		return hasInfoParam( resourceName )
				&& presentInfoParams.size() == 1;
	}

	/**
	 * Returns the names of the information parameters. Must be overridden when
	 * {@link #hasInformationParam()} is used.
	 */
	protected String[] getInfoParamNames() {
		// Subclasses that use the information-parameter helpers must override this method;
		// otherwise the first call throws.
		throw new UnsupportedOperationException(
				"Call of method hasInformationParam() required overriding of method getInfoParamNames()" );
	}

	/**
	 * Returns the user ID ID of an API session or otherwise {@link #getSessionUserIdId()}.
	 */
	protected Long getEffectiveUserId() {
		// API sessions carry their own user ID, which getSessionUserIdId deliberately leaves out.
		if (session instanceof ApiSession) {
			return ((ApiSession) session).getUserIdId();
		}
		else {
			return getSessionUserIdId();
		}
	}

	/**
	 * Returns the user ID ID of the session user or {@code null} for API sessions and without session.
	 */
	protected Long getSessionUserIdId() {
		if (session instanceof ApiSession) {
			return null;
		}
		if (session != null && session.getUserId() != null) {
			return session.getUserId().getId();
		}
		return null;
	}

	protected Long getUserOrgId() {
		if (session != null) {
			return session.getOrgId();
		}
		return null;
	}

	/**
	 * Returns the mobile authentication service.
	 * 
	 * @return the mobile authentication service.
	 * @throws SecResultException
	 *             if none is available.
	 */
	protected static SecSignIdManager getMobileAuthService() throws SecResultException {
		SecSignIdManager service =
				RequestContext.getInstance().getSecSignIdManager();
		// Any other kind of authentication service makes the request fail with 500.
		if (service != null) {
			return service;
		}
		else {
			throw new SecResultException( "Mobile authentication service is not available.", HTTP_500_SERVER_ERROR );
		}
	}

	protected static DirectoryService getDirectoryService() throws SecResultException {
		return RequestContext.getInstance().getDirectoryService();
	}

	protected WorkflowConf getWorkflowConf( Long aclContextId, RequestContext ctx, Connection conn )
			throws ConfigException, SQLException, SecResultException {

		try {
			return WorkflowConfService.findConfig( aclContextId, conn );
		} catch (SecSignerException e) {
			throw new ConfigException( "Cannot load the workflow settings of " + aclContextId + ": " + e.getMessage(), e );
		}
	}

	protected WorkflowContext getWorkflowContext( RequestContext ctx, Connection conn )
			throws SQLException, ConfigException {
		String context = getPathParam( "Context" );
		if (context != null) {
			return getWorkflowContext( context, ctx, conn );
		}
		else {
			return null;
		}
	}

	protected WorkflowContext getWorkflowContext( String context, RequestContext ctx, Connection conn )
			throws SQLException, ConfigException {

		WorkflowContext wfContext;
		// An all-digit context is treated as an ID, and anything else is looked up by name within
		// the user's organisation.
		if (StringUtil.isInteger( context )) {
			wfContext = getWorkflowContext( Long.valueOf( context ), ctx, conn );
		}
		else {
			WorkflowContextService sealworkflowManager = BlFactory.getInstance(
					WorkflowContextService.class );
			try {
				wfContext = sealworkflowManager.findContextByName( context, getUserOrgId(), conn );
			} catch (SecSignerException e) {
				throw new ConfigException( "Cannot load the workflow context '" + context + "': " + e.getMessage(), e );
			}
		}
		return wfContext;
	}

	protected WorkflowContext getWorkflowContext( Long id, RequestContext ctx, Connection conn )
			throws SQLException, ConfigException {
		WorkflowContextService sealworkflowManager = BlFactory.getInstance(
				WorkflowContextService.class );
		try {
			return sealworkflowManager.findContextById( id, getUserOrgId(), conn );
		} catch (SecSignerException e) {
			throw new ConfigException( "Cannot load the workflow context " + id + ": " + e.getMessage(), e );
		}
	}

	public Map<String, Object> ping( RequestContext ctx, Connection conn ) {
		// Without a running server, a database and a connection, this throws. Callers get an error
		// instead of a "ping" answer.
		if (ctx.isNoDatabase() || !ctx.isRunning() || conn == null) {
			throw new IllegalStateException( "Server is not running." );
		}
		
		Map<String, Object> result = new HashMap<String, Object>();
		result.put( "ping", 1 );
		
		// Server details are given only to logged-in users or API sessions. Everyone else gets the
		// same keys with null values.
		if (session != null && (session.isLoggedIn() || session instanceof ApiSession)) {
			// name
			try {
				result.put( "secsignidservername", getServiceName( getSessionOrgId(), conn ) );
				result.put( "servicename", getServiceName( getSessionOrgId(), conn ) );
			} catch (SecResultException e) {
				Logger.error( e );
			}
			// version
			result.put( "secsignidserverversion", SecSignerVersion.getVersion() );
			// base url
			result.put( "secsignidserverbaseurl", getServerBaseUrl() );
			// This always reports "up", because a missing database already threw above.
			if (!ctx.isNoDatabase()) {
				result.put( "databasestatus", "up" );
			}
			else {
				result.put( "databasestatus", "down" );
			}
			result.put( "maintenancemode", ctx.isMaintenanceMode() );
		}
		else {
			result.put( "secsignidservername", null );
			result.put( "servicename", null );
			result.put( "secsignidserverversion", null );
			result.put( "secsignidserverbaseurl", null );
		}

		return result;
	}

	/**
	 * Returns the base server URL of the organization of this request.
	 */
	protected String getServerBaseUrl() {
		return OrgConfigDao.getBaseUrl( getSessionOrgId() );
	}

	protected String getIdServerUrl( Long appKeyProtId, RequestContext ctx, Connection conn ) {

		try {
			return ctx.getSettings().getMobileHostPort( appKeyProtId ).toString();
		} catch (MalformedURLException e) {
			Logger.error( "Cannot get idserverurl from mobile host port: " + e );
			Logger.error( e );
			return StringUtil.removeAnyPrefix(
					getServerBaseUrl(), new String[]{"https://", "http://"} );
		}
	}

	/**
	 * Returns the service name for the specified organization.
	 * 
	 * @return the name.
	 * @throws SecResultException
	 */
	protected String getServiceName( Long appKeyProtId, Connection conn )
			throws SecResultException {
		try {
			return getMobileAuthService().getSecSignIdServerName( appKeyProtId, conn );
		} catch (AuthSessionException e) {
			throw new SecResultException( "Cannot get the service name: " + e.getMessage(), HTTP_500_SERVER_ERROR, e );
		}

	}

	protected void updateDirectory( Long[] users )
			throws SecResultException {
		getDirectoryService().update( getUserOrgId(),
				users, false );
	}

	protected void refreshDirectory()
			throws SecResultException {
		getDirectoryService().refresh( getUserOrgId() );
	}

	protected void resetDirectory()
			throws SecResultException {
		getDirectoryService().reset( getUserOrgId() );
	}

	protected boolean hasUserType( Long userId, int appKeyProtectionId, Connection conn )
			throws ConfigException, SecResultException {

		return RequestContext.getInstance().getIdentityManager().hasType( userId, appKeyProtectionId );
	}

	protected UserRole addUserToGroup( Long personId, Long userGroupId, RequestContext ctx,
			Connection conn ) throws SQLException, ConfigException {
		UserRole role = new UserRole();
		role.setUserIdId( personId );
		role.setUserGroupId( userGroupId );
		try {
			new UserRoleDao( ctx, getIdentityProvider() ).saveBoFlagged( role, conn, role.isSingleKey() );
		} catch (ServiceException | LengthLimitException e) {
			throw new ConfigException( "Cannot add user " + personId + " to group " + userGroupId + ": " + e.getMessage(), e );
		}
		return role;
	}

	protected boolean sendTextMessage( String secsignId, RequestContext ctx, Connection conn ) {

		try {

			TextMessageService textmessageService = new TextMessageService( ctx, getIdentityProvider() );
			return textmessageService.send( secsignId, getUserOrgId(), conn );

		} catch (Exception e) {
			Logger.error( e );
			logMessage( e.getMessage() );
			return false;
		}
	}

	protected boolean sendSms( String[] numbers, RequestContext ctx, Connection conn ) {

		// Null or empty number lists return false without creating a service.
		if (numbers == null || numbers.length < 1) {
			return false;
		}

		try {
			TextMessageService smsService = new TextMessageService( ctx, getIdentityProvider() );
			return smsService.sendSms( numbers, false, getUserOrgId(), conn );

		} catch (Exception e) {
			Logger.error( e );
			logMessage( e.getMessage() );
			return false;
		}
	}

	protected Person getPerson( Long userId, RequestContext ctx, Connection conn )
			throws SQLException, ConfigException, SecResultException, SecSignerException {

		Logger.trace( "Get person table of userid '" + userId + "'" );

		UserId userIdEntry = getUserId( userId, false, ctx, conn );
		// The access check runs before the person record is loaded.
		checkAccess( userIdEntry );

		return new PersonDao( ctx, getIdentityProvider() )
				.getPersonWithContacts( conn, userIdEntry.getPersonId(), false );
	}

	/**
	 * Creates an {@link IdProfile} from the current request parameters and adds the names of all profile fields
	 * which are empty but not marked to be skipped to <code>data</code>.
	 * 
	 * @param data
	 *            receives the names of missing fields; may be {@code null}
	 */
	protected IdProfile createIdProfile( Collection<String> data ) {

		// With null, missing fields are still collected, but into a list nobody reads.
		if (data == null) {
			data = new ArrayList<String>();
		}

		IdProfile profile = new IdProfile();
		// The profile starts from its default values. Only parameters that are present change
		// fields below.
		profile.setPublicAndVerfiedDefaultValues();

		// For each field, a present but empty value is reported in data unless
		// "<name>_skipnullvalue" is "true". The value is still set, so an empty value clears the
		// field.
		if (hasParameter( "salutation" )) {
			String value = getFirstParamValue( "salutation" );
			if (StringUtil.isNullOrEmpty( value )
					&& !Boolean.parseBoolean( getFirstParamValue( "salutation_skipnullvalue" ) )) {
				data.add( "salutation" );
			}
			profile.setSalutation( value );
		}

		if (hasParameter( "title" )) {
			String value = getFirstParamValue( "title" );
			if (StringUtil.isNullOrEmpty( value )
					&& !Boolean.parseBoolean( getFirstParamValue( "title_skipnullvalue" ) )) {
				data.add( "title" );
			}
			profile.setTitle( value );
		}

		if (hasParameter( "nobilitytitle" )) {
			String value = getFirstParamValue( "nobilitytitle" );
			if (StringUtil.isNullOrEmpty( value )
					&& !Boolean.parseBoolean( getFirstParamValue( "nobilitytitle_skipnullvalue" ) )) {
				data.add( "nobilitytitle" );
			}
			profile.setNobilityTitle( value );
		}

		if (hasParameter( "firstname" )) {
			String value = getFirstParamValue( "firstname" );
			if (StringUtil.isNullOrEmpty( value )
					&& !Boolean.parseBoolean( getFirstParamValue( "firstname_skipnullvalue" ) )) {
				data.add( "firstname" );
			}
			profile.setFirstName( value );
		}

		if (hasParameter( "middlename" )) {
			String value = getFirstParamValue( "middlename" );
			if (StringUtil.isNullOrEmpty( value )
					&& !Boolean.parseBoolean( getFirstParamValue( "middlename_skipnullvalue" ) )) {
				data.add( "middlename" );
			}
			profile.setMiddleName( value );
		}

		if (hasParameter( "lastname" )) {
			String value = getFirstParamValue( "lastname" );
			if (StringUtil.isNullOrEmpty( value )
					&& !Boolean.parseBoolean( getFirstParamValue( "lastname_skipnullvalue" ) )) {
				data.add( "lastname" );
			}
			profile.setLastName( value );
		}

		if (hasParameter( "birthdate" )) {
			String value = getFirstParamValue( "birthdate" );
			// An empty birth date is reported and not parsed. A value that cannot be parsed is
			// logged and also reported, and then the date stays unset.
			if (StringUtil.isNullOrEmpty( value )
					&& !Boolean.parseBoolean( getFirstParamValue( "birthdate_skipnullvalue" ) )) {
				data.add( "birthdate" );
			}
			else {
				try {
					profile.setBirthDate(
							parseDate( value ) );
				} catch (ParseException e) {
					Logger.error( e );
					data.add( "birthdate" );
				}
			}
		}

		if (hasParameter( "birthplace" )) {
			String value = getFirstParamValue( "birthplace" );
			if (StringUtil.isNullOrEmpty( value )
					&& !Boolean.parseBoolean( getFirstParamValue( "birthplace_skipnullvalue" ) )) {
				data.add( "birthplace" );
			}
			profile.setBirthPlace( value );
		}

		if (hasParameter( "birthcountry" )) {
			String value = getFirstParamValue( "birthcountry" );
			if (StringUtil.isNullOrEmpty( value )
					&& !Boolean.parseBoolean( getFirstParamValue( "birthcountry_skipnullvalue" ) )) {
				data.add( "birthcountry" );
			}
			profile.setBirthCountry( value );
		}

		if (hasParameter( "nationality" )) {
			String value = getFirstParamValue( "nationality" );
			// Unlike most fields, nationality, email and the phone numbers are set only when they
			// are non-empty or the skip flag is set. A reported empty value leaves the default in
			// place.
			if (StringUtil.isNullOrEmpty( value )
					&& !Boolean.parseBoolean( getFirstParamValue( "nationality_skipnullvalue" ) )) {
				data.add( "nationality" );
			}
			else {
				profile.setNationality( value );
			}
		}

		if (hasParameter( "email" )) {
			String value = getFirstParamValue( "email" );
			if (StringUtil.isNullOrEmpty( value )
					&& !Boolean.parseBoolean( getFirstParamValue( "email_skipnullvalue" ) )) {
				// The name reported for "email" is "emailAddress", not the parameter name. Several
				// fields below also report a different name than the parameter.
				data.add( "emailAddress" );
			}
			else {
				profile.setEmailAddress( value );
			}
		}

		if (hasParameter( "language" )) {
			String value = getFirstParamValue( "language" );
			if (StringUtil.isNullOrEmpty( value )
					&& !Boolean.parseBoolean( getFirstParamValue( "language_skipnullvalue" ) )) {
				data.add( "language" );
			}
			profile.setLanguage( value );
		}

		// Either the plain parameter or the "trailing" one turns on phone handling. A number that
		// cannot be found is stored as "" only when the skip flag is set.
		if (hasParameter( "mobilephonenr" ) || hasParameter( "mobilephonenrtrailing" )) {

			CountryDialingInfo mobile = getPhoneNumber( "mobilephonenr" );
			if (mobile == null
					&& !Boolean.parseBoolean( getFirstParamValue( "mobilephonenr_skipnullvalue" ) )) {
				data.add( "mobilPhoneNr" );
			}
			else {
				profile.setMobilPhoneNr( mobile != null ? "+" + mobile.getSortKey() : "" );
			}
		}

		if (hasParameter( "landlinenr" ) || hasParameter( "landlinenrtrailing" )) {
			CountryDialingInfo landline = getPhoneNumber( "landlinenr" );
			if (landline == null
					&& !Boolean.parseBoolean( getFirstParamValue( "landlinenr_skipnullvalue" ) )) {
				data.add( "landlineNr" );
			}
			else {
				profile.setLandlineNr( landline != null ? "+" + landline.getSortKey() : "" );
			}
		}

		// The annotation is read without a hasParam check, and any non-null value is stored as
		// UTF-8 bytes.
		String annotation = getFirstParamValue( "annotation" );
		if (annotation != null) {
			profile.setAnnotation(
					annotation.getBytes( StandardCharsets.UTF_8 ) );
		}

		if (hasParameter( "position" )) {
			String value = getFirstParamValue( "position" );
			if (StringUtil.isNullOrEmpty( value )
					&& !Boolean.parseBoolean( getFirstParamValue( "position_skipnullvalue" ) )) {
				data.add( "position" );
			}
			profile.setPosition( value );
		}

		if (hasParameter( "department" )) {
			String value = getFirstParamValue( "department" );
			if (StringUtil.isNullOrEmpty( value )
					&& !Boolean.parseBoolean( getFirstParamValue( "department_skipnullvalue" ) )) {
				data.add( "department" );
			}
			profile.setDepartment( value );
		}

		if (hasParameter( "company" )) {
			String value = getFirstParamValue( "company" );
			if (StringUtil.isNullOrEmpty( value )
					&& !Boolean.parseBoolean( getFirstParamValue( "company_skipnullvalue" ) )) {
				data.add( "companyName" );
			}
			profile.setCompanyName( value );
		}

		if (hasParameter( "mailsalutation" )) {
			String value = getFirstParamValue( "mailsalutation" );
			if (StringUtil.isNullOrEmpty( value )
					&& !Boolean.parseBoolean( getFirstParamValue( "mailsalutation_skipnullvalue" ) )) {
				data.add( "mailsalutation" );
			}
			profile.setMailSalutation( value );
		}

		if (hasParameter( "co" )) {
			String value = getFirstParamValue( "co" );
			if (StringUtil.isNullOrEmpty( value )
					&& !Boolean.parseBoolean( getFirstParamValue( "co_skipnullvalue" ) )) {
				data.add( "co" );
			}
			profile.setCo( value );
		}

		if (hasParameter( "attraddition1" )) {
			String value = getFirstParamValue( "attraddition1" );
			if (StringUtil.isNullOrEmpty( value )
					&& !Boolean.parseBoolean( getFirstParamValue( "attraddition1_skipnullvalue" ) )) {
				data.add( "attraddition1" );
			}
			profile.setAttrAddition1( value );
		}

		if (hasParameter( "attraddition2" )) {
			String value = getFirstParamValue( "attraddition2" );
			if (StringUtil.isNullOrEmpty( value )
					&& !Boolean.parseBoolean( getFirstParamValue( "attraddition2_skipnullvalue" ) )) {
				data.add( "attraddition2" );
			}
			profile.setAttrAddition2( value );
		}

		if (hasParameter( "address1" )) {
			String value = getFirstParamValue( "address1" );
			if (StringUtil.isNullOrEmpty( value )
					&& !Boolean.parseBoolean( getFirstParamValue( "address1_skipnullvalue" ) )) {
				data.add( "address1" );
			}
			profile.setAddress1( value );
		}

		// "street" is used only when "address1" did not set a value. Both report a missing value
		// under the name "address1".
		if (profile.getAddress1() == null && hasParameter( "street" )) {
			String value = getFirstParamValue( "street" );
			if (StringUtil.isNullOrEmpty( value )
					&& !Boolean.parseBoolean( getFirstParamValue( "street_skipnullvalue" ) )) {
				data.add( "address1" );
			}
			profile.setAddress1( value );
		}

		if (hasParameter( "address2" )) {
			String value = getFirstParamValue( "address2" );
			if (StringUtil.isNullOrEmpty( value )
					&& !Boolean.parseBoolean( getFirstParamValue( "address2_skipnullvalue" ) )) {
				data.add( "address2" );
			}
			profile.setAddress2( value );
		}

		if (hasParameter( "city" )) {
			String value = getFirstParamValue( "city" );
			if (StringUtil.isNullOrEmpty( value )
					&& !Boolean.parseBoolean( getFirstParamValue( "city_skipnullvalue" ) )) {
				data.add( "city" );
			}
			profile.setCity( value );
		}

		if (hasParameter( "zip" )) {
			String value = getFirstParamValue( "zip" );
			if (StringUtil.isNullOrEmpty( value )
					&& !Boolean.parseBoolean( getFirstParamValue( "zip_skipnullvalue" ) )) {
				data.add( "zipCode" );
			}
			profile.setZipCode( value );
		}

		if (hasParameter( "state" )) {
			if (StringUtil.isNullOrEmpty( getFirstParamValue( "state" ) )
					&& !Boolean.parseBoolean( getFirstParamValue( "state_skipnullvalue" ) )) {
				data.add( "state" );
			}
			profile.setState( getFirstParamValue( "state" ) );
		}

		if (hasParameter( "country" )) {
			String value = getFirstParamValue( "country" );
			if (StringUtil.isNullOrEmpty( value )
					&& !Boolean.parseBoolean( getFirstParamValue( "country_skipnullvalue" ) )) {
				data.add( "country" );
			}
			profile.setCountry( value );
		}

		if (hasParameter( "upn" )) {
			String value = getFirstParamValue( "upn" );
			if (StringUtil.isNullOrEmpty( value )
					&& !Boolean.parseBoolean( getFirstParamValue( "upn_skipnullvalue" ) )) {
				data.add( "userprincipalname" );
			}
			profile.setUserPrincipalName( value );
		}

		if (hasParameter( "adguid" )) {
			String value = getFirstParamValue( "adguid" );
			if (StringUtil.isNullOrEmpty( value )
					&& !Boolean.parseBoolean( getFirstParamValue( "adguid_skipnullvalue" ) )) {
				data.add( "adobjectguid" );
			}
			profile.setAdObjectGUID( value );
		}

		if (hasParameter( "adsid" )) {
			String value = getFirstParamValue( "adsid" );
			if (StringUtil.isNullOrEmpty( value )
					&& !Boolean.parseBoolean( getFirstParamValue( "adsid_skipnullvalue" ) )) {
				data.add( "adobjectsid" );
			}
			profile.setAdObjectSid( value );
		}

		return profile;
	}

	/**
	 * Returns the profile data of the specified user.
	 * 
	 * @return the profile data
	 */
	protected IdProfile getIdProfile( String secsignId, boolean withDefaultValues, RequestContext ctx,
			Connection conn ) throws ConfigException, SecResultException {
		return ctx.getIdentityManager().getIdProfile( secsignId,
				getUserOrgId(), withDefaultValues );
	}

	/**
	 * Returns the profile data of the specified SecSign ID.
	 * 
	 * @return the profile data.
	 * @throws SecResultException
	 */
	protected IdProfile getIdProfile( SecSignID secsignIdObj, RequestContext ctx )
			throws SecResultException {
		return ctx.getIdentityManager().getIdProfile( secsignIdObj );
	}

	/**
	 * Returns the SecSign ID of the organization of this request.
	 * 
	 * @param secsignId
	 *            the SecSign ID.
	 * @param ctx
	 *            the context.
	 * @param conn
	 *            the database connection.
	 * @return the SecSign ID object.
	 */
	protected SecSignID getSecSignId( String secsignId, RequestContext ctx, Connection conn )
			throws SecResultException {

		// The default lookup passes true to the manager and uses the request's organisation.
		return getSecSignId( secsignId, true, ctx, conn );
	}

	/**
	 * Returns the SecSign ID of the organization of this request.
	 * 
	 * @param secsignId
	 *            the SecSign ID.
	 * @param returnEx
	 *            passed on to the SecSign ID manager.
	 * @return the SecSign ID object.
	 */
	protected SecSignID getSecSignId( String secsignId, boolean returnEx, RequestContext ctx, Connection conn )
			throws SecResultException {

		return getSecSignId( secsignId, getOrgIdOrDefault(), returnEx, ctx, conn );
	}

	/**
	 * Returns the SecSign ID of the specified organization.
	 * 
	 * @param secsignId
	 *            the SecSign ID.
	 * @param orgId
	 *            the organization ID.
	 * @param returnEx
	 *            passed on to the SecSign ID manager.
	 * @return the SecSign ID object.
	 */
	protected SecSignID getSecSignId( String secsignId, Long orgId, boolean returnEx,
			RequestContext ctx, Connection conn ) throws SecResultException {

		try {
			return new SecSignIdBL( ctx, getIdentityProvider() ).getSecSignIdForUsername( secsignId, orgId, returnEx, conn );
		} catch (SQLException | SecSignerException e) {
			throw new SecResultException( "Cannot load the SecSign ID '" + secsignId + "': " + e.getMessage(), HTTP_404_NOT_FOUND, e );
		}
	}

	/**
	 * Looks up the SecSign ID for the specified organization.
	 * 
	 * @param secsignId
	 *            the SecSign ID.
	 * @param orgId
	 *            the organization ID.
	 * @param returnEx
	 *            passed on to the SecSign ID manager.
	 * @return the SecSign ID object.
	 */
	protected SecSignID findSecSignId( String secsignId, Long orgId, boolean returnEx,
			RequestContext ctx, Connection conn ) throws SecResultException {

		try {
			return new SecSignIdBL( ctx, getIdentityProvider() ).findSecSignIdByUsernameOrPriorityCode( secsignId, orgId, returnEx, conn );
		} catch (AuthSessionException e) {
			throw new SecResultException( "Cannot find the SecSign ID '" + secsignId + "': " + e.getMessage(), HTTP_404_NOT_FOUND, e );
		}
	}

	/**
	 * Checks whether the specified SecSign ID exists. SecSign IDs on the block list are reported as existing.
	 * 
	 * @param secsignId
	 *            the SecSign ID.
	 * @return a map with "secsignid" and "exist"
	 * @throws SecResultException
	 *             if the username is not valid
	 */
	protected Map<String, Object> checkSecSignIdExists( String secsignId, RequestContext ctx,
			Connection conn ) throws SecResultException {

		try {
			getMobileAuthService().checkUserNameWithDefaultLength( secsignId, getSessionOrgId(), conn );
		} catch (AuthSessionException e) {
			// Error code 44 means the ID is on the block list. It is reported as existing so that
			// it cannot be taken again. Any other validation error becomes a 400.
			if (e.getErrorCode() == 44) {
				Logger.info( "The SecSign ID '" + secsignId
						+ "' is on the block list so we return exist=true, although it actually was deleted." );
				Map<String, Object> result = new HashMap<String, Object>();
				result.put( "secsignid", secsignId );
				result.put( "exist", Boolean.valueOf( true ) );
				return result;
			}
			else {
				Logger.error( e );
				throw new SecResultException( "The chosen username is not valid: " + e.getMessage(),
						HTTP_400_BAD_REQUEST );
			}
		}

		// After validation, false is passed so that a missing ID leads to "exist" = false.
		SecSignID secSignId =
				getSecSignId( secsignId, false, ctx, conn );

		Map<String, Object> result = new HashMap<String, Object>();
		result.put( "secsignid", secsignId );
		result.put( "exist", Boolean.valueOf( secSignId != null ) );

		return result;
	}

	/**
	 * Returns the restoration information for the specified SecSign ID without further checks.
	 * 
	 * @param secsignIdObj
	 *            the SecSign ID.
	 * @return the restoration information.
	 */
	protected Map<String, Object> getRestoreInfo( SecSignID secsignIdObj, RequestContext ctx, Connection conn ) {

		Logger.debug( "Get user restoration information of secsign id '" + secsignIdObj + "' without check" );
		Map<String, Object> result = new HashMap<String, Object>();
		result.put( "restorecode", null );
		result.put( "restoreurl", null );

		// Without a restore code, only null "restorecode" and "restoreurl" entries are returned,
		// and no QR code is built.
		if (secsignIdObj.getRestoreCode() == null) {
			Logger.debug( "Cannot get information about restoration because no restoration code is known for SecSign ID '"
					+ secsignIdObj.getUserName() + "'." );
			return result;
		}

		result.put( "restorecode", secsignIdObj.getRestoreCode() );
		result.put( "resetrestorecode", secsignIdObj.getEphemrlRestoreCode() );

		Map<String, Object> extension = createRestoreData( secsignIdObj.getUserName(), secsignIdObj.getRestoreCode(),
				secsignIdObj.getOrgId(), ctx, conn );
		result.putAll( extension );

		return result;
	}

	/**
	 * Returns the restoration URL and its QR code.
	 * 
	 * @param secSignId
	 *            the SecSign ID.
	 * @param restoreCode
	 *            the restoration code.
	 * @param idServerId
	 *            the organization ID which owns the SecSign ID.
	 * @return the information set
	 */
	private final Map<String, Object> createRestoreData( String secSignId, String restoreCode, Long idServerId,
			RequestContext ctx, Connection conn ) {

		String serverUrlAppKey = getIdServerUrl( idServerId, ctx, conn );
		String appKeyProtectionId = ctx.getSettings().getMobileAppIdentifier();

		// The URL has the form "<appId>://restore?secsignid=...&restorecode=...&idserverurl=...".
		// The values are appended as they are.
		StringBuilder url =
				new StringBuilder( appKeyProtectionId );
		url.append( "://restore?" );
		url.append( "secsignid=" ).append( secSignId );
		url.append( "&restorecode=" ).append( restoreCode );
		url.append( "&idserverurl=" ).append( serverUrlAppKey );

		Map<String, Object> extension = new HashMap<String, Object>();
		extension.put( "appid", appKeyProtectionId );
		extension.put( "idserverurl", serverUrlAppKey );
		extension.put( "restoreurl", url.toString() );

		long time = System.currentTimeMillis();
		BufferedImage image = QrCodeGenerator
				.createImage( url.toString() );

		// If the QR code fails, the URL entries are still returned but "qrcodebase64" is missing.
		if (image != null) {
			try {
				String base64Img = ImageUtils.toBase64( image );

				Logger.trace( "Generated and encoded QR code with dimension (" + image.getWidth()
						+ "x" + image.getHeight() + ") in "
						+ (System.currentTimeMillis() - time)
						+ "ms." );

				extension.put( "qrcodebase64", base64Img );
			} catch (Exception e) {
				Logger.error( e, "Could not convert restoration QR code to base64." );
			}
			Logger.trace( "Got user restoration information including QR code for SecSign ID '"
					+ secSignId + "'" );

		}
		else {
			Logger.error( "Could not generate restoration QR code" );
		}
		return extension;
	}


	protected Map<String, Object> createAppCreationData( String secSignId, String email,
			Long idServerId, RequestContext ctx, Connection conn )
			throws SecResultException {

		boolean newCreationAllowed = false;

		// A limit below 1 means no limit. Only when both limits are unset is the existence check
		// skipped, so the code can be created for an ID that already exists.
		if (ctx.getLicence().getLicenceUserLimit() < 1 && ctx.getLicence().getMaxSecSignIdLogins() < 1) {
			// no limits defined at all
			newCreationAllowed = true;
		}

		// When a limit is set, an existing or blocked ID leads to 409.
		if (!newCreationAllowed && MapHelper
				.isTrue( checkSecSignIdExists( secSignId, ctx, conn ), "exist" )) {

			throw new SecResultException(
					"User '" + secSignId
							+ "' already exist. Cannot get app creation qr code for an existing SecSignID.",
					409 );
		}

		try {
			getMobileAuthService().checkUserNameWithDefaultLength( secSignId, getSessionOrgId(), conn );
		} catch (AuthSessionException e) {
			Logger.error( e );
			throw new SecResultException( "Cannot create a QR code for user creation because the choosen username is not valid: "
					+ e.getMessage(), HTTP_400_BAD_REQUEST );
		}

		String serverUrlAppKey = getIdServerUrl( idServerId, ctx, conn );
		String appKeyProtectionId = ctx.getSettings().getMobileAppIdentifier();

		StringBuilder url =
				new StringBuilder( appKeyProtectionId );
		url.append( "://create?" );
		url.append( "secsignid=" ).append( secSignId );
		url.append( "&idserverurl=" ).append( serverUrlAppKey );
		// "&email=" is added only for a non-null email.
		if (email != null) {
			url.append( "&email=" ).append( email );
		}


		Map<String, Object> extension = new HashMap<String, Object>();
		extension.put( "appid", appKeyProtectionId );
		extension.put( "idserverurl", serverUrlAppKey );
		// This stores the StringBuilder itself, not a String, unlike the restore data.
		extension.put( "createurl", url );
		extension.put( "email", email );

		long time = System.currentTimeMillis();
		BufferedImage image = QrCodeGenerator
				.createImage( url.toString() );

		if (image != null) {
			try {
				String base64Img = ImageUtils.toBase64( image );

				Logger.trace( "Generated and encoded QR code with dimension (" + image.getWidth()
						+ "x" + image.getHeight() + ") in "
						+ (System.currentTimeMillis() - time)
						+ "ms." );

				extension.put( "qrcodebase64", base64Img );
			} catch (Exception e) {
				Logger.error( e, "Could not convert in-app creation QR code to base64." );
			}
			Logger.trace( "Got in-app creation QR code for SecSign ID '"
					+ secSignId + "'" );

		}
		else {
			Logger.error( "Could not generate in-app creation QR code" );
		}
		return extension;
	}

	protected UserId getUserId( Long userId, RequestContext ctx, Connection conn )
			throws SecResultException {

		return getUserId( userId, true, ctx, conn );
	}

	protected UserId getUserId( Long userId, boolean returnNulOnInexistent, RequestContext ctx,
			Connection conn ) throws SecResultException {

		try {
			UserId user = new UserIdService( ctx, getIdentityProvider() ).loadUserId( userId, false, conn );
			if (user == null && !returnNulOnInexistent) {
				throw notFound( "UserId", userId );
			}
			return user;
		} catch (SQLException | SecSignerException e) {
			throw internalError( "Cannot load the user " + userId, e );
		}
	}

	/**
	 * Returns the user group with the specified ID.
	 * 
	 * @param groupId
	 *            the group ID.
	 * @return the user group.
	 */
	protected UserGroup getUserGroup( Long groupId, RequestContext ctx, Connection conn )
			throws SQLException, ConfigException, SecResultException {

		try {
			return new UserGroupDao( ctx, getIdentityProvider() ).findByIdAndOrg( groupId, getUserOrgId(), conn );
		} catch (SecSignerException e) {
			throw new ConfigException( "Cannot load the user group " + groupId + ": " + e.getMessage(), e );
		}
	}

	/**
	 * Returns the result map of this request.
	 */
	public final Map<String, Object> getResultMap() {
		return result;
	}

	public TemplatePage createPage( RequestContext ctx,
			Connection conn ) {

		// Callers without a dashboard session, and public pages, always get the default page.
		if (session == null || !session.isDashboardSession()) {
			return HtmlPages.defaultPage( this, conn );
		}
		else if (this instanceof PublicPageRequest) {

			return HtmlPages.defaultPage( this, conn );
		}

		// A Redirect value in the result map is shown as a redirect page before any dashboard
		// page.
		Redirect redirect =
				findRedirect( result );
		if (null != redirect) {
			return new RedirectPage( this, redirect );

		}
		else {
			if (this instanceof StartPageRequest) {

				return new StartPage( this, conn );
			}
			else {

				// User types 13 and 22 get the limited dashboard.
				if (session.getSessionType() == 13
						|| session.getSessionType() == 22) {
					return new LimitedDashboardPage( this, conn );
				}
				else {
					return new DashboardPage( this, conn );
				}
			}
		}
	}


	protected boolean hasRedirect() {
		return findRedirect( result ) != null;
	}

	/**
	 * Formats a list of row elements using the pattern with the specified name.
	 * 
	 * @return the rows as a non-null string.
	 */
	protected StringBuilder renderList( List<Map<String, Object>> rows, String replacePatternID, boolean current ) {

		return ListRenderer.render(
				this, rows, replacePatternID, current );
	}

	protected StringBuilder renderItem( Map<String, Object> rows, String replacePatternID, boolean current ) {

		return ListRenderer.render(
				this, rows, replacePatternID, current );
	}

	/**
	 * Returns a string builder which represents this rest request by an html page.
	 * 
	 * @return the non-null html page string builder
	 */
	public StringBuilder createHtml() {
		// Requests without an HTML view answer with an empty page.
		return new StringBuilder();
	}

	/**
	 * Returns a string builder which represents the requested sub resource <code>resName1</code>.
	 * 
	 * @return the non-null html page string builder
	 */
	public StringBuilder createHtml( String resName1 ) {

		return createHtml();
	}

	/**
	 * Returns an optional HTML representation; {@code null} by default.
	 */
	public StringBuilder createPreHtml() {
		return null;
	}

	/**
	 * Returns whether this REST request is a "file" resource; {@code false} by default.
	 */
	public boolean isFile() {
		return false;
	}

	/**
	 * Returns all data values from <code>result</code> as replace values.
	 */
	protected Map<String, String> toReplaceValues( Map<String, Object> result ) {

		return addReplaceValues( (Map<String, String>) null, result );
	}

	/**
	 * Returns all data values from <code>result</code> as replace values and adds an empty value for each of
	 * <code>placeholders</code> which is not set yet.
	 */
	protected Map<String, String> toReplaceValues( Map<String, Object> result, String[] placeholders ) {
		Map<String, String> replaceValues = toReplaceValues( result );
		if (placeholders != null) {
			for (String placeholder : placeholders) {
				// Placeholders are wrapped in '%' unless they already start with it. For example,
				// "name" becomes "%name%". Values already set are kept. An empty placeholder
				// string makes charAt throw.
				if (placeholder.charAt( 0 ) != '%') {
					placeholder = "%" + placeholder + "%";
				}
				replaceValues.putIfAbsent( placeholder, "" );
			}
		}
		return replaceValues;
	}

	protected Map<String, String> addReplaceValues( Map<String, String> replaceValues,
			Map<String, Object> result ) {

		// Message 50012221 is used as the text for missing values.
		return addReplaceValues( replaceValues, result, translate( "50012221" ) );
	}


	protected Map<String, String> addReplaceValues( Map<String, String> replaceValues,
			Map<String, Object> result,
			String nullData ) {

		if (replaceValues == null) {
			replaceValues = new HashMap<String, String>();
		}
		if (CollectionUtils.isEmpty( result )) {
			return replaceValues;
		}

		// An "id" entry adds links to the detail view. For example, id 7 gives "<resource
		// path>/7".
		if (result.get( "id" ) != null) {
			String htmlDetailsURI = getResourcePath() + "/" + result.get( "id" );
			replaceValues.put( "%details_url%", htmlDetailsURI );
			replaceValues.put( "%itemresturl%", htmlDetailsURI );
		}

		return HtmlPages.toReplaceValues( replaceValues, result, nullData );
	}

	protected Map<String, Object> toMap( IdRange chipcardEntry, RequestContext ctx, Connection conn )
			throws SQLException, ConfigException, SecResultException {
		Map<String, Object> result = toMap( (BusinessObject) chipcardEntry );

		if (chipcardEntry.getToId() != null) {
			RemoteSigProvManager testAccountGeneration =
					new RemoteSigProvManager( ctx, getIdentityProvider() );
			RemoteSigProv remoteSigProvider;
			try {
				remoteSigProvider = testAccountGeneration
					.getByIdForOrg( chipcardEntry.getToId(), getUserOrgId(), conn );
			} catch (SecSignerException e) {
				throw new ConfigException( "Cannot load the remote signature provider " + chipcardEntry.getToId() + ": " + e.getMessage(), e );
			}
			result.put( "remotesigprovname", remoteSigProvider.getName() );
		}
		else {
			result.put( "remotesigprovname", null );
		}

		if (chipcardEntry.getFromId() != null) {
			result.put( "sigcertusername", getUserDisplayName( chipcardEntry.getFromId(), ctx, conn ) );

			SoftSignUnitDao softSignUnitMan = new SoftSignUnitDao( ctx, getIdentityProvider() );

			boolean isActive = true;
			boolean privKeyStoredInDB = true;
			// Seal configurations look only for mobile-client units. Otherwise null leaves that
			// filter open.
			Boolean isMobileClient = null;
			if (chipcardEntry instanceof SealConfig) {
				isMobileClient =
						Boolean.TRUE;
			}
			List<SoftSignUnit> softSignUnits;
			try {
				softSignUnits = softSignUnitMan
					.findSoftSignUnits( false,
							chipcardEntry.getFromId(), null, getUserOrgId(), isActive,
							privKeyStoredInDB, isMobileClient, conn );
			} catch (SecSignerException e) {
				throw new ConfigException( "Cannot load the sign units of user " + chipcardEntry.getFromId() + ": " + e.getMessage(), e );
			}

			if (CollectionUtils.size( softSignUnits ) > 0) {
				// When several units match, the first one is used.
				SoftSignUnit softSignUnit = softSignUnits.get( 0 );
				result.put( "signunitholdername", softSignUnit.getHolder() );
				result.put( "softsignunitid", softSignUnit.getId() );
			}
			else {
				result.put( "softsignunitid", null );
				result.put( "signunitholdername", null );
			}
		}
		else {
			result.put( "sigcertusername", null );
			// no user --> no SoftSignUnit
			result.put( "softsignunitid", null );
			result.put( "signunitholdername", null );
		}

		return result;
	}

	protected static Map<String, Object> addPrefix( String columnPrefix,
			Map<String, Object> columnMap ) {

		if (columnMap == null) {
			return columnMap;
		}
		// With a null or empty prefix, the same map is returned, not a copy.
		if (columnPrefix == null || columnPrefix.isEmpty()) {
			return columnMap;
		}

		HashMap<String, Object> result = new HashMap<String, Object>();
		columnMap.forEach(
				(name, value) -> {
					result.put( columnPrefix + name, value );
				} );

		return result;
	}

	/**
	 * Adds the list meta data (result count, list length, start index and sorting) to <code>replaceValues</code>.
	 */
	protected Map<String, String> addListMeta( Map<String, String> replaceValues,
			Map<String, Object> result ) {

		// An empty or null result map gets zero counts and the list length 150.
		if (CollectionUtils.isEmpty( result )) {
			replaceValues.put( "%meta%", String.valueOf( 0 ) );
			replaceValues.put( "%overallResultCount%", String.valueOf( 0 ) );
			replaceValues.put( "%resultListMaxLen%", String.valueOf( 150 ) );
			replaceValues.put( "%resultListStartIndex%", String.valueOf( 0 ) );
			return replaceValues;
		}
		replaceValues.put( "%asc%", String.valueOf( Boolean.parseBoolean( getFirstParamValue( "sortAsc" ) ) ) );
		replaceValues.put( "%sortByColumn%", getFirstParamValue( "sortByColumn" ) );

		if (result.get( "overallResultCount" ) != null) {
			replaceValues.put( "%meta%", String.valueOf( result.get( "overallResultCount" ) ) );
			replaceValues.put( "%overallResultCount%", String.valueOf( result.get( "overallResultCount" ) ) );
		}
		else {
			// Without "overallResultCount", "%meta%" falls back to the number of entries in the
			// map, while the overall count is 0.
			replaceValues.put( "%meta%", String.valueOf( result.size() ) );
			replaceValues.put( "%overallResultCount%", String.valueOf( 0 ) );
		}
		if (result.get( "resultListMaxLen" ) != null) {
			replaceValues.put( "%resultListMaxLen%", String.valueOf( result.get( "resultListMaxLen" ) ) );
		}
		else {
			replaceValues.put( "%resultListMaxLen%", String.valueOf( 150 ) );
		}
		if (result.get( "resultListStartIndex" ) != null) {
			replaceValues.put( "%resultListStartIndex%", String.valueOf( result.get( "resultListStartIndex" ) ) );
		}
		else {
			replaceValues.put( "%resultListStartIndex%", String.valueOf( 0 ) );
		}

		return replaceValues;
	}

	/**
	 * Returns the keys of <code>map</code>, sorted by the values of the column <code>sortByColumn</code> or, if that
	 * is {@code null}, in natural order.
	 * 
	 * @param sortByColumn
	 *            the optional column to sort by
	 * @return list of keys from <code>map</code>
	 */
	protected static List<String> sortedKeys( Map<String, Object> map, String sortByColumn ) {

		List<String> keys = new ArrayList<String>( map.keySet() );
		if (sortByColumn != null) {

			// The keys are sorted by the values in the given column. Without a column they are
			// sorted alphabetically.
			keys.sort(
					new ValueComparator(
							map, new String[]{sortByColumn} ) );

		}
		else {
			Collections.sort( keys );
		}

		return keys;
	}


	/**
	 * Returns a map with the attributes of a database object.
	 * 
	 * @param dbObject
	 *            the database object
	 * @return map with <code>dbObject</code>'s attributes
	 */
	public static Map<String, Object> toMap( BusinessObject dbObject ) {
		// By default meta data is included and dates are not reduced to seconds.
		return toMap( dbObject, dbObject.defAttributes(), false, true );
	}

	protected static Map<String, Object> toMap( BusinessObject dbObject, boolean withMeta ) {
		return toMap( dbObject, dbObject.defAttributes(), false, withMeta );
	}


	protected static Map<String, Object> toMap( BusinessObject dbObject,
			String[] alternativeAttributes,
			boolean dateOfSecondsOnly, boolean withMeta ) {

		Map<String, Object> result = BaseDao.toMapOf( dbObject, alternativeAttributes, false, true );
		if (dateOfSecondsOnly) {
			result.replaceAll( ( k, v ) -> v instanceof Date ? new Date( ((Date) v).getTime() / 1000 * 1000 ) : v );
		}
		return withMeta ? toBaseMap( result, dbObject ) : result;
	}

	/**
	 * Returns a map with the basic attributes of a database object:
	 * <ul>
	 * <li>id</li>
	 * <li>parentid</li>
	 * <li>childnr</li>
	 * <li>dotname</li>
	 * <li>name</li>
	 * <li>description</li>
	 * <li>datecreated and timecreated</li>
	 * </ul>
	 * 
	 * @param dbObject
	 *            database object or {@code null}
	 * @return created {@link Map}
	 */
	protected static Map<String, Object> toBaseMap( BusinessObject dbObject ) {

		return toBaseMap( (Map<String, Object>) null, dbObject );
	}

	/**
	 * Adds the basic attributes of <code>dbObject</code> to <code>result</code>.
	 * 
	 * @param result
	 *            the optional already filled map or {@code null}
	 * @param dbObject
	 *            the optional database object or {@code null}
	 * @return the filled map
	 */
	protected static Map<String, Object> toBaseMap( Map<String, Object> result, BusinessObject dbObject ) {

		if (result == null) {
			result = new HashMap<String, Object>();
		}
		if (dbObject == null) {
			return result;
		}

		result.put( "id", dbObject.getId() );
		result.put( "parentid", dbObject.getParentId() );
		result.put( "childnr", dbObject.getIndex() );
		result.put( "dotname", dbObject.getShortName() );
		// The name falls back to the alternative name, and then to null.
		if (dbObject.getName() != null) {
			result.put( "name", dbObject.getName() );
		}
		else if (dbObject.getAltLabel() != null) {
			result.put( "name", dbObject.getAltLabel() );
		}
		else {
			result.put( "name", null );
		}
		result.put( "description", dbObject.getDescription() );
		// The creation time is also given in milliseconds for clients that cannot parse dates.
		if (dbObject.getStartDate() != null) {
			result.put( "datecreated", dbObject.getStartDate() );
			result.put( "timecreated", dbObject.getStartDate().getTime() );
		}

		return result;
	}

	/**
	 * Returns the map with all REST interface relevant data for the specified {@link SecSignID}.
	 * 
	 * @param secsignId
	 *            user object.
	 * @return the map
	 */
	protected static Map<String, Object> toMap( SecSignID secsignId ) {

		Map<String, Object> result = toBaseMap( secsignId );
		// The user name replaces the numeric "id" and "name" from the base map.
		result.put( "id", secsignId.getUserName() );
		result.put( "name", secsignId.getUserName() );
		result.put( "useridid", secsignId.getUserIdId() );
		result.put( "lastfrozendate", secsignId.getLastFreezeDate() );
		result.put( "lastcanceldate", secsignId.getLastCancelDate() );
		result.put( "prioritycode", secsignId.getPriorityCode() );

		result.put( "istestaccount", secsignId.getIsTestAccount() );

		// A missing reset-password flag is reported as true.
		if (secsignId.getResetPassword() != null) {
			result.put( "resetpassword", secsignId.getResetPassword() );
		}
		else {
			result.put( "resetpassword", Boolean.TRUE );
		}
		result.put( "restorecode", secsignId.getRestoreCode() );
		result.put( "resetrestorecode", secsignId.getEphemrlRestoreCode() );

		result.put( "dltgraceperioddate",
				secsignId.getDltGracePeriodDate() );
		result.put( "dltgraceperioddura", secsignId.getDltGracePeriodDuration() );

		return result;

	}

	/**
	 * Returns the map with all REST interface relevant data for the specified {@link SignUpItem}.
	 * 
	 * @param item
	 *            sign-up form item object.
	 * @return the map
	 */
	protected static Map<String, Object> toMap( SignUpItem item ) {

		Map<String, Object> result = toMap( (BusinessObject) item );
		result.put( "presetValue", item.getPresetValue() );
		result.put( "immutable", item.getImmutable() );
		return result;
	}

	/**
	 * Adds the basic data of an {@link AuthSession} to a result map.
	 * 
	 * @param result
	 *            the target map (if {@code null} a new map will be created).
	 * @param session
	 *            the authentication session.
	 * @return the filled result map
	 */
	protected static Map<String, Object> addAuthSession( Map<String, Object> result, AuthSession session ) {
		return addAuthSession( result, session, false );
	}

	/**
	 * Adds the data of an {@link AuthSession} to a result map.
	 * 
	 * @param result
	 *            the target map (if {@code null} a new map will be created).
	 * @param session
	 *            the authentication session.
	 * @param fullData
	 *            {@code true}: Include also the timing data and the auth state.<br>
	 *            {@code false}: Include only basic data.
	 * @return the filled result map
	 */
	protected static Map<String, Object> addAuthSession( Map<String, Object> result,
			AuthSession session, boolean fullData ) {

		if (result == null) {
			result = new HashMap<String, Object>();
		}
		if (session == null) {
			return result;
		}

		result.put( "secsignid", session.getSecSignId() );
		result.put( "servicename", session.getServiceName() );
		result.put( "serviceaddress", session.getServiceAddress() );
		result.put( "authsessionid", session.getId() );

		// The icon is sent only for sessions without transaction data.
		if (!session.hasTransactionData()
				&& session.hasIcon()) {

			String iconData = null;
			byte[] iconBytes =
					session.getIconData();
			if (iconBytes != null) {

				byte[] encoded = Base64Codec.encode( iconBytes, false );
				iconData = new String( encoded,
						StandardCharsets.UTF_8 );
			}

			result.put( "authsessionicondata", iconData );
		}

		// In the full view, the creation date and the expiration date must both be non-null,
		// because getTime is called on them.
		if (fullData) {

			result.put( "creationdate", session.getCreationDate() );
			result.put( "creationtime", session.getCreationDate().getTime() );
			result.put( "authenticationdate", session.getAuthenticationDate() );
			result.put( "expirationdate", session.getExpirationDate() );
			result.put( "expirationtime", session.getExpirationDate().getTime() );
			result.put( "authsessionstate",
					(long) session.getState() );
			result.put( "statename", AuthSessionStateNames
					.getSessionStateName( session.getState() ) );
			result.put( "loginotp", session.getLoginOtp() );
			if (session.getMobileDeviceAddress() != null) {
				result.put( "mobiledeviceaddress", session.getMobileDeviceAddress().getHostAddress() );
			}
			else {
				result.put( "mobiledeviceaddress", null );
			}
			if (session.getBrowserAddress() != null) {
				result.put( "authsessionbrowseraddress",
						session.getBrowserAddress().getHostAddress() );
			}
			else {
				result.put( "authsessionbrowseraddress", null );
			}
			if (session.getUserAgent() != null) {
				result.put( "authsessionuseragent", session.getUserAgent() );
				String browserName = UserAgents.getBrowserName( session.getUserAgent() );
				// If the browser name is "unknown", the full user agent is shown instead.
				if (browserName.equals( "unknown" )) {
					// unknown browser --> complete string
					browserName = session.getUserAgent();
				}
				result.put( "authsessionbrowsername", browserName );
			}
			else {
				result.put( "authsessionuseragent", null );
				result.put( "authsessionbrowsername", null );
			}

			// transaction title, description and data
			TransactionData trDataObj =
					session.getTransaction();
			if (trDataObj != null) {
				result.put( "transactiontitle", trDataObj.getTitle() );
				result.put( "transactiondescription", trDataObj.getDescription() );

				List<String[]> tags = trDataObj.getData();
				if (tags != null) {
					StringBuilder tagsMerged = new StringBuilder();
					for (String[] tag : tags) {
						// Each tag is joined with ": " and ends with a newline. For example,
						// {"Amount","10"} gives "Amount: 10\n".
						tagsMerged.append( StringUtil.joinArray( tag, ": " ) ).append( '\n' );
					}
					result.put( "transactiondata", tagsMerged.toString() );
				}
				else {
					result.put( "transactiondata", null );
				}
			}
			else {
				result.put( "transactiontitle", null );
				result.put( "transactiondescription", null );
				result.put( "transactiondata", null );
			}
			result.put( "hastransactiondata", session.hasTransactionData() );

			result.put( "authsessiontype", session.getAuthSessionType() );

			// additional information tags
			if (session.getInfoTags() != null
					&& !session.getInfoTags().isEmpty()) {
				StringBuilder tagsMerged = new StringBuilder();
				for (int i = 0; i < session.getInfoTags().size(); i++) {
					if (i != 0) {
						tagsMerged.append( '\n' );
					}
					tagsMerged.append( session.getInfoTags().get( i ) );
				}
				result.put( "authsessioninfotags", tagsMerged.toString() );
			}
		}

		return result;
	}

	protected Map<String, Object> toMap( Person userPersonData, Long orgId,
			Connection conn ) {
		Map<String, Object> result = toBaseMap( userPersonData );
		// "useridid" is filled with the organisation ID passed in, not a user ID.
		result.put( "useridid", orgId );
		if (null != userPersonData) {
			result.put( "personid", userPersonData.getId() );
			result.put( "firstname", userPersonData.getFirstName() );
			result.put( "lastname", userPersonData.getLastName() );
			result.put( "email", userPersonData.getEmail() );
			result.put( "nationality", userPersonData.getNationality() );
			result.put( "birthfamilyname", userPersonData.getBirthFamilyName() );
			result.put( "birthdate", userPersonData.getBirthDate() );
			result.put( "birthplace", userPersonData.getBirthPlace() );
			result.put( "orgname", userPersonData.getOrganizationName() );
			result.put( "orgunit", userPersonData.getOrganizationUnit() );

			boolean shippingaddress = false;
			Contact[] contacts = userPersonData.getContacts();
			List<Map<String, Object>> contactsList = new ArrayList<Map<String, Object>>();

			if (contacts != null) {
				for (Contact c : contacts) {
					Map<String, Object> contactMap =
							toMap( c, conn );
					contactsList.add( contactMap );
					if (ContactType.TYPE_2.equals(
							c.getContactTypeId() )) {
						shippingaddress = true;
					}
				}
			}
			result.put( "contact", contactsList );
			result.put( "shippingaddress", shippingaddress );
		}

		return result;
	}

	protected Map<String, Object> toMap( Contact contact, Connection conn ) {
		Map<String, Object> result = toBaseMap( contact );

		result.put( "id", contact.getId() );
		result.put( "contactid", contact.getId() );
		result.put( "personid", contact.getPersonId() );
		result.put( "contacttype", contact.getContactTypeId() );
		result.put( "telephone", contact.getTelNr() );
		result.put( "co", contact.getCo() );
		result.put( "address1", contact.getAddress1() );
		result.put( "address2", contact.getAddress2() );
		result.put( "zip", contact.getZipCode() );
		result.put( "city", contact.getCity() );
		result.put( "state", contact.getState() );
		result.put( "countryid", contact.getCountryId() );
		// The country code and name are looked up by ID. A failed lookup leaves "country" and
		// "countryname" unset.
		if (conn != null && contact.getCountryId() != null) {
			// fill country based on country ID
			CountryBl countryMan = new CountryBl( RequestContext.getInstance(), getIdentityProvider() );
			try {
				Country country = countryMan.getById( contact.getCountryId(), conn );
				result.put( "country", country.getCode() );
				result.put( "countryname", country.getName() );
			} catch (Exception e) {
				Logger.error( e );
			}
		}
		else {
			result.put( "country", null );
			result.put( "countryname", null );
		}

		return result;
	}

	/**
	 * Returns the map with all REST interface relevant data for the specified {@link MobileDevice}.
	 * 
	 * @param device
	 *            mobile device entity.
	 * @return the map
	 */
	protected Map<String, Object> toMap( MobileDevice device ) {

		Map<String, Object> result = toMap( (BusinessObject) device );
		result.put( "devicetype", MobileDeviceType.deviceTypeName( device.getMobileDeviceTypeId().intValue() ) );
		if (device.getAuthTokenUpdateDate() != null) {
			result.put( "tokenupdatetime", device.getAuthTokenUpdateDate().getTime() );
		}
		else {
			result.put( "tokenupdatetime", null );
		}
		if (device.getDeviceToken() != null) {
			result.put( "devicetokenhex", HexUtil.toHex( device.getDeviceToken().getBytes() ) );
		}
		else {
			result.put( "devicetokenhex", null );
		}
		putActive( device.getActive(), result );

		return result;
	}

	/**
	 * Returns the map with all REST interface relevant data for the specified {@link SecSignIDUse}.
	 * 
	 * @param use
	 *            the use object.
	 * @return the map
	 */
	protected static Map<String, Object> toMap( SecSignIDUse use ) {
		Map<String, Object> result = toBaseMap( use );
		result.put( "usetypeid", use.getSecSignIDUseTypeId() );
		result.put( "servicetype", use.getServiceType() );
		result.put( "serviceaddr", use.getServiceStatedAddr() );
		result.put( "useragent", use.getBrowserUserAgent() );

		return result;
	}

	/**
	 * Returns the map with all REST interface relevant data for the specified {@link Pin}.
	 * 
	 * @param item
	 *            PIN object.
	 * @return the map
	 */
	protected static Map<String, Object> toMap( Pin item ) {

		Map<String, Object> result = toBaseMap( item );
		result.put( "useridid", item.getUserIdId() );
		result.put( "name", item.getExtAccountName() );
		// PIN accounts are always reported with type 4.
		result.put( "type", 4L );
		return result;
	}

	/**
	 * Returns the map with all REST interface relevant data for the specified {@link SoftSignUnit}.
	 * 
	 * @param unit
	 *            SoftSignUnit object.
	 * @param inCSV
	 *            {@code true} to leave out the encoded certificate.
	 * @return the map with all REST interface relevant data.
	 */
	protected Map<String, Object> toMap( SoftSignUnit unit, boolean inCSV ) {


		Map<String, Object> result = toMap( unit );
		// A missing activation time is set as an explicit null entry.
		if (unit.getActivationDate() == null) {
			result.put( "activationdatetime", null );
		}

		putActive( unit.getActive(), result );

		if (unit.getCert() != null) {
			try {
				X509Cert signerCert = new X509Cert(
						unit.getCert() );
				// If the certificate cannot be parsed, it is only logged, and the certificate keys
				// are left out.
				addCertificateData( signerCert, inCSV, result );
			} catch (Exception e) {
				Logger.error( e, "Cannot parse certificate of signunit '"
						+ unit.getId() + "' of holder '" + unit.getHolder()
						+ "': " + e.getMessage() );
			}
		}

		// only tell whether a private key is stored, never the key itself
		result.put( "privkeyindb", unit.getKey() != null );

		return result;
	}


	/**
	 * Converts the {@link CertProfile} with extended key usages into a map.
	 * 
	 * @param certProfile
	 *            the certificate profile entry
	 * @return {@link Map}
	 */
	protected Map<String, Object> toMap( CertProfile certProfile,
			List<CrtProfExtKeyUsg> crtProfExtKeyUsg ) {

		Map<String, Object> result = toMap( (BusinessObject) certProfile );

		putActive( certProfile.getActive(), result );

		// The usage flags are written only when the list has entries; otherwise the "eku_" keys
		// are missing rather than false.
		if (null != crtProfExtKeyUsg && !crtProfExtKeyUsg.isEmpty()) {
			boolean ekuOcspSigning = false;
			boolean ekuTimeStampingSigning = false;
			boolean ekuTrustedListSigning = false;
			boolean ekuTlsServerAuth = false;
			boolean ekuTlsClientAuth = false;
			boolean ekuEmailProtection = false;
			boolean ekuIpSecEndpoint = false;
			boolean ekuMsSmartCardLogon = false;
			boolean ekuCodeSigning = false;
			boolean ekuSignKdcResp = false;

			for (CrtProfExtKeyUsg usg : crtProfExtKeyUsg) {

				// checks the OIDs and tracks what types where found.
				if (ObjectIdentifier.fromDer( ObjectIdentifier.OID_1_3_6_1_5_5_7_3_9 ).toDotString()
						.equals( usg.getOid() )) {
					ekuOcspSigning = true;
				}
				else if (ObjectIdentifier.fromDer( ObjectIdentifier.OID_1_3_6_1_5_5_7_3_8 ).toDotString()
						.equals( usg.getOid() )) {
					ekuTimeStampingSigning = true;
				}
				else if (ObjectIdentifier.fromDer( ObjectIdentifier.OID_0_4_0_2231_3_0 ).toDotString()
						.equals( usg.getOid() )) {
					ekuTrustedListSigning = true;
				}
				else if (ObjectIdentifier.fromDer( ObjectIdentifier.OID_1_3_6_1_5_5_7_3_2 ).toDotString()
						.equals( usg.getOid() )) {
					ekuTlsClientAuth = true;
				}
				else if (ObjectIdentifier.fromDer( ObjectIdentifier.OID_1_3_6_1_5_5_7_3_1 ).toDotString()
						.equals( usg.getOid() )) {
					ekuTlsServerAuth = true;
				}
				else if (ObjectIdentifier.fromDer( ObjectIdentifier.OID_1_3_6_1_5_5_7_3_4 ).toDotString()
						.equals( usg.getOid() )) {
					ekuEmailProtection = true;
				}
				else if (ObjectIdentifier.fromDer( ObjectIdentifier.OID_1_3_6_1_5_5_7_3_17 ).toDotString()
						.equals( usg.getOid() )) {
					ekuIpSecEndpoint = true;
				}
				else if (ObjectIdentifier.fromDer( ObjectIdentifier.OID_1_3_6_1_4_1_311_20_2_2 ).toDotString()
						.equals( usg.getOid() )) {
					ekuMsSmartCardLogon = true;
				}
				else if (ObjectIdentifier.fromDer( ObjectIdentifier.OID_1_3_6_1_5_5_7_3_3 ).toDotString()
						.equals( usg.getOid() )) {
					ekuCodeSigning = true;
				}
				else if (ObjectIdentifier.fromDer( ObjectIdentifier.OID_1_3_6_1_5_2_3_5 ).toDotString()
						.equals( usg.getOid() )) {
					ekuSignKdcResp = true;
				}
			}

			result.put( "eku_ocspsign", ekuOcspSigning );
			result.put( "eku_timestampsign", ekuTimeStampingSigning );
			result.put( "eku_trustedlistsign", ekuTrustedListSigning );
			result.put( "eku_tlsserverauth", ekuTlsServerAuth );
			result.put( "eku_tlsclientauth", ekuTlsClientAuth );
			result.put( "eku_emailprot", ekuEmailProtection );
			result.put( "eku_ike", ekuIpSecEndpoint );
			result.put( "eku_ms_smartcard_logon", ekuMsSmartCardLogon );
			result.put( "eku_code_signing", ekuCodeSigning );
			result.put( "eku_sign_kdc_resp", ekuSignKdcResp );
		}
		result.put( "isdefaultprofile", certProfile.isDefaultProfile() );
		return result;
	}

	protected static Map<String, Object> toMap( SmartCrdCertProf crdCrtProf ) {

		return toMap( (BusinessObject) crdCrtProf );
	}


	/**
	 * Converts a {@link SmartcardProfile} entity into a map.
	 * 
	 * @param smartcardProfile
	 *            the smartcard entry
	 * @return the map with parsed result.
	 */
	protected Map<String, Object> toMap( SmartcardProfile smartcardProfile ) {
		Map<String, Object> result = toMap( (BusinessObject) smartcardProfile );

		putActive( smartcardProfile.getActive(), result );

		return result;
	}

	/**
	 * Returns the ID, name and file name of the PIN letter or {@code null} values.
	 */
	protected static Map<String, Object> toMap( RegAuthPinLetter pinlets ) {

		Map<String, Object> result = new HashMap<String, Object>();

		if (pinlets == null) {
			result.put( "regauthpinletterid", null );
			result.put( "regauthpinlettername", null );
			result.put( "regauthpinletterfilename", null );
		}
		else {

			result.put( "regauthpinletterid", pinlets.getId() );
			result.put( "regauthpinlettername", pinlets.getName() );
			result.put( "regauthpinletterfilename", pinlets.getFileName() );
		}

		return result;
	}

	/**
	 * Converts a {@link RemoteSigProv} entity into a map.
	 * 
	 * @param remoteSigProvider
	 *            the remote signature provider entity to be converted to a REST map.
	 * @param ctx
	 *            the current context.
	 * @return the map
	 * @throws SecResultException
	 *             if the conversion fails
	 */
	protected Map<String, Object> toMap( RemoteSigProv remoteSigProvider, RequestContext ctx )
			throws SecResultException {

		Map<String, Object> result = toMap( (BusinessObject) remoteSigProvider );
		// passwords and secrets stay on the server
		result.keySet().removeIf( k -> k.toLowerCase().endsWith( "pwd" ) || k.toLowerCase().endsWith( "secret" ) );
		putActive( remoteSigProvider.getActive(), result );

		return result;
	}

	/**
	 * Converts a {@link UserCertificate} entity into a map.
	 * 
	 * @param cert
	 *            the user certificate entry to be converted
	 * @param suppressCert
	 *            {@code true} to leave out the certificate in encoded and PEM format
	 * @return the entity as map
	 * @throws SecResultException
	 *             if the X509 certificate cannot be parsed
	 */
	protected static Map<String, Object> toMap( UserCertificate cert, boolean suppressCert )
			throws SecResultException {

		Map<String, Object> result = toMap( cert );

		// The certificate hash replaces the numeric ID.
		result.put( "id", cert.getHashCertificate() );
		result.put( "softsignunitid", cert.getSoftSignUnitId() );

		byte[] certBytes = cert.getCertificate();
		X509Cert parsedCert;
		try {
			parsedCert = new X509Cert( certBytes );
		} catch (Exception e) {
			Logger.error( e );
			throw new SecResultException( "Cannot parse the user certificate to render for the dashboard: "
					+ e.getMessage(), e );
		}

		parsedCert.setRevocationDate( cert.getRevocationDate() );

		addCertificateData( parsedCert, suppressCert, result );

		// A source ID of 2 marks a smart card certificate.
		result.put( "issmartcard", Long.valueOf( 2 )
				.equals( cert.getUserCertSourceId() ) );

		return result;
	}

	/**
	 * Appends the certificate parts from <code>parsedCert</code> to <code>result</code>.
	 * 
	 * @param parsedCert
	 *            the parsed certificate
	 * @param suppressCert
	 *            {@code true} to leave out the certificate in encoded and PEM format
	 * @param result
	 *            the result map
	 */
	private static void addCertificateData( X509Cert parsedCert, boolean suppressCert, Map<String, Object> result ) {

		if (parsedCert == null) {
			return;
		}

		// The serial number is given in hex. For example, 255 gives "ff".
		result.put( "certserialnumber", parsedCert.getSerialNumber().toString( 16 ) );
		if (parsedCert.getSubject() != null) {
			result.put( "certsubject", parsedCert.getSubject().toDisplayString() );
		}
		else {
			result.put( "certsubject", null );
		}
		if (parsedCert.getIssuer() != null) {
			result.put( "certissuer", parsedCert.getIssuer().toDisplayString() );
		}
		else {
			result.put( "certissuer", null );
		}
		result.put( "certvalidnotbefore", parsedCert.getNotBefore() );
		result.put( "certvalidnotafter", parsedCert.getNotAfter() );

		Date revocationDate = parsedCert.getRevocationDate();
		result.put( "certrevocationdate", revocationDate );
		// A certificate missing either validity date is treated as expired and invalid.
		if (parsedCert.getNotAfter() != null
				&& parsedCert.getNotBefore() != null) {

			// a revocation date in the future does not revoke the certificate yet
			Date now = new Date();
			boolean revoked = false;

			// A revocation date in the future does not revoke the certificate yet.
			if (revocationDate != null
					&& now.after( revocationDate )) {
				revoked = true;
			}

			boolean validz = false;
			boolean expirz = false;

			expirz = (now.compareTo( parsedCert.getNotAfter() ) > 0);
			// A certificate is valid only when it is not revoked, is not past its end date, and
			// its start date has passed.
			validz = (!revoked && parsedCert.getNotAfter().after( now )
					&& parsedCert.getNotBefore().before( now ));

			result.put( "certexpired", expirz );
			result.put( "isvalid", validz );
		}
		else {
			result.put( "certexpired", Boolean.TRUE );
			result.put( "isvalid", Boolean.FALSE );
		}

		if (suppressCert != true) {
			try {
				byte[] cert = parsedCert.getEncoded();
				result.put( "certificate", cert );
				result.put( "certstring", parsedCert.toString() );
				result.put( "pemcert", PemUtils.encodePem( cert ) );
			} catch (Exception e) {
				Logger.error( e );
				result.put( "certificate", null );
				// On an encoding error, the error text is put in place of the PEM value.
				result.put( "pemcert", e.getMessage() );
			}

		}

	}

	/**
	 * Writes the attribute {@code "active"} as 1 or 0 and the matching status text to <code>result</code>.
	 * 
	 * @param value
	 *            the active flag
	 * @param result
	 *            the target map
	 * @return {@code true} if the value is true
	 */
	protected boolean putActive( Boolean value, Map<String, Object> result ) {
		return putActive( value, "active", result );
	}

	/**
	 * Writes the attribute <code>attrName</code> as 1 or 0 and the matching status text to <code>result</code>.
	 * 
	 * @param value
	 *            the active flag
	 * @param result
	 *            the target map
	 * @return {@code true} if the value is true
	 */
	protected boolean putActive( Boolean value, String attrName, Map<String, Object> result ) {

		// Null counts as inactive. Messages 50010793 and 50011168 give the status texts for active
		// and inactive.
		boolean active = SoapUtils.isTrue( value );

		if (active) {
			result.put( attrName, 1L );
			result.put( "statustext", translate( "50010793" ) );
		}
		else {
			result.put( attrName, 0L );
			result.put( "statustext", translate( "50011168" ) );
		}

		return active;
	}

	/**
	 * Returns the map for a user group including its data processes, data items, number of members and number of
	 * external user groups.
	 * 
	 * @param group
	 *            a group
	 * @param groupExLeafCountMan
	 *            used to get the members of the group or {@code null}
	 * @param idcMgr
	 *            used to get the external user groups or {@code null}
	 * @param conn
	 *            the active DB connection or {@code null}
	 * @return the non-null map
	 * @throws SQLException
	 *             if a database error occurs
	 * @throws ConfigException
	 */
	protected static Map<String, Object> toMap( UserGroup group,
			UserGroupDao groupExLeafCountMan,
			ExtUserGroupService idcMgr,
			Connection conn ) throws SQLException, ConfigException {

		Map<String, Object> result = toBaseMap( group );

		Map<DataProcess, ProcessAccess> rights = group.getDataProcesses();
		Map<String, Object> rightMap = new HashMap<String, Object>();
		if (rights != null) {
			rights.forEach(
					(DataProcess p, ProcessAccess access) -> {
						Map<String, Object> content = toBaseMap( p );
						content.put( "includechildren", access.getIncludeChildren() );
						rightMap.put( p.getId()
								.toString(), content );
					} );
		}
		result.put( "dataprocess", rightMap );

		Map<DataItem, ?> items = group.getDataItems();
		Map<String, Object> itemMap = new HashMap<String, Object>();
		if (items != null) {
			for (DataItem item : items.keySet()) {
				Map<String, Object> content = toBaseMap( item );
				itemMap.put( item.getId()
						.toString(), content );
			}
		}
		result.put( "dataitem", itemMap );

		if (groupExLeafCountMan != null) {
			Long[] leafs = groupExLeafCountMan.findUserIdValues( group.getId(), conn );
			// A null ID list counts as zero members, and so does a null manager.
			long leafCount = leafs != null ? (long) leafs.length : 0;
			result.put( "nummembers", Long.valueOf( leafCount ) );
		}
		else {
			result.put( "nummembers", Long.valueOf( 0 ) );
		}

		if (idcMgr != null) {
			ExtUserGroup linkedGroups = new ExtUserGroup();
			linkedGroups.setUserGroupId( group.getId() );
			List<?> idcs = idcMgr.findByExample( linkedGroups, conn );
			long idcsCount = idcs != null ? (long) idcs.size() : 0;
			result.put( "numextusergroups", Long.valueOf( idcsCount ) );
		}
		else {
			result.put( "numextusergroups", Long.valueOf( 0 ) );
		}

		return result;

	}

	protected static Map<String, Object> toMap( GenericUserGroup group,
			Connection conn ) {

		Map<String, Object> result = new HashMap<String, Object>();
		result.put( "id", group.getId() );
		result.put( "name", group.getName() );
		result.put( "genusergroupname", group.getName() );
		result.put( "genusergrouptypeid", group.getTypeId() );
		result.put( "genusergrouptypename", GenUserGroupTypeService.typeName( group.getTypeId()
				.intValue() ) );

		BusinessObject genUsGrRefGroup = null;
		try {
			if (group.isTypeOne()) {
				genUsGrRefGroup = new UserGroupDao( RequestContext.getInstance(), null ).getById( group.getReferenceId(), conn );
			}
			else if (group.isTypeTwo()) {
				genUsGrRefGroup = new ExtUserGroupService( RequestContext.getInstance(), null ).getById( group.getReferenceId(), conn );
			}
		} catch (Exception e) {
			Logger.error( "Could not get the referenced local or external usergroup for the generic group "
					+ group.getId() + ": " + e.getMessage() );
			Logger.error( e );
		}

		result.put( "referenceid", group.getReferenceId() );
		if (genUsGrRefGroup == null) {
			result.put( "referencename", null );
		}
		else {
			result.put( "referencename", genUsGrRefGroup.getName() );
		}

		return result;
	}

	protected static Map<String, Object> toMap( GroupTemplate template ) {

		Map<String, Object> result = toBaseMap( template );

		if (template != null) {
			result.put( "numofgroups", Long.valueOf( template.getGenericUserGroupIdsList()
					.size() ) );
			result.put( "groupids",
					String.join( ",", template.getGenericUserGroupIdsList()
							.stream().map( Object::toString )
							.collect( Collectors.toList() ) ) );
			result.put( "groupnames",
					String.join( ",", template.getGenericUserGroups()
							.stream().map( BusinessObject::getName )
							.collect( Collectors.toList() ) ) );
		}

		return result;
	}

	/**
	 * Returns a user status map.
	 * 
	 * @param orig
	 *            the user status
	 * @param writeEmptyFields
	 *            {@code true} to add the profiles of the users who changed and confirmed the status
	 * @return the user status map
	 */
	protected Map<String, Object> toMap( UserStatus orig,
			RequestContext ctx, Connection conn, boolean writeEmptyFields ) {

		return toMap( orig, ctx, conn, writeEmptyFields, null );
	}

	/**
	 * Returns a user status map.
	 * 
	 * @param orig
	 *            the user status
	 * @param writeEmptyFields
	 *            {@code true} to add the profiles of the users who changed and confirmed the status
	 * @param userIdsMap
	 *            the optional cache of already loaded users
	 * @return the user status map
	 */
	protected Map<String, Object> toMap( UserStatus orig,
			RequestContext ctx, Connection conn, boolean writeEmptyFields,
			Map<Long, BusinessObject> userIdsMap ) {

		Map<String, Object> result = new HashMap<String, Object>();

		Long statusTypeId = orig.getUserStatusTypeId();

		result.put( "useridid", orig.getUserIdId() );
		result.put( "statustypeid", statusTypeId );
		result.put( "statuschangedescr", orig.getStatusDescription() );
		result.put( "statuschangedate", orig.getStatusChangeDate() );
		result.put( "statuschangedby", orig.getModifiedBy() );
		result.put( "statuschangedbyuseridid", orig.getModifiedBy() );
		result.put( "statusconfirmedby", orig.getConfirmedBy() );
		result.put( "statusconfirmedbyuseridid", orig.getConfirmedBy() );

		String statusDescr = null;
		if (statusTypeId != null) {
			statusDescr = UserStatus.getUserStatusAsString( statusTypeId
					.intValue() );
		}
		result.put( "statustext", statusDescr );

		// The flag adds the profile and name entries of the users who changed and confirmed the
		// status, under the prefixes "changedby" and "confirmedby".
		if (writeEmptyFields) {

			Map<String, Object> userPatternParts = resolveUserIds(
					new Long[]{
							orig.getModifiedBy(), orig.getConfirmedBy()},
					new String[]{
							"changedby", "confirmedby"},
					"status", userIdsMap, ctx, conn );
			result.putAll( userPatternParts );
		}

		return result;
	}


	/**
	 * Converts a {@link ExtLdapDir} into a map.
	 * 
	 * @param ldap
	 *            the LDAP directory
	 * @return the map
	 */
	protected Map<String, Object> toMap( ExtLdapDir ldap ) {

		Map<String, Object> result = toMap( (BusinessObject) ldap );

		result.put( "uc_secsigncreation", ldap.hasUseCase( 1 ) );

		result.put( "required_usergroup_accountcreation", ldap.getUseCaseValue( 6 ) );
		result.put( "uc_checkusergroup_accountcreation", ldap.hasUseCase( 6 ) );

		result.put( "uc_samlloginldap", ldap.hasUseCase( 9 ) );
		result.put( "uc_dashboardlogin", ldap.hasUseCase( 3 ) );
		result.put( "uc_dashboardlogin_usergroup", ldap.getUseCaseValue( 3 ) );
		result.put( "uc_restloginldap", ldap.hasUseCase( 10 ) );
		result.put( "uc_restloginldap_usergroup", ldap.getUseCaseValue( 10 ) );

		result.put( "uc_getprofiledata", ldap.hasUseCase( 5 ) );
		result.put( "uc_getprofiledata_usergroup", ldap.getUseCaseValue( 5 ) );
		result.put( "uc_enrollmentldap", ldap.hasUseCase( 12 ) );
		result.put( "uc_enrollmentldap_usergroup", ldap.getUseCaseValue( 12 ) );
		result.put( "uc_ltaaccess", ldap.hasUseCase( 11 ) );
		result.put( "uc_ltaaccess_usergroup", ldap.getUseCaseValue( 11 ) );

		result.put( "required_usergroup_remotesig", ldap.getUseCaseValue( 7 ) );
		result.put( "uc_checkusergroup_remotesig", ldap.hasUseCase( 7 ) );

		result.put( "required_usergroup_localsig", ldap.getUseCaseValue( 8 ) );
		result.put( "uc_checkusergroup_localsig", ldap.hasUseCase( 8 ) );

		result.put( "required_usergroup_docusigndsasig", ldap.getUseCaseValue( 13 ) );
		result.put( "uc_checkusergroup_docusigndsasig", ldap.hasUseCase( 13 ) );

		result.put( "uc_signatureportal_signer", ldap.hasUseCase( 14 ) );
		result.put( "uc_signatureportal_signer_usergroup", ldap.getUseCaseValue( 14 ) );

		putActive( ldap.getActive(), result );

		return result;
	}

	protected static Map<String, Object> toMap( CryptoAlg item ) {
		Map<String, Object> result = toBaseMap( item );
		result.put( "bitlen", item.getBitLen() );
		result.put( "toBeUsedUntil", item.getToBeUsedUntil() );
		result.put( "toBeUsedUntilTrSrv", item.getToBeUsedUntilTrSrv() );

		// Dates after 9998-01-01 are shown as "R", dates before 1902-01-01 as "-", and a missing
		// date as "<undefined>".
		Date min = new GregorianCalendar( 1902, 0, 1 ).getTime();
		Date max = new GregorianCalendar( 9998, 0, 1 ).getTime();
		Date val = item.getEvidenceValueUntil();
		Object repr = null;
		if (val == null) {
			repr = "<undefined>";
		}
		else if (val.after( max )) {
			repr = "R";
		}
		else if (val.before( min )) {
			repr = "-";
		}
		else {
			repr = val;
		}
		result.put( "evidenceValueUntil", repr );
		result.put( "oid", item.getOid() );
		result.put( "oidstr", OidResolver.lookupOid( item.getOid() ) );
		return result;
	}

	/**
	 * Converts a {@link SamlServiceProv} entity into a map.
	 * 
	 * @param samlServiceProvider
	 *            the SAML service provider entity
	 * @return the map with parsed result.
	 */
	protected static Map<String, Object> toMap( SamlServiceProv samlServiceProvider ) {
		Map<String, Object> result = toBaseMap( samlServiceProvider );
		result.put( "issuer", samlServiceProvider.getIssuer() );
		result.put( "consumerurl", samlServiceProvider.getAssertConsumerUrl() );
		result.put( "relaystateidp", samlServiceProvider.getRelayStateIdpInit() );
		result.put( "srcattrname", samlServiceProvider.getNameIdSrcAttrName() );
		result.put( "audiencerestrict", samlServiceProvider.getAudienceRestrict() );
		result.put( "authncontext", samlServiceProvider.getAuthnContextClsRef() );
		result.put( "softkeyid", samlServiceProvider.getSignUnitId() );
		result.put( "attrfrmttype", samlServiceProvider.getNameIdFormatId() );
		return result;
	}

	/**
	 * Converts a {@link PinTanAdmin} into a map.
	 * 
	 * @param adminSettings
	 *            the PIN policy settings
	 * @param policyTyp
	 *            the policy type or {@code null}
	 * @return the map
	 */
	protected static Map<String, Object> toMap( PinTanAdmin adminSettings,
			PolicyType policyTyp ) {

		Map<String, Object> result = toBaseMap( adminSettings );

		if (policyTyp != null) {
			result.put( "description", policyTyp.getDescription() );
		}

		result.put( "orgid", adminSettings.getOrgId() );
		result.put( "policytypeid", adminSettings.getPolicyTypeId() );

		result.put( "accountactivateflag", adminSettings.getAccountActFlag() );
		result.put( "locklimit", adminSettings.getPinLockLimit() );
		result.put( "locklimitoverall", adminSettings.getPinLockLimitOver() );
		result.put( "locklimitkeyexchange", adminSettings.getPinLockLimitKeyE() );
		result.put( "minaccountlength", adminSettings.getAccountMinLength() );
		result.put( "maxaccountlength", adminSettings.getAccountMaxLength() );
		result.put( "minlength", adminSettings.getMinPinLength() );
		result.put( "maxlength", adminSettings.getMaxPinLength() );
		result.put( "minnumdigits", adminSettings.getMinNumDigits() );
		result.put( "minnumlowercase", adminSettings.getMinNumLowerCase() );
		result.put( "minnumuppercase", adminSettings.getMinNumUpperCase() );
		result.put( "minnumspecialchar", adminSettings.getMinNumCharacters() );
		// An empty allowed set falls back to "!%&/=()?#+-".
		if (StringUtil.isNullOrEmpty( adminSettings.getAllowedCharacters() )) {
			result.put( "allowedchars", "!%&/=()?#+-" );
		}
		else {
			result.put( "allowedchars", adminSettings.getAllowedCharacters() );
		}
		result.put( "forbiddenchars", adminSettings.getForbiddenChars() );
		result.put( "forbidnames", adminSettings.getForbidName() );
		result.put( "numericpin", adminSettings.getNumericPIN() );

		result.put( "appkeyprotection", adminSettings.getAppKeyProtectionId() );
		result.put( "allowkeyprotchange", adminSettings.getAllowKeyProtChange() );

		// The OTP length is filled from the minimum PIN length.
		result.put( "otplength", adminSettings.getMinPinLength() );
		result.put( "otpvalidityseconds", adminSettings.getOtpValiditySeconds() );
		result.put( "otpemailrenewalwys", adminSettings.getOtpEmailRenewAlwys() );

		result.put( "allowdigits", adminSettings.getAllowDigits() );
		result.put( "allowlowercase", adminSettings.getAllowLowerCase() );
		result.put( "allowuppercase", adminSettings.getAllowUpperCase() );
		result.put( "allowspecialchars", adminSettings.getAllowSpecialChars() );

		Long maxAgeMin = adminSettings.getPinMaxAgeMinutes();
		if (null != maxAgeMin) {
			// Minutes are turned into whole days by integer division. For example, 4320 gives "3"
			// and 2000 gives "1".
			result.put( "pinmaxagedays", Long.toString( maxAgeMin
					.longValue() / (24 * 60) ) );
		}
		else {
			result.put( "pinmaxagedays", "" );
		}

		return result;
	}

	/**
	 * Creates a map with the profile and the display name for each of the user IDs.
	 * 
	 * @param userIds
	 *            the UserID IDs which are associated with <code>userIdPrefixes</code>
	 * @param userIdPrefixes
	 *            the prefixes for each UserID
	 * @param objectName
	 *            the name of the object with user IDs (i.e. "status")
	 * @param alreadyLoadedUsers
	 *            the optional cache of already loaded users
	 * @param ctx
	 *            the context for getting user data
	 * @param conn
	 *            the database connection
	 * @return the map with the profiles and names
	 */
	protected Map<String, Object> resolveUserIds( Long[] userIds, String[] userIdPrefixes,
			String objectName, Map<Long, BusinessObject> alreadyLoadedUsers,
			RequestContext ctx,
			Connection conn ) {

		if (objectName == null) {
			objectName = "";
		}

		Map<String, Object> result = new HashMap<String, Object>();

		// userIdPrefixes must have at least as many entries as userIds. Null IDs keep their two
		// null entries.
		int len = userIds.length;
		for (int i = 0; i < len; i++) {

			// For each user, a "<prefix>profile" entry and a "<objectName><prefix>" entry are
			// created, for example "changedbyprofile" and "statuschangedby".
			result.put( userIdPrefixes[i] + "profile", null );
			result.put( objectName + userIdPrefixes[i], null );

			Long empUserId = userIds[i];
			if (empUserId != null) {

				try {
					BusinessObject checkUser = null;
					if (alreadyLoadedUsers != null) {
						checkUser = alreadyLoadedUsers.get( empUserId );
					}

					int userTypId = -1;
					UserId userIdItem = null;

					// Users taken from the cache skip the database load and the access check. The
					// type is then read from the object's class instead of type 17 or 4.
					if (checkUser == null) {
						// not already loaded
						userIdItem = getUserId(
								empUserId,
								true, ctx, conn );

						checkAccess( userIdItem );
						userTypId = userIdItem.getUserIdTypeId().intValue();
					}

					BusinessObject cachedUser2User = null;
					if (userTypId == 17
							|| checkUser instanceof SecSignID) {

						SecSignID secSignId = null;
						if (checkUser != null) {
							secSignId =
									(SecSignID) checkUser;
						}
						else {
							secSignId = new SecSignIdBL( ctx, getIdentityProvider() )
									.getSecSignIdForUserIdId( empUserId, conn );
						}
						cachedUser2User = secSignId;

						result.put( userIdPrefixes[i] + "profile",

								SecSignIdProfiles.of(
										secSignId.getUserName() ) );
						result.put( objectName + userIdPrefixes[i], secSignId.toString() );

					}
					else if (userTypId == 4
							|| checkUser instanceof Pin) {
						// user is a Pin account

						Pin pin = null;
						if (checkUser != null) {
							pin = (Pin) checkUser;
						}
						else {
							pin = new PinAccountService( ctx, getIdentityProvider() )
									.findPinByUserIdId( conn, empUserId );
						}
						cachedUser2User = pin;

						result.put( userIdPrefixes[i] + "profile", PinProfiles.of( (Object) pin.getId() ) );
						result.put( objectName + userIdPrefixes[i], pin.getExtAccountName() );
					}
					else {
						if (checkUser != null) {
							userIdItem = (UserId) checkUser;
						}
						cachedUser2User = userIdItem;
						result.put( userIdPrefixes[i] + "profile",

								UserIdProfiles.of(
										(Object) empUserId ) );

						result.put( objectName + userIdPrefixes[i],
								userIdItem.toString() );
					}

					// Every resolved user is stored in the cache, so later calls with the same map
					// reuse it.
					if (alreadyLoadedUsers != null) {
						alreadyLoadedUsers.put( empUserId, cachedUser2User );
					}

				} catch (Exception e) {
					Logger.error( e, "Cannot get UserId for " + userIdPrefixes[i]
							+ " field in user status object." );
				}
			}
		}

		return result;
	}


	/**
	 * Returns the display name of the specified user.
	 * 
	 * @param personId
	 *            the user ID ID
	 */
	protected String getUserDisplayName( Long personId, RequestContext ctx, Connection conn )
			throws SQLException, SecResultException, ConfigException {

		return ctx.getIdentityManager().getDisplayName( personId );
	}

	public Redirect getRedirect() {
		return findRedirect( result );
	}

	/**
	 * Sends the browser on to the URL of <code>redirect</code>, with the cookies of this response.
	 */
	protected void sendRedirect( Redirect redirect ) throws IOException {
		redirect( redirect.getUrl(), redirect.getCode(), getCookies() );
	}

	/**
	 * Returns the first {@link Redirect} value in <code>result</code> or {@code null}.
	 */
	protected static Redirect findRedirect( Map<String, Object> result ) {

		// The first Redirect found is returned. With several of them, which one comes first
		// depends on HashMap order.
		for (Map.Entry<String, Object> paramEntry :
				result.entrySet()) {

			if (paramEntry.getValue() instanceof Redirect) {
				return (Redirect) paramEntry.getValue();
			}

		}
		return null;
	}

	/**
	 * Checks whether <code>prefix</code> can be used as URL after login. A full URL must start with the server base
	 * URL, a path gets a leading "/". The resulting URL is requested once to check it.
	 * 
	 * @param prefix
	 *            the server page part or the entire URL
	 * @return <code>prefix</code>, possibly with a leading "/"
	 * @throws SecResultException
	 *             if the URL cannot be used.
	 */
	protected String checkUrlAfterLogin( String prefix )
			throws SecResultException {

		String serverBaseUrl = null;
		if (!UrlUtil.isValidUrl( prefix )) {
			// no valid url
			if (prefix.charAt( 0 ) != '/') {
				prefix = "/" + prefix;
			}

			serverBaseUrl = getServerBaseUrl();
		}
		else if (!prefix.startsWith( serverBaseUrl = getServerBaseUrl() )) {

			throw new SecResultException(
					"Cannot set '" + prefix
							+ "' as url after login. It is a valid url but does not start "
							+ "with the server base url '"
							+ serverBaseUrl + "'.",
					HTTP_400_BAD_REQUEST );
		}

		try {
			// encode each path part
			String[] entries = prefix.split( "/" );
			StringBuilder test = new StringBuilder();
			for (String entry : entries) {
				test.append( "/" )
						.append( StringUtil.urlEncodeUtf8( entry ) );
			}
			URL url = new URI( serverBaseUrl + test ).toURL();

			// The URL is fetched once, with 10 as the timeout argument. Any I/O failure makes the
			// URL unusable, and the call fails with 400.
			UrlConnectionHttpConnection urlItem = new UrlConnectionHttpConnection( url.toString(), 10, null, null,
					"text/html", null );
			urlItem.getResponse( false );

		} catch (IOException | URISyntaxException | SecSignerException e) {
			Logger.error( e );
			throw new SecResultException(
					"Cannot set '" + prefix
							+ "' as url after login. "
							+ e.getMessage(),
					HTTP_400_BAD_REQUEST,
					e );
		}

		return prefix;
	}


	/**
	 * Validates the external person data attributes for the specified user and returns the external person data
	 * type.
	 * 
	 * @param userRecord
	 *            the user ID.
	 * @param dataTypeId
	 *            the type of the external person data.
	 * @param attributeNames
	 *            the attributes to validate (can be {@code null}).
	 * @return the external person data type.
	 * @throws SecResultException
	 *             if the external person data type does not exist.
	 */
	protected PersonDataType importPersonData( Long userRecord, int dataTypeId, String[] attributeNames,
			RequestContext ctx, Connection conn )
			throws SecResultException, SQLException, ConfigException, ServiceException {

		PersonDataTypeDao ptMgr =
				new PersonDataTypeDao( ctx, getIdentityProvider() );
		PersonDataType dataType = ptMgr.getById( Long.valueOf( dataTypeId ),
				conn );
		if (dataType == null) {
			throw new SecResultException( "Unknown ext person data type '"
					+ dataTypeId + "'.", HTTP_400_BAD_REQUEST );
		}

		// The type must exist even when there are no attribute names to check.
		if (ArrayUtils.isNotEmpty( attributeNames )) {
			for (String name : attributeNames) {
				validatePersonData( userRecord, dataType, name, ctx, conn );
			}
		}


		return dataType;
	}


	protected void validatePersonData( Long userRecord,
			PersonDataType dataType, String name,
			RequestContext ctx, Connection conn )
			throws SecResultException {

		PersonDataTypeDao ptMgr =
				new PersonDataTypeDao( ctx, getIdentityProvider() );
		try {
			IdentityManager userMgr = ctx.getIdentityManager();
			ptMgr.validateUniqueness( userRecord,
					dataType, name, getSessionOrgId(),
					userMgr::getIdProfile,
					conn );
		} catch (SecSignerException e) {
			Logger.error( e );
			throw new SecResultException( "Could not validate the external person data: " + e.getMessage(),
					HTTP_400_BAD_REQUEST );
		}

	}

	protected static void checkResponse( SecPKIResponse response )
			throws SecResultException {

		// Any status other than 0 becomes a 400 carrying the server's message.
		if (response.getStatusCode() != 0) {
			throw new SecResultException( response.getStatusMsg(),
					HTTP_400_BAD_REQUEST );
		}
	}

	protected void checkAccess( UserId id )
			throws SecResultException {
		// users of other organisations are out of reach
		if (id != null && session != null && !Objects.equals( id.getOrgId(), getUserOrgId() )) {
			throw new SecResultException( "User '" + session.getUserIdentity() + "' may not access user "
					+ id.getId() + " of another organisation.", HTTP_403_FORBIDDEN );
		}
	}

	/**
	 * Returns the complete HTML list page for the name <code>resourceName</code>, consisting of the list pattern,
	 * the list view start, the list head and, if there are no results, the empty list pattern. The placeholders are
	 * replaced by the values of the result map.
	 * 
	 * @param resourceName
	 *            the name part of the pattern files (e.g. "contact")
	 * @return the html page
	 */
	protected StringBuilder createListHtml( String resourceName ) {

		StringBuilder result =
				getPatternText( "pattern/pattern_" + resourceName + "_list.html" );

		result.append( getPatternText( "pattern/pattern_listview_start.html" ) );

		result.append( getPatternText( "pattern/pattern_" + resourceName + "_listhead.html" ) );

		// The empty-list pattern is added only when the result map has no entries at all.
		if (this.result.isEmpty()) {
			result.append( getPatternText( "pattern/pattern_listview_empty.html" ) );
		}

		Map<String, String> replaceValues = toReplaceValues( this.result );
		StringUtil.replaceKeys( result, replaceValues );

		return result;
	}

	/**
	 * Returns the message with the ID <code>key</code> in the language of this request.
	 * 
	 * @param key
	 *            the message number
	 * @return the message
	 */
	protected String translate( String key ) {
		return translate( key, getLanguage() );
	}

	protected String translate( String key, String locale ) {
		return translate( key, (Map<String, String>) null, locale, true );
	}

	protected String translate( String id, Map<String, String> msgReplace ) {
		return translate( id, msgReplace, getLanguage(), true );
	}

	/**
	 * Returns the message <code>id</code> of the organization of this request in the language <code>locale</code>.
	 * 
	 * @param id
	 *            the message number
	 * @param msgReplace
	 *            the optional replacements or {@code null}
	 * @param locale
	 *            the language code
	 * @param removeNumber
	 *            passed on to the message bundle
	 * @return the message
	 */
	protected String translate( String id, Map<String, String> msgReplace,
			String locale, boolean removeNumber ) {

		return LocalizationUtil.getMessageWithParams( id, msgReplace, locale, false, null );
	}

	/**
	 * Replaces the message placeholders in <code>value</code> with the messages of the organization of this
	 * request.
	 * 
	 * @param value
	 *            Value to have its messages replaced
	 * @return the replaced value
	 */
	protected StringBuilder replaceMessages( StringBuilder value ) {
		return LocalizationUtil.localize( value, getLanguage(), null );
	}

	@Override
	public String getDisplayPath() {
		return getFullPath();
	}

	@Override
	public String getDisplayName() {
		return getRequestName();
	}

	/**
	 * @return the simple class name of this request
	 */
	public final String getRequestName() {
		return this.getClass()
				.getSimpleName();
	}

	/**
	 * @return the resource path of this request class
	 */
	public final String getResourcePath() {
		return getResourcePath( getClass() );
	}

	/**
	 * Returns the resource path of a REST request class: the canonical name without the base package, with "/"
	 * instead of ".".
	 * 
	 * @param type
	 *            the REST request class
	 * @return the resource path
	 */
	protected String getResourcePath(
			Class<? extends RestRequest> type ) {
		// The prefix "welroren.secsignid" is removed and dots become slashes. For example,
		// "welroren.secsignid.user.Contact" becomes "/user/Contact".
		return StringUtil
				.removePrefix( RestRequestResolver.getRestName( type ),
						"welroren.secsignid" )
				.replace( '.', '/' );
	}

	/**
	 * Returns the resource path of this request followed by all path segments.
	 * 
	 * @return the full path
	 */
	public final String getFullPath() {
		StringBuilder path = new StringBuilder( getResourcePath() );
		// Each path segment is added with a "/". For example, segments "5" and "edit" give
		// "<resource path>/5/edit".
		for (String id : restPath.getPathSegments()) {
			path.append( "/" ).append( id );
		}

		return path.toString();
	}


	public String getStartPath( RequestContext ctx, Connection conn ) {

		return findStartPath( ctx, conn );
	}

	/**
	 * Returns {@link #getResourcePath()} if the session user has a list right for this resource, otherwise
	 * {@code "/"}.
	 * 
	 * @param ctx
	 *            the context
	 * @return the path
	 */
	protected final String findStartPath( RequestContext ctx, Connection conn ) {

		// Paths that cannot be redirected to after login always start at "/".
		if (!allowsRedirectAfterLogin()) {
			return "/";
		}

		String className = RestRequestResolver.getRestName( this.getClass() );


		// map the class name to the name used by the data process rights
		if (className.endsWith( "ServerSchedule" )
				|| className.endsWith( "ServerOrgSchedule" )) {
			className = className.replace(
					"ServerSchedule", "Schedule" );
			className = className.replace(
					"ServerOrgSchedule", "Schedule" );
		}
		else if (className.endsWith( "SoftKey" )) {
			className = className.replace( "SoftKey",
					"SoftSignUnit" );
		}
		else if (className.endsWith( "SPSignerPattern" )) {
			className = className.replace( "SPSignerPattern",
					"SPWorkflowStepSignerPattern" );
		}

		String[] pages = DataProcessRights.getNames( className );

		if (pages == null || pages.length < 1) {
			Logger.warn( "Did not find any data process rights for prefix '" + className + "'." );
			return "/";
		}

		if (session != null) {
			for (String page : pages) {
				// Only right names that contain "List" after the class name and a separator count.
				// The user must hold that right for the resource path to be returned.
				if (page.indexOf( "List", className.length() + 1 ) > -1
						&& session.hasDataProcess(
								page, ctx, conn )) {

					return getResourcePath();
				}
			}
		}

		return "/";

	}

	protected boolean allowsRedirectAfterLogin() {
		return !restPath.hasPathSegments();
	}

	/**
	 * Returns whether the request content type is <code>"application/json"</code>.
	 */
	protected boolean isJsonRequest() {
		return "application/json".equalsIgnoreCase( getRequest().getContentType() );
	}

	protected Optional<Object> getPathValue( String resourceName ) {
		return restPath.getOptionalParameter( resourceName );
	}

	/**
	 * Returns the number of path parameters.
	 * 
	 * @return number of parameter
	 */
	/**
	 * Returns whether the URL names an item after the resource, as "OidcClient/12"; the request
	 * then works on that item instead of the list.
	 */
	protected boolean isUsingRestDefaults() {
		return restPath.hasPathSegments();
	}

	protected int getPathParamCount() {
		return restPath.getPathSegmentCount();
	}

	/**
	 * Returns the path parameter with the index <code>paramNr</code>.
	 * 
	 * @param paramNr
	 *            the parameter number, zero for the first parameter
	 */
	public String getPathParam( int paramNr ) {
		return restPath.getPathSegment( paramNr );
	}

	/**
	 * Returns the path parameter with the index <code>paramNr</code> split at ','.
	 * 
	 * @param paramNr
	 *            the parameter number, zero for the first parameter
	 */
	protected String[] getPathParamList( int paramNr ) {
		return StringUtil.splitOnChar( getPathParam( paramNr ), ',' );
	}

	/**
	 * Returns the path parameter with the index <code>paramNr</code> split at ',' as Long array.
	 * 
	 * @param paramNr
	 *            the parameter number, zero for the first parameter
	 */
	protected Long[] getPathParamLongs( int paramNr ) {

		return ArrayUtils.toLongArray(
				StringUtil.splitOnChar(
						getPathParam( paramNr ), ',' ) );
	}

	/**
	 * Returns the path parameter with the index <code>paramNr</code> as Long.
	 */
	protected Long getPathParamLong( int paramNr ) {
		return restPath.getPathSegmentAsLong( paramNr );
	}

	/**
	 * Returns the path parameter with the index <code>paramNr</code> as Integer.
	 */
	protected Integer getPathParamInt( int paramNr ) {
		return restPath.getPathSegmentAsInteger( paramNr );
	}

	/**
	 * Returns the path parameter <code>resName</code> as Long.
	 */
	protected Long getPathParamLong( String resName ) {
		return restPath.getPathParamAsLong( resName );
	}

	/**
	 * Returns the path parameter <code>resName</code> as Integer.
	 */
	protected Integer getPathParamInt( String resName ) {
		return restPath.getPathParamAsInteger( resName );
	}

	/**
	 * Returns the path parameter <code>paramName</code>.
	 */
	protected String getPathParam( String paramName ) {
		return restPath.getPathParam( paramName );
	}

	/**
	 * Returns whether the path contains one of <code>paramName</code>.
	 */
	/**
	 * Returns whether the first path parameter after the resource names the given code, e.g. "Signer" in
	 * ".../ui/Dashboard/Signer"; case is ignored.
	 */
	protected boolean matchesRequestCode( String code ) {
		return getPathParamCount() > 0 && code.equalsIgnoreCase( getPathParam( 0 ) );
	}

	protected boolean hasPathParam( String... paramName ) {
		return restPath.containsAnySegment( paramName );
	}

	protected List<String> getParamStrings( String paramName ) {
		return MapHelper.getStringList( getParams(), paramName );
	}

	protected List<Long> getParamLongs( String paramName ) {
		return MapHelper.getLongList( getParams(), paramName );
	}

	/**
	 * Returns the request body as list of maps or an empty list.
	 * 
	 * @return the non-null list
	 */
	protected List<Map<String, Object>> getBodyList() {
		JsonObject body = getRequest().getJsonBody();
		if (body != null) {
			return Collections.singletonList( body.toMap() );
		}
		else {
			return Collections.emptyList();
		}
	}

	/**
	 * Returns the first found value of the parameter names as Long.
	 */
	protected Long getParamLong( String... attribName ) {

		return MapHelper.getLong( getParams(), attribName );
	}

	/**
	 * Returns the first found value of the parameter names as Integer.
	 */
	protected Integer getParamInt( String... attribName ) {

		return MapHelper.getInteger( getParams(), attribName );
	}

	/**
	 * Returns the first found value of the parameter names as Boolean.
	 */
	protected Boolean getParamBoolean( String... attribName ) {

		return MapHelper.getBoolean( getParams(), attribName );
	}

	protected static Long getLong( String attribName, Map<String, Object> params ) {

		return MapHelper.getLong( params, new String[]{attribName} );
	}

	protected static Integer getInteger( String attribName, Map<String, Object> params ) {

		return MapHelper.getInteger( params, new String[]{attribName} );
	}

	@NotNull
	protected static Boolean getBoolean( String attribName, Map<String, Object> params ) {

		// A missing or unparsable value gives false, never null.
		return MapHelper.getBoolean( params, new String[]{attribName} );
	}

	/**
	 * Returns the parameter "resultListStartIndex", or 0 for HTML requests and {@code null} otherwise if it is not set.
	 */
	protected Long getResultListStartIndex()
			throws SecResultException {

		// An unparsable value is a 400. A missing one is 0 for HTML pages and null for other
		// callers, so JSON lists are not paged by default.
		String value = getFirstParamValue( "resultListStartIndex" );
		if (null != value) {
			try {
				return Long.valueOf( value );
			} catch (NumberFormatException e) {
				throw new SecResultException( "Could not parse the specified resultListStartIndex integer to filter list: "
						+ e.getMessage(), HTTP_400_BAD_REQUEST );
			}
		}
		else if (isHtml()) {
			return Long.valueOf( 0 );
		}
		else {
			return null;
		}
	}

	/**
	 * Returns the parameter "resultListMaxLen", or the default length for HTML requests and {@code null} otherwise if
	 * it is not set.
	 */
	protected Long getResultListMaxLen()
			throws SecResultException {

		String value = getFirstParamValue( "resultListMaxLen" );
		if (null != value) {
			try {
				return Long.valueOf( value );
			} catch (NumberFormatException e) {
				throw new SecResultException( "Could not parse the specified resultListMaxLen integer to filter list: "
						+ e.getMessage(), HTTP_400_BAD_REQUEST );
			}
		}
		else if (isHtml()) {
			return maxListLength;
		}
		else {
			return null;
		}
	}

	/**
	 * @param defaultSortAsc
	 *            the sort order when no parameter is set
	 * @return {@code defaultSortAsc} or the parsed sort order
	 */
	protected boolean getSortAsc( boolean defaultSortAsc ) {
		String value = getFirstParamValue( "sortAsc" );
		if (null == value) {
			return defaultSortAsc;
		}
		else {
			return Boolean.parseBoolean( value );
		}
	}

	/**
	 * @param defaultSortCol
	 *            the sort column when no parameter is set
	 * @return {@code defaultSortCol} or the trimmed sort column
	 */
	protected String getSortColumn( String defaultSortCol ) {
		String sortColumn = getFirstParamValue( "sortByColumn" );
		if (null == sortColumn) {
			return defaultSortCol;
		}
		else {
			// Only a value that is present is trimmed, so "  name " becomes "name".
			return sortColumn.trim();
		}
	}

	/**
	 * Returns the phone number from the request parameters with the prefix <code>prefixAttr</code>.
	 * 
	 * @return the phone number or {@code null}
	 */
	protected CountryDialingInfo getPhoneNumber( String prefixAttr ) {
		return parsePhoneNumber( prefixAttr, getParams() );
	}

	/**
	 * Returns the phone number from the parameters "&lt;prefix&gt;trailing" or "&lt;prefix&gt;", using
	 * "&lt;prefix&gt;countrycode" if present for numbers not in E.164 format.
	 * 
	 * @return the phone number or {@code null}
	 */
	protected static CountryDialingInfo parsePhoneNumber( String prefixAttr, Map<String, Object> params ) {

		if (params == null) {
			return null;
		}

		// The "trailing" parameter is tried first, then the plain one.
		String attribNr = (String) params.get( prefixAttr + "trailing" );
		if (StringUtil.isNullOrEmpty( attribNr )) {

			attribNr = (String) params.get( prefixAttr );
		}
		if (StringUtil.isNullOrEmpty( attribNr )) {
			return null;
		}
		// Numbers in E.164 format ignore the country code parameter.
		if (PhoneNumberParser.isE164( attribNr )) {
			return PhoneNumberParser.parse( attribNr );
		}

		if (params.containsKey( prefixAttr + "countrycode" )) {
			return PhoneNumberParser.parse( attribNr,
					(String) params.get( prefixAttr + "countrycode" ) );
		}
		else {
			return PhoneNumberParser.parse( attribNr );
		}
	}

	/**
	 * Parses a date parameter value.
	 * 
	 * @throws ParseException
	 *             if the value cannot be parsed
	 */
	protected static Date parseDate( String attriValue )
			throws ParseException {
		// an optional date that is not given is none
		return null == attriValue ? null : DateUtils.parseXmlDateTime( attriValue );
	}

	/**
	 * Converts <code>value</code> into an integer, also if it is written as double.
	 * 
	 * @param value
	 *            the string value or a double string
	 * @return the integer representation of <code>value</code>
	 */
	protected static int parseInt( String value ) {

		try {
			return Integer.parseInt( value );
		} catch (NumberFormatException e) {
			// Decimal strings are cut toward zero. For example, "3.9" gives 3 and "-2.5" gives -2.
			// Text that is not a number still throws NumberFormatException.
			return Double.valueOf( value ).intValue();
		}
	}

	/**
	 * Converts <code>value</code> into a long, also if it is written as double.
	 * 
	 * @param value
	 *            the string value or a double string
	 * @return the long representation of <code>value</code>
	 */
	protected static long parseLong( String value ) {

		try {
			return Long.parseLong( value );
		} catch (NumberFormatException e) {
			return Double.valueOf( value ).longValue();
		}
	}

	@Override
	public String translateText( Long messageId, RequestContext ctx, Connection conn )
			throws ConfigException
			{

		TranslationDao translator =
				new TranslationDao( ctx, getIdentityProvider() );

		String message;
		try {
			message = translator.findTranslation(
					messageId, getLanguage(),
					conn );

		} catch (ServiceException | SQLException e) {
			Logger.error( e );
			throw new ConfigException( "Error while translating text id "
					+ messageId + " Reason: " + e.getLocalizedMessage(), e );
		}

		return message;
	}


	/**
	 * Parses the parameter "remotesigprovorsoftsignunitid" which is either "remote-&lt;remote signature provider
	 * ID&gt;" or "local-&lt;SoftSignUnit ID&gt;".
	 * 
	 * @return a map with "remotesigprovid" and "sigCertUserIdId"
	 * @throws SecResultException
	 *             if the value is illegal
	 */
	protected Map<String, Long> parseSealSigner( String remoteSigProvOrSoftSignUnitid,
			Connection conn )
			throws SecResultException {

		Map<String, Long> result = new HashMap<String, Long>();

		result.put( "remotesigprovid", null );
		result.put( "sigCertUserIdId", null );

		// The argument is not used; the value is always read from the request parameter.
		String id = getFirstParamValue( "remotesigprovorsoftsignunitid" );
		if (StringUtil.isNullOrEmpty( id )) {
			return result;
		}

		if (id.startsWith( "remote-" )) {

			// For example, "remote-12" gives provider ID 12. A suffix that is not a number throws
			// NumberFormatException rather than an SecResultException.
			result.put( "remotesigprovid", Long.valueOf( id.substring( "remote-".length() ) ) );
			Logger.debug( "Setting the remote signature provider with ID " + id + " to seal workflow protocols and documents." );

		}
		else if (id.startsWith( "local-" )) {

			SoftSignUnitDao rsdMgr =
					new SoftSignUnitDao( RequestContext.getInstance(), getIdentityProvider() );

			SoftSignUnit key = new SoftSignUnit();
			key.setSoftSignUnitId( Long.valueOf( id.substring( "local-".length() ) ) );

			List<SoftSignUnit> keys;
			try {
				keys = rsdMgr.findByExample( key, conn );

			} catch (SQLException e) {
				throw new SecResultException(
						"Cannot query the SoftSignUnits in the request to specify the workflow protocol and document signature.",
						HTTP_400_BAD_REQUEST );
			}

			int keysCount = keys.size();
			// The unit ID must match exactly one SoftSignUnit. Its user ID is then used as the
			// signer.
			if (keysCount != 1) {
				throw new SecResultException( "Found " + keysCount
						+ " SoftSignUnits with the specified ID "
						+ id + " instead of 1.", HTTP_400_BAD_REQUEST );
			}
			Long userId = keys.get( 0 )
					.getUserIdId();

			result.put( "sigCertUserIdId", userId );
			Logger.debug( "Setting the UserID " + userId + " of the SoftSignUnit " + id + " for sealing." );
		}
		else {

			throw new SecResultException( "Illegal remote signature provider or SoftSignUnit ID " + id,
					HTTP_400_BAD_REQUEST );
		}

		return result;
	}

	protected void updateShadowAccountSettings( RequestContext ctx, Connection conn )
			throws ConfigException, SQLException, SecResultException {

		Long orgId = getUserOrgId();

		// Shadow account settings are handled only when remote signatures are enabled.
		// Anonymisation below runs either way.
		if (ctx.getLicence().isRemoteSignatureEnabled()) {

			WorkflowConf wfConf = getWorkflowConf( orgId, ctx, conn );
			boolean wfInternalShadowAccounts;
			boolean wfExternalShadowAccounts;
			try {
				wfInternalShadowAccounts = wfConf.isShadowAccountsInternalUser();
				wfExternalShadowAccounts = wfConf.isShadowAccountsExternalUser();
			} catch (SecSignerException e) {
				throw new ConfigException( "Cannot read the shadow account settings: " + e.getMessage(), e );
			}

			boolean externalUserTaskTp =
					Boolean.parseBoolean( getFirstParamValue( "signme_shadowaccounts_externaluser" ) );
			boolean internalUserTaskTp =
					Boolean.parseBoolean( getFirstParamValue( "signme_shadowaccounts_internaluser" ) );

			// when shadow accounts are switched on or changed, check that the remote signature providers support them
			if ((externalUserTaskTp || internalUserTaskTp)
					&& (wfInternalShadowAccounts != internalUserTaskTp
							|| wfExternalShadowAccounts != externalUserTaskTp)) {

				List<RemoteSigProv> remoteSigProvs;
				try {
					remoteSigProvs = new RemoteSigProvManager(
						ctx, getIdentityProvider() )
								.listByTypeIds(
										new int[]{1, 2},
										true,
										orgId,
										conn );
				} catch (SecSignerException e) {
					throw new ConfigException( "Cannot load the remote signature providers: " + e.getMessage(), e );
				}

				// Without providers of types 1 and 2, the method returns here, and the disable,
				// remove and anonymise steps below do not run.
				if (remoteSigProvs.isEmpty()) {
					return;
				}

				// test account data
				Map<String, Object> account = new HashMap<String, Object>();
				// These fixed dummy details are only used for the test registration.
				account.put( "firstname", "John" );
				account.put( "lastname", "Doe" );
				String dateFormat = "1.1.1970";
				account.put( "birthdate", dateFormat );

				String userPart = "mail@";
				String portalHostname = UrlUtil
						.getHost( getServerBaseUrl() );
				account.put( "email", userPart + portalHostname );
				account.put( "mobilephonenr", "+49 123456789" );

				for (RemoteSigProv remoteSigProv : remoteSigProvs) {
					SignMeRemoteSigner rcKi;
					try {
						rcKi = new SignMeRemoteSigner( remoteSigProv.getSignmeApiUrl(),
									remoteSigProv.getOrgId(),
									remoteSigProv.getPartnerAccount(),
									remoteSigProv.getPartnerAccountPwd(),
									remoteSigProv.getPartnerRole(),
									remoteSigProv.getHttpBasicAuthUser(),
									remoteSigProv.getHttpBasicAuthPwd(),
									remoteSigProv.getPrefIdentVerType() );
					} catch (SecSignerException e) {
						throw new ConfigException( "Cannot connect to the remote signature provider: " + e.getMessage(), e );
					}
					rcKi.setParameters( account );

					String uri = getServerBaseUrl();
					try {
						rcKi.registerShadowAccount(
								CallbackUrls.forUrl( uri ), conn );

					} catch (SignMeException e) {
						// Only this provider error code stops the change, with status 499. Other
						// registration errors are ignored.
						if ("E001.000.01/040001".equals( e.getErrorCode() )) {
							throw new SecResultException( "Cannot use settings for shadow accounts. Remote signature provider "
									+ "does not support shadow accounts.", 499 );
						}
					}
				}
			}

			// shadow accounts which are switched off
			boolean createInternalUserTaskTp = false;
			// An internal type counts as switched off only when its parameter is sent and it was
			// on before.
			if (hasParameter( "signme_shadowaccounts_internaluser" )) {
				createInternalUserTaskTp = wfInternalShadowAccounts
						&& !internalUserTaskTp;
			}

			boolean createExternalUserTaskTp = false;
			if (hasParameter( "signme_shadowaccounts_externaluser" )) {
				createExternalUserTaskTp = wfExternalShadowAccounts
						&& !externalUserTaskTp;
			}

			boolean deleteRemoteSigProvTp = false;
			if (hasParameter( "store_remotesigprov_account_externaluser" )) {
				deleteRemoteSigProvTp = !Boolean.parseBoolean( getFirstParamValue( "store_remotesigprov_account_externaluser" ) );
			}

			RemSigProvAccntBo accMgr =
					new RemSigProvAccntBo( ctx, getIdentityProvider() );

			try {
				if (createInternalUserTaskTp) {
					accMgr
							.deleteInternalShadowAccounts( orgId, conn );
				}

				// Removing external accounts takes priority over only disabling them.
				if (deleteRemoteSigProvTp) {
					accMgr
							.deleteExternalAccounts( orgId, conn );

				}
				else if (createExternalUserTaskTp) {
					accMgr
							.deleteExternalShadowAccounts( orgId, conn );
				}
			} catch (SecSignerException e) {
				throw new ConfigException( "Cannot remove the shadow accounts: " + e.getMessage(), e );
			}
		}


		// anonymize external users
		if (hasParameter( "anonymize_externaluser" )) {
			// Anonymisation runs only when the parameter is sent and is "true".
			if (Boolean.parseBoolean( getFirstParamValue( "anonymize_externaluser" ) )) {

				try {
					new ExternalUserDao(
						ctx, getIdentityProvider() )
								.deleteUserData( orgId, conn );
				} catch (SecSignerException e) {
					throw new ConfigException( "Cannot anonymize the external users: " + e.getMessage(), e );
				}
			}
		}
	}

	/**
	 * Throws an {@link SecResultException} if there is no session or the session user does not belong to the first
	 * organization.
	 * 
	 * @throws SecResultException
	 */
	protected void checkFirstOrg( RequestContext ctx, Connection conn )
			throws SecResultException {

		// A missing session fails without a status code. A user of another organisation gets 403.
		if (session == null) {
			throw new SecResultException(
					"This action is only allowed for logged in users of the first org, but there is no session." );
		}
		else if (!OrgDao.isFirstOrgId(
				getUserOrgId(), ctx, conn )) {
			throw new SecResultException( "User '" + session
					.getUserIdentity() + "' has orgId '" + getUserOrgId()
					+ "' but only users of the first org are allowed to do this action.",
					HTTP_403_FORBIDDEN );
		}
	}

	protected SecSignID getSecSignId( Long orgId, RequestContext ctx, Connection conn )
			throws SQLException, SecResultException {

		SecSignID registrationContact;
		try {
			registrationContact = new SecSignIdBL( ctx, getIdentityProvider() ).getById( orgId, conn );
		} catch (ServiceException e) {
			throw new SecResultException( "Cannot load the SecSign ID " + orgId + ": " + e.getMessage(), HTTP_500_SERVER_ERROR, e );
		}


		return registrationContact;
	}

	/** False when the request can be answered without a database connection. */
	protected boolean connectionRequired = true;

	/**
	 * @return true when the request needs a database connection
	 */
	public boolean requiresConnection( Connection connection ) {
		return connectionRequired;
	}

	/**
	 * Returns whether the list meta data (overall count, list length, start index) belongs in the result: for HTML
	 * pages and when the caller pages the list.
	 */
	protected boolean isResultCountRequested() {
		return isHtml() || hasParameter( "resultListMaxLen" ) || hasParameter( "resultListStartIndex" );
	}

	// Members the REST resources call

	/** HTTP status codes of the answers that the resources give. */
	protected static final int HTTP_400_BAD_REQUEST = 400;
	protected static final int HTTP_403_FORBIDDEN = 403;
	protected static final int HTTP_404_NOT_FOUND = 404;
	protected static final int HTTP_500_SERVER_ERROR = 500;

	/** HTTP method codes of the requests that allow POST only. */
	protected static final Set<Integer> methodsPost = Set.of( 3 );

	/** HTTP method codes of the requests that allow GET and DELETE only. */
	protected static final Set<Integer> methodsGetDelete = Set.of( 1, 5 );

	/** HTTP method codes of the requests that allow POST and PUT only. */
	protected static final Set<Integer> methodsPostPut = Set.of( 3, 4 );

	/**
	 * Returns the first value found of the request parameters <code>names</code>.
	 */
	protected String getParameter( String... names ) {
		return getFirstParamValue( names );
	}

	/**
	 * Returns the first value found of the posted parameters <code>names</code>.
	 */
	protected String getPostedValue( String... names ) {
		return getFirstParamValue( names );
	}

	/**
	 * Returns the value of the posted parameter <code>name</code>.
	 */
	protected String getPostedParameter( String name ) {
		return getFirstParamValue( name );
	}

	/**
	 * Returns the first value found of the parameter names as Boolean.
	 */
	protected Boolean getBooleanParameter( String... names ) {
		return getParamBoolean( names );
	}

	/**
	 * Returns the database settings the DAOs of this request work with.
	 */
	protected SecAppServerThread getSqlSettings() {
		return getIdentityProvider();
	}

	/**
	 * Returns the database settings the DAOs of this request work with.
	 */
	protected SecAppServerThread getDaoContext() {
		return getIdentityProvider();
	}

	/**
	 * Returns the database settings the DAOs of this request work with.
	 */
	protected SecAppServerThread getDatabaseConfig() {
		return getIdentityProvider();
	}

	/**
	 * Returns the database settings the DAOs of this request work with.
	 */
	protected SecAppServerThread getOrigin() {
		return getIdentityProvider();
	}

	/**
	 * Returns the database settings the DAOs of this request work with.
	 */
	protected SecAppServerThread getDbAdapter() {
		return getIdentityProvider();
	}

	/**
	 * Returns the database settings the DAOs of this request work with.
	 */
	protected SecAppServerThread getNameKeys() {
		return getIdentityProvider();
	}

	/**
	 * Returns the database settings the DAOs of this request work with.
	 */
	protected SecAppServerThread getConfigContext() {
		return getIdentityProvider();
	}

	/**
	 * Returns the path parameter with the index <code>paramNr</code>.
	 */
	protected String getUrlParam( int paramNr ) {
		return getPathParam( paramNr );
	}

	/**
	 * Returns the number of path parameters.
	 */
	protected int getUrlParamCount() {
		return getPathParamCount();
	}

	/**
	 * Returns the path parameter with the index <code>paramNr</code> split at ','.
	 */
	protected String[] getUrlParams( int paramNr ) {
		return getPathParamList( paramNr );
	}

	/**
	 * Returns the path parameter with the index <code>paramNr</code> split at ',' as Long array.
	 */
	protected Long[] getUrlParamAsLongArray( int paramNr ) {
		return getPathParamLongs( paramNr );
	}

	/**
	 * Returns whether the URL has path parameters after the resource.
	 */
	protected boolean hasUrlParams() {
		return isUsingRestDefaults();
	}

	/**
	 * Returns whether the URL has path parameters, which the requests without parameters refuse.
	 */
	protected boolean isWrongParamCount() {
		return getPathParamCount() != 0;
	}

	protected RestException wrongParameterCountError() {
		return wrongParameterCount();
	}

	protected SecSignID loadSecSignId( String secsignId, RequestContext ctx, Connection conn )
			throws SecResultException {
		return getSecSignId( secsignId, ctx, conn );
	}

	protected SecSignID loadSecSignId( String secsignId, boolean returnEx, RequestContext ctx, Connection conn )
			throws SecResultException {
		return getSecSignId( secsignId, returnEx, ctx, conn );
	}

	protected SecSignID loadSecSignId( String secsignId, Long orgId, boolean returnEx, RequestContext ctx,
			Connection conn ) throws SecResultException {
		return getSecSignId( secsignId, orgId, returnEx, ctx, conn );
	}

	protected SecSignID resolveSecSignId( String secsignId, RequestContext ctx, Connection conn )
			throws SecResultException {
		return getSecSignId( secsignId, ctx, conn );
	}

	protected SecSignID resolveSecSignId( String secsignId, boolean returnEx, RequestContext ctx, Connection conn )
			throws SecResultException {
		return getSecSignId( secsignId, returnEx, ctx, conn );
	}

	protected SecSignID findSecSignIdByName( String secsignId, RequestContext ctx, Connection conn )
			throws SecResultException {
		return getSecSignId( secsignId, ctx, conn );
	}

	protected SecSignID findSecSignIdByName( String secsignId, boolean returnEx, RequestContext ctx,
			Connection conn ) throws SecResultException {
		return getSecSignId( secsignId, returnEx, ctx, conn );
	}

	/**
	 * Returns the user ID of the session user.
	 */
	protected Long getSessionUserId() {
		return getSessionUserIdId();
	}

	/**
	 * Returns the ID of the organisation this request belongs to.
	 */
	protected Long getOrgConfig() {
		return getOrgId();
	}

	/**
	 * Returns the ID of the organisation whose sessions this request works with.
	 */
	protected Long getServiceContext() {
		return getOrgId();
	}

	/**
	 * Returns the ID of the organisation whose sessions this request works with.
	 */
	protected Long getContextId() {
		return getOrgId();
	}

	/**
	 * Returns the logged in server session of the browser, beside a login session of this request.
	 */
	protected ServerSession getServerSession() {
		return findActiveSession();
	}

	protected HttpRequest getHttpRequest() {
		return getRequest();
	}

	/**
	 * Returns the language of this request.
	 */
	protected String getLanguageId() {
		return getLanguage();
	}

	protected static SecSignIdManager getSecSignIdManager() throws SecResultException {
		return getMobileAuthService();
	}

	/**
	 * Starts a session as {@link #startSession(ServerSession, String, int, boolean)} does.
	 */
	protected ServerSession createSession( ServerSession serverSession, String addressTag, int authenticationMethod,
			boolean addResponseCookie ) throws SecResultException {
		return startSession( serverSession, addressTag, authenticationMethod, addResponseCookie );
	}

	/**
	 * Creates a REST request of the class <code>className</code> from the data of <code>request</code>.
	 */
	protected static <R extends RestRequest> R instantiate( Class<R> className, SecSignWebRequest request )
			throws SecResultException {
		return create( className, request );
	}

	protected static Map<String, Object> boToMap( BusinessObject dbObject ) {
		return toMap( dbObject );
	}

	protected static Map<String, Object> toAuthSessionMap( Map<String, Object> result, AuthSession session,
			boolean fullData ) {
		return addAuthSession( result, session, fullData );
	}

	protected static Map<String, Object> buildPolicyMap( PinTanAdmin adminSettings, PolicyType policyType ) {
		return toMap( adminSettings, policyType );
	}

	protected static List<String> getSortedKeys( Map<String, Object> map, String sortByColumn ) {
		return sortedKeys( map, sortByColumn );
	}

	/**
	 * Returns all data values from <code>result</code> as replace values.
	 */
	protected Map<String, String> toTemplateMap( Map<String, Object> result ) {
		return toReplaceValues( result );
	}

	/**
	 * Returns all data values from <code>result</code> as replace values.
	 */
	protected Map<String, String> buildReplacements( Map<String, Object> result ) {
		return toReplaceValues( result );
	}

	/**
	 * Returns all data values from <code>result</code> as replace values.
	 */
	protected Map<String, String> toPatternTerms( Map<String, Object> result ) {
		return toReplaceValues( result );
	}

	/**
	 * Returns all data values from <code>result</code> as replace values.
	 */
	protected Map<String, String> toPlaceholderMap( Map<String, Object> result ) {
		return toReplaceValues( result );
	}

	/**
	 * Returns all data values from <code>result</code> as replace values.
	 */
	protected Map<String, String> toReplacementMap( Map<String, Object> result ) {
		return toReplaceValues( result );
	}

	/**
	 * Renders the entries of <code>map</code> as a list view with the patterns named after
	 * <code>patternName</code>; <code>clearText</code> puts the list pattern in front.
	 */
	protected StringBuilder renderMapListView( Map<String, Object> map, String patternName, boolean clearText ) {
		return PatternHtmlBuilder.renderMapListView( this, map, patternName, clearText );
	}

	protected StringBuilder renderTemplate( Map<String, Object> map, String patternName, boolean clearText ) {
		return renderMapListView( map, patternName, clearText );
	}

	/**
	 * Returns the replace values of one list item: each entry of <code>item</code> as "%key%".
	 */
	protected Map<String, Object> createItemReplacements( Map<String, Object> item ) {
		return createPageReplacements( new HashMap<String, Object>(), item );
	}

	/**
	 * Adds the entries of <code>values</code> as "%key%" to <code>replacements</code>, with the detail URL of an
	 * entry with an "id", and the resource path of this request as "%resturl%".
	 */
	protected Map<String, Object> createPageReplacements( Map<String, Object> replacements,
			Map<String, Object> values ) {
		replacements.put( "%resturl%", getResourcePath() );
		if (values != null) {
			for (Map.Entry<String, Object> entry : values.entrySet()) {
				replacements.put( "%" + entry.getKey() + "%", entry.getValue() == null ? "" : entry.getValue() );
			}
			if (values.get( "id" ) != null) {
				replacements.put( "%details_url%", getResourcePath() + "/" + values.get( "id" ) );
			}
		}
		return replacements;
	}

	/**
	 * Returns the first value found of the request parameters <code>names</code>.
	 */
	protected String findStringParam( String... names ) {
		return getFirstParamValue( names );
	}

	/**
	 * Returns the values of the request parameter <code>name</code> as Long list.
	 */
	protected List<Long> findListParam( String name ) {
		return getParamLongs( name );
	}

	/**
	 * Returns the pattern with the file name <code>name</code> in the language of this request.
	 */
	protected StringBuilder loadTemplate( String name ) {
		return getPatternText( name );
	}

	/**
	 * Returns a copy of <code>result</code> without the entries <code>keys</code>.
	 */
	protected static Map<String, Object> filterResultKeys( Map<String, Object> result, String[] keys ) {
		Map<String, Object> filtered = new HashMap<String, Object>( result );
		for (String key : keys) {
			filtered.remove( key );
		}
		return filtered;
	}

	/**
	 * Refuses the request with 401 unless a user is logged in.
	 */
	protected void checkSession( RequestContext ctx, Connection conn ) throws SecResultException {
		if (!isAuthenticated()) {
			throw new SecResultException( "Request '" + getRequestName() + "' needs a logged in user.", 401 );
		}
	}

	/**
	 * Logs <code>userName</code> in after a successful authentication of the given method: starts the session of
	 * the user, as the current session if there is one, and returns the permissions of that session.
	 */
	protected PermissionChecker loginAndCreateSession( PermissionChecker permissions, String userName,
			int authenticationMethod, boolean addResponseCookie ) throws SecResultException {
		ServerSession loggedIn = startSession( getSession(), userName, authenticationMethod, addResponseCookie );
		return loggedIn == getSession() && permissions != null ? permissions : new PermissionChecker( loggedIn );
	}

	/**
	 * Returns the map of a user group as {@link #toMap(UserGroup, UserGroupDao, ExtUserGroupService, Connection)}
	 * does, with the number of external user groups mapped to it by <code>extGroupMapDao</code>.
	 */
	protected static Map<String, Object> toMap( UserGroup group, UserGroupDao groupDao,
			UserGroupExtGroupMapDao extGroupMapDao, Connection conn )
			throws SQLException, ConfigException, SecSignerException {
		Map<String, Object> result = toMap( group, groupDao, (ExtUserGroupService) null, conn );
		if (extGroupMapDao != null) {
			List<Long> extGroupIds = extGroupMapDao.findExtUserGroupIds( group.getId(), conn );
			result.put( "numextusergroups", Long.valueOf( extGroupIds != null ? extGroupIds.size() : 0 ) );
		}
		return result;
	}

	/**
	 * Returns the map of the last status of the user with the user ID ID <code>userIdId</code>, or {@code null} if
	 * the user has none; <code>writeEmptyFields</code> as in {@link #toMap(UserStatus, RequestContext, Connection,
	 * boolean)}.
	 */
	protected Map<String, Object> getUserStatus( Long userIdId, boolean writeEmptyFields, RequestContext ctx,
			Connection conn ) throws SQLException, SecSignerException {
		UserStatus status = new UserStatusDao( ctx, getIdentityProvider() ).getLastUserStatus( conn, userIdId );
		return status == null ? null : toMap( status, ctx, conn, writeEmptyFields );
	}

	/**
	 * Returns the SecSign ID of the user with the user ID ID <code>userIdId</code>.
	 */
	protected SecSignID findSecSignIdByUserId( Long userIdId, RequestContext ctx, Connection conn )
			throws SecResultException {
		try {
			SecSignID secsignId = new SecSignIdBL( ctx, getIdentityProvider() ).getSecSignIdForUserIdId( userIdId, conn );
			if (secsignId == null) {
				throw notFound( "SecSign ID of user", userIdId );
			}
			return secsignId;
		} catch (SQLException e) {
			throw new SecResultException( "Cannot load the SecSign ID of user " + userIdId + ": " + e.getMessage(), HTTP_500_SERVER_ERROR, e );
		}
	}

	/**
	 * Returns the number of mobile devices in the system.
	 */
	protected long countMobileDevices( Connection conn ) {
		try {
			return new MobileDeviceDao( RequestContext.getInstance(), getIdentityProvider() ).countBo( new MobileDevice(), conn );
		} catch (SQLException e) {
			Logger.logException( e );
			return 0;
		}
	}

	/**
	 * Sets <code>title</code> as the transaction title of the authentication sessions of <code>tokenSession</code>.
	 */
	protected void setTransactionTitle( String title, TokenSession tokenSession, RequestContext ctx, Connection conn ) {
		if (title == null || tokenSession == null || !tokenSession.hasAuthSessions()) {
			return;
		}
		for (AuthSession authSession : tokenSession.getAuthSessions()) {
			TransactionData transaction = authSession.getTransaction();
			authSession.setTransaction( new TransactionData( title, transaction == null ? null : transaction.getDescription(),
					transaction == null ? null : transaction.getData() ) );
		}
	}

	/**
	 * Binds the third party provider <code>tppName</code> to <code>tokenSession</code>.
	 */
	protected void bindTppToSession( String tppName, TokenSession tokenSession, RequestContext ctx, Connection conn ) {
		tokenSession.putAttribute( "tppname", tppName );
	}

	/**
	 * Returns whether the LDAP directory <code>extLdapDirId</code> is set up for the use case <code>useCase</code>.
	 */
	protected boolean isLdapConfiguredForUseCase( Long extLdapDirId, int useCase, Connection conn )
			throws SecResultException {
		try {
			return new ExtLdapUseCaseService( RequestContext.getInstance(), getIdentityProvider() )
					.isSuitableForUseCase( extLdapDirId, useCase, conn );
		} catch (SecSignerException e) {
			throw new SecResultException( "Cannot check the use case " + useCase + " of the LDAP directory " + extLdapDirId
					+ ": " + e.getMessage(), HTTP_500_SERVER_ERROR, e );
		}
	}

	/**
	 * Marks the processing of this request as finished, as {@link #process(RequestContext, Connection)} does after
	 * the handler returns.
	 */
	protected void afterProcess( RequestContext ctx, Connection conn ) {
		progress = progressMax;
	}

	// Members the REST resources call

	/**
	 * Returns the value of the request parameter <code>name</code>.
	 */
	protected String getParamValue( String name ) {
		return getFirstParamValue( name );
	}

	/** Returns the path parameter with the index <code>paramNr</code> split at ',' as Long array. */
	protected Long[] getLongParams( int paramNr ) {
		return getPathParamLongs( paramNr );
	}

	/** Returns the path parameter with the index <code>paramNr</code> as Long. */
	protected Long getPathId( int paramNr ) {
		return getPathParamLong( paramNr );
	}

	/** Returns the server thread the DAOs of this request work with. */
	protected SecAppServerThread getRequestInfo() {
		return getIdentityProvider();
	}

	/** Returns a map with the attributes of a database object, as {@link #toMap(BusinessObject)}. */
	protected static Map<String, Object> toBusinessObjectMap( BusinessObject dbObject ) {
		return toMap( dbObject );
	}
}
