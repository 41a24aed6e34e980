package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import welroren.user.bo.UserId;

/**
 * Brings the user of a session up to date at the end of a REST request: the user and his groups
 * are read again from the database, so that changes made by the request take effect for the
 * session.
 */
public class UserUpdateRequest extends RestRequest {

	@Override
	protected Set<Integer> allowedMethods() {
		return getOnlyMethods;
	}

	@Override
	protected void doGet(RequestContext ctx, Connection conn) throws SecResultException {
		throw methodNotAllowed();
	}

	@Override
	protected void doPost(RequestContext ctx, Connection conn) throws SecResultException {
		throw methodNotAllowed();
	}

	/** Reads the user with his groups again and sets him as the session's user. */
	public void updateUser(Long userId, RequestContext ctx, Connection conn) throws SecResultException, SQLException, ConfigException {
		// Without a session or connection, nothing is done and no error is raised.
		if (session == null || conn == null) {
			return;
		}
		try {
			UserId user = new UserIdService(ctx, getIdentityProvider()).loadUserId(userId, true, conn);
			// If the user is not found, the session keeps its current user.
			if (user != null) {
				session.setUserId(user);
			}
		} catch (SecSignerException e) {
			// The cause is kept, so the original error stays traceable.
			throw new SecResultException("Cannot update the user " + userId + " of the session: " + e.getMessage(), e);
		}
	}
}
