/*
 * Looks up SecSignID records by user ID or by username, answering from an in-memory SecSignIdCache
 * first and falling back to SecSignIdBL with the injected connection on a miss, after which the
 * found record is cached. The cache field is shared by all methods, created lazily on first use
 * and dropped by clearCache, so the next lookup starts empty. Username lookups send misses through
 * loadByUsername, which turns database failures into SecResultException codes when the caller asks
 * for exceptions.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.SecSignID;

/**
 * This class provides SecSignIDs either from a cache or from the database.
 * If a SecSignID has been fetched from the DB, it is put into the cache.
 * Database access is done through the {@link SecSignIdBL}.
 */
@ServiceComponent
public class CachingSecSignIdProvider implements SecSignIdProvider {

    @InjectDependency
    private Connection connection;

    /**
     * Null until a lookup creates it; clearCache sets it back to null, so every method checks it
     * before use.
     */
    private SecSignIdCache cache;

    @Override
    public SecSignID findByUserId(Long userIdId) throws SQLException {
        if (userIdId == null) {
            Logger.logTrace("Could not get SecSign ID. UserIdId is null.");
            return null;
        }
        // Negative IDs return null without a cache or database lookup; zero still goes through.
        if (userIdId < 0) {
            return null;
        }
        if (cache == null) {
            cache = new SecSignIdCache();
        }
        SecSignID secSignId = cache.getById(userIdId);
        if (secSignId != null) {
            Logger.logDump("Use SecSign ID from cache for userIdId " + userIdId);
            return secSignId;
        }
        secSignId = BlFactory.getInstance(SecSignIdBL.class).getSecSignIdForUserIdId(userIdId, connection);
        if (secSignId != null) {
            cache.cacheSecSignId(secSignId);
            Logger.logTrace("Use SecSign ID '" + secSignId.getUserName() + "' from database for userIdId " + userIdId);
            return secSignId;
        } else {
            Logger.logWarning("Did not find a SecSign ID from database for userIdId " + userIdId);
            return null;
        }
    }

    @Override
    public SecSignID getByUsername(String username, Long orgId, boolean throwOnNotFound) throws SecResultException {

        if (StringUtil.isNullOrEmpty(username)) {
            if (throwOnNotFound) {
                throw new SecResultException("Cannot get a SecSign ID with an empty or null username.", 404);
            }
            return null;
        }
        if (cache == null) {
            cache = new SecSignIdCache();
        }
        SecSignID secSignId = cache.getByName(username);
        if (secSignId == null) {
            // On a miss the record comes from loadByUsername, which may throw or return null
            // depending on throwOnNotFound.
            secSignId = loadByUsername(username, orgId, throwOnNotFound);
            cache.cacheSecSignId(secSignId);
        }
        return secSignId;
    }

    @Override
    public SecSignID loadByUsername(String username, Long orgId, boolean throwOnNotFound) throws SecResultException {
        SecSignID secSignId = null;
        try {
            secSignId = BlFactory.getInstance(SecSignIdBL.class).getSecSignIdForUsername(username, orgId, throwOnNotFound, connection);
        } catch (Exception e) {
            if (throwOnNotFound) {
                Logger.logError("Could not get SecSign ID '" + username + "' from database: " + e.getMessage());
                Logger.logException(e);
                // Status 2 maps to 404, any other SecSignerException status to 500, and every
                // other exception type, such as an SQLException, to 404; for example status 5
                // gives 500.
                if (e instanceof SecSignerException && ((SecSignerException) e).getStatus() != 2) {
					throw new SecResultException(e.getMessage(), 500);
				}
				throw new SecResultException(e.getMessage(), 404);
            } else {
                // Without throwOnNotFound the failure is only traced, and the method goes on to
                // return null.
                Logger.logTrace("Could not get SecSign ID '" + username + "' from database: " + e.getMessage());
            }
        }
        if (secSignId == null) {
            if (throwOnNotFound) {
                throw new SecResultException("SecSignID '" + username + "' not found.", 404);
            }
        } else {
            if (cache == null) {
                cache = new SecSignIdCache();
            }
            cache.cacheSecSignId(secSignId);
        }
        return secSignId;
    }

    @Override
    public void clearCache() {
        // Drops the whole cache; the next lookup creates an empty one and refills it from the
        // database.
        this.cache = null;
    }
}
