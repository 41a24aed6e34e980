/*
 * Reads and writes one organization's stored configuration through a REST resource that answers
 * GET and POST and rejects DELETE. Both GET and POST take either no path parameter, which targets
 * the session's org, or exactly one, read as an explicit org id after checkFirstOrg has run. Reads
 * go through the org's OrgTheme and turn its OrgConfig into a map. Writes check the base URL,
 * build an OrgConfig from the request parameters, save it with OrgConfigDao, and then reset the
 * OrgTheme's config so later reads see the saved values.
 */
package welroren.secsignersigg;

import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import welroren.bo.Org;
import welroren.bo.OrgConfig;

public class DashboardSettingsResource extends RestRequest
{
	@Override
	protected Set<Integer> allowedMethods()
	{
		return methodsGetPost;
	}
	
	@Override
	protected void doGet(RequestContext ctx, Connection con) throws SecResultException
	{
		// With one path parameter, checkFirstOrg runs before the id is read, so the explicit-id
		// form is checked first.
		if(getPathParamCount() == 1) {
			checkFirstOrg(ctx, con);
			// Get organization theme configuration
			Long orgId = getPathParamLong(0);
			result = getOrgThemeConfig(orgId, ctx, con);
		}
		else if(getPathParamCount() == 0) {
			// Get organization theme configuration
			result = getOrgThemeConfig(getSessionOrgId(), ctx, con);
		}
		else {
			throw wrongParameterCount();
		}
	}
	
	@Override
	protected void doPost(RequestContext ctx, Connection con) throws SQLException, SecSignerException, SecResultException
	{
		if(getPathParamCount() == 1) {
			checkFirstOrg(ctx, con);

			// Update organization
			Long orgId = getPathParamLong(0);
			Map<String, Object> newPropValues = getParams();
			updateOrgConfig(orgId, newPropValues, ctx, con);
		}
		else if(getPathParamCount() == 0) {
			// Update organization
			Long orgId = getSessionOrgId();
			Map<String, Object> newPropValues = getParams();
			updateOrgConfig(orgId, newPropValues, ctx, con);
		}
		else {
			throw wrongParameterCount();
		}
	}
	
	@Override
	protected void doDelete(RequestContext ctx, Connection con) throws SecResultException
	{
		throw methodNotAllowed();
	}
	
	private final Map<String, Object> getOrgThemeConfig(Long orgId, RequestContext ctx, Connection con) throws SecResultException
	{
		if(!permissionChecker.hasPermission("welroren.secsignid.rest.custom.v1.DashboardSettings.getOrganizationConfiguration", ctx, con)) {
			throw new SecResultException("User '" + (permissionChecker.getUserName()) + "' is not allowed to get details of a organization theme configuration.", 403);
		}

		OrgTheme org = ctx.getOrgTheme(orgId);
		OrgConfig orgConfig = org.getOrgConfig(con);
		
		return toMap(orgConfig);
	}
	
	private final void updateOrgConfig(Long orgId, Map<String, Object> newPropValues, RequestContext ctx, Connection con) throws SecResultException, SQLException, SecSignerException
	{
		if(!permissionChecker.hasPermission("welroren.secsignid.rest.custom.v1.DashboardSettings.updateOrganizationConfiguration", ctx, con)) {
			throw new SecResultException("User '" + (permissionChecker.getUserName()) + "' is not allowed to update a organization theme configuration.", 403);
		}
		// Writing to an org other than the session's org calls checkFirstOrg here; equalsNullSafe
		// also treats two null ids as equal.
		if(!SoapUtils.equalsNullSafe(orgId, getSessionOrgId())) {
			checkFirstOrg(ctx, con);
		}

		// The base URL is optional, but if the "baseurl" key is sent it must be non-empty, so an
		// empty value gives a 400 while a missing key passes.
		if(newPropValues.containsKey("baseurl") &&
			StringUtil.isNullOrEmpty(MapHelper.getString(newPropValues, new String[] {"baseurl"}))) {
			throw new SecResultException("The base url cannot be empty or null.", 400);
		}
		
		OrgConfig orgConfig;
		try {
			orgConfig = OrgConfigDao.fromMap(newPropValues);
		} catch (AttributeNotFoundException e1) {
			// A missing attribute in the parameter map becomes an unparsable-parameter error that
			// names that attribute.
			throw unparsableParameter(e1.getAttributeName(), e1);
		}
		
		OrgConfigDao orgConfigDao = new OrgConfigDao(ctx, getRequestInfo());
		
		// The org id is set after parsing, so it replaces any id that fromMap may have filled in
		// from the request parameters.
		orgConfig.setOrgId(orgId);
		try {
			orgConfigDao.saveOrgConfig(orgConfig, con);
		} catch (MalformedURLException | BoException e) {
			throw internalError("Cannot update org config", e);
		}

		// Reload org object from database
		
		OrgTheme org = ctx.getOrgTheme(orgId);
		// Resetting after the save lets later getOrgConfig calls on this OrgTheme return the
		// stored values rather than the old ones.
		org.resetOrgConfig(con);
	}
	
	private static Map<String, Object> toMap(OrgConfig orgConfig)
	{
		return RestRequest.toMap(orgConfig);
	}
	
	@Override
	public StringBuilder createHtml()
	{
		// No HTML view is built for this resource.
		return null;
	}
}
