package welroren.secsignersigg;

import welroren.user.bo.UserId;

/**
 * The per-request settings that a DAO works under: the acting user and the organisation of the
 * session. A config made by create() belongs to no user and no organisation, as for scheduled
 * server processes.
 */
public class DaoConfig {

	private final UserId userId;
	private final Long sessionOrgId;

	private DaoConfig(UserId userId, Long sessionOrgId) {
		this.userId = userId;
		this.sessionOrgId = sessionOrgId;
	}

	/**
	 * @return a config without user and organisation
	 */
	public static DaoConfig create() {
		return new DaoConfig(null, null);
	}

	/**
	 * @return the acting user, or null
	 */
	public UserId getUserId() {
		return userId;
	}

	/**
	 * @return the organisation id of the session, or null
	 */
	public Long getSessionOrgId2() {
		return sessionOrgId;
	}
}
