/*
 * Looks up a user group by id within the session's organisation and keeps each group it finds in a
 * per-thread cache keyed by group id, so later lookups on the same thread skip the database. On a
 * miss, the DAO query is restricted to the organisation id from the injected session settings.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.user.bo.UserGroup;

@ServiceComponent
public class CachedUserGroupProvider implements UserGroupProvider {
   @InjectDependency
   private RequestContext daoFactory;
   @InjectDependency
   private Connection connection;
   @InjectDependency
   private SecAppServerThread context;
   @InjectDependency
   private ServerSession settings;

   public CachedUserGroupProvider() {
   }

   public UserGroup getUserGroup(Long groupId) throws SQLException, SecSignerException {
      Cache<Long, UserGroup> cache = CacheManager.getInstance().getThreadCache(this.getClass(), Long.class, UserGroup.class);
      if (cache.get(groupId) == null) {
         Long orgId = this.settings.getOrgId();
         UserGroupDao dao = new UserGroupDao(this.daoFactory, this.context);
         UserGroup userGroup = dao.findByIdAndOrg(groupId, orgId, this.connection);
         // Only groups that were found are cached, so an id with no matching group goes back to
         // the database on every call.
         if (userGroup != null) {
            cache.put(groupId, userGroup);
         }

         return userGroup;
      } else {
         return cache.get(groupId);
      }
   }
}
