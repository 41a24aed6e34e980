package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The directory services (LDAP, Azure AD, the server's own groups) of the organisations: one
 * {@link DirectoryServiceManager} per organisation, loaded on first use. Their cached group
 * memberships are dropped when users change.
 */
public class DirectoryService {

	private final Map<Long, DirectoryServiceManager> managers = new ConcurrentHashMap<>();

	/** Returns the directory services of an organisation. */
	public DirectoryServiceManager getManager(Long orgId) {
		// Concurrent first calls for one organisation load it only once. A failed load stores
		// nothing, so the next call tries again. A null orgId is refused by the map.
		return managers.computeIfAbsent(orgId, id -> {
			// the services read their providers and directories from the database
			RequestContext context = RequestContext.getInstance();
			Connection con = null;
			try {
				con = context.openConnection();
				return DirectoryServiceManager.load(id, con);
			}
			catch (SecSignerException | SQLException e) {
				throw new IllegalStateException("Cannot load the directory services of org " + id + ": " + e.getMessage(), e);
			}
			finally {
				// The connection is released even when loading fails.
				context.releaseConnection(con);
			}
		});
	}

	/**
	 * Takes changes of users into account: their cached group memberships are dropped; with
	 * <code>reload</code> the organisation's directory services are read again.
	 */
	public void update(Long orgId, Long[] userIds, boolean reload) {
		// With reload the whole manager is dropped; otherwise only its cached group memberships
		// are.
		if (reload) {
			reset(orgId);
		}
		else {
			refresh(orgId);
		}
	}

	/** Drops the cached group memberships of an organisation's directory services. */
	public void refresh(Long orgId) {
		DirectoryServiceManager manager = managers.get(orgId);
		if (manager != null) {
			manager.refresh();
		}
	}

	/** Drops an organisation's directory services; they are read again on next use. */
	public void reset(Long orgId) {
		// The next getManager call for this organisation loads it anew.
		managers.remove(orgId);
	}
}
