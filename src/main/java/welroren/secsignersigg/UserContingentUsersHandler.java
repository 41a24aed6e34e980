/*
 * Lists, confirms and removes the users assigned to a user contingent, rendered into an admin
 * dashboard page. GET resolves the contingent from a numeric id or a user name in the path when
 * the caller holds the matching data process, or else from the logged-in SecSign ID, and returns
 * the contingent's assignments. POST with the path Confirm/<names> marks the named users'
 * assignments as confirmed. DELETE with a comma-separated list of names removes those users from
 * the contingent. POST and DELETE act only on the contingent that findContingent returns for the
 * caller.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UsrCntngntAssign;

public class UserContingentUsersHandler
    extends RestRequest
{

    @Override
    protected Set<Integer> allowedMethods()
    {
        return methodsGetPostDelete;
    }

    @Override
    protected void doGet(RequestContext context, Connection con)
    throws SQLException
        , SecSignerException
        , SecResultException
    {

        // 1. check session
        if(session == null) {
            // The session must carry a SecSign ID and a user id with a non-null id; otherwise an
            // IllegalArgumentException is thrown.
            throw new IllegalArgumentException("Session is null.");
        }
        else if(session.getSecSignId() == null) {
            throw new IllegalArgumentException("LoggedIn SecSign ID in session is null.");
        }
        else if(session.getUserId() == null) {
            throw new IllegalArgumentException("UserId in session is null.");
        }
        else if(session.getUserId().getId() == null) {
            throw new IllegalArgumentException("UserIdId in session is null.");
        }

        SecSignID secsignId = session.getSecSignId();
        if(secsignId == null) {
            throw new IllegalArgumentException("SecSign ID null");
        }
        UserContingentDao ucd = new UserContingentDao(context, getIdentityProvider());
        UsrCntngntAssignDao daoAssign = new UsrCntngntAssignDao(context, getIdentityProvider());

        // The branch conditions match the history resource, and failing any of them falls back to
        // the caller's own contingent. That fallback uses findContingent only, so a caller who has
        // just an assignment gets error 2000010.
        if(session.hasDataProcess("welroren.secsignid.rest.v2.UserContingentUsers.getUserContingentUsers", context, con) && isUsingRestDefaults() && getPathParamCount() >= 1) {
            Long userContingentId;
            try {
                userContingentId = Long.valueOf(getPathParam(0));
            }
            catch(NumberFormatException e) {
                Logger.logTrace("UrlParam '"+getPathParam(0)+"' is not a UserContingent Id but maybe a username");
                SecSignID metaSecSignId = getSecSignId(getPathParam(0), true, context, con);
                UserContingent uc = ucd.findContingent(metaSecSignId, con);
                if(uc != null) {
                    userContingentId = uc.getUserContingentId();
                }
                else {
                    // A named user without their own contingent has the contingent of their
                    // assignment listed in full, not filtered to that user.
                    UsrCntngntAssign assign = daoAssign.getAssignByUserId(metaSecSignId.getUserIdId(), con);
                    if(assign != null) {
                        userContingentId = assign.getUserContingentId();
                    }
                    else {
                       throw new SecResultException("No user contingent found to show users for", 2000010);
                    }
                }
            }
            // The contingent must belong to the caller's organisation, otherwise the request gets
            // a 403.
            if(!ucd.getById(userContingentId, con).getOrgId().equals(session.getSecSignId().getOrgId())) {
                throw new SecResultException("OrgId doesn't match", 403);
            }
            // The result is replaced by what getAssignmentsByContingent returns, which the
            // template renders.
            result = daoAssign.getAssignmentsByContingent(userContingentId, con);
        }
        else {
            UserContingent uc = ucd.findContingent(session.getSecSignId(), con);
            if(uc != null) {
                result = daoAssign.getAssignmentsByContingent(uc.getUserContingentId(), con);
            }
            else {
                throw new SecResultException("No user contingent found to show users for", 2000010);
            }
        }
    }

    @Override
    protected void doPost(RequestContext context, Connection con)
    throws SQLException
        , SecSignerException
        , SecResultException
    {

        // 1. check session
        if(session == null) {
            throw new IllegalArgumentException("Session is null.");
        }
        else if(session.getSecSignId() == null) {
            throw new IllegalArgumentException("LoggedIn SecSign ID in session is null.");
        }
        else if(session.getUserId() == null) {
            throw new IllegalArgumentException("UserId in session is null.");
        }
        else if(session.getUserId().getId() == null) {
            throw new IllegalArgumentException("UserIdId in session is null.");
        }

        SecSignID secsignId = session.getSecSignId();
        if(secsignId == null) {
            throw new IllegalArgumentException("SecSign ID null");
        }

        UserContingentDao ucd = new UserContingentDao(context, getIdentityProvider());
        UsrCntngntAssignDao daoAssign = new UsrCntngntAssignDao(context, getIdentityProvider());
            
        UserContingent uc = ucd.findContingent(secsignId, con);
        if(uc == null) {
            // Only a caller for whom findContingent returns a contingent may confirm; everyone
            // else gets a SecSignerException before the path is examined.
            throw new SecSignerException("only the manager of an user contingent can confirm a user invite");
        }
        else{
            // 2. confirm the invites of the users given in urlParam(1)
            if(getPathParamCount() >= 2 && getPathParam(0).equalsIgnoreCase("Confirm")) {
                String[] users = getPathParam(1).split(",");
                // assign carries only the new confirmed flag, while assignFilter selects the row.
                // The filter is reused: its contingent id stays fixed to the caller's contingent,
                // and its user id is overwritten for each name.
                UsrCntngntAssign assign = new UsrCntngntAssign();
                assign.setConfirmed(true);
                UsrCntngntAssign assignFilter = new UsrCntngntAssign();
                assignFilter.setUserContingentId(uc.getUserContingentId());

                for(String username : users) {
                    // 2.1 find secsignid for the user
                    SecSignID metaSecsignIdEntry = getSecSignId(username, true, context, con);
                    // 2.2 call updateAssignment

                    assignFilter.setUserIdID(metaSecsignIdEntry.getUserIdId());
                    try {
                        // Names are processed in order. If an update fails, the earlier names are
                        // already updated on this connection and the loop stops with a
                        // SecSignerException.
                        daoAssign.updateBo(assign, assignFilter, con);
                    }
                    catch (BoException e) {
                        Logger.logException(e);
                        throw new SecSignerException("Can't update contingent assignment for secsignid "+metaSecsignIdEntry.getUserName()+" and usercontingentId "+uc.getUserContingentId()+": "+e.getMessage());
                    }
                }
            }
        }
    }
    @Override
    protected void doDelete(RequestContext context, Connection con)
    throws SQLException
        , SecSignerException
        , SecResultException
    {
        // 1. check session
        if(session == null) {
            throw new IllegalArgumentException("Session is null.");
        }
        else if(session.getSecSignId() == null) {
            throw new IllegalArgumentException("LoggedIn SecSign ID in session is null.");
        }
        else if(session.getUserId() == null) {
            throw new IllegalArgumentException("UserId in session is null.");
        }
        else if(session.getUserId().getId() == null) {
            throw new IllegalArgumentException("UserIdId in session is null.");
        }
        if(session.getSecSignId() == null) {
            throw new IllegalArgumentException("SecSign ID null");
        }
        // Without REST defaults or a path parameter, the DELETE does nothing.
        if(isUsingRestDefaults() && getPathParamCount() >= 1) {
            UserContingentDao ucd = new UserContingentDao(context, getIdentityProvider());
            // check usercontingent rights on session user
            UserContingent uc = ucd.findContingent(session.getSecSignId(), con);
            if(uc == null) {
                throw new SecResultException("User '"+session.getUserDisplayName()
                                +"' got no user contingent to manage and is not allowed to delete someone from a contingent", 403);
            }

            // The first path parameter is a comma-separated list of names, for example u1,u2.
            String[] users = getPathParam(0).split(",");
            UsrCntngntAssignDao daoAssign = new UsrCntngntAssignDao(context, getIdentityProvider());
            UsrCntngntAssign uca = new UsrCntngntAssign();
            uca.setUserContingentId(uc.getUserContingentId());
            for(String username : users) {
                // 2.1 find secsignid for the user and delete assignment
                SecSignID secSignId = getSecSignId(username, true, context, con);
                // The caller cannot remove their own assignment. This is checked per name, so
                // names listed before the caller's own have already been deleted when it throws.
                if(secSignId.getUserIdId().equals(session.getSecSignId().getUserIdId())) {
                    throw new SecResultException("You can't remove yourself from the contingent because you are the admin.");
                }
                uca.setUserIdID(secSignId.getUserIdId());
                // Each delete must affect exactly one assignment row. A count of 0, as for a user
                // not assigned to this contingent, or more than 1 stops the loop with an error,
                // and earlier deletions stay in place on this connection.
                long result = daoAssign.delete(uca, con);
                if(result != 1) {
                    throw new SecResultException("Contingent delete count is "+result+" but should only be 1");
                }
            }
        }
    }
    @Override
    public TemplatePage createPage(RequestContext context, Connection con)
    {
        return new AdminDashboardPage(this, con);
    }

    @Override
    public StringBuilder createHtml()
    {
        // Renders the assignment result with the manage-user template.
        return renderTemplate(result, "user_contingent_manage_user", true);
    }
}
