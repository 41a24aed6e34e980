package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.OidcClientUsrGroup;
import welroren.user.bo.UserRole;

/**
 * Business logic to query and modify user groups whose members are required to be authenticated when using certain
 * OpenID Connect clients.
 */
public class OidcClientUsrGroupDao extends AbstractEntityBl<OidcClientUsrGroup> {
    /**
     * The request context and server thread are passed unchanged to the base class, which uses
     * them for database access.
     */
    public OidcClientUsrGroupDao(RequestContext ctx, DaoConfig thread) {
        super(ctx, thread);
    }

    @Override
    public void save(
        BusinessObject oVo,
        Connection connection) throws SecSignerException, LengthLimitException, SQLException {
        // Delegates to saveBo with the third argument false, the same call the other entity
        // classes in this package make when saving.
        saveBoFlagged(oVo, connection, false);
    }

    @Override
    protected OidcClientUsrGroup createBo() {
        return new OidcClientUsrGroup();
    }

    /**
     * Decides whether a given SecSign ID is allowed to log-in at the OpenID Connect Client having a given ID.
     * A user is allowed if and only if at least one of the following applies:
     * <ul>
     * <li>The user is in at least one user group order by the OIDC client</li>
     * <li>the OIDC client has not ordered any user group.</li>
     * </ul>
     *
     * @param oidcClientId the <code>OidcClientId</code> specifying the OpenID Connect Client whose user restrictions are
     *                     used for the authorization.
     * @param secSignId    the <code>SecSignId</code> identifying the user who wants to log in at the OIDC client
     * @param orgId        the org ID used to resolve the SecSign ID
     * @param connection   the database connection to use
     * @return true if and only if the user had been identified by the <code>secSignId</code> is allowed to log-in at the
     * specified OIDC client.
     * @throws SecSignerException in case the database could not be succesfully queried for deciding whether the user is allowed
     *                            to log-in at the specified OIDC client
     */
    public boolean isAllowedBySecSignId(long oidcClientId, String secSignId, Long orgId, Connection connection) throws SecSignerException {
        // This is set only inside the try block, so any failure to resolve the SecSign ID leaves
        // the method by the exception below rather than by an unset value.
        long userIdId;
        SecSignIdBL secSignIdBL = new SecSignIdBL(context, session);
        try {
            // Every exception from the lookup, including runtime ones, is logged and rethrown as a
            // SecSignerException, so callers handle a single exception type.
            userIdId = secSignIdBL.getUserIdIdForSecSignId(secSignId, orgId, connection);
        } catch (Exception e) {
            Logger.logException(e);
            throw new SecSignerException(
                "Could not query in the database the UserIdId of the SecSign ID '" + secSignId + "'"
                    + " in order to decice whether it is allowed to have an OAuth authorization code generated"
                    + " for a log-in at the OpenID Connect provider with ID " + oidcClientId + ": " + e.getMessage());
        }
        // The SecSign ID and org ID are used only to find the UserIdId; the group check itself
        // depends only on the client ID and the UserIdId.
        return isAllowedByUserId(oidcClientId, userIdId, connection);
    }

    /**
     * Decides whether a given <code>UserIdId</code> is allowed to log-in at the OpenID Connect Client having a given ID.
     * A user is allowed if and only if at least one of the following applies:
     * <ul>
     * <li>The user is in at least one user group order by the OIDC client</li>
     * <li>the OIDC client has not ordered any user group.</li>
     * </ul>
     *
     * @param oidcClientId the <code>OidcClientId</code> specifying the OpenID Connect Client whose user restrictions are
     *                     used for the authorization.
     * @param userIdId     the <code>UserIdId</code> to be checked for being allowed to log-in at the specified OIDC client.
     * @param connection   the database connection to use
     * @return true if and only if the user with the specified <code>UserIdId</code> is allowed to log-in at the specified OIDC client.
     * @throws SecSignerException in case the database could not be succesfully queried for deciding whether the
     *                            UserIdId is allowed to log-in at the specified OIDC client
     */
    private final boolean isAllowedByUserId(long oidcClientId, long userIdId,
                                            Connection connection) throws SecSignerException {

        // Fetch all user groups order by the OIDC client
        OidcClientUsrGroup clientUsrGrpTemplate = new OidcClientUsrGroup();
        // Only the client ID is set on the template, so every group row of this client matches,
        // whichever user is asking.
        clientUsrGrpTemplate.setOidcClientId(oidcClientId);
        List<OidcClientUsrGroup> ordUsrGroups;
        try {
            ordUsrGroups = findByExample(clientUsrGrpTemplate, connection);
        } catch (Exception e) {
            Logger.logException(e);
            throw new SecSignerException("Could not query in the database whether"
                + " the UserId '" + userIdId + "' is allowed"
                + " to have an OAuth authorization code generated for a log-in at the OpenID Connect client with ID "
                + oidcClientId + ": " + e.getMessage());
        }

        // If no user group was ordered by the OIDC client the user is always allowed to log-in
        if (1 > ordUsrGroups.size()) {
            Logger.logVerbose("The UserId '" + userIdId + "' is allowed to"
                + " have an OAuth authorization code generated for a log-in at the OpenID Connect client with ID "
                + oidcClientId + " since no required user group is configured for this client.");
            return true;
        }

        // Must have a look whether the user is order to one of the user groups ordered by the OIDC client.
        UserRole allUserRolesTemplate = new UserRole();
        // This template is the nested select pattern for the UserRole subquery below; only the
        // user ID and the table name are set on the outer UserRole template.
        allUserRolesTemplate.setUserGroupId(1L);
        UserRole userRoleTemplate = new UserRole();
        userRoleTemplate.setUserIdId(userIdId);
        userRoleTemplate.remove(allUserRolesTemplate);
        userRoleTemplate.setTableNameForNestedSelect("UserRole");
        // A fresh template is built here so that the condition added below is not attached to the
        // object used for the first query.
        clientUsrGrpTemplate = new OidcClientUsrGroup();
        clientUsrGrpTemplate.setOidcClientId(oidcClientId);
        boolean allowed;
        try {
            // The client's group rows are restricted to those whose UserGroupId comes from this
            // user's UserRole rows.
            clientUsrGrpTemplate.addCondition("UserGroupId", 12, userRoleTemplate);
            // One matching group is enough: the user is allowed as soon as the count is at least
            // 1.
            allowed = 0 < countBo(clientUsrGrpTemplate, connection);
        } catch (Exception e) {
            Logger.logException(e);
            throw new SecSignerException("Could not query in the database whether"
                + " the UserId '" + userIdId + "' is allowed"
                + " to have an OAuth authorization code generated for a log-in at the OpenID Connect client with ID "
                + oidcClientId + ": " + e.getMessage());
        }
        // The result is logged in both cases, and the word NOT marks a refusal.
        Logger.logVerbose("The UserId '" + userIdId + "' is " + (allowed ? "" : "NOT ") + "allowed to"
            + " have an OAuth authorization code generated for a log-in at the OpenID Connect client with ID "
            + oidcClientId + ".");
        return allowed;
    }

}
