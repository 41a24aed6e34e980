/*
 * Serves the organisation-wide remote signature settings over REST: GET returns them as one map,
 * POST writes them, and DELETE is refused. Both paths first check a named permission and answer
 * 403 if it is missing. The read merges the WorkflowConf fields, its free-form settings and one
 * derived phone number flag. The write runs in a fixed order: it validates the numeric settings,
 * updates the two WorkflowConf flags, replaces each submitted setting row, stores the phone number
 * mode when the licence allows remote signatures, and finally calls syncSchedules so the schedules
 * follow the new values.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflowConf;

public class RemoteSignatureConfigResource extends RestRequest {

    // settings taken over one-to-one from the request parameters
    private final static String[] configKeys = new String[]{
            "anonymize_externaluser",
            "store_remotesigprov_account_externaluser",
            "allow_rem_sig_account_externaluser",
            "signme_shadowaccounts_externaluser",
            "delete_remotesigprov_account_externaluser_inactive",
            "signme_shadowaccounts_internaluser",
            "allow_rem_sig_account_internaluser",
            "store_remotesigprov_accountdata_in_profile",
            "delete_remotesigprov_account_internaluser_inactive",
            "remotesigprov_account_ident_expiration_warning",
            "remotesigprov_account_ident_expiration_warning_max_count",
            "remotesignature_timeadjust",
            "signature_pdfestsigbytelen",
            "signature_pdf_jpg_conversion",
            "signature_pdf_png_transparency",
            "secsigner_signeddocs_must_be_approved",
            "secsigner_certificate_expiration_warning",
            "secsigner_certificate_expiration_warning_max_count",
            "assign_user_secsigner_certificates"
    };

    // settings among configKeys that hold a whole number
    private final static String[] numberKeys = new String[]{
            "delete_remotesigprov_account_externaluser_inactive",
            "delete_remotesigprov_account_internaluser_inactive",
            "remotesigprov_account_ident_expiration_warning",
            "remotesigprov_account_ident_expiration_warning_max_count",
            "remotesignature_timeadjust",
            "signature_pdfestsigbytelen",
            "secsigner_certificate_expiration_warning",
            "secsigner_certificate_expiration_warning_max_count"
    };

    /**
     * Request parameter names of the two WorkflowConf flags: the plain one drives setSignerOrdered
     * and the ext one drives setShowSignerOrdered.
     */
    private static final String enableSecSignId = "showrmsigregbtn";
    private static final String enableExtSecSignId = "showextrmsigregbtn";

    @Override
    protected Set<Integer> allowedMethods() {
        return methodsGetPost;
    }

    @Override
    protected void doGet(RequestContext requestContext, Connection con) throws SQLException, SecSignerException, SecResultException {
        if (isUsingRestDefaults()) throw wrongParameterCount();
        result = loadConfigMap(requestContext, con);
    }

    @Override
    protected void doPost(RequestContext requestContext, Connection con) throws SQLException, SecSignerException, SecResultException {
        if (isUsingRestDefaults()) throw wrongParameterCount();
        saveConfig(requestContext, con);
    }

    @Override
    protected void doDelete(RequestContext requestContext, Connection con) throws SecResultException {
        throw methodNotAllowed();
    }

    private final Map<String, Object> loadConfigMap(RequestContext requestContext, Connection con) throws SecSignerException, SQLException, SecResultException {
        if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.RemoteSignatureConfiguration.getRemoteSignatureConfiguration", requestContext, con)) {
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get remote signature configuration.", 403);
        }
        WorkflowConf wfc = WorkflowConfService.findConfig(getOrgId(), con);
        // The settings are put after the toMap fields, so a setting whose key equals a
        // WorkflowConf field name replaces that field in the answer.
        Map<String, Object> map = toMap(wfc);
        Map<String, String> configs = wfc.getSettings();
        map.putAll(configs);
        // Exactly one phone number flag is added: mobile wins over landline, and the all-numbers
        // flag is the fallback when neither is allowed.
        if (wfc.isMobilePhoneNrAllowed()) map.put("signme_mobilephonenr", Boolean.TRUE);
        else if( wfc.isLandlinePhoneNrAllowed()) map.put("signme_landlinenr", Boolean.TRUE);
        else map.put("signme_allphonenr", Boolean.TRUE);
        return map;
    }

    private final void saveConfig(RequestContext requestContext, Connection con) throws SecResultException, SecSignerException, SQLException {
        if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.RemoteSignatureConfiguration.updateRemoteSignatureConfiguration", requestContext, con)) {
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update remote signature configuration.", 403);
        }
        // Validation runs before the first write, so a non-numeric value fails the request before
        // this method stores any of the submitted values.
        validateParameters(requestContext, con);
        Long orgId = getOrgId();
        // The WorkflowConf is new and holds only the submitted flags, and updateConfig is called
        // only when at least one of the two parameters was sent.
        boolean update = false;
        WorkflowConf wfc = new WorkflowConf();
        if (hasParameter(enableExtSecSignId)) {
            update = true;
            // Boolean.valueOf gives true only for "true" in any letter case; any other text, or no
            // value, gives false.
            wfc.setShowSignerOrdered(Boolean.valueOf(getFirstParamValue(enableExtSecSignId)));
        }
        if (hasParameter(enableSecSignId)) {
            update = true;
            wfc.setSignerOrdered(Boolean.valueOf(getFirstParamValue(enableSecSignId)));
        }
        if (update) {
            BlFactory.getInstance(WorkflowConfService.class).updateConfig(wfc, orgId, con);
        }
        WorkflowSettingsDao wfsd = BlFactory.getInstance(WorkflowSettingsDao.class);
        // Only submitted keys are replaced, so absent keys keep their stored value; values are
        // stored as the raw first parameter text, e.g. remotesignature_timeadjust=30 stores "30".
        for(String key : configKeys) {
            if (hasParameter(key)) {
                wfsd.replaceSetting(key, getFirstParamValue(key), orgId, con);
            }
        }
        if (requestContext.getLicence().isRemoteSignatureEnabled()) {
            // Boolean.valueOf(null) is false, so with neither flag sent the stored mode becomes
            // signme_allphonenr and overwrites any earlier choice; when both are true,
            // signme_mobilephonenr wins.
            Boolean all = Boolean.valueOf(getFirstParamValue("signme_mobilephonenr"));
            Boolean landline = Boolean.valueOf(getFirstParamValue("signme_landlinenr"));
            String entry = "signme_allphonenr";
            if (all) entry = "signme_mobilephonenr";
            else if(landline) entry = "signme_landlinenr";
            wfsd.replaceSetting("signme_phonenr_allowed_shadow_accounts", entry, orgId, con);
        }
        // This runs on every successful POST and only after all writes, so the schedules see the
        // new settings.
        BlFactory.getInstance(WorkflowConfService.class).syncSchedules(orgId, con);
    }

    /**
     * Refuses a setting that must hold a whole number but does not, before anything is written.
     */
    private void validateParameters(RequestContext requestContext, Connection con) throws RestException {
        // Only the first value of each key is checked, and it is the same value saveConfig stores;
        // e.g. "abc" or "1.5" is refused, while "-3" passes.
        for (String key : numberKeys) {
            if (hasParameter(key)) {
                try {
                    Integer.parseInt(getFirstParamValue(key));
                } catch (NumberFormatException e) {
                    throw unparsableParameter(key, e);
                }
            }
        }
    }

    @Override
    public StringBuilder createHtml() {
        return null;
    }

    
}
