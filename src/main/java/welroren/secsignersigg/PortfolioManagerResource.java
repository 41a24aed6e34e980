/*
 * Adds and removes the assignments that make a user or group a manager of a workflow portfolio,
 * and GET is rejected. POST turns the request parameters into a WorkflPfManager through
 * buildPortfolioManager and inserts it when no equal entry exists. DELETE builds the same kind of
 * object from path parameters, either by setting one ID field or by running the POST mapping on a
 * built parameter map for User and Group names. It then requires that exactly one row is deleted.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowManager;

public class PortfolioManagerResource extends WorkflowPortfolioBase
{
	@Override
	protected Set<Integer> allowedMethods()
	{
		return RestRequestConstants.codes345;
	}
	
	@Override
	protected void doGet(RequestContext ctx, Connection con) throws RestException
	{
		throw methodNotAllowed();
	}
	
	@Override
	protected void doPost(RequestContext ctx, Connection con) throws SecSignerException, SecResultException
	{
		// Any path parameter is refused, because all data comes from the request parameters.
		if (getPathParamCount() > 0)
		{
			throw unknownParameter();
		}
		// add portfolio manager assignments
		addPortfolioManager(ctx, con);
	}
	
	@Override
	protected void doDelete(RequestContext ctx, Connection con) throws SQLException, SecSignerException, SecResultException
	{
		WorkflPfManager pfManager = new WorkflPfManager();
		boolean definePortfolioType = hasPathParam("Portfolio");
		boolean defineUserId = hasPathParam("UserIdId");
		boolean defineUserGroup = hasPathParam("UserGroupId");
		boolean defineGenericUserGroupId = hasPathParam("GenericUserGroupId");
		// Every branch below needs the Portfolio path parameter. The first of UserIdId,
		// UserGroupId, GenericUserGroupId or User/Group that is present chooses the key.
		if (definePortfolioType)
		{
			Long portfolioId = getPathParamLong("Portfolio");
			WorkflPortfolio pfl = getPortfolio(portfolioId, ctx, con);
			pfManager.setManagedPortfolioId(pfl.getId());
		}
		
		if (definePortfolioType && defineUserId)
		{
			Long userIdId = getPathParamLong("UserIdId");
			pfManager.setUserIdId(userIdId);
		}
		else if (definePortfolioType && defineUserGroup)
		{
			Long userGroupId = getPathParamLong("UserGroupId");
			pfManager.setPortfolioId(userGroupId);
		}
		else if (definePortfolioType && defineGenericUserGroupId)
		{
			Long genericUserGroupId = getPathParamLong("GenericUserGroupId");
			pfManager.setOrgId(genericUserGroupId);
		}
		else if (definePortfolioType && (hasPathParam("User") || hasPathParam("Group")))
		{
			// The name is resolved the way a POST would resolve it, and the resolved fields are
			// copied onto the example, which already holds the managed portfolio ID.
			Map<String, Object> paramMap = new HashMap<String, Object>();
			paramMap.put("portfolioid", pfManager.getManagedPortfolioId());
			
			if (hasPathParam("User"))
			{
				paramMap.put("user_type", "user");
				paramMap.put("name", getPathParam("User"));
			}
			else if (hasPathParam("Group"))
			{
				paramMap.put("user_type", "group");
				paramMap.put("name", getPathParam("Group"));
			}
			
			WorkflPfManager tmpPfManager = buildPortfolioManager(paramMap, new WorkflPfManagerDao(ctx, getIdentityProvider()), ctx,con);
			BaseDao.copyValues(tmpPfManager, pfManager);
		}
		else
		{
			throw unknownParameter();
		}
		deletePortfolioManager(pfManager, ctx, con);
	}
	
	private final void addPortfolioManager(RequestContext ctx, Connection con) throws SecSignerException, SecResultException
	{
		WorkflPfManagerDao pfManagerDao = new WorkflPfManagerDao(ctx, getIdentityProvider());
		@SuppressWarnings("rawtypes")
		Map requestParams = getParams();
		try
		{
			WorkflPfManager pfManager = buildPortfolioManager(requestParams, pfManagerDao, ctx, con);
			// An equal existing entry counts as a duplicate, so adding the same user to the same
			// portfolio twice fails on the second call.
			List<WorkflPfManager> existingManager = pfManagerDao.findByExample(pfManager, con);
			if (existingManager.isEmpty())
			{
				pfManagerDao.insert(pfManager, con);
			}
			else
			{
				throw new ServiceException("Error while trying to add a workflow portfolio manager because it already exists.");
			}
		}
		catch (SQLException | BoException e)
		{
			Logger.logException(e);
			throw new ServiceException("Error while adding new workflow portfolio manager Reason: " + e.getLocalizedMessage(), e);
		}
	}

	
	private final WorkflPfManager buildPortfolioManager(Map<String, Object> requestParams, WorkflPfManagerDao pfManagerDao, RequestContext ctx, Connection con) throws SecResultException, SQLException, SecSignerException
	{
		// The parameters are wrapped as a one-element list, and only the first access entry built
		// from them is used.
		List<Map<String, String>> managerData = toWorkflowManagers(Collections.singletonList(requestParams));
		
		Long portfolioId = MapHelper.getLong(requestParams, "portfolioid");
		WorkflPortfolio pfl = getPortfolio(portfolioId, ctx, con);
		
		// Each entry starts from a WorkflowManager bound to the portfolio's workflow.
		List<WorkflowManager> workflowMgrList = buildAccessEntries(managerData, () -> {
			WorkflowManager wm = new WorkflowManager();
			wm.setWorkflowId(pfl.getWorkflowId());
			return wm;
		}, ctx, con );
		
		WorkflPfManager job = new WorkflPfManager();
		BaseDao.copyValues(workflowMgrList.get(0), job);
		// Set after copying, so the managed portfolio is always the one loaded from portfolioid.
		job.setManagedPortfolioId(pfl.getId());
		return job;
	}
	
	private final void deletePortfolioManager(WorkflPfManager pfManager, RequestContext ctx, Connection con) throws SecSignerException
	{
		WorkflPfManagerDao pfDao = new WorkflPfManagerDao(ctx, getIdentityProvider());
		try
		{
			long deleteCount = pfDao.delete(pfManager, con);
			// Exactly one row must be deleted. A count of 0 when nothing matched, or 2 for a
			// broader match, becomes a ServiceException.
			if (deleteCount != 1) 
			{
				throw new DatabaseException("Expected to delete 1 object, but "+deleteCount+" were deleted. Rolling back...");
			}
		}
		catch (DatabaseException | SQLException e)
		{
			Logger.logException(e);
			throw new ServiceException("Error while deleting existing workflow portfolio manager " + pfManager.toString() + " Reason: " + e.getLocalizedMessage(), e);
		}
	}

	@Override
	public StringBuilder createHtml()
	{
		return null;
	}
}
