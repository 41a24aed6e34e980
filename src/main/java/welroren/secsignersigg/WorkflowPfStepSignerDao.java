package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflStepSigner;

/**
 * DAO for portfolio step signers. Signer type 3 is used for external signers and type 4 for
 * finished ones.
 */
public class WorkflowPfStepSignerDao extends BaseDao<WflPfStepSigner> {

    /**
     * Returns a string that joins the signer names with a comma and space in between them.
     *
     * @param workflPfStepSigners a list of workflow portfolio step signers
     */
    public static String joinSignerNames(List<WflPfStepSigner> workflPfStepSigners) {
        // Null input gives null, and an empty list gives an empty string.
        if (workflPfStepSigners == null) {
            return null;
        }
        return workflPfStepSigners.stream().map(WorkflStepSigner::getSignerName).collect(Collectors.joining(", "));
    }

    public WorkflowPfStepSignerDao(RequestContext requestContext, DaoConfig session) {
        super(requestContext, session);
    }

    @Override
    protected WflPfStepSigner createBo() {
        return new WflPfStepSigner();
    }

    /**
     * Finds all workflow portfolio step signers for the given workflow portfolio step id and portfolio id.
     *
     * @param workflPfStepId    the workflow portfolio step id
     * @param portfolioId       the workflow portfolio id
     * @param connection        open database connection
     * @return the list of found step signers (might be empty)
     * @throws SecSignerException if one of the mandatory input parameters is not set
     * @throws SQLException       if the SQL query fails
     */
    public List<WflPfStepSigner> findByStepAndPortfolio(Long workflPfStepId, Long portfolioId, Connection connection) throws SecSignerException, SQLException {
        if (workflPfStepId == null) {
            throw new SecSignerException("Cannot get workflow portfolio step signer for workflow step id. Workflow portfolio step id is null.");
        }
        if (portfolioId == null) {
            throw new SecSignerException("Cannot get workflow portfolio step signer for workflow step id. Workflow portfolio id is null.");
        }
        WflPfStepSigner signerPattern = new WflPfStepSigner();
        signerPattern.setWorkflPfStepId(workflPfStepId);
        signerPattern.setPortfolioId(portfolioId);
        return findByExample(signerPattern, connection);
    }

    /**
     * Checks if a workflow portfolio step has any external signers.
     * The step ID is mandatory and the portfolio ID is mandatory too.
     *
     * @param workflPfStepId    the ID of the workflow portfolio step to check
     * @param portfolioId       the workflow portfolio id to which this step belongs to
     * @param connection        open database connection
     * @return true if an external signer exists, false otherwise
     * @throws SecSignerException if one of the mandatory input parameters is not set
     * @throws SQLException       if the SQL query fails
     */
    public boolean hasExternalSigner(Long workflPfStepId, Long portfolioId, Connection connection) throws SecSignerException, SQLException {
        if (workflPfStepId == null) {
            throw new SecSignerException("Cannot check if workflow portfolio step has external signer. Workflow portfolio step id is null.");
        }
        if (portfolioId == null) {
            throw new SecSignerException("Cannot check if workflow portfolio step has external signer. Workflow portfolio id is null.");
        }
        WflPfStepSigner signerPattern = new WflPfStepSigner();
        signerPattern.setWorkflPfStepId(workflPfStepId);
        signerPattern.setPortfolioId(portfolioId);
        // Counts only signers of type 3 in this step and portfolio.
        signerPattern.setWorkflSignerTypeId(3L);
        return countBo(signerPattern, connection) > 0;
    }

    /**
     * Find first active external signer.
     * The step ID is mandatory and the portfolio ID is mandatory too.
     *
     * @param workflPfStepId    the ID of the workflow portfolio step to check
     * @param portfolioId       the workflow portfolio id to which this step belongs to
     * @param connection        open database connection
     * @return the first found external step signer, or null if none is found
     * @throws SecSignerException if one of the mandatory input parameters is not set
     * @throws SQLException       if the SQL query fails
     */
    public WflPfStepSigner findExternalSigner(Long workflPfStepId, Long portfolioId, Connection connection) throws SecSignerException, SQLException {
        if (workflPfStepId == null) {
            throw new SecSignerException("Cannot get workflow portfolio step external signer. Workflow portfolio step id is null.");
        }
        if (portfolioId == null) {
            throw new SecSignerException("Cannot get if workflow portfolio step external signer. Workflow portfolio id is null.");
        }
        WflPfStepSigner signerPattern = new WflPfStepSigner();
        signerPattern.setWorkflPfStepId(workflPfStepId);
        signerPattern.setPortfolioId(portfolioId);
        // Inactive type 3 signers are ignored. If several match, the first one returned wins.
        signerPattern.setActive(true);
        signerPattern.setWorkflSignerTypeId(3L);
        List<WflPfStepSigner> foundSignerList = findByExample(signerPattern, connection);
        if (CollectionUtils.isEmpty(foundSignerList)) {
            return null;
        }
        return foundSignerList.get(0);
    }

    public WflPfStepSigner findBySecret(String secret, Connection connection) throws SQLException, SecSignerException {
        if (secret == null) {
            throw new SecSignerException("Cannot get workflow portfolio step signer for external signer secret. The secret is null.");
        }
        WflPfStepSigner stepSignerPattern = new WflPfStepSigner();
        // The secret is matched against ExtUserName2 of type 3 signers. More than one match is an
        // error rather than a pick.
        stepSignerPattern.setExtUserName2(secret);
        stepSignerPattern.setWorkflSignerTypeId(3L);
        List<WflPfStepSigner> existingSigners = findByExample(stepSignerPattern, connection);
        if (existingSigners.isEmpty()) {
            return null;
        } else if (existingSigners.size() != 1) {
            throw new SecSignerException("Found " + existingSigners.size() +
                    " workflow portfolio step signer for secret '" + secret + "'. Must be exactly 1!");
        }
        return existingSigners.get(0);
    }

    /**
     * Finds all workflow portfolio step signers for the given ID.
     *
     * @param workflPfStepId    workflow portfolio step ID
     * @param connection        open database connection
     * @return list of workflow portfolio step signers (might be empty)
     * @throws SQLException       if a database error occurs
     * @throws SecSignerException if a pattern with invalid conditions could be found
     */
    @NotNull
    public List<WflPfStepSigner> findByStep(Long workflPfStepId, Connection connection) throws SQLException, SecSignerException {
        WflPfStepSigner signerPattern = new WflPfStepSigner();
        return findByStepAndPattern(workflPfStepId, signerPattern, connection);
    }

    @NotNull
    public List<WflPfStepSigner> findByStepAndSigner(Long workflPfStepId, Long workflPfStepSignerId, Connection connection) throws SQLException, SecSignerException {
        WflPfStepSigner signerPattern = new WflPfStepSigner();
        signerPattern.setWorkflPfStepId(workflPfStepSignerId);
        return findByStepAndPattern(workflPfStepId, signerPattern, connection);
    }

    /**
     * Finds all workflow portfolio step signers of the steps whose processed flag is false.
     * Returns signers ordered by workflow index.
     *
     * @param workflPfStepId    workflow portfolio step ID
     * @param connection        open database connection
     * @return the list of found signers (might be empty)
     * @throws SQLException       if a database error occurs
     * @throws SecSignerException if a pattern with invalid conditions could be found
     */
    public List<WflPfStepSigner> findNonExternalByStep(Long workflPfStepId, Connection connection) throws SQLException, SecSignerException {
        // The method name does not say it, but this selects signers of unprocessed steps, in
        // workflow index order.
        boolean processed = false;
        return findByStepWithFlag(workflPfStepId, processed, connection);
    }

    /**
     * Finds all workflow portfolio step signers of the steps whose processed flag is true.
     * Returns signers ordered by workflow index.
     *
     * @param workflPfStepId    workflow portfolio step ID
     * @param connection        open database connection
     * @return the list of found signers (might be empty)
     * @throws SQLException       if a database error occurs
     * @throws SecSignerException if a pattern with invalid conditions could be found
     */
    public List<WflPfStepSigner> findExternalByStep(Long workflPfStepId, Connection connection) throws SQLException, SecSignerException {
        // The method name does not say it, but this selects signers of processed steps, in
        // workflow index order.
        boolean processed = true;
        return findByStepWithFlag(workflPfStepId, processed, connection);
    }

    /**
     * Finds all workflow portfolio step signers of the not deleted steps with the given processed flag.
     * Returns signers ordered by workflow index.
     *
     * @param workflPfStepId    workflow portfolio step ID
     * @param processed         the processed flag the steps must have
     * @param connection        open database connection
     * @return the list of found signers (might be empty)
     * @throws SQLException       if a database error occurs
     * @throws SecSignerException if a pattern with invalid conditions could be found
     */
    @NotNull
    private final List<WflPfStepSigner> findByStepWithFlag(Long workflPfStepId, boolean processed, Connection connection) throws SQLException, SecSignerException {
        // This dummy carries ID 1 and is removed from the step pattern, so the step with ID 1 is
        // never matched.
        WorkflPfStep stepDummy = new WorkflPfStep();
        stepDummy.setId((long) 1);

        WorkflPfStep workflPfStepPattern = new WorkflPfStep();
        // The argument is matched against the step's portfolio ID, so it is in effect a portfolio
        // ID.
        workflPfStepPattern.setPortfolioId(workflPfStepId);
        workflPfStepPattern.setProcessed(processed);
        workflPfStepPattern.setDeleted(false);
        //we are not interested in the step with ID 1.
        workflPfStepPattern.remove(stepDummy);
        //sort by workflow_index
        workflPfStepPattern.setName("WorkflPfStep");
        // The step pattern doubles as a subquery: the name sets the table and the code sets the
        // sort order.
        workflPfStepPattern.setCode("workflowIndex ASC");

        WflPfStepSigner signerPattern = new WflPfStepSigner();
        try {
            signerPattern.addCondition("workflPfStepId", 12, workflPfStepPattern);
        } catch (DatabaseException e) {
            throw new SecSignerException("Cannot set QBE pattern for workflPfStepId for table WorkflPfStepSigner", e);
        }

        return findByExample(signerPattern, connection);
    }

    @NotNull
    private final List<WflPfStepSigner> findByStepAndPattern(Long workflPfStepId, @NotNull WflPfStepSigner signerPattern, Connection connection) throws SecSignerException, SQLException {
        WorkflPfStep stepDummy = new WorkflPfStep();
        stepDummy.setId((long) 1);

        WorkflPfStep workflPfStepPattern = new WorkflPfStep();
        workflPfStepPattern.setPortfolioId(workflPfStepId);
        workflPfStepPattern.setDeleted(false);
        //we are not interested in the step with ID 1.
        workflPfStepPattern.remove(stepDummy);
        workflPfStepPattern.setName("WorkflPfStep");
        //sort by workflow_index
        workflPfStepPattern.setCode("workflowIndex ASC");

        // The signer's step ID is moved onto the step subquery and cleared on the signer. Keeping
        // both would add a second, plain equality condition on the same column.
        if (signerPattern.getWorkflPfStepId() != null) {
            workflPfStepPattern.setId(signerPattern.getWorkflPfStepId());
        }
        try {
            signerPattern.setWorkflPfStepId(null);
            signerPattern.addCondition("workflPfStepId", 12, workflPfStepPattern);
        } catch (DatabaseException e) {
            throw new SecSignerException("Cannot set QBE pattern for workflPfStepId for table WorkflPfStepSigner", e);
        }

        return findByExample(signerPattern, connection);
    }

    /**
     * Count all workflow portfolio step signers for the given portfolio step.
     *
     * @param workflPfStepId    workflow portfolio step ID
     * @param connection        open database connection
     * @return number of entries in the DB table for the given step ID
     * @throws SecSignerException if a pattern with invalid conditions could be found
     * @throws SQLException       if a database error occurs
     */
    public long countByStep(Long workflPfStepId, Connection connection) throws SecSignerException, SQLException {
        // Same filter as findByStep (not deleted, step ID 1 left out) but without the sort,
        // because only a count is needed.
        WorkflPfStep stepDummy = new WorkflPfStep();
        stepDummy.setId((long) 1);

        WorkflPfStep workflPfStepPattern = new WorkflPfStep();
        workflPfStepPattern.setPortfolioId(workflPfStepId);
        workflPfStepPattern.setDeleted(false);
        //we are not interested in the step with ID 1.
        workflPfStepPattern.remove(stepDummy);
        workflPfStepPattern.setName("WorkflPfStep");

        WflPfStepSigner signerPattern = new WflPfStepSigner();
        try {
            signerPattern.addCondition("workflPfStepId", 12, workflPfStepPattern);
        } catch (DatabaseException e) {
            throw new SecSignerException("Cannot set QBE pattern for workflPfStepId for table WorkflPfStepSigner", e);
        }
        return countBo(signerPattern, connection);
    }

    /**
     * Check if this step has pending signers.
     *
     * @param workflPfStep the workflow portfolio step
     * @param connection   open database connection
     * @return true if the step has a signer whose signer type is not the finished signer type
     * @throws SQLException if a database error occurs
     */
    public boolean hasPendingSigners(WorkflPfStep workflPfStep, Connection connection) throws SQLException {
        WflPfStepSigner stepSigner = new WflPfStepSigner();
        stepSigner.setPortfolioId(workflPfStep.getPortfolioId());
        stepSigner.setWorkflPfStepId(workflPfStep.getId());
        // With no signers this returns false. Otherwise it is true if any signer's type is not 4;
        // a null type ID throws.
        return findByExample(stepSigner, connection).stream()
                //Must be at least one signer + that signer is not a finished signer
                .anyMatch(s -> s.getWorkflSignerTypeId().intValue() != 4);
    }

    /**
     * @param workflPfStep the workflow portfolio step
     * @param connection   open database connection
     * @return the first finished signer of the step, or null if none is found
     * @throws SQLException if a database error occurs
     */
    public WflPfStepSigner findFinishedSigner(WorkflPfStep workflPfStep, Connection connection) throws SQLException {
        WflPfStepSigner finishedPfStepSigner = new WflPfStepSigner();
        finishedPfStepSigner.setPortfolioId(workflPfStep.getPortfolioId());
        finishedPfStepSigner.setWorkflPfStepId(workflPfStep.getId());
        // Type 4 marks a finished signer. If there are several, the first one returned is used.
        finishedPfStepSigner.setWorkflSignerTypeId(4L);
        List<WflPfStepSigner> pfStepSigners = findByExample(finishedPfStepSigner, connection);
        if (!pfStepSigners.isEmpty()) {
            return pfStepSigners.get(0);
        } else {
            return null;
        }
    }

    /**
     * Finds all workflow portfolio step signers for a step ID that finished the active process.
     *
     * @param workflPfStepId portfolio step ID for which to find signers
     * @param connection     open database connection
     * @return the found step signers
     * @throws SQLException       if a database error occurs
     * @throws SecSignerException if a pattern with invalid conditions could be found
     */
    public List<WflPfStepSigner> findCompletedByStep(Long workflPfStepId, Connection connection) throws SQLException, SecSignerException {
        WflPfStepSigner signerPattern = new WflPfStepSigner();
        signerPattern.setWorkflSignerTypeId(4L);
        // The step ID argument is matched as a portfolio ID here, on the signer and on the step
        // subquery alike.
        signerPattern.setPortfolioId(workflPfStepId);

        return findBySignerPattern(workflPfStepId, signerPattern, connection);
    }

    public List<WflPfStepSigner> findFlaggedByStep(Long workflPfStepId, Connection connection) throws SQLException, SecSignerException {
        WflPfStepSigner signerPattern = new WflPfStepSigner();
        // Selects placeholder signers of the portfolio, using the same step filter as
        // findCompletedByStep.
        signerPattern.setIsPlaceholder(true);
        signerPattern.setPortfolioId(workflPfStepId);

        return findBySignerPattern(workflPfStepId, signerPattern, connection);
    }

    /**
     * Internal method: we need always similar query for the pattern.
     *
     * @param workflPfStepId    workflow portfolio step ID
     * @param signerPattern the given signer pattern, for step ID or portfolio ID this method adds a pattern
     * @param connection        open database connection
     * @return the found step signers
     * @throws SQLException       if a database error occurs
     * @throws SecSignerException if a pattern with invalid conditions could be found
     */
    @NotNull
    private final List<WflPfStepSigner> findBySignerPattern(Long workflPfStepId, WflPfStepSigner signerPattern, Connection connection) throws SecSignerException, SQLException {
        WorkflPfStep stepDummy = new WorkflPfStep();
        stepDummy.setId((long) 1);

        WorkflPfStep workflPfStepPattern = new WorkflPfStep();
        // Unlike the other step queries, this one does not filter out deleted steps.
        workflPfStepPattern.setPortfolioId(workflPfStepId);
        //we are not interested in the step with ID 1.
        workflPfStepPattern.remove(stepDummy);

        workflPfStepPattern.setName("WorkflPfStep");
        //sort by workflow_index
        workflPfStepPattern.setCode("workflowIndex ASC");

        if (signerPattern == null) {
            signerPattern = new WflPfStepSigner();
        }
        try {
            signerPattern.addCondition("workflPfStepId", 12, workflPfStepPattern);
        } catch (DatabaseException e) {
            throw new SecSignerException("Cannot set QBE pattern for workflPfStepId for table WflPfStepSigner", e);
        }
        return findByExample(signerPattern, connection);
    }

    /**
     * Delete all signers for workflow portfolio step IDs found for the given list of
     * workflow portfolio step IDs.
     *
     * @param workflPfStepIds the list of step IDs. All signers with this step is are deleted.
     * @param connection      open database connection
     * @throws LengthLimitException if a validation error occurs
     * @throws SecSignerException  if a pattern with invalid conditions could be found
     * @throws SQLException        if a database error occurs
     * @throws DatabaseException   if a database error occurs
     */
    public void deleteByPortfolioSteps(Collection<Long> workflPfStepIds, Connection connection) throws LengthLimitException, SecSignerException, SQLException, DatabaseException {
        // first clear references to the step signers
        WflPfStepSigner stepSignerPattern = new WflPfStepSigner();
        // Collects the signers of all the given steps so that references to them can be cleared
        // before the rows are deleted.
        stepSignerPattern.addCondition("workflPfStepId", 12, workflPfStepIds);
        List<WflPfStepSigner> stepSigners = findByExample(stepSignerPattern, connection);
        if (CollectionUtils.isNotEmpty(stepSigners)) {
            List<Long> stepSignerIdList = BaseDao.idsOf(stepSigners);
            WflPfStepSigner toUpdate = new WflPfStepSigner();
            // The update writes only wflPfStepSignerRef, and the pattern sets no value for it, so
            // references to the signers about to be deleted are nulled. Otherwise they would point
            // at deleted rows.
            toUpdate.addCondition("wflPfStepSignerRef", 12, stepSignerIdList);
            WflPfStepSigner pattern = new WflPfStepSigner();
            pattern.setSelectedAttributes(new String[]{"wflPfStepSignerRef"});
            updateBo(pattern, toUpdate, connection);
        }
        // Deletes step by step and only logs the count, so a step with no signers is not an error.
        for (Long workflPfStepId : workflPfStepIds) {
            WflPfStepSigner pattern = new WflPfStepSigner();
            pattern.setWorkflPfStepId(workflPfStepId);
            long deleted = delete(pattern, connection);
            Logger.logTrace("Deleted " + deleted + " entries from WflPfStepSigner for workflow portfolio step " + workflPfStepId);
        }
    }

    public void applyStepSigner(WflPfStepSigner wflPfStepSigner, CardRequest signerContext) {
        // A pending signer becomes an external type 3 signer, with contact data from the smartcard
        // data when there is any.
        if (signerContext.isPending()) {
            ProfileData signerData = signerContext.getSmartcard();
            if (signerData != null) {
                wflPfStepSigner.setEmailAddress(signerData.getEmailAddress());
                wflPfStepSigner.setMobilePhoneNr(signerData.getMobilPhoneNr());
            }
            wflPfStepSigner.setIsExtern(true);
            wflPfStepSigner.setWorkflSignerTypeId(3L);
        } else {
            // Otherwise the org ID from the context is stored as the user ID and the type is set
            // to 1. In both cases the placeholder flag is cleared.
            wflPfStepSigner.setUserIdId(signerContext.getOrgId());
            wflPfStepSigner.setWorkflSignerTypeId(1L);
        }
        wflPfStepSigner.setIsPlaceholder(false);
    }

    @Override
    public void save(BusinessObject workflPfStepSigner, Connection connection) throws DatabaseException, SecSignerException, SQLException, LengthLimitException {
        super.saveBoFlagged(workflPfStepSigner, connection, workflPfStepSigner.isSingleKey());
    }

    /**
     * Finds all workflow portfolio step signers of a workflow portfolio.
     *
     * @param portfolioId the workflow portfolio id
     * @param connection  open database connection
     * @return the found step signers (might be empty)
     * @throws SQLException if the SQL query fails
     */
    public List<WflPfStepSigner> findByPortfolio(Long portfolioId, Connection connection) throws SQLException {
        WflPfStepSigner signerPattern = new WflPfStepSigner();
        signerPattern.setPortfolioId(portfolioId);
        return findByExample(signerPattern, connection);
    }

    /**
     * Leaves the named columns out of an update with the given values: an update writes only the
     * attributes that have a value, so the values of these columns are cleared.
     */
    public void excludeColumns(WflPfStepSigner values, List<String> columns) throws AttributeNotFoundException {
        for (String column : columns) {
            setAttribute(values, column, null);
        }
    }
}
