/*
 * Serves an organisation's signature portal workflow configuration: GET returns it, POST updates
 * it, and DELETE is refused. GET checks the session and a permission, then loads the org's
 * WorkflowConf and flattens it, together with its free-form settings, into the result map. It then
 * adds one-of-several flags derived from the conf, turns the sealing certificate into a prefixed
 * id, and builds an ordered list of workflow action types. POST checks the permission and the
 * session, builds a partial WorkflowConf from request parameters and stores it, and copies each
 * listed setting key into the settings store. It then derives the signer role and seal approval
 * settings and finally resyncs schedules and refreshes permissions. The comma list of action type
 * ids that POST writes with setMailAddressOnCancel is the one GET splits as the stored action
 * order.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.secpki.bo.SoftSignUnit;
import welroren.workflow.bo.WorkflowConf;

/**
 * Request data comes from the base class. hasParameter and getFirstParamValue read the request,
 * getSessionOrgId scopes every load and write to the session's organisation, and doGet fills the
 * inherited result map. Each POST builds a fresh WorkflowConf, so no configuration state is kept
 * in this handler between requests.
 */
public class SignaturePortalWorkflowConfigHandler extends WorkflowServiceBase {
   
   /**
    * Every workflow action type id this handler knows, in the order GET appends types that the
    * stored order leaves out. Ids 20, 22 and 23 are licence-gated and are dropped by
    * getAllowedActionTypeIds when their licence check fails. The array is static and shared, so
    * callers copy it into a new set before removing ids from it.
    */
   private static final Integer[] actionTypeIds = new Integer[] {
         1, 19, 2, 3, 4, 5, 18, 8, 9, 17, 20, 22, 21, 25, 23, 24
   };
   
   /**
    * Setting names that POST copies one to one from request parameters into the organisation's
    * settings with replaceSetting. A key absent from the request keeps its stored value, and a
    * name not listed here is never written by that loop, so a new setting must be added to this
    * array before a client can change it. The four seal-approval names and the two docprocserver
    * names are also read elsewhere in doPost and buildWorkflowConf, so a request carrying them
    * updates both places.
    */
   private static final String[] configKeys = new String[] {

         "showsignatureportalpages",
         "showsignatureportalpage_unstarted_workflows",
         "showsignatureportalpage_archive",
         "showsignatureportalpage_deleted_workflows",
         "showuser",
         "showexternaluser",
         "showusergroups",
         "showplaceholder",
         "showbulksign",
         "allow_search_external_user",
         "showadhocsig_workflowtype",
         "showcontexts_workflowtype",
         "showtemplates_workflowtype",
         "workflow_declinable",
         "workflow_declinable_ext_user",
         "invalidateEndsWorkflow",
         
         "invalidateEntryInPdf",
         "invalidateNeedsApproval",
         "invalidateAllDocuments",
         "invalidateOnlyLastSigner",
   
         "invalidateDownloadNoteWithSingleFile",
         "invalidateDownloadNoteInZipArchives",
         "invalidateDownloadDocuments_starter",
         "invalidateDownloadDocuments_signer",
         "invalidateDownloadDocuments_external",
         "invalidateDownloadDocuments_observer",
         
         "invalidateMailDocuments_regular_signer",
         "invalidateMailDocuments_regular_external",
         "invalidateMailDocuments_regular_observer",
         "invalidateMailDocuments_regular_starter",
         "invalidateMailDocuments_regular_manager",
         "invalidateMailDocuments_error_signer",
         "invalidateMailDocuments_error_external",
         "invalidateMailDocuments_error_observer",
         "invalidateMailDocuments_error_starter",
         "invalidateMailDocuments_error_manager",
         "invalidateMailDocuments_cancel_signer",
         "invalidateMailDocuments_cancel_external",
         "invalidateMailDocuments_cancel_observer",
         "invalidateMailDocuments_cancel_starter",
         "invalidateMailDocuments_cancel_manager",
         "showformfieldcreation",
         "signature_verification_newest_sig_first",
         "verifyacceptqualsigonly",
         "verifyacceptqualsigwarning",
         "verifyacceptqualsigignore",
         "unsignedpdfdocversionserror",
         "unsignedpdfdocversionswarning",
         "unsignedpdfdocversionsignore",
         "untrustedissuercerterror",
         "untrustedissuercertwarning",
         "untrustedissuercertignore",
         "unknownissuercerterror",
         "unknownissuercertwarning",
         "unknownissuercertignore",
         "showexterninfopage",
         "externprocurabbrv",
         "showdwnlprotocolbtn",
         "showdownloadbtn_status_external_signer",
         "showdownloadbtn_status_finished",
         "showdownloadbtn_status_external_signer_finished",
         "enforcepdfonly",
         "forms_feature_enabled",
         
         "addvrfyreportinzip_starter",
         "addvrfyreportinzip_observer",
         "addvrfyreportinzip_signer",
         "addvrfyreportinzip_external",
         "addvrfyreportinzip_directsig",
         "addvrfyreportinzip_sigverification",
         
         "addprotocolinzip_starter",
         "addprotocolinzip_observer",
         "addprotocolinzip_signer",
         "addprotocolinzip_external",
         "addprotocolinzip_directsig",
         "addprotocolinzip_sigverification",
         
         "adddocumentsinzip_starter",
         "adddocumentsinzip_observer",
         "adddocumentsinzip_signer",
         "adddocumentsinzip_external",
         "adddocumentsinzip_directsig",
         "adddocumentsinzip_sigverification",
         
         "addsignaturesinzip_starter",
         "addsignaturesinzip_observer",
         "addsignaturesinzip_signer",
         "addsignaturesinzip_external",
         "addsignaturesinzip_directsig",
         "addsignaturesinzip_sigverification",
         
         "genzipforsingledoc_starter",
         "genzipforsingledoc_observer",
         "genzipforsingledoc_signer",
         "genzipforsingledoc_external",
         "genzipforsingledoc_directsig",
         "genzipforsingledoc_sigverification",

         "alloweduplfileext",
         
         "allow_pdf_document_merge",
         
         "convert_documents",
         "add_protocol_to_simple_signed_documents",
         "add_protocol_to_all_documents",
         
         "allowedexternaluser_initials",
         "allowedexternaluser_simplesig",
         "allowedexternaluser_remote_simplesig",
         "allowedexternaluser_remote_advsig",
         "allowedexternaluser_remote_qualsig",
         "allowedexternaluser_remote_seal",
         "allowedexternaluser_secsigner",
         
         "forbidsamesigner_viewcheck",
         "forbidsamesigner_initials",
         "forbidsamesigner_simplesig",
         "forbidsamesigner_advsig",
         "forbidsamesigner_qualsig",
         "forbidsamesigner_seal",
         "forbidsamesigner_remote_advsig",
         "forbidsamesigner_remote_qualsig",
         "forbidsamesigner_remote_seal",
         "forbidsamesigner_secsigner",
         
         "allowed_postalfinish_extuser_initals",
         "allowed_postalfinish_extuser_simplesig",
         "allowed_postalfinish_extuser_remote_simplesig",
         "allowed_postalfinish_extuser_remote_advsig",
         "allowed_postalfinish_extuser_remote_qualsig",
         "allowed_postalfinish_extuser_remote_seal",
         "allowed_postalfinish_extuser_viewcheck",
         "allowed_postalfinish_extuser_checkdocuments",
         "allowed_postalfinish_extuser_uploaddocuments",
         "allowed_postalfinish_extuser_fillform",

         "delete_expired_portfolios_inform_emailaddr",
         "delete_expired_portfolios_name",
         "delete_inactive_portfolios_inform_emailaddr",
         "delete_inactive_portfolios_name",
         "delete_archived_portfolios_inform_emailaddr",
         "delete_archived_portfolios_name",
         "inform_workflow_starter_days_before_portfolio_deletion",
         
         "fixed_signature_image_enabled",
         "fixed_signature_images_activated_from_days",
         "fixed_signature_images_activated_from_days_reminder",
         
         "show_signing_tutorial",
         "show_signing_tutorial_cta",
         
         "notificationnotimeout",
         "showerrormsg_in_modal_dlg",
         "clearerrormsg_in_seconds",
         "dnscheck_email_address",
         "redirecturl_add_portfolioid",
         
         "default_workflow_name_pattern",
         
         "workflow_starter_overrides_seal_config",
         "signature_portal_api_overrides_seal_config",
         "workflow_starter_overrides_wrflstarter_mail_config",
         "signature_portal_api_overrides_wrflstarter_mail_config",
         "workflow_starter_overrides_signer_mail_config",
         "signature_portal_api_overrides_signer_mail_config",
         
         "showdocname_in_sigrequest_list",
         "showdocname_in_startedworkflow_list",
         "show_unstarted_workflows_in_startedworklow_list",
         "clustered_workflows_in_sigrequest_list",
         "max_number_of_workflows_in_collection",

         "signer_mail_documents_zip",
         "signer_mail_documents_as_attachment",
         "signer_mail_documents_as_download_link",

         "external_user_mail_documents_zip",
         "external_user_mail_documents_as_attachment",
         "external_user_mail_documents_as_download_link",

         "workflow_starter_mail_documents_zip",
         "workflow_starter_mail_documents_as_attachment",
         "workflow_starter_mail_documents_as_download_link",

         "workflow_manager_mail_documents_zip",
         "workflow_manager_mail_documents_as_attachment",
         "workflow_manager_mail_documents_as_download_link",

         "workflow_observer_mail_documents_zip",
         "workflow_observer_mail_documents_as_attachment",
         "workflow_observer_mail_documents_as_download_link",
         
         "archive_mail_documents_zip",
         "workflow_error_mail_documents_zip",
         "workflow_cancel_mail_documents_zip",

         "infrm_wflmanager_onfinish",
         "infrm_wflobserver_onfinish",
         "infrm_wflmanager_oncancel",
         "infrm_wflobserver_oncancel",
         "infrm_wflmanager_onerror",
         "infrm_wflobserver_onerror",

         "mailaddressoncancl_adddocuments",
         "mailaddressoncancl_addsignatures",
         "mailaddressoncancl_addvrfyreport",
         "mailaddressoncancl_addprotocol",
         "mailaddressonerror_adddocuments",
         "mailaddressonerror_addsignatures",
         "mailaddressonerror_addvrfyreport",
         "mailaddressonerror_addprotocol",
         
         "seal-approval-no-auth",
         "seal-approval-auth-sms-otp",
         "seal-approval-auth-mail-otp",
         "seal-approval-auth-password",
         
         "docprocserverenabled",
         "docprocserverurl",

         "decrypt_purview_pdfs",
   };

   @Override
   protected Set<Integer> allowedMethods() {
      return methodsGetPostDelete;
   }

   @Override
   protected void doGet(RequestContext context, Connection connection)
         throws SQLException, SecSignerException, SecResultException {

      // The session is checked before the permission lookup, so an expired session gets the
      // session error rather than a 403.
      if (!isSessionValid()) {
         throw createSessionError();
      }

      // check permission
      if (!permissionChecker.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowConfig.getSignaturePortalWorkflowConfiguration", context, connection)) {
         // Status 403 separates "signed in but lacking the read permission" from the session error
         // above.
         throw new RestException("User '" + permissionChecker.getUserName()
               + "' is not allowed to get signature portal workflow configuration.", 403);
      }
      
      // The configuration is looked up by the session's organisation id, never by a request
      // parameter.
      WorkflowConf conf = loadWorkflowConf(getSessionOrgId(), context, connection);
      
      this.result = toMap(conf);
      // toMap supplies the conf's own fields and the settings map is merged over them, so a
      // setting whose key equals a field name replaces that field's value in the response.
      this.result.putAll(conf.getSettings());
      
      // The three ext-otp keys form a one-of-three group: exactly one is put, and SMS wins when
      // both conf flags are set. buildWorkflowConf maps the same keys back to the two flags, and
      // there ext-otp-no-auth=true clears both.
      if (conf.getAllowPartialLnEid()) {
         this.result.put("ext-otp-sms-auth", true);
     } else if (conf.getEnableDocProc()) {
         this.result.put("ext-otp-mail-auth", true);
     } else {
         this.result.put("ext-otp-no-auth", true);
     }
      
      // The signer role is also emitted as exactly one key, with manager checked first. POST turns
      // these keys back into the single signer_role_in_workflow setting with the same priority.
      if (conf.isSignerRoleWorkflowManager()) {
          this.result.put("signer_role_workflow_manager", true);
      } else if (conf.isSignerRoleWorkflowObserver()) {
          this.result.put("signer_role_workflow_observer", true);
      } else {
          this.result.put("signer_role_norole", true);
      }
      
      // One seal approval key is emitted, checked in the order SMS, mail, password, else no
      // authentication. Every case except the last also adds a sigapprovalforseal key. POST stores
      // the same choice in sig_approval_for_seal as 3 for SMS, 2 for mail, 5 for password and 1
      // for none.
      if (conf.isSigApprovalForSealThree()) {
         this.result.put("seal-approval-auth-sms-otp", true);
         this.result.put("sigapprovalforsealsmsotp", true);
      } else if (conf.isSigApprovalForSealTwo()) {
         this.result.put("seal-approval-auth-mail-otp", true);
         this.result.put("sigapprovalforsealmailotp", true);
      } else if (conf.isSigApprovalForSealFive()) {
         this.result.put("seal-approval-auth-password", true);
         this.result.put("sigapprovalforsealpassword", true);
     } else {
         this.result.put("seal-approval-no-auth", true);
     }
               
      
      // The licence object drives the licence values of types 20, 22 and 23 in the action list
      // below.
      ServerConfig serverConfig = context.getSettings();
      DateUtil2 dateUtil = context.getLicence();
      
      // The timestamp server URL comes from the server-wide settings, not from the organisation's
      // conf.
      String oversigtimestampserver = serverConfig.getOversigTimeStampServerUrl();
      this.result.put("oversigtimestampserver", oversigtimestampserver);

      // A remote provider id is sent with a remote- prefix, so 7 becomes remote-7. Without one,
      // the key is still present with a null value, so clients can rely on it existing.
      if (conf.getSignatureTimeStamp() != null) {
         this.result.put("remotesigprovorsoftsignunitid", "remote-" + conf.getSignatureTimeStamp());
      } else {
         this.result.put("remotesigprovorsoftsignunitid", null);
      }

      // A set signature expiry id replaces the remote value above with local- plus the id of the
      // single matching SoftSignUnit, so when both are set the local form wins. For example,
      // expiry 42 with one matching unit whose id is 9 gives local-9.
      if (conf.getSignatureExpiry() != null) {

         Long userId = conf.getSignatureExpiry();
         // find the SoftSignUnit and the softSignUnitId for the selected certificate
         SoftSignUnitDao ds = new SoftSignUnitDao(context,
               getIdentityProvider());
         // The example object has only the certificate profile id set, taken from the conf's
         // signature expiry value.
         SoftSignUnit sp = new SoftSignUnit();

         sp.setCertProfileId(userId);
         List<SoftSignUnit> softSignUnits;
         try {
            softSignUnits = ds.findByExample(sp, connection);
         } catch (SQLException e) {
            throw new RestException(
                  "Cannot query the selected SoftSignUnit to sign the workflow protocol and document: "
                        + e.getMessage(),
                  400);
         }

         int unitCount = softSignUnits.size();

         // Zero matches and several matches are both rejected, because the id sent to the client
         // must name exactly one unit. For example, two matches fail with "Found 2 ... instead of
         // 1."
         if (unitCount != 1) {
            throw new RestException(
                  "Found " + unitCount + " SoftSignUnits belonging to the userId ID "
                        + conf.getSignatureExpiry() + " instead of 1.",
                  400);
         }
         // get the unit id of this unit
         Long sispId = softSignUnits.get(0).getId();

         this.result.put("remotesigprovorsoftsignunitid", "local-" + sispId);
                  
      }
      
      // settings per workflow action type
      Map stepSettings = getActionTypeStatus(context, connection);

      String [] steps;
      // The stored order is a comma list of type ids. LinkedHashSet drops repeats and keeps each
      // id at its first position, so 3,1,3,5 yields 3, 1, 5. With no stored order the array is
      // empty, and the response lists every allowed type in actionTypeIds order.
      if (conf.getMailAddressOnCancel() != null) {
         Set <String> filtered_steps = new LinkedHashSet<String>(Arrays.asList(StringUtil.splitOnChar(conf.getMailAddressOnCancel(), ',' )));
         steps = filtered_steps.toArray(new String[0]);         
      } else {
         steps = StringUtil.EMPTY_STRINGS;
      }
      
      // A new licence-filtered set. Each id placed from the stored order is removed from it, so
      // the second loop adds only the types not yet listed.
      Set<Integer> allowedActionTypeIds = getAllowedActionTypeIds(context);
            
      List<Map<String, Object>> allAllowedWrkflactionAndOrder= new ArrayList<>();

      for(String st : steps) {
         
         // Each token must be a decimal integer, otherwise parseInt throws NumberFormatException
         // and the GET fails.
         int typeId = Integer.parseInt(st);

         Map<String, Object> allowedActionAndOrder = new HashMap<>();
         
         allowedActionAndOrder.put("typeid", typeId);
         // allowed and visible come from two separate conf flag checks for the same type id. POST
         // writes them from two separate request lists.
         allowedActionAndOrder.put("allowed", conf.isFlagEnabledInOther(typeId));
         allowedActionAndOrder.put("visible", conf.isFlagEnabled(typeId));
         
         // Only entries from the stored order get a licence key. Types 20, 22 and 23 report their
         // real licence state, so a type saved while licensed still appears, marked false, after
         // its licence lapses. Every other type reports true.
         switch(typeId){
            case 20:
               allowedActionAndOrder.put("licence", dateUtil.isActionType20Licensed());
               break;
            case 22:
               allowedActionAndOrder.put("licence", dateUtil.isActionType22Licensed());
               break;
            case 23:
               allowedActionAndOrder.put("licence", dateUtil.isActionType23Licensed());
               break;
            default: 
               allowedActionAndOrder.put("licence", Boolean.TRUE);
               break;
         }

         // Per-type extra fields are merged last, so a key there named typeid, allowed, visible or
         // licence replaces the value computed above.
         Map params = MapHelper.getValue(stepSettings, typeId);

         if (params != null) {
            allowedActionAndOrder.putAll(params);
         }

         allAllowedWrkflactionAndOrder.add(allowedActionAndOrder);
         // Removing an id that is not in the set, such as an unlicensed 20, changes nothing.
         allowedActionTypeIds.remove(typeId);
      }
      
      // add the remaining action types
      for(Integer id : allowedActionTypeIds) {
         
         // Types missing from the stored order follow in actionTypeIds order, without a licence
         // key. Only licensed ids reach this loop.
         Map<String, Object> allowedActionAndOrder = new HashMap<>();
         
         allowedActionAndOrder.put("typeid", id);
         allowedActionAndOrder.put("allowed", conf.isFlagEnabledInOther(id));
         allowedActionAndOrder.put("visible", conf.isFlagEnabled(id));

         Map params = MapHelper.getValue(stepSettings, id);

         if (params != null) {
            allowedActionAndOrder.putAll(params);
         }
         
         allAllowedWrkflactionAndOrder.add(allowedActionAndOrder);
      }
      
      // Stored-order entries come first and the remaining types after them, so the client sees the
      // saved ordering followed by types that are available but not yet ordered.
      this.result.put("allowedwrkflactionandorder", allAllowedWrkflactionAndOrder);
   }

   @Override
   protected void doPost(RequestContext context, Connection connection)
         throws SQLException, SecSignerException, SecResultException {

      // check permission
      if (!permissionChecker.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowConfig.updateSignaturePortalWorkflowConfiguration", context, connection)) {
         // Unlike doGet, the permission is checked before the session. validateRequest then
         // rejects an invalid session before anything is written.
         throw new RestException("User '" + permissionChecker.getUserName()
               + "' is not allowed to update signature portal workflow configuration.", 403);
      }
      
      // validate input data
      validateRequest(context, connection);
      
      Long orgId = getSessionOrgId();

      WorkflowConf conf;
      
      // With true, the conf starts empty and holds only fields the request supplied, plus the
      // names of fields sent empty.
      conf = buildWorkflowConf(true, connection);
      
      // The conf is stored before the settings loop, so if updateConfig throws, no setting below
      // is written.
      BlFactory.getInstance(WorkflowConfService.class)
            .updateConfig(conf, orgId, connection);
      
      WorkflowSettingsDao dao = BlFactory.getInstance(WorkflowSettingsDao.class);
      // settings
      for (String sKey : configKeys) {

         // Only keys present in the request are written. The first value is stored as raw text
         // with no conversion or validation here, so showbulksign=true is stored as the string
         // true.
         if (hasParameter(sKey)) {
            String value = getFirstParamValue(sKey);
            dao.replaceSetting(sKey, value, orgId, connection);           
         }
      }
      
      // special case
      if (hasParameter("signer_role_workflow_manager")|| hasParameter("signer_role_workflow_observer") ) {
          // The role is written when either key is present. A missing or non-true value reads as
          // false through Boolean.valueOf, so only observer=true gives
          // signer_role_workflow_observer, and both true give manager.
          Boolean hasManagerRole = Boolean.valueOf(getFirstParamValue("signer_role_workflow_manager"));
          Boolean hasObserverRole = Boolean.valueOf(getFirstParamValue("signer_role_workflow_observer"));
          
          String signerRole = "signer_role_norole";
          if(hasManagerRole) {
              signerRole = "signer_role_workflow_manager";
          }
          else if(hasObserverRole) {
              signerRole = "signer_role_workflow_observer";
          }
          
          dao.replaceSetting("signer_role_in_workflow", signerRole, orgId, connection);           
      }

      if (hasParameter("seal-approval-auth-sms-otp") || hasParameter("seal-approval-auth-mail-otp")
            || hasParameter("seal-approval-auth-password") || hasParameter("seal-approval-no-auth")) {
         
         // setting for seal "sig_approval_for_seal"

         int sealSetting = 1;
         
         // Same priority as GET: SMS, then mail, then password, else 1. Any of the four names
         // being present rewrites the setting, so sending only seal-approval-no-auth=true stores
         // 1. The individual keys were already stored by the configKeys loop.
         if(Boolean.parseBoolean(getFirstParamValue("seal-approval-auth-sms-otp"))){
            sealSetting = 3;
         }
         else if(Boolean.parseBoolean(getFirstParamValue("seal-approval-auth-mail-otp"))){
            sealSetting = 2;
         }
         else if(Boolean.parseBoolean(getFirstParamValue("seal-approval-auth-password"))) {
            sealSetting = 5;
         }
         
         dao.replaceSetting("sig_approval_for_seal", String.valueOf(sealSetting), orgId, connection);
      }

      
      // Called only after the conf and every setting have been written.
      BlFactory.getInstance(WorkflowConfService.class).syncSchedules(orgId, connection);

      permissionChecker.refreshPermissions();
   }

   @Override
   protected void doDelete(RequestContext context, Connection connection)
         throws RestException {
      // DELETE is always refused with the method-not-allowed error.
      throw methodNotAllowed();
   }
   
   /**
    * Refuses a request whose session may not use this handler, as GET does.
    */
   private final void validateRequest(RequestContext context, Connection connection) throws SecResultException {
      if (!isSessionValid()) {
         throw createSessionError();
      }
   }

   /**
    * Builds a new ordered set from actionTypeIds on each call, so removals made by callers never
    * touch the shared array. Of the 16 ids, up to three (20, 22, 23) are removed when their
    * licence checks fail; for example, only 22 being unlicensed leaves 15.
    */
   private static Set<Integer> getAllowedActionTypeIds(RequestContext context) {
      Set<Integer> actionIds = new LinkedHashSet<Integer>(Arrays.asList(actionTypeIds));
      if (!context.getLicence().isActionType20Licensed()) {
         actionIds.remove(20);
      }
      if (!context.getLicence().isActionType22Licensed()) {
         actionIds.remove(22);
      }
      if (!context.getLicence().isActionType23Licensed()) {
         actionIds.remove(23);
      }
      return actionIds;
   }
   
   /**
    * Each parameter is applied only when present, so an absent one leaves the field as new
    * WorkflowConf() or the default config sets it. Boolean parameters go through Boolean.valueOf,
    * so any value other than true, in any letter case, becomes false. Empty text fields and
    * unresolved seal ids are collected in failedFieldNames instead of being set.
    */
   private final WorkflowConf buildWorkflowConf(boolean isUpdate, Connection connection)
         throws SecResultException {
      
      WorkflowConf config;

      // Only isUpdate=false starts from the organisation's default config; doPost passes true.
      if (isUpdate) {
         config = new WorkflowConf();
      } else {
         config = WorkflowConfService.createDefaultConfig(getSessionOrgId());
      }

      // Organisation, editor and change time are stamped on every build, whatever the parameters.
      config.setOrgId(getSessionOrgId());
      config.setModifiedBy(getSessionUserIdId().intValue());
      config.setDateChanged(new Date());
      
      // Names of fields that were sent empty or could not be resolved. They are handed to
      // setUpdateNullAttributes at the end, and only on update.
      List<String> failedFieldNames = new ArrayList<>();
      
      /*
       * set config value
       */
      if(hasParameter("archivemailaddress")) {
         
         String archivemailaddress = getFirstParamValue("archivemailaddress");
         // An empty archive address is not set on the conf; its name goes into failedFieldNames
         // instead. The same rule applies to the two mail address fields below.
         if (StringUtil.isNullOrEmpty(archivemailaddress)) {
            failedFieldNames.add("archiveMailAddress");
         } else {
            config.setRemoteSigProvId(archivemailaddress);   
         }
         
      }
      if(hasParameter("mailaddressoncancl")) {
         String mailaddressoncancl = getFirstParamValue("mailaddressoncancl");
         if (StringUtil.isNullOrEmpty(mailaddressoncancl)) {
            failedFieldNames.add("mailAddressOnCancl");
         } else {
            config.setMailDefaultLangId(mailaddressoncancl);   
         }
         
      }
      if(hasParameter("mailaddressonerror")) {
         String mailaddressonerror = getFirstParamValue("mailaddressonerror");
         if (StringUtil.isNullOrEmpty(mailaddressonerror)) {
            failedFieldNames.add("mailAddressOnError");
         } else {
            config.setExtMailLanguageId(mailaddressonerror);   
         }
      }
      // For the numeric fields an empty value falls back to a WorkflowConfService default. A
      // non-numeric value throws NumberFormatException from Integer.valueOf.
      if(hasParameter("portfoliochckintvl")) {
         String portfoliochckintvl = getFirstParamValue("portfoliochckintvl");
         if (StringUtil.isNullOrEmpty(portfoliochckintvl)) {
            // For example, portfoliochckintvl sent empty stores
            // WorkflowConfService.pollIntervalMillis, while 5000 stores 5000.
            config.setPortfolioCheckInterval(WorkflowConfService.pollIntervalMillis);
         } else {
            config.setPortfolioCheckInterval(Integer.valueOf(portfoliochckintvl));   
         }         
      }
      if(hasParameter("portfoliolockdur")) {
         String portfoliolockdur = getFirstParamValue("portfoliolockdur");
         if (StringUtil.isNullOrEmpty(portfoliolockdur)) {
            
            config.setModifiedBy(WorkflowConfService.sessionTimeoutMillis);
         } else {
            config.setModifiedBy(Integer.valueOf(portfoliolockdur));   
         }
      }
      if(hasParameter("portfvirscanwait")) {
         String portfvirscanwait = getFirstParamValue("portfvirscanwait");
         if (StringUtil.isNullOrEmpty(portfvirscanwait)) {

            config.setPortfolioLockDuration(WorkflowConfService.defaultDelayCount);
         } else {
            config.setPortfolioLockDuration(Integer.valueOf(portfvirscanwait));         
         }
      }
      if(hasParameter("workflowlifespan")) {
         String workflowlifespan = getFirstParamValue("workflowlifespan");
         if (StringUtil.isNullOrEmpty(workflowlifespan)) {
            config.setWorkflowActionOrder(WorkflowConfService.defaultLimitOne);
         } else {
            config.setWorkflowActionOrder(Integer.valueOf(workflowlifespan));   
         }
      }
      if(hasParameter("delinactiveafter")) {
         String delinactiveafter = getFirstParamValue("delinactiveafter");
         if (StringUtil.isNullOrEmpty(delinactiveafter)) {
            config.setSignerGroupIndex(WorkflowConfService.defaultLimitTwo);
         } else {
            config.setSignerGroupIndex(Integer.valueOf(delinactiveafter));   
         }
      }
      if(hasParameter("delinarchiveafter")) {
         String delinarchiveafter = getFirstParamValue("delinarchiveafter");
         if (StringUtil.isNullOrEmpty(delinarchiveafter)) {
            config.setSignerLimitIndex(WorkflowConfService.defaultLimitThree);
         } else {
            config.setSignerLimitIndex(Integer.valueOf(delinarchiveafter));
         }
      }
      if(hasParameter("showdashbsplitview")) {
          // Boolean flags from here on are set only when present, so showdashbsplitview=yes stores
          // false and omitting the parameter changes nothing.
          config.setShowSignByMeButton(Boolean.valueOf(getFirstParamValue("showdashbsplitview")));
      }
      if(hasParameter("showtemplindashbrd")) {
          config.setShowErrorCodes(Boolean.valueOf(getFirstParamValue("showtemplindashbrd")));
      }
      if(hasParameter("showwrkflindashbrd")) {
          config.setShowDashboardSplitView(Boolean.valueOf(getFirstParamValue("showwrkflindashbrd")));
      }
      if(hasParameter("showadhcwrkflsplit")) {
          config.setShowTemplatesInDashboard(Boolean.valueOf(getFirstParamValue("showadhcwrkflsplit")));
      }
      if(hasParameter("showsignbymebtn")) {
          config.setShowWorkflowsInDashboard(Boolean.valueOf(getFirstParamValue("showsignbymebtn")));
      }
      if(hasParameter("showerrorcodes")) {
          config.setShowAdhocWorkflowSplit(Boolean.valueOf(getFirstParamValue("showerrorcodes")));
      }
      if(hasParameter("showagreebtn")) {
          config.setShowAgreeButton(Boolean.valueOf(getFirstParamValue("showagreebtn")));
      }
      if(hasParameter("showextdocaccssmsg")) {
          config.setShowExternalDocAccessMessage(Boolean.valueOf(getFirstParamValue("showextdocaccssmsg")));
      }
      if(hasParameter("showperprocurasel")) {
          config.setShowPerProcuraSelection(Boolean.valueOf(getFirstParamValue("showperprocurasel")));
      }

      if(hasParameter("showpdfonlybtn")) {
          config.setShowPdfOnlyButton(Boolean.valueOf(getFirstParamValue("showpdfonlybtn")));
      }
      if(hasParameter("pdfonly")) {
          config.setPdfOnly(Boolean.valueOf(getFirstParamValue("pdfonly")));
      }
      if(hasParameter("showcreatetsp")) {
          config.setShowCreateTsp(Boolean.valueOf(getFirstParamValue("showcreatetsp")));
      }
      if(hasParameter("createtsp")) {
          config.setCreateTsp(Boolean.valueOf(getFirstParamValue("createtsp")));
      }
      if(hasParameter("showdownloadbtn")) {
          config.setShowDownloadButton(Boolean.valueOf(getFirstParamValue("showdownloadbtn")));
      }
      if(hasParameter("showextdwnlsignbtn")) {
          config.setShowExternalDownloadSignButton(Boolean.valueOf(getFirstParamValue("showextdwnlsignbtn")));
      }
      if(hasParameter("showextdwnlportf")) {
          config.setShowExternalDownloadPortfolio(Boolean.valueOf(getFirstParamValue("showextdwnlportf")));
      }
      if(hasParameter("sendextdwnllink")) {
          config.setSendExternalDownloadLink(Boolean.valueOf(getFirstParamValue("sendextdwnllink")));
      }
      // extdwnllinklife goes through setOptionalConfigValue, which parses a number or, for an
      // empty value, sets the attribute by name.
      setOptionalConfigValue("extdwnllinklife", config);

      if(hasParameter("refallowintern")) {
          config.setShowExternalRemoveSigRegButton(Boolean.valueOf(getFirstParamValue("refallowintern")));
      }
      if(hasParameter("refallowextern")) {
          config.setShowRemoveSigRegButton(Boolean.valueOf(getFirstParamValue("refallowextern")));
      }
      if(hasParameter("allowsigmismatch")) {
          config.setUseWorkflowNameAsFile(Boolean.valueOf(getFirstParamValue("allowsigmismatch")));
      }
      if(hasParameter("showextrmsigregbtn")) {
          config.setShowSignerOrdered(Boolean.valueOf(getFirstParamValue("showextrmsigregbtn")));
      }
      if(hasParameter("showrmsigregbtn")) {
          config.setSignerOrdered(Boolean.valueOf(getFirstParamValue("showrmsigregbtn")));
      }
      if(hasParameter("showsignerordered")) {
          config.setUseOptGroups(Boolean.valueOf(getFirstParamValue("showsignerordered")));
      }
      if(hasParameter("signerordered")) {
          config.setAllowInitials(Boolean.valueOf(getFirstParamValue("signerordered")));
      }
      if(hasParameter("useoptgroups")) {
          config.setAllowFieldCreation(Boolean.valueOf(getFirstParamValue("useoptgroups")));
      }
      if(hasParameter("allowinitials")) {
          config.setAllowUser(Boolean.valueOf(getFirstParamValue("allowinitials")));
      }
      if(hasParameter("allowfieldcreation")) {
          config.setAllowExternalUser(Boolean.valueOf(getFirstParamValue("allowfieldcreation")));
      }
      if(hasParameter("signerarevisible")) {
          config.setSignersAreVisible(Boolean.valueOf(getFirstParamValue("signerarevisible")));
      }
      if(hasParameter("allowuser")) {
          config.setAllowUserGroups(Boolean.valueOf(getFirstParamValue("allowuser")));
      }
      if(hasParameter("allowexternaluser")) {
          config.setAllowPlaceHolder(Boolean.valueOf(getFirstParamValue("allowexternaluser")));
      }
      if(hasParameter("allowusergroups")) {
          config.setAllowSubstitutes(Boolean.valueOf(getFirstParamValue("allowusergroups")));
      }
      if(hasParameter("allowplaceholder")) {
          config.setAllowDelegates(Boolean.valueOf(getFirstParamValue("allowplaceholder")));
      }
      if(hasParameter("allowsubstitutes")) {
          config.setAllowClosures(Boolean.valueOf(getFirstParamValue("allowsubstitutes")));
      }
      if(hasParameter("allowdelegates")) {
          config.setForbidSameSigner(Boolean.valueOf(getFirstParamValue("allowdelegates")));
      }
      if(hasParameter("allowclosures")) {
          config.setVerifyStepsInCheck(Boolean.valueOf(getFirstParamValue("allowclosures")));
      }
      if(hasParameter("forbidsamesigner")) {
          config.setMustSetRejectMessage(Boolean.valueOf(getFirstParamValue("forbidsamesigner")));
      }
      if(hasParameter("verifystepsincheck")) {
          config.setMustSetInvalidMessage(Boolean.valueOf(getFirstParamValue("verifystepsincheck")));
      }
      if(hasParameter("showothsigansonsig")) {
          config.setAllowRemSigSeal(Boolean.valueOf(getFirstParamValue("showothsigansonsig")));
      }
      if(hasParameter("allowworkflowmsgs")) {
          config.setAllowRemSigSecSigner(Boolean.valueOf(getFirstParamValue("allowworkflowmsgs")));
      }
      if(hasParameter("usewflnameasfile")) {
          config.setMustSetWorkflowName(Boolean.valueOf(getFirstParamValue("usewflnameasfile")));
      }
      if(hasParameter("mustsetrejectmsg")) {
          config.setWorkflowNameUnique(Boolean.valueOf(getFirstParamValue("mustsetrejectmsg")));
      }
      if(hasParameter("mustsetinvalidmsg")) {
          config.setMustSetPlaceholder(Boolean.valueOf(getFirstParamValue("mustsetinvalidmsg")));
      }
      if(hasParameter("wrkfloweditable")) {
          config.setShowExternalSigner(Boolean.valueOf(getFirstParamValue("wrkfloweditable")));
      }
      if(hasParameter("allowtemploverride")) {
          config.setAllowRemSigDisabled(Boolean.valueOf(getFirstParamValue("allowtemploverride")));
      }
      if(hasParameter("wrkflinvalidatable")) {
          config.setShowInternalSigner(Boolean.valueOf(getFirstParamValue("wrkflinvalidatable")));
      }
      if(hasParameter("wrkflinvalidbleext")) {
          config.setShowLocalSigner(Boolean.valueOf(getFirstParamValue("wrkflinvalidbleext")));
      }
      if(hasParameter("wrkflownameunique")) {
          config.setAllowWorkflowAction(Boolean.valueOf(getFirstParamValue("wrkflownameunique")));
      }
      if(hasParameter("mustsetwrkflowname")) {
          config.setAllowWorkflowLifeSpan(Boolean.valueOf(getFirstParamValue("mustsetwrkflowname")));
      }
      if(hasParameter("mustsetplaceholder")) {
          config.setVisibleWorkflowAction(Boolean.valueOf(getFirstParamValue("mustsetplaceholder")));
      }
      if(hasParameter("formreadonly")) {
          config.setAllowSecSignerCert(Boolean.valueOf(getFirstParamValue("formreadonly")));
      }
      if(hasParameter("usrnameismailaddr")) {
          config.setForbidSameSignerSetting(Boolean.valueOf(getFirstParamValue("usrnameismailaddr")));
      }
      if(hasParameter("archivedocuments")) {
          config.setArchiveDocuments(Boolean.valueOf(getFirstParamValue("archivedocuments")));
      }
      if(hasParameter("archivesignatures")) {
          config.setArchiveSignatures(Boolean.valueOf(getFirstParamValue("archivesignatures")));
      }
      if(hasParameter("archiveprotocol")) {
          config.setArchiveProtocol(Boolean.valueOf(getFirstParamValue("archiveprotocol")));
      }
      if(hasParameter("archivevrfyreport")) {
          config.setArchiveVrfyReport(Boolean.valueOf(getFirstParamValue("archivevrfyreport")));
      }
      if(hasParameter("signallprotocols")) {
          config.setAllowCustSender(Boolean.valueOf(getFirstParamValue("signallprotocols")));
      }
      if(hasParameter("signalldocuments")) {
          config.setAllowSimNamesEid(Boolean.valueOf(getFirstParamValue("signalldocuments")));
      }
      if(hasParameter("saveunsignedprotcl")) {
          config.setAllowPartialFnEid(Boolean.valueOf(getFirstParamValue("saveunsignedprotcl")));
      }
      if(hasParameter("infrmsignronfinish")) {
          config.setUsrNameIsMailAddr(Boolean.valueOf(getFirstParamValue("infrmsignronfinish")));
      }
      if(hasParameter("infrmextnonfinish")) {
          config.setMailAddressOnFinish(Boolean.valueOf(getFirstParamValue("infrmextnonfinish")));
      }
      if(hasParameter("infrmwflstonfinish")) {
          config.setInfrmWflStOnFinish(Boolean.valueOf(getFirstParamValue("infrmwflstonfinish")));
      }
      if(hasParameter("attachdocsonfinish")) {
          // These four counts have no empty check, so an empty or non-numeric value throws
          // NumberFormatException out of the request instead of falling back like the fields
          // above. The same holds for the cancel and error attach counts further down.
          config.setRemindIntervalHrs(Integer.valueOf(getFirstParamValue("attachdocsonfinish")));
      }
      if(hasParameter("attachsigsonfinish")) {
          config.setMaxReminderCount(Integer.valueOf(getFirstParamValue("attachsigsonfinish")));
      }
      if(hasParameter("attachprotonfinish")) {
          config.setInformIntervalHrs(Integer.valueOf(getFirstParamValue("attachprotonfinish")));
      }
      if(hasParameter("attachvrfyonfinish")) {
          config.setMaxInformCount(Integer.valueOf(getFirstParamValue("attachvrfyonfinish")));
      }
      if(hasParameter("infrmsignroncancel")) {
          config.setAllowSigMismatch(Boolean.valueOf(getFirstParamValue("infrmsignroncancel")));
      }
      if(hasParameter("infrmextnoncancel")) {
          config.setDelInArchiveAfter(Boolean.valueOf(getFirstParamValue("infrmextnoncancel")));
      }
      if(hasParameter("infrmwflstoncancel")) {
          config.setWrkflowEditable(Boolean.valueOf(getFirstParamValue("infrmwflstoncancel")));
      }
      if(hasParameter("attachdocsoncancel")) {
          config.setWrkflInvalidatable(Integer.valueOf(getFirstParamValue("attachdocsoncancel")));
      }
      if(hasParameter("attachprotoncancel")) {
          config.setWrkflInvalidbleExt(Integer.valueOf(getFirstParamValue("attachprotoncancel")));
      }
      if(hasParameter("attachvrfyoncancel")) {
          config.setFormReadOnly(Integer.valueOf(getFirstParamValue("attachvrfyoncancel")));
      }
      if(hasParameter("infrmsignronerror")) {
          config.setUseAutoSigPos(Boolean.valueOf(getFirstParamValue("infrmsignronerror")));
      }
      if(hasParameter("infrmextnonerror")) {
          config.setAutoSigPosDefault(Boolean.valueOf(getFirstParamValue("infrmextnonerror")));
      }
      if(hasParameter("infrmwflstonerror")) {
          config.setAutoSigPosOnlyDocs(Boolean.valueOf(getFirstParamValue("infrmwflstonerror")));
      }
      if(hasParameter("attachdocsonerror")) {
          config.setShowOthSigAnsOnSig(Integer.valueOf(getFirstParamValue("attachdocsonerror")));
      }
      if(hasParameter("attachprotonerror")) {
          config.setConvertDocuments(Integer.valueOf(getFirstParamValue("attachprotonerror")));
      }
      if(hasParameter("attachvrfyonerror")) {
          config.setAllowTemplOverride(Integer.valueOf(getFirstParamValue("attachvrfyonerror")));
      }
      if(hasParameter("infrmsignronupdate")) {
          config.setAllowSignerDelegat(Boolean.valueOf(getFirstParamValue("infrmsignronupdate")));
      }
      if(hasParameter("infrmextnonupdate")) {
          config.setSignerAutoDelegate(Boolean.valueOf(getFirstParamValue("infrmextnonupdate")));
      }
      if(hasParameter("infrmwflstonupdate")) {
          config.setAllowAccessSecSign(Boolean.valueOf(getFirstParamValue("infrmwflstonupdate")));
      }
      
      if(hasParameter("docprocserverenabled")) {
          config.setSecSignerAllowed(Boolean.valueOf(getFirstParamValue("docprocserverenabled")));
      }
      
      if(hasParameter("docprocserverurl")) {
          config.setDocProcServerURL(String.valueOf(getFirstParamValue("docprocserverurl")));
      }
      
      if(hasParameter("ext-otp-sms-auth") || hasParameter("externmustotpsms")) {
          // Either the hyphenated name or the older name triggers the read, and the two-name
          // getFirstParamValue call supplies the value.
          config.setAllowPartialLnEid(Boolean.valueOf(getFirstParamValue("ext-otp-sms-auth", "externmustotpsms")));
      }
      if(hasParameter("ext-otp-mail-auth") || hasParameter("externmustotpmail")) {
          config.setEnableDocProc(Boolean.valueOf(getFirstParamValue("ext-otp-mail-auth", "externmustotpmail")));
      }
      
      // This runs after the two OTP flags, so no-auth wins: sms=true together with no-auth=true
      // leaves both flags false.
      if(hasParameter("ext-otp-no-auth") && Boolean.valueOf(getFirstParamValue("ext-otp-no-auth")) ) {
         config.setAllowPartialLnEid(false);
         config.setEnableDocProc(false);
      }
      
      if(hasParameter("allowaccesssmsotp")) {
          config.setSignerCanCancel(Boolean.valueOf(getFirstParamValue("allowaccesssmsotp")));
      }
      if(hasParameter("allowaccessmailotp")) {
          config.setSignerCanDecline(Boolean.valueOf(getFirstParamValue("allowaccessmailotp")));
      }
      
      // always disabled, whatever value is sent
      if(hasParameter("allowaccesssecsign")) {
          config.setSignerCanRemove(false);
      }
      if(hasParameter("allowaccesspasswrd")) {
          config.setSignerCanReassign(Boolean.valueOf(getFirstParamValue("allowaccesspasswrd")));
      }
      if(hasParameter("allowaccesseid")) {
          config.setSignerCanView(Boolean.valueOf(getFirstParamValue("allowaccesseid")));
      }
      if(hasParameter("allowsimnameseid")) {
          config.setSignerCanEditFields(Boolean.valueOf(getFirstParamValue("allowsimnameseid")));
      }
      if(hasParameter("allowpartialfneid")) {
          config.setSignerCanAddFields(Boolean.valueOf(getFirstParamValue("allowpartialfneid")));
      }
      if(hasParameter("allowpartiallneid")) {
          config.setSignerCanRemoveFields(Boolean.valueOf(getFirstParamValue("allowpartiallneid")));
      }
      if(hasParameter("allowaccesseidsgup")) {
          config.setSignerCanSign(Boolean.valueOf(getFirstParamValue("allowaccesseidsgup")));
      }
      if(hasParameter("externclrsigannot")) {
         config.setDocProcEnabledSetting(Boolean.valueOf(getFirstParamValue("externclrsigannot")));
      }
      
      // An empty value stores 0, not a WorkflowConfService default as the fields above do.
      if(hasParameter("remindintervalhrs")) {
         
         String remindintervalhrs = getFirstParamValue("remindintervalhrs");
         if (StringUtil.isNullOrEmpty(remindintervalhrs)) {
            // For example, remindintervalhrs sent empty stores 0 and 24 stores 24.
            config.setSignerTimeout(Integer.valueOf(0));
         } else {
            config.setSignerTimeout(Integer.valueOf(remindintervalhrs));
         }
      }
      if(hasParameter("maxremindercount")) {
         
         String maxremindercount = getFirstParamValue("maxremindercount");
         if (StringUtil.isNullOrEmpty(maxremindercount)) {
            config.setSignerMaxCount(Integer.valueOf(0));
         } else {
            config.setSignerMaxCount(Integer.valueOf(maxremindercount));
         }
         
      }
      if(hasParameter("informintervalhrs")) {
         
         String informintervalhrs = getFirstParamValue("informintervalhrs");
         if (StringUtil.isNullOrEmpty(informintervalhrs)) {
            config.setSignerOrderIndex(Integer.valueOf(0));
         } else {
            config.setSignerOrderIndex(Integer.valueOf(informintervalhrs));   
         }
      }
      if(hasParameter("maxinformcount")) {
         
         String maxinformcount = getFirstParamValue("maxinformcount");
         if (StringUtil.isNullOrEmpty(maxinformcount)) {
            config.setSignerRoleIndex(Integer.valueOf(0));
         } else {
            config.setSignerRoleIndex(Integer.valueOf(maxinformcount));
         }
         
      }
      
      // Handled like extdwnllinklife: an empty value is set by attribute name and a number is
      // parsed.
      setOptionalConfigValue("maxsizemailattach", config);
      
      if(hasParameter("extmaillanguageid")) {
          // No empty check here either, so an empty value throws NumberFormatException.
          config.setSigOverlayIndex(Integer.valueOf(getFirstParamValue("extmaillanguageid")));
      }
      if(hasParameter("maildefaultlangid")) {
          config.setSigOverlayCount(Integer.valueOf(getFirstParamValue("maildefaultlangid")));
      }
      
      // allowed actions: order list and flag string
      if(hasParameter("allowedwrkflactionandorder")) {
      // The flags start as the service's default permission string, with one character per type
      // id, and only listed ids are overwritten. allAllowedTypeIds records the client's order of
      // entries.
      List<Integer> allAllowedTypeIds = new ArrayList<Integer>();
      char[] flags = WorkflowConfService.getPermissionFlags().toCharArray();
      
      List<Map<String, Object>> existingList = MapHelper.getMapList(getParams(), "allowedwrkflactionandorder");

      if (existingList != null) {
          for (Map<String, Object> existingMap : existingList) {
             // A missing typeid is treated as 0 and then checked like any other id.
             Integer typeId = getInteger("typeid", existingMap);
              
              if(typeId==null) {
                  typeId=0;
              }

              // The bounds check keeps flags[typeId] in range. With a 26-character flag string,
              // for example, id 26 or -1 is rejected with 400 before anything is stored.
              if (typeId < 0 || typeId >= flags.length) {
                  throw new RestException("Invalid workflow action type id: " + typeId, 400);
              }

              allAllowedTypeIds.add(typeId);
               
              boolean allowed = getBoolean("allowed", existingMap);

              // A repeated id appears twice in the order list and its last allowed value wins in
              // the flags. doGet later drops the repeat when it reads the order.
              flags[typeId] = allowed? '1' : '0';
          }
          
      }
      
      // For example, entries 3 (allowed) then 1 (not allowed) give the order 3,1 and a flag string
      // with character 1 at index 3 and 0 at index 1. A null list still writes an empty order and
      // the unchanged default flags.
      String allowedExtracted = CollectionUtils.join(allAllowedTypeIds, ",");
      config.setMailAddressOnCancel(allowedExtracted);
             
      String temp = new String(flags);
      config.setArchiveMailAddress(temp);
     }
      
      // visible actions: flag string
      if(hasParameter("visiblewrkflactions")) {
      // Visibility uses its own copy of the default flags, independent of the allowed flags, and
      // keeps no order list.
      char[] visibleAllowedWFTypes = WorkflowConfService.getPermissionFlags().toCharArray();
    
      List<Map<String, Object>> visibleList = MapHelper.getMapList(getParams(), "visiblewrkflactions");

      if (visibleList != null) {
          for(Map<String, Object> visibleMap : visibleList) {
              Integer typeId = getInteger("typeid", visibleMap);
              
              if(typeId==null) {
                  typeId=0;
              }
              
              if (typeId < 0 || typeId >= visibleAllowedWFTypes.length) {
                  throw new RestException("Invalid workflow action type id: " + typeId, 400);
              }
              
              boolean allowed = getBoolean("visible", visibleMap);
              visibleAllowedWFTypes[typeId] = allowed? '1' : '0';
          }
      }
      
      // Written even when the list is null; the value then equals the default flag string.
      String temp = new String(visibleAllowedWFTypes);
      config.setMailAddressOnError(temp);
      }
      
      if (hasParameter("remotesigprovorsoftsignunitid")) {
         String remotesigproverid = getFirstParamValue("remotesigprovorsoftsignunitid");
         // parseSealSigner returns field names mapped to resolved ids, for the prefixed value that
         // doGet produces.
         Map<String, Long> result = parseSealSigner(remotesigproverid, connection);

         // a null value marks a field that could not be resolved
         result.forEach(
               (key, value) -> {
                  if (value == null) {
                     // Recorded together with the empty text fields above.
                     failedFieldNames.add(key);
                  } else {
                     // remotesigprovid feeds the value doGet emits with the remote- prefix, and
                     // sigCertUserIdId feeds the local- lookup. Any other key in the map is
                     // ignored.
                     if (key.equals("remotesigprovid")) {
                        config.setSignatureTimeStamp(value);
                     } else if (key.equals("sigCertUserIdId")) {
                        config.setSignatureExpiry(value);
                     }
                  }
            });
      }
      
      if(hasParameter("useautosigpos")) {
          config.setAllowRemSigRegistration(Boolean.valueOf(getFirstParamValue("useautosigpos")));
      }
      if(hasParameter("autosigposdefault")) {
          config.setAllowRemSigAdvanced(Boolean.valueOf(getFirstParamValue("autosigposdefault")));
      }
      if(hasParameter("autosigposonlydocs")) {
          config.setAllowRemSigQualified(Boolean.valueOf(getFirstParamValue("autosigposonlydocs")));
      }
      
      if(hasParameter("allowcustsender")) {
          config.setSigAccountCheckEnabled(Boolean.valueOf(getFirstParamValue("allowcustsender")));
      }
      if(hasParameter("allowsignerdelegat")) {
          config.setRemoteSigEnabled(Boolean.valueOf(getFirstParamValue("allowsignerdelegat")));
      }
      if(hasParameter("signerautodelegate")) {
          config.setAdvSigEnabled(Boolean.valueOf(getFirstParamValue("signerautodelegate")));
      }
      

      
      // In create mode the list is never set, so empty fields there keep their default values.
      if (isUpdate && !failedFieldNames.isEmpty()) {
         config.setUpdateNullAttributes(failedFieldNames.toArray(new String[0]));
      }
      
      return config;
   }
   
   /**
    * Sets the given attribute if it is present in the request.
    * 
    * A non-empty value is parsed as an integer; an empty value is set through the generic setter.
    */
   private final void setOptionalConfigValue(String attrName, WorkflowConf setter) {
      // An absent parameter leaves the conf untouched, so an omitted field keeps its value.
      if (!hasParameter(attrName)) {
         return;               // do not change attribute
      }
      String value = getFirstParamValue(attrName);
      
      // A null or empty value is set by attribute name through BaseDao.setAttribute without
      // parsing. An unknown attribute name is rethrown as an unchecked RuntimeException that
      // carries the name.
      if (value==null || value.isEmpty()) {
         // set empty value, no need to parse
         try {
            BaseDao.setAttribute(setter, attrName, value);
         } catch (AttributeNotFoundException e) {
            throw new RuntimeException("Error while setting value: " + attrName + "\n" +
                  "Reason: " + e.getLocalizedMessage(), e);
         }
         return;
      } else {
       
      // parse according to attr name
      if (attrName.equals("maxsizemailattach")) {
         setter.setMaxSizeMailAttach(Integer.valueOf(value));
       } else if (attrName.equals("extdwnllinklife")) {
          setter.setExternalDownloadLinkLife(Integer.valueOf(value));
       } 
       
      }
   }

   /**
    * Returns null; this handler builds no HTML.
    */
   @Override
   public StringBuilder createHtml() {
      return null;
   }
   
}
