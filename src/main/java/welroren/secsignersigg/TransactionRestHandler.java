/*
 * Serves two REST commands for external transactions, each keyed by a user's external GUID. POST
 * Start maps the GUID to exactly one SecSign ID, opens an authentication session that stores the
 * transaction ID and callback URL as tag/value pairs, and returns the challenge image and session
 * ID. GET Status maps the same GUID, takes the pending authentication session for that SecSign ID,
 * checks that its stored tags name the requested transaction, and turns the session state into
 * pending, success, cancelled or error. Each command needs its own data-process permission on the
 * caller's session. Status relies on the tag layout that Start writes.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import welroren.mobile.bo.SecSignID;

/**
 * "Transaction" REST service handler for requests below /rest/hpp/v1/
 * 
 * GET with the command Status returns the state of a transaction, POST with the command Start starts one.
 */
public class TransactionRestHandler extends RestRequest
{
	@Override
	protected Set<Integer> allowedMethods()
	{
		return transactionMethods;
	}

	@Override
	protected void doGet(RequestContext requestContext, Connection connection) throws SecResultException
	{
		// The single path parameter is the command. If REST defaults are off, or there is not
		// exactly one path parameter, the request fails with 400 before any permission check.
		if (!isUsingRestDefaults() || getPathParamCount() != 1)
		{
			throw new SecResultException("Parameters unknown", 400);
		}
		
		final String command = getPathParam(0);
		// The match ignores case, so "status" and "STATUS" also select this branch. Any other
		// command falls through to the 400 at the end.
		if (command.equalsIgnoreCase("Status"))
		{
			// Permission is checked before parameters are read, so a caller without the
			// Transaction.status data process gets 401 even when parameters are missing.
			if (!session.hasDataProcess("welroren.secsignid.rest.hpp.v1.Transaction.status", requestContext, connection))
				throw new SecResultException("User '" + session.getLoginName() + "' is not allowed to call REST request /rest/hpp/v1/" + getRequestName(), 401);
			
			final String userId = getFirstParamValue("userId");
			final String deviceId = getFirstParamValue("deviceId");
			final String transactionId = getFirstParamValue("transactionId");
			// All three parameters must be present and non-empty. deviceId is only echoed and
			// logged; it is not used to find the session.
			if (userId == null || userId.isEmpty() || deviceId == null || deviceId.isEmpty() || transactionId == null ||
				transactionId.isEmpty())
			{
				throw new SecResultException("Parameter userId, deviceId or transactionId not set. userId=" + userId + " deviceId=" + deviceId +
					" transactionId=" + transactionId, 400);
			}
			
			// check if the sec-sign ID exists.
			final SecSignIdBL secSignIdBL = new SecSignIdBL(requestContext, getIdentityProvider());
			final SecSignID secSignId;
			try {
				// The external GUID must map to exactly one SecSign ID. No match gives 404, two or
				// more give 500, and only a single match is used below.
				final SecSignID[] existingId = secSignIdBL.getSecSignIdsForExtGuid(userId, getOrgConfig(), connection);
				if (existingId == null || existingId.length <= 0) {
					Logger.logError("Didn't found existing SecSign ID for extGUID '" + userId + "'.");
					throw new SecResultException("UserId " + userId + " is not registered", 404);
				}
				else if (existingId.length > 1) 
				{
					Logger.logError("Found multiple existing SecSign IDs '" + Arrays.toString(existingId) + "' for GUID '" + userId + "'.");
					throw new SecResultException("Found multiple existing SecSign IDs '" + Arrays.toString(existingId) + "' for GUID '" + userId + "'.", 500);
				}
				else 
				{
					Logger.logTrace("Found existing SecSign ID '" + existingId[0].getName() + "' for extGUID '" + userId + "'.");
					secSignId = existingId[0]; 
				}
			}
			catch (SecResultException secResultException)
			{
				// Rethrown unchanged so the 404 and 500 above keep their codes and are not turned
				// into the generic 500 of the next catch.
				throw secResultException;
			} catch (Exception exception) {
				Logger.logError("Could not look up the existing SecSign ID for extGUID '" + userId + "'.");
				Logger.logException(exception);
				throw new SecResultException("Could not look up the existing SecSign ID for extGUID '" + userId + "'.", 500);
			}
			
			Logger.logTrace("Checking state of authentication session for SecSignID '" + secSignId.getName() + "', extGUID " + userId +
				", deviceId '" + deviceId + "' and transactionId '" + transactionId + "'");
			
			// The request values are echoed before the lookup, so every status response below,
			// including error, carries them.
			result.put("userId", userId);
			result.put("deviceId", deviceId);
			result.put("transactionId", transactionId);
			
			try {
				// Only the pending session for this SecSign ID is examined. If there is none, the
				// answer is status error rather than an exception.
				final SessionLookupResult sessionLookupResult = getMobileAuthService().getPendingSession(secSignId.getName(), getOrgConfig(), connection);
				if (sessionLookupResult == null || sessionLookupResult.getSession() == null) {
					Logger.logError("No Auth Session found for SecSign ID");
					result.put("status", "error");
					return;
				}
				
				// The session must hold exactly four info tags, with the transaction-ID tag name
				// first and the requested transaction ID second, which is the order Start writes.
				// Null tags or any mismatch answer status error.
				final AuthSession authSession = sessionLookupResult.getSession();
				
				// check that the auth session belongs to the given transaction
				if (authSession.getInfoTags() == null || authSession.getInfoTags().size() != 4 ||
					!authSession.getInfoTags().get(0).equals("welroren.secsignid.rest.hpp.v1.Transaction.TransactionId") ||
					!authSession.getInfoTags().get(1).equals(transactionId)) {
					// Builds a string for the log message only. For example, tags [A, B] become
					// "A, B, ". The value stays null when the session has no tags.
					String authSessionTransactionId = null;
					if (authSession.getInfoTags() != null) {
						authSessionTransactionId = "";
						for (final String transId : authSession.getInfoTags())
							authSessionTransactionId += transId + ", ";
					}
					Logger.logError("The transactionId in the auth session is not equal to the transactionId given in the REST request. REST-transactionId=" + transactionId + " AuthSession-transactionId=" + authSessionTransactionId);
					result.put("status", "error");
					return;
				}
				
				// check status of the authentication session
				final int authSessionState = getMobileAuthService().getSessionState(authSession.getId(), getServiceContext()).getStatus();
					
				// States 1 and 7 report pending, 3 reports success, 4 reports cancelled, and every
				// other code reports error. The state is queried again from the mobile auth
				// service by session ID, not taken from the lookup result.
				switch (authSessionState) {
				// in progress states
				case 1:
				case 7:
					Logger.logTrace("Transaction status: pending (authSessionState=" + authSessionState + ")");
					result.put("status", "pending");
					break;
				case 3:
					Logger.logTrace("Transaction status: success");
					result.put("status", "success");
					break;
				case 4:
					Logger.logTrace("Transaction status: cancelled");
					result.put("status", "cancelled");
					break;
				// all other states are considered to return an error status message.
				default:
					Logger.logTrace("Transaction status: error (authSessionState=" + authSessionState + ")");
					result.put("status", "error");
				}
				
			} catch (Exception exception) {
				// Any failure in the lookup, the tag check or the state query becomes a 500 here.
				// The result may already hold the echoed request values at that point.
				Logger.logWarning("Could not get the state of authentication session: " + exception.getMessage());
				Logger.logException(exception);
				throw new SecResultException("Could not get the state of authentication session", 500);
			}
			
			return;
		}
		
		// Reached for any command other than Status.
		throw new SecResultException("Parameters unknown", 400);
	}

	@Override
	protected void doPost(RequestContext requestContext, Connection connection) throws SecResultException
	{
		// Same path check as doGet: REST defaults must be on and there must be exactly one path
		// parameter, the command.
		if (!isUsingRestDefaults() || getPathParamCount() != 1)
		{
			throw new SecResultException("Parameters unknown", 400);
		}
		
		final String command = getPathParam(0);
		if (command.equalsIgnoreCase("Start"))
		{
			// Gated by a separate data process, Transaction.start, so permission to query status
			// does not grant permission to start.
			if (!session.hasDataProcess("welroren.secsignid.rest.hpp.v1.Transaction.start", requestContext, connection))
				throw new SecResultException("User '" + session.getLoginName() + "' is not allowed to call REST request /rest/hpp/v1/" + getRequestName(), 401);
			
			final String userId = getFirstParamValue("userId");
			final String deviceId = getFirstParamValue("deviceId");
			final String transactionId = getFirstParamValue("transactionId");
			final String callbackUrl = getFirstParamValue("callbackUrl");
			// Unlike Status, this command also requires callbackUrl, because it is stored with the
			// new session.
			if (userId == null || userId.isEmpty() || deviceId == null || deviceId.isEmpty() || transactionId == null ||
				transactionId.isEmpty() || callbackUrl == null || callbackUrl.isEmpty())
			{
				throw new SecResultException("Parameter userId, deviceId, callbackUrl or transactionId not set. userId=" + userId + " deviceId=" + deviceId +
					" transactionId=" + transactionId + " callbackUrl=" + callbackUrl, 400);
			}

			// check if the sec-sign ID exists.
			final SecSignIdBL secSignIdBL = new SecSignIdBL(requestContext, getIdentityProvider());
			final SecSignID secSignId;
			try {
				final SecSignID[] existingId = secSignIdBL.getSecSignIdsForExtGuid(userId, getOrgConfig(), connection);
				if (existingId == null || existingId.length <= 0) {
					Logger.logError("Didn't found existing SecSign ID for extGUID '" + userId + "'.");
					throw new SecResultException("UserId " + userId + " is not registered", 404);
				}
				else if (existingId.length > 1) 
				{
					Logger.logError("Found multiple existing SecSign IDs '" + Arrays.toString(existingId) + "' for GUID '" + userId + "'.");
					throw new SecResultException("Found multiple existing SecSign IDs '" + Arrays.toString(existingId) + "' for GUID '" + userId + "'.", 500);
				}
				else 
				{
					Logger.logTrace("Found existing SecSign ID '" + existingId[0].getName() + "' for extGUID '" + userId + "'.");
					secSignId = existingId[0]; 
				}
			}
			catch (SecResultException secResultException)
			{
				throw secResultException;
			} catch (Exception exception) {
				Logger.logError("Could not look up the existing SecSign ID for extGUID '" + userId + "'.");
				Logger.logException(exception);
				throw new SecResultException("Could not look up the existing SecSign ID for extGUID '" + userId + "'.", 500);
			}

			// The organisation's base URL becomes the service address of the new session.
			final String baseUrl = OrgConfigDao.getBaseUrl(getOrgConfig()); 
			
			Logger.logTrace("Creating an authentication session for SecSignID '" + secSignId.getName() + "', extGUID " + userId +
				", deviceId '" + deviceId + "', callbackUrl '" + callbackUrl + "' and transactionId '" + transactionId + "'");
			
			// The entries are tag/value pairs in the order Status checks: transaction-ID tag name,
			// transaction ID, callback-URL tag name, callback URL. That makes four entries, so the
			// list grows beyond its initial capacity of two.
			List<String> attributesToStore = new ArrayList<String>(2);
			attributesToStore.add("welroren.secsignid.rest.hpp.v1.Transaction.TransactionId");
			attributesToStore.add(transactionId);
			attributesToStore.add("welroren.secsignid.rest.hpp.v1.Transaction.CallbackURL");
			attributesToStore.add(callbackUrl);

			// Arguments follow the order used in openAuthSession: secSignOnly true,
			// requestedByWebserver true, persistSession false, no auth message, attribute flags 0,
			// then the tags to store.
			try {
				final AuthSession authSession = requestAuthSession(secSignId.getName(), "SecSign ID Server", baseUrl, 
						"SecSign ID REST", "SecSign ID Server", true, 
						true, false, null,
						0, attributesToStore, null, connection);
				
				// The pass icon bytes are returned as a data URI so the caller can display the
				// challenge. Status later finds this session through the SecSign ID and
				// transaction ID, not through authSessionId.
				result.put("challengeImage", ImageUtils.toDataUri(authSession.getPassIconData()));
				result.put("authSessionId", String.valueOf(authSession.getId()));
				result.put("userId", userId);
				result.put("deviceId", deviceId);
				result.put("transactionId", transactionId);
					
			} catch (SecResultException exception) {
				// Only SecResultException is caught here. It is logged and rethrown with code 500
				// and a shorter message.
				Logger.logException(exception);
				Logger.logError("Failed to create a log-in session for SecSign ID='" + secSignId.getName() + "': " + exception.getMessage());
				throw new SecResultException("Failed to create a log-in session for SecSign ID='" + secSignId.getName(), 500);
			}
			
			return;
		}
		
		// Any command other than Start ends here with 400.
		throw new SecResultException("Parameters unknown", 400);
	}

	@Override
	protected void doDelete(RequestContext requestContext, Connection connection) throws SecResultException
	{
		// This resource has no DELETE command, so the verb is refused.
		throw methodNotAllowed();
	}

	@Override
	public StringBuilder createHtml()
	{
		return null;
	}

}
