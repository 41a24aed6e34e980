/*
 * Returns a signer's or user's profile as a map, choosing the route by the number of path
 * parameters. With none, an external session gets its step signer's data and any other session
 * gets its own profile. With one, the profile of the given id is returned. With more, the first
 * path value is the id, a Portfolio parameter is required, and access to that portfolio step is
 * checked first. A missing id or unknown profile yields an empty map.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WorkflStepSigner;

public class SignerProfileResource extends WorkflowServiceBase 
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
		if (getPathParamCount() == 0) {
			if (this.session instanceof ExternalSession) {
				result = getSignerProfileFromSession(ctx, con);
			} else {
				// Non-external sessions read the profile of their own user identity, which still
				// goes through the access checks in getUserProfileData.
				result = 
						getUserProfileData(session.getUserIdentity(), ctx, con);
			}
		} else if (getPathParamCount() == 1) {
			result = getUserProfileData(this.getUrlParam(0), ctx, con);
		} else {
			String secSignId = getPathParam(0);
			// WorkflowStep may be absent and is passed on as null; only Portfolio is required.
			Long workflowStepId = getParamLong("WorkflowStep");
			Long portfolioId = getParamLong("Portfolio");
			if (null != portfolioId) {
				result = getSignerProfileForStep(secSignId, portfolioId, workflowStepId, ctx, con);
			} else {
				throw unknownParameter();
			}
		}
	}

	
	/**
	 * Get profile data of a signer after checking the access to the portfolio step.
	 */
	private final Map<String,Object> getSignerProfileForStep(String secSignId, Long portfolioId, Long workflowStepId, RequestContext ctx,
			Connection con) 
		throws SecResultException, SQLException, SecSignerException, ConfigException
	{
		// Remote signatories are let through the portfolio access check for this lookup.
		boolean allowRemoteSignatory = true;
		checkPortfolioAccess(getPortfolio(portfolioId, ctx, con), workflowStepId,
				"welroren.secsignid.rest.signatureportal.v1.SPUserProfile.getUserProfile", false, allowRemoteSignatory , ctx, con);
		return buildProfileMap(secSignId, ctx, con);
	}

	/**
	 * The profile is built from the step signer record, not from a stored user profile. Only
	 * title, names, mobile number and email are copied. It is converted with IdProfileDao.toMap,
	 * so the map has the same shape as the other routes. The signer lookup runs with
	 * authentication checking on.
	 */
	private final Map<String, Object> getSignerProfileFromSession(RequestContext ctx, Connection con) 
		throws SecResultException, SQLException, SecSignerException 
	{
		if (session instanceof ExternalSession) {
			ExternalSession extSess = (ExternalSession) session;
			WorkflStepSigner signer = findSigner(getPortfolio(extSess.getPortfolioId(), ctx, con),
					getPortfolioStep(extSess.getWorkflowStepId(), ctx, con), /*checkAuthentication*/true, ctx, con);
			IdProfile profile = new IdProfile();
			profile.setTitle(signer.getSignerTitle());
			profile.setFirstName(signer.getSignerFirstName());
			profile.setLastName(signer.getSignerLastName());
			profile.setMobilPhoneNr(signer.getMobilePhoneNr());
			profile.setEmailAddress(signer.getEmailAddress());
			return IdProfileDao.toMap(profile);
		} else {
			throw new SecResultException("Cannot get profile data of an external signer. The session is of type " + session.getSessionTypeName());
		}
	}

	private final Map<String,Object> getUserProfileData(String secSignId, RequestContext ctx, Connection con) 
		throws SecResultException, SecSignerException, SQLException, ConfigException
	{
		// A portfolioid query parameter replaces the right check with a portfolio step access
		// check. Without it, reading someone else's profile needs the getUserProfile right, while
		// reading one's own needs none.
		if (hasParameter("portfolioid")) {
			Long portfolioId = getParamLong("portfolioid");
			Long workflowStepId = getParamLong("workflowstepid");
			
			checkPortfolioAccess(getPortfolio(portfolioId, ctx, con), workflowStepId,
				"welroren.secsignid.rest.signatureportal.v1.SPUserProfile.getUserProfile", false, true, ctx, con);
		} else if (!permissionChecker.isCurrentUserName(secSignId)) {
			requireRight("welroren.secsignid.rest.signatureportal.v1.SPUserProfile.getUserProfile", ctx, con);
		}
		return buildProfileMap(secSignId, ctx, con);
	}
	
	/**
	 * getIdProfile is called with create false, so a lookup never creates a profile. Both a null
	 * id and an unknown profile return an empty map rather than an error.
	 */
	private final Map<String,Object> buildProfileMap(String secSignId, RequestContext ctx, Connection con) 
		throws SecResultException, SecSignerException, ConfigException
	{
		HashMap<String,Object> map = new HashMap<String, Object>();
		if (secSignId == null) {
			return map;
		}
		IdProfile profile = getIdProfile(secSignId, /*create*/false, ctx, con);
		if (profile == null) {
			return map;
		}
		return IdProfileDao.toMap(profile);
	}

	@Override
	protected void doPost(RequestContext ctx, Connection con) 
		throws SecResultException 
	{
		throw methodNotAllowed();
	}
	
	@Override
	protected void doDelete(RequestContext ctx, Connection con) 
		throws SecResultException 
	{
		throw methodNotAllowed();
	}

	@Override
	public StringBuilder createHtml() 
	{
		return null;
	}

	
}
