/*
 * Answers GET-only connectivity checks for a user holding the connection-test right. With REST
 * defaults, the first path segment picks the check. "proxy" probes the first configured proxy for
 * the outbound API host. "internet" asks a remote test API whether this server can reach it.
 * "internetpingback" asks that API to call back this server's own base URL. Each check writes
 * "connectionSuccess" and, on failure, "error" into the shared result map; without REST defaults,
 * result instead reports the proxy and port settings, and createHtml renders that same map.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Set;

import welroren.http.TCPHostPort;

/**
 * Resource which allows to check network connectivity
 */
public class ConnectionTestResource extends
        RestRequest {

    /** {@inheritDoc} */
    @Override
    protected Set<Integer> allowedMethods() {
        // POST and DELETE are also overridden to throw, so GET is the only working method.
        return getOnlyMethods;
    }

    @Override
    protected void doGet(final RequestContext requestContext, final Connection dbConnection)
    throws SecResultException
    {
        // The right is checked before any network call, so an unauthorized user triggers no
        // outbound traffic and gets 403.
        if(!permissionChecker.hasPermission("welroren.secsignid.rest.v2.ConnectionTest", requestContext, dbConnection))
            throw new SecResultException("User '" + permissionChecker.getUserName() +
                    "' is not allowed to do a connection test.",
                    HttpURLConnection.HTTP_FORBIDDEN);
        
        if (isUsingRestDefaults())
        {
            // The segment is compared ignoring case; a segment matching none of the three checks
            // leaves result unassigned by this method.
            final String param = getPathParam(0);
            if("proxy".equalsIgnoreCase(param))
            {
                // Proxies are looked up only for the one fixed API host, not for arbitrary
                // destinations.
                final TCPHostPort[] proxies = ProxySocket.getProxies("httpapi.secsign.com");
                
                // Both a null and an empty proxy array end in the "No proxy configured" answer.
                if(null != proxies && proxies.length > 0)
                {
                    // Only proxies[0] is probed; a null message means reachable, and any other
                    // string becomes the "error" value returned to the caller.
                    final String proxyReachErrorMsg =  ConnectionTestService
                            .checkProxyReachable(proxies[0].getHostName(), proxies[0].getPort());
                            
                    if (proxyReachErrorMsg == null)
                    {
                        result = new HashMap<>();
                        result.put("connectionSuccess", Boolean.TRUE);
                    }
                    else
                    {
                        result = new HashMap<>();
                        result.put("connectionSuccess", Boolean.FALSE);
                        result.put("error", proxyReachErrorMsg);
                    }
                }
                else
                {
                    result = new HashMap<>();
                    result.put("connectionSuccess", Boolean.FALSE);
                    result.put("error", "No proxy configured");
                }
            }
            else if ("internet".equalsIgnoreCase(param))
            {
                // Network failures are turned into readable error text instead of an exception, so
                // the request still succeeds with connectionSuccess false; the specific socket
                // exceptions must precede the generic catch, which passes on the raw message.
                try
                {
                    JsonObject jsonObj = ConnectionTestService.callConnectionTestApi(requestContext, param);
                    // Any value other than "true" (ignoring case) counts as failure, and the whole
                    // JSON reply is put into the error text.
                    if (Boolean.parseBoolean(jsonObj.getString("connectionSuccess")))
                    {
                        result = new HashMap<>();
                        result.put("connectionSuccess", Boolean.TRUE);
                    }
                    else
                    {
                        Logger.logError("Can't connect to prod server to check internet connectivity. Result is not as expected: " + jsonObj);
                        result = new HashMap<>();
                        result.put("connectionSuccess", Boolean.FALSE);
                        result.put("error", "Result is not as expected: " + jsonObj);
                    }
                }
                catch (UnknownHostException ex)
                {
                    Logger.logException(ex);
                    Logger.logError("Can't connect to prod server to check internet connectivity: " + ex);
                    result = new HashMap<>();
                    result.put("connectionSuccess", Boolean.FALSE);
                    result.put("error", "Unknown Host - Could not resolve the IP address for the hostname.");
                }
                catch (ConnectException ex)
                {
                    Logger.logException(ex);
                    Logger.logError("Can't connect to prod server to check internet connectivity: " + ex);
                    result = new HashMap<>();
                    result.put("connectionSuccess", Boolean.FALSE);
                    result.put("error", "Connection Failed - " + ex.getMessage());
                }
                catch (NoRouteToHostException ex)
                {
                    Logger.logException(ex);
                    Logger.logError("Can't connect to prod server to check internet connectivity: " + ex);
                    result = new HashMap<>();
                    result.put("connectionSuccess", Boolean.FALSE);
                    result.put("error", "No route to host");
                }
                catch (Exception ex)
                {
                    Logger.logException(ex);
                    Logger.logError("Can't connect to prod server to check internet connectivity: " + ex);
                    result = new HashMap<>();
                    result.put("connectionSuccess", Boolean.FALSE);
                    result.put("error", ex.getMessage());
                }
            }
            else if ("internetpingback".equalsIgnoreCase(param))
            {
                try
                {
                    // build REST API link with the own base URL
                    final String baseUrl = requestContext.getSettings().getSecSignIdBaseUrl();
                    // For base URL B, the remote path becomes
                    // "internetpingback?baseurl=B&dashboard=1"; B is appended as is, without URL
                    // encoding.
                    String rest = param + "?baseurl=" + baseUrl + "&dashboard=1";

                    JsonObject jsonObj = ConnectionTestService.callConnectionTestApi(requestContext, rest);

                    // Unlike the "internet" check, a reply without the key is thrown as a 403
                    // failure instead of being returned as connectionSuccess false.
                    if(!jsonObj.hasKey("connectionSuccess"))
                    {
                        Logger.logError("Can't connect to prod server to check internet pingback. Result is not as expected: " + jsonObj);
                        throw new SecResultException("Connection failure", HttpURLConnection.HTTP_FORBIDDEN);
                    }
                    
                    if (Boolean.parseBoolean(jsonObj.getString("connectionSuccess")))
                    {
                        result = new HashMap<>();
                        result.put("connectionSuccess", Boolean.TRUE);
                    }
                    else
                    {
                        result = new HashMap<>();
                        result.put("connectionSuccess", Boolean.FALSE);
                        
                        // The remote error is copied as its raw JSON value, and only when the
                        // reply carries one.
                        if(jsonObj.hasKey("error"))
                            result.put("error", jsonObj.getRawValue("error"));
                    }
                }
                catch (IOException | SecSignerException | JsonParseException ex)
                {
                    // IO, signer and JSON parse failures all become the same 403 "Connection
                    // failure"; the details go only to the log.
                    Logger.logException(ex);
                    Logger.logError("Can't connect to prod server to check internet pingback: " + ex);
                    throw new SecResultException("Connection failure", HttpURLConnection.HTTP_FORBIDDEN);
                }
                
            }
            
        }
        else
        {
            // A proxy counts as activated when a proxy server name is configured for index -1, the
            // same index used for the host and port below.
            final boolean proxyActivated = requestContext.getSettings().getProxyServerName(-1) != null;

            // proxyActivated is stored as the string "true" or "false", while the port values keep
            // the types their getters return.
            result.put("proxyActivated", Boolean.toString(proxyActivated));
            
            result.put("baseurl", requestContext.getSettings().getSecSignIdBaseUrl());
            
            result.put("internalport", requestContext.getSettings().getWebServerPort());
            
            result.put("proxyhost", requestContext.getSettings().getProxyServerName(-1));
            
            result.put("proxyport", requestContext.getSettings().getProxyServerPort(-1));
        }
        
    }

    @Override
    public StringBuilder createHtml() {
        // Template keys are replaced with escaped values taken from the result map filled by
        // doGet.
        final StringBuilder sb = getPatternText("pattern/pattern_connectiontest.html");
        StringUtil.replaceKeysEscaped(sb, toTemplateMap(result));
        return sb;
    }

    // Not allowed
    @Override
    protected void doPost(final RequestContext requestContext, final Connection dbConnection)
    throws SecResultException
    {
        throw methodNotAllowed();
    }

    // Not allowed
    @Override
    protected void doDelete(final RequestContext requestContext, final Connection dbConnection)
    throws SecResultException
    {
        throw methodNotAllowed();
    }
}
