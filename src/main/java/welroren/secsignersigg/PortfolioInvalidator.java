package welroren.secsignersigg;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WPfApprEntries;
import welroren.workflow.bo.WRejHistEntries;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflApproval;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfApproval;
import welroren.workflow.bo.WorkflPfMetaData;
import welroren.workflow.bo.WorkflPfRefuse;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflRevsnDoc;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowHistory;

/**
 * Invalidates and rejects workflow documents and portfolios.
 * Performs the invalidation of a single document and invalidation of entire
 * portfolios.
 */
@ServiceComponent
public class PortfolioInvalidator implements PortfolioSigningFlow {

    @InjectDependency
    private RequestContext services;
    @InjectDependency
    private Connection connection;
    @InjectDependency
    private ServerSession signer;
    @InjectDependency
    private WorkflowConfProvider configProvider;

    /**
     * Invalidates the given portfolio, or requests approval for the
     * invalidation if one is needed, when the request asks for an
     * invalidation. Rejects the portfolio otherwise.
     */
    @Override
    public void sendToSigner(WorkflPortfolio portfolio,
            WorkflPfStep step) throws SecSignerException, SQLException,
            SecResultException {
        Map<String, Object> params = services.getService(SignerRequestContext.class).getSettings();
        if (params.containsKey("invalidated")) { // Workflow portfolio was invalidated
            if (isSignable(portfolio)) {
                Logger.logInfo(
                        "Approval needed for invalidation"
                        + " of portfolio " + portfolio.getId());
                requestInvalidationApproval(portfolio, params, step);
            } else {
                Logger.logInfo("Invalidating portfolio "
                        + step.getPortfolioId() + " at portfolio step "
                        + step.getId());
                invalidatePortfolioDirectly(portfolio, step);
            }
        } else { // Workflow portfolio was rejected.
            Logger.logInfo("Rejecting portfolio " + step.getPortfolioId()
                    + " at portfolio step " + step.getId());
            forwardStep(portfolio, step, true);
        }
    }

    /**
     * Invalidates the documents of given portfolio without approval.
     * Depending on the workflow settings the portfolio is terminated
     * or refused after that.
     *
     * @param portfolio Workflow portfolio with documents that may be invalidated.
     * @param step Workflow portfolio step that invalidates the given portfolio.
     * @throws SQLException Failed to invalidate given portfolio in database.
     * @throws SecSignerException Cannot find needed parameter to invalidate
     * given portfolio.
     * @throws SecResultException Cannot invalidate given portfolio.
     * @throws NullPointerException Given workflow portfolio or step is null.
     */
    public void invalidatePortfolioDirectly(@NotNull WorkflPortfolio portfolio,
            @NotNull WorkflPfStep step)
            throws SecSignerException, SQLException, SecResultException {
        Objects.requireNonNull(portfolio, "Given workflow portfolio must not be null.");
        Objects.requireNonNull(step, "Given workflow portfolio step must not be null.");
        Map<String, Object> params = services.getService(SignerRequestContext.class).getSettings();
        validateInvalidation(portfolio, params, step);
        invalidateDocuments(portfolio, params, step);
    }

    private void invalidateDocuments(@NotNull WorkflPortfolio portfolio,
            @NotNull Map<String, Object> params, @NotNull WorkflPfStep step)
            throws SecSignerException, SQLException, SecResultException {
        Objects.requireNonNull(portfolio, "Given workflow portfolio must not be null.");
        Objects.requireNonNull(params, "Given request data map must not be null.");
        Objects.requireNonNull(step,
            "Given workflow portfolio step must not be null.");
        WorkflowHistory history;
        if (params.containsKey("invalidatedocids")
                && !CollectionUtils.isEmpty(MapHelper.getLongList(params, "invalidatedocids"))) {
            String reason = MapHelper.getString(params, "invalidatereasonfromsigner");
            List<Map<String, Object>> metadata = MapHelper.getMapList(params, "metadata");
            services.getMetaDataService().storeMetaData(metadata, portfolio.getId());
            /** Start invalidation process */
            final Date today = new Date();
            final WorkflowProtocolBuilder goodFellow =
                    services.getService(PortfolioInitializer.class)
                        .initialize(portfolio, today);
            invalidateDocumentList(portfolio, params, step,
                goodFellow, metadata, reason, today);
            goodFellow.resetCaches();
            /** 
             * Terminate portfolio after invalidation, if configured.
             */
            if (isRejectable(portfolio)) {
                history = invalidateAndTerminate(portfolio, params, step, reason);
            } else if (isCompletable(portfolio)) {
                history = invalidateAndRefuse(portfolio, params, step);
            } else {
                WorkflowTask invalidatedPortfolio = new WorkflowIdListTask(portfolio, reason,
                    MapHelper.getLongList(params, "invalidatedocids"));
                invalidatedPortfolio.setLabel(
                    ServerSession.isExternalSession(signer)
                    ? PortfolioDownloads.describeSigner(
                        ((ExternalSession) signer).getSigner(), services, connection)
                    : PortfolioDownloads.describeUser(
                        getSignerId(), services, connection));
                history = services.getHistoryService()
                    .recordHistory(portfolio, step, invalidatedPortfolio);
                Logger.logInfo("Invalidation of documents complete."
                    + " Invalidation did not terminate portfolio.");
            }
            insertInvalidationEntries(params, history);
        } else {
            throw new SecResultException(
                "Cannot invalidate documents. No document ID was provided.", 400);
        }
    }

    private void insertInvalidationEntries(@NotNull Map<String, Object> params,
            WorkflowHistory history)
            throws SecSignerException {
        Objects.requireNonNull(params, "Given request data map must not be null.");
        if (history == null) {
            Logger.logError("Cannot insert invalidation entries"
                + " into history. No workflow history entry found.");
            return;
        }
        List<WRejHistEntries> invalidationData = new ArrayList<>();
        WRejHistEntries invalidationMessage = new WRejHistEntries();
        invalidationMessage.setName("invalidatereasonfromsigner");
        invalidationMessage.setValue(
            MapHelper.getString(params, "invalidatereasonfromsigner"));
        invalidationData.add(invalidationMessage);
        WRejHistEntries invalidationDocIds = new WRejHistEntries();
        invalidationDocIds.setName("invalidatedocids");
        invalidationDocIds.setValue(MapHelper.getString(params, "invalidatedocids"));
        invalidationData.add(invalidationDocIds);
        WRejHistEntriesDao entriesDao = new WRejHistEntriesDao(services, null);
        entriesDao.insertEntries(invalidationData, history.getId(), connection);
    }

    private void requestInvalidationApproval(@NotNull WorkflPortfolio portfolio,
            @NotNull Map<String, Object> params,
            WorkflPfStep step)
            throws SecResultException, SecSignerException, SQLException {
        Objects.requireNonNull(portfolio, "Given workflow portfolio must not be null.");
        Objects.requireNonNull(params, "Given request data map must not be null.");
        WorkflowConf conf = configProvider.getWorkflowConf(signer.getOrgId());
        validateInvalidation(portfolio, params, step);
        /** Invalidation needs approval */
        WorkflPfApproval approval = new WorkflPfApproval();
        approval.setPortfolioId(portfolio.getId());
        approval.setWorkflPfStepId(step.getId());
        approval.setWorkflApprTypeId(Long.valueOf(4L));
        ApprovalDao approvalDao = new ApprovalDao(services, null);
        try {
            approvalDao.insertApproval(approval, connection);
        } catch (SecSignerException ex) {
            throw new SecResultException(
                    "Cannot insert workflow approval for invalidation request.", ex);
        }
        saveApprovalEntries(params, approval);
        new WorkflowMailer(conf, signer).informStarterAboutApproval(
                portfolio, approval, services, connection);
        WorkflowTask pendingApproval = WorkflowTask.create(portfolio, 47);
        services.getPortfolioService().transitionPortfolio(portfolio, step.getId(), pendingApproval);
        services.getHistoryService().recordHistory(portfolio, step, pendingApproval);
    }

    private void saveApprovalEntries(@NotNull Map<String, Object> params,
            WorkflApproval approval)
            throws SecSignerException {
        Objects.requireNonNull(params, "Given request data map must not be null.");
        WPfApprEntriesDao entriesDao = new WPfApprEntriesDao(services, null);
        List<WPfApprEntries> result = new ArrayList<>();
        List<Map<String, Object>> metadata = MapHelper.getMapList(params, "metadata");
        if (!CollectionUtils.isEmpty(metadata)) {
            WPfApprEntries metaDataEntry = new WPfApprEntries();
            metaDataEntry.setName("metadata");
            metaDataEntry.setValue(Json.toJson(metadata));
            result.add(metaDataEntry);
        }
        String msg = MapHelper.getString(params, "invalidatereasonfromsigner");
        WPfApprEntries invalidationMsg = new WPfApprEntries();
        invalidationMsg.setName("invalidatereasonfromsigner");
        invalidationMsg.setValue(msg == null ? "" : msg);
        result.add(invalidationMsg);
        List<Long> docIds = MapHelper.getLongList(params, "invalidatedocids");
        WPfApprEntries idList = new WPfApprEntries();
        idList.setName("invalidatedocids");
        idList.setValue(Json.toJson(docIds));
        result.add(idList);
        entriesDao.insertEntries(result, approval.getId(), connection);
    }

    private void deleteApprovalEntries(@NotNull WorkflPortfolio portfolio)
            throws SecSignerException, SQLException {
        Objects.requireNonNull(portfolio, "Given workflow portfolio must not be null.");
        WPfApprEntriesDao entriesDao = new WPfApprEntriesDao(services, null);
        ApprovalDao approvalDao = new ApprovalDao(services, null);
        WorkflPfApproval approval = approvalDao
                .findLatestByPortfolio(portfolio.getId(), connection);
        if (approval != null) {
            Logger.logInfo("Deleting all stored entries for approval with ID "
                    + "'" + approval.getId() + "'.");
            entriesDao.deleteByApprovalId(approval.getId(), connection);
        } else {
            Logger.logError("Couldn't delete stored entries"
                    + " for approval linked to portfolio with ID "
                    + "'" + portfolio.getId() + "'. No approval found.");
        }
    }

    private Map<String, Object> getApprovalData(@NotNull WorkflPortfolio portfolio)
            throws SecSignerException, SQLException, SecResultException {
        Objects.requireNonNull(portfolio, "Given workflow portfolio must not be null.");
        WPfApprEntriesDao entriesDao = new WPfApprEntriesDao(services, null);
        ApprovalDao approvalDao = new ApprovalDao(services, null);
        WorkflPfApproval approval = approvalDao
                .findLatestByPortfolio(portfolio.getId(), connection);
        if (approval == null) {
            throw new SecResultException("Cannot get approval data for invalidation"
                    + " request. No approval found.");
        }
        Logger.logInfo("Retrieving all stored entries for approval with ID "
                + "'" + approval.getId() + "'.");
        Map<String, String> entries = entriesDao.findMapByApprovalId(approval.getId(), connection);
        Map<String, Object> result = new HashMap<>();
        result.put("invalidatereasonfromsigner", MapHelper
                .getTyped(entries, "invalidatereasonfromsigner", String.class));
        result.put("invalidatedocids", MapHelper
                .getTypedList(entries, "invalidatedocids", Long.class));

        // metadata
        final List<WorkflPfMetaData> metaData = new WorkflPfMetaDataDao(services, null).findByPortfolioWithTypes(
          portfolio.getId(), signer.getOrgId(), true, connection);
        final List<Map<String, Object>> meta = new ArrayList<>();

        if (!metaData.isEmpty()) {
          for (final WorkflPfMetaData md : metaData) {
            meta.add(WorkflowPortfolioBase.getPortfolioMetaDataMap(md));
          }
        }
        result.put("metadata", meta);

        return result;
    }

    /**
     * Collects approval and invalidation information of
     * the workflow portfolio and whether an invalidation ends the workflow.
     *
     * @param portfolio Workflow portfolio to find information about
     * invalidation and approval for.
     * @return Map with invalidation and approval information if
     * available or an empty map otherwise.
     * @throws NullPointerException given workflow portfolio is null.
     */
    @Override
    public Map<String, Object> getPortfolioSignerInfo(@NotNull WorkflPortfolio portfolio) {
        Objects.requireNonNull(portfolio, "Given workflow portfolio must not be null.");
        try {
            Map<String, Object> result = new HashMap<>();
            result.put("approval", getApprovalEntries(portfolio));
            result.put("invalidated", getInvalidationEntries(portfolio));
            result.put("terminateworkflow", String.valueOf(isRejectable(portfolio)));
            return result;
        } catch (SQLException | SecSignerException | SecResultException e) {
            Logger.logInfo("Invalidation details for the portfolio with ID "
                            + "'" + portfolio.getId() + "' not found: " + e);
        }
        return Collections.emptyMap();
    }

    private Map<String, Object> getApprovalEntries(@NotNull WorkflPortfolio portfolio)
            throws SecSignerException, SQLException {
        Objects.requireNonNull(portfolio, "Given workflow portfolio must not be null.");
        WPfApprEntriesDao entriesDao = new WPfApprEntriesDao(services, null);
        ApprovalDao approvalDao = new ApprovalDao(services, null);
        WorkflPfApproval approval = approvalDao
                .findLatestByPortfolio(portfolio.getId(), connection);
        Map<String, Object> entries = new HashMap<>();
        if (approval != null) {
            entries.putAll(entriesDao.findMapByApprovalId(approval.getId(), connection));
        }
        return entries;
    }

    private List<Map<String, Object>> getInvalidationHistory(@NotNull WorkflPortfolio portfolio)
            throws SecSignerException, SQLException {
        Objects.requireNonNull(portfolio, "Given workflow portfolio must not be null.");
        WorkflowHistoryService historyService = new WorkflowHistoryService(services, null);
        WRejHistEntriesDao historyEntriesDao = new WRejHistEntriesDao(services, null);
        List<WorkflowHistory> histories = historyService
                .findHistoriesByPortfolioId(portfolio.getId(), connection);
        List<Map<String, Object>> invalidationHistory = new ArrayList<>();
        for (WorkflowHistory history : histories) {
            Map<String, Object> historyEntry = historyEntriesDao.findMapByWorkflowHistoryId(history.getId(), connection);
            historyEntry.put("datecreated", history.getDateCreated());
            String userName = history.getUserName() != null && !history.getUserName().isEmpty() ? history.getUserName() : history.getEmailAddress();
            if (history.getFirstName() != null && history.getLastName() != null) {
                userName = history.getFirstName() + " " + history.getLastName();
            }
            historyEntry.put("user", userName);
            invalidationHistory.add(historyEntry);
        }
        return invalidationHistory;
    }

    private Map<String, Object> getInvalidationEntries(@NotNull WorkflPortfolio portfolio)
            throws SecSignerException, SQLException, SecResultException {
        Objects.requireNonNull(portfolio, "Given workflow portfolio must not be null.");
        List<Map<String, Object>> invalidationHistories = getInvalidationHistory(portfolio);
        Map<String, Object> result = new HashMap<>();
        OrgTheme theme = services.getOrgTheme(getWorkflowId());
        String langId = getLanguageId();
        for (Map<String, Object> rejection : invalidationHistories) {
            String docIdString = MapHelper.getString(rejection, "invalidatedocids");
            List<Long> invalidatedDocIds = docIdString == null ? Collections.emptyList() :
                    Arrays.stream(docIdString.substring(1, docIdString.length() - 1).split(","))
                    .map(String::trim).map(Long::valueOf).collect(Collectors.toList());
            Map<String, Object> invalidations = new HashMap<>();
            String reason = MapHelper.getString(rejection, "invalidatereasonfromsigner");
            String userName = MapHelper.getString(rejection, "user");
            String dateCreated = MapHelper.getString(rejection, "datecreated");
            invalidations.put("invalidatereasonfromsigner", reason == null || reason.isEmpty()
                            ? theme.translate("82020059", langId)
                            : reason);
            invalidations.put("user", userName == null || userName.isEmpty()
                            ? theme.translate("81100040", langId)
                            : userName);
            invalidations.put("datecreated", dateCreated == null || dateCreated.isEmpty()
                            ? theme.translate("81100041", langId)
                            : dateCreated);
            for (Long docId : invalidatedDocIds) {
                result.put(String.valueOf(docId), invalidations);
            }
        }
        return result;
    }

    /**
     * Collects the refusal information of the workflow portfolio.
     *
     * @param portfolio Workflow portfolio to find information about refusal for.
     * @return Information about the refusal of given portfolio if available
     * or an empty map otherwise.
     * @throws NullPointerException given workflow portfolio is null.
     */
    @Override
    public Map<String, Object> getPortfolioStepInfo(@NotNull WorkflPortfolio portfolio) {
        Objects.requireNonNull(portfolio, "Given workflow portfolio must not be null.");
        if (portfolio.getCreatedBy() == null
            && portfolio.getPortfolioState() != 45
            && portfolio.getPortfolioState() != 46) {
            return Collections.emptyMap();
        }
        boolean onDuplicate =
            portfolio.getPortfolioState() == 45
            || portfolio.getPortfolioState() == 46;
        try {
            WorkflPfRefuseDao refuseDao = new WorkflPfRefuseDao(services, null);
            WorkflPfRefuse refuseVO = refuseDao
                .getByPortfolioId(portfolio.getId(), onDuplicate, connection);
            Map<String, Object> result = WorkflowPortfolioBase
                .toMap(refuseVO);
            if (result.containsKey("reason") && result.get("reason") != null) {
                result.put("reason", StringUtil.escapeHtml(result.get("reason").toString()));
            }
            result.put("resubmissionid", onDuplicate ? null : portfolio.getCreatedBy());
            return result;
        } catch (SQLException e) {
            Logger.logInfo("Refusal details for "
                + "the portfolio with ID '" + portfolio.getId() + "' not found: " + e);
        }
        return Collections.emptyMap();
    }

    private boolean allDocumentsListed(@NotNull WorkflPortfolio portfolio,
            @NotNull Map<String, Object> params)
            throws SecSignerException, SQLException {
        Objects.requireNonNull(portfolio, "Given workflow portfolio must not be null.");
        Objects.requireNonNull(params, "Given request data map must not be null.");
        List<Long> invalidationDocs = MapHelper.getLongList(params, "invalidatedocids");
        WorkflDocumentDao docDao = new WorkflDocumentDao(services, null);
        final List<WorkflDocument> allDocs =
            docDao.findByPortfolio(portfolio.getId(), false, connection);
        for (WorkflDocument document : allDocs) {
            if (Boolean.FALSE.equals(document.isEnabled())
                && !invalidationDocs.contains(document.getId())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks whether the invalidation of given portfolio
     * needs approval.
     *
     * @param portfolio Workflow portfolio to check
     * @return True if the invalidation of given workflow portfolio
     * needs approval and false otherwise.
     */
    @Override
    public boolean isSignable(WorkflPortfolio portfolio)
            throws SecSignerException, SQLException, SecResultException {
        final Map<String, Object> params = services.getService(SignerRequestContext.class).getSettings();
        WorkflowConf conf = configProvider.getWorkflowConf(signer.getOrgId());
        if (conf.getBooleanSetting("invalidateNeedsApproval")) {
            return true;
        } else if (portfolio == null) {
            Logger.logInfo("Cannot check if invalidation needs approval."
                + " Portfolio is null.");
            return false;
        } else {
            String invalidateAll = new WorkflowSettingsDao(services, null)
                .getSettingValue("invalidateAllDocuments", signer.getOrgId(), connection);
            if (invalidateAll != null
                && invalidateAll.equals(WorkflowSettingsDao.WorkflowAction2.ASK_FOR_APPROVAL.getValue())) {
                return allDocumentsListed(portfolio, params);
            }
        }
        return false;
    }

    /**
     * Checks whether the invalidation of given portfolio
     * ends its workflow.
     *
     * @param portfolio Workflow portfolio to check.
     * @return True if the invalidation ends the workflow of given portfolio
     * and false otherwise.
     */
    @Override
    public boolean isRejectable(WorkflPortfolio portfolio)
            throws SecSignerException, SQLException, SecResultException {
        final Map<String, Object> params = services.getService(SignerRequestContext.class).getSettings();
        WorkflowConf conf = configProvider.getWorkflowConf(signer.getOrgId());
        if (conf.getBooleanSetting("invalidateEndsWorkflow")) {
            return true;
        } else if (portfolio == null) {
            Logger.logInfo("Cannot check if invalidation ends workflow."
                + " Portfolio is null.");
            return false;
        } else {
            String invalidateAll = new WorkflowSettingsDao(services, null)
                .getSettingValue("invalidateAllDocuments", signer.getOrgId(), connection);
            if (invalidateAll != null
                && invalidateAll.equals(WorkflowSettingsDao.WorkflowAction2.CANCEL_WORKFLOW.getValue())) {
                return allDocumentsListed(portfolio, params);
            }
        }
        return false;
    }

    /**
     * Checks whether the invalidation of given portfolio
     * refuses the portfolio.
     *
     * @param portfolio Workflow portfolio to check.
     * @return True if given workflow portfolio will be refused
     * on invalidation and false otherwise.
     * @throws NullPointerException Given workflow portfolio is null.
     */
    @Override
    public boolean isCompletable(@NotNull WorkflPortfolio portfolio)
            throws SecSignerException, SQLException, SecResultException {
        Objects.requireNonNull(portfolio, "Given workflow portfolio must not be null.");
        final Map<String, Object> params =
                services.getService(SignerRequestContext.class).getSettings();
        String invalidateAll = new WorkflowSettingsDao(services, null)
            .getSettingValue("invalidateAllDocuments", signer.getOrgId(), connection);
        if (invalidateAll != null
            && invalidateAll.equals(WorkflowSettingsDao.WorkflowAction2.INFORM_MANAGER.getValue())) {
            return allDocumentsListed(portfolio, params);
        }
        return false;
    }

    /**
     * Grants the pending invalidation request of given portfolio: the stored
     * approval data is loaded and deleted, then the requested documents are
     * invalidated.
     *
     * @param portfolio The workflow portfolio with the invalidation request.
     * @param step The workflow portfolio step handling the request.
     * @throws NullPointerException Given workflow portfolio or step is null.
     */
    @Override
    public void revokeStep(@NotNull WorkflPortfolio portfolio,
            @NotNull WorkflPfStep step)
            throws SecResultException, SecSignerException, SQLException {
        Objects.requireNonNull(portfolio, "Given workflow portfolio must not be null.");
        Objects.requireNonNull(step, "Given workflow portfolio step must not be null.");
        validateApprovalStep(portfolio, step);
        WorkflowTask revokeApproval = WorkflowTask.create(portfolio, 48);
        services.getPortfolioService().transitionPortfolio(portfolio, step.getId(), revokeApproval);
        Map<String, Object> params = getApprovalData(portfolio);
        deleteApprovalEntries(portfolio);
        invalidateDocuments(portfolio, params, step);
    }

    /**
     * Closes the pending invalidation request of given portfolio without
     * invalidating: the stored approval data is deleted, the step is recorded
     * in the history and a notification is sent.
     *
     * @param portfolio The workflow portfolio with the invalidation request.
     * @param step The workflow portfolio step handling the request.
     * @throws NullPointerException Given workflow portfolio or step is null.
     */
    @Override
    public void reopenStep(@NotNull WorkflPortfolio portfolio,
            @NotNull WorkflPfStep step)
            throws SecResultException, SecSignerException, SQLException {
        Objects.requireNonNull(portfolio, "Given workflow portfolio must not be null.");
        Objects.requireNonNull(step, "Given workflow portfolio step must not be null.");
        services.getService(SignerRequestContext.class).getSettings();
        validateApprovalStep(portfolio, step);
        WorkflowTask reopenApproval = WorkflowTask.create(portfolio, 49);
        services.getPortfolioService().transitionPortfolio(portfolio, step.getId(), reopenApproval);
        deleteApprovalEntries(portfolio);
        services.getHistoryService().recordHistory(portfolio, step, reopenApproval);
        final WorkflowMailer mailer = new WorkflowMailer(configProvider.getWorkflowConf(signer.getOrgId()), signer);
        for (WflPfStepSigner stepSigner : new WorkflowPfStepSignerDao(services, null).findByStep(step.getId(), connection)) {
            mailer.informSigner(stepSigner, portfolio, services, connection);
        }
    }

    /**
     * Does not show documents that were invalidated previously,
     * i.e. return only non-invalidated documents.
     *
     * @param items Documents to filter.
     * @return Documents without already invalidated.
     */
    @Override
    public List<? extends DocumentTemplate> filterItems(List<? extends DocumentTemplate> items) {
        if (CollectionUtils.isEmpty(items)) {
            return items;
        }
        return items.stream().filter(item -> Boolean.FALSE
            .equals(item.isEnabled())).collect(Collectors.toList());
    }

    /**
     * Tells whether the workflow setting
     * 'invalidateDownloadNoteInZipArchives' is switched on or not.
     *
     * @return true, if the setting is switched on and false otherwise.
     */
    @Override
    public boolean isSigningEnabled() {
        try {
            WorkflowConf conf = configProvider.getWorkflowConf(signer.getOrgId());
            return conf.getBooleanSetting("invalidateDownloadNoteInZipArchives");
        } catch (SecSignerException ex) {
            Logger.logInfo("Setting for invalidation note not found: " + ex);
        }
        return false;
    }

    /**
     * Collects all existing invalidation notes for the
     * documents marked as invalidated in the given list.
     *
     * @param invalidated Documents to find invalidation notes for.
     * @return List of invalidation notes for the invalidated documents.
     * @throws SecSignerException Cannot find revision document.
     * @throws SQLException Cannot retrieve invalidation notes from data base.
     * @throws SecResultException Cannot read the workflow configuration.
     */
    @NotNull
    public List<WorkflRevsnDoc> getRevisionDocuments(
            List<? extends DocumentTemplate> invalidated)
            throws SecSignerException, SQLException, SecResultException {
        WorkflowConf conf = configProvider.getWorkflowConf(signer.getOrgId());
        if (invalidated == null || invalidated.isEmpty() || !isSigningEnabled()
                || conf.getBooleanSetting("invalidateEntryInPdf")) {
            return Collections.emptyList();
        }
        // Invalidation notes should be included in zip archives
        List<DocumentTemplate> invalidatedDocs = invalidated.stream()
            .filter(item -> Boolean.TRUE.equals(item.isEnabled()))
            .collect(Collectors.toList());
        if (invalidatedDocs.isEmpty()) {
            return Collections.emptyList();
        }
        RevsnDocDao revisionDao = new RevsnDocDao(services, null);
        List<WorkflRevsnDoc> revisionNotes = new ArrayList<>();
        for (DocumentTemplate docTemplate : invalidatedDocs) {
            WorkflRevsnDoc revisionNote = revisionDao
                    .findInvalidationNote(docTemplate.getId(), connection);
            if (revisionNote != null) {
                revisionNotes.add(revisionNote);
            }
        }
        return revisionNotes;
    }

    /**
     * Collects the invalidation notes of the documents that were marked
     * as invalidated in given list.
     *
     * @param items List of the given portfolio documents to find items for.
     * @return Invalidation notes of the invalidated documents.
     * @throws SecSignerException Cannot find revision document for items.
     * @throws SQLException Cannot retrieve revision document from data base.
     * @throws SecResultException Cannot read the workflow configuration.
     */
    @NotNull
    @Override
    public List<DocumentTemplate> resolveItems(
            List<? extends DocumentTemplate> items)
            throws SecSignerException, SQLException, SecResultException {
        List<WorkflRevsnDoc> revisionDocuments = getRevisionDocuments(items);
        return new ArrayList<>(revisionDocuments);
    }

    private WorkflowHistory invalidateAndTerminate(@NotNull WorkflPortfolio portfolio,
            @NotNull Map<String, Object> params, WorkflPfStep step, String reason)
            throws SecSignerException, SQLException, SecResultException {
        Objects.requireNonNull(portfolio, "Given workflow portfolio must not be null.");
        Objects.requireNonNull(params, "Given request data map must not be null.");
        WorkflowTask invalidatedPortfolio = new WorkflowIdListTask(portfolio, reason,
            MapHelper.getLongList(params, "invalidatedocids"));
        invalidatedPortfolio.setLabel(
            ServerSession.isExternalSession(signer)
            ? PortfolioDownloads.describeSigner(((ExternalSession) signer).getSigner(), services, connection)
            : PortfolioDownloads.describeUser(getSignerId(), services, connection));
        return services.getPortfolioService().recordHistory(portfolio, step, invalidatedPortfolio);
    }

    /**
     * Refuses the given portfolio, if the current user is allowed to.
     *
     * @param portfolio Workflow portfolio to refuse.
     * @param step Workflow portfolio step that refuses the portfolio.
     * @throws SecResultException The refusal is not allowed or the refusal
     * data is incomplete.
     * @throws SecSignerException Cannot find needed parameter to refuse workflow.
     * @throws SQLException Cannot find needed parameter to refuse workflow in DB.
     */
    @Override
    public void refuseWorkflow(@NotNull WorkflPortfolio portfolio,
            @NotNull WorkflPfStep step)
            throws SQLException, SecResultException, SecSignerException {
        Objects.requireNonNull(portfolio, "Given workflow portfolio must not be null.");
        Objects.requireNonNull(step, "Given workflow portfolio step must not be null.");
        WorkflowConf conf = configProvider.getWorkflowConf(signer.getOrgId());
        Map<String, Object> params = services.getService(SignerRequestContext.class).getSettings();
        boolean allowedToLogin = false;
        boolean allowedToSign = conf.getShowRemoveSigRegButton();
        boolean declinable = conf.getBooleanSetting("workflow_declinable");
        boolean declinableExtUser = conf.getBooleanSetting("workflow_declinable_ext_user");
        boolean internalSession = !ServerSession.isExternalSession(signer);
        if (allowedToSign && (internalSession ? declinable : declinableExtUser)) {
            allowedToLogin = true;
        }
        if (signer.isLoggedIn()
            && services.getAccessChecker().hasDataAccess(portfolio, null,
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.refuseWorkflow",
                true, false)) {
            allowedToLogin = true;
        }
        if (!allowedToLogin) {
            throw new SecResultException("Refusal of portfolio with ID '"
                    + portfolio.getId() + "' is not allowed.", 403);
        }
        refusePortfolio(portfolio, params, step);
    }

    private WorkflowHistory refusePortfolio(@NotNull WorkflPortfolio portfolio,
            @NotNull Map<String, Object> params,
            @NotNull WorkflPfStep step)
            throws SQLException, SecResultException, SecSignerException {
        Objects.requireNonNull(portfolio, "Given workflow portfolio must not be null.");
        Objects.requireNonNull(step, "Given workflow portfolio step must not be null.");
        WorkflowConf conf = configProvider.getWorkflowConf(signer.getOrgId());
        if (WorkflPfStatusDao.isFinished(portfolio.getPortfolioState())) {
            throw new SecResultException("The portfolio with ID '"
                + portfolio.getId() + "' is already finished, canceled or deleted.", 403);
        }
        WorkflowTask rejectedPortfolio = WorkflowTask.create(portfolio, 45);
        services.getPortfolioService().transitionPortfolio(portfolio, portfolio.getWorkflPfStepId(), rejectedPortfolio);
        Logger.logWarning("The portfolio with ID '" + portfolio.getId() + "' was marked as refused.");
        WorkflowHistory history = services.getHistoryService()
            .recordHistory(portfolio, step, rejectedPortfolio);
        new WorkflowMailer(conf, signer)
            .informManagersAboutRefusal(portfolio, services, connection);
        /** Insert refusal entries into DB */
        insertRefusalInfo(portfolio, params);
        return history;
    }

    /**
     * Collects details about the refusal of given portfolio.
     *
     * @param portfolio portfolio to collect refusal details for.
     * @param isApproval Whether the refusal is looked up by the refused
     * portfolio or by the portfolio created for resubmission.
     * @return Refusal details of given portfolio.
     * @throws SecSignerException Cannot find refusal details in database.
     * @throws SQLException Cannot retrieve refusal details from database.
     * @throws NullPointerException Given portfolio is null.
     */
    @NotNull
    @Override
    public Map<String, Object> getSigningState(@NotNull WorkflPortfolio portfolio,
            boolean isApproval)
            throws SecSignerException, SQLException {
        Objects.requireNonNull(portfolio, "Given portfolio must not be null.");
        Map<String, Object> state = new HashMap<>();
        WorkflPfRefuseDao refuseDao = new WorkflPfRefuseDao(services, null);
        final WorkflPfRefuse refusal = isApproval
            ? refuseDao.getLatestByOldPortfolioId(portfolio.getId(), connection)
            : refuseDao.getLatestByNewPortfolioId(portfolio.getId(), connection);
        Long refdocId = isApproval ? refusal.getOldDocumentId()
            : refusal.getNewDocumentId();
        WorkflDocumentDao docDao = new WorkflDocumentDao(services, null);
        WorkflDocument refDoc = docDao
            .findDocument(refdocId, false, connection);
        String docname = refDoc == null ? "unknown" : refDoc.getDocumentName();
        state.put("refdocid", refdocId);
        state.put("refdocname", StringUtil.stripUnsafeChars(docname));
        state.put("refpage", refusal.getPage());
        state.put("refreason", StringUtil.escapeHtml(refusal.getReason()));
        state.put("refexchangedoc", refusal.getChangeDocument());
        return state;
    }

    /**
     * Resets the change-document flag in the refusal record attached to the
     * portfolio, if the flag is set for the given document.
     *
     * @param portfolio The portfolio to resubmit after refusal.
     * @param docId The ID of the document to compare with the refusal record.
     * @throws NullPointerException The portfolio is null.
     * @throws SQLException Reading the refusal record failed.
     * @throws SecSignerException Updating the refusal record failed.
     */
    @Override
    public void updateOwner(@NotNull WorkflPortfolio portfolio, @NotNull Long docId) throws SQLException, SecSignerException {
        Objects.requireNonNull(portfolio, "Given portfolio must not be null.");
        if (portfolio.getCreatedBy() != null) {
            WorkflPfRefuseDao refuseDao = new WorkflPfRefuseDao(services, null);
            final WorkflPfRefuse refuseVO = refuseDao.getByPortfolioId(portfolio.getId(), false, connection);
            if (Boolean.TRUE.equals(refuseVO.getChangeDocument())
                && docId.equals(refuseVO.getNewDocumentId())) {
                try {
                    refuseVO.setChangeDocument(Boolean.FALSE);
                    refuseDao.updateRefuseById(refuseVO, refuseVO.getId(), connection);
                } catch (BoException | SecSignerException e) {
                    throw new SecSignerException("Error while updating refuse information: ", e);
                }
            }
        }
    }

    /**
     * Puts the portfolio whose ID is passed into resubmission state and
     * updates the portfolio status message with the given comment.
     *
     * @param portfolio The portfolio to resubmit after refusal.
     * @param comment The comment to add to the portfolio's status message.
     * @throws SecResultException Invalid portfolio step ID.
     * @throws SecSignerException Unexpected database error occurred.
     * @throws SQLException Registering the portfolio for resubmission failed.
     * @throws NullPointerException The portfolio is null.
     */
    @Override
    public void addComment(@NotNull WorkflPortfolio portfolio, String comment)
        throws SecResultException, SQLException, SecSignerException {
        Objects.requireNonNull(portfolio, "Given portfolio must not be null.");
        final Long stepId = portfolio.getWorkflPfStepId();
        final WorkflPfStep step = services.getStepService().getStepForSigner(stepId);
        final WorkflowTask task = WorkflowTask.create(portfolio, 46);
        task.setValue(comment == null || comment.isEmpty() ? portfolio.getPortfolioStatusMsg() : comment);
        services.getPortfolioService().transitionPortfolio(portfolio, stepId, task);
        Logger.logInfo("The portfolio with ID '" + portfolio.getId() + "' was marked for resubmission.");
        services.getHistoryService().recordHistory(portfolio, step, task);
    }

    private void insertRefusalInfo(@NotNull WorkflPortfolio portfolio,
            @NotNull Map<String, Object> params)
            throws SQLException, SecResultException, SecSignerException {
        Objects.requireNonNull(portfolio, "Given workflow portfolio must not be null.");
        Objects.requireNonNull(params, "Given request data map must not be null.");
        String reason = params.containsKey("reason")
                ? (String) params.get("reason") : "";
        Long docId = params.containsKey("docid")
                ? (Long) params.get("docid") : null;
        Long page = params.containsKey("page")
                ? (Long) params.get("page") : null;
        Boolean changeDocument = params.containsKey("exchangedoc")
                ? (Boolean) params.get("exchangedoc") : Boolean.TRUE;
        if (docId == null || page == null) {
            throw new SecResultException("Document ID and page number must be provided.", 400);
        }
        WorkflPfRefuseDao refuseDao = new WorkflPfRefuseDao(services, null);
        WorkflPfRefuse refuseVO = new WorkflPfRefuse();
        refuseVO.setOldPortfolioId(portfolio.getId());
        refuseVO.setOldDocumentId(docId);
        refuseVO.setPage(page.intValue());
        refuseVO.setReason(StringUtil.truncateWithEllipsis(reason, 499));
        refuseVO.setChangeDocument(changeDocument);
        try {
            refuseDao.insert(refuseVO, connection);
        } catch (BoException refuseError) {
            throw new SecSignerException(
                "Couldn't insert refusal information for refusal of workflow"
                    + " portfolio with ID " + portfolio.getId() + ": " + refuseError);
        }
    }

    private void invalidateDocumentList(@NotNull WorkflPortfolio portfolio,
            @NotNull Map<String, Object> params,
            WorkflPfStep step,
            WorkflowProtocolBuilder goodFellow,
            List<Map<String, Object>> metadataList,
            String reason,  Date date)
            throws SecSignerException, SQLException, SecResultException {
        Objects.requireNonNull(portfolio, "Given workflow portfolio must not be null.");
        Objects.requireNonNull(params, "Given request data map must not be null.");
        WorkflowConf conf = configProvider.getWorkflowConf(signer.getOrgId());
        Long signerId = getSignerId();
        WflPfStepSigner signerStep =
            services.getStepService().getCurrentSigner(portfolio, step, true);
        for (Long docId : MapHelper.getLongList(params, "invalidatedocids")) {
            WorkflDocumentDao docDao = new WorkflDocumentDao(services, null);
            WorkflDocument document = docDao.findDocument(docId, true, connection);
            if (Boolean.TRUE.equals(document.isEnabled())) {
                Logger.logInfo("Document with ID '"
                    + docId + "' is already invalidated. Skipping.");
                continue;
            }
            DocumentContent invalidationReport = createInvalidationReport(
                step, goodFellow, metadataList, reason,
                document, signerStep, signerId);
            byte[] signedDocument = null;
            if (invalidationReport != null) {
                if (conf.getBooleanSetting("invalidateEntryInPdf")) {
                    signedDocument = addInvalidationNote(document, invalidationReport);
                } else {
                    invalidationReport.setName(EnvPathUtils.stripExtension(document.getDocumentName())
                        + "-invalidation-report.pdf");
                    RevsnDocDao revsnDocDao = new RevsnDocDao(services, null);
                    revsnDocDao.storeInvalidationNote(invalidationReport, step, document, portfolio, date, signerId, connection);
                }
            }
            WorkflDocument invalidatedDoc = new WorkflDocument();
            invalidatedDoc.setId(docId);
            WorkflDocument dataToUpdate = buildInvalidatedDocument(document, signedDocument, date, signerId);
            try {
                long updated = docDao
                    .updateDocumentFiles(dataToUpdate, invalidatedDoc, connection);
                if (updated != 1L) {
                    throw new SecResultException("Found " + updated
                        + " entries for workflow document with ID '" + docId + ". Only one expected.", 500);
                }
            } catch (IOException ex) {
                throw new SecResultException("Cannot update workflow document."
                        + " Invalidation failed.", ex);
            }
        }
    }

    private DocumentContent createInvalidationReport(WorkflPfStep step,
            WorkflowProtocolBuilder goodFellow,
            List<Map<String, Object>> metadata,
            String reason,
            WorkflDocument document,
            WorkflStepSigner signerStep, Long signerId)
            throws SecSignerException, SecResultException, SQLException {
        DocumentContent invalidationReport = null;
        if (StringUtil.isPdf(document.getDocumentContent())) {
            invalidationReport = goodFellow.generateInvalidatingReport(
                step, document, signerStep, signerId, reason, metadata);
            goodFellow.clearMessages();
        } else {
            Logger.logError("Cannot invalidate document."
                    + " Document with ID '" + document.getId()
                    + "' is not a PDF document.");
            Logger.logInfo("Document will just be renamed and "
                + "marked as invalidated in database.");
        }
        return invalidationReport;
    }

    private byte[] addInvalidationNote(WorkflDocument document, DocumentContent invalidationReport)
            throws SecResultException {
        byte[] signedDocument = document.getDocumentContent();
        try {
            PdfDocument pdfBuilder = new PdfDocument(signedDocument);
            pdfBuilder.loadBytesAt(invalidationReport.getContent(), 0);
            signedDocument = pdfBuilder.saveToBytes();
        } catch (PdfException | IOException | ParseException e) {
            throw new SecResultException("Cannot insert invalidation note into "
                + "PDF document with ID '" + document.getId() + "'.", e);
        }
        return signedDocument;
    }

    private WorkflDocument buildInvalidatedDocument(WorkflDocument document, byte[] signedDocument, Date date, Long signerId) {
        WorkflDocument dataToUpdate = new WorkflDocument();
        dataToUpdate.setInvalidated(Boolean.TRUE);
        dataToUpdate.setDateChanged(date);
        if (signedDocument != null) {
            dataToUpdate.setSignedDocument(signedDocument);
            dataToUpdate.setOrigDocument(signedDocument);
            dataToUpdate.setOrigDocStoredFile(EnvPathUtils.stripExtension(document.getDocumentName())
                + "-invalidated.pdf");
        }
        dataToUpdate.setModifiedBy(signerId == null ? null : signerId.toString());
        dataToUpdate.setDateChanged(date);
        return dataToUpdate;
    }

    private void validateInvalidation(@NotNull WorkflPortfolio portfolio,
            @NotNull Map<String, Object> params, WorkflPfStep step)
            throws SecResultException, SecSignerException, SQLException {
        Objects.requireNonNull(portfolio, "Given workflow portfolio must not be null.");
        Objects.requireNonNull(params, "Given request data map must not be null.");
        WorkflowConf conf = configProvider.getWorkflowConf(signer.getOrgId());
        if (WorkflPfStatusDao.isFinished(portfolio.getPortfolioState())) {
            throw new SecResultException("The portfolio with ID '"
                    + portfolio.getId() + "' is already finished or canceled.", 403);
        }
        if (ServerSession.isExternalSession(signer)
            && SoapUtils.isNotTrue(conf.getShowLocalSigner())) {
            throw new SecResultException("The external signer is not allowed"
                    + " to invalidate this workflow.", 403);
        } else if (!ServerSession.isExternalSession(signer)
                   && SoapUtils.isNotTrue(conf.getShowInternalSigner())) {
            throw new SecResultException("The signer is not allowed to invalidate this workflow.", 403);
        }
        if (SoapUtils.isExactlyTrue(conf.getMustSetPlaceholder())
                && StringUtil.isNullOrEmpty(
                    MapHelper.getString(params, "invalidatereasonfromsigner"))) {
            throw new SecResultException("Invalidation message not set."
                + " Mandatory according to workflow config.", 400);
        }
        final List<Long> invalidationDocs = MapHelper.getLongList(params, "invalidatedocids");
        if (CollectionUtils.isEmpty(invalidationDocs)) {
            throw new SecResultException("Cannot invalidate documents."
                + " No document ID was provided.", 400);
        }
        final Set<Long> documentIds = new WorkflDocumentDao(services, null)
            .findIdsByPortfolio(portfolio.getId(), connection);
        if (CollectionUtils.isEmpty(documentIds)) {
            throw new SecResultException("Cannot invalidate documents."
                + " Portfolio with ID '" + portfolio.getId()
                + "' does not have documents.", 500);
        }
        for (Long docId : invalidationDocs) {
            if (!documentIds.contains(docId)) {
                throw new SecResultException("Cannot invalidate documents."
                    + " Document with ID '" + docId
                    + "' does not belong to the portfolio with ID '" + portfolio.getId() + "'.", 400);
            }
        }
        if (conf.getBooleanSetting("invalidateOnlyLastSigner")
            && !new WorkflPfStepDao(services, null).isLastStep(step, connection)) {
            throw new SecResultException("Cannot invalidate documents."
                + " Only the last signer is allowed to invalidate documents.", 403);
        }
    }

    private void validateApprovalStep(@NotNull WorkflPortfolio portfolio, WorkflPfStep step)
            throws SecResultException, SecSignerException, SQLException {
        Objects.requireNonNull(portfolio, "Given workflow portfolio must not be null.");
        WorkflowConf conf = configProvider.getWorkflowConf(signer.getOrgId());
        if (!services.getAccessChecker().hasDataAccess(portfolio, step.getId(),
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.processPortfolio",
                false, true)) {
            throw new SecResultException("The user is not allowed"
                    + " to handle the invalidation approval.", 403);
        }
        if (WorkflPfStatusDao.isFinished(portfolio.getPortfolioState())) {
            throw new SecResultException("The portfolio with ID '"
                    + portfolio.getId() + "' is already finished or canceled.", 403);
        }
        if (SoapUtils.isNotTrue(conf.getShowLocalSigner())
            && SoapUtils.isNotTrue(conf.getShowInternalSigner())) {
            throw new SecResultException("Invalidation of"
                    + " any workflow or documents is not allowed.", 403);
        }
        final Set<Long> docIds = new WorkflDocumentDao(services, null)
            .findIdsByPortfolio(portfolio.getId(), connection);
        if (CollectionUtils.isEmpty(docIds)) {
            throw new SecResultException("Portfolio with ID '" + portfolio.getId()
                + "' does not have any documents.", 500);
        }
        if (!portfolio.getPortfolioState().equals(47)
            && !hasApproval(portfolio)) {
            throw new SecResultException("Portfolio with ID '" + portfolio.getId()
                    + "' is not waiting for invalidation approval.", 403);
        }
    }

    private boolean hasApproval(@NotNull WorkflPortfolio portfolio)
            throws SQLException {
        Objects.requireNonNull(portfolio, "Given workflow portfolio must not be null.");
        ApprovalDao approvalDao = new ApprovalDao(services, null);
        WorkflPfApproval approval = new WorkflPfApproval();
        approval.setPortfolioId(portfolio.getId());
        approval.setWorkflPfStepId(portfolio.getWorkflPfStepId());
        approval.setWorkflApprTypeId(Long.valueOf(4L));
        WorkflPfApproval existingApproval = approvalDao.findLatest(approval, connection);
        return existingApproval != null;
    }

    /**
     * Records the given step as declined or as commented, depending on
     * the reject flag. The task is labelled with the current signer.
     *
     * @param portfolio Portfolio to be forwarded.
     * @param step Portfolio step to be forwarded.
     * @param refusePortfolio Flag whether the portfolio is rejected.
     * @throws SecResultException Cannot forward step due to
     * lack of parameters or due to unfulfilled workflow configuration.
     * @throws SecSignerException Cannot forward the step.
     * Server or configuration error.
     * @throws SQLException Server error. Cannot forward the step.
     */
    @Override
    public void forwardStep(WorkflPortfolio portfolio, WorkflPfStep step,
            boolean refusePortfolio) throws SecSignerException,
            SQLException, SecResultException {
        WorkflowConf conf = configProvider.getWorkflowConf(signer.getOrgId());
        final Map<String, Object> params = services.getService(SignerRequestContext.class).getSettings();
        if (refusePortfolio) {
            if (ServerSession.isExternalSession(signer)
                    && !conf.getBooleanSetting("workflow_declinable_ext_user")) {
                throw new SecResultException("The external signer is not allowed"
                    + " to decline this workflow.", 403);
            } else if (!ServerSession.isExternalSession(signer)
                       && !conf.getBooleanSetting("workflow_declinable")) {
                throw new SecResultException("The signer is not allowed to decline this workflow.", 403);
            }
        }
        if (SoapUtils.isExactlyTrue(conf.getWorkflowNameUnique())
                && StringUtil.isNullOrEmpty(MapHelper.getString(
                    params, "declinereasonfromsigner", "declinereasonfromstarter"))) {
            throw new SecResultException("Reject or cancellation message not set. "
                    + "Mandatory according to workflow config.", 400);
        }

        final List<Map<String, Object>> metadata = MapHelper.getMapList(params, "metadata");
        services.getMetaDataService().storeMetaData(metadata, portfolio.getId());

        WorkflowTask rejectedPortfolio = refusePortfolio
            ? new WorkflowNoteTask(portfolio, portfolio.getPortfolioStatusMsg())
            : new WorkflowCommentTask(portfolio, portfolio.getPortfolioStatusMsg());
        rejectedPortfolio.setLabel(
            ServerSession.isExternalSession(signer)
            ? PortfolioDownloads.describeSigner(((ExternalSession) signer).getSigner(), services, connection)
            : PortfolioDownloads.describeUser(getSignerId(), services, connection));
        services.getPortfolioService().recordHistory(portfolio, step, rejectedPortfolio);
    }

    private WorkflowHistory invalidateAndRefuse(@NotNull WorkflPortfolio portfolio,
            Map<String, Object> params, WorkflPfStep step)
            throws SecSignerException, SQLException, SecResultException {
        Objects.requireNonNull(portfolio, "Given workflow portfolio must not be null.");
        if (params == null) {
            params = new HashMap<>();
        }
        // Add first invalidated doc ID and some default data
        params.put("reason", services.getOrgTheme(getWorkflowId())
            .translate("81100039", getLanguageId()));
        params.put("docid", MapHelper.getLongList(params, "invalidatedocids").get(0));
        params.put("page", 0L);
        params.put("changeDocument", Boolean.TRUE);
        return refusePortfolio(portfolio, params, step);
    }

    private String getLanguageId() {
        final SecSignWebRequest request = services.getRequestData();
        if (request != null) {
            return request.getLanguage();
        }
        Logger.logInfo("Cannot get language identifier: no current request.");
        return "en";
    }

    private Long getWorkflowId() {
        return signer.getOrgId();
    }

    private Long getSignerId() {
        return signer.getUserIdValue();
    }

}
