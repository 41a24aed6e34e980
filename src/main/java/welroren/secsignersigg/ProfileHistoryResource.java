package welroren.secsignersigg;

import java.sql.Connection;
import java.util.Set;

import welroren.mobile.bo.SecSignID;

/**
 * Resource to get the Profile histories.
 *
 */
public class ProfileHistoryResource extends RestRequest {

    /**
     * {@inheritDoc}
     */
    @Override
    protected Set<Integer> allowedMethods() {
        return getOnlyMethods;
    }

    @Override
    protected void doGet(RequestContext context, Connection con) throws SecSignerException, SecResultException {
        SecSignID secSignID;
        // Only callers with the right may name another user through one URL parameter; everyone
        // else always gets their own session SecSign ID, even if a parameter is given.
        if (permissionChecker.hasPermission("welroren.secsignid.rest.v2.ProfileHistory.getProfileHistory", context, con) && getPathParamCount() == 1) {
            secSignID = resolveSecSignId(getPathParam(0), true, context, con);
        } else {
            secSignID = permissionChecker.getSessionSecSignId();
        }

        // check if the profile history should be filtered by a specific type
        Long profileChangeType = null;
        if (hasParameter("profileChangeType")) {
            // A non-numeric filter value makes Long.valueOf throw NumberFormatException; when it
            // is absent all change types are returned.
            profileChangeType = Long.valueOf(getFirstParamValue("profileChangeType"));
        }

        // get all changes for this userId and convert them to a user friendly format
        ProfileChangeManager profileMgr = new ProfileChangeManager(context, getIdentityProvider());
        result = ProfileChangeManager.formatChangesForDisplay(profileMgr.getProfileChanges(secSignID.getUserIdId(), profileChangeType, con));

        // add the respective username
        result.put("profilehistoryuser", secSignID.getUserName());
    }

    @Override
    public TemplatePage createPage(RequestContext context, Connection con) {
        return new AdminDashboardPage(this, con);
    }

    /**
     * POST is forbidden
     *
     * {@inheritDoc}
     */
    @Override
    protected void doPost(RequestContext context, Connection con) throws SecResultException {
        throw methodNotAllowed();
    }

    /**
     * DELETE is forbidden
     *
     * {@inheritDoc}
     */
    @Override
    protected void doDelete(RequestContext context, Connection con) throws SecResultException {
        throw methodNotAllowed();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StringBuilder createHtml() {
        return super.renderItem(result, "profile_history", true);
    }



}
