/*
 * Decides whether a user may have a SAML response generated for a service provider, based on the
 * user groups linked to that provider. isUserAllowed first resolves a SecSign ID name to its
 * UserIdId and then hands off to isUserAllowedForGroup. That method counts the provider's group
 * rows and, if any exist, counts those whose UserGroupId appears among the user's role groups.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.SamlSPUserGroup;
import welroren.user.bo.UserRole;

public class SamlSPUserGroupDao extends AbstractEntityBl<SamlSPUserGroup> {

    public SamlSPUserGroupDao(RequestContext requestContext, DaoConfig appThread) {
        super(requestContext, appThread);
    }

    @Override
    protected SamlSPUserGroup createBo() {
        return new SamlSPUserGroup();
    }

    public boolean isUserAllowed(long samlSPId, String userName, Long orgId, Connection conn) throws SecSignerException {
        SecSignIdBL secSignIdBL = new SecSignIdBL(this.context, this.session);
        long userIdId;
        try {
            userIdId = secSignIdBL.getUserIdIdForSecSignId(userName, orgId, conn);
        } catch (Exception e) {
            // Any failure of the lookup, not just SQL errors, is logged and rethrown as
            // SecSignerException carrying the provider ID.
            Logger.logException(e);
            throw new SecSignerException("Could not query in the database the UserIdId of the SecSign ID '" + userName + "' in order to decice whether it is allowed to have a SAML response generated "+
                                         "for a log-in at the SAML service provider with ID " + samlSPId + ": " + e.getMessage());
        }

        return isUserAllowedForGroup(samlSPId, userIdId, conn);
    }

    public boolean isUserAllowedForGroup(long samlSPId, long userIdId, Connection conn) throws SecSignerException {
        SamlSPUserGroup pattern = new SamlSPUserGroup();
        pattern.setSamlServiceProvId(samlSPId);

        long countGroups = 0;
        try {
             countGroups = countBo(pattern, conn);
        } catch (SQLException e) {
            Logger.logException(e);
            throw new SecSignerException("Could not query the count of allowed groups to generate a SAML response for the  service provider with ID " + samlSPId + ": " + e.getMessage());
        }

        // A provider with no group rows puts no restriction on users, so every user is allowed.
        if (countGroups == 0) {
            return true;
        }

        // Nested select of the user group IDs from the roles of the user:
        UserRole userRolePattern = new UserRole();
        // userRolePattern names the column the nested select returns, the group IDs, while
        // critUserRole limits the UserRole rows to this user.
        userRolePattern.setUserGroupId(1L);
        UserRole critUserRole = new UserRole();
        critUserRole.setUserIdId(userIdId);
        critUserRole.remove(userRolePattern);
        critUserRole.setTableNameForNestedSelect("UserRole");

        long res = 0;
        try {
            // The same provider pattern gets the nested condition, so the second count only covers
            // this provider's rows. One matching group is enough; for example, a count of 1 gives
            // true.
            pattern.addCondition("UserGroupId", 12, critUserRole);
            res = countBo(pattern, conn);
        } catch (Exception e) {
            Logger.logException(e);
            throw new SecSignerException("Could not query in the database whether the User Id Id '" + userIdId + "' is allowed to have a SAML response generated "+
                                         "for a log-in at the SAML service provider with ID " + samlSPId + ": " + e.getMessage());
        }
        final boolean isAllowed = res > 0;
        Logger.logVerbose("The User Id Id '" + userIdId + "' is " + (isAllowed ? "" : "NOT ") +
                          "allowed to have a SAML response generated "+
                          "for a log-in at the SAML service provider with ID " + samlSPId + ".");
        return isAllowed;
    }
}
