/*
 * Looks up step signers either by one workflow step or by a workflow ID plus signer type, and
 * saves them with saveBoFlagged and a fixed false flag. The second lookup finds its steps through
 * a WorkflowStep pattern nested into the signer query.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowStep;

public class WorkflStepSignerDao extends BaseDao<WorkflStepSigner>
{

	public WorkflStepSignerDao( RequestContext serviceContext, DaoConfig daoDbConfig )
	{
		super( serviceContext, daoDbConfig );
	}

	/**
	 * @see BaseDao#createBo()
	 */
	@Override
	protected WorkflStepSigner createBo()
	{
		return new WorkflStepSigner();
	}

	@Override
	public void save( BusinessObject businessObject, Connection con ) throws ServiceException, LengthLimitException, SQLException
	{
		saveBoFlagged( businessObject, con, false );
	}

	@NotNull
	public List<WorkflStepSigner> findByStep( WorkflowStep workflowStep, Connection con ) throws ServiceException, SQLException
	{
		// Only a null step is rejected; a step whose ID is null still reaches findByExample.
		if ( workflowStep == null )
		{
			throw new ServiceException( "Cannot get workflow step signer for workflow step id. Workflow step id is null." );
		}
		WorkflStepSigner stepSignerQBE = new WorkflStepSigner();
		stepSignerQBE.setWorkflowStepId( workflowStep.getId() );
		return findByExample( stepSignerQBE, con );
	}

	/**
	 * The id is matched against WorkflowStep.workflowId, so it names a workflow, not a step.
	 */
	public List<WorkflStepSigner> findByStepAndSigner( Long id, Long signerTypeId, Connection connection ) throws SQLException, ServiceException
	{
		WorkflStepSigner stepSigner = new WorkflStepSigner();
		stepSigner.setWorkflSignerTypeId( signerTypeId );

		return queryByStepId( id, stepSigner, connection );
	}

	private final List<WorkflStepSigner> queryByStepId( Long id, WorkflStepSigner stepSigner, Connection connection ) throws ServiceException, SQLException
	{
		// The dummy step is the nested pattern: its workflowId carries the given id.
		WorkflowStep step = new WorkflowStep();
		step.setId( 1L );
		WorkflowStep dummy = new WorkflowStep();
		dummy.setWorkflowId( id );
		dummy.remove( step );
		dummy.setName( "WorkflowStep" );
		dummy.setCode( "workflowIndex ASC" );
		// A null pattern is replaced so the condition below can be added.
		if ( stepSigner == null )
		{
			stepSigner = new WorkflStepSigner();
		}
		try
		{
			// A DatabaseException from building the condition is rethrown as ServiceException with
			// the cause kept.
			stepSigner.addCondition( "workflowStepId", 12, dummy );
		}
		catch ( DatabaseException e )
		{
			throw new ServiceException( "Cannot set QBE pattern for workflowStepId for table " + WorkflStepSigner.class.getSimpleName(), e );
		}
		return findByExample( stepSigner, connection );
	}
}
