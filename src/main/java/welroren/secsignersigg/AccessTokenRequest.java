package welroren.secsignersigg;

import java.util.Map;

/**
 * A token request to an OAuth 2.0 authorization server; the client of {@link OAuthTokenClient} under
 * the name that the identity provider and eID callers use.
 */
public class AccessTokenRequest extends OAuthTokenClient
{
	/**
	 * Every argument goes to the superclass unchanged and in the same order; this class adds no
	 * state or behaviour.
	 */
	public AccessTokenRequest(final String tokenUrl, final TlsClientSessionCache sessionCache,
			final KeyStoreWithPassword clientKeyStore, final String clientId, final String clientSecret,
			final String scope, final Map<String, String> extraParameters, final boolean useJdkUrlConnection)
	{
		super(tokenUrl, sessionCache, clientKeyStore, clientId, clientSecret, scope, extraParameters,
				useJdkUrlConnection);
	}
}
