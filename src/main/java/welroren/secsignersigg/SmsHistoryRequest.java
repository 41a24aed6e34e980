package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import welroren.mobile.bo.SecSignID;

public class SmsHistoryRequest extends RestRequest
{
	/**
	 * @return the HTTP methods allowed for this request
	 */
	@Override
	protected Set<Integer> allowedMethods() {
		return getOnlyMethods;
	}

	
	/**
	 * Retrieves the smshistory that is connected to the logged in secSignID. If another secSignId
	 * is in the url and the user may read it, the smsHistory of that ID will be searched for.
	 */
	@Override
	protected void doGet(RequestContext context, Connection connection) throws SQLException, SecResultException {
		SecSignID secSignId;

		// Even callers allowed to read other IDs need a SecSign ID of their own.
		if(session.getSecSignId() == null)
			throw new IllegalArgumentException("LoggedIn SecSign ID null");

		//search other secSignId Holder
		if(session.hasDataProcess("welroren.secsignid.rest.v2.SmsHistory.getSmsHistory", context, connection) && getPathParamCount() == 1)
		{
			String data = getPathParam(0);
			secSignId = getSecSignId(data, true, context, connection);
		}
		else
		{
			secSignId = session.getSecSignId();
		}

		SmsHistoryDao smsHistoryDao = new SmsHistoryDao(context, this.getIdentityProvider());
		this.result = smsHistoryDao.getHistoriesBySecSignId(secSignId, connection);
		//set result userName
		result.put("smshistoryuser", secSignId.getUserName());
	}

	/**
	 * Post is not allowed
	 */
	@Override
	protected void doPost(RequestContext context, Connection connection) throws SecResultException {
		throw methodNotAllowed();
	}

	/**
	 * Delete is not allowed
	 */
	@Override
	protected void doDelete(RequestContext context, Connection connection) throws SecResultException {
		throw methodNotAllowed();
	}

	/**
	 * Create the page that displays the result.
	 */
	@Override
	public TemplatePage createPage(RequestContext context, Connection connection) {
		return new AdminDashboardPage(this, connection);
	}

	/**
	 * Invoked by the servlet to create the TemplatePage to display the result.
	 */
	@Override
	public StringBuilder createHtml() {
		return renderItem(result, "sms_history", true);
	}
}
