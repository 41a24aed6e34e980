/*
 * Returns the organisation's data deletion history, for GET only, to users holding the history
 * access right, either as the raw result map or rendered as an HTML list.
 */
package welroren.secsignersigg;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataDeletionHistoryResource extends RestRequest
{

	/** {@inheritDoc} */
	@Override
	protected Set<Integer> allowedMethods()
	{
		return getOnlyMethods;
	}

	@Override
	protected void doGet(final RequestContext requestContext, final Connection dbConnection)
		throws SQLException, SecResultException
	{
		// The right is checked before the DAO is built; a denial is answered with 403 and names
		// the missing right.
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.v2.DataDeletionHistory.getHistory",
			requestContext, dbConnection))
		{
			throw new SecResultException("User '" + permissionChecker.getUserName() +
				"' is not allowed to get data deletion history because he's missing the access right " +
				"welroren.secsignid.rest.v2.DataDeletionHistory.getHistory",
				HttpURLConnection.HTTP_FORBIDDEN);
		}

		final DataDeletionHistDao histDao = new DataDeletionHistDao(requestContext, getIdentityProvider());
		result = histDao.getDeletionHistory(getOrgId(), dbConnection);
	}

	@Override
	public StringBuilder createHtml()
	{
		// Only the map's values become rows and the keys are dropped; the unchecked cast expects
		// each value to be a row map.
		return renderList((List<Map<String, Object>>) (List<?>) new ArrayList<>(result.values()), "datadeletionhist", true);
	}

	// Not allowed
	@Override
	protected void doPost(final RequestContext requestContext, final Connection dbConnection)
		throws SecResultException
	{
		throw methodNotAllowed();
	}

	// Not allowed
	@Override
	protected void doDelete(final RequestContext requestContext, final Connection dbConnection)
		throws SecResultException
	{
		throw methodNotAllowed();
	}
}
