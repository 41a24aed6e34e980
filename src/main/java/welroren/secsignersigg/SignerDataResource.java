/*
 * Returns, for one portfolio step, everything a signer's client needs to sign. Before loading any
 * data it checks that the session user may sign at the current step. It then fills the inherited
 * result map with seven entries, each from its own service: remote signature provider state,
 * procuration abbreviations, metadata types, the portfolio annotation summary, annotation
 * settings, per-user step info and the signer profile. Each call is timed and logged at trace
 * level. Only GET is served.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflowContext;

public class SignerDataResource extends WorkflowServiceBase 
{

	@Override
	protected Set<Integer> allowedMethods() 
	{
		return getOnlyMethods;
	}

	@Override
	protected void doGet(RequestContext ctx, Connection con) 
		throws SQLException, ConfigException, SecSignerException, SecResultException
	{
		// Exactly four path segments are required. Both the Portfolio and WorkflowStep values must
		// resolve to non-null longs, or the request fails with unknownParameter.
		if (getPathParamCount() == 4) {
			Long portfolioId = this.getPathParamLong("Portfolio");
			Long workflowStepId = this.getPathParamLong("WorkflowStep");
			if (null != portfolioId && null != workflowStepId) {
				// check if this user is authorized to get the signer data
				WorkflowStepService stepService = ctx.getStepService();
				WorkflPfStep wStep = stepService.getCurrentStep(portfolioId, workflowStepId);
				
				// The signer check runs against the current step returned by the step service. A
				// user who may not sign gets a 403 before any data is gathered.
				if(!stepService.canSign(getPortfolio(portfolioId, ctx, con), getSessionUserIdId(), wStep)) {
					throw new SecResultException("The user is not signer in the portfolio '" 
							+ portfolioId + "' at workflow portfolio step '" 
							+ workflowStepId + "'.", 403);
				}
				
				// getTime is reused as the start stamp for each block. Each trace log line reports
				// the elapsed milliseconds since that stamp.
				long getTime = System.currentTimeMillis();
				// The action type id comes from the step's workflow action. It is reused below for
				// both the remote signature state and the per-user step info.
				Long wflActionTypeId = BlFactory.getInstance(WflActionOptionDao.class).getActionTypeId(wStep.getWorkflowActionId(), con);
				Map<String, Object> remotesigshToSend = 
						ctx.getService(RemoteSignatureStateService.class).getProvidersState(wflActionTypeId);
				result.put("remotesigidentity", remotesigshToSend);
				Logger.logTrace("Getting remote signature identity took: " + 
						(System.currentTimeMillis() - getTime) + "ms.");
                
                getTime = System.currentTimeMillis();
				Map<String, Object> procurationAbbrv = 
						ctx.getService(SignatureInfoService.class).getUserGroupPatterns(getSessionUserIdId());
				result.put("procurationabbrv", procurationAbbrv);
				Logger.logTrace("Getting procuration abbreviations took: " + 
						(System.currentTimeMillis() - getTime) + "ms.");

				getTime = System.currentTimeMillis();
				Map<String, Object> metadataTypes = 
						ctx.getMetaDataService().getMetaDataTypes(getFirstParamValue(new String[] {"location"}));
				result.put("metadatatypes", metadataTypes);
				Logger.logTrace("Getting metadata types took: " + 
						(System.currentTimeMillis() - getTime) + "ms.");

				getTime = System.currentTimeMillis();
				Map<String, Object> sigAnnots = 
						ctx.getPortfolioService().getPortfolioSummary(portfolioId, workflowStepId);
				result.put("annotations", sigAnnots);
				Logger.logTrace("Getting signature annotations for portfolio and portfolio step: " + 
						(System.currentTimeMillis() - getTime) + "ms.");

				getTime = System.currentTimeMillis();
				WorkflowContext wc = getWorkflowContext(ctx, con);
				// Boolean.parseBoolean gives false when "includeicons" is missing or is anything
				// other than "true" in any case. Caching stays off for both settings calls.
				boolean includeIcons = Boolean.parseBoolean(getFirstParamValue("includeicons"));
				boolean useCaching = false;
				Map<String, Object> sigAnnotSettings = ctx.getService(WorkflowConfProvider.class).getAnnotationSettings(wc, includeIcons, useCaching);
				result.put("sigannotsettings", sigAnnotSettings);
				Logger.logTrace("Getting all signature annotation settings: " + 
						(System.currentTimeMillis() - getTime) + "ms.");
				
                getTime = System.currentTimeMillis();
				Map<String, Object> annotationSetting = 
						ctx.getService(SignatureInfoService.class).getStepInfo(getSessionUserIdId(), wflActionTypeId, includeIcons, useCaching);
				result.put("sigannotsetting", annotationSetting);
				Logger.logTrace("Getting signature annotation setting for user and workflow action: " + 
						(System.currentTimeMillis() - getTime) + "ms.");

                getTime = System.currentTimeMillis();
                Map<String, Object> signerProfileData = 
                        ctx.getService(SignatureInfoService.class).getSignatureProfile(getSessionUserIdId());
                result.put("signerprofiledata", signerProfileData);
                Logger.logTrace("Getting signer profile data took: " + 
                        (System.currentTimeMillis() - getTime) + "ms.");
			} else {
				// One of the two named path values could not be read as a number.
				throw unknownParameter();
			}
		} else {
			// Any path length other than four is refused.
			throw wrongParameterCount();
		}
	}

	@Override
	protected void doPost(RequestContext ctx, Connection con) 
		throws SQLException, SecSignerException, SecResultException 
	{
		// Writes are not supported; only GET reaches real code.
		throw methodNotAllowed();
	}

	@Override
	protected void doDelete(RequestContext ctx, Connection con) 
		throws SQLException, SecSignerException, SecResultException 
	{
		throw methodNotAllowed();
	}

	@Override
	public StringBuilder createHtml() 
	{
		return null;
	}

	
}
