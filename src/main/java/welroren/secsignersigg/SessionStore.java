/*
 * Keeps ServerSession objects in memory, indexed per org by identifier, per org by alias, and by a
 * "description@orgId" key pointing to a set of sessions. addSession writes both the org map and
 * the key set. expireSessions ends sessions, removes them and removes them from their key sets in
 * the same step. Each org map is locked on itself while its entries change, the key index is
 * locked on sessionsByKey, and org and alias maps are created under the store's own lock.
 */
package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public final class SessionStore {
	/**
	 * Maps an org ID to a map from session identifier to session.
	 */
	private final Map<Long,Map<String,ServerSession>> sessionsByOrg = new HashMap<>();
	/**
	 * Maps an org ID to a map from alias to session identifier. An entry for an org is created by
	 * the first getSession call for that org.
	 */
	private final Map<Long,Map<String,String>> sessionAliases = new LinkedHashMap<>();
	/** Map with all SecSign session entries with the ID map key combined with "@org_id" */
	private final Map<String,Set<ServerSession>> sessionsByKey = new HashMap<>();

	SessionStore() {
	}
	
	/**
	 * Both the org ID and the identifier are required. The key set is updated under the same org
	 * lock, so both indexes change together.
	 */
	final void addSession(ServerSession session) {
		if (session.getOrgId()==null) {
			throw new IllegalArgumentException("Cannot add session to list. Org ID is null.");
		}
		if (StringUtil.isNullOrEmpty(session.getIdentifier())) {
			throw new IllegalArgumentException("Cannot add session to list. Session ID is null.");
		}
		Map<String,ServerSession> orgMap = orgSessions(session.getOrgId());
		synchronized(orgMap) {
			orgMap.put(session.getIdentifier(), session);
			// put into id map, too
			Set<ServerSession> idMap = sessionsForKey(session.getSessionDescription(), session.getOrgId());
			idMap.add(session);
		}
	}


	/**
	 * Builds the key from the description and org, for example "login@42", and creates an empty
	 * set on first use. The returned set is not synchronized itself.
	 */
	private final Set<ServerSession> sessionsForKey(String sessionKey, Long orgId) {
		if (sessionKey==null) {
			throw new IllegalArgumentException("Can't get SessionId map because session list key is null");
		}
		if (orgId==null) {
			throw new IllegalArgumentException("Can't get SessionId map because orgId is null");
		}
		String key = sessionKey+'@'+orgId;
		synchronized (sessionsByKey) {
			return sessionsByKey.computeIfAbsent(key, k -> new HashSet<>());
		}
	}


	/**
	 * Synchronized on the store so that two threads cannot create separate maps for the same org.
	 */
	private synchronized Map<String,ServerSession> orgSessions(Long orgId) {
		return sessionsByOrg.computeIfAbsent(orgId, k -> new HashMap<>());
	}


	/**
	 * Returns null for a null or empty ID. A matching alias is removed as it is resolved, so it
	 * works only once. For example, with alias "a" pointing to "s1", the first call returns s1,
	 * and a second call treats "a" as a plain identifier.
	 */
	final synchronized ServerSession getSession(String sessionIdOrAlias, Long orgId) {
		if (orgId==null) {
			throw new IllegalArgumentException("Cannot get session. Org ID is null.");
		}
		if (StringUtil.isNullOrEmpty(sessionIdOrAlias)) {
			return null;
		}
		
		Map<String,String> orgMap = sessionAliases.computeIfAbsent(orgId, k -> new HashMap<>());
		if (orgMap.containsKey(sessionIdOrAlias)) {
			sessionIdOrAlias = orgMap.remove(sessionIdOrAlias);
		}
		return sessionsByOrg.computeIfAbsent(orgId, k -> new HashMap<>()).get(sessionIdOrAlias);
	}


	final Collection<ServerSession> getSessions(Long orgId) {
		if (orgId==null) {
			throw new IllegalArgumentException("Cannot get session list. Org ID is null.");
		}
		// A read-only live view: later additions and removals in the org map show through it.
		return Collections.unmodifiableCollection(orgSessions(orgId).values());
	}


	final void pruneAliases() {
		sessionAliases.forEach((orgId, aliases) ->
			{
				final Map<String,ServerSession> orgMap = orgSessions(orgId);
				// Drops alias entries whose target identifier is no longer in the org's session
				// map.
				aliases.values().removeIf(sessId -> !orgMap.containsKey(sessId));
			});
	}


	final ServerSession findByAuthSession(long sessId, int type, Long orgId) throws SecSignerException {
		if (orgId==null) {
			throw new IllegalArgumentException("Cannot get session list. Org ID is null.");
		}
		Map<String,ServerSession> orgMap = orgSessions(orgId);
		synchronized(orgMap) {
			List<ServerSession> list = orgMap.values().parallelStream()
						.filter(s -> s.isActive() && s.getSessionType()==type && s.getAuthSessionId()==sessId)
						.collect(Collectors.toList());
			// Zero matches give null and exactly one is returned. Two or more active sessions of
			// this type bound to the same authentication session raise SecSignerException.
			if (list==null || list.isEmpty()) {
				return null;
			}
			if (list.size()!=1) {
				throw new SecSignerException("Found "+list.size()+" server sessions bind to the same authentication session.");
			}
			return list.get(0);
		}
	}


	final List<ServerSession> getSessionsByType(int type, Long orgId) {
		Map<String,ServerSession> orgMap = orgSessions(orgId);
		synchronized (orgMap) {
			// Includes inactive sessions and returns a new list that the caller may change.
			List<ServerSession> list = orgMap.values().parallelStream()
					.filter(s -> s.getSessionType() == type)
					.collect(Collectors.toList());
			if (list == null) {
				return Collections.emptyList();
			}
			return list;
		}
	}


	@NotNull
	@SuppressWarnings("unchecked")
	final <T extends ServerSession> List<T> getActiveSessionsByType(String sessionKey, int type, Long orgId, Class<T> clazz) {
		List<T> list = new ArrayList<>();
		for (ServerSession s : sessionsForKey(sessionKey, orgId)) {
			if (s.isActive() && s.getSessionType()==type) {
				// The cast is unchecked, so an element of the wrong type only fails where the
				// caller uses it.
				list.add((T) s);
			}
		}
		return list;
	}


	final Set<String> getSessionIds(String sessionKey, Long orgId) {
		// Includes every session in the key set, active or not.
		return sessionsForKey(sessionKey, orgId).stream().map(ServerSession::getIdentifier).collect(Collectors.toSet());
	}


	final int countAllActiveSessions() {
		int cnt = 0;
		// Adds up the per-org counts. An active session here means status 0, not isActive().
		for (Long orgId : sessionsByOrg.keySet()) {
			cnt += countActiveSessions(orgId);
		}
		return cnt;
	}


	final int countActiveSessions(Long orgId) {
		if (orgId==null) {
			throw new IllegalArgumentException("Cannot get number of active session for an org. Org ID is null.");
		}
		int cnt = 0;
		Map<String,ServerSession> orgMap = orgSessions(orgId);
		Collection<ServerSession> sessList = orgMap.values();
		synchronized(orgMap) {
			for (ServerSession sess : sessList) {
				// status 0: session still active
				if (sess.getStatus()==0) {
					cnt++;
				}
			}
		}
		return cnt;
	}
	
	final void expireSessions() {
		// Visits only orgs that have an alias map entry, which getSession creates on first lookup.
		for (Long orgId : sessionAliases.keySet()) {
			Map<String,ServerSession> orgMap = orgSessions(orgId);
			synchronized(orgMap) {
				// remove expired sessions
				Collection<ServerSession> sessions = orgMap.values();
				Iterator<ServerSession> it = sessions.iterator();
				while (it.hasNext()) {
					boolean doRemove = false;
					ServerSession session = it.next();
					int status = session.getStatus();
					switch (status) {
					case 0:
						// An active session whose time is up is only marked ended in this pass and
						// stays in the map. It is removed in a later pass where its status is not
						// 0.
						if (session.getRemainingSeconds()<=0) {
							Logger.logTrace("Session for SecSignID '"+session.getUserIdentity()+"' (OrgId:"+orgId+") expired. (id="+session.getIdentifier()+")");
							session.markEnded();
						}
						break;
					default:
						String statusName = session.getStatusName();
						Logger.logTrace("Session for SecSignID '"+session.getUserIdentity()+"' (OrgId:"+orgId+") removed. (status="+statusName+" id="+session.getIdentifier()+")");
						doRemove = true;
					}
					if (doRemove) {
						// Every removed session except those with status 1 is ended first. All
						// removed sessions have their caches reset.
						if (status!=1) {
							session.end();
						}
						session.resetCaches();
						// Removing through the iterator avoids a ConcurrentModificationException
						// while the values view is being walked.
						it.remove();
						if (!sessionsForKey(session.getSessionDescription(), orgId).remove(session)) {
							Logger.logError("The SecSign ID session map did not contain the expired or ended session "+session.getIdentifier()+" of SecSign ID '"+session.getUserIdentity()+"'.");
						}
					}
				}
	
				// in case of high logging mode, inform about all sessions left
				if (Logger.getInstance().getMaxLogType()>=50) {
					// When the log level reaches 50, each remaining description key has its whole
					// set logged once.
					Set<String> processedSessionKeys = new HashSet<>();
					for (ServerSession session : sessions) {
						String sessionKey = session.getSessionDescription();
						if (StringUtil.isNullOrEmpty(sessionKey)) {
							Logger.logError("Found SecSign ID Session "+session.getIdentifier()+" which does not have a map key: '"+session+"'.");
						} else if (!processedSessionKeys.contains(sessionKey)) {
							// first occurrence of the session key
							// print all sessions
							processedSessionKeys.add(sessionKey);
							Set<ServerSession> isSet = sessionsForKey(sessionKey, orgId);
							for (ServerSession leftSession : isSet) {
								Logger.logTrace("The SecSign ID '"+leftSession.getUserIdentity()+"' (OrgId:"+orgId+") still has the session "+leftSession.getIdentifier());
							}
						}
					}
				}
			}
		}
	}


	private final Set<String> allSessionIds() {
		Set<String> ids = new HashSet<>();
		for (Map<String, ServerSession> m : sessionsByOrg.values()) {
			ids.addAll(m.keySet());
		}
		return ids;
	}


	@NotNull
	final String sessionIdsDigest() {
		// Builds a 32-length identifier from the union of all session identifiers across orgs.
		return SecSignIdManager.generateUniqueId(allSessionIds(), 32);
	}
}
