package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.secpki.bo.RemoteSigProv;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WorkflowConf;

/**
 * Lists workflow action types.
 * At most two URL parameters are accepted; with one parameter the list can be
 * restricted to available or visible action types.
 */
public class WorkflowActionTypeList extends WorkflowPortfolioBase {

    /**
     * Attributes returned for the SecSigner action type 10000. The map is unmodifiable and the
     * same instance is put into every response list, so callers must not try to change it.
     */
    private static final Map<String, Object> defaultActionAttributes;

    static {
        Map<String, Object> ret = new HashMap<>();
        ret.put("wflactiontypeid", 10000);
        ret.put("available", true);
        ret.put("enabled", true);
        ret.put("visible", true);
        // Evaluated once when the class is loaded, so later changes to the type name are not
        // reflected here.
        ret.put("description", WorkflActionTypeDao.getActionTypeName(10000));
        ret.put("wflactiontypename", "SecSigner");
        defaultActionAttributes = Collections.unmodifiableMap(ret);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected Set<Integer> allowedMethods() {
        return methodsGetPostDelete;
    }

    /**
     * Without URL parameters: list of all workflow action types allowed by the workflow configuration
     * (default list for an external session).
     * With two URL parameters: list of the workflow action types the given user is allowed to execute.
     * "Available": list of all available workflow action types.
     * "Visible": list of all available and visible workflow action types.
     */
    @Override
    protected void doGet(final RequestContext ctx, final Connection con) throws SQLException, SecSignerException, SecResultException {
        // The dispatch depends only on the number of URL parameters. Any count other than 0, 1 or
        // 2 is rejected below.
        if (getPathParamCount() == 2) {
            result = buildActionListForUser(getCurrentUserId(true, ctx, con), ctx, con);
        } else if (getPathParamCount() == 0) {
            // An external session with no parameters gets the reduced default list, which also
            // checks remote signature providers and the external SecSigner flag.
            if (session instanceof ExternalSession) {
                result = buildDefaultActionList(ctx, con);
            } else {
                result = buildActionList(false, false, ctx, con);
            }
        } else if (getPathParamCount() == 1) {
            // The parameter is compared case-insensitively, so "visible" and "VISIBLE" are both
            // accepted.
            if ("Available".equalsIgnoreCase(getPathParam(0))) {
                result = buildActionList(true, false, ctx, con);
            } else if ("Visible".equalsIgnoreCase(getPathParam(0))) {
                // Visible implies available: both filters are applied together.
                result = buildActionList(true, true, ctx, con);
            } else {
                throw unknownParameter();
            }
        } else {
            throw wrongParameterCount();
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

    private final Map<String, Object> buildActionList(final boolean onlyAvailable, final boolean onlyVisible, final RequestContext ctx, final Connection con) throws SQLException, SecSignerException, SecResultException {
        final WorkflowConf wflconf = loadWorkflowConf(getSessionOrgId(), ctx, con);
        final Map<Integer, Object> wflActionsMap = getActionTypeStatus(ctx, con);

        Map<String, Map<String, Object>> actions = new LinkedHashMap<>();
        // Only types the configuration allows in other contexts are listed. The visible flag is
        // reported, and it only filters the list when onlyVisible is set.
        for (Integer actiontypeid : wflActionsMap.keySet()) {
            int nActionTypeId = actiontypeid;
            boolean visible = wflconf.isFlagEnabled(nActionTypeId);
            boolean externalallowed = wflconf.isFlagEnabledInOther(nActionTypeId);

            if (externalallowed) {

                // Each action is deep-cloned so that the added "allowed" and "visible" keys do not
                // change the map returned by getActionTypes.
                Map<String, Object> action = MapHelper.deepClone(wflActionsMap, actiontypeid);
                boolean available = getBoolean("available", action);

                action.put("allowed", externalallowed);
                action.put("visible", visible);

                // The filter runs after the flags are added, so a skipped action never reaches the
                // result.
                if ((onlyAvailable && !available) || (onlyVisible && !visible)) {
                    continue;
                }
                // Keys are the type id as a string, which is the form orderActions looks up.
                actions.put(actiontypeid.toString(), action);

            }
        }

        List<Map<String, Object>> sortedActions = orderActions(wflconf, actions);
        Map<String, Object> retval = new HashMap<>();
        retval.put("_list", sortedActions);
        return retval;
    }

    /**
     * Actions are filtered by the data processes of the user and the workflow action type configuration.
     */
    private final Map<String, Object> buildActionListForUser(final Long userId, final RequestContext ctx, final Connection con)
            throws SecResultException, SQLException, SecSignerException {
        // for the current user the data processes of the session are checked,
        // for any other user the caller needs the right and the user's access is checked
        boolean isCurrentUser = getSessionUserIdId().equals(userId);
        // Listing actions for another user needs the right of this method. The session user is
        // checked against its own data processes instead.
        if (!isCurrentUser) {
            String method = "welroren.secsignid.rest.signatureportal.v1.SPWorkflowAction.getWorkflowActionsList";
            requireRight(method, ctx, con);
        }
        UserId userid = getUserId(userId, ctx, con);

        final WorkflowConf wflconf = loadWorkflowConf(getSessionOrgId(), ctx, con);
        final Map<Integer, Object> wflActionsMap = getActionTypeStatus(ctx, con);

        Map<String, Map<String, Object>> actions = new LinkedHashMap<>();
        UserIdService uidService = new UserIdService(ctx, getIdentityProvider());
        for (Integer actiontypeid : wflActionsMap.keySet()) {
            int nActionTypeId = actiontypeid;
            boolean visible = wflconf.isFlagEnabled(nActionTypeId);
            boolean externalallowed = wflconf.isFlagEnabledInOther(nActionTypeId);

            // Non-signing types are never offered per user, unlike in buildActionList.
            if (externalallowed && !WorkflActionTypeDao.isNonSigningType(nActionTypeId)) {

                Map<String, Object> action = MapHelper.deepClone(wflActionsMap, actiontypeid);
                boolean available = getBoolean("available", action);
                action.put("allowed", externalallowed);
                action.put("visible", visible);

                // An available type with no data process class name is left out, because the
                // permission check is only made when a name exists.
                if (available) {
                    String dataprocess = WorkflActionTypeDao.getClassName(nActionTypeId);
                    try {
                        if (dataprocess != null) {
                            boolean allowed = (isCurrentUser) ? session.hasDataProcess(dataprocess, ctx, con)
                                    : uidService.checkProcessAccess(userid, dataprocess, false, null, con).isSuccessful();
                            // if it is a valid data process add as available
                            if (allowed) {
                                actions.put(actiontypeid.toString(), action);
                            }
                        }
                    } catch (BoException ex) {
                        // A permission lookup failure fails the whole request rather than just
                        // dropping the action.
                        throw internalError("Cannot check datapermission for workflow action type " + nActionTypeId, ex);
                    }

                }
            }
        }

        //if secsigner is licensed create the workflow action
        if (ctx.getLicence().isSecSignerLicensed()) {
            //check for data process
            final String dataprocess = WorkflActionTypeDao.getClassName(10000);

            try {
                if (dataprocess != null) {
                    boolean allowed = (isCurrentUser) ? session.hasDataProcess(dataprocess, ctx, con)
                            : uidService.checkProcessAccess(userid, dataprocess, false, null, con).isSuccessful();
                    // if it is a valid data process add as available
                    if (allowed) {
                        // Stored under the key "SecSigner", not a numeric id, so a configured
                        // order must name "SecSigner" to place it.
                        actions.put("SecSigner", defaultActionAttributes);
                    }
                }
            } catch (BoException ex) {
                throw internalError("Cannot check datapermission for secsigner workflow action type", ex);
            }
        }


        //order actions
        List<Map<String, Object>> sortedActions = orderActions(wflconf, actions);
        Map<String, Object> retval = new HashMap<>();
        retval.put("_list", sortedActions);
        return retval;

    }

    /**
     * Return the default workflow actions for an external session.
     */
    private final Map<String, Object> buildDefaultActionList(final RequestContext ctx, final Connection con)
            throws SQLException, SecSignerException, SecResultException {

        // The list is built from the flags that allow external use, not the "other" flags used in
        // the other lists.
        final WorkflowConf wflconf = loadWorkflowConf(getSessionOrgId(), ctx, con);

        //order actions
        Map<String, Map<String, Object>> actions = collectActionTypes(wflconf, ctx, con);
        List<Map<String, Object>> sortedActions = orderActions(wflconf, actions);
        Map<String, Object> retval = new HashMap<>();
        retval.put("_list", sortedActions);
        return retval;
    }


    private final Map<String, Map<String, Object>> collectActionTypes(final WorkflowConf wflconf, final RequestContext ctx, final Connection con)
            throws SQLException, SecSignerException, SecResultException {
        //check valid remote sigproviders for checking if workflow actions are available
        List<RemoteSigProv> collides = new RemoteSigProvManager(ctx, getIdentityProvider()).listByOrg(true, getSessionOrgId(), con);

        // Now get list of actions
        final Map<Integer, Object> wflActionsMap = getActionTypeStatus(ctx, con);
        final Map<String, Map<String, Object>> actions = new LinkedHashMap<>();
        for (Integer actiontypeid : wflActionsMap.keySet()) {

            int nActionTypeId = actiontypeid;
            boolean visible = wflconf.isFlagEnabled(nActionTypeId);
            // check external allowed for this action
            boolean externalallowed = wflconf.isExternalAllowedForFlag(nActionTypeId);

            //check if action is allowed and there is a corresponding remote sigprovider available
            if (externalallowed && !WorkflActionTypeDao.isNonSigningType(nActionTypeId)) {
                Map<String, Object> action = MapHelper.deepClone(wflActionsMap, actiontypeid);
                boolean available = getBoolean("available", action);
                action.put("allowed", externalallowed);
                action.put("visible", visible);

                if (available) {
                    if (WorkflActionTypeDao.isRemoteSignatureType(nActionTypeId)) {
                        // A remote signature type is only offered when a configured remote
                        // signature provider supports it.
                        if (RemoteSigProvManager.containsType(collides, nActionTypeId)) {
                            actions.put(actiontypeid.toString(), action);
                        }
                    } else if (nActionTypeId == 2) {
                        actions.put(actiontypeid.toString(), action);
                    }
                }
            }
        }


        //if secsigner is licensed create the workflow action
        if (ctx.getLicence().isSecSignerLicensed()) {
            // only if external use of SecSigner is allowed
            if (wflconf.isExternalSecSignerAllowed()) {
                // This takes two conditions: a SecSigner license and the configuration allowing
                // external SecSigner use.
                actions.put("SecSigner", defaultActionAttributes);
            }
        }

        return actions;
    }


    /**
     * Ids listed in the configured comma-separated order come first, in that order. Unknown ids
     * and duplicates are ignored because remove returns null the second time. Actions not named
     * keep their insertion order at the end. The actions map is emptied of the ordered entries.
     */
    private static List<Map<String, Object>> orderActions(WorkflowConf wflconf, Map<String, Map<String, Object>> actions) {
        //order actions
        List<Map<String, Object>> sortedActions = new LinkedList<>();
        // The order string comes from this configuration getter. An empty or null value keeps
        // insertion order.
        String order = wflconf.getMailAddressOnCancel();
        if (!StringUtil.isNullOrEmpty(order)) {
            String[] sortedActionIds = StringUtil.splitOnChar(order, ',');
            for (String id : sortedActionIds) {
                Map<String, Object> action = actions.remove(id);
                if (action != null) {
                    sortedActions.add(action);
                }
            }
            // if there are some left, add them
            if (!actions.isEmpty()) {
                sortedActions.addAll(actions.values());
            }
        } else {
            sortedActions.addAll(actions.values());
        }
        return sortedActions;
    }

    @Override
    public StringBuilder createHtml() {
        return null;
    }

}
