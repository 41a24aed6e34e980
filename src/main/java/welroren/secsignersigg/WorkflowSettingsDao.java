/*
 * Reads and writes per-organisation workflow settings, stored as name/value rows, and keeps a
 * table of built-in defaults for names that have no stored row. Reads build an example
 * WorkflowSettings holding the organisation ID, and sometimes the setting name, and pass it to
 * findByExample from BaseDao. getSettingValue layers findSetting over the default map, while
 * getSettingsMap returns only stored rows. replaceSetting deletes the matching rows and then
 * inserts one new row through save. The two static maps are filled once when the class is
 * initialised, and the default map reads the nested WorkflowAction2 enum while it is being built.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflowSettings;

/**
 * DAO for WorkflowSettings rows; the inherited BaseDao supplies findByExample, delete and
 * saveBoFlagged, and this class adds lookups by organisation and setting name on top of them.
 */
public class WorkflowSettingsDao
    extends BaseDao<WorkflowSettings>
{
    /**
     * Maps each of the ten forbidsamesigner_* setting names to a fixed long number; the same ten
     * names also appear in the default map with the value "false", so callers can pair a setting's
     * stored value with the number kept here.
     */
    public static final Map<String, Long> forbidSameSignerLimits;

    static {
        // The map is filled through a local HashMap and only the unmodifiable wrapper is
        // published, so any put or remove on forbidSameSignerLimits throws
        // UnsupportedOperationException.
        Map<String, Long> temp = new HashMap<>();

        temp.put("forbidsamesigner_viewcheck", 1L);
        temp.put("forbidsamesigner_initials", 24L);
        temp.put("forbidsamesigner_simplesig", 2L);
        temp.put("forbidsamesigner_advsig", 3L);
        temp.put("forbidsamesigner_qualsig", 4L);
        temp.put("forbidsamesigner_seal", 5L);
        temp.put("forbidsamesigner_remote_advsig", 8L);
        temp.put("forbidsamesigner_remote_qualsig", 9L);
        temp.put("forbidsamesigner_remote_seal", 17L);
        temp.put("forbidsamesigner_secsigner", 10000L);

        forbidSameSignerLimits = Collections.unmodifiableMap(temp);
    }

    /**
     * Assigned exactly once, at the end of the following static block, to an unmodifiable view;
     * every value is a string, with flags written as "true"/"false" and counts written as decimal
     * digits.
     */
    private static Map<String, String> defaultSettings;
    static {
        Map<String, String> temp = new HashMap<> ();
        // Flags go through Boolean.toString so the stored text matches what Boolean.parseBoolean
        // reads back, and defaults compare equal to values saved as "true" or "false".
        temp.put("showsignatureportalpages", Boolean.toString(true));
        temp.put("showsignatureportalpage_unstarted_workflows", Boolean.toString(false));
        temp.put("showsignatureportalpage_archive", Boolean.toString(true));
        temp.put("showsignatureportalpage_deleted_workflows", Boolean.toString(true));
        temp.put("showuser", Boolean.toString(true));
        temp.put("showexternaluser", Boolean.toString(true));
        temp.put("showusergroups", Boolean.toString(true));
        temp.put("showplaceholder", Boolean.toString(true));
        temp.put("showadhocsig_workflowtype", Boolean.toString(true));
        temp.put("showcontexts_workflowtype", Boolean.toString(true));
        temp.put("showtemplates_workflowtype", Boolean.toString(true));
        temp.put("showexterninfopage",
                 Boolean.toString(false));
        temp.put("externprocurabbrv", Boolean.toString(false));
        temp.put("showdwnlprotocolbtn", Boolean.toString(false));
        temp.put("notificationnotimeout", Boolean.toString(false));
        temp.put("showdownloadbtn_status_external_signer", Boolean.toString(true));
        temp.put("showdownloadbtn_status_finished", Boolean.toString(false));
        temp.put("showdownloadbtn_status_external_signer_finished", Boolean.toString(false));
        temp.put("enforcepdfonly", Boolean.toString(false));
        temp.put("signature_verification_newest_sig_first", Boolean.toString(true));
        temp.put("verifyacceptqualsigonly", Boolean.toString(false));
        temp.put("verifyacceptqualsigwarning", Boolean.toString(true));
        temp.put("verifyacceptqualsigignore", Boolean.toString(false));
        temp.put("unsignedpdfdocversionserror", Boolean.toString(false));
        temp.put("unsignedpdfdocversionswarning", Boolean.toString(true));
        temp.put("unsignedpdfdocversionsignore", Boolean.toString(false));
        temp.put("untrustedissuercerterror", Boolean.toString(true));
        temp.put("untrustedissuercertwarning", Boolean.toString(false));
        temp.put("untrustedissuercertignore", Boolean.toString(false));
        temp.put("unknownissuercerterror", Boolean.toString(true));
        temp.put("unknownissuercertwarning", Boolean.toString(false));
        temp.put("unknownissuercertignore", Boolean.toString(false));
        temp.put("workflow_declinable", Boolean.toString(true));
        temp.put("workflow_declinable_ext_user", Boolean.toString(true));
        temp.put("anonymize_externaluser", Boolean.toString(true));       //$NON-NLS-1$
        // Unlike the flags around it, this default is a plain string value rather than a boolean.
        temp.put("signme_phonenr_allowed_shadow_accounts", "signme_mobilephonenr");
        temp.put("secsigner_signeddocs_must_be_approved", Boolean.toString(true));
        // Numeric defaults are kept as strings too, so Integer.toString(0) yields "0" and readers
        // must parse it themselves.
        temp.put("secsigner_certificate_expiration_warning", Integer.toString(0));
        temp.put("secsigner_certificate_expiration_warning_max_count",
                 Integer.toString(1));
        temp.put("assign_user_secsigner_certificates", Boolean.toString(false));
        temp.put("invalidateEndsWorkflow", Boolean.toString(true));
        temp.put("invalidateEntryInPdf", Boolean.toString(true));
        temp.put("invalidateNeedsApproval", Boolean.toString(false));
        // The default is the string carried by the enum constant, "cancel_workflow", rather than a
        // boolean; reading the nested enum here initialises it before defaultSettings is
        // published.
        temp.put("invalidateAllDocuments", WorkflowAction2.CANCEL_WORKFLOW.getValue());
        temp.put("invalidateOnlyLastSigner", Boolean.toString(false));
        temp.put("neighbour_signer_info", Boolean.toString(false));
        temp.put("direct_dashboard_links", Boolean.toString(false));
        temp.put("invalidateDownloadNoteWithSingleFile", Boolean.toString(false));
        temp.put("invalidateDownloadNoteInZipArchives", Boolean.toString(false));
        temp.put("invalidateDownloadDocuments_starter", Boolean.toString(true));
        temp.put("invalidateDownloadDocuments_observer", Boolean.toString(true));
        temp.put("invalidateDownloadDocuments_signer", Boolean.toString(true));
        temp.put("invalidateDownloadDocuments_external", Boolean.toString(true));
        temp.put("invalidateMailDocuments_regular_starter", Boolean.toString(true));
        temp.put("invalidateMailDocuments_regular_manager", Boolean.toString(true));
        temp.put("invalidateMailDocuments_regular_observer", Boolean.toString(true));
        temp.put("invalidateMailDocuments_regular_signer", Boolean.toString(true));
        temp.put("invalidateMailDocuments_regular_external", Boolean.toString(true));
        temp.put("invalidateMailDocuments_error_starter", Boolean.toString(true));
        temp.put("invalidateMailDocuments_error_manager", Boolean.toString(true));
        temp.put("invalidateMailDocuments_error_observer", Boolean.toString(true));
        temp.put("invalidateMailDocuments_error_signer", Boolean.toString(true));
        temp.put("invalidateMailDocuments_error_external", Boolean.toString(true));
        temp.put("invalidateMailDocuments_cancel_starter", Boolean.toString(true));
        temp.put("invalidateMailDocuments_cancel_manager", Boolean.toString(true));
        temp.put("invalidateMailDocuments_cancel_observer", Boolean.toString(true));
        temp.put("invalidateMailDocuments_cancel_signer", Boolean.toString(true));
        temp.put("invalidateMailDocuments_cancel_external", Boolean.toString(true));
        temp.put("allow_rem_sig_account_internaluser", Boolean.toString(true));
        temp.put("signme_shadowaccounts_internaluser", Boolean.toString(false));
        temp.put("signme_shadowaccounts_externaluser", Boolean.toString(false));
        temp.put("allow_rem_sig_account_externaluser", Boolean.toString(true));
        temp.put("store_remotesigprov_account_externaluser", Boolean.toString(true));
        temp.put("store_remotesigprov_accountdata_in_profile", Boolean.toString(false));
        temp.put("delete_remotesigprov_account_internaluser_inactive",
                 Integer.toString(0));
        temp.put("delete_remotesigprov_account_externaluser_inactive",
                 Integer.toString(0));
        temp.put("remotesigprov_account_ident_expiration_warning",
                 Integer.toString(0));
        temp.put("remotesigprov_account_ident_expiration_warning_max_count",
                 Integer.toString(1));
        temp.put("remotesignature_timeadjust",
                 Integer.toString(0));
        temp.put("signature_pdfestsigbytelen",
                 Integer.toString(70000));
        temp.put("signature_pdf_jpg_conversion", 
                Boolean.toString(true));
        temp.put("signature_pdf_png_transparency",
                Boolean.toString(true));
        temp.put("forms_feature_enabled", Boolean.toString(false));
        // The default is a single comma-separated string; any splitting into extensions is left to
        // the reader of the setting.
        temp.put("alloweduplfileext", "PDF, PNG, JPG, JEPG, GIF");
        temp.put("allow_pdf_document_merge", Boolean.toString(false));
        // String.valueOf(Boolean.FALSE) gives "false", the same text that Boolean.toString(false)
        // produces for the other flags.
        temp.put("convert_documents", String.valueOf(Boolean.FALSE));
        temp.put("add_protocol_to_simple_signed_documents", Boolean.toString(false));
        temp.put("add_protocol_to_all_documents", Boolean.toString(false));
        temp.put("inform_workflow_starter_days_before_portfolio_deletion", Integer.toString(0));
        temp.put("fixed_signature_image_enabled", Boolean.toString(false));
        temp.put("fixed_signature_images_activated_from_days", Integer.toString(0));
        temp.put("fixed_signature_images_activated_from_days_reminder", Integer.toString(0));
        temp.put("signer_role_in_workflow", "signer_role_norole");
        temp.put("addvrfyreportinzip_starter", Boolean.toString(true));
        temp.put("addvrfyreportinzip_observer", Boolean.toString(true));
        temp.put("addvrfyreportinzip_signer", Boolean.toString(true));
        temp.put("addvrfyreportinzip_external", Boolean.toString(true));
        temp.put("addvrfyreportinzip_directsig", Boolean.toString(true));
        temp.put("addvrfyreportinzip_sigverification", Boolean.toString(true));
        temp.put("addprotocolinzip_starter", Boolean.toString(true));
        temp.put("addprotocolinzip_observer", Boolean.toString(true));
        temp.put("addprotocolinzip_signer", Boolean.toString(false));
        temp.put("addprotocolinzip_external", Boolean.toString(false));
        temp.put("addprotocolinzip_directsig", Boolean.toString(false));
        temp.put("addprotocolinzip_sigverification", Boolean.toString(false));
        temp.put("adddocumentsinzip_starter", Boolean.toString(false));
        temp.put("adddocumentsinzip_observer", Boolean.toString(false));
        temp.put("adddocumentsinzip_signer", Boolean.toString(false));
        temp.put("adddocumentsinzip_external", Boolean.toString(false));
        temp.put("adddocumentsinzip_directsig", Boolean.toString(false));
        temp.put("adddocumentsinzip_sigverification", Boolean.toString(false));
        temp.put("addsignaturesinzip_starter", Boolean.toString(true));
        temp.put("addsignaturesinzip_observer", Boolean.toString(true));
        temp.put("addsignaturesinzip_signer", Boolean.toString(true));
        temp.put("addsignaturesinzip_external", Boolean.toString(true));
        temp.put("addsignaturesinzip_directsig", Boolean.toString(true));
        temp.put("addsignaturesinzip_sigverification", Boolean.toString(true));
        temp.put("genzipforsingledoc_starter", Boolean.toString(false));
        temp.put("genzipforsingledoc_observer", Boolean.toString(false));
        temp.put("genzipforsingledoc_signer", Boolean.toString(false));
        temp.put("genzipforsingledoc_external", Boolean.toString(false));
        temp.put("genzipforsingledoc_directsig", Boolean.toString(false));
        temp.put("genzipforsingledoc_sigverification", Boolean.toString(false));
        temp.put("allowedexternaluser_initials", Boolean.toString(true));
        temp.put("allowedexternaluser_simplesig", Boolean.toString(true));
        temp.put("allowedexternaluser_remote_simplesig", Boolean.toString(false));
        temp.put("allowedexternaluser_remote_advsig", Boolean.toString(false));
        temp.put("allowedexternaluser_remote_qualsig", Boolean.toString(true));
        temp.put("allowedexternaluser_remote_seal", Boolean.toString(false));
        temp.put("allowedexternaluser_secsigner", Boolean.toString(false));
        temp.put("forbidsamesigner_viewcheck", Boolean.toString(false));
        temp.put("forbidsamesigner_initials", Boolean.toString(false));
        temp.put("forbidsamesigner_simplesig", Boolean.toString(false));
        temp.put("forbidsamesigner_advsig", Boolean.toString(false));
        temp.put("forbidsamesigner_qualsig", Boolean.toString(false));
        temp.put("forbidsamesigner_seal", Boolean.toString(false));
        temp.put("forbidsamesigner_remote_advsig", Boolean.toString(false));
        temp.put("forbidsamesigner_remote_qualsig", Boolean.toString(false));
        temp.put("forbidsamesigner_remote_seal", Boolean.toString(false));
        temp.put("forbidsamesigner_secsigner", Boolean.toString(false));
        temp.put("allowed_postalfinish_extuser_initals", Boolean.toString(false));
        temp.put("allowed_postalfinish_extuser_simplesig", Boolean.toString(false));
        temp.put("allowed_postalfinish_extuser_remote_simplesig", Boolean.toString(false));
        temp.put("allowed_postalfinish_extuser_remote_advsig", Boolean.toString(true));
        temp.put("allowed_postalfinish_extuser_remote_qualsig", Boolean.toString(true));
        temp.put("allowed_postalfinish_extuser_remote_seal", Boolean.toString(false));
        temp.put("allowed_postalfinish_extuser_viewcheck", Boolean.toString(false));
        temp.put("allowed_postalfinish_extuser_checkdocuments", Boolean.toString(false));
        temp.put("allowed_postalfinish_extuser_uploaddocuments", Boolean.toString(false));
        temp.put("showerrormsg_in_modal_dlg", Boolean.toString(false));
        temp.put("clearerrormsg_in_seconds", Integer.toString(10));
        temp.put("show_signing_tutorial", Boolean.toString(true));
        temp.put("dnscheck_email_address", Boolean.toString(false));
        temp.put("redirecturl_add_portfolioid", Boolean.toString(false));
        // HashMap accepts a null value, so this key is present but maps to null, and
        // getSettingValue returns null for it, just as it does for a name with no default at all.
        temp.put("default_workflow_name_pattern", null);
        temp.put("showdocname_in_sigrequest_list", Boolean.toString(false));
        temp.put("showdocname_in_startedworkflow_list", Boolean.toString(true));
        temp.put("show_unstarted_workflows_in_startedworklow_list", Boolean.toString(false)); 
        temp.put("clustered_workflows_in_sigrequest_list", Boolean.toString(false));
        temp.put("max_number_of_workflows_in_collection", Integer.toString(20));
        temp.put("workflow_starter_overrides_seal_config", Boolean.toString(false));
        temp.put("signature_portal_api_overrides_seal_config", Boolean.toString(false));
        temp.put("workflow_starter_overrides_wrflstarter_mail_config", Boolean.toString(false));
        temp.put("signature_portal_api_overrides_wrflstarter_mail_config", Boolean.toString(false));
        temp.put("workflow_starter_overrides_signer_mail_config", Boolean.toString(false));
        temp.put("signature_portal_api_overrides_signer_mail_config", Boolean.toString(false));
        temp.put("mailaddressoncancl_adddocuments", Boolean.toString(true));
        temp.put("mailaddressoncancl_addsignatures", Boolean.toString(true));
        temp.put("mailaddressoncancl_addvrfyreport", Boolean.toString(true));
        temp.put("mailaddressoncancl_addprotocol", Boolean.toString(true));
        temp.put("mailaddressonerror_adddocuments", Boolean.toString(true));
        temp.put("mailaddressonerror_addsignatures", Boolean.toString(true));
        temp.put("mailaddressonerror_addvrfyreport", Boolean.toString(true));
        temp.put("mailaddressonerror_addprotocol", Boolean.toString(true));
        temp.put("signer_mail_documents_zip", Boolean.toString(true));
        temp.put("signer_mail_documents_as_attachment", Boolean.toString(true));
        temp.put("signer_mail_documents_as_download_link", Boolean.toString(false));
        temp.put("external_user_mail_documents_zip", Boolean.toString(true));
        temp.put("external_user_mail_documents_as_attachment", Boolean.toString(true));
        temp.put("external_user_mail_documents_as_download_link", Boolean.toString(false));
        temp.put("workflow_starter_mail_documents_zip", Boolean.toString(true));
        temp.put("workflow_starter_mail_documents_as_attachment", Boolean.toString(true));
        temp.put("workflow_starter_mail_documents_as_download_link", Boolean.toString(false));
        temp.put("workflow_manager_mail_documents_zip", Boolean.toString(true));
        temp.put("workflow_manager_mail_documents_as_attachment", Boolean.toString(true));
        temp.put("workflow_manager_mail_documents_as_download_link", Boolean.toString(false));
        temp.put("workflow_observer_mail_documents_zip", Boolean.toString(true));
        temp.put("workflow_observer_mail_documents_as_attachment", Boolean.toString(true));
        temp.put("workflow_observer_mail_documents_as_download_link", Boolean.toString(false));
        temp.put("archive_mail_documents_zip", Boolean.toString(true));
        temp.put("workflow_error_mail_documents_zip", Boolean.toString(true));
        temp.put("workflow_cancel_mail_documents_zip", Boolean.toString(true));
        temp.put("seal-approval-no-auth", Boolean.toString(true));
        temp.put("seal-approval-auth-sms-otp", Boolean.toString(false));
        temp.put("seal-approval-auth-mail-otp", Boolean.toString(false));
        temp.put("seal-approval-auth-password", Boolean.toString(false));
        // Stored as the string "1"; unlike most entries here it is neither a boolean nor written
        // with Integer.toString.
        temp.put("sig_approval_for_seal", String.valueOf(1));
        temp.put("allow_search_external_user", Boolean.toString(true));
        temp.put("decrypt_purview_pdfs", Boolean.toString(false));
        temp.put("docprocserverenabled", Boolean.toString(false));
        temp.put("docprocserverurl", "https://ki-server.example");
        // Wrapping the map makes the defaults read-only for all callers of getDefaultSettings.
        defaultSettings = Collections.unmodifiableMap(temp);
    }

    /**
     * Built-in default values, keyed by setting name.
     */
    public static Map<String, String> getDefaultSettings() {
        // Returns the shared unmodifiable map itself, so callers that want to change or extend the
        // defaults must copy it first.
        return defaultSettings;
    }

    /**
     * Creates an instance of WorkflowSettingsDao.
     */
    public WorkflowSettingsDao(RequestContext context, DaoConfig session)
    {
        // Both arguments go to BaseDao unchanged; this class adds no state of its own per
        // instance.
        super(context, session);
    }

    /**
     * Supplies a fresh, empty business object of the type this DAO handles.
     */
    @Override
    protected WorkflowSettings createBo()
    {
        return new WorkflowSettings();
    }

    /**
     * Every save through this DAO goes to saveBoFlagged with the flag set to false; replaceSetting
     * relies on this override for its insert.
     */
    @Override
    public void save(BusinessObject bo, Connection con)
            throws SecSignerException, LengthLimitException, SQLException
    {
        saveBoFlagged(bo, con, false);
    }

    /**
     * Returns the stored setting of the organisation, or null if none is stored.
     */
    public WorkflowSettings findSetting(String    settingName,
                                        Long      orgId,
                                        Connection con)
            throws SecSignerException, SQLException
    {
        // The arguments are checked before any query runs, so a null organisation or name fails
        // fast with a SecSignerException instead of running a lookup with a missing key.
        if (orgId == null) {
            throw new SecSignerException("Cannot get the workflow setting '" + settingName + "'. Org ID is null.");
        }
        if (settingName == null) {
            throw new SecSignerException("Cannot get the workflow setting. Setting name is null.");
        }
        // The example carries only the organisation ID and the setting name, and findByExample
        // returns the rows that match it.
        WorkflowSettings workflowSetting = new WorkflowSettings();
        workflowSetting.setOrgId(orgId);
        workflowSetting.setName(settingName);
        List<WorkflowSettings> list =
                findByExample(workflowSetting, con);
        // No row yields null rather than an exception, and getSettingValue uses that null to fall
        // back to the built-in default.
        if (list.isEmpty()) {
            return null;
        }
        else if (list.size() > 1) {
            // More than one row for the same organisation and name is treated as inconsistent data
            // and raised with code 115; writes through replaceSetting leave one row per name,
            // because they delete the old rows before inserting.
            throw new SecSignerException(115,
                                         "Found " + list.size() + " instances of WorkflowSettings in "
                                         + "database for name '"
                                         + settingName + "' and "
                                         + "Org ID '" + orgId + "'. "
                                         + "Must be exactly 1.");
        }
        // Exactly one match remains at this point.
        return list.get(0);
    }

    /**
     * Returns the stored value, falling back to the built-in default.
     */
    public String getSettingValue(String    settingName,
                                  Long      orgId,
                                  Connection con)
            throws SecSignerException, SQLException
    {
        // For example, with no stored row for "clearerrormsg_in_seconds" the result is the default
        // "10", while a stored row with value "30" returns "30"; a stored row whose value is null
        // is returned as null and does not fall back to the default.
        WorkflowSettings workflowSetting = findSetting(settingName, orgId, con);
        if (workflowSetting != null) {
            return workflowSetting.getValue();
        }
        // A name missing from both the stored rows and the defaults gives null; a null orgId never
        // reaches this line, because findSetting throws first.
        return defaultSettings.get(settingName);
    }

    /**
     * The list comes straight from findByExample; the annotation promises callers a non-null
     * result, which may still be empty when the organisation has no stored rows.
     */
    @NotNull
    public List<WorkflowSettings> listSettings(Long orgId, Connection con)
            throws SecSignerException, SQLException
    {
        if (orgId == null) {
            throw new SecSignerException("Cannot get list of"
                                         + "workflow settings. Org ID is null.");
        }
        // Only the organisation ID is set on the example, so every stored setting of that
        // organisation is returned.
        WorkflowSettings workflowSetting = new WorkflowSettings();
        workflowSetting.setOrgId(orgId);
        return findByExample(workflowSetting, con);
    }

    /**
     * Builds a mutable name-to-value map from the organisation's stored rows only; defaults are
     * not merged in, so callers wanting effective values must overlay this map on a copy of
     * getDefaultSettings().
     */
    public Map<String, String> getSettingsMap(Long orgId, Connection con)
            throws SecSignerException, SQLException
    {
        Map<String, String> settingsMap = new HashMap<>();
        List<WorkflowSettings> settings = listSettings(orgId, con);
        for (WorkflowSettings workflowSettings : settings) {
            // If two rows share a name, the one later in the list overwrites the earlier one, so
            // the result then depends on the row order that findByExample returns.
            settingsMap.put(workflowSettings.getName(), workflowSettings.getValue());
        }
        return settingsMap;
    }

    /**
     * Deletes the stored entries of the setting and stores the new value.
     */
    public void replaceSetting(String    settingName,
                               String    settingValue,
                               Long      orgId,
                               Connection con)
            throws SecSignerException
    {
        // Same guards as findSetting: both the organisation ID and the name are required before
        // anything is deleted.
        if (orgId == null) {
            throw new SecSignerException("Cannot update the workflow setting '" + settingName + "'. Org ID is null.");
        }
        if (settingName == null) {
            throw new SecSignerException("Cannot update the workflow setting. Setting name is null.");
        }
        // Delete then insert replaces every existing row for this organisation and name, however
        // many there are, with exactly one; whether the pair is atomic depends on the transaction
        // state of the connection passed in.
        long rowscnt;
        WorkflowSettings deletesettings = new WorkflowSettings();
        deletesettings.setOrgId(orgId);
        deletesettings.setName(settingName);
        try {
            // Zero deleted rows is normal for a setting saved for the first time; the count is
            // used only for the trace log below.
            rowscnt = delete(deletesettings, con);
        }
        catch (SecSignerException | SQLException ex) {
            // Both failure types are rethrown as a SecSignerException whose message names the
            // setting, and the insert is not attempted.
            throw new SecSignerException("Cannot delete existing entries in WorkflowSettings for '"
                                         + settingName + "'.");
        }
        Logger.logTrace("Deleted " + rowscnt
                        + " entries in WorkflowSettings to store a new entry for '"
                        + settingName + "'."); 
        // A new object is built rather than reusing deletesettings, so only the fields set here
        // are written for the new row.
        WorkflowSettings insertsettings = new WorkflowSettings();
        insertsettings.setOrgId(orgId);
        insertsettings.setName(settingName);
        insertsettings.setValue(settingValue);
        // The new row records the current time as its end date.
        insertsettings.setEndDate(new Date());
        // The user ID is recorded as the tertiary ID only when a session with a user is present;
        // otherwise the field is left unset and the row is still saved.
        if (session != null && session.getUserId() != null) {
            insertsettings.setTertiaryId(session.getUserId().getId());
        }
        try {
            // Goes through the overridden save, and so through saveBoFlagged with the flag false;
            // if it fails after the delete above, no stored row remains and getSettingValue then
            // returns the default.
            save(insertsettings, con);
        }
        catch (BoException | SecSignerException | SQLException ex) {
            // Unlike the delete failure, this wraps the original exception as the cause and
            // appends its message.
            throw new SecSignerException("Cannot insert entry in WorkflowSettings for '"
                                         + settingName + "': " + ex.getMessage(), ex);
        }
    }
    
    /**
     * Four actions, each paired with a lowercase string; that string, not the constant name, is
     * what gets stored, as invalidateAllDocuments does with "cancel_workflow".
     */
    public enum WorkflowAction2 {
    	ASK_FOR_APPROVAL  ("ask_for_approval"),
    	CANCEL_WORKFLOW   ("cancel_workflow"),
    	CONTINUE_WORKFLOW ("continue_workflow"),
    	INFORM_MANAGER    ("inform_manager");

    	private final String value;

    	/**
    	 * Keeps the string given for each constant; it is final and never changes after the enum
    	 * is initialised.
    	 */
    	WorkflowAction2(String repres) {
    		this.value = repres;
    	}

    	/**
    	 * For example, CANCEL_WORKFLOW.getValue() returns "cancel_workflow", which is the default
    	 * stored for invalidateAllDocuments.
    	 */
    	public String getValue() {
    		return value;
    	}
    }
}
