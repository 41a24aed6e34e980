package welroren.secsignersigg;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Client of the token endpoint of an OAuth 2.0 authorization server: gets access tokens for an
 * authorization code, a refresh token, the client's own credentials or a signed JWT.
 */
public class OAuthTokenClient
{
	/** Seconds to wait for the token endpoint. */
	private static final int TIMEOUT_SECONDS = 30;

	protected final String tokenUrl;
	protected final TlsClientSessionCache sessionCache;
	private final KeyStoreWithPassword clientKeyStore;
	protected final String clientId;
	private final String clientSecret;
	private final String scope;
	private final Map<String, String> extraParameters;
	private final boolean useJdkUrlConnection;

	/**
	 * @param tokenUrl
	 *            the token endpoint.
	 * @param sessionCache
	 *            the TLS sessions of the connections.
	 * @param clientKeyStore
	 *            the key of the client for TLS client authentication, or null.
	 * @param clientId
	 *            the ID of the client, or null.
	 * @param clientSecret
	 *            the secret of the client, or null.
	 * @param scope
	 *            the scope to ask for, or null.
	 * @param extraParameters
	 *            further form parameters of each token request, or null.
	 * @param useJdkUrlConnection
	 *            whether the JDK's URL connection is used instead of the own HTTP client.
	 */
	public OAuthTokenClient(final String tokenUrl, final TlsClientSessionCache sessionCache,
			final KeyStoreWithPassword clientKeyStore, final String clientId, final String clientSecret,
			final String scope, final Map<String, String> extraParameters, final boolean useJdkUrlConnection)
	{
		this.tokenUrl = tokenUrl;
		this.sessionCache = sessionCache;
		this.clientKeyStore = clientKeyStore;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.scope = scope;
		this.extraParameters = extraParameters;
		this.useJdkUrlConnection = useJdkUrlConnection;
	}

	/**
	 * @return the tokens for an authorization code.
	 */
	public HttpClientConfig requestTokenByAuthorizationCode(final String code, final String redirectUri)
			throws IOException
	{
		// LinkedHashMap keeps insertion order, so grant_type is the first parameter of the body.
		final Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("grant_type", "authorization_code");
		form.put("code", code);
		form.put("redirect_uri", redirectUri);
		// A null code or redirectUri is dropped from the body, not sent as an empty value.
		return new HttpClientConfig(requestTokens(form, false));
	}

	/**
	 * @return the tokens for a refresh token.
	 */
	public HttpClientConfig requestTokenByRefreshToken(final String refreshToken) throws IOException
	{
		final Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("grant_type", "refresh_token");
		form.put("refresh_token", refreshToken);
		return new HttpClientConfig(requestTokens(form, false));
	}

	/**
	 * @return the access token of the client itself.
	 */
	public String requestClientCredentialsToken() throws IOException
	{
		final Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("grant_type", "client_credentials");
		return new HttpClientConfig(requestTokens(form, false)).getAccessToken();
	}

	/**
	 * @return the access token for a signed JWT that asserts the client's identity.
	 */
	public String requestTokenWithJwt(final String signedJwt) throws SecSignerException
	{
		final Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("grant_type", "urn:ietf:params:oauth:grant-type:jwt-bearer");
		form.put("assertion", signedJwt);
		try
		{
			return new HttpClientConfig(requestTokens(form, false)).getAccessToken();
		}
		catch (final IOException ex)
		{
			throw new SecSignerException("Could not get an access token from " + tokenUrl + ": " + ex.getMessage(), ex);
		}
	}

	/**
	 * Exchanges an authorization code; the client authenticates with HTTP basic authentication.
	 * 
	 * @return the answer of the token endpoint.
	 */
	public JsonObject exchangeAuthorizationCodeWithBasicAuth(final String code, final String redirectUri)
			throws ServiceException
	{
		final Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("grant_type", "authorization_code");
		form.put("code", code);
		form.put("redirect_uri", redirectUri);
		try
		{
			return requestTokens(form, true);
		}
		catch (final IOException ex)
		{
			throw new ServiceException("Could not get the tokens from " + tokenUrl + ": " + ex.getMessage(), ex);
		}
	}

	/**
	 * Posts a token request. The client ID and secret go into the form, or with basicAuth into
	 * the Authorization header.
	 */
	protected JsonObject requestTokens(final Map<String, String> form, final boolean basicAuth) throws IOException
	{
		final Map<String, String> headers = new HashMap<String, String>();
		headers.put("Accept", "application/json");
		// With basicAuth but a null clientId the else branch runs, so a non-null clientSecret
		// still goes into the form.
		if (basicAuth && null != clientId)
		{
			// Each part is form-URL-encoded before joining, so a ':' inside the ID cannot be read
			// as the separator. A null secret becomes an empty password.
			final String userPass = StringUtil.urlEncodeUtf8(clientId) + ":"
					+ StringUtil.urlEncodeUtf8(null == clientSecret ? "" : clientSecret);
			headers.put("Authorization", "Basic "
					+ new String(Base64Codec.encode(userPass.getBytes(StandardCharsets.UTF_8), false), StandardCharsets.UTF_8));
		}
		else
		{
			// The caller's map is changed in place; each public method builds a new one per call.
			if (null != clientId)
				form.put("client_id", clientId);
			if (null != clientSecret)
				form.put("client_secret", clientSecret);
		}
		if (null != scope)
			form.put("scope", scope);
		// Added last, so an extra parameter with the same key replaces a built-in one, even
		// grant_type or client_id, and keeps that key's original place in the order.
		if (null != extraParameters)
			form.putAll(extraParameters);

		final StringBuilder body = new StringBuilder();
		for (final Map.Entry<String, String> entry : form.entrySet())
		{
			// Entries with null values are skipped and leave no stray '&'.
			if (null == entry.getValue())
				continue;
			if (body.length() > 0)
				body.append('&');
			body.append(StringUtil.urlEncodeUtf8(entry.getKey())).append('=')
					.append(StringUtil.urlEncodeUtf8(entry.getValue()));
		}

		// Only the grant type and the URL are logged; the body with the credentials is not.
		Logger.logTrace("Requesting a token (" + form.get("grant_type") + ") from " + tokenUrl);
		final DocumentContent response;
		try
		{
			final byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
			final String contentType = "application/x-www-form-urlencoded";
			// With a client key the request goes over its own connection with TIMEOUT_SECONDS;
			// sessionCache and useJdkUrlConnection are used only on the other path.
			if (null != clientKeyStore)
			{
				final HttpClient connection = new UrlConnectionHttpConnection(tokenUrl, "POST", TIMEOUT_SECONDS, headers,
						bytes, contentType, clientKeyStore, null);
				connection.sendRequest();
				response = connection.getResponse(true);
			}
			else
				response = HttpClient.httpRequest(tokenUrl, "POST", headers, bytes, contentType, true,
						useJdkUrlConnection, sessionCache, 0, Integer.MAX_VALUE, null, false);
		}
		catch (final SecSignerException ex)
		{
			// Converted so that every failure of this method reaches callers as IOException.
			throw new IOException("The token request to " + tokenUrl + " failed: " + ex.getMessage(), ex);
		}
		if (null == response || null == response.getContent())
			throw new IOException("The token endpoint " + tokenUrl + " sent no answer.");
		final JsonObject json = JsonParser.parse(response.getContent());
		// An error key fails the call whatever the HTTP status was. For example, error
		// "invalid_grant" with description "code expired" gives "... refused the request:
		// invalid_grant (code expired)".
		if (json.hasKey("error"))
			throw new IOException("The token endpoint " + tokenUrl + " refused the request: " + json.getString("error")
					+ (json.hasKey("error_description") ? " (" + json.getString("error_description") + ")" : ""));
		return json;
	}
}
