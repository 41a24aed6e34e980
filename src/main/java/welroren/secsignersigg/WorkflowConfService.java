/*
 * Loads, defaults, stores and applies the workflow configuration of one organisation.
 * getConfigWithOverrides reads the single stored row for an org, or builds an unsaved default
 * through createDefaultConfig when there is none. It clears the signer view and sign flags when
 * the licence lacks SecSigner, then lays the stored settings over the record's own settings.
 * findConfig and syncSchedules both go through it, and updateConfig inserts a default row first
 * when none exists so its update always has a target. Static helpers answer same-signer questions
 * from a loaded config, and getPermissionFlags builds a licence-dependent flag string once and
 * keeps it in a static field shared by all callers.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.bo.OrgSchedule;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;

public class WorkflowConfService extends BaseDao<WorkflowConf> {
    /**
     * Public, non-final static defaults read by createDefaultConfig each time it runs, so
     * reassigning one changes every default config built afterwards. pollIntervalMillis becomes
     * the portfolio check interval, sessionTimeoutMillis is passed to setModifiedBy, and
     * defaultDelayCount becomes the portfolio lock duration.
     */
    public static Integer pollIntervalMillis = Integer.valueOf(15000);
    public static Integer sessionTimeoutMillis = Integer.valueOf(600000);
    public static Integer defaultDelayCount = Integer.valueOf(0);

    /**
     * retentionDays and reminderDays become the external download link life and the download link
     * reminder days of a default config. defaultLimitTwo and defaultLimitThree become its signer
     * group and limit indices. With their -1 values, the checks in syncSchedules that start a
     * schedule only on values above zero come out false.
     */
    public static Integer retentionDays = Integer.valueOf(365);
    public static Integer reminderDays = Integer.valueOf(30);
    public static Integer defaultLimitOne = Integer.valueOf(-1);
    public static Integer defaultLimitTwo = Integer.valueOf(-1);
    public static Integer defaultLimitThree = Integer.valueOf(-1);

    /**
     * Null until getPermissionFlags first runs; from then on it holds that call's result for the
     * life of the class.
     */
    private static String permissionFlags = null;

    /**
     * Static entry point that gets an instance through BlFactory and delegates to
     * getConfigWithOverrides, so the same null-orgId check and at-most-one-row rule apply.
     */
    public static WorkflowConf findConfig(Long orgId, Connection con) throws SecSignerException, SQLException {
        return BlFactory.getInstance(WorkflowConfService.class).getConfigWithOverrides(orgId, con);
    }

    /**
     * Builds the default permission flags once and caches them.
     */
    public static final String getPermissionFlags() {
        // Only the first call reads the licence; later calls return the cached string, so licence
        // changes after that point are not seen here.
        if(permissionFlags == null) {
            final DateUtil2 customerCaResolver = RequestContext.getInstance().getLicence();
            // Index 0 keeps its leading character, and each later index acts as a '0' or '1'
            // switch; setCharAt requires every index used below, up to 25, to lie inside this
            // template.
            StringBuilder flagsBuilder = new StringBuilder("B000000000000000000000000000000");
            flagsBuilder.setCharAt(1, '1');
            flagsBuilder.setCharAt(22, '1');
            flagsBuilder.setCharAt(19, '1');
            flagsBuilder.setCharAt(2, '1');
            flagsBuilder.setCharAt(24, '1');
            flagsBuilder.setCharAt(3, '1');
            flagsBuilder.setCharAt(4, '1');
            flagsBuilder.setCharAt(5, '1');
            flagsBuilder.setCharAt(21, '1');

            flagsBuilder.setCharAt(25, '0');

            // Each licence feature turns on its own indices on top of the fixed ones above; for
            // example, remote signature adds 8, 9, 17 and 18.
            if(customerCaResolver.isRemoteSignatureEnabled()) {
                flagsBuilder.setCharAt(18, '1');
                flagsBuilder.setCharAt(8, '1');
                flagsBuilder.setCharAt(9, '1');
                flagsBuilder.setCharAt(17, '1');
            }

            if(customerCaResolver.isSealingEnabled()) {
                flagsBuilder.setCharAt(20, '1');
            }

            if(customerCaResolver.isQualifiedSignatureEnabled()) {
                flagsBuilder.setCharAt(22, '1');
            }

            if(customerCaResolver.isCustomerSealEnabled())
                flagsBuilder.setCharAt(23, '1');

            permissionFlags = flagsBuilder.toString();
        }
        return permissionFlags;
    }

    public WorkflowConfService(RequestContext rc, DaoConfig secsignerSession) {
        super(rc, secsignerSession);
    }

    @Override
    protected WorkflowConf createBo() {
        return new WorkflowConf();
    }

    /**
     * Routes every save of this DAO through saveBoFlagged with false as its flag; updateConfig
     * relies on it to insert a default row.
     */
    @Override
    public void save(BusinessObject entity, Connection con) throws LengthLimitException, SecSignerException, SQLException {
        saveBoFlagged(entity, con, false);
    }

    /**
     * Counts rows matching a pattern that has only orgId set. More than one row throws, so the
     * method returns true only when exactly one row exists.
     */
    public boolean hasConfig(Long orgId, Connection con) throws SecSignerException, SQLException {
        if(orgId == null)
            throw new SecSignerException("Cannot check workflow configuration for an orgid because orgid is null!");

        WorkflowConf pattern = new WorkflowConf();
        pattern.setOrgId(orgId);
        long count = countBo(pattern, con);
        if(count > 1)
            throw new SecSignerException("Found " + count + " workflow configurations for org " +
                    "with ID '" + orgId + "'. Must be exactly 1!");
        return count > 0L;
    }

    /**
     * Writes the fields of pattern onto the org's row, creating a default row first if the org has
     * none.
     */
    public void updateConfig(WorkflowConf pattern, Long orgId, Connection con) throws SecSignerException, SQLException {

        if(orgId == null)
            throw new SecSignerException("Cannot update workflow configuration for an orgid because orgid is null!");

        // pattern may leave orgId unset, but if it carries one it must match; for example, orgId 5
        // with a pattern for org 7 throws.
        if(pattern.getOrgId() != null && !orgId.equals(pattern.getOrgId()))
            throw new SecSignerException("Cannot update workflow configuration for an orgid because given orgid is " +
                    "different than the org in the update pattern!");

        // The default row is persisted before the update so that updateBo finds a target; the
        // inserted values come from createDefaultConfig and are then overwritten by pattern.
        if(!hasConfig(orgId, con)) {
            WorkflowConf newConf = createDefaultConfig(orgId);
            try {
                save(newConf, con);
            }
            catch (BoException e) {
                throw new SecSignerException("Cannot insert default workflow config: " + e.getMessage(), e);
            }
        }

        // The key has only orgId set; hasConfig has just checked that at most one row can match
        // it.
        WorkflowConf workflowKey = new WorkflowConf();
        workflowKey.setOrgId(orgId);
        try {
            updateBo(pattern, workflowKey, con);
        }
        catch (BoException e) {
            throw new SecSignerException("Cannot update workflow config: " + e.getMessage(), e);
        }
    }

    /**
     * The returned object carries licence and settings adjustments that are not saved by this
     * method.
     */
    public WorkflowConf getConfigWithOverrides(Long orgId, Connection con) throws SecSignerException, SQLException {
        if(orgId == null)
            throw new SecSignerException("Cannot get workflow configuration for an orgid because orgid is null!");

        WorkflowConf pattern = new WorkflowConf();
        pattern.setOrgId(orgId);
        List<WorkflowConf> confs = findByExample(pattern, con);

        WorkflowConf conf;
        // With no stored row, a default is built in memory and not inserted, so hasConfig still
        // reports false afterwards.
        if(confs.isEmpty()) {
            conf = createDefaultConfig(orgId);
        }
        else {
            // More than one row for the org is rejected instead of picking one.
            if(confs.size() != 1) {
                throw new SecSignerException("Found " + confs.size() + " entries in database table WorkflowConf " +
                        "for orgid '" + orgId + "'. Must be exactly 1.");
            }
            conf = confs.get(0);
        }

        // Applied after loading, so even a stored row with these flags set comes back with them
        // false when the licence does not cover SecSigner.
        if(!context.getLicence().isSecSignerLicensed()){
            conf.setSignerCanView(false);
            conf.setSignerCanSign(false);
        }

        // Merge order matters: the record's own settings go in first and the stored settings from
        // WorkflowSettingsDao second, so a stored value wins on the same key. For example, default
        // "x"="false" and stored "x"="true" give "true", while keys present only in the defaults
        // are kept.
        final Map<String, String> defaultSettings = conf.getSettingsWithOverrides();
        final Map<String, String> settings = new WorkflowSettingsDao(context, session).getSettingsMap(orgId, con);
        final Map<String, String> overriddenDefaultSettings = new HashMap<>();
        overriddenDefaultSettings.putAll(defaultSettings);
        overriddenDefaultSettings.putAll(settings);
        conf.setSettings(overriddenDefaultSettings);

        return conf;
    }

    /**
     * Builds an unsaved config for orgId. It reads the current request's locale through
     * RequestContext.getInstance(), so it needs a request context to be present.
     */
    public static WorkflowConf createDefaultConfig(Long orgId) {
        WorkflowConf conf = new WorkflowConf();
        conf.setOrgId(orgId);

        // The end date is set to the moment the default is built.
        conf.setEndDate(new Date());
        conf.setPortfolioCheckInterval(pollIntervalMillis);
        conf.setModifiedBy(sessionTimeoutMillis);
        conf.setPortfolioLockDuration(defaultDelayCount);

        conf.setShowSignByMeButton(false);

        conf.setShowErrorCodes(true);

        conf.setShowDashboardSplitView(true);

        conf.setShowTemplatesInDashboard(true);
        conf.setShowWorkflowsInDashboard(false);

        conf.setShowAdhocWorkflowSplit(true);

        conf.setShowAgreeButton(false);

        conf.setShowExternalDocAccessMessage(false);

        conf.setShowPerProcuraSelection(false);

        conf.setSignersAreVisible(true);

        conf.setShowPdfOnlyButton(true);
        conf.setPdfOnly(false);

        conf.setAllowSecSignerSeal(false);
        conf.setShowCreateTsp(true);
        conf.setCreateTsp(false);

        conf.setUseOptGroups(true);

        conf.setAllowInitials(true);

        conf.setShowDownloadButton(true);

        conf.setShowExternalDownloadSignButton(true);

        conf.setShowSignerOrdered(true);
        conf.setSignerOrdered(true);

        conf.setAllowFieldCreation(true);

        conf.setAllowUser(false);
        conf.setAllowExternalUser(false);
        conf.setAllowUserGroups(true);
        conf.setAllowPlaceHolder(true);

        conf.setAllowSubstitutes(true);
        conf.setAllowDelegates(true);
        conf.setAllowClosures(true);

        conf.setForbidSameSigner(false);

        conf.setVerifyStepsInCheck(true);

        conf.setMustSetRejectMessage(false);
        conf.setMustSetInvalidMessage(false);

        conf.setMustSetWorkflowName(false);
        conf.setWorkflowNameUnique(false);

        conf.setMustSetPlaceholder(true);
        conf.setAllowWorkflowLifeSpan(false);
        conf.setAllowWorkflowAction(true);

        conf.setVisibleWorkflowAction(false);

        conf.setShowExternalSigner(false);
        conf.setShowInternalSigner(false);
        conf.setShowLocalSigner(false);
        conf.setVisibleWorkflowAction(false);

        // default user name = mail address on / off
        conf.setUsrNameIsMailAddr(false);
        // Mail adress on finish on / off
        conf.setMailAddressOnFinish(false);
        // inform workflow steps on finish
        conf.setInfrmWflStOnFinish(false);
        conf.setMaxReminderCount(Integer.valueOf(31));
        conf.setRemindIntervalHrs(Integer.valueOf(0));
        conf.setInformIntervalHrs(Integer.valueOf(0));
        conf.setMaxInformCount(Integer.valueOf(0));
        conf.setArchiveDocuments(false);
        conf.setArchiveSignatures(true);
        conf.setArchiveProtocol(true);
        conf.setArchiveVrfyReport(true);
        conf.setAllowSigMismatch(false);
        conf.setDelInArchiveAfter(false);
        conf.setWrkflowEditable(false);
        // WorkflowInvalidatable selected principle
        conf.setWrkflInvalidatable(Integer.valueOf(0));
        // WorkflowInvalidatable selected external
        conf.setWrkflInvalidbleExt(Integer.valueOf(0));
        conf.setFormReadOnly(Integer.valueOf(0));
        conf.setUseAutoSigPos(false);
        conf.setAutoSigPosDefault(false);
        conf.setAutoSigPosOnlyDocs(false);
        conf.setShowOthSigAnsOnSig(Integer.valueOf(0));
        conf.setConvertDocuments(Integer.valueOf(0));
        conf.setAllowTemplOverride(Integer.valueOf(0));
        conf.setAllowDelegates(false);
        conf.setAllowSignerDelegat(false);
        conf.setSignerAutoDelegate(false);
        conf.setAllowAccessSecSign(false);
        conf.setAllowCustSender(false);
        conf.setAllowSimNamesEid(false);
        conf.setAllowPartialFnEid(false);
        conf.setAllowPartialLnEid(false);
        conf.setEnableDocProc(false);

        conf.setSignerCanCancel(true);
        conf.setSignerCanDecline(true);
        conf.setSignerCanRemove(false);
        conf.setSignerCanReassign(false);
        conf.setSignerCanView(false);

        conf.setSignerCanEditFields(true);
        conf.setSignerCanAddFields(true);
        conf.setSignerCanRemoveFields(true);
        conf.setSignerCanSign(false);

        conf.setUseWorkflowNameAsFile(false);
        conf.setAllowSecSignerCert(false);
        conf.setShowExternalDownloadPortfolio(false);
        conf.setSendExternalDownloadLink(false);
        conf.setShowExternalRemoveSigRegButton(false);
        conf.setShowRemoveSigRegButton(false);
        conf.setSignerTimeout(Integer.valueOf(0));
        conf.setSignerMaxCount(Integer.valueOf(3));
        conf.setSignerOrderIndex(Integer.valueOf(0));
        conf.setSignerRoleIndex(Integer.valueOf(3));
        // These take the static -1 defaults unless they were reassigned; the values are later read
        // by syncSchedules for the finished and archived portfolio schedules.
        conf.setSignerGroupIndex(defaultLimitTwo);
        conf.setSignerLimitIndex(defaultLimitThree);
        conf.setAllowRemSigRegistration(false);
        conf.setSecSignerAllowed(false);
        conf.setMaxSizeMailAttach(Integer.valueOf(30));

        // language of the current request, English as fallback
        int langId = LanguageDao.getLanguageId(RequestContext.getInstance().getLocale().getLanguage());
        // An id of zero or below counts as not found, and the lookup is repeated for "en".
        if(langId <= 0)
            langId = LanguageDao.getLanguageId("en");

        // The same language id is stored in both the signature overlay index and count.
        Integer lang = Integer.valueOf(langId);
        conf.setSigOverlayIndex(lang);
        conf.setSigOverlayCount(lang);

        conf.setExternalDownloadLinkLife(retentionDays);
        conf.setDownloadLinkReminderDays(reminderDays);

        conf.setAllowRemSigRegistration(false);
        conf.setRemoteSigEnabled(false);
        conf.setAdvSigEnabled(false);

        // Stores the record's computed settings on the default itself, so callers that use the
        // default directly also see a populated settings map.
        conf.setSettings(conf.getSettingsWithOverrides());

        return conf;
    }

    /**
     * Loads the effective config and, for each of seven org schedules that exists, starts it when
     * its config values are positive and stops it otherwise. A schedule that getScheduleByProcess
     * does not return is skipped. The orgId is propagated through DefaultOrgSchedule at the end.
     */
    public void syncSchedules(Long orgId, Connection con) throws SecSignerException, SQLException {
        if(orgId == null)
            throw new SecSignerException("Cannot check whether schedules must be started or stopped. OrgId is null.");

        WorkflowConf conf = getConfigWithOverrides(orgId, con);
        OrgScheduleDao orgScheduleDao = new OrgScheduleDao(context, session);

        OrgSchedule remoteSignatureAccountDeletionSchedule = orgScheduleDao.getScheduleByProcess(
                new RemoteSignatureAccountDeletionTask().getName(), orgId, con);
        if(remoteSignatureAccountDeletionSchedule != null) {
            // Either the internal or the external inactivity value above zero starts the deletion
            // schedule; only both at zero or below stop it.
            if((conf.getDeleteRemoteSigProvInternalInactive() > 0 || conf.getDeleteRemoteSigProvExternalInactive() > 0))
                orgScheduleDao.startSchedule(remoteSignatureAccountDeletionSchedule.getId(), orgId, con);
            else
                orgScheduleDao.stopSchedule(remoteSignatureAccountDeletionSchedule.getId(), orgId, con);
        }

        OrgSchedule identificationExpirationWarningSchedule = orgScheduleDao.getScheduleByProcess(
                new IdentificationExpirationWarningTask().getName(), orgId, con);
        if(identificationExpirationWarningSchedule != null) {
            if(conf.getRemoteSigProvIdentExpirationWarning() > 0)
                orgScheduleDao.startSchedule(identificationExpirationWarningSchedule.getId(), orgId, con);
            else
                orgScheduleDao.stopSchedule(identificationExpirationWarningSchedule.getId(), orgId, con);
        }

        OrgSchedule certExpirationWarningSchedule = orgScheduleDao.getScheduleByProcess(
                new CertificateExpirationWarningTask().getName(), orgId, con);
        if(certExpirationWarningSchedule != null) {
            if(conf.getSecSignerCertExpirationWarning() > 0)
                orgScheduleDao.startSchedule(certExpirationWarningSchedule.getId(), orgId, con);
            else
                orgScheduleDao.stopSchedule(certExpirationWarningSchedule.getId(), orgId, con);
        }

        OrgSchedule cleanFinishedPortfoliosSchedule = orgScheduleDao.getScheduleByProcess(
                new DeleteFinishedPortfoliosSchedule().getName(), orgId, con);
        if(cleanFinishedPortfoliosSchedule != null) {
            // && binds tighter than ||, so either field that is non-null and positive starts the
            // schedule. For example, workflowActionOrder 0 with signerGroupIndex 30 starts it, and
            // with the default signerGroupIndex of -1 only workflowActionOrder can start it.
            if(conf.getWorkflowActionOrder() != null && conf.getWorkflowActionOrder() > 0 ||
                conf.getSignerGroupIndex() != null && conf.getSignerGroupIndex() > 0)
                orgScheduleDao.startSchedule(cleanFinishedPortfoliosSchedule.getId(), orgId, con);
            else
                orgScheduleDao.stopSchedule(cleanFinishedPortfoliosSchedule.getId(), orgId, con);
        }

        OrgSchedule cleanOldProcessArchiveScheduleDao = orgScheduleDao.getScheduleByProcess(
                new DeleteArchivedPortfoliosSchedule().getName(), orgId, con);
        if(cleanOldProcessArchiveScheduleDao != null) {
            // Only a positive signer limit index starts the archive cleanup; null or the default
            // -1 stops it.
            if(conf.getSignerLimitIndex() != null && conf.getSignerLimitIndex() > 0)
                orgScheduleDao.startSchedule(cleanOldProcessArchiveScheduleDao.getId(), orgId, con);
            else
                orgScheduleDao.stopSchedule(cleanOldProcessArchiveScheduleDao.getId(), orgId, con);
        }

        OrgSchedule sigPortalReminderSchedule = orgScheduleDao.getScheduleByProcess(
                new SignaturePortalReminderTask().getName(), orgId, con);
        if(sigPortalReminderSchedule != null) {
            // A positive signer timeout or a positive signer order index is enough to start the
            // reminder schedule.
            if((conf.getSignerTimeout() != null && conf.getSignerTimeout() > 0) ||
                    (conf.getSignerOrderIndex() != null && conf.getSignerOrderIndex() > 0))
                orgScheduleDao.startSchedule(sigPortalReminderSchedule.getId(), orgId, con);
            else
                orgScheduleDao.stopSchedule(sigPortalReminderSchedule.getId(), orgId, con);
        }

        OrgSchedule signatureImageSchedule = orgScheduleDao.getScheduleByProcess(
                new MissingSignatureImageReminderTask().getName(), orgId, con);
        if(signatureImageSchedule != null) {
            // All three settings must hold to start the schedule. For example, enabled true,
            // activation days 10 and reminder days 0 stops it.
            if(!conf.getBooleanSetting("fixed_signature_image_enabled")
                    || conf.getIntSetting("fixed_signature_images_activated_from_days") <= 0
                    || conf.getIntSetting("fixed_signature_images_activated_from_days_reminder") <= 0) {
                orgScheduleDao.stopSchedule(signatureImageSchedule.getId(), orgId, con);
            }
            else {
                orgScheduleDao.startSchedule(signatureImageSchedule.getId(), orgId, con);
            }
        }

        // Runs after all start and stop decisions, whether or not any schedule was found.
        DefaultOrgSchedule.propagateOrgId(orgId, context);

    }

    /**
     * A non-null value on the portfolio takes precedence; otherwise the config's allowCustSender
     * counts only when SoapUtils.isExactlyTrue accepts it. A null config or portfolio yields
     * false.
     */
    public static boolean isSameSignerViaPortfolio(WorkflowConf conf, WorkflPortfolio workflP) {
        if(conf == null || workflP == null)
            return false;

        if (workflP.getSealProtclAtEnd() != null) {
            return workflP.getSealProtclAtEnd();
        }
        return SoapUtils.isExactlyTrue(conf.getAllowCustSender());
    }

    /**
     * Follows the same precedence as isSameSignerViaPortfolio, using the portfolio's sealDocsAtEnd
     * and otherwise the config's allowSimNamesEid.
     */
    public static boolean isSameSignerRemoteViaPortfolio(WorkflowConf conf, WorkflPortfolio workflP) {
        if(conf == null || workflP == null)
            return false;

        if (workflP.getSealDocsAtEnd() != null) {
            return workflP.getSealDocsAtEnd();
        }
        return SoapUtils.isExactlyTrue(conf.getAllowSimNamesEid());
    }

    /**
     * Maps an action type to its forbidsamesigner setting key and returns that setting. conf is
     * dereferenced without a null check, and a SecSignerException from getBooleanSetting
     * propagates to the caller.
     */
    public static boolean isSameSignerForbidden(WorkflowConf conf, int actionType) throws SecSignerException {

        switch(actionType) {
            case 1:
                return conf.getBooleanSetting("forbidsamesigner_viewcheck");
            case 2:
                return conf.getBooleanSetting("forbidsamesigner_simplesig");
            case 3:
                return conf.getBooleanSetting("forbidsamesigner_advsig");
            case 4:
                return conf.getBooleanSetting("forbidsamesigner_qualsig");
            case 5:
                return conf.getBooleanSetting("forbidsamesigner_seal");
            case 8:
                return conf.getBooleanSetting("forbidsamesigner_remote_advsig");
            case 9:
                return conf.getBooleanSetting("forbidsamesigner_remote_qualsig");
            case 17:
                return conf.getBooleanSetting("forbidsamesigner_remote_seal");
            case 21:
                return conf.getBooleanSetting("forbidsamesigner_secsigner");
            case 24:
                return conf.getBooleanSetting("forbidsamesigner_initials");
            // Types without a case, such as 6 or 7, are logged at trace level and treated as not
            // forbidden.
            default:
                Logger.logTrace("Unknown workflow action type " + actionType);
                return false;
        }
    }

    /**
     * Turns a failed setting read into false, so one unreadable option does not stop
     * anyOptionEnabled.
     */
    private static boolean isOptionEnabled(WorkflowConf conf, String option) {
        try {
            return conf.getBooleanSetting(option);
        }
        catch (SecSignerException e) {
            return false;
        }
    }

    /**
     * Returns true at the first key of WorkflowSettingsDao.forbidSameSignerLimits whose setting is
     * enabled. Settings that fail to read count as disabled, and an empty key set gives false.
     */
    public static boolean anyOptionEnabled(WorkflowConf conf) {
        for(String option : WorkflowSettingsDao.forbidSameSignerLimits.keySet())
            if(isOptionEnabled(conf, option)) return true;

        return false;
    }
}
