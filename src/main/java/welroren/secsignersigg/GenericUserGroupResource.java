/*
 * Manages the generic user groups of the session's organisation over REST. It supports list and
 * detail reads, create or update from request parameters, and deletion of one or more groups by
 * id. Every operation checks its own named permission, and operations on an existing group also
 * tie it to the session org. Create and update build the group from the referenceid,
 * genusergrouptypeid and genusergroupname parameters, then call the directory service's update for
 * the org. Results go into the inherited result field, which createHtml renders as a details page
 * or a list page from HTML patterns.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.GenericUserGroup;

public class GenericUserGroupResource extends AbstractRestHandler {
   @Override
   protected void doGet(RequestContext restCtx, Connection con)
         throws SQLException, SecSignerException, RestException {
      // Under the rest defaults the first path parameter is a group id. Without it, GET lists and
      // POST creates.
      if (isUsingRestDefaults()) {
         result = getGenericUserGroupDetails(getPathParamLong(0), restCtx, con);
      } else {
         result = getGenericUserGroupList(restCtx, con);
      }
   }

   @Override
   protected void doPost(RequestContext restCtx, Connection con)
         throws SQLException, SecSignerException, RestException {
      if (isUsingRestDefaults()) {
         updateGenericUserGroup(getPathParamLong(0), restCtx, con);
      } else {
         result = createGenericUserGroup(restCtx, con);
      }
   }

   @Override
   protected void doDelete(RequestContext restCtx, Connection con)
         throws SQLException, SecSignerException, RestException {
      // Each id is deleted by its own call, which checks permission and org again. An exception on
      // one id stops the loop, so later ids are not processed, and a null id array deletes
      // nothing.
      if (isUsingRestDefaults()) {
         Long[] ids = getLongParams(0);
         if (ids != null) {
            for (Long id : ids) {
               deleteGenericUserGroup(id, restCtx, con);
            }
         }
      } else {
         throw wrongParameterCount();
      }

   }

   private final void updateGenericUserGroup(Long genericUserGroupId, RequestContext restCtx, Connection con)
         throws RestException, SecSignerException, SQLException {
      /*
       * Permission check
       */
      if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.GenericUserGroup.updateGenericUserGroup", restCtx,
            con)) {
         throw new RestException("User '" + permissionChecker.getUserName()
               + "' is not allowed to update a generic user group.", 403);
      }

      // The session org goes into the update conditions instead of being checked beforehand. The
      // new values, including a null name or reference, come from the request parameters.
      GenericUserGroup updates = buildGenericUserGroupFromRequest();
      GenericUserGroup conditions = new GenericUserGroup();
      conditions.setId(genericUserGroupId);
      conditions.setOrgId(getSessionOrgId());
      GenericUserGroupRepository manager = new GenericUserGroupRepository(restCtx, getIdentityProvider());

      try {
         manager.update(updates, conditions, con);
         // The directory service update runs only when the repository update returned without a
         // BoException.
         restCtx.getDirectoryService().update(getSessionOrgId(), null, true);
      } catch (BoException e) {
         throw new RestException("Generic user group could not be updated: " + e.getMessage(), 500, e);
      }
   }

   /**
    * The steps run in order: load the group, check its org, look for an object that references it,
    * count sibling groups, then delete. A failure at any step stops the deletion.
    */
   private final void deleteGenericUserGroup(Long genericUserGroupId, RequestContext restCtx, Connection con)
         throws SecSignerException, SQLException, RestException {
      /*
       * Permission check
       */
      if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.GenericUserGroup.deleteGenericUserGroup", restCtx,
            con)) {
         throw new RestException("User '" + permissionChecker.getUserName()
               + "' is not allowed to delete a generic user group.", 403);
      }

      Logger.logInfo("Deleting generic user group with ID '" + genericUserGroupId + "'.");
      try {
         GenericUserGroupRepository manager = new GenericUserGroupRepository(restCtx, getIdentityProvider());
         GenericUserGroup existing = manager.getById(genericUserGroupId, con);

         /*
          * Check that the given group was created in the current org
          */
         if (!existing.getOrgId().equals(getSessionOrgId())) {
            throw new RestException("User '" + permissionChecker.getUserName()
                  + "' is not allowed to delete a generic user group of another org.", 403);
         }

         /*
          * Check if group is referenced by another object
          */
         BusinessObject certOrAdminGroup = null;
         // Any error while looking up the referencing object is only logged, so the group is
         // handled as unreferenced and deletion goes on.
         try {
            certOrAdminGroup = manager.getReferencedGroup(existing, con);
         } catch(Exception e) {
            Logger.logException(e);
         }
         
      	 if(certOrAdminGroup!=null)  {
      		 GenericUserGroup conditions = new GenericUserGroup();
               conditions.setGenUserGroupTypeId(existing.getGenUserGroupTypeId());
               conditions.setReferenceId(existing.getReferenceId());
               conditions.setOrgId(getSessionOrgId());

               /*
                * A referenced group may only be deleted if another group with
                * the same type and reference exists
                */
               long refs = manager.countBo(conditions, con);
               // The count covers groups of this org with the same type and reference id,
               // including this one. A count of 1 means this is the last such group, so deletion
               // is refused. With two groups for the same reference, refs is 2 and this one may be
               // deleted.
               if (refs == 1) {
                  throw new ServiceException("This group cannot be deleted, because it is referenced by "
                        + certOrAdminGroup.getName());
               }
      	 }

         /*
          * Delete item
          */
         try {
            manager.deleteGroup(existing.getId(), con);
         } catch (SQLIntegrityConstraintViolationException e) {
            throw new ServiceException(
                  "This group cannot be deleted, because it is referenced by other objects: " + e.getLocalizedMessage(),
                  e);
         }

      } catch (BoException e) {
         Logger.logException(e);
         throw new RestException("Generic user group cannot be deleted: " + e.getMessage(),
               500, e);
      }
   }

   private final Map<String, Object> getGenericUserGroupDetails(Long groupId, RequestContext restCtx, Connection con)
         throws RestException, SQLException, SecSignerException {
     

      /*
       * Permission check
       */
      if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.GenericUserGroup.getGenericUserGroupDetails", restCtx,
            con)) {
         throw new RestException("User '" + permissionChecker.getUserName()
               + "' is not allowed to get details of a generic user group.", 403);
      }

      // Reads take the repository from BlFactory, while create, update and delete build one with
      // the request context and identity provider.
      GenericUserGroupRepository manager = BlFactory.getInstance(GenericUserGroupRepository.class);

      GenericUserGroup existing = manager.getById(groupId, con);
      

      /*
       * Check that the given group was created in the current org
       */
      if (!existing.getOrgId().equals(getSessionOrgId())) {
         throw new RestException("User '" + permissionChecker.getUserName()
               + "' is not allowed to get details of a generic user group of another org.",
               403);
      }

      return toMap(existing, con);
   }

   private final Map<String, Object> createGenericUserGroup(RequestContext restCtx, Connection con)
         throws RestException, SecSignerException, SQLException {
      /*
       * Permission check
       */
      if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.GenericUserGroup.createGenericUserGroup", restCtx,
            con)) {
         throw new RestException("User '" + permissionChecker.getUserName()
               + "' is not allowed to create a generic user group.", 403);
      }

      GenericUserGroup otherBo = buildGenericUserGroupFromRequest();

     

      GenericUserGroupRepository manager = new GenericUserGroupRepository(restCtx, getIdentityProvider());
      try {
         manager.save((BusinessObject) otherBo, con);
         restCtx.getDirectoryService().update(getSessionOrgId(), null, true);
         return toMap(otherBo);
      } catch (BoException e) {
         Logger.logException(e);
         throw new RestException("Generic user group could not be created: " + e.getMessage(),
               500, e);
      }
   }

   /**
    * Empty or missing numeric parameters stay null, and non-numeric ones answer 400. For example,
    * referenceid=12 becomes 12, an empty value becomes null, and abc is rejected. The name is
    * taken as given, possibly null, and the org is always the session org.
    */
   private final GenericUserGroup buildGenericUserGroupFromRequest()
         throws RestException {
      Long refId = null;
      Long ggroupdetailsId = null;
      String groupName = null;

      try {
         String refString = getFirstParamValue("referenceid");
         if (!StringUtil.isNullOrEmpty(refString)) {
            refId = Long.valueOf(refString);
         }
      } catch (Exception e) {
    	 Logger.logException(e);
         throw new RestException("Cannot parse referenceId value: " + e.getMessage(), 400, e);
      }
      try {
         String genusergrouptypeid = getFirstParamValue("genusergrouptypeid");
         if (!StringUtil.isNullOrEmpty(genusergrouptypeid)) {
            ggroupdetailsId = Long.valueOf(genusergrouptypeid);
         }
      } catch (Exception e) {
    	  Logger.logException(e);
          throw new RestException("Cannot parse genusergrouptypeid value: " + e.getMessage(), 400, e);
      }
      groupName = getFirstParamValue("genusergroupname");

     

      GenericUserGroup otherBo = new GenericUserGroup();
      otherBo.setOrgId(getSessionOrgId());
      otherBo.setName(groupName);
      otherBo.setReferenceId(refId);
      otherBo.setGenUserGroupTypeId(ggroupdetailsId);
      System.out.println("Trying to update " + otherBo);
      return otherBo;
   }

   /**
    * Groups come back sorted by name ascending, and the LinkedHashMap keeps that order under
    * String id keys. Each entry adds genusergroupdetailsid, equal to the id, to the fields from
    * toMap.
    */
   private final Map<String, Object> getGenericUserGroupList(RequestContext restCtx, Connection con)
         throws SQLException, RestException, SecSignerException {
      /*
       * Permission check
       */
      if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.GenericUserGroup.getGenericUserGroupList", restCtx, con)) {
         throw new RestException("User '" + permissionChecker.getUserName()
               + "' is not allowed to get a list of generic user groups.", 403);
      }

      
      // This local map shadows the inherited result field; doGet assigns the returned map to the
      // field.
      Map<String, Object> result = new LinkedHashMap<String, Object>();

      GenericUserGroup conditions = new GenericUserGroup();
      conditions.setOrgId(getSessionOrgId());
      conditions.setOrderBy("name ASC");
      GenericUserGroupRepository manager = BlFactory.getInstance(GenericUserGroupRepository.class);
      List<GenericUserGroup> genericUserGroups = manager.findByExample(conditions, con);
      for (GenericUserGroup existing : genericUserGroups) {
         /*
          * Generic user group is not mapped to an object => should not happen
          */
         if (existing.getReferenceId() == null) {
            Logger.logWarning("Found generic user group wich is not linked: " + existing);
            continue;
         }

         Map<String, Object> currentGroup = toMap(existing, con);
         currentGroup.put("genusergroupdetailsid", existing.getId());
         result.put(String.valueOf(existing.getId()), currentGroup);
      }

      return result;
   }

   @Override
   protected Set<Integer> allowedMethods() {
      return methodsGetPostPutDelete;
   }

   @SuppressWarnings("unused")
   @Override
   public StringBuilder createHtml() {
      if (isUsingRestDefaults()) {
         return buildDetailsPage();
      } else {
         return buildListPage();
      }
   }

   /**
    * Appends the rendered list of all entries in result after the create/update dialog pattern;
    * each value is treated as a map.
    */
   private final StringBuilder buildListPage() {
      StringBuilder page = null;

      page = getPatternText("pattern/pattern_genericusergroup_dialog_create_update.html");

      Map<String, Object> list = result;

      page.append(renderList(list.values().stream().map(group -> (Map<String, Object>) group).collect(java.util.stream.Collectors.toList()), "genericusergroup", true));

      return page;
   }

   /**
    * Appends the details pattern after the dialog pattern, then fills its placeholders with
    * escaped values taken from the item map in result.
    */
   private final StringBuilder buildDetailsPage() {
      StringBuilder page = null;
      Map<String, Object> item = result;

      page = getPatternText("pattern/pattern_genericusergroup_dialog_create_update.html");

      /* Information */
      page.append(getPatternText("pattern/pattern_genericusergroup_details.html"));

      StringUtil.replaceKeysEscaped(page, toReplacementMap(item));

      return page;
   }
}
