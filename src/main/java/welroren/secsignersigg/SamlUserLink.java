package welroren.secsignersigg;

import java.util.List;

/**
 * A pending link of an external user (an {@link ExternalUserLinkRequest} session of type 7 that is
 * still active) with the SecSign ID of the same name, which the user creates in the app.
 */
public class SamlUserLink
{
	private final ExternalUserLinkRequest request;

	private SamlUserLink(ExternalUserLinkRequest request)
	{
		this.request = request;
	}

	/**
	 * Returns the pending link of a SecSign ID in an organisation, or {@code null} if no active
	 * external user link request waits for it.
	 */
	public static SamlUserLink find(String userName, Long orgId, RequestContext ctx)
	{
		SessionStore store = ctx.getSessionStore();
		// A missing session store, user name or org gives null rather than an exception.
		if (store == null || userName == null || orgId == null) {
			return null;
		}
		// The user name is lowercased before the lookup.
		List<ExternalUserLinkRequest> requests = store.getActiveSessionsByType(userName.toLowerCase(), 7, orgId,
			ExternalUserLinkRequest.class);
		// When several active requests exist, the first one in the returned list is used.
		return requests.isEmpty() ? null : new SamlUserLink(requests.get(0));
	}

	/** Returns the name of the identity provider of the external user, or {@code null}. */
	public String getProviderName()
	{
		return request.getProviderName();
	}

	/** Returns the request that links the user, or {@code null} if it names no identity provider. */
	public ExternalUserLinkRequest getProvider()
	{
		// This returns the request itself, not the identity provider it names.
		return request.getIdentityProvider() == null ? null : request;
	}
}
