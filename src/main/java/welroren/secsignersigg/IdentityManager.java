package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.user.bo.Person;
import welroren.user.bo.UserId;

/**
 * Reads the identities of the users of the server: their ID profiles, types and names. Each call
 * uses a database connection of its own.
 */
public class IdentityManager {

	private final RequestContext ctx;

	public IdentityManager(RequestContext ctx) {
		this.ctx = ctx;
	}

	/**
	 * Returns the ID profile of a SecSign ID of an organisation; without one, a profile with the default values if
	 * <code>withDefaultValues</code>, otherwise {@code null}.
	 */
	public IdProfile getIdProfile(String secSignId, Long orgId, boolean withDefaultValues) throws SecResultException {
		Connection conn = null;
		try {
			// Each call opens its own connection and releases it in finally, also on failure.
			conn = ctx.openConnection();
			SecSignID id = new SecSignIdBL(ctx, null).getSecSignIdForUsername(secSignId, orgId, false, conn);
			// Without a matching SecSignID no profile is looked up.
			IdProfile profile = id == null ? null : new IdProfileDao(ctx, null).findBySecSignId(id, conn);
			if (profile == null && withDefaultValues) {
				profile = new IdProfile();
				profile.setPublicAndVerfiedDefaultValues();
			}
			return profile;
		} catch (SQLException | SecSignerException e) {
			// Read failures are reported with status 500.
			throw new SecResultException("Cannot read the ID profile of '" + secSignId + "': " + e.getMessage(), 500, e);
		} finally {
			ctx.releaseConnection(conn);
		}
	}

	/** Returns the ID profile of a SecSign ID of an organisation, or {@code null} if there is none or it cannot be read. */
	public IdProfile getIdProfile(String secSignId, Long orgId) {
		try {
			return getIdProfile(secSignId, orgId, false);
		} catch (SecResultException e) {
			// Failures are logged and returned as null, the same as a missing profile.
			Logger.error(e);
			return null;
		}
	}

	/** Returns the ID profile of a SecSign ID, or {@code null}. */
	public IdProfile getIdProfile(SecSignID secSignId) throws SecResultException {
		Connection conn = null;
		try {
			conn = ctx.openConnection();
			return new IdProfileDao(ctx, null).findBySecSignId(secSignId, conn);
		} catch (SQLException | SecSignerException e) {
			// secSignId is dereferenced here, so it must not be null.
			throw new SecResultException("Cannot read the ID profile of '" + secSignId.getUserName() + "': " + e.getMessage(), 500, e);
		} finally {
			ctx.releaseConnection(conn);
		}
	}

	/** Returns whether the user ID exists and is of the given user ID type. */
	public boolean hasType(Long userIdId, int userIdTypeId) throws SecResultException {
		UserId user = loadUserId(userIdId);
		// A user ID without a type never matches.
		return user != null && user.getUserIdTypeId() != null && user.getUserIdTypeId().intValue() == userIdTypeId;
	}

	/** Returns "first name last name" of the person of a user ID, or the user ID's text if it has no person. */
	public String getDisplayName(Long userIdId) throws SecResultException {
		// loadUserId uses and releases a connection of its own before this one is opened.
		UserId user = loadUserId(userIdId);
		if (user == null) {
			return null;
		}
		Connection conn = null;
		try {
			conn = ctx.openConnection();
			Person person = user.getPersonId() == null ? null
					: new PersonDao(ctx, null).getPersonWithContacts(conn, user.getPersonId(), false);
			if (person == null) {
				return user.toString();
			}
			// The first name, a space and the last name.
			return StringUtil.nonNullOrEmpty(person.getFirstName()) + " " + StringUtil.nonNullOrEmpty(person.getLastName());
		} catch (SQLException | SecSignerException e) {
			throw new SecResultException("Cannot read the name of user " + userIdId + ": " + e.getMessage(), 500, e);
		} finally {
			ctx.releaseConnection(conn);
		}
	}

	private UserId loadUserId(Long userIdId) throws SecResultException {
		Connection conn = null;
		try {
			conn = ctx.openConnection();
			return new UserIdService(ctx, null).loadUserId(userIdId, false, conn);
		} catch (SQLException | SecSignerException e) {
			throw new SecResultException("Cannot read the user " + userIdId + ": " + e.getMessage(), 500, e);
		} finally {
			ctx.releaseConnection(conn);
		}
	}
}
