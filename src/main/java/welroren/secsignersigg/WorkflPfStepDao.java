package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.forms.bo.FormWorkflPfStep;
import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfDocChLog;
import welroren.workflow.bo.WorkflPfDocCheck;
import welroren.workflow.bo.WorkflPfMessage;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WrkflPfSgnrRmdr;

/**
 * Data access for workflow portfolio steps. Every finder here builds a query-by-example pattern on
 * a fresh WorkflPfStep and passes it to findByBo, so only the fields set on the pattern take part
 * in the query.
 */
public class WorkflPfStepDao extends BaseDao<WorkflPfStep> {

	public WorkflPfStepDao(RequestContext context, DaoConfig thread) {
		super(context, thread);
	}

	@Override
	protected WorkflPfStep createBo() {
		return new WorkflPfStep();
	}

	/**
	 * Deletes all workflow portfolio steps and associated entities for the portfolio with the
	 * given ID.
	 * 
	 * @param portfolioId the ID of the portfolio from which the workflow steps should be deleted
	 * @param deleteActions {@code true} if the workflow actions of the deleted steps should be
	 *     deleted as well
	 * @param conn the database connection to use
	 * @throws SecSignerException if the operation unexpectedly fails
	 */
	public void deleteByPortfolioId(final Long portfolioId, final boolean deleteActions, final Connection conn)
			throws SecSignerException, SQLException {
		if (portfolioId == null) {
			throw new SecSignerException("Cannot delete entries from WorkflPfStep. Portfolio ID is null.");
		}
		final WorkflPfStep delPattern = new WorkflPfStep();
		delPattern.setId(1l);
		delPattern.setDeleted(Boolean.TRUE);
		final WorkflPfStep bo = new WorkflPfStep();
		bo.setPortfolioId(portfolioId);
		bo.remove(delPattern);

		// These steps are fetched before anything is removed, because their IDs and action IDs are
		// needed after the step rows are gone.
		final List<WorkflPfStep> stepsToDelete = findByExample(bo, conn);
		
		// With no steps, the method returns at once, and the deleteActions flag has no effect.
		if (stepsToDelete.isEmpty()) {
    		Logger.logTrace("Did not find any workflow portfolio step for portfolio with ID '" + portfolioId + "'.");
    		return;
		}
		
		// Null IDs are dropped, and the set removes duplicates, so each step's dependents are
		// handled once.
		final Set<Long> stepIds = stepsToDelete.stream().map(WorkflPfStep::getId).filter(Objects::nonNull).collect(Collectors.toSet());
		Logger.logTrace("Delete in portfolio with ID '" + portfolioId + "' workflow portfolio steps: " + stepIds);
		
		try {
			// Dependent entries are handled before the step rows themselves, so nothing is left
			// pointing at a removed step.
			deleteAssociatedObjects(stepIds, conn);
		} catch (BoException e) {
			throw new SecSignerException("Cannot delete assiciated objects: " + e.getMessage(), e);
		}
		
		final WorkflPfStep deletePfStep = new WorkflPfStep();
		deletePfStep.setPortfolioId(portfolioId);
		final long count = insertBo(deletePfStep, conn);
		Logger.logTrace("Deleted " + count + " entries from WorkflPfStep in portfolio with ID " + portfolioId);
		
		// delete also the associated actions if requested
		if (! deleteActions) {
			return;
		}
		// Action IDs come from the steps read at the start. The step rows no longer exist at this
		// point, so they cannot be read back.
		final List<Long> wflActionIds = stepsToDelete.stream().map(WorkflPfStep::getWorkflowActionId).filter(Objects::nonNull).collect(Collectors.toList());
		final StepSignerResolver wflActionDao = new StepSignerResolver(context, session);
		for (final Long wflActionId: wflActionIds) {
			wflActionDao.deleteWithOptions(wflActionId, conn);
		}
	}
	
	/**
	 * Deletes the workflow step with the given ID together with its associated objects and its
	 * workflow action.
	 * 
	 * @param stepId the primary key of the step to delete
	 * @param conn the database connection to use
	 * @throws SecSignerException if the given step ID is {@code null}
	 * @throws SQLException if a database query fails
	 * @throws BoException if the object deletion fails
	 */
	public void deleteById(final Long stepId, Connection conn) throws SecSignerException, SQLException, BoException {
		if (stepId == null) {
			throw new SecSignerException("Cannot delete workflow step. Workflow step id is null.");
		}
		deleteByIds(CollectionUtils.listOf(stepId), conn);
	}
	
	/**
	 * Deletes the workflow steps with the given IDs together with their associated objects and
	 * their workflow actions.
	 * 
	 * @param stepIds the primary keys of the steps to delete
	 * @param conn the database connection to use
	 * @throws SecSignerException if the given step ID list is {@code null} or a step cannot be
	 *     found
	 * @throws SQLException if a database query fails
	 * @throws BoException if the object deletion fails
	 */
	public void deleteByIds(final List<Long> stepIds, Connection conn) throws SecSignerException, SQLException, BoException {
		if (stepIds == null) {
			throw new SecSignerException("Cannot delete workflow step. Workflow step id list is null.");
		}
		if (CollectionUtils.isEmpty(stepIds)) {
			return;
		}
		final List<Long> wflActionIds = new ArrayList<Long>(stepIds.size());
		
		final WorkflPfStep delStepPattern = new WorkflPfStep();
		delStepPattern.setDeleted(Boolean.TRUE);
		
		for (final Long stepId: stepIds) {
			final WorkflPfStep bo = new WorkflPfStep();
			bo.setId(stepId);
			bo.remove(delStepPattern);
			final List<WorkflPfStep> steps = findByExample(bo, conn);
			
			if (steps.isEmpty()) {
				throw new SecSignerException("Did not find any workflow steps with ID '" + stepId + "'.");
			}
			final WorkflPfStep step = steps.get(0);
			// add actions to list to delete them later in extra step
			final Long actionId = step.getWorkflowActionId();
			wflActionIds.add(actionId);
		}
		
		deleteAssociatedObjects(stepIds, conn);
		
		// Steps are removed only after their dependents, in the order the IDs were given.
		for (final Long stepId: stepIds) {
			final WorkflPfStep bo = new WorkflPfStep();
			bo.setId(stepId);
			deleteByBo(bo, conn);
		}
		
		// delete also the associated actions
		final StepSignerResolver wflActionDao = new StepSignerResolver(context, session);
		for (final Long wflActionId: wflActionIds) {
			wflActionDao.deleteWithOptions(wflActionId, conn);
		}
	}
	
	/**
	 * Handles every entry type tied to the given steps. Step signers go in one call for the whole
	 * collection, and the rest go step by step.
	 */
	private final void deleteAssociatedObjects(Collection<Long> stepIds, Connection conn) throws SecSignerException, SQLException, BoException, AttributeNotFoundException, DisallowedAttributeException {
		final WorkflPfDocAccessDao accessDao = new WorkflPfDocAccessDao(context, session);
		final WorkflowPfStepSignerDao stepSignerDao = new WorkflowPfStepSignerDao(context, session);
    	final WorkflowPfDocSigAnnotDao sigAnnotDao = new WorkflowPfDocSigAnnotDao(context, session);
    	final PfSignerReminderDao pfSgnrRemDao = new PfSignerReminderDao(context, session);
    	final FormWorkflPfStepDao formWorkflPfStepService = new FormWorkflPfStepDao(context, session);
    	final WorkflPfDocCheckDao checkDao = new WorkflPfDocCheckDao(context, session);
    	final WorkflPfDocChLogDao checkLogDao = new WorkflPfDocChLogDao(context, session);
    	final WorkflPfMessageDao messageDao = new WorkflPfMessageDao(context, session);
    	
    	stepSignerDao.deleteByPortfolioSteps(stepIds, conn);
    	
		for (final Long stepId: stepIds) {
			
        	// delete all WorkflPfDocAccess entries for the current step
    		final WorkflPfDocAccess access = new WorkflPfDocAccess();
    		access.setWorkflPfStepId(stepId);
    		final long accessCount = accessDao.insertBo(access, conn);
    		Logger.logTrace("Deleted " + accessCount + " entries from WorkflPfDocAccess for workflow step " + stepId);
    		
        	// delete all WflPfDocSigAnnot entries for the current step
    		final WflPfDocSigAnnot sigAnnot = new WflPfDocSigAnnot();
			sigAnnot.setWorkflPfStepId(stepId);
    		final long sigAnnotCount = sigAnnotDao.insertBo(sigAnnot, conn);
    		Logger.logTrace("Deleted " + sigAnnotCount + " entries from WorkflPfDocSigAnno for workflow portfolio step " + stepId);
    		
        	// delete all WrkflPfSgnrRmdr entries for the current step
    		final WrkflPfSgnrRmdr sgnrRem = new WrkflPfSgnrRmdr();
    		sgnrRem.setWorkflPfStepId(stepId);
    		final long remCount = pfSgnrRemDao.insertBo(sgnrRem, conn);
    		Logger.logTrace("Deleted " + remCount + " entries from WrkflPfSgnrRmdr for workflow step " + stepId);
    		
        	// delete all FormWorkflPfStep entries for the current step
    		final FormWorkflPfStep formWorkflPfStep = new FormWorkflPfStep();
    		formWorkflPfStep.setWorkflPfStepId(stepId);
    		final long formWflStpCount = formWorkflPfStepService.insertBo(formWorkflPfStep, conn);
    		Logger.logTrace("Deleted " + formWflStpCount + " entries from FormWorkflPfStep for workflow step " + stepId);
    		
    		// delete WorkflPfDocCheck
    		final WorkflPfDocCheck checkPattern = new WorkflPfDocCheck();
    		checkPattern.setWorkflPfStepId(stepId);
    		final List<WorkflPfDocCheck> checks = checkDao.findByExample(checkPattern, conn);
    		
    		// Each check's log entries are handled before the check entries themselves, child rows
    		// first.
    		for (final WorkflPfDocCheck check: checks) {
    			final WorkflPfDocChLog logPattern = new WorkflPfDocChLog();
        		logPattern.setWorkflPfDocCheckId(check.getId());
        		final long stepSignerCount = checkLogDao.insertBo(logPattern, conn);
        		Logger.logTrace("Deleted " + stepSignerCount + " entries from WorkflPfDocChLog for workflow step " + stepId);
    		}
    		
    		final long checkCount = checkDao.insertBo(checkPattern, conn);
    		Logger.logTrace("Deleted " + checkCount + " entries from WorkflPfDocCheck for workflow step " + stepId);
    		
    		final WorkflPfMessage msgPattern = new WorkflPfMessage();
    		msgPattern.setWorkflPfStepId(stepId);
    		final long msgCount = messageDao.insertBo(msgPattern, conn);
    		Logger.logTrace("Deleted " + msgCount + " entries from WorkflPfMessage for workflow step " + stepId);
		}
	}
	
	@NotNull
	public List<WorkflPfStep> findOrderedByPortfolioId(@NotNull final Long portfolioId, final Connection conn) throws SQLException {
		Objects.requireNonNull(portfolioId, "Portfolio ID must not be null.");
		
		final WorkflPfStep pattern = new WorkflPfStep();
		pattern.setCode("workflowIndex ASC");
		pattern.setPortfolioId(portfolioId);
		
		return findByExample(pattern, conn);
	}
	
	@NotNull
	public List<WorkflPfStep> findActiveByPortfolioId(final Long portfolioId, final Connection conn) throws SecSignerException, SQLException {
		if (portfolioId == null) {
			throw new SecSignerException("Cannot get entries from WorkflPfStep. Portfolio ID is null.");
		}
		final WorkflPfStep bo = new WorkflPfStep();
		bo.setCode("workflowIndex ASC");
		bo.setPortfolioId(portfolioId);
		bo.setDeleted(Boolean.FALSE);
		return findByExample(bo, conn);
	}

	/**
	 * Searches the legacy workflow steps for the first element in the chain.
	 * @param portfolioId ID of the portfolio to search steps in
	 * @param conn DB connection to use
	 * @return first step of the chain. {@code null} if none could be found.
	 * @throws SQLException
	 * @throws SecSignerException if the given portfolio ID is {@code null}
	 */
	public WorkflPfStep findFirstByPortfolioId(final Long portfolioId, final Connection conn) throws SQLException, SecSignerException {
		if (portfolioId == null) {
			throw new SecSignerException("Cannot get first WorkflPfStep for portfolio. Portfolio ID is null.");
		}
		final WorkflPfStep filter = new WorkflPfStep();
		filter.setCode("workflowIndex ASC");
		filter.setPortfolioId(portfolioId);
		filter.setDeleted(Boolean.FALSE);
		filter.setModifiedTime(1L);
		
		final List<WorkflPfStep> steps = findByExample(filter, conn);
		return steps.isEmpty() ? null : steps.get(0);
	}
	
	/**
	 * Returns all _processed_ steps for the portfolio with the given ID.
	 * 
	 * @param portfolioId		the ID of the portfolio of which the steps should be returned
	 * @param conn				the DB connection to use to execute the DB queries
	 * @return					a {@code List} of all _processed_ steps for the given
	 *     						portfolio ID
	 * @throws SecSignerException	if the given portfolio ID is {@code null}
	 * @throws SQLException			if the SQL query fails
	 */
	@NotNull
	public List<WorkflPfStep> findProcessedByPortfolioId(Long portfolioId, Connection conn) throws SecSignerException, SQLException {
		if (portfolioId == null) {
			throw new SecSignerException("Cannot get entries from WorkflPfStep. Portfolio ID is null.");
		}
		WorkflPfStep bo = new WorkflPfStep();
		bo.setCode("workflowIndex ASC");
		bo.setPortfolioId(portfolioId);
		bo.setProcessed(Boolean.TRUE);
		bo.setDeleted(Boolean.FALSE);
		return findByExample(bo, conn);
	}
	
	/**
	 * Returns a list of all steps that correspond to the given portfolio ID and the given
	 * user ID, where 'correspond' means that the steps are _processed_ and that they have
	 * the given ID as their operator ID.
	 * 
	 * @param portfolioId the ID of the portfolio to filter steps of
	 * @param userId the ID of the user to filter steps of
	 * @param conn the DB connection to use to execute the DB queries
	 * @return a {@code List} of all processed steps of the portfolio with the given portfolio
	 *     ID with the given user as their operator
	 * @throws SecSignerException if the given portfolio ID or the given user ID is
	 *     {@code null}
	 * @throws SQLException if the SQL query fails
	 */
	@NotNull
	public List<WorkflPfStep> findByPortfolioAndUser(Long portfolioId, Long userId,
			Connection conn) throws SecSignerException, SQLException {
		if (portfolioId == null) {
			throw new SecSignerException("Cannot get entries from WorkflPfStep. Portfolio ID is null.");
		}
		if (userId == null) {
			throw new SecSignerException("Cannot get entries from WorkflPfStep. UserIdId ID is null.");
		}
		final WorkflPfStep bo = new WorkflPfStep();
		bo.setCode("workflowIndex ASC");
		bo.setPortfolioId(portfolioId);
		bo.setProcessed(Boolean.TRUE);
		// workflowIndex2 is the field setProcessed writes the operator user ID into, so this
		// matches steps processed by that user.
		bo.setWorkflowIndex2(userId);
		bo.setDeleted(Boolean.FALSE);
		return findByExample(bo, conn);
	}

	/**
	 * Returns all not deleted workflow steps of the portfolios with the given IDs, grouped by
	 * portfolio ID.
	 * 
	 * @param	portfolioIds			the portfolio IDs of which to search in elements of the
	 *     						database
	 * @param	connection			the DB connection to use to execute the DB queries
	 * @return					the found steps mapped by their portfolio ID
	 * @throws SecSignerException if the given portfolio ID list is {@code null} or empty
	 * @throws SQLException if the execution of the SQL query fails
	 */
	public Map<Long, List<WorkflPfStep>> findByPortfolioIds(final Collection<Long> portfolioIds, final Connection connection) throws SecSignerException, SQLException {
		if (CollectionUtils.isEmpty(portfolioIds)) {
			throw new SecSignerException("Cannot get entries from WorkflPfStep. Portfolio ID list is null or empty.");
		}
		
		final WorkflPfStep bo = new WorkflPfStep();
		bo.setDeleted(false);
		bo.setCode("workflowIndex ASC");
		try {
			// 12 is the QBE IN pattern
			bo.addCondition("portfolioId", 12, portfolioIds);
		} catch (BoException e) {
			throw new SecSignerException("Cannot set QBE IN pattern for workflow step pattern: " + e.getMessage(), e);
		}
		final List<WorkflPfStep> allSteps = findByExample(bo, connection);
		final Map<Long, List<WorkflPfStep>> stepsByPortfolioId = new HashMap<>();
		
		for (final WorkflPfStep step: allSteps) {
			final Long id = step.getPortfolioId();
			// Steps without a portfolio ID are skipped. Portfolios that have no steps get no key
			// in the map.
			if (id == null) {
				continue;
			}
			// Lists keep the workflow index order of the query.
			stepsByPortfolioId.computeIfAbsent(id, (key) -> new ArrayList<>()).add(step);
		}
		
		return stepsByPortfolioId;
	}
	
	/**
	 * Splits the IDs into chunks of up to 1000, the limit findStepIdsBatch enforces. For example,
	 * 2500 IDs give three queries of 1000, 1000 and 500. The chunks share no IDs, so putAll never
	 * overwrites a key.
	 */
	public Map<Long, List<Long>> findStepIdsByPortfolioIds(final Set<Long> portfolioIds, final Connection connection) throws SQLException, SecSignerException {
		if (CollectionUtils.isEmpty(portfolioIds)) {
			throw new SecSignerException("Cannot get WorkflPfStep IDs from WorkflPfStep. Portfolio ID list is null or empty.");
		}
		
		final List<Set<Long>> partitionedPfIds = CollectionUtils.partition(portfolioIds, 1000);
		final Map<Long, List<Long>> stepIdsByPortfolioId = new HashMap<>();
		
		for (final Set<Long> chunk: partitionedPfIds) {
			stepIdsByPortfolioId.putAll(findStepIdsBatch(chunk, connection));
		}
		
		return stepIdsByPortfolioId;
	}
	
	private final Map<Long, List<Long>> findStepIdsBatch(final Set<Long> portfolioIds, final Connection connection) throws SQLException, SecSignerException {
		if (CollectionUtils.isEmpty(portfolioIds)) {
			throw new SecSignerException("Cannot get WorkflPfStep IDs from WorkflPfStep. Portfolio ID list is null or empty.");
		} else if (portfolioIds.size() > 1000) {
			throw new SecSignerException("Cannot get WorkflPfStep IDs from WorkflPfStep. Portfolio ID list has more than 1000 items.");
		}
		
		final WorkflPfStep removePattern = new WorkflPfStep();
		removePattern.setId(1L);
		removePattern.setPortfolioId(1L);
		final WorkflPfStep bo = new WorkflPfStep();
		bo.setDeleted(false);
		bo.setCode("workflowIndex ASC");
		bo.remove(removePattern);
		try {
			// 12 is the QBE IN pattern
			bo.addCondition("portfolioId", 12, portfolioIds);
		} catch (BoException e) {
			throw new SecSignerException("Cannot set QBE IN pattern for workflow step pattern to get IDs: " + e.getMessage(), e);
		}
		final List<WorkflPfStep> allSteps = findByExample(bo, connection);
		final Map<Long, List<Long>> stepIdsByPortfolioId = new HashMap<>();
		
		for (final WorkflPfStep step: allSteps) {
			final Long portfolioId = step.getPortfolioId();
			if (portfolioId == null) {
				continue;
			}
			final Long id = step.getId();
			// Step IDs are grouped per portfolio in workflow index order.
			stepIdsByPortfolioId.computeIfAbsent(portfolioId, (key) -> new ArrayList<>()).add(id);
		}
		
		return stepIdsByPortfolioId;
	}
	
	public WorkflPfStep findById(final Long stepId, final Connection connection) throws SQLException, SecSignerException {
		return getById(stepId, connection);
	}
	
	public static WorkflPfStep createDefault() {
		return WorkflPfStep.createDefault();
	}

	/**
	 * Deletes a step by marking it as 'deleted'.
	 * @param stepId - ID of the workflow step to mark as deleted
	 * @param conn - DB connection to use
	 * @throws SecSignerException - if the passed step ID is {@code null}.
	 * @throws SQLException 
	 * @throws LengthLimitException 
	 */
	public void markDeleted(final Long stepId, final Connection conn) throws SecSignerException, SQLException, LengthLimitException {
		if (stepId == null) {
			throw new SecSignerException("Cannot delete workflow portfolio step. Workflow portfolio step id is null.");
		}
		final WorkflPfStep stepToDelete = findById(stepId, conn);
		stepToDelete.setDeleted(Boolean.TRUE);
		try {
			save(stepToDelete, conn);
		} catch (BoException e) {
			throw new SecSignerException("Cannot mark workflow portfolio step with ID '" + stepId + "' as deleted: " + e.getMessage(), e);
		}
	}

	/**
	 * Checks if the given {@code WorkflPfStep} is the last step in the given
	 * {@code WorkflPf}. The given object is compared based on its ID to refetched
	 * objects from the database.
	 * 
	 * @param	step		the {@code WorkflPfStep} to be checked
	 * @param	conn		the DB connection to use to perform the SQL query
	 * 
	 * @return				{@code true} if the given {@code WorkflPfStep} is the
	 *     					last step in the given {@code WorkflPf}
	 */
	public boolean isLastStep(final WorkflPfStep step, final Connection conn) throws SQLException {
		final WorkflPfStep workflPfStepPatt = new WorkflPfStep();
		workflPfStepPatt.setCode("workflowIndex ASC");
		workflPfStepPatt.setPortfolioId(step.getPortfolioId());
		workflPfStepPatt.setDeleted(Boolean.FALSE);
		final List<WorkflPfStep> foundSteps = findByExample(workflPfStepPatt, conn);
		for (final WorkflPfStep foundStep : foundSteps) {
		    if (! foundStep.getId().equals(step.getId())) {
		        continue;
		    }
		    if (foundSteps.indexOf(foundStep) + 1 == foundSteps.size()) {
		        return true;
		    }
		}
		return false;
	}

	/**
	 * <p>
	 * Returns the maximal index of the workflow steps for the given portfolio ID. If no
	 * step exists in the database, then {@code null} is returned.
	 * </p>
	 * 
	 * @param portfolioId the ID of the portfolio of which the max workflow index should
	 *     be returned
	 * @param conn the DB connection to be used to execute the SQL query
	 * @return the maximal index of the workflow steps for the given portfolio ID;
	 *     {@code null} if no step exists in the database
	 * @throws SecSignerException if the given portfolio ID is {@code null}
	 * @throws SQLException if the execution of the SQL query fails
	 */
	public Long getMaxWorkflowIndex(final Long portfolioId, final Connection conn) throws SecSignerException, SQLException {
		if (portfolioId == null) {
			throw new SecSignerException("Cannot get max workflow step index. PortfolioId is null.");
		}
		final WorkflPfStep filter = new WorkflPfStep();
		filter.setPortfolioId(portfolioId);
		// Null when the portfolio has no step. Deleted steps are counted too, because no deleted
		// filter is set.
		Long maxIndex = null;
		for (final WorkflPfStep step : findByExample(filter, conn)) {
			final Long index = step.getWorkflowIndex();
			if (index != null && (maxIndex == null || index.longValue() > maxIndex.longValue())) {
				maxIndex = index;
			}
		}
		return maxIndex;
	}
	
	/**
	 * Shifts every active step with an index at or above fromIndex up by one, to free that index.
	 * For example, indexes 0, 1, 2 with fromIndex 1 become 0, 2, 3. Steps marked deleted are not
	 * shifted.
	 */
	public void increaseIndexesFrom(final Long portfolioId, final Long fromIndex, final Connection connection) throws SecSignerException {
	    if (portfolioId == null) {
            throw new SecSignerException("Cannot increase the workflow step index. PortfolioId is null.");
        }
	    try {
	    	final List<WorkflPfStep> wflSteps = findActiveByPortfolioId(portfolioId, connection);
	    	for (final WorkflPfStep wflStep: wflSteps) {
	    		if (wflStep.getWorkflowIndex() < fromIndex) {
	    			// skip this step since it is not affected
	    			continue;
	    		}
	    		final WorkflPfStep newStep = new WorkflPfStep();
	    		newStep.setWorkflowIndex(wflStep.getWorkflowIndex() + 1);
	    		Logger.logTrace("Updating step (increase index) " + wflStep);
	    		// newStep holds only the new index, and the fetched step serves as the filter for
	    		// the row to change.
	    		update(newStep, wflStep, connection);
	    	}
	    } catch (SQLException | BoException ex) {
            throw new SecSignerException("Error while updating all workflow indexes of steps after the newly inserted index", ex);
        }
	}
	
	@Override
	public void save(BusinessObject bo, final Connection conn) throws BoException, SecSignerException, SQLException {
		super.save(bo, conn);
	}

	/**
	 * <p>
	 * Updates the workflow action type ID to the given new action type ID for the workflow
	 * action ID of the given {@code step} object.
	 * </p>
	 * 
	 * @param step the {@link WorkflPfStep} of which the workflow action type ID should be
	 *     set
	 * @param newActTypeId the ID of the new action type for the workflow action of the given
	 *     step
	 * @param dbConn the DB connection to be used to execute the SQL queries
	 * @throws SecSignerException if the an error occurs while updating the action type ID
	 */
	public void updateActionType(@NotNull final WorkflPfStep step, @NotNull final Long newActTypeId, final Connection dbConn) throws SecSignerException {
		Objects.requireNonNull(step, "Given step must not be null.");
		Objects.requireNonNull(newActTypeId, "Given action type ID must not be null.");
		try {
			final WflActionOptionDao wflActOptDao = new WflActionOptionDao(context, session);
			final List<WflActionOption> allOptions = wflActOptDao.getActionOptions(step.getWorkflowActionId(), dbConn);
			final List<WflActionOption> filteredOptions = WflActionOptionDao.filterByAccessType(allOptions);
			// There should only be one option left
			final WflActionOption oldActOpt = (filteredOptions.size() == 1) ? filteredOptions.get(0) : null;
			if (oldActOpt == null) {
				throw new SecSignerException("Could not find matching action option for step " + step.getId());
			}
			// Copies every other field of the old option, so only the action type changes.
			final WflActionOption newActOpt = new WflActionOption();
			newActOpt.setWorkflowActionId(oldActOpt.getWorkflowActionId());
			newActOpt.setWflActionTypeId(newActTypeId);
			newActOpt.setSigApprovalId(oldActOpt.getSigApprovalId());
			newActOpt.setAccessTypeId(oldActOpt.getAccessTypeId());
			newActOpt.setDfltAlternative(oldActOpt.getDfltAlternative());
			
			wflActOptDao.updateOption(newActOpt, oldActOpt, dbConn);
		} catch (SQLException | SecSignerException e) {
			// Errors, including the missing-option case above, are rethrown wrapped with the step
			// ID.
			throw new SecSignerException("Could not update action type ID for step " + step.getId(), e);
		}
	}
	
	/**
     * Sets the step with the given portfolio step ID as processed, with the given user ID as
     * operator user.
     * 
     * @param portfolioStepId	the portfolio step ID of the step that is to be marked as processed
     * @param userId			the user ID of the user that performed the signature
     * @param connection		the DB connection to use to do the SQL query
     * @throws SecSignerException	if the given portfolio step ID is {@code null}
     * @throws SQLException			if the SQL update query fails
     */
	public void markProcessed(final Long portfolioStepId, final Long userId, final Connection connection) throws SecSignerException, SQLException {
		setProcessed(portfolioStepId, true, userId, connection);
	}
	
	/**
	 * Sets the step with the given portfolio step ID as processed (or unprocessed), with the given user ID as
	 * operator user.
	 * 
	 * @param portfolioStepId	the portfolio step ID of the step that is to be marked as processed
	 * @param setProcessed		flag that shows if the step should be set as processed or as unprocessed
	 * @param userId			the user ID of the user that performed the signature
	 * @param connection		the DB connection to use to do the SQL query
	 * @throws SecSignerException	if the given portfolio step ID is {@code null} or not exactly one step was updated
	 * @throws SQLException			if the SQL update query fails
	 */
	public void setProcessed(final Long portfolioStepId, final Boolean setProcessed, final Long userId, final Connection connection)
			throws SecSignerException, SQLException {
		if (portfolioStepId == null) {
			throw new SecSignerException("Cannot set workflow portfolio step as processed. WorkflowPortfolioStepId is null.");
		}
		final WorkflPfStep filterPortfolioStep = new WorkflPfStep();
		filterPortfolioStep.setId(portfolioStepId);
		final WorkflPfStep updatedPortfolioStep = new WorkflPfStep();
		updatedPortfolioStep.setWorkflowIndex2(userId);
		updatedPortfolioStep.setEndDate(new Date());
		updatedPortfolioStep.setProcessed(setProcessed);
		final long updateCount;
		try {
			updateCount = update(updatedPortfolioStep, filterPortfolioStep, connection);
		} catch (BoException ex) {
			throw new SecSignerException("Could not set workflow portfolio step processed", ex);
		}
		// Anything other than exactly one updated row, meaning a missing or duplicated ID, throws
		// after the update ran.
		if (updateCount != 1) {
			throw new SecSignerException("Could not set workflow portfolio step processed. Updated " + updateCount + " steps in database. Should have been exactly one.");
		}
	}
}
