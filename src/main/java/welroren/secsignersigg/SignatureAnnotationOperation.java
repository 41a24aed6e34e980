package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import welroren.bo.SigAnnotation;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowContext;

/**
 * <p>Handles the /Signature/Annotation/ objects.</p>
 * <ul>
 * <li>GET /Signature/Annotation/ returns workflow, external or portfolio dependent signature annotations.</li>
 * <li>POST /Signature/Annotation/ updates the signature annotation.</li>
 * <li>DELETE /Signature/Annotation/ 405 error for delete defined.</li>
 * </ul>
 */
public class SignatureAnnotationOperation extends WorkflowPortfolioBase
{
	@Override
	protected Set<Integer> allowedMethods()
	{
		return methodsGetPost;
	}

	/**
	 * Get method
	 * <p>Returns the signature annotations depending on the given parameters.</p>
	 * 
	 * @throws SQLException
	 * @throws SecResultException
	 * @throws ServiceException
	 */
	@Override
	protected void doGet(RequestContext context, Connection con) throws SQLException, ConfigException, SecSignerException, SecResultException
	{
		// The workflow context is loaded before branching, even for branches that do not use it.
		WorkflowContext workflow = getWorkflowContext(context, con);
		// Because && binds before ||, this condition has three alternatives. With one path
		// segment, WorkflowAction alone picks this branch even when SigAnnot or User is also
		// given.
		if (getPathParamCount() == 1 && hasAnyParam("WorkflowAction")
				|| getPathParamCount() == 2 && hasAnyParam("WorkflowAction") && hasAnyParam("Initials")
				|| (hasAnyParam("WorkflowAction") && !hasAnyParam("Portfolio") && !hasAnyParam("WorkflowStep") && !hasAnyParam("User") && !hasAnyParam("SigAnnot")))
		{
			result = loadWorkflowAnnotations(workflow, context, con);
		}
		else if (hasAnyParam("SigAnnot"))
		{
			// A non-numeric SigAnnot value throws NumberFormatException.
			Long sigAnnot = Long.valueOf(getFirstParamValue("SigAnnot"));
			result = loadExternalAnnotations(sigAnnot, workflow, context, con);
		}
		else
		{
			Long stepId = getParamLong("WorkflowStep");
			Long portfolioId = getParamLong("Portfolio");
			String action = getFirstParamValue("WorkflowAction");
			String userId = getFirstParamValue("User");

			// With both User and WorkflowAction present, details are loaded even if Portfolio is
			// absent.
			if (userId != null && action != null)
			{
				int workflowAction = Integer.parseInt(action);
				result = loadAnnotationDetails(portfolioId, stepId, Long.valueOf(userId), workflowAction, context, con);
			}
			else if (portfolioId != null)
			{
				if (userId != null && action != null)
				{
					int workflowAction = Integer.parseInt(action);
					result = loadAnnotationDetails(portfolioId, stepId, Long.valueOf(userId), workflowAction, context, con);
				}
				else
				{
					result = loadSignatureAnnotations(portfolioId, stepId, context, con);
				}
			}
			else
			{
				throw unknownParameter();
			}
		}
	}

	/**
	 * Updates the signature annotation.
	 * <ul>
	 * <li>POST /Signature/Annotation/ invokes the REST method updateSignatureAnnotation.</li>
	 * </ul>
	 * 
	 * @throws SecResultException
	 */
	@Override
	protected void doPost(RequestContext context, Connection con) throws SecResultException
	{
		invokeRestMethod("welroren.secsignid.rest.v1.SignatureAnnotation.updateSignatureAnnotation", context, con);
	}
	
	@Override
	protected void doDelete(RequestContext context, Connection con) throws SecResultException
	{
		throw methodNotAllowed();
	}

	/**
	 * Loads the signature annotations for the given portfolio, and optionally for a
	 * step.
	 * 
	 * @param portfolioId
	 * @param stepId
	 * @param context
	 * @param connection
	 * @throws SQLException
	 * @throws SecResultException
	 * @throws ServiceException
	 */
	private final Map<String, Object> loadSignatureAnnotations(Long portfolioId, Long stepId, RequestContext context, Connection connection)
			throws SQLException, SecResultException, SecSignerException
	{
		// throws SecResultException in case of wrong parameters
		checkPortfolioAccess(getPortfolio(portfolioId, context, connection), stepId, "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationList", stepId != null, true, context, connection);
		return context.getPortfolioService().getPortfolioSummary(portfolioId, stepId);
	}

	/**
	 * @param portfolioId
	 * @param stepId
	 * @param userId
	 * @param action
	 * @param context
	 * @param connection
	 * @return
	 * @throws ServiceException
	 * @throws SQLException
	 * @throws SecResultException
	 */
	private final Map<String, Object> loadAnnotationDetails(Long portfolioId, Long stepId, Long userId, int action, RequestContext context, Connection connection)
			throws ServiceException, SQLException, SecResultException
	{
		WorkflPortfolio portfolio = getPortfolio(portfolioId, context, connection);
		// A caller asking for their own user id skips the portfolio access check. A null userId is
		// always checked.
		if (!(userId != null && userId.equals(getSessionUserIdId())))
		{
			// throws SecResultException in case of wrong parameters
			checkPortfolioAccess(portfolio, stepId, "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationDetails", true, true, context, connection);
		}
		boolean includeIcons = Boolean.parseBoolean(getFirstParamValue("includeicons"));
		boolean initials = hasAnyParam("Initials");
		// The action is widened to long for the service call.
		return context.getService(SignatureInfoService.class).getStepInfo(userId, (long) action, includeIcons, initials);
	}

	private final Map<String, Object> loadWorkflowAnnotations(WorkflowContext workflow, RequestContext context, Connection con) throws ServiceException, SQLException, SecResultException
	{
		boolean includeIcons = Boolean.parseBoolean(getFirstParamValue("includeicons"));
		boolean initials = hasAnyParam("Initials");
		return context.getService(WorkflowConfProvider.class).getAnnotationSettings(workflow, includeIcons, initials);
	}

	private final Map<String, Object> loadExternalAnnotations(Long sigAnnot, WorkflowContext workflow, RequestContext context, Connection con) throws ServiceException, SQLException
	{
		// The parameter is inverted: no "includeicons", or any value other than "true", hides the
		// icons of the base annotation.
		boolean hideIcons = !Boolean.parseBoolean(getFirstParamValue("includeicons"));

		Map<String, Object> resolvedAnnot = annotationToMap(
				SigAnnotationDao.findOrCreateAnnotation(sigAnnot.intValue(), workflow, getSessionOrgId(), context, con),
				hideIcons
				);

		// external settings are stored under the annotation id offset by 1000
		Map<String, Object> externalSettings = annotationToMap(
				SigAnnotationDao.findOrCreateAnnotation(1000 + sigAnnot.intValue(), workflow, getSessionOrgId(), context, con),
				false
				);
		// External settings are always converted with icons shown. For example, SigAnnot 5 returns
		// annotation 5 with annotation 1005 nested under "externalannotsettings".
		resolvedAnnot.put("externalannotsettings", externalSettings);

		return resolvedAnnot;
	}
	
	/**
	 * Checks the right and writes the posted attributes into the signature annotation of the
	 * organisation that "SigAnnot" names; the stored annotation is the result.
	 */
	private final void invokeRestMethod(String rightId, RequestContext context, Connection con) throws SecResultException
	{
		// The right is checked before any parameter is read, so a caller without the right fails
		// before SigAnnot is validated.
		requireAnyDataRight(new String[] { rightId }, context, con);
		Long sigAnnotId = getParamLong("SigAnnot");
		// A missing SigAnnot is reported as a wrong parameter count.
		if (sigAnnotId == null)
			throw wrongParameterCount();
		try
		{
			SigAnnotationDao dao = new SigAnnotationDao(context, getIdentityProvider());
			SigAnnotation annotation = dao.findById(sigAnnotId, con);
			// An annotation of another org is reported exactly like a missing one.
			if (annotation == null || !getSessionOrgId().equals(annotation.getOrgId()))
				throw notFound("SigAnnotation", sigAnnotId);
			// Posted parameters are filled into the object returned by copyBo. update then
			// receives the loaded annotation and the filled object as separate arguments.
			SigAnnotation changed = BaseDao.fillBoFromMap(getParams(), dao.copyBo(annotation));
			dao.update(annotation, changed, con);
			// The result is built from the filled object, without reloading it from the database.
			result = annotationToMap(changed, false);
		}
		catch (SQLException | SecSignerException | BoException e)
		{
			// Every database, signer or BO error becomes an internal error that names the
			// annotation id.
			throw internalError("Cannot update the signature annotation " + sigAnnotId, e);
		}
	}

	@Override
	public StringBuilder createHtml()
	{
		return null;
	}
}
