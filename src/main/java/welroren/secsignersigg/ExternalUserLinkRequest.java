/*
 * A portal server session that links a user from an external identity provider to a SecSign ID.
 * Both afterLogin and linkUser store the external user name as person data of type 11 for the
 * organisation, and fall back to the SecSign ID when that name is empty. afterLogin does this
 * during login and then continues with the parent's login steps. linkUser does it for a given ID,
 * using the context and connection that the caller supplies. The Graph API client and the OIDC
 * identity provider are only held here for callers to read.
 */
package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.OidcIdentityProv;

public class ExternalUserLinkRequest extends PortalServerSession implements IdentifiedSession {
	private String externUserName;
	private String secSignId3;
	private GraphApiClient session;
	private OidcIdentityProv identityProvider;

	public ExternalUserLinkRequest(String orgShortName, String secSignId2, InetAddress remoteAddr, String sslClientCN, Long orgId) {
		super(orgShortName, secSignId2, remoteAddr, sslClientCN, orgId);
	}

	@Override
	public int getSessionType() {
		return 7;
	}

	@Override
	protected void afterLogin(Connection secmobdb_conn) throws SecResultException {
		String secsignid = getUserIdentity();
		String userLinkName = getExternUserName();
		if (StringUtil.isNullOrEmpty(userLinkName)) {
			userLinkName = secsignid;
		}

		final RequestContext app = RequestContext.getInstance();
		final SecSignIdBL mobBl = new SecSignIdBL(app, null);

		try {
			// The link is written before super.afterLogin runs, so a failure here ends the login
			// with a SecResultException and the parent's steps are skipped.
			mobBl.updateExtPersonDataValues(secsignid, getOrgId(), 11, new String[]{userLinkName}, secmobdb_conn);
		} catch (Exception e) {
			Logger.logException(e);
			throw new SecResultException("Could not link the extern user '"+externUserName+"' to the SecSignId '"+secsignid+"'.");
		}

		super.afterLogin(secmobdb_conn);
	}

	public String getProviderName() {
		if (identityProvider == null) {
			return null;
		}
		return identityProvider.getName();
	}

	public void setSecSignId(String secsignId) {
		this.secSignId3 = secsignId;
	}

	public String getExternUserName() {
		return externUserName;
	}

	public void setExternUserName(String externUserName) {
		this.externUserName = externUserName;
	}

	public void setSession(GraphApiClient session) {
		this.session = session;
	}

	@Override
	public GraphApiClient getLayout() {
		// Returns the same Graph API client as getGraphClient.
		return this.session;
	}

	/**
	 * @return the Graph API client of the user who logged in through Azure AD
	 */
	public GraphApiClient getGraphClient() {
		return this.session;
	}

	public OidcIdentityProv getIdentityProvider() {
		return identityProvider;
	}

	public void setIdentityProvider(OidcIdentityProv identityProvider) {
		this.identityProvider = identityProvider;
	}

	public boolean isMicrosoftOnline() {
		// Matches on the host in the identity provider's authorization URL, so setIdentityProvider
		// must have been called first.
		return getIdentityProvider().getAuthorizationUrl().contains("login.microsoftonline.com");
	}

	/**
	 * Links a SecSign ID with the external user of this request: the external user name, or else
	 * the SecSign ID, is stored as its external person data of type 11.
	 */
	public void linkUser(String secSignId, RequestContext ctx, DaoConfig session, Connection conn)
		throws DatabaseException, ServiceException, SQLException {
		String userLinkName = StringUtil.isNullOrEmpty(getExternUserName()) ? secSignId : getExternUserName();
		String message = "Could not link the extern user '" + userLinkName + "' to the SecSign ID '" + secSignId + "': ";
		try {
			new SecSignIdBL(ctx, session).updateExtPersonDataValues(secSignId, getOrgId(), 11, new String[] { userLinkName }, conn);
		} catch (BoException e) {
			// Business-object failures surface as DatabaseException and signer failures as
			// ServiceException, each prefixed with the names being linked.
			throw new DatabaseException(message + e.getMessage(), e);
		} catch (SecSignerException e) {
			throw new ServiceException(message + e.getMessage(), e);
		}
	}
}
