/*
 * Reads and replaces the four-eyes principle configuration of the session's organisation, which is
 * a set of named REST operations each marked active or inactive. GET starts from a fixed, ordered
 * catalogue of operation names all set to false. It overlays the flags stored for the org and
 * reports enabled as true exactly when at least one stored row exists. POST deletes every stored
 * row of the org, then either saves one row per request parameter whose name starts with
 * welroren.secsignid.rest, or, when disabling, can purge the org's shadow tables. Both methods
 * require a non-null session org, and POST ends by refreshing the permission checker.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.user.bo.FourEyesPrncplConf;

/**
 * Manage four eyes principle
 */
public class FourEyesPrincipleResource extends AbstractRestHandler {

   @Override
   protected void doGet(RequestContext restCtx, Connection conn)
         throws SQLException, RestException {
      // This resource takes no path parameters; GET is only valid on the bare resource.
      if (isUsingRestDefaults()) {
         throw wrongParameterCount();
      }

      /*
       * Permission check
       */
      if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.FourEyesPrinciple.getFourEyesConfiguration", restCtx,
            conn)) {
         throw new RestException(
               "User '" + permissionChecker.getUserName() + "' is not allowed to get four eyes principle configuration.",
               403);
      }

      Long orgId = getSessionOrgId();

      // A missing session org is answered with 500 before any query runs.
      if (orgId == null) {
         throw new RestException("Cannot get four eyes principle entries. OrgId is null.", 500);
      }

      Logger.logInfo("Get four eyes principle config for org " + orgId + " by user " + permissionChecker.getUserName());

      /*
       * Top-level result map
       */
      Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
      /*
       * Second-level result map containing all CD CA entries
       */
      Map<String, Boolean> allCDCAEntries = new LinkedHashMap<String, Boolean>();

      // USER PRO
      allCDCAEntries.put("welroren.secsignid.rest.v1.User.updateUserStatus", Boolean.FALSE);
      // Every catalogue entry starts as false, so an operation without a stored row is reported
      // inactive. The LinkedHashMap returns the items in this insertion order.
      allCDCAEntries.put("welroren.secsignid.rest.v1.User.lockUser", Boolean.FALSE);
      allCDCAEntries.put("welroren.secsignid.rest.v1.User.unlockUser", Boolean.FALSE);

      // PIN ACCOUNT PRO
      allCDCAEntries.put("welroren.secsignid.rest.v1.PINAccount.updatePINAccountStatus", Boolean.FALSE);
      allCDCAEntries.put("welroren.secsignid.rest.v1.PINAccount.lockUser", Boolean.FALSE);
      allCDCAEntries.put("welroren.secsignid.rest.v1.PINAccount.unlockUser", Boolean.FALSE);

      // SECSIGN ID PRO
      allCDCAEntries.put("welroren.secsignid.rest.v1.SecSignId.updateUserStatus", Boolean.FALSE);
      allCDCAEntries.put("welroren.secsignid.rest.v1.SecSignId.blockSecSignID", Boolean.FALSE);
      allCDCAEntries.put("welroren.secsignid.rest.v1.SecSignId.unblockSecSignID", Boolean.FALSE);
      allCDCAEntries.put("welroren.secsignid.rest.v1.SecSignId.lockIrrevocably", Boolean.FALSE);
      allCDCAEntries.put("welroren.secsignid.rest.v1.SecSignId.lockInactiveSecSignIdAutomatically", Boolean.FALSE);
      allCDCAEntries.put("welroren.secsignid.rest.v1.User.deleteUserContact", Boolean.FALSE);
      allCDCAEntries.put("welroren.secsignid.rest.v1.SecSignId.deleteUserContact", Boolean.FALSE);
      allCDCAEntries.put("welroren.secsignid.rest.v1.SecSignId.updateUserPersonData", Boolean.FALSE);
      allCDCAEntries.put("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData", Boolean.FALSE);
      allCDCAEntries.put("welroren.secsignid.rest.v1.SecSignId.updateMobilePhoneNumber", Boolean.FALSE);
      allCDCAEntries.put("welroren.secsignid.rest.v1.SecSignId.migrateSecSignId", Boolean.FALSE);
      allCDCAEntries.put("welroren.secsignid.rest.v1.SecSignId.updateMobileDevices", Boolean.FALSE);
      allCDCAEntries.put("welroren.secsignid.rest.v1.SecSignId.deleteMobileDevices", Boolean.FALSE);
      allCDCAEntries.put("welroren.secsignid.rest.v1.SecSignId.unblockMobileDevices", Boolean.FALSE);
      allCDCAEntries.put("welroren.secsignid.rest.v1.SecSignId.blockMobileDevices", Boolean.FALSE);
      allCDCAEntries.put("welroren.secsignid.rest.v1.SecSignId.resetUserPassword", Boolean.FALSE);
      allCDCAEntries.put("welroren.secsignid.rest.v1.SecSignId.updateUserPasswordUnverified", Boolean.FALSE);

      // BBS AND INSTALLATIONS EXPORTS
      allCDCAEntries.put("welroren.secsignid.rest.v1.SecSignId.updateBBSAndExportData", Boolean.FALSE);
      allCDCAEntries.put("welroren.secsignid.rest.v1.SecSignId.updateExtGUID", Boolean.FALSE);
      allCDCAEntries.put("welroren.secsignid.rest.v1.SecSignId.updateExtLoginName", Boolean.FALSE);
      allCDCAEntries.put("welroren.secsignid.rest.v1.SecSignId.updateExtPersonId", Boolean.FALSE);
      allCDCAEntries.put("welroren.secsignid.rest.v1.SecSignId.updateExtCustomerId", Boolean.FALSE);
      allCDCAEntries.put("welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth", Boolean.FALSE);
      allCDCAEntries.put("welroren.secsignid.rest.v1.SecSignId.updateExtEmployeeNumber", Boolean.FALSE);

      // The only entry in the v2 namespace; the POST filter on "welroren.secsignid.rest" also
      // accepts it.
      allCDCAEntries.put("welroren.secsignid.rest.v2.SecSignId.updateDeletionGracePeriod", Boolean.FALSE);

      /*
       * Read active entries from database
       */
      FourEyesPrincipalConfDao foureyesDao = new FourEyesPrincipalConfDao(restCtx, getIdentityProvider());
      FourEyesPrncplConf conditions = new FourEyesPrncplConf();
      conditions.setOrgId(orgId);

      // The example object carries only the org id, so every stored row of this org is returned.
      List<FourEyesPrncplConf> foureyesList = foureyesDao.findByExample(conditions, conn);
      // The enabled flag comes from the presence of rows, not from their values. An org whose
      // stored rows are all inactive still reports enabled=true, while an org with no rows reports
      // false.
      if (foureyesList.isEmpty()) {
         resultMap.put("enabled", Boolean.FALSE);
         resultMap.put("items", allCDCAEntries);
      } else {
         /*
          * Enriches the map of all CD CA entries with values from the database
          */
         for (FourEyesPrncplConf current : foureyesList) {
            String method = current.getDataProcessName();

            // Names stored in the database but absent from the catalogue are logged and left out
            // of the response. The null test works because every catalogue value starts as the
            // non-null Boolean.FALSE.
            if (allCDCAEntries.get(method) == null) {
               Logger.logWarning("Four eyes principle item from database '" + method + "' is not valid.");
            } else {
               allCDCAEntries.put(method, current.getActive());
            }
         }

         resultMap.put("enabled", Boolean.TRUE);
         resultMap.put("items", allCDCAEntries);
      }

      result = resultMap;
   }

   /**
    * The permission check runs before the parameter-count check, so an unauthorised caller gets
    * 403 even with a malformed path.
    */
   @Override
   protected void doPost(RequestContext restCtx, Connection conn)
         throws SQLException, SecSignerException, RestException {
      /*
       * Permission check
       */
      if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.FourEyesPrinciple.updateFourEyesConfiguration", restCtx,
            conn)) {
         throw new RestException(
               "User '" + permissionChecker.getUserName() + "' is not allowed to update four eyes principle configuration.",
               403);
      }

      Logger.logInfo("Update four eyes principle configuration.");

      if (isUsingRestDefaults()) {
         throw wrongParameterCount();
      }

      Long orgId = getSessionOrgId();

      if (orgId == null) {
         throw new RestException("Cannot update four eyes principle entries. OrgId is null.",
               500);
      }

      /*
       * First delete all old entries for this organization
       */
      FourEyesPrincipalConfDao foureyesDao = new FourEyesPrincipalConfDao(restCtx, getIdentityProvider());
      // All rows of the org are deleted before the enable flag is read, so both branches start
      // from an empty configuration. After a disable, GET therefore reports enabled=false.
      FourEyesPrncplConf conditions = new FourEyesPrncplConf();
      conditions.setOrgId(orgId);

      /**
       * Delete existing entries
       */
      foureyesDao.delete(conditions, conn);

      /*
       * Is four eyes enabled or disabled?
       */
      boolean enable = Boolean.parseBoolean(getFirstParamValue("enable-foureyes-principle"));
      // parseBoolean gives false for a missing or non-true value, so leaving out
      // enable-foureyes-principle disables the principle.
      if (enable) {
         /**
          * Save new entries
          */
         Long userId = getSessionUserIdId();
         Date changeDate = new Date();
         @SuppressWarnings("unchecked")
         Set<String> keys = getParams().keySet();
         // Keys are not matched against the GET catalogue; every parameter with the prefix is
         // stored, including the v2 name. Each value goes through Boolean.valueOf, so TRUE is
         // stored as true and on as false. All rows saved in one request share the same change
         // date and user id.
         for (String key : keys) {
            if (key.startsWith("welroren.secsignid.rest")) {
               FourEyesPrncplConf newEntry = new FourEyesPrncplConf();
               newEntry.setDataProcessName(key);
               newEntry.setActive(Boolean.valueOf(getFirstParamValue(key)));
               newEntry.setOrgId(orgId);
               newEntry.setDateChanged(changeDate);
               newEntry.setModifiedBy(userId);
               // A failed save stops the loop and answers 500 naming the key; the remaining keys
               // are not saved by this request.
               try {
                  foureyesDao.save(newEntry, conn);
               } catch (BoException e) {
                  Logger.logExceptionWithMessage(e, "Cannot insert entry '" + key + "' into table FourEyesPrncplConf");
                  throw new RestException(
                        "Cannot insert entry '" + key + "' into table FourEyesPrncplConf: " + e.getMessage(),
                        500,
                        e);
               }
            }
         }
      } else {
         /*
          * Delete items: ENABLED => CONFIRMATION ITEMS ENABLED => KEEP DATA
          * 
          * DISABLED => MAPPED DATA DISABLED => DEL-CONF-ITEMS?
          */
         orgId = getSessionOrgId();

         // Shadow data is purged only when delete-confirmation-items is true; otherwise it stays
         // in place. Each of the seven deletions is scoped to the org, and its count is logged.
         boolean deleteAllConfirmations = Boolean.parseBoolean(getFirstParamValue("delete-confirmation-items"));
         if (deleteAllConfirmations) {
            long count = 0;

            UserStatusShadowDao usShadowDao = new UserStatusShadowDao(restCtx, null);
            count = usShadowDao.deleteShadowsByOrgId(orgId, conn);
            Logger.logInfo("Deleted " + count + " entries in user status shadow table.");

            IdProfileShadowDao idprofileShadowDao = new IdProfileShadowDao(restCtx, null);
            count = idprofileShadowDao.deleteByOrgId(orgId, conn);
            Logger.logInfo("Deleted " + count + " entries in profile shadow table.");

            SecSignIDShadowDao sshadowDao = new SecSignIDShadowDao(restCtx, null);
            count = sshadowDao.deleteByOrgId(orgId, conn);
            Logger.logInfo("Deleted " + count + " entries in secsign id shadow table.");

            PersonShadowManager personManager = new PersonShadowManager(restCtx, null);
            count = personManager.deleteShadowsByOrg(orgId, conn);
            Logger.logInfo("Deleted " + count + " entries in person shadow table.");

            ContactShadowBl contactManager = new ContactShadowBl(restCtx, null);
            count = contactManager.deleteByOrg(orgId, conn);
            Logger.logInfo("Deleted " + count + " entries in contact shadow table.");

            ExtPersDatShadowDao epdShadowDao = new ExtPersDatShadowDao(restCtx, null);
            count = epdShadowDao.deleteByOrgId(orgId, conn);
            Logger.logInfo("Deleted " + count + " entries in ext person data shadow table.");

            MobDeviceShadowDao mobileDevShadowDao = new MobDeviceShadowDao(restCtx, null);
            count = mobileDevShadowDao.deleteShadowsByOrg(orgId, conn);
            Logger.logInfo("Deleted " + count + " entries in mobile device shadow table.");

         }
      }
      // Runs after both the enable and the disable branch, once the rows have been written or
      // removed.
      permissionChecker.refreshPermissions();
   }

   /*
    * Not used
    */
   @Override
   protected void doDelete(RequestContext restCtx, Connection con)
         throws RestException {
      throw methodNotAllowed();
   }

   @Override
   protected Set<Integer> allowedMethods() {
      // DELETE is not among the methods returned here.
      return methodsGetPostPut;
   }

   @Override
   public StringBuilder createHtml() {
      return null;
   }

}
