package welroren.secsignersigg;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class RestRequestResolver {

	/**
	 * Returns the path up to and including the first "v1" or "v2" segment, plus a trailing slash.
	 * Example: "rest/login/v1/DashboardLogin" gives "rest/login/v1/". With no version segment, the
	 * whole path plus "/" is returned.
	 */
	public static String getRestBasePath(String path) {
		if (StringUtil.isNullOrEmpty(path)) {
			return null;
		}
		// The check is case-sensitive and needs no leading slash, unlike splitRestPath, which
		// accepts "REST".
		if (!path.startsWith("rest/")) {
			return null;
		}

		String[] parts = StringUtil.splitOnChar(path, '/');
		List<String> segments = new ArrayList<>();
		for (String part : parts) {
			if (part.equals("v1") || part.equals("v2")) {
				segments.add(part);
				break;
			} else {
				segments.add(part);
			}
		}
		return String.join("/", segments) + "/";
	}

	public static String stripBasePath(String path) {

		if (path == null) {
			return null;
		}

		// The prefix is null when the path does not start with "rest/".
		return StringUtil.removePrefix(path, getRestBasePath(path));
	}

	public static String findRequestClassName(String path)
			throws ClassNotFoundException {
		String[] parts = splitRestPath(path);

		// Tries prefixes of 3, 4 and 5 segments, shortest first, and returns the first one that
		// loads as a RestRequest. Example: "rest/v1/User/x" tries
		// "welroren.secsignersigg.User" first, then "welroren.secsignersigg.UserResource".
		for (int i = 3; i <= parts.length && i <= 5; i++) {

			// try other package combinations or return class not found
			String name = buildClassName(parts, i);
			try {
				// try loading a class with that name and return its full name
				Class<? extends RestRequest> clazz = loadRequestClass(name);
				if(clazz != null) return name;
			} catch (ClassNotFoundException | InstantiationException ignored) {
			}
		}
		throw new ClassNotFoundException("Cannot find REST request class for path '" + path + "'.");
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends RestRequest> loadRequestClass(String name)
			throws InstantiationException, ClassNotFoundException {

		Class<?> clazz = null;
		try {
			clazz = Class.forName(name);
		} catch (ClassNotFoundException ignored) {
		}
		// The REST class of a path segment X is X or XResource of this package.
		if (clazz == null || !RestRequest.class.isAssignableFrom(clazz)) {
			clazz = Class.forName(name + "Resource");
		}

		// assert correct relationship between request and this generic handler
		if (!RestRequest.class.isAssignableFrom(clazz)) {
			// Classes that exist but are not RestRequest subclasses are treated as not found by
			// the callers.
			throw new InstantiationException(name + " is not of type REST request.");
		}
		return (Class<? extends RestRequest>) clazz;
	}

	private static String buildClassName(String[] parts, int i) {
		// The REST classes stand in this package under the name of the i-th segment.
		return RestRequest.class.getPackage().getName() + "." + parts[i - 1];
	}

	@NotNull
	private static String[] splitRestPath(String path)
			throws ClassNotFoundException {
		// ensure path exists and starts with rest package
		String[] parts = StringUtil.splitOnChar(path, '/');
		if (parts == null || parts.length < 1) {
			throw new ClassNotFoundException(
					"Cannot find REST request class. The URL has no path.");
		}
		if (!parts[0].equalsIgnoreCase("rest")) {
			throw new ClassNotFoundException(
					"Cannot find REST request class. The URL path does not point to rest package.");
		}
		// At least "rest", one more segment and a class segment are needed, since candidate names
		// start at 3 segments.
		if (parts.length < 3) {
			throw new ClassNotFoundException(
					"Cannot find REST request class. The URL path does not point to rest class.");
		}
		return parts;
	}

	@NotNull
	public static RestRequest createRequest(WebConnection connection,
	                                        HttpRequest request,
	                                        RequestTarget target,
	                                        Long orgId,
	                                        ServerSession session) {

		// validate the given input
		Objects.requireNonNull(connection, "Cannot load and init REST class. " +
				"WebServerConnection is null.");
		Objects.requireNonNull(request, "Cannot load and init REST class. " +
				"HttpRequestHeader is null.");
		Objects.requireNonNull(target, "Cannot load and init REST class. " +
				"HttpRequestUrl is null.");
		Objects.requireNonNull(orgId, "Cannot load and init REST class. " +
				"OrgId is null.");

		//reroute back legacy dashboard REST endpoints to new ones
		String targetPath = target.getPath();
		// The legacy dashboard paths are matched with or without a leading slash and get a
		// permanent 301 redirect to the new login paths.
		if ("/rest/v1/DashboardLogin".equals(StringUtil.prependIfMissing(targetPath, "/"))) {
			return new RedirectRestRequest(connection, request, target, orgId,
					session, "/rest/login/v1/DashboardLogin", 301);
		} else if ("/rest/v1/DashboardLogout".equals(StringUtil.prependIfMissing(targetPath, "/"))) {
			return new RedirectRestRequest(connection, request, target, orgId,
					session, "/rest/login/v1/DashboardLogout", 301);
		}

		// ensure path exists and starts with rest package
		String[] parts;
		// A malformed path never throws to the dispatcher; it turns into a not-found handler.
		try {
			parts = splitRestPath(targetPath);
		} catch (ClassNotFoundException e) {
			return new ClassNotFoundRequest(connection, request, target, orgId, session, e);
		}

		List<String> failedClassNames = new ArrayList<>();

		for (int i = 3; i <= parts.length && i <= 5; i++) {

			// try other package combinations
			String name = buildClassName(parts, i);

			// Example: "rest/login/v1/X" gives the 3-segment name
			// "welroren.secsignersigg.v1", which is a version and is skipped.
			if(EnvPathUtils.endsWithAny(name, new String[]{".v1", ".v2"})) {
				// a name ending with the version cannot be a REST class
				continue;
			}

			try {
				return createRequestFromPath(name, connection, request, target, orgId, session);
			} catch (ClassNotFoundException e) {
				failedClassNames.add(name);
			} catch (Exception ex) {
				failedClassNames.add(name);
				Logger.logException(ex);
			} catch (NoClassDefFoundError ignored) {
				failedClassNames.add(name);
			}
		}

		// cnf stays null only when every candidate ended in a version segment, so none was tried.
		ClassNotFoundException cnf = null;
		if(!failedClassNames.isEmpty()) {
			cnf =
					new ClassNotFoundException(failedClassNames.toString());
		}
		return new ClassNotFoundRequest(connection, request, target, orgId, session, cnf);
	}

	public static RestRequest createRequestFromPath(String name, WebConnection connection,
                                                    HttpRequest request, RequestTarget target, Long orgId, ServerSession session)
			throws ClassNotFoundException, InstantiationException, NoSuchMethodException,
			IllegalAccessException, InvocationTargetException {

		Class<? extends RestRequest> clazz = loadRequestClass(name);

		// init the instance
		return RestRequestResolver.instantiateRequest(clazz, connection, request, target, orgId, session);
	}

	public static RestRequest instantiateRequest(Class<? extends RestRequest> clazz,
			WebConnection connection,
			HttpRequest request,
			RequestTarget target,
			Long orgId,
			ServerSession session)
			throws ClassNotFoundException, InstantiationException,
					NoSuchMethodException, IllegalAccessException,
					InvocationTargetException {

		// init the instance
		try {
			return clazz.getDeclaredConstructor(
					WebConnection.class,
					HttpRequest.class,
					RequestTarget.class,
					Long.class,
					ServerSession.class)
					.newInstance(connection, request, target, orgId, session);
		} catch (NoSuchMethodException e) {
			// most request classes have no constructor of their own: they get the request data by init
			RestRequest restRequest = clazz.getDeclaredConstructor().newInstance();
			restRequest.init(connection, request, target, orgId, session);
			return restRequest;
		}
	}

}
