/*
 * Answers GET requests with a map of workflow access types keyed by their ID as a string. Each
 * entry holds the business object's default attributes, its ID and a name localized for the
 * session's language and organization. DELETE and POST are refused, and entries for types 6 and 7
 * are kept only when permissionChecker.isSysAdmin agrees.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflAccessType;

public class WorkflowAccessTypeHandler extends WorkflowPortfolioBase {

	@Override
	protected Set<Integer> allowedMethods() {
		return getOnlyMethods;
	}

	@Override
	protected void doDelete(RequestContext ctx, Connection con) throws SecResultException {
		throw methodNotAllowed();
	}

	@Override
	protected void doPost(RequestContext ctx, Connection con) throws SecResultException {
		throw methodNotAllowed();
	}

	@Override
	protected void doGet(RequestContext ctx, Connection con) throws SQLException, SecResultException {
		if (isUsingRestDefaults()) {
			throw wrongParameterCount();
		}
		result = buildAccessTypeMap(ctx, con);
	}

	private final Map<String, Object> buildAccessTypeMap(RequestContext ctx, Connection con) throws SQLException {
		String[] attrNames = ArrayUtils.concat(new WorkflAccessType().defAttributes(), new String[] {"WorkflAccessTypeId"});
		Map<String, Object> res = new HashMap<String, Object>();
		WorkflAccessTypeDao dao = new WorkflAccessTypeDao(ctx, getIdentityProvider());
		List<WorkflAccessType> list = dao.readAllBos(con);
		// A null list from the DAO yields an empty map rather than an error.
		if (list!=null) {
			String lang = getLanguage();
			Long orgId = getSessionOrgId();
			// Because && binds tighter than ||, the filter reads (ID not 6 and not 7) or
			// isSysAdmin. Short-circuiting means isSysAdmin runs only for those two IDs.
			for (WorkflAccessType access : list) {
				// access types 6 and 7 are only listed when the account check allows it
				if ((access.getAccessTypeId().intValue()!=6) && (access.getAccessTypeId().intValue()!=7) || permissionChecker.isSysAdmin(ctx, con)) {
					Map<String, Object> accessMap = toMap(access, attrNames, false, true);
					accessMap.put("workflaccesstypename", SignatureMessages.getActionMessage(access.getAccessTypeId(), lang, orgId));
					res.put(String.valueOf(access.getAccessTypeId()), accessMap);
				}
			};
		}
		return res;
	}

	@Override
	public StringBuilder createHtml() {
		return null;
	}

}
