/*
 * Answers REST connection-test requests and reports each outcome in result as connectionSuccess
 * plus an optional error text. The dashboardMode flag and the first path segment pick the branch.
 * Without dashboardMode it checks the caller's permission, then either replies at once or connects
 * back to a given https base URL, checks the reply body and validates the server certificate
 * chain. With dashboardMode it probes a configured proxy, asks the remote API to test outbound or
 * inbound reachability, or runs a Let's Encrypt staging trial. As a ServerPool it hands the proxy
 * list and credentials loaded by loadProxySettings back to ProxySocket.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.http.TCPHostPort;

public class ConnectionTestService extends AbstractRestHandler implements ServerPool
{
	/**
	 * Picks the doGet branch. Only the non-dashboard branch calls permissionChecker itself; the
	 * dashboard branch goes straight to its mode.
	 */
	protected boolean dashboardMode;

	@SuppressWarnings("unchecked")
	@Override
	protected void doGet(final RequestContext context, final Connection dbcon) throws RestException
	{
		// answer connection test requests from the install client or the dashboard
		if (!dashboardMode)
		{
			// The permission is checked before the parameters, so a caller without rights gets 403
			// whatever it sent.
			if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.ServerConnection", context, dbcon))
			{
				throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to do a connection test.", 403);
			}
			if (!isUsingRestDefaults())
			{
				throw new RestException("Parameters missing", 403);
			}
			// The first path segment names the test ("internet" or "internetpingback"). It is
			// matched case-insensitively; any other value ends in "Parameter Unknown".
			final String connectionTestMode = getPathParam(0);

			// requests without the dashboard parameter come from the install client
			boolean isVoiceRequest = null == getFirstParamValue(new String[] { "dashboard" });
			// The client type is used only in trace messages. isVoiceRequest also decides below
			// whether the marker body is required.
			String clientType = "install client";
			if (!isVoiceRequest)
			{
				clientType = "identity dashboard";
			}
			// For an outgoing test the reply itself is the evidence, so success is returned with
			// no further work.
			if ("internet".equalsIgnoreCase(connectionTestMode))
			{
				Logger.logTrace("Received a connection test request from " + clientType + " to test the outgoing connection.");
				result = new HashMap<>();
				result.put("connectionSuccess", Boolean.TRUE);
			}
			else if ("internetpingback".equalsIgnoreCase(connectionTestMode))
			{
				// The whole URL is lowercased before parsing, so the checks below compare the
				// scheme and host in lower case.
				String baseURL = getFirstParamValue(new String[] { "baseurl" }).toLowerCase();
				Logger.logTrace("Received a connection test request from " + clientType + " to test the incoming connection to the BaseURL '" + baseURL + "'");

				// try to reach the https endpoint for this url
				URL myURL;
				try
				{
					// validate if this is a valid baseurl before calling ourselves
					myURL = new URL(baseURL);
					// Each rule throws MalformedURLException, so the single catch below turns
					// every rejection into an "Invalid Base URL - " error with the rule's message.
					if (!myURL.getProtocol().equalsIgnoreCase("https"))
					{
						throw new MalformedURLException("Base URL is not a https url.");
					}
					// A bare host with an empty path or a single "/" passes. A base URL with path
					// "/app" is rejected.
					if (!myURL.getPath().isEmpty() && !myURL.getPath().equals("/"))
					{
						throw new MalformedURLException("Base URL contains a path which is not allowed.");
					}
					if (myURL.getQuery() != null)
					{
						throw new MalformedURLException("Base URL contains a query part which is not allowed.");
					}
					// getPort returns -1 when no port is written, so only an explicit port 80 is
					// refused. An explicit 443 or 8443 passes.
					if (myURL.getPort() == 80)
					{
						throw new MalformedURLException("Base URL uses port 80 which is reserved for unencrypted HTTP connections.");
					}
					if (myURL.getHost().equalsIgnoreCase("localhost"))
					{
						throw new MalformedURLException("Base URL uses localhost which is not allowed.");
					}
					// Matches four dot-separated decimal octets, each 0–255, so a dotted IPv4 host
					// is rejected while a DNS name passes.
					if (myURL.getHost().matches("^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$"))
					{
						throw new MalformedURLException("Base URL is an IP address which is not allowed.");
					}
				}
				catch (Exception e)
				{
					// invalid base url to check for installer or dashboard...
					Logger.logException(e);
					Logger.logWarning("Can't connect to server to check internet pingback for install wizard because the base url is malformed");
					result = new HashMap<>();
					result.put("connectionSuccess", Boolean.FALSE);
					result.put("error", "Invalid Base URL - " + e.getMessage());
					// Returns without connecting, so an invalid URL never leads to an outgoing
					// request.
					return;
				}

				try
				{
					// The no-op cookie writer accepts any peer certificate during the handshake.
					// validateCertChain judges the chain only after the body has been read.
					final HttpClient myRequest = new SocketHttpConnection(baseURL, "GET", context.getTlsSessionCache(), context.getMinVersion(),
						context.getMaxVersion(), new CookieWriter()
						{
							@Override
							public void writeCookies(X509Cert[] peerCerts, String fqdn)
							{
								// no cert validation here, the chain is checked separately below
							}
						}, false, 10000, null, null, null, false);
					myRequest.sendRequest();

					final DocumentContent resp = myRequest.getResponse(false);
					// The body is decoded with the platform default charset and compared exactly,
					// with no trimming.
					final String connectionTestConfirm = new String(resp.getContent());
					// the install client expects the connection test marker, dashboard requests only get the cert chain check
					if (isVoiceRequest && !connectionTestConfirm.equals("SECSIGNCONNECTIONTEST"))
					{
						Logger.logWarning("Can't connect to server to check internet pingback for install wizard because the result is not what was expected: "
							+ connectionTestConfirm);
						result = new HashMap<>();
						result.put("connectionSuccess", Boolean.FALSE);
						result.put("error", "Received unexpected data from host.");
					}
					else
					{
						// we got the correct host, validate cert chain
						String errorMsg = validateCertChain(myRequest.getCertificates(), myURL.getHost());
						// validateCertChain returns null for an accepted chain and a user-facing
						// message otherwise.
						if (errorMsg != null)
						{
							result = new HashMap<>();
							result.put("connectionSuccess", Boolean.FALSE);
							result.put("error", errorMsg);
						}
						else
						{
							result = new HashMap<>();
							result.put("connectionSuccess", Boolean.TRUE);
						}
					}
				}
				catch (Exception e)
				{
					// Any connect, TLS or read failure ends here with the generic error "Other";
					// the cause is only logged.
					Logger.logException(e);
					Logger.logWarning("Can't connect to server to check internet pingback for install wizard");
					result = new HashMap<>();
					result.put("connectionSuccess", Boolean.FALSE);
					result.put("error", "Other");
				}
			}
			else
			{
				throw new RestException("Parameter Unknown", 403);
			}
		}
		// dashboard mode
		else
		{
			if (!isUsingRestDefaults())
			{
				throw new RestException("Parameters missing", 403);
			}
			final String connectionTestMode = getPathParam(0);
			if ("proxy".equalsIgnoreCase(connectionTestMode))
			{
				try
				{
					// Reloads the configuration and refreshes proxyPorts and proxyCredentials
					// before the proxy check reads them.
					loadProxySettings();
				}
				catch (Exception e)
				{
					result = new HashMap<>();
					result.put("connectionSuccess", Boolean.FALSE);
					result.put("error", "Error reading the proxy settings");
				}
				// lookupHosts ignores the host name it is given and returns proxyPorts, so only
				// the first configured proxy is probed with a plain TCP connect.
				if (proxyPorts != null && proxyPorts.length > 0)
				{
					TCPHostPort[] httpApiProxyPorts = lookupHosts("api.vendor.example");
					String errorMsg = checkProxyReachable(httpApiProxyPorts[0].getHostName(), httpApiProxyPorts[0].getPort());
					if (errorMsg == null)
					{
						result = new HashMap<>();
						result.put("connectionSuccess", Boolean.TRUE);
					}
					else
					{
						result = new HashMap<>();
						result.put("connectionSuccess", Boolean.FALSE);
						result.put("error", errorMsg);
					}
				}
				else
				{
					result = new HashMap<>();
					result.put("connectionSuccess", Boolean.FALSE);
					result.put("error", "No proxy configured");
				}
			}
			else if ("internet".equalsIgnoreCase(connectionTestMode))
			{
				try
				{
					loadProxySettings();
					// Asks the remote API to run the same "internet" test from its side, over the
					// proxy setup that was just loaded.
					JsonObject returnObj = callConnectionTestApi(context, connectionTestMode);
					// The flag is read as a string. Only "true" in any letter case counts as
					// success; any other value is reported with the whole returned object.
					if (Boolean.parseBoolean(returnObj.getString("connectionSuccess")))
					{
						result = new HashMap<>();
						result.put("connectionSuccess", Boolean.TRUE);
					}
					else
					{
						Logger.logError("Can't connect to prod server to check internet connectivity. Result is not as expected: " + returnObj);
						result = new HashMap<>();
						result.put("connectionSuccess", Boolean.FALSE);
						result.put("error", "Result is not as expected: " + returnObj);
					}
				}
				catch (UnknownHostException e)
				{
					Logger.logException(e);
					Logger.logError("Can't connect to prod server to check internet connectivity: " + e);
					result = new HashMap<>();
					result.put("connectionSuccess", Boolean.FALSE);
					result.put("error", "Unknown Host - Could not resolve the IP address for the hostname.");
				}
				catch (ConnectException e)
				{
					Logger.logException(e);
					Logger.logError("Can't connect to prod server to check internet connectivity: " + e);
					result = new HashMap<>();
					result.put("connectionSuccess", Boolean.FALSE);
					result.put("error", "Connection Failed - " + e.getMessage());
				}
				catch (NoRouteToHostException e)
				{
					Logger.logException(e);
					Logger.logError("Can't connect to prod server to check internet connectivity: " + e);
					result = new HashMap<>();
					result.put("connectionSuccess", Boolean.FALSE);
					result.put("error", "No route to host");
				}
				catch (Exception e)
				{
					Logger.logException(e);
					Logger.logError("Can't connect to prod server to check internet connectivity: " + e);
					result = new HashMap<>();
					result.put("connectionSuccess", Boolean.FALSE);
					result.put("error", e.getMessage());
				}
			}
			else if ("internetpingback".equalsIgnoreCase(connectionTestMode))
			{
				// start the connection test webserver and ask prod to connect back to our base url
				startConnectionTestServer(true);
				try
				{
					// The base URL is passed through as given; the remote side is expected to
					// connect to it and reach the test web server started just above.
					String baseURL = getFirstParamValue(new String[] { "baseurl" });
					loadProxySettings();
					JsonObject returnObj = callConnectionTestApi(context, connectionTestMode + "?baseurl=" + baseURL);
					// A reply without connectionSuccess is treated as a failed call (403). A reply
					// with the flag false is a normal negative result that may carry the remote
					// error text.
					if (!returnObj.hasKey("connectionSuccess"))
					{
						Logger.logError("Can't connect to prod server to check internet pingback. Result is not as expected: " + returnObj);
						throw new RestException("Connection failure", 403);
					}
					else if (Boolean.parseBoolean(returnObj.getString("connectionSuccess")))
					{
						result = new HashMap<>();
						result.put("connectionSuccess", Boolean.TRUE);
					}
					else
					{
						result = new HashMap<>();
						result.put("connectionSuccess", Boolean.FALSE);
						if (returnObj.hasKey("error"))
							result.put("error", returnObj.getRawValue("error"));
					}
				}
				catch (IOException | SecSignerException | JsonParseException e)
				{
					Logger.logException(e);
					Logger.logError("Can't connect to prod server to check internet pingback: " + e);
					// Transport and parse failures become a 403 RestException rather than a
					// connectionSuccess=false result.
					throw new RestException("Connection failure", 403);
				}
			}
			else if ("letsencrypt".equalsIgnoreCase(connectionTestMode))
			{
				// temporarily override the Let's Encrypt staging environment config
				Logger.logTrace("Testing Let's Encrypt in staging environment");
				try
				{
					Map<String, String> map = new HashMap<>();
					map.put("acme.letsencrypt.staging", "on");
					// The staging flag is switched on in stored config and then reloaded into the
					// RequestContext. A later step needs testWebServer, which is set only after an
					// internetpingback request has run.
					PropertiesHandler.applyPropertyMap(map);

					RequestContext.getInstance().setConfiguration(ConfigLoader.getConfiguration());
					// The test web server's key store is cast to StaticTlsServer and installed in
					// the request context, so the ACME run below uses that server's TLS identity.
					context.setTlsServer((StaticTlsServer) testWebServer.getKeyStore());

					// The task runs execute, process(null, null) and execute again in that order
					// on one instance.
					ScanWaitTask letsEncryptScanWaitTask = new ScanWaitTask();
					(letsEncryptScanWaitTask).execute();
					(letsEncryptScanWaitTask).process(null, null);
					(letsEncryptScanWaitTask).execute();

					// revert
					map.put("acme.letsencrypt.staging", "off");
					// This revert runs on success. If an exception is thrown, the catch below
					// switches staging back "off".
					PropertiesHandler.applyPropertyMap(map);

					result.put("connectionSuccess", Boolean.TRUE);
				}
				catch (Exception e)
				{
					// On failure the staging flag is switched back in its own try, so a failing
					// revert is only logged and does not hide the original error.
					Logger.logException(e);
					Logger.logError("There was an error testing Let's Encrypt");
					try
					{
						Map<String, String> revertMap = new HashMap<>();
						revertMap.put("acme.letsencrypt.staging", "off");
						PropertiesHandler.applyPropertyMap(revertMap);
					}
					catch (Exception revertE)
					{
						Logger.logException(revertE);
					}
					result.put("connectionSuccess", Boolean.FALSE);
					result.put("error", e);
				}
			}
		}
	}

	/**
	 * Calls the remote ServerConnection endpoint with MODE appended to the path, so MODE may carry
	 * a query string such as "internetpingback?baseurl=...". The JSON reply body is parsed and
	 * returned; network and parse errors propagate to the caller.
	 */
	public static JsonObject callConnectionTestApi(RequestContext context, String MODE) throws SecSignerException, IOException, JsonParseException
	{
		// call the test method on prod
		final String urlStr = "https://api.vendor.example:443/rest/v1/ServerConnection/" + MODE;
		// Basic authentication: the fixed "user:secret" form is Base64-encoded and prefixed with
		// "Basic ".
		final Map<String, String> headers = Collections.singletonMap("Authorization", "Basic " + Base64Codec.encode("INSTALL_CLIENT:<API_SECRET>"));
		return JsonParser.parse(HttpClient.httpRequest(urlStr, "GET", headers, null, null, false, context.getSettings().isUseJdkUrlConnection(),
			context.getTlsSessionCache(), context.getMinVersion(), context.getMaxVersion(), null, false).getContent());
	}

	/**
	 * Filled by loadProxySettings and returned as-is by lookupHosts. It is null or empty when no
	 * proxy is configured, which the proxy test reports as "No proxy configured".
	 */
	private TCPHostPort[] proxyPorts;
	/**
	 * Maps each proxy host to its credentials. It is passed to ProxySocket.loadProxies and read by
	 * queryValues when a proxy asks for a login.
	 */
	private Hashtable<TCPHostPort, String[]> proxyCredentials = new Hashtable<>();

	private final void loadProxySettings() throws IOException
	{
		RequestContext.getInstance().setConfiguration(ConfigLoader.getConfiguration());
		List<String> permanentProxies = new ArrayList<>();

		// permanentProxies is filled by loadProxies and handed on to configure; it is not kept in
		// a field.
		this.proxyPorts = ProxySocket.loadProxies(RequestContext.getInstance().getSettings(), this.proxyCredentials, permanentProxies);

		// Registers this object as the ServerPool, so ProxySocket later calls lookupHosts,
		// queryValues and registerPath on it.
		ProxySocket.configure(this, permanentProxies);
	}

	/**
	 * Returns null when a TCP connection to proxyServer:port can be opened and closed again;
	 * otherwise it returns a user-facing message. Example: an unresolvable name gives "Unknown
	 * Host 'name'".
	 */
	public static String checkProxyReachable(String proxyServer, int port)
	{
		try
		{
			Logger.logTrace("Testing proxy server " + proxyServer + ":" + port);
			// Only a plain TCP connect is tried; no proxy protocol or login is exchanged.
			Socket testSocket = new Socket(proxyServer, port);
			testSocket.close();
		}
		catch (UnknownHostException e)
		{
			Logger.logException(e);
			Logger.logError("Cannot connect to proxy because the host is unknown");
			return "Unknown Host '" + proxyServer + "'";
		}
		catch (ConnectException e)
		{
			Logger.logException(e);
			Logger.logError("Cannot connect to proxy:" + e);
			return "Connection Failed - " + e.getMessage();
		}
		catch (Exception e)
		{
			Logger.logException(e);
			Logger.logError("Cannot connect to proxy");
			return "Cannot connect to proxy" + e.getMessage();
		}
		Logger.logTrace("Successfully connected to proxy server " + proxyServer + ":" + port);
		return null;
	}

	/**
	 * Static, so one test server is shared by every instance and request. It stays null until an
	 * internetpingback dashboard request starts it, and later requests reuse it.
	 */
	private static SetupWizardConnectionTestServer testWebServer;

	/**
	 * Start the connection test webserver on a separate thread unless it's already running.
	 */
	private static void startConnectionTestServer(boolean allowDashboard)
	{
		try
		{
			Logger.logInfo("Starting Connection Test WebServer");
			// The configuration is reloaded first so that a new server, and the key store set on
			// an existing one, use current settings.
			RequestContext.getInstance().setConfiguration(ConfigLoader.getConfiguration());
			RequestContext.getInstance().getTlsServer();
			// in case it wasn't started so far, start webserver with the properties loaded above
			if (testWebServer == null)
			{
				// allowDashboard is used only when the server is first created. Later calls with
				// another value do not rebuild the server.
				testWebServer = new SetupWizardConnectionTestServer(allowDashboard);
				testWebServer.setName(ThreadNameUtil.getCurrentThreadName());
				testWebServer.startServer();
			}
			else
			{
				Logger.logInfo("Connection Test WebServer already running");
				// A running server gets the current TLS key store, so certificate changes take
				// effect without a restart.
				testWebServer.setKeyStore(RequestContext.getInstance().getTlsServer());
			}

			// with Let's Encrypt configured, the test webserver gets the dummy certificate
			if (RequestContext.getInstance().getSettings().getAcmeHostnamesToCertify() != null)
			{
				Logger.logInfo("Setting Lets Encrypt Dummy Cert for Connection Test Webserver");
				// This replaces the key store set above. The dummy certificate it serves is the
				// one validateCertChain accepts by its common name.
				testWebServer.setKeyStore(new DummyCertProvider(RequestContext.getInstance(), new SecureRandomSource(RequestContext.getRandom()),
					RequestContext.getInstance().getSettings().getWebServerPort()));
			}
		}
		catch (Exception e)
		{
			// Start failures are logged only. The caller continues and asks the remote API to
			// connect back even if no server is listening.
			Logger.logError("Cannot start Connection Test WebServer: " + e);
			Logger.logException(e);
		}
	}

	/**
	 * Validate the cert chain against a mozilla CA list
	 */
	public static String validateCertChain(X509Cert[] theCertChain, String MyFQDN)
	{
		// Checks run in a fixed order: staging issuer, then installer dummy cert, then a single
		// self-signed cert, then Mozilla CA validation. The first one that applies decides the
		// result, and null means accepted.
		try
		{
			Logger.logTrace("Checking certificate chain for validity");
			for (int i = 0; i < theCertChain.length; i++)
			{
				X509Cert theCert = theCertChain[i];
				Logger.logTrace("TLS Server Cert [" + i + "] : " + theCert.getSubject().getRdnString());
			}

			// check for Let's Encrypt staging environment
			if (theCertChain.length > 0 && theCertChain[0].getIssuerOrganization().equalsIgnoreCase("(STAGING) Let's Encrypt"))
			{
				Logger.logWarning("Server is using Let's Encrypt in Staging Environment.");
				return "You are using Lets's Encrypt in the staging environment. You need to switch to the Let's Encrypt production environment for a valid certificate.";
			}
			// the installer's dummy certificate is accepted as valid
			if (theCertChain.length == 1 && theCertChain[0].getSubject().getCommonName().equals("Lets Encrypt Dummy Cert"))
			{
				Logger.logTrace("Server uses Lets Encrypt Dummy Cert from the Installer");
				return null;
			}

			// a single self-signed certificate is rejected
			if (theCertChain.length == 1 && theCertChain[0].verifySignature(theCertChain[0]))
			{
				Logger.logWarning("Cert chain is not valid because the server certificate is self signed");
				return "You are using a self-signed certificate. A web browser will not accept this if this is not specially configured.";
			}

			// check the cert chain against mozilla CA list
			CertificateChainValidator cv = HttpsCertValidator.getMozillaValidator();
			// Without the CA list the chain is accepted rather than rejected.
			if (cv == null)
			{
				Logger.logWarning("Can't load Mozilla CA list from Jar to check certificates. Will skip this check.");
				return null;
			}
			try
			{
				List<String> errors = checkCertChain(cv, theCertChain, MyFQDN);
				if (errors == null)
				{
					// cert chain ok
					return null;
				}
				// Errors are joined with a trailing space each: ["a", "b"] becomes "a b ".
				String errorMsg = "";
				for (String s : errors)
				{
					errorMsg += s + " ";
				}
				Logger.logWarning("The certificate chain is not valid: " + errorMsg);
				return "The configured certificate chain is not valid - " + errorMsg;
			}
			catch (IOException ioE)
			{
				Logger.logException(ioE);
				Logger.logWarning("The certificate chain is not valid: " + ioE);
				return "The configured certificate chain is not valid.";
			}
		}
		catch (Exception e)
		{
			Logger.logError("Can't check cert chain: " + e);
		}

		// Reached only when an unexpected exception escapes the checks above.
		return "Invalid Certificate Chain";
	}

	/**
	 * Checks the cert chain for validity against the Mozilla CA list. The 0 index entry is the server cert, all the rest of the chain. Returns a list of error message if the
	 * cert chain is not valid, or null if the cert chain is ok.
	 *
	 * @see CertChainValidator
	 */
	private static List<String> checkCertChain(CertificateChainValidator cv, final X509Cert[] theCertChain, String MyFQDN) throws IOException
	{
		// Splits the chain: index 0 is the leaf and the rest are intermediates. With three
		// certificates, indices 1–2 are copied into a two-element array.
		final X509Cert[] theServerCerts;
		final X509Cert theServerCert;
		try
		{
			theServerCert = theCertChain[0];
			if (theCertChain.length <= 1)
			{
				// A single-certificate chain passes null, not an empty array, to addCaCerts.
				theServerCerts = null;
			}
			else
			{
				theServerCerts = new X509Cert[theCertChain.length - 1];
				System.arraycopy(theCertChain, 1, theServerCerts, 0, theCertChain.length - 1);
			}
		}
		catch (Exception e)
		{
			throw new IOException("The server has sent a cert chain that is not parsable: " + e);
		}

		List<String> errors = new ArrayList<>();
		List<String> hostNames = new ArrayList<>();
		// Full CA and linkage checks and both expiry checks are enabled. Only the end-entity
		// certificate is checked against these rules.
		boolean ignoreCAandLinkageChecks = false;
		boolean checkOnlyEndEntityCert = true;
		boolean ignoreCrlExpiredCheck = false;
		boolean ignoreCertExpiredCheck = false;
		// The intermediates are added to the validator's CA store so the leaf can be linked
		// through them to a trusted root.
		cv.addCaCerts(theServerCerts);
		final int valid = cv.validate(
			theServerCert, new Date(),
			errors, hostNames,
			ignoreCAandLinkageChecks,
			checkOnlyEndEntityCert,
			ignoreCrlExpiredCheck,
			ignoreCertExpiredCheck
		);
		// A validate return value of 1 means accepted. Any other value returns the errors
		// collected by the validator.
		if (1 != valid)
		{
			Logger.logWarning("Server certificate of " + theServerCert.getSubject().getRdnString() + " not accepted during certificate chain validation.");
			for (String error : errors)
			{
				Logger.logWarning(error);
			}
			return errors;
		}

		// test if the result returned the correct host names for this cert
		for (String altName : theServerCert.getDnsNames())
		{
			if (SslOptions.matchesHostName(MyFQDN, altName))
			{
				Logger.logTrace("Server certificate of " + theServerCert.getSubject().getRdnString() + " contains the subject name \"" + altName + "\" which matches the connected host name \"" + MyFQDN + "\".");
				return null;
			}
		}
		// no subject name of the server cert matches the host name
		Logger.logWarning("Server certificate of " + theServerCert.getSubject().getRdnString() + " does not contain a subject name matching the expected host name \"" + MyFQDN + "\".");
		return Collections.singletonList("Server certificate of " + theServerCert.getSubject().getRdnString() + " does not contain a subject name matching the expected host name \"" + MyFQDN + "\".");
	}

	@Override
	protected void doPost(final RequestContext context, final Connection dbcon) throws RestException
	{
		throw methodNotAllowed();
	}

	@Override
	protected void doDelete(final RequestContext context, final Connection dbcon) throws RestException
	{
		throw methodNotAllowed();
	}

	@Override
	protected Set<Integer> allowedMethods()
	{
		// Only GET is allowed; doPost and doDelete reject any call that still reaches them.
		return getOnlyMethods;
	}

	@Override
	public StringBuilder createHtml()
	{
		// No HTML view; this handler answers only through result.
		return null;
	}
	@Override
	public TCPHostPort[] lookupHosts(String targetHost)
	{
		// targetHost is ignored. Every lookup, whatever host ProxySocket wants to reach, gets the
		// full configured proxy list.
		return proxyPorts;
	}
	@Override
	public String[] queryValues(TCPHostPort host, String realm) throws ServiceException
	{
		Logger.logTrace("Getting proxy username for " + host);
		// Credentials are looked up by the exact proxy host key that lookupHosts handed out.
		final String[] creds = this.proxyCredentials.get(host);
		if (null == creds)
		{
			// A proxy asking for a login that has no stored credentials makes the request fail
			// with status 422.
			throw new ServiceException(422,
				"HTTP proxy asks for name and password for " + host + " but none are defined in property file.");
		}
		return creds;
	}
	@Override
	public void registerPath(TCPHostPort host, String realm) throws ServiceException
	{
		// Always throws, so a proxy that rejects the supplied login ends the request with status
		// 422.
		throw new ServiceException(422, "No or wrong password for proxy configured.");
	}
	@Override
	public boolean isAvailable()
	{
		return true;
	}

}
