package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.BBSExportHstry;
import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.mobile.bo.TransRelHstry;
import welroren.user.bo.UserStatus;
import welroren.user.bo.UserStatusHistory;

/**
 * REST endpoint to list secsign id statistic entries
 */
public class SecSignIdStatisticResource extends AbstractRestHandler {

    // types of statistic requested
    private static final String[] statisticTypes =
            new String[]{"userstatus", "bbsexport", "transactions", "logins"};
    //methods from UserStatusHistory
    private static final String[] getterNames =
            new String[]{"getUserId", "getUserStatusType"};

    @Override
    protected String[] getInfoParamNames() {
        // The order of these names matters, because buildStatistics picks each statistic section
        // by its index in this array.
        return statisticTypes;
    }

    @Override
    protected void doGet(RequestContext ak, Connection ai) throws SQLException, SecSignerException, SecResultException {

        // Exactly one URL parameter is expected: the SecSign ID username whose statistics are
        // built.
        if (getPathParamCount() == 1) {

            String username = getPathParam(0);
            // create statistic
            result = buildStatistics(username, ak, ai);

        } else {
            throw wrongParameterCount();
        }
    }

    @Override
    protected void doPost(RequestContext ak, Connection ai) throws RestException {
        throw methodNotAllowed();
    }

    @Override
    protected void doDelete(RequestContext ak, Connection ai) throws RestException {
        throw methodNotAllowed();
    }

    /****
     * Helper function to find secsignid and build of statistics.
     *
     * @param username the SecSign ID to build the statistics for.
     * @param ak       service context
     * @param cn       connection
     * @return a map of SecSign ID statistic.
     * @throws RestException when an error occurs.
     */
    private final Map<String, Object> buildStatistics(String username, RequestContext ak, Connection cn)
            throws SQLException, SecResultException, SecSignerException {

        // The SecSign ID is looked up once, and every section below queries its history by the
        // user id taken from it.
        SecSignID id = getSecSignId(username, ak, cn);

        Map<String, Object> info = new HashMap<>();
        // This cache is shared by all sections, so a user that several rows refer to is resolved
        // only once per request.
        HashMap<Long, BusinessObject> cache = new HashMap<>();


        // add user status information
        if (useInfoParam(statisticTypes[0])) {
            // check FBP
            if (permissionChecker.hasPermission("welroren.secsignid.rest.v1.Statistic"
                    + ".getSecSignIdStatistic", ak, cn)) {

                UserStatusDao userStatusDao = new UserStatusDao(ak, getIdentityProvider());
                // The current status becomes the first row of the list, ahead of the history rows.
                UserStatus status = userStatusDao.getLastUserStatus(cn, id.getUserIdId());

                // get user status history
                UserStatusHistoryDao historyDao = new UserStatusHistoryDao(ak, getIdentityProvider());
                UserStatusHistory statusHistory = new UserStatusHistory();
                statusHistory.setUserIdId(id.getUserIdId());
                // History rows are ordered newest first, so the list runs from the current status
                // back to the oldest change.
                statusHistory.setOrderBy("statusChangeDate DESC");
                List<UserStatusHistory> statusHistories = historyDao.findByExample(statusHistory, cn);

                List<Map<String, Object>> userStatusList = new ArrayList<>();
                // add row for current user status.
                userStatusList.add(toMap(status, ak, cn, true, cache));
                // Each history row is copied into a UserStatus using only the listed getters, so
                // the same map conversion serves current and past statuses.
                for (UserStatusHistory hstry : statusHistories) {
                    //directly copy sub class values into super class
                    status = BaseDao.copyValues(hstry, new UserStatus());

                    //convert to map
                    Map<String, Object> stsdata = toMap(status, ak, cn, true, cache);
                    userStatusList.add(stsdata);
                }
                info.put("userstatuslist", userStatusList);

            } else if (hasInfoParam(statisticTypes[0])) {
                throw new RestException("User '" + permissionChecker.getUserName()
                        + "' is not allowed to get userstatus statistic of a SecSign ID.", 403);
            }
        }


        // add BBS export information
        if (useInfoParam(statisticTypes[1])) {
            // check FBP
            if (permissionChecker.hasPermission("welroren.secsignid.rest.v1.Statistic"
                    + ".getSecSignIdStatistic", ak, cn)) {

                // get BBS exports
                BbsExportHistDao bbsdao = new BbsExportHistDao(ak, getIdentityProvider());
                BBSExportHstry bbshistory = new BBSExportHstry();
                bbshistory.setUserIdId(id.getUserIdId());
                bbshistory.setOrderBy("dateCreated DESC");
                List<BBSExportHstry> bbshsrylst = bbsdao.findByExample(bbshistory, cn);
                List<Map<String, Object>> bBSexportList = new ArrayList<>();
                for (BBSExportHstry row : bbshsrylst) {
                    bBSexportList.add(toBbsExportMap(row, ak, cn, cache));
                }
                info.put("bbsexportlist", bBSexportList);
            } else if (hasInfoParam(statisticTypes[1])) {
                throw new RestException("User '" + permissionChecker.getUserName()
                        + "' is not allowed to get BBS export statistic of a SecSign ID.", 403);
            }
        }


        // add transaction information
        if (useInfoParam(statisticTypes[2])) {
            // check FBP
            if (permissionChecker.hasPermission("welroren.secsignid.rest.v1.Statistic"
                    + ".getTransactionStatistic", ak, cn)) {

                // get Transactions
                TransRelHstryBl transrelhstrdao = new TransRelHstryBl(ak, getIdentityProvider());
                TransRelHstry transhistory = new TransRelHstry();
                transhistory.setUserIdId(id.getUserIdId());
                transhistory.setOrderBy("dateCreated DESC");
                List<TransRelHstry> transrelhstrylst = transrelhstrdao.findByExample(transhistory, cn);
                List<Map<String, Object>> transactionList = new ArrayList<>();
                for (TransRelHstry row : transrelhstrylst) {
                    transactionList.add(toTransactionMap(row, ak, cn, cache));
                }
                info.put("transactions", transactionList);
            } else if (hasInfoParam("transaction")) {
                throw new RestException("User '" + permissionChecker.getUserName()
                        + "' is not allowed to get transaction statistic of a SecSign ID.", 403);
            }
        }


        // add login information
        if (useInfoParam(statisticTypes[3])) {
            // check FBP
            if (permissionChecker.hasPermission("welroren.secsignid.rest.v1.Statistic"
                    + ".getSecSignIdStatistic", ak, cn)) {

                // get user login statistics
                SecSignIdUseBL loginDao = new SecSignIdUseBL(ak, getIdentityProvider());

                //build login criteria
                SecSignIDUse criteria = new SecSignIDUse();
                //template with placeholder values, shared by every single criterion
                SecSignIDUse login = new SecSignIDUse();
                // These placeholder values form the template passed to setCriteria for every
                // criterion, so the criteria query compares only the fields set on each child.
                login.setId(1L);
                login.setSecSignIdId(1L);
                login.setSecSignIDUseTypeId(1L);
                login.setServiceType("");
                login.setServiceStatedAddr("");
                login.setBrowserIpAddr("");
                login.setBrowserUserAgent("");
                login.setDateCreated(new Date());
                login.setDeviceIndex(1L);

                // One child criterion is added per login use type and the children are combined
                // into one query; if there are no login use type ids, no child is added.
                for (int i = 0; i < SecSignIdUseTypeBL.loginUseTypeIds.length; i++) {
                    //build the single criterion and add to criteria.
                    SecSignIDUse singleCriterion = new SecSignIDUse();
                    // Uses are matched on the SecSign ID's own id (getId3), not on the user id
                    // that the other sections use.
                    singleCriterion.setSecSignIdId(id.getId());
                    singleCriterion.setSecSignIDUseTypeId(Long.valueOf(SecSignIdUseTypeBL.loginUseTypeIds[i]));
                    try {
                        singleCriterion.remove(login);
                        criteria.removeLink(singleCriterion);
                    } catch (BoException ex) {
                        Logger.logException(ex);
                        // The DatabaseException is rethrown as an SQLException to fit the method
                        // signature; only its message is carried over, not the cause.
                        throw new SQLException(ex.getMessage());
                    }
                }
                //sort order for query result
                criteria.setOrderBy("dateCreated DESC");

                // The trace below records how long the login query takes, in milliseconds.
                long startLoginMillis = System.currentTimeMillis();
                List<SecSignIDUse> loginsLst = loginDao.findByExample(criteria, cn);
                Logger.logTrace("Time to get login stats took " + (System.currentTimeMillis() - startLoginMillis) + "ms.");

                // build responses
                List<Map<String, Object>> loginlist = new ArrayList<>();
                // This device cache lives for one request. Its keys are
                // "<secSignIdId>-<deviceIndex>" or "SecSignID-<secSignIdId>".
                HashMap<String, MobileDevice> mblhshmp = new HashMap<>();
                for (SecSignIDUse singleLogin : loginsLst) {
                    loginlist.add(toLoginMap(singleLogin, ak, cn, mblhshmp));
                }
                info.put("loginlist", loginlist);

            } else if (hasInfoParam(statisticTypes[3])) {
                throw new RestException("User '" + permissionChecker.getUserName()
                        + "' is not allowed to get login statistic of a SecSign ID.", 403);
            }
        }

        return info;
    }

    /**
     * Helper method to convert TransRelHstry into a map
     *
     * @param bo    TransRelHstry BO.
     * @param ak    service context.
     * @param cn    open database connection.
     * @param cache cache for "already seen" objects
     * @return map with the transaction information based on the provided TransRelHstry
     */
    private final Map<String, Object> toTransactionMap(TransRelHstry bo, RequestContext ak, Connection cn, Map<Long, BusinessObject> cache) {
        Map<String, Object> info = new HashMap<>();

        info.put("tppname", bo.getTppName());
        info.put("resturlendpoint", bo.getRestUrl());
        info.put("datecreated", bo.getStartDate());
        info.put("releasedate", bo.getDateCreated());
        info.put("accepted", bo.getAccepted());

        Long[] ids = new Long[]{bo.getUserIdId(), bo.getPinUserIdId()};
        String[] keys = new String[]{"user", "apiuser"};
        // The ids and keys are paired by position, for example apiUserIdId goes under "apiuser".
        Map<String, Object> user = resolveUserIds(ids, keys, null, cache, ak, cn);
        info.putAll(user);

        return info;
    }

    /**
     * Helper method to convert BBSExportHstry into a map
     *
     * @param bo    BBSExportHstry BO.
     * @param ak    service context.
     * @param cn    open database connection.
     * @param cache cache for "already seen" objects
     * @return map with the export information based on the provided BBSExportHstry
     */
    protected Map<String, Object> toBbsExportMap(BBSExportHstry bo, RequestContext ak, Connection cn, Map<Long, BusinessObject> cache) {
        Map<String, Object> info = new HashMap<>();

        info.put("datecreated", bo.getStartDate());
        info.put("personid", bo.getPersonId());
        info.put("clientid", bo.getClientId());
        info.put("firstname", bo.getFirstName());
        info.put("lastname", bo.getLastName());
        info.put("email", bo.getEmailAddress());
        info.put("address1", bo.getAddress1());
        info.put("address2", bo.getAddress2());
        info.put("co", bo.getCo());
        info.put("city", bo.getCity());
        info.put("zip", bo.getZipCode());
        info.put("state", bo.getState());
        info.put("country", bo.getCountry());
        // status
        putStatus(bo.getBbsExportStatus(), info);

        info.put("errormsg", bo.getBbsExportError());
        info.put("firstletter", bo.getFirstLetter());

        // The three ids line up with the three keys by position, so both arrays must keep the same
        // order and length.
        Long[] ids = new Long[]{bo.getUserIdId(), bo.getExportedBy(), bo.getConfirmedBy()};
        String[] keys = new String[]{"user", "exportedby", "confirmedby"};
        Map<String, Object> user = resolveUserIds(ids, keys, null, cache, ak, cn);
        info.putAll(user);

        return info;
    }

    /**
     * Helper method to convert SecSignIDUse into a map
     *
     * @param bo          SecSignIDUse with login BO.
     * @param ak          service context.
     * @param cn          open database connection.
     * @param mobileCache cache for "already seen" mobile device
     * @return map with of login information based on the provided SecSignIDUse
     * @throws SQLException if a database error occurs.
     * @throws RestException if more than one matching mobile device is found.
     */
    private final Map<String, Object> toLoginMap(SecSignIDUse bo, RequestContext ak, Connection cn, Map<String, MobileDevice> mobileCache) throws SQLException, RestException {
        Map<String, Object> info = new HashMap<>();
        //first: get device
        Long SecSignIdId = bo.getSecSignIdId();
        Long mobileDeviceId = bo.getDeviceIndex();
        if (mobileDeviceId != null) {
            // For example, SecSign ID 42 with device index 3 gives the key "42-3".
            String dvcKey = SecSignIdId + "-" + mobileDeviceId;
            MobileDevice mblLoc = mobileCache.get(dvcKey);
            if (mblLoc == null) {
                MobileDeviceDao mblDao = new MobileDeviceDao(ak, getIdentityProvider());
                MobileDevice singleMbl = new MobileDevice();
                singleMbl.setSecSignIdId(SecSignIdId);
                singleMbl.setDeviceIndex(mobileDeviceId);
                //actual query
                List<MobileDevice> mblLst = mblDao.findByExample(singleMbl, cn);
                // An empty result adds no device data and is not cached, so the lookup repeats for
                // each such login. More than one match is answered with status 500.
                if (!mblLst.isEmpty()) {
                    if (mblLst.size() == 1) {
                        mblLoc = mblLst.get(0);
                        mobileCache.put(dvcKey, mblLoc);
                    } else {
                        throw new RestException("Found " + mblLst.size() + " instances of mobile device for tupel (secSignIdId=" + SecSignIdId + ", mobileDeviceIndex=" + mobileDeviceId + ").", 500);
                    }
                }
            }
            if (mblLoc != null) {
                info.putAll(toMap(mblLoc));
            }
        } else {
            //try to find mobile device (entry) by SecSignIdId only.
            String dvcKey = "SecSignID-" + SecSignIdId;
            MobileDevice mblLoc = mobileCache.get(dvcKey);
            if (mblLoc == null) {
                MobileDeviceDao mblDao = new MobileDeviceDao(ak, getIdentityProvider());
                MobileDevice singleMbl = new MobileDevice();
                singleMbl.setSecSignIdId(SecSignIdId);
                //actual query
                List<MobileDevice> mblLst = mblDao.findByExample(singleMbl, cn);
                if (mblLst.size() == 1) {
                    mblLoc = mblLst.get(0);
                    mobileCache.put(dvcKey, mblLoc); //put device in cache
                } else {
                    //no unique device found
                    MobileDevice pseudoMbl = new MobileDevice();
                    pseudoMbl.setId(-1L); //use pseudo id in order to have something in cache
                    mobileCache.put(dvcKey, pseudoMbl); //put pseudo device in cache
                }
            }

            // Device data is added only when overall auth fails is set and is not -1.
            if (mblLoc != null && mblLoc.getOverallAuthFails() != null && mblLoc.getOverallAuthFails() != -1) {
                info.putAll(toMap(mblLoc));
            }
        }

        // Use fields are added after the device fields, so when a key appears in both, the use
        // value wins.
        info.putAll(toMap(bo));

        return info;
    }

    @Override
    public StringBuilder createHtml() {
        // This resource renders no HTML template.
        return null;
    }

    @Override
    protected Set<Integer> allowedMethods() {
        return getOnlyMethods;
    }

    /**
     * Puts the export status under "status": true for a successful export, false for a failed one,
     * null while it is unknown.
     */
    private static void putStatus(Boolean status, Map<String, Object> info) {
        info.put("status", status);
    }
}
