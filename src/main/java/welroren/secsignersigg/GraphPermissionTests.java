/*
 * Probes Graph API permissions by running each public method whose name starts with "test" and
 * recording the HTTP status of its request. Each probe's request passes through the overridden
 * sendAuthenticatedRequest, which adds a bearer token, sends the request and stores the status
 * under the test name. A success is stored as 200 and a failed request as its error status.
 * getPermissionResults hands out the collected map.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GraphPermissionTests extends GraphApiClient {

    /**
     * The key is the calling method's name with "test" removed, and the value is the status; a
     * repeated run overwrites the earlier value.
     */
    private HashMap<String, Integer> permissionResults;
    private RequestContext appContext;
    private String testPrefix = "test";

    private static String graphBaseUrl2 = "https://graph.microsoft.com";

    public GraphPermissionTests(String tokenUrl, TlsClientSessionCache sessionCache, String clientId, String clientSecret, boolean useDelegated) {
	super(tokenUrl, sessionCache, clientId, clientSecret, null, useDelegated);
	permissionResults = new HashMap<String, Integer>();
	appContext = RequestContext.getInstance();
    }

    // run all the tests
    public void loadPurviewLibrary() {
	String className = this.getClass().getCanonicalName();
	Class<?> testClass = null;
	try {
	    testClass = Class.forName(className);
	} catch (ClassNotFoundException e) {
	    Logger.logException(e);
	}

	// getMethods also lists inherited public methods, so any of them with the prefix run too;
	// invoke passes no arguments, and a failing call is logged while the loop continues.
	for (Method method : testClass.getMethods()) {
	    if (method.getName().startsWith(testPrefix)) {
		try {
		    method.invoke(this);
		} catch (Exception e) {
		    Logger.logException(e);
		}
	    }
	}
    }

    // every test runs this method to check if the graph API call was successful
    @Override
    protected DocumentContent sendAuthenticatedRequest(String url, String method, Map<String, String> headers,
	    byte[] content, String contentType, boolean followRedirects) throws IOException {

	DocumentContent response = null;
	boolean success = false;

	// get the name of the test
	int stacktraceIndex = 2;
	// Index 0 is getStackTrace and 1 is this method, so 2 is the immediate caller; testReadUsers
	// gives the key ReadUsers.
	String methodName = Thread.currentThread().getStackTrace()[stacktraceIndex].getMethodName();
	String testName = methodName.replace(testPrefix, "");

	// add the bearer token to the given headers and send the request
	Map<String, String> newHeaders2 = Collections.singletonMap("Authorization", "Bearer " + getAccessToken());
	Map<String, String> newHeaders = null;
	if (null == headers) {
	    newHeaders = newHeaders2;
	} else {
	    newHeaders = new HashMap<>();
	    newHeaders.putAll(headers);
	    // The Authorization header is added last, so it replaces one the caller passed.
	    newHeaders.putAll(newHeaders2);
	}
	boolean useJdkUrlConnection = appContext.getSettings().isUseJdkUrlConnection();

	try {
	    response = welroren.secsignersigg.HttpClient.httpRequest(url, method, newHeaders, content, contentType,
		    true, useJdkUrlConnection, this.sessionCache, 0, Integer.MAX_VALUE,
		    null, false);
	    success = true;
	} catch (SecSignerException ex) {
	    // check if the graph API call was successful
	    int statusCode = ex.getStatus();

	    if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
		Logger.logTrace("The Graph API Test '" + methodName
			+ "' failed. The token has been rejected. Status code: '" + HttpURLConnection.HTTP_UNAUTHORIZED
			+ "'.");
	    } else if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
		Logger.logTrace("The Graph API Test '" + methodName
			+ "' failed due to not having the required permissions. Status code: '"
			+ HttpURLConnection.HTTP_FORBIDDEN + "'.");
	    }
	    // Every error status is stored, not only 401 and 403.
	    permissionResults.put(testName, statusCode);
	} catch (IOException e) {
	    // An I/O failure stores nothing for the test, and null is returned.
	    Logger.logException(e);
	}
	if (success) {
	    // track result
	    Logger.logTrace("The Graph API Test '" + methodName + "' was successfull. Status code: '"
		    + HttpURLConnection.HTTP_OK + "'.");
	    // Any successful response is stored as 200, whatever status it actually carried.
	    permissionResults.put(testName, HttpURLConnection.HTTP_OK);
	}
	return response;
    }

    // return the map with the results
    public Map<String, Integer> getPermissionResults() {
	if (permissionResults.isEmpty()) {
	    Logger.logTrace("No Graph API permission tests have been run yet.");
	}
	// This returns the live map, so results from later tests show up in it.
	return permissionResults;
    }

}
