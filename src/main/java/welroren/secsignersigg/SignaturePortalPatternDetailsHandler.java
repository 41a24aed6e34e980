/*
 * Answers GET in mode 4 by handing the request to an EMailTemplateGroupResource set up from the
 * same request and copying its result; POST, DELETE and other modes are refused.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

public class SignaturePortalPatternDetailsHandler extends WorkflowServiceBase {

	private EMailTemplateGroupResource detailsService;
	
	@Override
	protected void doGet(RequestContext requestContext, Connection connection)
			throws SQLException, SecSignerException, SecResultException {
		
		if(getMode() == 4){
			// the details are those of the e-mail template group resource for the same request
			detailsService = new EMailTemplateGroupResource();
			// init must run before doGet so that the delegate sees this handler's connection,
			// request, path, org id and session.
			detailsService.init(getConnection(), getRequest(), getPath(), getOrgId(), session);
			detailsService.doGet(requestContext, connection);
			result = detailsService.result;
		}else{
			throw wrongParameterCount();
		}
	}


	@Override
	protected void doPost(RequestContext requestContext, Connection connection) throws SecResultException {
		throw methodNotAllowed();
	}

	@Override
	protected void doDelete(RequestContext requestContext, Connection connection) throws SecResultException {
		throw methodNotAllowed();	
	}
	@Override
	protected Set<Integer> allowedMethods() {
		return getOnlyMethods;
	}

	@Override
	public StringBuilder createHtml() {
		// There is no HTML view for this handler; null is returned instead of a page.
		return null;
	}

}
