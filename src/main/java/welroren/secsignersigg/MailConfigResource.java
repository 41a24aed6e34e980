/*
 * Reads and replaces the server's mail configuration held by the request context's mail config
 * manager. GET returns the current policy as a map. POST lays the JSON body over default settings
 * and stores the merged result as the new policy. Both reject path parameters and require their
 * own permission, and DELETE is refused.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class MailConfigResource extends AbstractRestResource {

    @Override
    protected Set<Integer> allowedMethods() {
	return methodsGetPostPut;
    }

    @Override
    protected void doGet(RequestContext reqCtx, Connection dbConn) throws SQLException, SecSignerException, RestException {
	Logger.logDump("Received GET for MailAdminCOnfiguration");

	if (this.isUsingRestDefaults()) {
	    throw this.wrongParameterCountError();
	}

	if (!this.permissionChecker.hasPermission(
		"welroren.secsignid.rest.v1.ServerConfiguration.getMailConfigConfiguration",
		reqCtx,
		dbConn)) {
	    throw new RestException(
		    "User '" + this.permissionChecker.getUserName()
			    + "' is not allowed to get mail server configuration details.",
		    403);
	}

	// The current policy is converted to a map with TransferObject and becomes the response data.
	result = TransferObject.toMap(reqCtx.getMailConfigManager().getPolicy());

    }

    @Override
    protected void doPost(RequestContext reqCtx, Connection dbConn) throws SQLException, SecSignerException, RestException {
	Logger.logDump("Received POST for MailAdminConfiguration");
	if (this.isUsingRestDefaults()) {
	    throw this.wrongParameterCountError();
	}

	if (!this.permissionChecker.hasPermission(
		"welroren.secsignid.rest.v1.ServerConfiguration.updateMailConfigConfiguration",
		reqCtx,
		dbConn)) {
	    throw new RestException(
		    "User '" + this.permissionChecker.getUserName()
			    + "' is not allowed to update the mail server configuration.",
		    403);
	}

	// The JSON body is mapped onto a fresh settings object, so fields not sent, or sent empty or
	// null, keep that object's defaults.
	Map<String, Object> values = TransferObject.toMap(new MailSettings());
	Map<String, Object> sent = getRequest().getJsonBody().toMap();
	// For example, a body {"a":"","b":5} keeps the default for "a" and sets "b" to 5. removeIf on
	// values() removes the whole entry from sent.
	sent.values().removeIf(value -> value == null || "".equals(value));
	values.putAll(sent);
	MailSettings mailSettings = TransferObject.fromMap(values,
		new MailSettings());
	try {
	    // A BoException from storing the policy is logged and answered as an internal error.
	    reqCtx.getMailConfigManager().setPolicy(mailSettings);
	} catch (BoException e) {
	    Logger.logException(e);
	    throw internalError("Could not update MailAdminConfig", e);
	}

	// An empty map is returned on success, since there is no data to report.
	result = Collections.emptyMap();
    }

    @Override
    protected void doDelete(RequestContext reqCtx, Connection dbConn) throws SQLException, ServiceException, RestException {
	throw methodNotAllowed();
    }

    @Override
    public StringBuilder createHtml() {
	return null;
    }

}
