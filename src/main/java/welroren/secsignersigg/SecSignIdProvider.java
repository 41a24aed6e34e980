/*
 * Contract for looking up SecSignIDs by user ID or username, with a cache that callers can clear;
 * CachingSecSignIdProvider implements it with lazy caching.
 */
package welroren.secsignersigg;

import java.sql.SQLException;

import welroren.mobile.bo.SecSignID;

public interface SecSignIdProvider {
    SecSignID findByUserId(Long userIdId) throws SQLException;

    SecSignID getByUsername(String username, Long crn, boolean throwOnNotFound) throws SecResultException;

    SecSignID loadByUsername(String username, Long orgId, boolean throwOnNotFound) throws SecResultException;

    void clearCache();
}
