package welroren.secsignersigg;

/**
 * Provide responses to common message requests.
 *
 */
public class SignatureMessages {
    /**
     * Translate a provided resource key.
     * @param key the key to translate
     * @param fallback the fallback in case the translation is unknown.
     * @param orgId the organization's {@link Long} Id of the organization to get
     *   the {@link OrgTheme} to get the translation from
     * @return String with the best available message
     */
    public static String translate(String key, String fallback, Long orgId) {
        // This resolves the organization theme from the request context of the current thread, so
        // it must run where a request context is set.
        return RequestContext.getInstance().getOrgTheme(orgId).translate(key, fallback);
    }
    
    /**
     * Return the message describing the signing process status.
     *
     * @param status the signing process status (pending)
     * @param orgId the organization's {@link Long} Id of the organization to get
     *   the {@link OrgTheme} to get the translation from
     * @return String with the best available message
     */
    public static String getSigningMessage(int status, String fallback, Long orgId) {
        // Status codes without a case return the number itself as text, and the fallback is not
        // used.
        OrgTheme orgTheme = RequestContext.getInstance().getOrgTheme(orgId);
        switch (status) {
            case 1:
                return orgTheme.translate("70003044", fallback);
            case 2:
                return orgTheme.translate("70003045", fallback);
            case 3:
                return orgTheme.translate("70003046", fallback);
            case 4:
                return orgTheme.translate("70003047", fallback);
            case 5:
                return orgTheme.translate("70003048", fallback);
            case 6:
                return orgTheme.translate("70003049", fallback);
            case 7:
                return orgTheme.translate("70003050", fallback);
            default:
                return Integer.valueOf(status).toString();
        }
    }

    /**
     * Return the message describing the signing process status.
     * @param workflStatus the internal status (pending)
     * @param orgId the organization's {@link Long} Id of the organization to get
     *   the {@link OrgTheme} to get the translation from
     * @return String with the best available message from the translation service
     */
    public static String getStatusMessage(int workflStatus, String fallback, Long orgId) {
        OrgTheme orgTheme = RequestContext.getInstance().getOrgTheme(orgId);
        switch (workflStatus) {
            case 1:
                // Statuses 2 and 3 map to keys that are out of numeric order; the mapping is kept
                // as written.
                return orgTheme.translate("88000000", fallback);
            case 2:
                return orgTheme.translate("88000002", fallback);
            case 3:
                return orgTheme.translate("88000001", fallback);
            case 4:
                return orgTheme.translate("88000003", fallback);
            case 5:
                return orgTheme.translate("88000009", fallback);
            // Statuses 1000 and 1001 match the codes that SignerType uses for remote group and
            // remote user.
            case 1000:
                return orgTheme.translate("88000007", fallback);
            case 1001:
                return orgTheme.translate("88000008", fallback);
            default:
                return Integer.valueOf(workflStatus).toString();
        }
    }
    
    /**
     * Return the message describing the workflow action.
     * @param wflActionTypeId the internal id of the action type
     * @param orgId the organization's {@link Long} Id of the organization to get
     *   the {@link OrgTheme} to get the translation from
     * @return String with the best available message from the translation service
     */
    public static String getActionMessage(int wflActionTypeId, String fallback, Long orgId) {
        OrgTheme orgTheme = RequestContext.getInstance().getOrgTheme(orgId);
        switch (wflActionTypeId) {
            case 1:
                return orgTheme.translate("81000095", fallback);
            case 2:
                return orgTheme.translate("81000096", fallback);
            case 3:
                return orgTheme.translate("81000097", fallback);
            case 4:
                return orgTheme.translate("81000098", fallback);
            // Action type 5 has no case here and goes to the access type label lookup like any
            // other unlisted value.
            case 6:
                return orgTheme.translate("81001202", fallback);
            case 7:
                return orgTheme.translate("81001300", fallback);
            default:
                return WorkflAccessTypeDao.typeToLabel(wflActionTypeId);
        }
    }

    /**
     * Return the message describing the signature description
     * @param level the signature level code constant (SIG_LEVEL)
     * @param isSeal boolean indication for whether this is a seal
     * @param fallback A default fallback message
     * @param orgId the organization's {@link Long} Id of the organization to get
     *   the {@link OrgTheme} to get the translation from
     * @return String with the best available message
     */
    public static String getSignatureDescription(int level, boolean isSeal, String fallback, Long orgId) {
        // The level text and the seal or signature suffix are joined with no separator, so any
        // spacing must come from the translations. If both translations fall back, the fallback
        // appears twice.
        String message = getSignatureTypeMessage(level, fallback, orgId);
        final OrgTheme orgTheme = RequestContext.getInstance().getOrgTheme(orgId);
        if (isSeal) {
            message += orgTheme.translate("89000301", fallback);
        } else {
            message += orgTheme.translate("89000300", fallback);
        }
        return message;
    }

    /**
     * Return the message describing the signature description for the provided level.
     *
     * @param level the signature level code constant (SIG_LEVEL)
     * @param fallback The fallback to use if no translation could be found
     * @param orgId the organization's {@link Long} Id of the organization to get
     *   the {@link OrgTheme} to get the translation from
     * @return String with the best available message
     */
    public static String getSignatureTypeMessage(int level, String fallback, Long orgId) {
        OrgTheme orgTheme = RequestContext.getInstance().getOrgTheme(orgId);
        switch (level) {
            case 1:
                return orgTheme.translate("89000000", fallback);
            case 2:
                return orgTheme.translate("89000001", fallback);
            case 3:
                return orgTheme.translate("89000002", fallback);
            case 4:
                return orgTheme.translate("89000003", fallback);
            case 5:
                return orgTheme.translate("89000004", fallback);
            case 8:
                return orgTheme.translate("89000005", fallback);
            case 9:
                return orgTheme.translate("89000006", fallback);
            // Levels 23 and 26 share one translation key.
            case 17:
                return orgTheme.translate("89000014", fallback);
            case 18:
                return orgTheme.translate("89000015", fallback);
            case 19:
                return orgTheme.translate("89000016", fallback);
            case 20:
                return orgTheme.translate("89000017", fallback);
            case 21:
                return orgTheme.translate("89000018", fallback);
            case 22:
                return orgTheme.translate("89000019", fallback);
            case 23:
                return orgTheme.translate("89000020", fallback);
            case 24:
                return orgTheme.translate("89000021", fallback);
            case 26:
                return orgTheme.translate("89000020", fallback);
            default:
                return Integer.toString(level);
        }
    }

    /**
     * Get the message describing the translation for a type of workflow action.
     *
     * @param actionType The type of workflow action
     * @param fallback the fallback message to use if no translation is found
     * @param orgId the organization's {@link Long} Id of the organization to get
     *   the {@link OrgTheme} to get the translation from
     * @return String with the best available message
     * @throws IllegalArgumentException The internal exception caused by an unknown action type
     */
    public static String getWorkflowActionMessage(int actionType, String fallback, Long orgId) {
        OrgTheme orgTheme = RequestContext.getInstance().getOrgTheme(orgId);
        // Several action types share a message: 2 and 18, 3 and 8, 4 and 9, and 5 and 17. Types 23
        // and 26 also share one key.
        switch (actionType) {
            case 1:
                return orgTheme.translate("81000090", fallback);
            case 2:
            case 18:
                return orgTheme.translate("81000086", fallback);
            case 3:
            case 8:
                return orgTheme.translate("81000087", fallback);
            case 4:
            case 9:
                return orgTheme.translate("81000088", fallback);
            case 5:
            case 17:
                return orgTheme.translate("81000089", fallback);
            case 21:
                return orgTheme.translate("89000018", fallback);
            case 23:
                return orgTheme.translate("89000020", fallback);
            case 24:
                return orgTheme.translate("89000022", fallback);
            case 26:
                return orgTheme.translate("89000020", fallback);
            // Unlike the other lookups, an unknown value throws here instead of returning a
            // default.
            default:
                throw new IllegalArgumentException("Unexpected workflow action type " + actionType);
        }
    }
    
    /**
     * Return the message describing the signer process status.
     *
     * @param status the signing process status (pending)
     * @param orgId the organization's {@link Long} Id of the organization to get
     *   the {@link OrgTheme} to get the translation from
     * @return String with the best available message
     */
    public static String getSignerMessage(int status, String fallback, Long orgId) {
        OrgTheme orgTheme = RequestContext.getInstance().getOrgTheme(orgId);
        switch (status) {
            case 1:
                return orgTheme.translate("81000054", fallback);
            case 2:
                return orgTheme.translate("81000055", fallback);
            case 3:
                return orgTheme.translate("81001201", fallback);
            case 4:
                return orgTheme.translate("81100013", fallback);
            default:
                return Integer.toString(status);
        }
    }

    /**
     * Translate a workflow action type id to a message.
     *
     * @param actionTypeId the action type ID to translate
     * @param fallback The fallback message to use if no translation could be found
     * @param orgId the organization's {@link Long} Id of the organization to get
     *   the {@link OrgTheme} to get the translation from
     * @return String with the translated action
     */
    public static String getActionTypeMessage(int actionTypeId, String fallback, Long orgId) {
        OrgTheme orgTheme = RequestContext.getInstance().getOrgTheme(orgId);
        switch (actionTypeId) {
            case 1:
                return orgTheme.translate("81000067", fallback);
            case 2:
                return orgTheme.translate("81000068", fallback);
            case 3:
                return orgTheme.translate("81000073", fallback);
            // Some action types share a translation: 4 and 45, the group 8, 9 and 41, and the
            // group 10, 43 and 47.
            case 4:
            case 45:
                return orgTheme.translate("81000070", fallback);
            case 5:
                return orgTheme.translate("81000071", fallback);
            case 6:
                return orgTheme.translate("81000069", fallback);
            case 7:
                return orgTheme.translate("81000075", fallback);
            case 8:
            case 9:
            case 41:
                return orgTheme.translate("81000072", fallback);
            case 10:
            case 43:
            case 47:
                return orgTheme.translate("81000076", fallback);
            case 11:
                return orgTheme.translate("81000074", fallback);
            case 12:
                return orgTheme.translate("81000103", fallback);
            case 13:
                return orgTheme.translate("81000104", fallback);
            case 14:
                return orgTheme.translate("81000105", fallback);
            case 15:
                return orgTheme.translate("81000106", fallback);
            case 16:
                return orgTheme.translate("81000107", fallback);
            case 17:
                return orgTheme.translate("81000108", fallback);
            case 18:
                return orgTheme.translate("81000109", fallback);
            case 19:
                return orgTheme.translate("81000100", fallback);
            case 20:
                return orgTheme.translate("81000101", fallback);
            case 21:
                return orgTheme.translate("81000102", fallback);
            case 22:
                return orgTheme.translate("81001133", fallback);
            case 23:
                return orgTheme.translate("81000115", fallback);
            case 26:
                return orgTheme.translate("81001135", fallback);
            case 27:
                return orgTheme.translate("81001136", fallback);
            case 28:
                return orgTheme.translate("81001132", fallback);
            case 29:
                return orgTheme.translate("81001134", fallback);
            case 32:
                return orgTheme.translate("81000125", fallback);
            case 33:
                return orgTheme.translate("81001160", fallback);
            case 42:
                return orgTheme.translate("81001199", fallback);
            case 46:
                return orgTheme.translate("81100030", fallback);
            case 48:
                return orgTheme.translate("81100031", fallback);
            case 49:
                return orgTheme.translate("81100032", fallback);
            case 50:
                return orgTheme.translate("82041420", fallback);
            // Unlisted action types are described by the portfolio status lookup, not by an action
            // type lookup.
            default:
                return WorkflPfStatusDao.getStatusDescription(actionTypeId);
        }
    }
}
