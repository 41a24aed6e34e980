/*
 * Answers GET with a changelog built from every SecPkiRelease constant, but only after the
 * admin-notifications permission check passes. POST and DELETE are refused, and no HTML page is
 * produced.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
* REST resource collection to manage notifications for administrators.
*/
public class AdminNotificationResource extends RestRequest {

   @Override
   protected void doGet(RequestContext ctx, Connection con) throws SecResultException, SecSignerException, SQLException {
       if(!permissionChecker.hasPermission("welroren.notifications.getAdminNotifications", ctx, con) ) {
           throw methodNotAllowed();
       }
       // For a non-JSON request, result is left untouched. For JSON, the changelog holds one map
       // per release, in the enum's declaration order, which is the order values() returns.
       if (isJsonRequest()) {
           Map<String, Object> data = new HashMap<>();
           data.put("changelog", Arrays.stream(SecPkiRelease.values()).map(SecPkiRelease::toMap).collect(Collectors.toList()));
           result = data;
       }
   }

   @Override
   protected void doPost(RequestContext ctx, Connection con) throws SecResultException {
       throw methodNotAllowed();
   }

   @Override
   protected void doDelete(RequestContext ctx, Connection con) throws SecResultException {
       throw methodNotAllowed();
   }

   @Override
   public StringBuilder createHtml() {
       return null;
   }

   @Override
   protected Set<Integer> allowedMethods() {
       return getOnlyMethods;
   }
}
