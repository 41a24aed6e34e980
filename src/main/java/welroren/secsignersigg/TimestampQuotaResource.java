/*
 * Serves a user's timestamp quotas over GET, POST and DELETE, with the user's SecSign ID as the
 * first path parameter. GET checks permissions, looks up the ID and loads its quotas into a map
 * keyed by quota ID, which it stores in the inherited result field for createHtml to render. POST
 * either inserts a new quota valid for two years (action putquota) or moves one quota's end two
 * years past its stored end (action extendquota). DELETE removes a comma separated list of quota
 * IDs one at a time and stops at the first one that does not remove exactly one row. Each handler
 * runs only when isUsingRestDefaults is true; otherwise it logs and throws wrongParameterCount.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.TimestampQuota;

/**
 * Represents the REST resource <code>timestampquota</code> which just addresses the timestamp quotas by user ID.
 */
public class TimestampQuotaResource extends RestRequest
{
	/**
	 * Handles the HTTP method GET.
	 */
	@Override
	protected void doGet(RequestContext reqCtx, Connection conn) throws SecResultException
	{
		if (isUsingRestDefaults()) {
			// Check the parameters.
			if (getPathParamCount() > 1)
				throw wrongParameterCount();
			// At most one path parameter passes the check above, and that parameter is taken as
			// the SecSign ID whose quotas are read.
			String userSecSignId = getPathParam(0);
			// Check the permissions: general user details, the own SecSign ID or the timestamp quota details.
			boolean allowed = permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetails", reqCtx, conn)
					|| userSecSignId.equalsIgnoreCase(permissionChecker.getUserName());
			if (!allowed)
				allowed = permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsTimestampQuotas", reqCtx, conn);
			if (!allowed)
				throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get the timestamp quotas.", 403);
			// Load the timestamp quotas and build the response.
			result = loadQuotas(userSecSignId, conn);
		}
		else {
			Logger.logError("Called GET /rest/v1/TimestampQuota without parameters");
			throw wrongParameterCount();
		}
	}
	/**
	 * Handles the HTTP method PUT.
	 */
	@Override
	protected void doPost(RequestContext reqCtx, Connection conn) throws SecResultException
	{
		HttpRequest httpReq = getHttpRequest();
		if (isUsingRestDefaults()) {
			// Either one or two path parameters are accepted here; each action below checks again
			// for its own exact count: one for putquota, two for extendquota.
			if (getPathParamCount() != 1 && getPathParamCount() != 2)
				throw wrongParameterCount();
			String userSecSignId = getPathParam(0);
			// Check the permissions.
			boolean allowed = permissionChecker.hasPermission("welroren.secsignid.rest.timestamp.v1.TimestmpQuota.putTimestampQuota", reqCtx, conn);
			if (!allowed)
				throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to alter timestamp quotas.", 403);
			SecSignID secSignIdBo;
			try {
				// A failed lookup and a missing ID both end with 404, so the caller cannot tell
				// the two apart by status.
				secSignIdBo = getSecSignId(userSecSignId, false, reqCtx, conn);
			} catch (Exception ex) {
				Logger.logException(ex);
				throw new SecResultException("Could not look up the SecSign ID '" + userSecSignId + "' to put a new timestamp quota.", 404);
			}
			if (secSignIdBo == null)
				throw new SecResultException("No SecSign ID '" + userSecSignId + "' found to put a new timestamp quota.", 404);
			// Check the functionality.
			String action = httpReq.getStringParameter("action");
			if (action == null)
				throw new SecResultException("Missing the parameter 'action' to put or update a new timestamp quota.", 400);
			// Operate.
			TimestampQuotaDao timestampQuotaDao = new TimestampQuotaDao(RequestContext.getInstance(), null);
			// The action value is compared ignoring case, so PutQuota and putquota behave the
			// same.
			if ("putquota".equalsIgnoreCase(action)) {
				if (getPathParamCount() != 1)
					throw wrongParameterCount();
				String initialQuota = httpReq.getStringParameter("numtimestamps");
				if (initialQuota == null)
					throw new SecResultException("Missing the parameter 'numTimestamps' to put a new timestamp quota.", 400);
				// The quota runs from the current time to the same moment two calendar years
				// later; GregorianCalendar.add keeps the time of day and clamps the day of month
				// when the target month is shorter.
				GregorianCalendar calendar = new GregorianCalendar();
				java.util.Date validFrom = calendar.getTime();
				calendar.add(Calendar.YEAR, 2);
				java.util.Date validUntil = calendar.getTime();
				TimestampQuota timestampQuotaBo = new TimestampQuota();
				timestampQuotaBo.setAuthUserIdId(secSignIdBo.getUserIdId());
				timestampQuotaBo.setValidFrom(validFrom);
				timestampQuotaBo.setValidUntil(validUntil);
				// Total and remaining quota start equal, so a request with numtimestamps=500
				// stores 500 for both. A non-numeric value makes Long.valueOf throw
				// NumberFormatException here, outside the try block around the insert, so it is
				// not turned into a SecResultException.
				timestampQuotaBo.setTotalQuota(Long.valueOf(initialQuota));
				timestampQuotaBo.setRemainingQuota(Long.valueOf(initialQuota));
				try {
					timestampQuotaDao.insert(timestampQuotaBo, conn);
				} catch (Exception ex) {
					throw new SecResultException("Could not insert a new timestamp quota for the timestamp user '" + userSecSignId + "' into the database: " + ex.getMessage(), 500);
				}
			} else if ("extendquota".equalsIgnoreCase(action)) {
				if (getPathParamCount() != 2)
					throw wrongParameterCount();
				String timestampQuotaId = getPathParam(1);
				Logger.logInfo("Extending the timestamp quota '" + timestampQuotaId + "' of the timestamp user '" + userSecSignId + "'.");
				try {
					TimestampQuota where1TimestampQuotaBo = new TimestampQuota();
					where1TimestampQuotaBo.setAuthUserIdId(secSignIdBo.getUserIdId());
					where1TimestampQuotaBo.setId(Long.valueOf(timestampQuotaId));
					// The lookup filters on both the user and the quota ID, so a quota ID that
					// belongs to another user finds nothing and fails the exactly-one check.
					List<TimestampQuota> existingTimestampQuotaBos = timestampQuotaDao.findByExample(where1TimestampQuotaBo, conn);
					int numFound = existingTimestampQuotaBos.size();
					if (1 != numFound)
						throw new SecSignerException("Found " + numFound + " timestamp quotas with '" + timestampQuotaId + "' of the timestamp user '" + userSecSignId + "' to extend instead of 1.");
					TimestampQuota newTimestampQuotaBo = new TimestampQuota();
					newTimestampQuotaBo.setAuthUserIdId(secSignIdBo.getUserIdId());
					newTimestampQuotaBo.setId(Long.valueOf(timestampQuotaId));
					GregorianCalendar calendar = new GregorianCalendar();
					// The extension counts from the stored end, not from now: a quota that ends in
					// one month afterwards ends two years and one month from now.
					calendar.setTime(existingTimestampQuotaBos.get(0).getValidUntil());
					calendar.add(Calendar.YEAR, 2);
					java.util.Date validUntil = calendar.getTime();
					TimestampQuota where2TimestampQuotaBo = new TimestampQuota(); 
					where2TimestampQuotaBo.setValidUntil(validUntil);
					// One example passed to the DAO holds only the new validUntil, the other holds
					// the user and quota IDs; the call must report exactly one changed row.
					long numUpdated = timestampQuotaDao.update(where2TimestampQuotaBo, newTimestampQuotaBo, conn);
					if (1 != numUpdated)
						throw new SecSignerException("The update to extend the timestamp quota with '" + timestampQuotaId + "' of the timestamp user '" + userSecSignId + "' has updated " + numUpdated + " instead of 1.");
					Logger.logInfo("Extended the timestamp quota '" + timestampQuotaId + "' of the timestamp user '" + userSecSignId + "' until " + validUntil + ".");
				} catch (Exception ex) {
					throw new SecResultException("Could not extend the timestamp quota '" + timestampQuotaId + "' of the timestamp user '" + userSecSignId + "' in the database: " + ex.getMessage(), 500);
				}
			} else
				throw new SecResultException("Invalid value '" + action + "' of the parameter 'action' to put or update a new timestamp quota.", 400);
		}
		else {
			Logger.logError("Called PUT /rest/v1/TimestampQuota without parameters");
			throw wrongParameterCount();
		}
	}
	/**
	 * Handles the HTTP method DELETE.
	 */
	@Override
	protected void doDelete(RequestContext reqCtx, Connection conn) throws SecResultException
	{
		if (isUsingRestDefaults()) {
			if (getPathParamCount() != 2)
				throw wrongParameterCount();
			// Check the parameters.
			String userSecSignId = getPathParam(0);
			// Check the permissions.
			boolean allowed = permissionChecker.hasPermission("welroren.secsignid.rest.timestamp.v1.TimestmpQuota.deleteTimestampQuota", reqCtx, conn);
			if (!allowed)
				throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to delete timestamp quotas.", 403);
			String timestampQuotaIds = getPathParam(1);
			// A path parameter of 12,15 yields two deletions, run in that order.
			String[] timestampQuotaArray = timestampQuotaIds.split(",");
			SecSignID secSignIdBo;
			try {
				secSignIdBo = getSecSignId(userSecSignId, false, reqCtx, conn);
			} catch (Exception ex) {
				Logger.logException(ex);
				throw new SecResultException("Could not look up the SecSign ID '" + userSecSignId + "' to delete its timestamp quotas.", 404);
			}
			if (secSignIdBo == null)
				throw new SecResultException("No SecSign ID '" + userSecSignId + "' found to delete its timestamp quotas.", 404);
			// Operate.
			TimestampQuotaDao timestampQuotaDao = new TimestampQuotaDao(RequestContext.getInstance(), null);
			for (String timestampQuotaId : timestampQuotaArray) {
				Logger.logInfo("Deleting the timestamp quota '" + timestampQuotaId + "' of the timestamp user '" + userSecSignId + "'.");
				long result;
				try {
					TimestampQuota timestampQuotaBo = new TimestampQuota();
					timestampQuotaBo.setAuthUserIdId(secSignIdBo.getUserIdId());
					// The quota ID is parsed inside the try block, so 12,,15 produces an empty
					// element whose parse fails and ends the request with 500 before 15 is tried.
					timestampQuotaBo.setId(Long.valueOf(timestampQuotaId));
					// Matching on the user ID as well as the quota ID keeps another user's quota
					// from being removed through this user's path.
					result = timestampQuotaDao.delete(timestampQuotaBo, conn);
				} catch (Exception ex) {
					throw new SecResultException("Could not delete the timestamp quota '" + timestampQuotaId + "' of the timestamp user '" + userSecSignId + "' from the database: " + ex.getMessage(), 500);
				}
				if (1L != result) {
					throw new SecResultException("The deletion of the timestamp quota '" + timestampQuotaId + "' of the timestamp user '" + userSecSignId + "' would have removed " + result + " rows instead of 1 from the database.", 500);
				}
			}
		}
		else {
			Logger.logError("Called DELETE /rest/v1/TimestampQuota without parameters");
			throw wrongParameterCount();
		}
	}
	/**
	 * Loads and prepares the timestamp quotas of a certain timestamp user. 
	 */
	@SuppressWarnings("unchecked")
	private final Map<String, Object> loadQuotas(String userSecSignId, Connection conn) throws SecResultException
	{
		SecSignID secSignIdBo;
		try {
			secSignIdBo = getSecSignId(userSecSignId, false, RequestContext.getInstance(), conn);
		} catch (Exception ex) {
			Logger.logException(ex);
			throw new SecResultException("Could not look up the SecSign ID '" + userSecSignId + "' to display the timestamp quotas.", 404);
		}
		if (secSignIdBo == null)
			throw new SecResultException("No SecSign ID '" + userSecSignId + "' found to display the timestamp quotas.", 404);
		// Query the timestamp quotas.
		TimestampQuotaDao timestampQuotaDao = new TimestampQuotaDao(RequestContext.getInstance(), null);
		List<TimestampQuota> timestampQuotaBos;
		try {
			TimestampQuota where5TimestampQuotaBo = new TimestampQuota();
			where5TimestampQuotaBo.setAuthUserIdId(secSignIdBo.getUserIdId());
			// The query sorts by validUntil in descending order; the map built below is keyed by
			// the quota ID as a string.
			where5TimestampQuotaBo.setOrderBy("validUntil DESC");
			timestampQuotaBos = timestampQuotaDao.findByExample(where5TimestampQuotaBo, conn);
		} catch (Exception ex) {
			throw new SecResultException("Could not query the timestamp quotas of the timestamp user '" + userSecSignId + "' from the database: " + ex.getMessage(), 500);
		}
		// Build the result.
		Map<String, Object> timestampQuotas = new HashMap<String, Object>();
		for (TimestampQuota timestampQuotaBo : timestampQuotaBos)
			timestampQuotas.put(String.valueOf(timestampQuotaBo.getId()), toMap(timestampQuotaBo));
		return timestampQuotas;
	}
	@Override
	public String getStartPath(RequestContext reqCtx, Connection conn)
	{
		String result;
		if (isUsingRestDefaults()) {
			String userSecSignId = getPathParam(0);
			// The start path is the SecSign ID details base path followed by the user's ID, taken
			// from the same first path parameter as the handlers.
			result = SecSignIdDetailsResource.restBasePath + "/" + userSecSignId;			
		}
		else
			result = super.getStartPath(reqCtx, conn);
		return result;
	}
	@Override
	protected Set<Integer> allowedMethods()
	{
		// Uses the inherited set that admits GET, POST and DELETE, which matches the three
		// handlers overridden here.
		return methodsGetPostDelete;
	}
	/**
	 * Builds the XML output of the result.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public StringBuilder createHtml()
	{
		// Renders the quota map stored by doGet under the name timestampquota. When
		// isUsingRestDefaults is false, null is returned.
		return isUsingRestDefaults() ? renderMapListView(result, "timestampquota", true) : null;
	}
}
