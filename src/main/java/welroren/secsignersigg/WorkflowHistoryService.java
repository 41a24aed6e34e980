package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflDocHistory;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowHistory;
import welroren.workflow.bo.WorkflowStep;

/**
 * Service for workflow history rows. Every query is limited to one portfolio; queryHistories
 * enforces this.
 */
public class WorkflowHistoryService extends BaseDao<WorkflowHistory> {
    /**
     * Create business logic for {@link WorkflowHistory} service.
     *
     * @param context The request context.
     * @param session The app server session.
     */
    public WorkflowHistoryService(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected WorkflowHistory createBo() {
        return new WorkflowHistory();
    }

    /**
     * Find the latest workflow history entry for the given portfolio.
     *
     * @param portfolioId bo ID of the portfolio
     * @param connection db connection
     * @return history entry; <code>null</code>, if not found or the lookup failed
     */
    public WorkflowHistory findLatestHistory(Long portfolioId, Connection connection) {
        try {
            // Any lookup failure is logged and turned into null, so callers cannot tell a missing
            // entry from a database error.
            WorkflowHistory query = new WorkflowHistory();
            query.setPortfolioId(portfolioId);
            query.setCode("dateCreated DESC");
            List<WorkflowHistory> histories = queryHistories(query, null, null, connection);
            return histories.isEmpty() ? null : histories.get(0);
        } catch (SQLException | SecSignerException e) {
            Logger.logException(e);
            return null;
        }
    }

    /**
     * Finds worflow histories for given workflow portfolio id.
     *
     * @param portfolioIds list of IDs of portfolio bo's
     * @param statusIds    statuses
     * @param connection   db connection
     * @return a map from portfolio ID to list of {@link WorkflowHistory} attached to this
     * portfolio
     * @throws SecSignerException DB query failed.
     */
    public Map<Long, List<WorkflowHistory>> findHistoriesByPortfolios(List<Long> portfolioIds, int[] statusIds, Connection connection) throws SecSignerException, SQLException {
        // An empty or null list returns an immutable empty map without querying.
        if (CollectionUtils.isEmpty(portfolioIds)) {
            return Collections.emptyMap();  // no portfolios
        }

        WorkflowHistory query = new WorkflowHistory();

        // set statuses filter:
        if (statusIds != null && statusIds.length > 0) {
            // A single status uses a plain equality match. Two or more use condition type 12,
            // which takes a set of values.
            if (statusIds.length == 1) {
                query.setWorkflPfStatusId((long) statusIds[0]);
            } else {
                try {
                    // Duplicate status IDs collapse in the set. For example, {3, 3, 5} filters on
                    // 3 and 5.
                    query.addCondition("workflPfStatusId", 12, ArrayUtils.toSet(statusIds));
                } catch (BoException e) {
                    throw new SecSignerException("Cannot set QBE pattern for workflPfStatusId in WorkflowHistory: " + e.getMessage(), e);
                }
            }
        }

        // set portfolio filter:
        if (portfolioIds.size() == 1) {
            query.setPortfolioId(portfolioIds.get(0));
        } else {
            try {
                query.addCondition("portfolioId", 12, portfolioIds);
            } catch (BoException e) {
                throw new SecSignerException("Cannot set QBE IN pattern portfolioId in WorkflowHistory: " + e.getMessage(), e);
            }
        }

        List<WorkflowHistory> findings = findByExample(query, connection);

        // group histories by portfolio:
        Map<Long, List<WorkflowHistory>> portfolioHistories = new HashMap<>();
        for (WorkflowHistory history : findings) {
            Long portfolioId = history.getPortfolioId();
            // Histories without a portfolio ID are skipped, so the map only has keys for
            // portfolios that have entries.
            if (portfolioId == null) continue;

            portfolioHistories.computeIfAbsent(portfolioId, k -> new ArrayList<>()).add(history);
        }

        return portfolioHistories;
    }

    /**
     * Returns the status IDs of the histories of the given workflow portfolio, newest first.
     *
     * @param portfolioId workflow portfolio bo id
     * @param connection  db connection
     * @return status ids; <code>null</code>, if none found
     * @throws SecSignerException DB query failed.
     */
    public List<Integer> findOldStatuses(Long portfolioId, Connection connection) throws SecSignerException, SQLException {
        // Status 1 is named pending here. It is placed in a pattern that is removed from the query
        // below.
        final long STATUS_ID_PENDING = 1L;

        if (portfolioId == null) {
            throw new SecSignerException("Cannot get old sttaus of portfolio. Portfolio ID is null.");
        }
        WorkflowHistory qbeHasStatus = new WorkflowHistory();
        qbeHasStatus.setWorkflPfStatusId(STATUS_ID_PENDING);

        WorkflowHistory qbePortfolioId = new WorkflowHistory();
        qbePortfolioId.setPortfolioId(portfolioId);
        // The order clause puts the newest entries first.
        qbePortfolioId.setCode("dateCreated DESC");

        // Combines the pending-status pattern with the portfolio query through remove, as in the
        // other services.
        qbePortfolioId.remove(qbeHasStatus);

        // get all histories for portfolio
        List<WorkflowHistory> histories = findByExample(qbePortfolioId, connection);
        if (CollectionUtils.isNotEmpty(histories)) {
            // A null status ID on any entry would throw a NullPointerException when unboxed here.
            return histories.stream()
                    .map(h -> h.getWorkflowPfStatusId().intValue())
                    .collect(Collectors.toList());
        }

        // Returns null, not an empty list, when there are no entries. Callers must check for null.
        return null;
    }

    /**
     * Returns document histories that belong to histories for given portfolio and step. Note that a history may have
     * any status assigned.
     *
     * @param portfolio  workflow portfolio
     * @param step       workflow step
     * @param statuses   for filtering this args value.if not specified, all the workflow document history entries are
     *                   returned
     * @param connection db connection
     * @return document histories
     * @throws SecSignerException DB query failed.
     */
    @NotNull
    public List<WorkflDocHistory> findDocHistories(WorkflPortfolio portfolio, WorkflowStep step, int[] statuses, Connection connection) throws SecSignerException, SQLException {
        List<WorkflowHistory> histories = findHistoriesForStep(portfolio, step, statuses, connection);
        if (histories.isEmpty()) {
            return Collections.emptyList();
        }

        // get all document histories for found ids:
        final List<Long> ids = getIdList(histories);
        return new WorkflDocHistoryDao(context, session).findByHistoryIds(ids, connection);
    }

    /**
     * Returns all step ids that refer to the given portfolio, in the status given by statusIds.
     *
     * @param portfolio  workflow portfolio
     * @param statusIds  parameter for filtering this args value.if not specified, all the workflow histories entries
     *                   are returned
     * @param connection db connection
     * @return workflow step ids
     * @throws SecSignerException DB query failed.
     */
    public List<Long> findStepIds(WorkflPortfolio portfolio, int[] statusIds, Connection connection) throws SecSignerException, SQLException {
        List<WorkflowHistory> histories = findHistoriesForPortfolio(portfolio, statusIds, connection);
        if (histories.isEmpty()) {
            return Collections.emptyList();
        }

        // collect the step ids of the found histories:
        return histories.stream().map(WorkflowHistory::getWorkflowId).collect(Collectors.toList());
    }

    /**
     * Find workflow histories for given portfolio, without filtering by step.
     *
     * @param portfolio  workflow portfolio
     * @param statusIds  OPTIONAL values for filtering this args value.if not specified, all the workflow histories
     *                   entries are returned
     * @param connection db connection
     * @return workflow histories. Returned list is empty, if none was found.
     * @throws SecSignerException DB query failed.
     */
    public List<WorkflowHistory> findHistoriesForPortfolio(WorkflPortfolio portfolio, int[] statusIds, Connection connection) throws SecSignerException, SQLException {
        return findHistoriesForStep(portfolio, null, statusIds, connection);
    }

    /**
     * Finds all histories for given portfolio and step.
     *
     * @param portfolio  workflow portfolio
     * @param step       workflow step; MAY be <code>null</code>
     * @param statuses   OPTIONAL values for filtering this args value.if not specified, all the workflow histories
     *                   entries are returned
     * @param connection db connection
     * @return all histories that have the given portfolio and step (or any step, if no step is given). Returned list
     * is empty, if none was found.
     * @throws SecSignerException DB query failed.
     */
    public List<WorkflowHistory> findHistoriesForStep(WorkflPortfolio portfolio, WorkflowStep step, int[] statuses, Connection connection) throws SecSignerException, SQLException {
        if (portfolio == null) {
            throw new SecSignerException("Cannot get workflow history entry. Workflow portfolio is null.");
        }

        WorkflowHistory queryPortfolioStep = new WorkflowHistory();
        // The portfolio's getId3 value is its bo ID, and findHistoriesForStep uses it as the
        // portfolio filter.
        queryPortfolioStep.setPortfolioId(portfolio.getId());
        if (step != null) {
            // With no step, the step filter is left out and histories of all steps match.
            queryPortfolioStep.setWorkflowId(step.getId());
        }

        return queryHistories(queryPortfolioStep, null, statuses, connection);
    }

    /**
     * Find workflow histories for given portfolio ID, regardless what steps are assigned to the histories.
     *
     * @param portfolioId portfolio bo ID
     * @param connection  db connection
     * @return all found workflow histories
     * @throws SecSignerException DB query failed.
     */
    public List<WorkflowHistory> findHistoriesByPortfolioId(Long portfolioId, Connection connection) throws SecSignerException, SQLException {
        if (portfolioId == null) {
            throw new SecSignerException("Cannot get workflow history entry. Workflow portfolio ID is null.");
        }

        WorkflowHistory queryPortfolioStep = new WorkflowHistory();
        queryPortfolioStep.setPortfolioId(portfolioId);

        return queryHistories(queryPortfolioStep, (int[]) null, (int[]) null, connection);
    }

    /**
     * Get workflow histories for the workflow portfolio given by porteolioId and for
     * userIdID userid executing an action of given actiontypeids.
     *
     * @param porteolioId workflow portfolio
     * @param userid      user ID
     * @param actiontypes parameter for filtering this args value.if not specified, the workflow histories entries with
     *                    any action of the workflow actions are returned
     * @param statusids   parameter for filtering this args value.if not specified, the workflow histories entries with
     *                    any status of the workflow status are returned
     * @param connection  db connection
     * @return histories
     * @throws SecSignerException DB query failed.
     */
    @NotNull
    public List<WorkflowHistory> findHistoriesForUser(Long porteolioId, Long userid, int[] actiontypes, int[] statusids, Connection connection) throws SecSignerException, SQLException {
        if (porteolioId == null) {
            throw new SecSignerException("Cannot get workflow history entry for userIdId. Workflow portfolio ID is null.");
        }

        WorkflowHistory qbeUserId = new WorkflowHistory();
        qbeUserId.setPortfolioId(porteolioId);
        // A null user ID leaves the user unfiltered, assuming unset pattern fields do not
        // constrain the query.
        qbeUserId.setUserId(userid);

        return queryHistories(qbeUserId, actiontypes, statusids, connection);
    }

    /**
     * Returns all workflow histories for given portfolio with given user name.
     *
     * @param portfolioId workflow portfolio Business Object
     * @param userName    case insensitive
     * @param actiontypes clue value for filtering this args value.if not specified, the workflow histories entries with
     *                    any action of the workflow actions are returned
     * @param statusids   clue value for filtering this args value.if not specified, the workflow histories entries with
     *                    any status of the workflow status are returned
     * @param connection  db connection
     * @return workflow histories. Returned list is empty, if none was found.
     * @throws SecSignerException DB query failed.
     */
    @NotNull
    public List<WorkflowHistory> findHistoriesForUsername(Long portfolioId, String userName, int[] actiontypes, int[] statusids, Connection connection) throws SecSignerException, SQLException {
        if (portfolioId == null) {
            throw new SecSignerException("Cannot get workflow history entry for username. Workflow portfolio ID is null.");
        }
        if (userName == null) {
            throw new SecSignerException("Cannot get workflow history entry. Username is null.");
        }

        WorkflowHistory qbeUsername = new WorkflowHistory();
        qbeUsername.setPortfolioId(portfolioId);
        // The name is lowercased before matching, which makes the search case-insensitive only if
        // stored names are lowercase too.
        qbeUsername.setUserName(userName.toLowerCase());

        return queryHistories(qbeUsername, actiontypes, statusids, connection);
    }

    /**
     * Returns workflow histories with given query pattern.
     *
     * @param queryHistories Business Object pattern
     * @param actionTypes    query history for given action types
     * @param statuses       query history for given status
     * @param connection     db connection
     * @return results
     * @throws SecSignerException Parameters are invalid.
     * @throws SQLException       Query failed.
     */
    private final List<WorkflowHistory> queryHistories(WorkflowHistory queryHistories, int[] actionTypes, int[] statuses, Connection connection) throws SecSignerException, SQLException {
        // Any caller reaching the query without a portfolio is rejected, so no query can span all
        // portfolios.
        if (queryHistories == null) {
            throw new SecSignerException("Cannot get workflow history entry for username. Workflow history pattern is null.");
        }
        if (queryHistories.getPortfolioId() == null) {
            throw new SecSignerException("Cannot get workflow history entry for username. Workflow portfolio ID in workflow history pattern is null.");
        }

        // query for only the given statuses:
        Set<Long> statusIds = ArrayUtils.toSet(statuses);
        if (!statusIds.isEmpty()) {
            try {
                queryHistories.addCondition("workflPfStatusId", 12, statusIds);
            } catch (BoException e) {
                throw new SecSignerException("Cannot set QBE pattern for workflPfStatusId in WorkflowHistory: " + e.getMessage(), e);
            }
        }

        // query for only the given action types:
        Set<Long> typeIds = ArrayUtils.toSet(actionTypes);
        if (!typeIds.isEmpty()) {
            try {
                queryHistories.addCondition("wflActionTypeId", 12, typeIds);
            } catch (BoException e) {
                throw new SecSignerException("Cannot set QBE pattern for wflActionTypeId in WorkflowHistory: " + e.getMessage(), e);
            }
        }

        // The conditions are added to the caller's own pattern object, so it cannot be reused for
        // a different filter.
        return findByExample(queryHistories, connection);
    }

    /**
     * Get workflow history entry for given portfolio id and given step, for which the user id id is mapped.
     *
     * @param portfolioId portfolio ID
     * @param stepId      workflow step
     * @param connection  db connection
     * @return user ID; <code>null</code> if no such record in the database
     * @throws SecSignerException DB query failed.
     */
    public Long findStepHistoryId(Long portfolioId, Long stepId, Connection connection) throws SQLException, SecSignerException {
        if (portfolioId == null) {
            throw new SecSignerException("Cannot get workflow history entry. Workflow portfolio ID is null.");
        }
        if (stepId == null) {
            throw new SecSignerException("Cannot get workflow history entry. Workflow step ID is null.");
        }

        WorkflowHistory user = new WorkflowHistory();
        // The 1L marks the user attribute in a pattern that is removed from the query; it is not a
        // user ID lookup.
        user.setUserId(1L);

        WorkflowHistory query = new WorkflowHistory();
        query.setPortfolioId(portfolioId);
        query.setWorkflowId(stepId);

        query.remove(user);
        // reset runs after remove and before the query. Its effect on the pattern is not visible
        // here.
        query.reset();

        List<WorkflowHistory> histories = findByExample(query, connection);
        if (histories.isEmpty()) {
            return null;
        }

        // Only the first entry's user ID is returned, even if several histories match.
        return histories.get(0).getUserId();
    }


    /**
     * Create history entry for given portfolio with the given status.
     *
     * @param portfolio  workflow portfolio
     * @param statusId   of history item.
     * @param connection db connection
     * @throws SecSignerException DB insert failed.
     * @throws SQLException       DB insert failed.
     */
    public void createHistory(WorkflPortfolio portfolio, int statusId, Connection connection) throws SQLException, SecSignerException {
        if (portfolio == null) {
            throw new SecSignerException("Cannot create a workflow history entry. WorkflowPortfolio is null.");
        }

        WorkflowHistory history = new WorkflowHistory();
        history.setOrgId(portfolio.getOrgId());
        // Every new entry gets the current time as its start date.
        history.setStartDate(new Date());
        // Portfolio and history use different field names: the workflow ID goes into ltaId, the
        // step into workflowId, and the transaction ID into the context name.
        history.setLtaId(portfolio.getWorkflowId());
        history.setWorkflowId(portfolio.getWorkflPfStepId());
        history.setPortfolioId(portfolio.getId());
        history.setWorkflowContextName(portfolio.getTransactionId());
        history.setWorkflPfStatusId((long) statusId);
        try {
            insert(history, connection);
        } catch (BoException e) {
            throw new SecSignerException("Cannot insert entry in WorkflowHistory: " + e.getMessage(), e);
        }
    }

    /**
     * Create a workflow history entry for a given portfolio.
     *
     * @param history    the history described with a {@link WorkflowHistory} object.  Cannot be {@code null}.
     * @param connection the JDBC DB {@link Connection}
     * @throws SecSignerException if the operation fails
     */
    public void createHistoryEntry(@NotNull WorkflowHistory history, Connection connection) throws SecSignerException {
        Objects.requireNonNull(history, "Given WorkflowHistory object must not be null.");

        // The start date is overwritten even if the caller already set one.
        history.setStartDate(new Date());
        if (history.getPortfolioId() == null) throw new SecSignerException("Cannot create the workflow history entry. Portfolio ID is a not null field.");
        if (history.getWorkflowPfStatusId() == null) throw new SecSignerException("Cannot create the workflow history entry. Status ID is a not null field.");
        try {
            insert(history, connection);
        } catch (BoException | SQLException e) {
            throw new SecSignerException("Cannot insert entry into WorkflowHistory table: " + e.getMessage(), e);
        }
    }
}
