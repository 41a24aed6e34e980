/*
 * Returns the session org's id and short name on GET, after a permission check, together with two
 * licence flags: certificate generation and the certificate service manager option. createHtml
 * joins a fixed series of dialog and detail pattern files and substitutes the result values into
 * that text, escaped.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

/**
 * REST endpoint to retrieve signature configuration details.
 */
public class SignatureConfigurationResource extends AbstractRestHandler {

    @Override
    protected Set<Integer> allowedMethods() {
        return getOnlyMethods;
    }

    @Override
    protected void doGet(RequestContext ak, Connection ai) throws RestException, SQLException, SecSignerException {
        // Requests for which isUsingRestDefaults is true are rejected with the
        // wrong-parameter-count error before any permission check.
        if (isUsingRestDefaults()) {
            throw wrongParameterCount();
        }

        if (!permissionChecker.hasPermission(
                "welroren.secsignid.rest.v1.SignatureConfiguration"
                        + ".getSignatureConfigurationDetails",
                ak, ai)) {
            throw new RestException("User '" + permissionChecker.getUserName()
                    + "' is not allowed to get signature configuration.", 403);
        }

        Long orgId = getSessionOrgId();
        // OrgDao is given null as its second constructor argument.
        String orgname = new OrgDao(ak, null).getShortNameByOrgId(ai, orgId);

        // createHtml feeds these entries to the patterns through toReplaceValues, so renaming a
        // key changes what the patterns receive.
        result.put("orgid", orgId);
        result.put("orgshortname", orgname);

        // Both flags come from the licence on the request context, not from the org.
        boolean certGenEnabled = ak.getLicence().isCertGenEnabled();
        boolean useCertServiceManagerEnabled = ak.getLicence().hasCsmOption();

        result.put("certGenEnabledByLicence", certGenEnabled);
        result.put("useCertServiceManagerEnabledByLicence", useCertServiceManagerEnabled);
    }

    @Override
    protected void doPost(RequestContext ak, Connection ai) throws RestException {
        throw methodNotAllowed();
    }

    @Override
    protected void doDelete(RequestContext ak, Connection ai) throws RestException {
        throw methodNotAllowed();
    }

    @Override
    public StringBuilder createHtml() {
        // The order of appends sets the order of the dialogs in the page, with the details pattern
        // last.
        StringBuilder builder = getPatternText("pattern/pattern_signatureconfig_sigannot_dialog.html");
        builder.append(getPatternText("pattern/pattern_signatureconfig_ltaaccess_dialog.html"));
        builder.append(getPatternText("pattern/pattern_signatureconfig_sigworkflowconf_dialog.html"));
        builder.append(getPatternText("pattern/pattern_signatureconfig_sigworkflowdownload_dialog.html"));
        builder.append(getPatternText("pattern/pattern_signatureconfig_sigworkflowallowedactions_dialog.html"));
        builder.append(getPatternText("pattern/pattern_signatureconfig_sigworkflowinform_dialog.html"));
        builder.append(getPatternText("pattern/pattern_signatureconfig_sigworkflowprot_dialog.html"));
        builder.append(getPatternText("pattern/pattern_signatureconfig_certconfig_dialog.html"));
        builder.append(getPatternText("pattern/pattern_signatureconfig_remsigconf_dialog.html"));
        builder.append(getPatternText("pattern/pattern_signatureconfig_remsighistoryconf_dialog.html"));
        builder.append(getPatternText("pattern/pattern_signatureconfig_details.html"));
        // Substitution runs once over the whole joined text, after every pattern has been
        // appended.
        StringUtil.replaceKeysEscaped(builder, toReplaceValues(result));
        return builder;
    }
}
