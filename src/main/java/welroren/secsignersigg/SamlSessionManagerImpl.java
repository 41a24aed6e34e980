/*
 * Applies bulk actions to the sessions of one organization, taken from the injected session store
 * through sessionsOf. Each action walks the iterator once and calls a fixed combination of cache
 * and data resets on every session, or only on sessions that match a filter. The actions differ
 * only in which resets they call; for example, expireSessions resets just the preset menu, while
 * invalidateSessions also resets user data.
 */
package welroren.secsignersigg;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

@ServiceComponent
public class SamlSessionManagerImpl implements SamlSessionManager {

    @InjectDependency
    private SignerRequestContext sessionStore;

    @Override
    public void terminateAllSessions(Long orgId) throws SecResultException {
        final Iterator<ServerSession> sessions = sessionsOf(orgId);
        while (sessions.hasNext()) {
            final ServerSession sess = sessions.next();
            sess.clearTemplatesCache();
        }
    }

    @Override
    public void terminateSessionsForApps(Long orgId, Long[] appIds, boolean externalOnly) throws SecResultException {
        final Iterator<ServerSession> sessions = sessionsOf(orgId);
        while (sessions.hasNext()) {
            final ServerSession sess = sessions.next();
            // With externalOnly, sessions that are not ExternalSession are left untouched.
            if (externalOnly && !(sess instanceof ExternalSession)) {
                continue;
            }
            else {
                // A null appIds array means every remaining session is cleared and reset.
                if (appIds == null) {
                    sess.clearAllCaches();
                    sess.resetSessionUserData();
                }
                else {
                    // Each entry is compared with the session's user ID; a duplicate entry clears
                    // the same session again, and an empty array clears none.
                    for (Long uid : appIds) {
                        if (uid != null && sess.getUserId() != null && uid.equals(sess.getUserId().getId())) {
                            sess.clearAllCaches();
                            sess.resetSessionUserData();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void invalidateSessions(Long orgId) throws SecResultException {
        final Iterator<ServerSession> sessions = sessionsOf(orgId);
        while (sessions.hasNext()) {
            final ServerSession sess = sessions.next();
            sess.resetSessionUserData();
            sess.resetPresetMenu();
        }
    }

    @Override
    public void expireSessions(Long orgId) throws SecResultException {
        final Iterator<ServerSession> sessions = sessionsOf(orgId);
        while (sessions.hasNext()) {
            final ServerSession sess = sessions.next();
            sess.resetPresetMenu();
        }
    }

    @Override
    public void suspendSessionsForApps(Long orgId, Long[] appIds) throws SecResultException {
        // Unlike terminateSessionsForApps, a null or empty array here affects no session.
        if (appIds == null || appIds.length < 1)
            return;
        // The set gives constant-time lookup per session and drops duplicate IDs.
        final HashSet<Long> idMap = new HashSet<Long>(Arrays.asList(appIds));
        final Iterator<ServerSession> sessions = sessionsOf(orgId);
        while (sessions.hasNext()) {
            final ServerSession sess = sessions.next();
            // Sessions without a user ID are skipped; only matching ones lose their remote
            // signature accounts.
            if (sess.getUserId() != null && idMap.contains(sess.getUserId().getId())) {
                sess.clearRemoteSigAccounts();
            }
        }
    }

    @Override
    public void lockSessions(Long orgId) throws SecResultException {
        final Iterator<ServerSession> sessions = sessionsOf(orgId);
        while (sessions.hasNext()) {
            final ServerSession sess = sessions.next();
            sess.clearAllCaches();
        }
    }

    private final Iterator<ServerSession> sessionsOf(Long orgId) throws SecResultException {
        return sessionStore.getEntries(orgId);
    }
}
