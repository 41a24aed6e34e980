package welroren.secsignersigg;

/**
 * The tokens that an OAuth 2.0 token endpoint has issued: the access token that authorizes the
 * HTTP requests of a client, with its refresh token and ID token.
 */
public class HttpClientConfig
{
	private final String accessToken;
	private final String refreshToken;
	private final String idToken;
	/** When the access token expires, in milliseconds since 1970; 0 if unknown. */
	private final long expiresAt;

	/**
	 * @param tokenResponse
	 *            the answer of the token endpoint.
	 */
	public HttpClientConfig(final JsonObject tokenResponse)
	{
		this.accessToken = tokenResponse.getString("access_token");
		this.refreshToken = tokenResponse.getString("refresh_token");
		this.idToken = tokenResponse.getString("id_token");
		// expires_in is read as a string and may be missing, which leaves expiresAt at 0.
		final String expiresIn = tokenResponse.getString("expires_in");
		long expires = 0L;
		try
		{
			if (null != expiresIn)
				expires = System.currentTimeMillis() + Long.parseLong(expiresIn.trim()) * 1000L;
		}
		catch (final NumberFormatException ex)
		{
			// The token is kept with expiresAt 0, which isExpired treats as never expiring.
			Logger.logWarning("The token endpoint sent the lifetime '" + expiresIn + "', which is no number.");
		}
		this.expiresAt = expires;
	}

	public String getAccessToken()
	{
		return accessToken;
	}

	public String getRefreshToken()
	{
		return refreshToken;
	}

	public String getIdToken()
	{
		return idToken;
	}

	/**
	 * @return whether the access token has expired, or expires within the next minute.
	 */
	public boolean isExpired()
	{
		// One minute of margin: a token with 30 s left already counts as expired. 0 (unknown)
		// never expires.
		return 0L != expiresAt && System.currentTimeMillis() + 60_000L > expiresAt;
	}
}
