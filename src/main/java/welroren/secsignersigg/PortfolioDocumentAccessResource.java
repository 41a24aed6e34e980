/*
 * Serves read-only REST lookups of the document access entries of workflow portfolios. doGet turns
 * the Portfolio, WorkflowStep and Deleted path parameters into one WorkflPfDocAccess example.
 * buildAccessMap then loads the matching entries through WorkflPfDocAccessDao and nests them by
 * portfolio step ID and access ID. POST and DELETE throw methodNotAllowed, and no HTML view is
 * produced.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfStep;

public class PortfolioDocumentAccessResource extends BaseRestResource
{

	@Override
	protected Set<Integer> allowedMethods()
	{
		return getOnlyMethods;
	}

	@Override
	protected void doGet(RequestContext ctx, Connection con) throws SQLException, ServiceException, RestException
	{
		// Only the path parameters that are present add a filter to this example.
		WorkflPfDocAccess docAccessBO = new WorkflPfDocAccess();
		if (hasPathParam("Portfolio"))
		{
			docAccessBO.setWorkflPortfolioId(getPathParamLong("Portfolio"));
		}
		if (hasPathParam("WorkflowStep"))
		{
			docAccessBO.setWorkflPfStepId(getPathParamLong("WorkflowStep"));
		}
		if (hasPathParam("Deleted"))
		{
			// Deleted=1 selects deleted steps, and any other number selects non-deleted ones. The
			// step example becomes a condition on workflPfStepId, and a DatabaseException from it
			// is logged and rethrown as ServiceException.
			Long deleted = getPathParamLong("Deleted");
			WorkflPfStep dummyStep = new WorkflPfStep();
			dummyStep.setId(1L);
			WorkflPfStep pfStep = new WorkflPfStep();
			pfStep.remove(dummyStep);
			pfStep.setDeleted((deleted.longValue() == 1L) ? Boolean.TRUE : Boolean.FALSE);
			pfStep.setName("WorkflPfStep");
			try
			{
				docAccessBO.addCondition("workflPfStepId", 12, pfStep);
			}
			catch (DatabaseException e)
			{
				Logger.logException(e);
				throw new ServiceException("Error while fetching SPWorkflowDocumentAccess for deleted flag = " + deleted + " Reason: " + e.getLocalizedMessage(), e);
			}
			
		}
		
		// Checked after the filters are built but before buildAccessMap, so a rejected request
		// never reaches the query.
		if (!hasPathParam("Portfolio", "WorkflowStep", "Deleted"))
		{
			throw wrongParameterCount();
		}
		
		result = buildAccessMap(docAccessBO, ctx, con);
		
	}

	/**
	 * organize access items by portfolio step id
	 * @return Map : {portfolioStepId:{portfolioDocAccessId:attributesMap}}
	 */
	private final Map<String, Object> buildAccessMap(WorkflPfDocAccess docAccessBO, RequestContext ctx,	Connection con) throws SQLException
	{
		Map<String, Object> stepDocAccessMap = new HashMap<String, Object>();
		List<WorkflPfDocAccess> accessList = new WorkflPfDocAccessDao(ctx, getIdentityProvider()).findByExample(docAccessBO, con);
		if (!accessList.isEmpty())
		{
			//get portfolioSteps
			List<Long> stepIds = accessList.stream().map(WorkflPfDocAccess::getWorkflPfStepId).distinct().collect(Collectors.toList());
			// Each distinct step ID rescans the whole list. For example, entries (id 5, step 10),
			// (id 6, step 10) and (id 7, step 11) give {"10":{"5":…,"6":…},"11":{"7":…}}, and an
			// empty result gives an empty map.
			for (Long portfolioStepId : stepIds)
			{
				Map<String, Object> stepDocuments = new HashMap<>();
				for (WorkflPfDocAccess access : accessList)
				{
					if (access.getWorkflPfStepId().longValue() != portfolioStepId.longValue()) continue;
					Map<String, Object> accessAttrMap = toMap(access);
					stepDocuments.put(String.valueOf(access.getId()), accessAttrMap);
				}
				stepDocAccessMap.put(String.valueOf(portfolioStepId), stepDocuments);
			}
		} 
		return stepDocAccessMap;
	}

	@Override
	protected void doPost(RequestContext ctx, Connection con) throws RestException
	{
		throw methodNotAllowed();
	}

	@Override 
	protected void doDelete(RequestContext ctx, Connection con) throws RestException
	{
		throw methodNotAllowed();
	}

	@Override
	public StringBuilder createHtml()
	{
		return null;
	}

	
}
