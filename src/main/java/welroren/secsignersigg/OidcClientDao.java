/*
 * Looks up OpenID Connect clients by their client_id and insists on exactly one match.
 * findByClientId builds the search example and a label for messages. requireSingleClient runs the
 * query and turns zero matches, several matches or a failed query into SecSignerException.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.OidcClient;

public class OidcClientDao extends BaseDao<OidcClient> {
	public OidcClientDao(RequestContext context, DaoConfig session) {
		super(context, session);
	}

	public OidcClient findByClientId(String sClientId, Connection con) throws SecSignerException {
		final String sKey = "client_id '" + sClientId + "'";
		final OidcClient oidcClient = new OidcClient();
		oidcClient.setClientId(sClientId);
		return requireSingleClient(oidcClient, sKey, con);
	}

	/**
	 * SQLException is logged and rewrapped, so callers deal only with SecSignerException; sKey
	 * serves only to label the messages.
	 */
	private final OidcClient requireSingleClient(OidcClient oidcClientSearch, String sKey, Connection con) throws SecSignerException {
		final List<OidcClient> oidcClients;
		try {
			oidcClients = findByExample(oidcClientSearch, con);
		} catch (SQLException e) {
			Logger.logException(e);
			throw new SecSignerException("Could not query the OpenID Connect client having " + sKey +
					" from the database: " + e.getMessage());
		}
		if (oidcClients.isEmpty()) {
			throw new SecSignerException("Did not find a OpenID Connect client having " + sKey + " in the database.");
		}
		if (1 != oidcClients.size()) {
			throw new SecSignerException("Found " + oidcClients.size() +
					" OpenID Connect clients having " + sKey + " in the database. Expected exactly one.");
		}
		return oidcClients.get(0);
	}

	@Override
	protected OidcClient createBo() {
		return new OidcClient();
	}
}
