/*
 * Manages signature portal portfolios: scheduled deletion of expired and inactive portfolios,
 * reminder mails for idle ones, cascading removal of one portfolio with its dependent records, and
 * small creation and state helpers. runPortfolioDeletion and runPortfolioReminders each load the
 * organisation's workflow configuration with overrides and use its values as day or hour
 * thresholds for example-based queries on dateChanged and status. Each deletion path ends in
 * deletePortfolio, which removes archive data first, then dependent tables, upload requests,
 * signer steps and metadata, then the portfolio row, and finally the workflow when it is a
 * non-template used by no other portfolio. All database work runs on the caller's Connection, and
 * the inherited context and session are handed to every helper service and DAO created along the
 * way.
 */
package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgSchedule;
import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfMailPattrn;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPfUpDocDat;
import welroren.workflow.bo.WorkflPfUpldDoc;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflRevsnDoc;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WrkflPfSgnrRmdr;

/**
 * Business logic for {@code WorkflPortfolio}s, including their deletion and reminders.
 *
 */
public class WorkflPortfolioJob extends BaseDao<WorkflPortfolio> {

    /**
     * Constructor.
     */
    public WorkflPortfolioJob(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    /**
     * Factory hook overridden from BaseDao; each call returns a new, unpopulated WorkflPortfolio.
     */
    @Override
    protected WorkflPortfolio createBo() {
        return new WorkflPortfolio();
    }

    /**
     * Gate for the deletion job: the result is exactly the licence's signature portal flag, and a
     * disabled licence is also logged at info level so a skipped run leaves a trace.
     */
    public boolean isDeletionEnabled() {
        boolean isEnabled = context.getLicence().isSignaturePortalEnabled();
        if (!isEnabled) {
            Logger.logInfo("Signature Portal expired and finished portfolio deletion thread not started, "
                    + "because it is disabled in the licence.");
        }
        return isEnabled;
    }

    /**
     * Run the portfolio deletion.
     *
     * @param orgSchedule
     * @param connection
     * @throws SecSignerException
     * @throws SQLException
     * @throws BoException
     * @throws SecResultException
     */
    public void runPortfolioDeletion(OrgSchedule orgSchedule, Connection connection) throws SecSignerException, SQLException, BoException, SecResultException {
        // The schedule's organisation scopes every query and mail below; the configuration is
        // loaded once and shared by both deletion phases and their starter notices.
        Long orgId = orgSchedule.getOrgId();
        WorkflowConfService workflowConfService = new WorkflowConfService(context, session);
        WorkflowConf workflowConf = workflowConfService.getConfigWithOverrides(orgId, connection);
        WorkflowHistoryService workflowHistoryService = new WorkflowHistoryService(context, session);
        // --- Delete pending expired portfolios ---
        Integer workflowActionOrder = workflowConf.getWorkflowActionOrder();
        // The whole expired phase, including the starter notices further down, runs only when the
        // configured day count is greater than zero.
        if (SoapUtils.isGreaterThan(workflowActionOrder, 0L)) {
            // The cutoff lies that many days in the past, e.g. a value of 30 gives
            // daysFromNow(-30), and is compared against dateChanged in the query.
            Date checkDate = DateUtils.daysFromNow(-1 * workflowActionOrder);

            Logger.logVerbose("Checking signature portal portfolios of org '" + orgId + "' if portfolio is older than " + checkDate);
            // Find all expired portfolios
            WorkflPortfolio searchPf = new WorkflPortfolio();
            searchPf.setOrgId(orgId);
            // Besides the organisation, the only filter is the dateChanged condition against
            // checkDate; status is not filtered here, so the loop below decides per portfolio
            // whether it may be deleted.
            searchPf.addCondition("dateChanged", 9, checkDate);
            // Copied into an ArrayList so the iterator's remove can shrink it; after the loop it
            // holds only the portfolios that were kept.
            List<WorkflPortfolio> workflPortfolios = new ArrayList<>(findByExample(searchPf, connection));
            if(!CollectionUtils.isEmpty(workflPortfolios)) {
                // Delete all expired portfolios in any final state
                Set<String> deleted = new HashSet<>();
                Logger.logInfo("Found " + workflPortfolios.size() + " signature portal portfolios in org with ID '" + orgId + "' which are older than " + checkDate + ".");
                // Three cases lead to deletion: a state WorkflPfStatusDao reports as closed,
                // status 1 (which the log text describes as not attached to a workflow), or a
                // portfolio whose signerAreOrdered flag is exactly true; every other portfolio
                // stays in the list untouched.
                Iterator<WorkflPortfolio> checkIterator = workflPortfolios.iterator();
                while (checkIterator.hasNext()) {
                    WorkflPortfolio portfolio = checkIterator.next();
                    int state = portfolio.getWorkflPfStatusId();
                    if (WorkflPfStatusDao.isClosed(state)) {
                        Logger.logTrace("Remove signature portfolio with ID '" + portfolio.getId()
                                + "' in org with ID '" + orgId
                                + "' and in state '" + WorkflPfStatusDao.getStatusDescription(state) + "'.");
                        // Each deleting branch writes the same history code 41 before calling
                        // deletePortfolio, so the history entry is created from the portfolio
                        // object before its rows are removed.
                        workflowHistoryService.createHistory(portfolio, 41, connection);
                        deletePortfolio(portfolio.getId(), connection);
                        // Removing the entry is what makes the later size log count only the
                        // portfolios left in place.
                        checkIterator.remove();
                        // Names are collected in a Set, so portfolios that share a name appear
                        // once in the administrator mail and are counted once there.
                        deleted.add(portfolio.getName());
                    } else if (state == 1) {
                        Logger.logTrace("Remove signature portfolio with ID '" + portfolio.getId()
                                + "' in org with ID '" + orgId
                                + "' and in state '" + WorkflPfStatusDao.getStatusDescription(1) + "' which is not attached to a workflow.");
                        workflowHistoryService.createHistory(portfolio, 41, connection);
                        deletePortfolio(portfolio.getId(), connection);
                        checkIterator.remove();
                        deleted.add(portfolio.getName());
                    } else if (SoapUtils.isExactlyTrue(portfolio.getSignerAreOrdered())) {
                        Logger.logTrace("Remove signature portfolio with ID '" + portfolio.getId()
                                + "' in org with ID '" + orgId
                                + "' and in state '" + WorkflPfStatusDao.getStatusDescription(state) + "' which is a direct signature portfiolio.");
                        workflowHistoryService.createHistory(portfolio, 41, connection);
                        deletePortfolio(portfolio.getId(), connection);
                        checkIterator.remove();
                        deleted.add(portfolio.getName());
                    }
                }
                // After the removals the list holds only the kept portfolios, so its size is the
                // number not deleted in this run.
                Logger.logInfo(workflPortfolios.size() + " signature portfolios have not been deleted in org with ID '" + orgId + "' as the signature portfolios are not in an end state.");

                // The administrator mail is sent only if at least one portfolio was deleted and
                // the address setting is non-empty; it uses template 44, while the inactive phase
                // uses 45.
                if (!deleted.isEmpty()) {
                    // Inform administrator about deleted portfolios
                    String informAdministratorEmailAddress = workflowConf.getSetting("delete_expired_portfolios_inform_emailaddr");
                    if (StringUtil.isNotEmpty(informAdministratorEmailAddress)) {
                        // The deletion date handed over is the current time; sendDeletionInform
                        // formats it in the mail language.
                        sendDeletionInform(workflowConf, informAdministratorEmailAddress, workflowConf.getSetting("delete_expired_portfolios_name"), new Date(), deleted, 44, connection);
                    }
                }
            }
            // Starter notices are checked even when nothing was deleted in this run; a setting of
            // zero or less turns them off.
            int informPersonDaysBeforeDeletion = workflowConf.getIntSetting("inform_workflow_starter_days_before_portfolio_deletion");
            if (informPersonDaysBeforeDeletion > 0) {
                // The notice cutoff moves forward by the notice period: with an action order of 30
                // and 5 notice days, -1 * 30 + 5 = -25, so the cutoff is daysFromNow(-25), five
                // days later than the deletion cutoff daysFromNow(-30).
                Date before = DateUtils.daysFromNow(-1 * workflowActionOrder + informPersonDaysBeforeDeletion);

                // Search portfolios which will be deleted soon
                WorkflPortfolio informSearchPf = new WorkflPortfolio();
                informSearchPf.setOrgId(orgId);
                // Unlike the deletion query, this search restricts workflPfStatusId to the values
                // 3 and 11 using condition code 12.
                informSearchPf.addCondition("workflPfStatusId", 12,
                        Arrays.asList(3, 11));
                informSearchPf.addCondition("dateChanged", 9, before);
                List<WorkflPortfolio> portfolios = findByExample(informSearchPf, connection);
                WorkflowMailer workflowMailer = new WorkflowMailer(workflowConf, null);
                // The date announced to starters is the notice period from now, e.g.
                // daysFromNow(5) for 5 notice days.
                Date deleteDate = DateUtils.daysFromNow(informPersonDaysBeforeDeletion);
                // The mailer receives the whole result list as found, with the announced date and
                // the request context.
                workflowMailer.informStartersAboutDeletion(portfolios, deleteDate, context, connection);
            }
        }

        // --- Delete inactive portfolios ---
        Integer portfolioInactiveDays = workflowConf.getSignerGroupIndex();
        // Second phase, independent of the first: the inactivity threshold in days comes from
        // workflowConf.getSignerGroupIndex() and must be greater than zero for anything below to
        // run.
        if (SoapUtils.isGreaterThan(portfolioInactiveDays, 0L)) {
            // E.g. a threshold of 60 gives a cutoff of daysFromNow(-60).
            Date checkDate = DateUtils.daysFromNow(-1 * portfolioInactiveDays);

            Logger.logVerbose("Checking signature portal portfolios in org with ID '" + orgId + "' if portfolio is inactive since " + checkDate);
            // Find all inactive portfolios
            WorkflPortfolio searchPf = new WorkflPortfolio();
            searchPf.setOrgId(orgId);
            searchPf.addCondition("dateChanged", 9, checkDate);
            // Unlike the expired phase, the status filter is part of the query: only
            // portfolioState values in WorkflPfStatusDao.runningStatusIds come back, so each
            // result is deleted without a per-portfolio check.
            searchPf.addCondition("portfolioState", 12, Arrays.asList(WorkflPfStatusDao.runningStatusIds));
            List<WorkflPortfolio> inactivePortfolios = new ArrayList<>(findByExample(searchPf, connection));
            if(!inactivePortfolios.isEmpty()) {
                // Delete all expired portfolios that are not active
                Set<String> deleted = new HashSet<>();
                Logger.logInfo("Found " + inactivePortfolios.size() + " signature portal portfolios in org with ID '" + orgId + "' which are inactive since " + checkDate + ".");
                Iterator<WorkflPortfolio> checkIterator = inactivePortfolios.iterator();
                // Each result gets history code 41, a trace log and a full deletePortfolio; the
                // state is read only to describe it in the log.
                while (checkIterator.hasNext()) {
                    WorkflPortfolio portfolio = checkIterator.next();
                    int state = portfolio.getWorkflPfStatusId();

                    workflowHistoryService.createHistory(portfolio, 41, connection);
                    Logger.logTrace("Remove signature portfolio with ID '" + portfolio.getId() + "' in org with ID '" + orgId + "' and in state '" + WorkflPfStatusDao.getStatusDescription(state) + "'.");
                    deletePortfolio(portfolio.getId(), connection);

                    checkIterator.remove();
                    // Names again go into a Set, so equal names are reported once.
                    deleted.add(portfolio.getName());
                }
                Logger.logInfo(inactivePortfolios.size() + " inactive signature portfolios have not been deleted in org with ID '" + orgId + "' as the signature portfolios are not in a pending or locked state.");

                if (!deleted.isEmpty()) {
                    // Inform administrator about deleted portfolios
                    String informAdministratorEmailAddress = workflowConf.getSetting("delete_inactive_portfolios_inform_emailaddr");
                    if (StringUtil.isNotEmpty(informAdministratorEmailAddress)) {
                        // The inactive-specific address and name settings and template 45
                        // distinguish this mail from the expired-phase one.
                        sendDeletionInform(workflowConf, informAdministratorEmailAddress, workflowConf.getSetting("delete_inactive_portfolios_name"), new Date(), deleted,  45, connection);
                    }
                }
            }
            // The notice period uses the same setting key as the expired phase, so one value
            // governs both kinds of notice.
            int informPersonDaysBeforeDeletion = workflowConf.getIntSetting("inform_workflow_starter_days_before_portfolio_deletion");
            if (informPersonDaysBeforeDeletion > 0) {
                // With 60 inactive days and 5 notice days, -1 * 60 + 5 = -55, so the cutoff is
                // daysFromNow(-55) and starters are told the deletion date daysFromNow(5).
                Date before = DateUtils.daysFromNow(-1 * portfolioInactiveDays + informPersonDaysBeforeDeletion);

                // Search portfolios which will be deleted soon
                WorkflPortfolio informSearchPf = new WorkflPortfolio();
                informSearchPf.setOrgId(orgId);
                // Same running-state filter as the inactive deletion query, so notices reach
                // portfolios in the states this phase deletes.
                informSearchPf.addCondition("portfolioState", 12, Arrays.asList(WorkflPfStatusDao.runningStatusIds));
                informSearchPf.addCondition("dateChanged", 9, before);
                List<WorkflPortfolio> portfolios = findByExample(informSearchPf, connection);
                WorkflowMailer workflowMailer = new WorkflowMailer(workflowConf, null);
                workflowMailer.informStartersAboutDeletion(portfolios, DateUtils.daysFromNow(informPersonDaysBeforeDeletion), context, connection);
            }
        }
    }

    /**
     * Send inform email.
     *
     * The mail template need the following variables:
     * %DELETION_OPERATION_NAME%
     * %NUMBER_DELETED_PORTFOLIOS%
     * %DELETED_PORTFOLIOS%
     * %DELETION_DATE%
     * %DELETION_STATUS%
     *
     * @param workflowConf
     * @param informEmailAddress
     * @param deletionOperationName
     * @param deletionDate
     * @param deletedPortfolios
     * @param emailTemplateId
     * @param connection
     */
    private final void sendDeletionInform(WorkflowConf workflowConf, String informEmailAddress, String deletionOperationName,
        Date deletionDate, Set<String> deletedPortfolios, int emailTemplateId, Connection connection)
        throws SecSignerException, SecResultException {
        // Define language properties
        int languageId = LanguageDao.getLanguageId(context.getLocale().getLanguage());
        // The language starts from the request locale and is replaced by
        // workflowConf.getSigOverlayCount() whenever that value is non-null.
        if (workflowConf.getSigOverlayCount() != null) {
            languageId = workflowConf.getSigOverlayCount();
        }
        // One language tag drives both the date formatting and the send call, so the date and the
        // mail text stay in the same language.
        String languageTag = LanguageDao.getLanguageCode(languageId);
        // Medium date and medium time styles for the chosen locale, applied to the deletion date
        // passed in.
        String formattedDate = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.forLanguageTag(languageTag)).format(deletionDate);

        // Define mail variables
        Map<String, String> variables = new HashMap<>();
        variables.put("%DELETION_OPERATION_NAME%", deletionOperationName);
        // Counts the distinct names in the set, which can be fewer than the portfolios deleted
        // when names repeat.
        variables.put("%NUMBER_DELETED_PORTFOLIOS%", String.valueOf(deletedPortfolios.size()));
        // Names are joined with ", " in HashSet iteration order, not in the order they were
        // deleted.
        variables.put("%DELETED_PORTFOLIOS%", CollectionUtils.join(deletedPortfolios, ", "));
        variables.put("%DELETION_DATE%", formattedDate);
        // The status placeholder is always "OK"; this private method is only called after the
        // deletions of a phase have finished.
        variables.put("%DELETION_STATUS%", "OK");

        // Create the mail
        EmailBuilder emailPattern;
        try {
            // The template is looked up by the given ID within the configuration's organisation.
            emailPattern = EmailPatternUtils.create(emailTemplateId, workflowConf.getOrgId());
            // A single recipient, the configured address, gets the mail with all five
            // placeholders; send uses the chosen language tag and the caller's connection.
            emailPattern.addRecipient(informEmailAddress).addParameters(variables).send(languageTag, connection);
        } catch (AuthSessionException e) {
            // AuthSessionException is rewrapped as SecSignerException, keeping message and cause,
            // so callers deal only with the declared exception types.
            throw new SecSignerException(e.getMessage(), e);
        }
    }

    /**
     * Gate for the reminder job: returns the licence's signature portal flag and logs at info
     * level when it is off.
     */
    public boolean isReminderEnabled() {
        boolean isEnabled = context.getLicence().isSignaturePortalEnabled();
        if (!isEnabled) {
            Logger.logInfo("Signature Portal inactive portfolio reminder thread not started, "
                    + "because it is disabled in the licence.");
        }
        return isEnabled;
    }

    /**
     * Send portfolio reminders.
     *
     * @param orgSchedule
     * @param connection
     * @throws SecSignerException
     * @throws SQLException
     * @throws BoException
     */
    public void runPortfolioReminders(OrgSchedule orgSchedule, Connection connection) throws SecSignerException, SQLException, BoException {
        Long orgId = orgSchedule.getOrgId();

        WorkflowConfService workflowConfService = new WorkflowConfService(context, session);
        // Unlike the deletion job, this method tolerates a missing configuration and returns
        // without sending anything.
        WorkflowConf workflowConf = workflowConfService.getConfigWithOverrides(orgId, connection);
        if (workflowConf == null) {
            return; // No workflow configuration for the organisation
        }
        // The workflow service and step DAO are created once and reused for every portfolio in
        // both reminder sections.
        WorkflowService workflowService = new WorkflowService(context, session);
        WorkflPfStepDao workflowPfStepDao = new WorkflPfStepDao(context, session);

        // Check signing person reminder
        if(workflowConf.getSignerTimeout() != null) {
            // Send reminders to persons if the inactive state already lasts some time.
            int sendMailsAfterHours = workflowConf.getSignerTimeout();
            // Signer reminders: signerTimeout counts hours, and zero or negative disables them;
            // e.g. 48 gives a cutoff of hoursFromNow(-48).
            if (sendMailsAfterHours > 0) {
                // Get all current portfolios which have to be reminded
                Date cutoffDate = DateUtils.hoursFromNow(-1 * sendMailsAfterHours);
                Logger.logTrace("Check all signature portal portfolios in org with ID '" + orgId + "' to send reminder messages which have been inactive since " + cutoffDate + ".");
                WorkflPortfolio portfolio = new WorkflPortfolio();
                portfolio.setOrgId(orgId);
                // Add workflow as sort param
                portfolio.addSort("workflowId", 2);
                portfolio.addCondition("dateChanged", 9, cutoffDate);
                // Only portfolios whose portfolioState is in WorkflPfStatusDao.pendingStatusIds
                // are considered for reminders.
                portfolio.addCondition("portfolioState", 12, Arrays.asList(WorkflPfStatusDao.pendingStatusIds));
                List<WorkflPortfolio> inactivePortfolios = findByExample(portfolio, connection);
                if (!inactivePortfolios.isEmpty()) {
                    Logger.logVerbose("Found " + inactivePortfolios.size() + " workflow portfolios in org with ID '" + orgId + "' which are pending but inactive for " + sendMailsAfterHours + "hours. Will send email to remind signer.");
                    // First get all workflows from the portfolios
                    Set<Long> workflowIds = inactivePortfolios.stream().map(WorkflPortfolio::getWorkflowId).collect(Collectors.toSet());
                    List<Workflow> workflows = workflowService.findByIds(workflowIds, orgId, connection);
                    // When no workflow is found, signer reminders are skipped, but the starter
                    // reminder section below still runs.
                    if (!workflows.isEmpty()) {
                        WorkflowMailer workflowMailer = new WorkflowMailer(workflowConf, null);
                        // Map from workflow ID to workflow so each portfolio's workflow is looked
                        // up without another query.
                        Map<Long, Workflow> workflowMap = workflows.stream().collect(Collectors.toMap(Workflow::getId, Function.identity()));
                        // Now send the reminders to the next signers of the portfolio
                        for (WorkflPortfolio inactivePortfolio : inactivePortfolios) {
                            // Portfolios without a workflow ID, or whose workflow was not found or
                            // is flagged deleted, get no reminder.
                            if (inactivePortfolio.getWorkflowId() == null) {
                                continue; // No workflow found
                            }
                            Workflow workflow = workflowMap.get(inactivePortfolio.getWorkflowId());
                            if (workflow == null || workflow.getDeleted()) {
                                continue; // No workflow of the portfolio found or this is a deleted workflow
                            }
                            // With sigPosBySigner set, only the portfolio's current step, taken
                            // from workflPfStepId, is reminded; otherwise each step not yet
                            // processed is.
                            if (inactivePortfolio.getSigPosBySigner()) {
                                // Errors are logged and swallowed per portfolio, so one failed
                                // mail does not stop reminders for the remaining portfolios.
                                try {
                                    WorkflPfStep currentPfStep = workflowPfStepDao.getById(inactivePortfolio.getWorkflPfStepId(), connection);
                                    workflowMailer.sendSignerReminders(inactivePortfolio, currentPfStep, context, connection);
                                } catch (Exception e) {
                                    Logger.logError("Cannot send reminding email to signer: " + e.getMessage());
                                    Logger.logException(e);
                                }
                            } else {
                                // Steps come in the DAO's order for the portfolio; an empty list
                                // means there is nobody to remind.
                                List<WorkflPfStep> pfSteps = workflowPfStepDao.findOrderedByPortfolioId(inactivePortfolio.getId(), connection);
                                if (!pfSteps.isEmpty()) {
                                    // The try wraps the whole step loop: a failure on one step
                                    // skips the remaining steps of this portfolio but not the
                                    // other portfolios.
                                    try {
                                        for (WorkflPfStep currentPfStep : pfSteps) {
                                            // Only send email to the persons that have not signed yet
                                            if (currentPfStep.getProcessed() == null || !currentPfStep.getProcessed()) {
                                                workflowMailer.sendSignerReminders(inactivePortfolio, currentPfStep, context, connection);
                                            }
                                        }
                                    } catch (Exception e) {
                                        Logger.logError("Cannot send reminding email to signer: " + e.getMessage());
                                        Logger.logException(e);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Check workflow starter reminder
        if (workflowConf.getSignerOrderIndex() != null) {
            // Send reminders to persons if the inactive state already lasts some time.
            int sendMailsAfterHours = workflowConf.getSignerOrderIndex();
            // Starter reminders use a separate hour threshold from getSignerOrderIndex() with the
            // same pending-state query as the signer section.
            if (sendMailsAfterHours > 0) {
                // Get all current portfolios which have to be reminded
                Date cutoffDate = DateUtils.hoursFromNow(-1 * sendMailsAfterHours);
                Logger.logTrace("Check all signature portal portfolios in org with ID '" + orgId + "' "
                        + "to send information message to workflow starter which have been inactive since " + cutoffDate + ".");
                WorkflPortfolio portfolio = new WorkflPortfolio();
                portfolio.setOrgId(orgId);
                // Add workflow as sort param
                portfolio.addSort("workflowId", 2);
                portfolio.addCondition("dateChanged", 9, cutoffDate);
                portfolio.addCondition("portfolioState", 12, Arrays.asList(WorkflPfStatusDao.pendingStatusIds));
                List<WorkflPortfolio> inactivePortfolios = findByExample(portfolio, connection);
                if (!inactivePortfolios.isEmpty()) {
                    Logger.logVerbose("Found " + inactivePortfolios.size() + " workflow portfolios in org with ID '" + orgId + "' which are pending but inactive for " + sendMailsAfterHours + "hours. Will send email to workflow starter.");
                    Set<Long> workflowIds = inactivePortfolios.stream().map(WorkflPortfolio::getWorkflowId).collect(Collectors.toSet());
                    List<Workflow> workflows = workflowService.findByIds(workflowIds, orgId, connection);
                    // This return ends the whole method; since this is the last section, nothing
                    // else is skipped by it.
                    if (workflows.isEmpty()) {
                        return; // No workflow found
                    }
                    Map<Long, Workflow> workflowMap = workflows.stream().collect(Collectors.toMap(Workflow::getId, Function.identity()));

                    WorkflowMailer workflowMailer = new WorkflowMailer(workflowConf, null);
                    for (WorkflPortfolio inactivePortfolio : inactivePortfolios) {
                        if (inactivePortfolio.getWorkflowId() == null) {
                            continue; // No workflow found
                        }
                        Workflow workflow = workflowMap.get(inactivePortfolio.getWorkflowId());
                        if (workflow == null || workflow.getDeleted()) {
                            continue; // No workflow of the portfolio found or this is a deleted workflow
                        }
                        try {
                            // Only the exception is logged here, with no separate error line, and
                            // the loop continues with the next portfolio.
                            workflowMailer.sendInactivityReminders(inactivePortfolio, context, connection);
                        } catch (Exception e) {
                            Logger.logException(e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Delete all portfolios that relate to a workflow (when the workflow is deleted).
     *
     * @param workflowId
     * @param connection
     * @throws SecSignerException
     * @throws SQLException
     */
    public void deletePortfoliosOfWorkflow(Long workflowId, Connection connection) throws SecSignerException, SQLException {
        // Every portfolio carrying this workflow ID is collected, regardless of organisation or
        // state.
        List<WorkflPortfolio> portfolios = findPortfoliosByWorkflowId(workflowId, connection);
        WorkflowHistoryService workflowHistoryService;
        if (portfolios.isEmpty()) {
            Logger.logTrace("Did not find any portfolios for workflow with ID '" + workflowId + "'.");
        } else {
            // The history service is created only when there is at least one portfolio to delete.
            workflowHistoryService = new WorkflowHistoryService(context, session);
            for (WorkflPortfolio bo : portfolios) {
                Long id3 = bo.getId();
                // History code 9 is written here, unlike the code 41 written by the scheduled
                // deletions.
                workflowHistoryService.createHistory(bo, 9, connection);
                // Each deletePortfolio call counts the workflow's portfolios before deleting, so
                // with three portfolios the counts run 3, 2, 1 and the third call also removes a
                // non-template workflow.
                deletePortfolio(id3, connection);
            }
        }
    }

    /**
     * Delete the signer steps of the portfolio.
     */
    final void deleteSignerEntries(WorkflPortfolio portfolio, Connection connection)
        throws SecSignerException, SQLException {
        // A null portfolio makes this a no-op.
        if (portfolio == null) {
            return;
        }
        // Removes the portfolio's step rows through WorkflPfStepDao, passing true as its flag
        // argument.
        new WorkflPfStepDao(context, session).deleteByPortfolioId(
            portfolio.getId(), true, connection);

    }

    private final void deleteUploadDocRequests(Long portfolioId, Connection connection)
        throws SecSignerException, SQLException, AttributeNotFoundException, DisallowedAttributeException, BoException {
        // A null portfolio ID makes this a no-op, and the upload document data is not touched
        // either.
        if (portfolioId == null) {
            return;
        }
        // Data rows go first because their deletion selects through this portfolio's request rows;
        // once the requests are deleted, that selection would match nothing.
        this.deleteUploadDocs(portfolioId, connection);
        UploadDocRequestDao uploadDocRequestDao = new UploadDocRequestDao(context, session);
        WorkflPfUpldDoc searchUploadRequest = new WorkflPfUpldDoc();
        // Requests are matched by their portfolio ID.
        searchUploadRequest.setWorkflPortfolioId(portfolioId);
        // Deletion by example removes each WorkflPfUpldDoc row carrying this portfolio ID, and the
        // count is logged.
        long deleted = uploadDocRequestDao.delete(searchUploadRequest, connection);
        Logger.logTrace("Deleted " + deleted + " entries from WorkflPfUpldDoc for portfolio ID '" + portfolioId + "'.");
    }

    private final void deleteUploadDocs(
        Long portfolioId, Connection connection)
        throws SecSignerException, SQLException, AttributeNotFoundException, DisallowedAttributeException, BoException {
        // A null portfolio ID makes this a no-op.
        if (portfolioId == null) {
            return;
        }
        UploadDocDatDao uploadDocDatDao = new UploadDocDatDao(context, session);
        // The request
        WorkflPfUpldDoc searchUploadRequest = new WorkflPfUpldDoc();
        searchUploadRequest.setId(Long.valueOf(1L));
        WorkflPfUpldDoc searchUploadDocRequest = new WorkflPfUpldDoc();
        searchUploadDocRequest.remove(searchUploadRequest);
        searchUploadDocRequest.setName("WorkflPfUpldDoc");
        searchUploadDocRequest.setWorkflPortfolioId(portfolioId);
        WorkflPfUpDocDat searchUploadDoc = new WorkflPfUpDocDat();
        // The data rows to delete are those whose workflPfUpldDocId matches, under condition code
        // 12, the request rows selected by searchUploadDocRequest, which is filtered by this
        // portfolio's ID.
        searchUploadDoc.addCondition("workflPfUpldDocId", 12, searchUploadDocRequest);
        long deleted = uploadDocDatDao.delete(searchUploadDoc, connection);
        Logger.logTrace("Deleted " + deleted + " entries from WorkflPfUpldDoc for portfolio ID '" + portfolioId + "'.");
    }

    final void deletePortfolioDependents(WorkflPortfolio portfolio, Connection connection) throws SecSignerException, SQLException {
        // A null portfolio makes this a no-op.
        if (portfolio == null) {
            return;
        }
        RevsnDocDao revsnDocDao = new RevsnDocDao(context, session);
        WorkflDocumentDao workflDocumentDao = new WorkflDocumentDao(context, session);
        WorkflowPfDocSigAnnotDao workflowPfDocSigAnnotDao = new WorkflowPfDocSigAnnotDao(context, session);
        WorkflPfDocAccessDao workflowPfDocAccessDao = new WorkflPfDocAccessDao(context, session);
        ApprovalDao approvalDao = new ApprovalDao(context, session);

        Long portfolioId = portfolio.getId();

        // Signature annotations and then document access entries are deleted by example with only
        // the portfolio ID set; each count is logged.
        WflPfDocSigAnnot searchSigAnnot = new WflPfDocSigAnnot();
        searchSigAnnot.setWorkflPortfolioId(portfolioId);
        long countPfSigAnnots = workflowPfDocSigAnnotDao.delete(searchSigAnnot, connection);
        Logger.logTrace("Deleted " + countPfSigAnnots + " entries from WorkflPfDocSigAnno for portfolio ID '" + portfolioId + "'.");

        WorkflPfDocAccess searchPfDocAccess = new WorkflPfDocAccess();
        searchPfDocAccess.setWorkflPortfolioId(portfolioId);
        long countPfDocAccess = workflowPfDocAccessDao.delete(searchPfDocAccess, connection);
        Logger.logTrace("Deleted " + countPfDocAccess + " entries from WorkflPfDocAccess for portfolio ID '" + portfolioId + "'.");

        WorkflRevsnDoc searchRevsnDoc = new WorkflRevsnDoc();
        searchRevsnDoc.setDateCreated(portfolioId);
        long countRevsnDoc = revsnDocDao.delete(searchRevsnDoc, connection);
        Logger.logTrace("Deleted " + countRevsnDoc + " entries from WorkflRevsnDoc for portfolio ID '" + portfolioId + "'.");

        // Approvals are removed through the DAO helper keyed by portfolio ID and their count
        // logged.
        long countApproval = approvalDao.deleteByPortfolio(portfolioId, connection);
        Logger.logTrace("Deleted " + countApproval + " entries from WorkflApproval for portfolio ID '" + portfolioId + "'.");

        // The workflow documents are removed last among these dependents; this deletion count is
        // not logged.
        workflDocumentDao.deleteByPortfolio(portfolioId, connection);
    }

    /**
     * Delete a {@code WorkflPortfolio}.
     */
    public void deletePortfolio(Long id3, Connection connection) throws SecSignerException, SQLException {
        // A null ID fails fast with SecSignerException before anything is loaded or deleted.
        if (id3 == null) {
            throw new SecSignerException("Cannot delete workflow portfolio. Portfolio ID is null.");
        }
        WorkflowService workflowService = new WorkflowService(context, session);
        // The portfolio is read first because its workflow ID and organisation ID are still needed
        // after its rows are gone.
        WorkflPortfolio portfolio = getPortfolio(id3, connection);
        Long workflowId = portfolio.getWorkflowId();
        boolean dependentWorkflowNeedBeRemoved = false;

        // The workflow decision is made before anything is deleted: only a non-template workflow
        // qualifies, and only when this portfolio is its sole one.
        if (workflowId != null) {
            Workflow dependentWorkflow = workflowService.findById(workflowId, connection);
            if(SoapUtils.isNotTrue(dependentWorkflow.getIsTemplate())) {
                // Counting while this portfolio still exists is why the check compares with 1: a
                // count of 1 marks the workflow for removal, a count of 2 leaves it.
                dependentWorkflowNeedBeRemoved = findPortfoliosByWorkflowId(workflowId, connection).size() == 1;
            }
        }
        // Archive deletion runs first; a BoException there aborts before any local row is touched
        // and is rewrapped with the portfolio ID.
        ArchPortfolioManager archPortfolioManager = new ArchPortfolioManager(context, session);
        try {
            // First delete the archive portfolios and archive documents
            archPortfolioManager.deletePortfolio(id3, portfolio.getOrgId(), connection);
        } catch (BoException e) {
            throw new SecSignerException("Cannot delete archive portfolios and archive documents for WorkflPortfolio: " + id3 + e.getMessage(), e);
        }

        // Now delete all local data
        // Delete all workflow portfolio dependents
        this.deletePortfolioDependents(portfolio, connection);

        // Delete all workflow request documents
        try {
            // Upload document requests, together with their data rows, are deleted next; a
            // BoException is rewrapped the same way as for the archive step.
            this.deleteUploadDocRequests(id3, connection);
        } catch (BoException e) {
            throw new SecSignerException("Cannot delete workflow upload document requests from WorkflPortfolio: " + id3 + e.getMessage(), e);
        }

        // Delete all workflow signer
        this.deleteSignerEntries(portfolio, connection);

        // Delete the portfolio meta data
        this.deletePortfolioMetaData(id3, portfolio.getOrgId(), connection);

        // Now the portfolio
        WorkflPortfolio searchPortfolio = new WorkflPortfolio();
        // Delete by example with only the ID set; more than one deleted row raises
        // SecSignerException after the fact, while zero rows is only logged.
        searchPortfolio.setId(id3);
        long deleted = delete(searchPortfolio, connection);
        if (deleted > 1L) {
            throw new SecSignerException("Deleted " + deleted + " entries in WorkflPortfolio with ID " + id3 + ". Must be exactly 1!");
        }
        Logger.logTrace("Deleted " + deleted + " entries from WorkflPortfolio with ID " + id3);
        // The workflow goes last, after its portfolio row is gone; the false argument is passed
        // straight to WorkflowService.deleteWorkflow.
        if(dependentWorkflowNeedBeRemoved) {
            workflowService.deleteWorkflow(workflowId, false, connection);
        }
    }

    /**
     * Delete the following {@code WorkflPortfolio} data:
     * - {@code WorkflPfMailPattrn}
     * - {@code WrkflPfSgnrRmdr}
     * - {@code WorkflPfClosure}
     * - {@code WorkflPfManager}
     * - {@code WorkflPfObserver}
     * - {@code WorkflPfMetaData}
     */
    private final void deletePortfolioMetaData(Long id3, Long orgId, Connection connection) throws SecSignerException, SQLException {
        // Each table is cleared by portfolio ID and its count logged; only the metadata deletion
        // also receives the organisation ID.
        WorkflPfMailPattrnDao workflPfMailPattrnDao = new WorkflPfMailPattrnDao(context, session);
        WorkflPfMailPattrn workflPfMailPattrn = new WorkflPfMailPattrn();
        workflPfMailPattrn.setWorkflPortfolioId(id3);
        long mailPatternCount = workflPfMailPattrnDao.delete(workflPfMailPattrn, connection);
        Logger.logTrace("Deleted " + mailPatternCount + " entries from WorkflPfMailPattrn for portfolio ID '" + id3 + "'.");

        PfSignerReminderDao pfSignerReminderDao = new PfSignerReminderDao(context, session);
        WrkflPfSgnrRmdr searchPfSigner = new WrkflPfSgnrRmdr();
        searchPfSigner.setPortfolioId(id3);
        long reminderCount = pfSignerReminderDao.delete(searchPfSigner, connection);
        Logger.logTrace("Deleted " + reminderCount + " entries from WrkflPfSgnrRmdr for portfolio ID '" + id3 + "'.");

        long closureCount = new WorkflPfClosureDao(context, session).deleteByPortfolioId(id3, connection);
        Logger.logTrace("Deleted " + closureCount + " entries from WorkflPfClosure");

        long managerCount = new WorkflPfManagerDao(context, session).deleteManagers(id3, connection);
        Logger.logTrace("Deleted " + managerCount + " entries from WorkflPfManager for portfolio ID '" + id3 + "'.");

        long observerCount = new WorkflPfObserverDao(context, session).deleteByPortfolioId(id3, connection);
        Logger.logTrace("Deleted " + observerCount + " entries from WorkflPfObserver for portfolio ID '" + id3 + "'.");

        long metaDataCount = new WorkflPfMetaDataDao(context, session).deleteByPortfolio(id3, orgId, connection);
        Logger.logTrace("Deleted " + metaDataCount + " entries from WorkflPfMetaData for portfolio ID '" + id3 + "'.");
    }

    /**
     * Find portfolios that relate to the workflow id.
     */
    @NotNull
    public List<WorkflPortfolio> findPortfoliosByWorkflowId(Long workflowId, java.sql.Connection conn) throws SQLException {
        // Example search with only the workflow ID set; the @NotNull result lets deletePortfolio
        // and deletePortfoliosOfWorkflow call size and isEmpty directly.
        WorkflPortfolio workflPortfolio = new WorkflPortfolio();
        workflPortfolio.setWorkflowId(workflowId);
        return findByExample(workflPortfolio, conn);
    }

    /**
     * Calculate the number of workflow portfolios by name.
     *
     * @param name
     *            The portfolio name.
     * @param orgId
     *            The portfolio org id.
     * @param connection
     *            The connection to the database.
     * @return Return the number of workflow portfolios with the same name.
     */
    public long countPortfoliosByName(String name, Long orgId, Connection connection)
        throws SQLException {
        // A null orgId throws NullPointerException with this message; otherwise countBo counts
        // portfolios of this organisation with this name.
        Objects.requireNonNull(orgId, "Cannot get number of workflow portfolio by name. OrgId is null.");
        WorkflPortfolio portfolio = new WorkflPortfolio();
        portfolio.setOrgId(orgId);
        portfolio.setName(name);
        return countBo(portfolio, connection);
    }

    /**
     * Get a workflow portfolio by id.
     *
     * @param id3
     *            The portfolio id.
     * @param connection
     *            The connection to the database.
     * @return Return a {@link WorkflPortfolio}.
     */
    public WorkflPortfolio getPortfolio(Long id3, Connection connection) throws SQLException, SecSignerException {
        // Plain delegation to getById; deletePortfolio relies on it to load the portfolio before
        // removing it.
        return getById(id3, connection);
    }

    /**
     * Reassign a {@link WorkflPortfolio} to a {@link WorkflPfStep}.
     *
     * @param portfolioId
     *            The {@link WorkflPortfolio} id.
     * @param workflPfStepId
     *            The {@link WorkflPfStep} id.
     * @param conn
     *            The connection to the database.
     */
    public void reassignPortfolio(Long portfolioId, Long workflPfStepId, Connection conn) throws BoException, SecSignerException, SQLException {
        // Two examples drive the update: setPortfolio carries the new step ID to write,
        // wherePortfolio the portfolio ID to match.
        WorkflPortfolio setPortfolio = new WorkflPortfolio();
        setPortfolio.setWorkflPfStepId(workflPfStepId);

        WorkflPortfolio wherePortfolio = new WorkflPortfolio();
        wherePortfolio.setId(portfolioId);
        update(setPortfolio, wherePortfolio, conn);
    }

    /**
     * Create an valid new {@link WorkflPortfolio}. Portfolio title, change
     * date, start date and starter set to valid default values.
     *
     * @param title
     *            The portfolio title
     * @param starter
     *            User who starts the workflow for the portfolio.
     * @param orgId
     *            The organization id.
     * @return Return a valid new {@link WorkflPortfolio}.
     */
    public static WorkflPortfolio createPortfolio(String title, Long starter, Long orgId) throws SecSignerException {
        // Starter and organisation must be set; a null for either throws SecSignerException, while
        // the title may be empty.
        if (starter == null) {
            throw new SecSignerException("Cannot create a new portfolio. UserIdId is null.");
        }
        if (orgId == null) {
            throw new SecSignerException("Cannot create a new portfolio. OrgId is null.");
        }

        Date now = new Date();
        WorkflPortfolio portfolio = new WorkflPortfolio();
        portfolio.setName(title);
        // A null or empty title is replaced by now.toString(), the same instant used for the
        // change and start dates.
        if (StringUtil.isNullOrEmpty(title)) {
            portfolio.setName(now.toString());
        }
        portfolio.setDateChanged(now);
        portfolio.setStartDate(now);
        portfolio.setStartedBy(starter);
        portfolio.setOrgId(orgId);
        // Status and type both start at 1, and the three flags below follow their inline comments.
        portfolio.setWorkflPfStatusId(Integer.valueOf(1));
        portfolio.setWorkflPfTypeId(Integer.valueOf(1));
        portfolio.setPending(Boolean.FALSE); // Not pending
        portfolio.setDeletionUntimed(Boolean.TRUE); // Logical deletion not yet timed
        portfolio.setSignUploadedDocs(Boolean.FALSE); // The initial uploaded documents needs not to be signed

        // The transaction ID joins 32 random bytes with orgId, starter and the creation time in
        // milliseconds, separated by "-", so two portfolios by one starter in the same millisecond
        // still differ in the random part.
        byte[] transactionRaw = OidcTokenManager.generateRandomBytes(32);
        String transaction = new String(transactionRaw, StandardCharsets.UTF_8) + "-" + orgId + "-" + starter+ "-" + now.getTime();
        portfolio.setTransactionId(transaction);

        // Returned without being saved; no connection is used, so the caller must persist it.
        return portfolio;
    }

    /**
     * Check if the portfolio has the completed state.
     *
     * @param portfolio
     *            The portfolio.
     * @return True if the portfolio has the completed state, otherwise false.
     */
    public static boolean isCompletedState(WorkflPortfolio portfolio) {
        // Delegates to hasState, so a null portfolio or a null state yields false.
        return hasState(portfolio, 7);
    }

    /**
     * Check if the portfolio has the active state.
     *
     * @param portfolio
     *            The portfolio.
     * @return True if the portfolio has the active state, otherwise false.
     */
    public static boolean isActiveState(WorkflPortfolio portfolio) {
        return hasState(portfolio, 2);
    }

    /**
     * Check if the portfolio has the new state.
     *
     * @param portfolio
     *            The portfolio.
     * @return True if the portfolio has the new state, otherwise false.
     */
    public static boolean isNewState(WorkflPortfolio portfolio) {
        return hasState(portfolio, 1);
    }

    /**
     * Check if the portfolio has one of the end states.
     *
     * @param portfolio
     *            The portfolio.
     * @return True if the portfolio has one of the end states, otherwise false.
     */
    public static boolean isEndState(WorkflPortfolio portfolio) {
        // True if the state equals any one of four end values; a null portfolio or null state
        // yields false.
        return hasState(portfolio, 10)
            || hasState(portfolio, 43)
            || hasState(portfolio, 47)
            || hasState(portfolio, 44);
    }

    private static boolean hasState(WorkflPortfolio portfolio, int state) {
        // Compares portfolioState, not the workflPfStatusId read by the deletion job; both null
        // checks come first so the Integer comparison never unboxes null.
        return portfolio != null && portfolio.getPortfolioState() != null && portfolio.getPortfolioState() == state;
    }
}
