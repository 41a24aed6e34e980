/*
 * Reads and writes the one user configuration record per organisation and keeps two static
 * per-organisation caches of feature flags in step with it. The two static flag lookups fill their
 * cache on a miss by opening their own connection and calling findConfig. loadConfig and
 * updateConfig also write the caches whenever they see stored or updated flag values. An
 * organisation with no record is answered by a default configuration built in memory, and
 * updateConfig inserts that default first so the update has a row to change. updateSchedules reads
 * the configuration and starts or stops each per-organisation schedule depending on whether its
 * matching period is positive.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.bo.OrgSchedule;
import welroren.user.bo.UserConfig;

public class UserConfigDao extends BaseDao<UserConfig> {

    /**
     * Static, so one cache serves every instance and thread of this DAO; it is built with a
     * function that returns FALSE for any key, and it is filled from findConfig, loadConfig and
     * updateConfig.
     */
    private static OrgIdCache<Boolean> userContingentCache = new AbsentFunctionCache<>( p -> Boolean.FALSE );
    /**
     * Same kind of shared cache for the profile change history flag, written at the same points as
     * the user contingent cache.
     */
    private static OrgIdCache<Boolean> profileHistoryCache = new AbsentFunctionCache<>( p -> Boolean.FALSE );

    /**
     * Get setting if user contingent feature is enabled
     */
    public static boolean isEnableUserContngnt(Long orgId) throws SecSignerException {
        // Only a cache miss touches the database; after that the cached value is returned until
        // loadConfig or updateConfig overwrite it.
        if ( !userContingentCache.containsOrgId(orgId) ) {
            // Declared outside the try so the catch and finally blocks can reach it; it is still
            // null there if openConnection itself failed.
            Connection conn = null;
            DbOperations dbOps = RequestContext.getInstance().getDbOperations();
            try {
                conn = dbOps.openConnection();
                // Autocommit is switched off so the read runs in one transaction that is committed
                // after the cache is filled, or handed to handleError on failure.
                conn.setAutoCommit(false);

                // When the organisation has no row, findConfig returns the unsaved default, so the
                // value cached below is the FALSE set by createDefaultConfig; when a row exists,
                // loadConfig has already cached it and the put repeats it.
                final UserConfig userConfig =  new UserConfigDao(RequestContext.getInstance(), null)
                        .findConfig(orgId, conn);

                userContingentCache.put(orgId, userConfig.getEnableUserContngnt());

                conn.commit();
            } catch (Exception ex) {
                // Any failure, including the SecSignerException loadConfig throws for a null orgId
                // or for duplicate rows, is logged, passed to handleError with the connection, and
                // rethrown as a SecSignerException that carries only the message.
                Logger.logError("Rollback getting user contig due to: " + ex.getMessage());
                Logger.logException(ex);
                try {
                    dbOps.handleError(conn, ex);
                } catch (SQLException ex2) {
                    Logger.logException(ex2);
                    Logger.logError("Rollback getting user config failed due to: " + ex2.getMessage());
                }
                throw new SecSignerException("Can't get user config: " + ex.getMessage());
            } finally {
                try {
                    // Runs on success and on failure; an error while closing is only logged, so it
                    // neither hides the result nor replaces the SecSignerException already thrown.
                    dbOps.closeConnection(conn);
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        }
        return userContingentCache.get(orgId);
    }

    /**
     * Get setting if profile change history feature is enabled
     */
    public static boolean isEnblPrflChngHstry(Long orgId) throws SecSignerException {
        // Same cache-miss path, transaction and error handling as isEnableUserContngnt, but for
        // the profile change history flag and its own cache.
        if ( !profileHistoryCache.containsOrgId(orgId) ) {
            Connection conn = null;
            DbOperations dbOps = RequestContext.getInstance().getDbOperations();
            try {
                conn = dbOps.openConnection();
                conn.setAutoCommit(false);

                final UserConfig userConfig =  new UserConfigDao(RequestContext.getInstance(), null)
                        .findConfig(orgId, conn);

                profileHistoryCache.put(orgId, userConfig.getEnblPrflChngHstry());

                conn.commit();
            } catch (Exception ex) {
                Logger.logError("Rollback getting user contig due to: " + ex.getMessage());
                Logger.logException(ex);
                try {
                    dbOps.handleError(conn, ex);
                } catch (SQLException ex2) {
                    Logger.logException(ex2);
                    Logger.logError("Rollback getting user config failed due to: " + ex2.getMessage());
                }
                throw new SecSignerException("Can't get user config: " + ex.getMessage());
            } finally {
                try {
                    dbOps.closeConnection(conn);
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        }
        return profileHistoryCache.get(orgId);
    }
    
    /**
     * Builds an unsaved configuration; the -1 given to the three inactivity periods means
     * updateSchedules stops their schedules, since only values above 0 start one, and the two
     * history-deletion periods are left null, which also stops theirs.
     */
    public static UserConfig createDefaultConfig(Long orgId){
    	final UserConfig userConfig = new UserConfig();
        userConfig.setOrgId(orgId);

        userConfig.setLockAfterInactive(-1);
        userConfig.setDelProfileAftrIna(-1);
        userConfig.setDelExtUserAftrIna(-1);
        userConfig.setInactiveByLogin(Boolean.FALSE);
        userConfig.setCheckNullLastLogin(Boolean.FALSE);
        userConfig.setInactiveByBBS(Boolean.FALSE);
        userConfig.setInactiveByNoDevice(Boolean.FALSE);
        userConfig.setInitUserStatus(0);
        userConfig.setInitSecSignStatus(1);
        userConfig.setSendCreatAdminMail(Boolean.TRUE);
        userConfig.setSendCreatedMail(Boolean.TRUE);
        userConfig.setOneMobDevicePerUsr(Boolean.FALSE);
        userConfig.setBlockOnMobDevices(Boolean.FALSE);
        userConfig.setActivateRestoratn(Boolean.FALSE);
        userConfig.setRstrMailSendSettId(1L);
        userConfig.setRstrCodeTranChanId(1L);
        userConfig.setTrustDvcNeedForLgn(Boolean.FALSE);
        userConfig.setShowClearerErrors(Boolean.FALSE);
        userConfig.setAlwOnbrdWithtAuth(Boolean.FALSE);
        userConfig.setFakePwLoginActive(Boolean.TRUE);
        userConfig.setAuthSessionTimeout(300);
        userConfig.setAuthSessionDispose(1800);
        userConfig.setAuthSessThreaSleep(60);
        userConfig.setAuthSessCanclDelay(300);
        
        userConfig.setSecSignIdFreezeSec(300);
        userConfig.setSecSignIdDelTypeId(2L);
        userConfig.setDelBlckSecSMobDevs(Boolean.FALSE);
        userConfig.setDelBlckSecSFidoCrd(Boolean.FALSE);
        userConfig.setDelBlckSecSSmartCd(Boolean.FALSE);
        userConfig.setDelBlckSecSProfile(Boolean.FALSE);
        userConfig.setDelBlckSecSHistory(Boolean.FALSE);
        userConfig.setDelBlckSecSRemSigA(Boolean.FALSE);
        userConfig.setDelBlckSecSWrkflow(Boolean.FALSE);
        userConfig.setDelBlckSecSSoftkey(Boolean.FALSE);
        userConfig.setDelBlckSecSCerts(Boolean.FALSE);
        userConfig.setDelBlckSecSPlugReg(Boolean.FALSE);
        userConfig.setDelBlckSecSDisRest(Boolean.FALSE);
        userConfig.setDelBlckSecSRemUsGr(Boolean.FALSE);
        userConfig.setDelBlckSecSDelPass(Boolean.FALSE);
        userConfig.setDelBlckSecSResTOTP(Boolean.FALSE);

        // Both cached feature flags default to FALSE, so an organisation without a row reads the
        // same as one that has the features switched off.
        userConfig.setEnableUserContngnt(Boolean.FALSE);
        userConfig.setEnblPrflChngHstry(Boolean.FALSE);

        return userConfig;
    }

    public UserConfigDao(RequestContext ctx, DaoConfig controllerThread){
        super(ctx, controllerThread);
    }

    @Override
    protected UserConfig createBo() {
        return new UserConfig();
    }

    @Override
    public void insert(BusinessObject bo, Connection conn) throws SecSignerException, LengthLimitException, SQLException {
        // Inserts go through saveBoFlagged with its flag set to false instead of the base class
        // insert.
        saveBoFlagged(bo, conn, false);
    }

    /**
     * Never returns null: with createDefault set, an organisation without a row gets an unsaved
     * default from createDefaultConfig.
     */
    public UserConfig findConfig(Long orgId, Connection conn) throws SecSignerException, SQLException {
    	return loadConfig(orgId, true, conn);
    }

    /**
     * Query-by-example on orgId alone; a null orgId or more than one matching row throws, no row
     * gives the default or null depending on createDefault, and only a found row refreshes the two
     * caches.
     */
    public UserConfig loadConfig(Long orgId, boolean createDefault, Connection conn) throws SecSignerException, SQLException{
        if(orgId == null){
            throw new SecSignerException("Cannot get user config. OrgID is null.");
        }
        UserConfig userConfig = new UserConfig();
        userConfig.setOrgId(orgId);
        // The pattern carries only orgId, so the query selects every configuration row of this
        // organisation.
        final List list = findByExample(userConfig, conn);
        if(list.isEmpty()){
        	if (createDefault){
        		return createDefaultConfig(orgId);
        	}else{
        		return null;
        	}
		}
        if(list.size() > 1){
            throw new SecSignerException(
                String.format(
                    "Found %s entries in UserConfig for orgid '%s'. Must be exactly 1!",
                    list.size(),
                    orgId
                )
            );
        }

        // Refreshing the caches here means later flag lookups for this organisation see the stored
        // values without their own query.
        userContingentCache.put(orgId, ((UserConfig) list.get(0)).getEnableUserContngnt());
        profileHistoryCache.put(orgId, ((UserConfig) list.get(0)).getEnblPrflChngHstry());

        return (UserConfig) list.get(0);
    }

    /**
     * Counts instead of loading: 0 rows gives false, 1 gives true, and more than 1 throws, so a
     * duplicate is reported here as well as in loadConfig.
     */
    public boolean hasConfig(Long orgId, Connection conn) throws SecSignerException, SQLException{
        if(orgId == null){
            throw new SecSignerException("Cannot check user configuration for an orgid because orgid is null!");
        }
        UserConfig userConfig = new UserConfig();
        userConfig.setOrgId(orgId);
        long count = countBo(userConfig, conn);
        if(count > 1){
            throw new SecSignerException(
                String.format(
                    "Found %s user configurations for org with ID '%s'. Must be exactly 1!",
                    count,
                    orgId
                )
            );
        }
        return count > 0;
    }

    /**
     * The given config is an update pattern: its orgId may be null, in which case the argument
     * decides, or must equal the argument, so orgId 5 with a pattern for org 7 throws; nothing is
     * committed here, the caller's connection decides.
     */
    public void updateConfig(UserConfig userConfig, Long orgId, Connection conn) throws SecSignerException, SQLException{
        if(orgId == null){
            throw new SecSignerException("Cannot update user configuration for an orgid because orgid is null!");
        }
        if(userConfig.getOrgId() != null && !orgId.equals(userConfig.getOrgId())){
            throw new SecSignerException("Cannot update user configuration for an orgid because given orgid is different than the org in the update pattern!");
        }

        // A missing row is created from the defaults first, so the update below has a row to
        // change and any field the pattern leaves out keeps its default value.
        if(!hasConfig(orgId, conn)){
            UserConfig newConfig = createDefaultConfig(orgId);
            try{
                insert(newConfig, conn);
            }catch(BoException e){
                throw new SecSignerException("Cannot insert default user config: " + e.getMessage(), e);
            }
        }

        // The filter holds only orgId, so the update is aimed at this organisation's row.
        UserConfig filter = new UserConfig();
        filter.setOrgId(orgId);
        try{
            // The count returned by updateBo is not checked; a BoException is rethrown as
            // SecSignerException with the cause attached.
            updateBo(userConfig, filter, conn);
        }catch(BoException e){
            throw new SecSignerException("Cannot update user config: " + e.getMessage(), e);
        }

        // Caches take the values from the update pattern; a flag left null in the pattern keeps
        // its stored value, so its cache entry is left as it is.
        if (userConfig.getEnableUserContngnt() != null) {
            userContingentCache.put(orgId, userConfig.getEnableUserContngnt());
        }
        if (userConfig.getEnblPrflChngHstry() != null) {
            profileHistoryCache.put(orgId, userConfig.getEnblPrflChngHstry());
        }
    }


    /**
     * For each of five process schedules, looks the schedule up by process name and starts it when
     * its configured period is above 0, otherwise stops it; a schedule that does not exist for the
     * organisation is skipped, and at the end the orgId and context are passed to
     * DefaultOrgSchedule.propagateOrgId.
     */
    public void updateSchedules(Long orgId, Connection conn) throws SecSignerException, SQLException{
        if(orgId == null){
            throw new SecSignerException("Cannot check whether schedules must be started or stopped. OrgId is null.");
        }

        // findConfig gives the default configuration when no row exists, and with those defaults
        // all five schedules are stopped.
        UserConfig config = findConfig(orgId, conn);

        //1. delete profiles
        OrgScheduleDao schedDao = new OrgScheduleDao(context, session);
        // The process name is taken from a fresh instance of the task class, so the lookup matches
        // whatever name that class reports.
        OrgSchedule deleteProfiles = schedDao.getScheduleByProcess(new DeleteInactiveSecSignIdSchedule().getName(), orgId, conn);
        if(deleteProfiles != null){
            // A null, zero or negative period stops the schedule; for example delProfileAftrIna 30
            // starts it, and the default -1 stops it.
            if(config.getDelProfileAftrIna() != null && config.getDelProfileAftrIna() > 0){
                schedDao.startSchedule(deleteProfiles.getId(), orgId, conn);
            }else{
                schedDao.stopSchedule(deleteProfiles.getId(), orgId, conn);
            }
        }

        //2. delete external users
        OrgSchedule deleteExtUser = schedDao.getScheduleByProcess(new DeleteExternalUsersSchedule().getName(), orgId, conn);
        if(deleteExtUser != null){
            if(config.getDelExtUserAftrIna() != null && config.getDelExtUserAftrIna() > 0){
                schedDao.startSchedule(deleteExtUser.getId(), orgId, conn);
            }else{
                schedDao.stopSchedule(deleteExtUser.getId(), orgId, conn);
            }
        }

        //3. lock inactive profiles
        OrgSchedule accountLock = schedDao.getScheduleByProcess(new InactiveSecSignIdLockTask().getName(), orgId, conn);
        if(accountLock != null){
            if(config.getLockAfterInactive() != null && config.getLockAfterInactive() > 0){
                schedDao.startSchedule(accountLock.getId(), orgId, conn);
            }else{
                schedDao.stopSchedule(accountLock.getId(), orgId, conn);
            }
        }

        //4. usage history deletion
        OrgSchedule usageTask = schedDao.getScheduleByProcess(new SecSignIdUsageHistoryDeletionTask().getName(), orgId, conn);
        if(usageTask != null){
            if(config.getDltUsageHistOlder() != null && config.getDltUsageHistOlder() > 0){
                schedDao.startSchedule(usageTask.getId(), orgId, conn);
            }else{
                schedDao.stopSchedule(usageTask.getId(), orgId, conn);
            }
        }

        //5. transaction history deletion
        OrgSchedule transTask = schedDao.getScheduleByProcess(new TransactionHistoryDeletionTask().getName(), orgId, conn);
        if(transTask != null){
            if(config.getDltTransHistOlder() != null && config.getDltTransHistOlder() > 0){
                schedDao.startSchedule(transTask.getId(), orgId, conn);
            }else{
                schedDao.stopSchedule(transTask.getId(), orgId, conn);
            }
        }

        DefaultOrgSchedule.propagateOrgId(orgId, context);
    }
}
