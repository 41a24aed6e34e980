package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.IdentVerifyHstry;
import welroren.secpki.bo.RemSigHstryConf;
import welroren.user.bo.IdProfile;

/**
 * Data access for identity verification history records.
 */
public class IdentVerifyHstryDao extends BaseDao<IdentVerifyHstry> {

    public IdentVerifyHstryDao(RequestContext requestContext, DaoConfig applicationServerThread) {
        super(requestContext, applicationServerThread);
    }

    @Override
    protected IdentVerifyHstry createBo() {
        return new IdentVerifyHstry();
    }

    /**
     * Builds an unsaved history record for an organisation. The org's RemSigHstryConf decides
     * which user details are copied in, and no user details are added when userIdId is null.
     */
    public IdentVerifyHstry buildHistory(final Long orgId, final Long userIdId, Connection
            connection) throws SecSignerException, SQLException {
        // findByOrgId is expected to return a configuration. Its result is used without a null
        // check further down.
        RemSigHstryConf conf = new RemSigHstryConfManager(context, session).findByOrgId(orgId, connection);
        IdentVerifyHstry hstry = createBo();
        // log user name
        if ((userIdId != null) && conf.getLogUserName()) {
            SecSignID secSignID = new SecSignIdBL(context, session).getSecSignIdForUserIdId(userIdId, connection);
            // store the user name if available
            if (secSignID != null) {
                hstry.setUserName(secSignID.getUserName());
            }
        }
        // log orgId
        hstry.setOrgId(orgId);
        // log value of userIdId
        hstry.setUserIdId(userIdId);
        // fetch user profile
        IdProfile userProfile = null;
        if (userIdId != null) {
            IdProfileDao idProfileDao = new IdProfileDao(context, session);
            try {
                userProfile = idProfileDao.getById(userIdId, connection);
            } catch (SQLException e) {
                Logger.logException(e);
                // The SQLException is logged and then rethrown wrapped in a SecSignerException,
                // keeping the original as the cause.
                throw new SecSignerException("Error while fetching idprofile for userIdId " + userIdId + " Reason: " + e.getLocalizedMessage(), e);
            }
        }
        // log user data if requested
        if (userProfile != null) {
            // The profile values are stored in the setters called below: first name goes into
            // FirstName, last name into LastName, department into Department and email
            // address into EmailAddr.
            if (conf.getLogUserFirstName()) {
                hstry.setFirstName(userProfile.getFirstName());
            }
            if (conf.getLogUserLastName()) {
                hstry.setLastName(userProfile.getLastName());
            }
            if (conf.getLogUserDepartment()) {
                hstry.setDepartment(userProfile.getDepartment());
            }
            if (conf.getLogUserEmailAddr()) {
                hstry.setEmailAddress(userProfile.getEmailAddress());
            }
        }
        return hstry;
    }

    /**
     * Returns the default codes, keyed by ID.
     */
    public static Map<Long, String> getDefaultCodes() {
        Map<Long, String> codes = new HashMap<Long, String>();
        codes.put(1L, "82010000");
        return codes;
    }

}
