package welroren.secsignersigg;

public interface SamlSessionManager {
    /**
     * Each method acts on every session of the given org.
     */
    void terminateAllSessions(Long orgId) throws SecResultException;

    /**
     * @param appIds can be null if all SAML SP sessions should be affected by the specified action
     */
    void terminateSessionsForApps(Long orgId, Long[] appIds, boolean externalOnly) throws SecResultException;

    void invalidateSessions(Long orgId) throws SecResultException;

    void expireSessions(Long orgId) throws SecResultException;

    /**
     * Does nothing when appIds is null or empty.
     */
    void suspendSessionsForApps(Long orgId, Long[] appIds) throws SecResultException;

    void lockSessions(Long orgId) throws SecResultException;
}
