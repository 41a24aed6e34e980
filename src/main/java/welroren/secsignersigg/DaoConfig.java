package welroren.secsignersigg;

import welroren.user.bo.UserId;

/**
 * What a DAO works under: the acting user and the organisation of the session. The server
 * thread of a client connection is one; create() gives one without user and organisation, as
 * for scheduled server processes.
 */
public interface DaoConfig {

	/**
	 * @return the acting user, or null
	 */
	UserId getUserId();

	/**
	 * @return the organisation id of the session, or null
	 */
	Long getSessionOrgId();

	/**
	 * @return a config without user and organisation
	 */
	static DaoConfig create() {
		// A new instance on every call. Both getters always return null, so a DAO using it must
		// cope with no user and no organisation.
		return new DaoConfig() {
			@Override
			public UserId getUserId() {
				return null;
			}

			@Override
			public Long getSessionOrgId() {
				return null;
			}
		};
	}
}
