/*
 * Contract for fetching a user group by id; lookups may fail with database or signer errors.
 */
package welroren.secsignersigg;

import java.sql.SQLException;

import welroren.user.bo.UserGroup;

public interface UserGroupProvider {
   UserGroup getUserGroup(Long groupId) throws SQLException, SecSignerException;
}
