package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WorkflowAction;

/**
 * Data access for workflow actions and their assigned WflActionOptions.
 */
public class StepSignerResolver extends BaseDao<WorkflowAction>
{
	/**
	 * Data access for workflow actions and their options, together with WflActionOptionDao.
	 */
	public StepSignerResolver( RequestContext serviceContext, DaoConfig daoConfig )
	{
		super( serviceContext, daoConfig );
	}

	@Override
	protected WorkflowAction createBo()
	{
		return new WorkflowAction();
	}

	/**
	 * Deletes the Workflow Actions Table Entry and associated WflActionOptions Table Entries
	 */
	public void deleteWithOptions(@NotNull Long workflActionId, @NotNull Connection con ) throws ServiceException, SQLException
	{
		Objects.requireNonNull(workflActionId, "Can't delete WorkflowAction Including WflActionOption because workflActionId is null");

		// Fails when the action has no options, so an action without options is never handled
		// here.
		long countOptions = countOptions(workflActionId, con);

		if( countOptions < 1L)
		{
			throw new ServiceException("There are no WflActionOptions to delete for WorkflowActionId " + workflActionId);
		}

		WorkflowAction newAction = new WorkflowAction();
		newAction.setId(workflActionId);
		// The returned count must be exactly 1. Any other value fails the call after the write has
		// already run.
		long code = insertBo( newAction, con );

		if ( code != 1 )
		{
			throw new ServiceException(
					"There should be exactly one object for WorkflowActionId " + workflActionId + " but there are " + code );
		}

		Logger.logTrace("Deleted WorkflowAction with id " + workflActionId + " and " + countOptions + " assigned WflActionOption objects.");
	}

	private final long countOptions(@NotNull Long workflActionId, @NotNull Connection con) throws ServiceException, SQLException
	{
		Objects.requireNonNull(workflActionId, "Can't delete WflActionOptions Of WorkflowAction because workflowActionId is null");

		WflActionOption newOption = new WflActionOption();
		newOption.setWorkflowActionId(workflActionId);

		WflActionOptionDao sessionIdDao = new WflActionOptionDao(context, session);

		// The result of insertBo on an example that only holds the action ID is used as the option
		// count.
		return sessionIdDao.insertBo(newOption, con);
	}

	@NotNull
	public Long insertAction(@NotNull Long actionTypeId, @NotNull Long sigApprovalId, @NotNull Connection con ) throws LengthLimitException, DatabaseException, ServiceException, SQLException
	{
		// Access type 1, and the single option is marked as the default alternative.
		return insertActionWithOption(1L, actionTypeId, sigApprovalId, true, con);
	}
	/**
	 * Inserts one new Workflow Action including one new associated workflow Action Option.
	 * @return ID of the Workflow Action
	 */
	@NotNull
	public Long insertActionWithOption(@NotNull Long accessTypeId, @NotNull Long actionTypeId, @NotNull Long sigApprovalId, boolean isDefaultAlternative,@NotNull Connection con ) throws LengthLimitException, DatabaseException, ServiceException, SQLException
	{
		Objects.requireNonNull(actionTypeId, "Can't insert WorkflowAction because actionTypeId is null");
		Objects.requireNonNull(sigApprovalId, "Can't insert WorkflowAction because sigApprovalId is null");
		Objects.requireNonNull(accessTypeId, "Can't insert WorkflowAction because accessTypeId is null");


		WorkflowAction newAction = new WorkflowAction();
		// The action row is saved first so that its generated ID can be given to the option.
		saveBoFlagged( newAction, con, newAction.isSingleKey() );
		Long workflowActionId = newAction.getId();

		insertOption(workflowActionId, accessTypeId, actionTypeId, sigApprovalId, isDefaultAlternative, con);

		Logger.logTrace("Inserted new WorkflowAction with ID " + workflowActionId + " with ActionTypeId " + actionTypeId + " and SigApprovalId " + sigApprovalId  );

		return workflowActionId;
	}

	/** Inserts a new Workflow Action and one ore more WflActionOption Entries assigned to this new action (each action for each TypeId AND sigApprovalId)
	 * @param accessTypeIds List of Access Types. One ore more WflActionOption Entries are created for EACH accessType
	 * @param actionTypeIds List of Action Types. One WflActionOption Entry is created for each actionType in actionTypeIds
	 * @param sigApprovalIds List of sigApprovals. Must be as long as the actionTypeIds list
	 * @param con DB connection
	 * @return ID of the Workflow Action
	 * @throws LengthLimitException
	 * @throws DatabaseException
	 * @throws ServiceException
	 * @throws SQLException
	 */
	@NotNull
	public Long insertActions(@NotNull List<Long> accessTypeIds, @NotNull List<Long> actionTypeIds, @NotNull List<Long> sigApprovalIds,@NotNull Connection con ) throws LengthLimitException, DatabaseException, ServiceException, SQLException
	{
		Objects.requireNonNull(actionTypeIds, "workflowActionTypes is null");
		Objects.requireNonNull(sigApprovalIds, "sigApprovalIds is null");
		Objects.requireNonNull(accessTypeIds, "accesssTypeIds is null");

		// The lists are checked before anything is saved, so invalid input never leaves an action
		// without options.
		if(actionTypeIds.isEmpty())
		{
			throw new ServiceException("Can't insert WorkflowAction because the list of WflActionOptions is empty");
		}

		if(actionTypeIds.size() != sigApprovalIds.size())
		{
			throw new ServiceException("Can't insert WorkflowAction because the list of workflowActionTypes is of size " + actionTypeIds.size() + " and the list of sigApprovalIds is " + sigApprovalIds.size());
		}

		if(accessTypeIds.isEmpty())
		{
			throw new ServiceException("Can't insert WorkflowAction because the list of AccessTypeIds is empty");
		}

		WorkflowAction newAction = new WorkflowAction();
		saveBoFlagged( newAction, con, newAction.isSingleKey() );
		Long workflowActionId = newAction.getId();

		// Makes one option per pair of access type and action index. Example: 2 access types and 3
		// action types give 6 options, and only the first pair is the default alternative.
		for( int type = 0; type < accessTypeIds.size(); type++)
		{
			for ( int action = 0; action < actionTypeIds.size(); action++ )
			{
				insertOption( workflowActionId, accessTypeIds.get( type ), actionTypeIds.get( action ), sigApprovalIds.get(action), (type == 0 && action == 0), con );
			}
		}

		String actionTypes = actionTypeIds.stream().map( Object::toString ).collect( Collectors.joining( ", ") );
		String sigApprovals = sigApprovalIds.stream().map( Object::toString ).collect( Collectors.joining( ", ") );
		String signerTypes = accessTypeIds.stream().map( Object::toString ).collect( Collectors.joining( ", ") );

		Logger.logTrace("Inserted new WorkflowAction with ID " + workflowActionId + " with ActionTypeIds " + actionTypes + " and SigApprovalIds " + sigApprovals + " and AccesssTypeIds " + signerTypes  );

		return workflowActionId;
	}

	/**
	 * Inserts a copy of an original WorkflowAction with Table Entry and associated WflActionOptions
	 * and overwrites signature protection and action type if != null
	 * @param originalActionId workflowActionId of the original WorkflowAction
	 * @param sigApprovalId if != null, sigApproval overwrites sigApproval of original WorkflowAction
	 * @param actionTypeId if != null, actionType overwrites actionType of original WorkflowAction
	 * @param accessTypeId if != null, accesstype overwrites accesstype of original Wrokflow Action
	 * @return ID of the new created Workflow Action
	 * @throws SQLException
	 * @throws ServiceException
	 * @throws LengthLimitException
	 * @throws DatabaseException
	 */
	public Long copyAction(@NotNull Long originalActionId, @Nullable Long sigApprovalId, @Nullable Long actionTypeId, @Nullable Long accessTypeId,@NotNull Connection con ) throws SQLException, ServiceException, LengthLimitException, DatabaseException
	{
		Objects.requireNonNull(originalActionId, "originalWorkflowActionId is null");

		WflActionOptionDao sessionIdDao = new WflActionOptionDao(context, session);
		List<WflActionOption> actionOptions = sessionIdDao.getActionOptions( originalActionId, con );

		if( sigApprovalId != null )
		{
			// A sigApprovalId override is only used when there is exactly one option. Otherwise it
			// is logged and ignored, but still listed in the final log line.
			if( actionOptions.size() != 1)
			{
				Logger.logTrace("Can't overwrite SigApprovalId with ID " + sigApprovalId + " for WorkflowAction because the list of WflActionOptions is not of size 1 but of size " + actionOptions.size());
			}
			else
			{
				Logger.logTrace("Replacing SigApprovalId " + WorkflAccessTypeDao.typeToCode( actionOptions.get(0).getSigApprovalId().intValue() ) + "(" + actionOptions.get(0).getSigApprovalId() + ") by " + WorkflAccessTypeDao.typeToCode(sigApprovalId.intValue()) + "(" + sigApprovalId + ") in new WorkflowAction Copy.");
				actionOptions.get(0).setSigApprovalId(sigApprovalId);
			}
		}

		if(accessTypeId != null)
		{
			if( actionOptions.size() != 1)
			{
				Logger.logTrace("Can't overwrite AccessProtection with ID " + accessTypeId + " for WorkflowAction because the list of WflActionOptions is not of size 1 but of size " + actionOptions.size());
			}
			else
			{
				Logger.logTrace("Replacing AccessProtectionId " + WorkflAccessTypeDao.typeToCode( actionOptions.get(0).getAccessTypeId().intValue() ) + "(" + actionOptions.get(0).getAccessTypeId() + ") by " + WorkflAccessTypeDao.typeToCode(accessTypeId.intValue()) + "(" + accessTypeId + ") in new WorkflowAction Copy.");
				actionOptions.get(0).setAccessTypeId(accessTypeId);
			}
		}

		// The copy is a new action row. The original action and its options are left as they are.
		WorkflowAction newAction = new WorkflowAction();
		saveBoFlagged( newAction, con, newAction.isSingleKey() );
		Long newWorkflowActionId = newAction.getId();


		for ( WflActionOption option : actionOptions )
		{
			Long newWflActionTypeId = option.getWflActionTypeId();

			// An actionTypeId override is applied to every copied option, whatever their number.
			if(actionTypeId != null)
			{
				newWflActionTypeId = actionTypeId;
			}

			// The default alternative flag is carried over from each original option.
			insertOption(newWorkflowActionId, option.getAccessTypeId(), newWflActionTypeId, option.getSigApprovalId(), option.getDfltAlternative(), con );
		}

		String infoPart = "";
		if(sigApprovalId != null)
		{
			infoPart += "Replacing SigApprovalId by " + sigApprovalId + ". ";
		}
		if(actionTypeId != null)
		{
			infoPart += "Replacing ActionType by " + actionTypeId + ". ";
		}
		if(accessTypeId != null)
		{
			infoPart += "Replacing AccessTypeId by " + accessTypeId + ". ";
		}

		Logger.logTrace("Copied WorkflowAction with ID " + originalActionId + " to new WorkflowAction with ID " + newWorkflowActionId + " with " + actionOptions.size() + " WflActionOptions. " + infoPart);

		return newWorkflowActionId;
	}

	/**
	 * Inserts a new Entry into the WflActionOptions Table
	 * @throws LengthLimitException
	 * @throws DatabaseException
	 * @throws ServiceException
	 * @throws SQLException
	 */
	private final void insertOption(@NotNull Long workflowActionId, @NotNull Long accessTypeId, @NotNull Long actionTypeId, @NotNull Long sigApprovalId, boolean isDefaultAlternative, @NotNull Connection con ) throws LengthLimitException, DatabaseException, ServiceException, SQLException
	{
		Objects.requireNonNull(workflowActionId, "Can't insert WflActionOption because workflowActionId is null");
		Objects.requireNonNull(actionTypeId, "Can't insert WflActionOption because actionTypeId is null");
		Objects.requireNonNull(sigApprovalId, "Can't insert WflActionOption because sigApprovalId is null");
		Objects.requireNonNull(accessTypeId, "Can't insert WflActionOption because accessTypeId is null");

		WflActionOptionDao sessionIdDao = new WflActionOptionDao(context, session);

		WflActionOption newOption = new WflActionOption();
		newOption.setWorkflowActionId(workflowActionId);
		newOption.setWflActionTypeId(actionTypeId);
		newOption.setSigApprovalId(sigApprovalId);
		newOption.setAccessTypeId(accessTypeId);
		newOption.setDfltAlternative(isDefaultAlternative);
		Logger.logTrace("Inserting WflActionOption for workflowActionId " + workflowActionId + " with wflActionTypeId: " + WorkflActionTypeDao.getActionTypeName(actionTypeId.intValue()) + " (" + actionTypeId + ") and sigApprovalId: " + WorkflAccessTypeDao.typeToCode(sigApprovalId.intValue()) + " (" + sigApprovalId + ") and accessTypeId: " + WorkflAccessTypeDao.typeToCode(accessTypeId.intValue()) + " (" + accessTypeId + ") and isDefaultAlternative: " + isDefaultAlternative);

		// Persists with the flag set to false, the same call the DAO save overrides make.
		sessionIdDao.saveBoFlagged(newOption, con, false);
	}
}
