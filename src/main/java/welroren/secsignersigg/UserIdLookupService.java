/*
 * Declares lookup and org validation of user IDs, and creation or lookup of external users by
 * email and org, with the last two returning a serial number object.
 */
package welroren.secsignersigg;

import welroren.user.bo.UserId;

public interface UserIdLookupService {
    UserId findUserId(Long userIdId) throws SecResultException;

    UserId findUserId(Long userIdId, boolean checkOrg) throws SecResultException;

    void validateUserId(UserId ui) throws SecResultException;

    SerialNumberTo createExternalUser(String email, Long orgId) throws SecResultException;

    SerialNumberTo getExternalUserId(String email, Long orgId) throws SecResultException;
}
