/*
 * Contract for a user's directory groups and their IDs; DefaultUserGroupIdProvider returns null
 * groups on failure.
 */
package welroren.secsignersigg;

import java.util.List;
import java.util.Set;

import welroren.mobile.bo.SecSignID;

public interface UserGroupIdProvider {

    Set<Long> getUserGroupIds(SecSignID secSignID) throws SecSignerException;

    List<? extends DirectoryUserGroup> getUserGroups(SecSignID secSignID, Long orgId);
}
