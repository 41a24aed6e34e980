package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import welroren.mobile.bo.SecSignReqQueueE;
import welroren.secpki.api.SecPKIApiException;
import welroren.secpki.api.SecPKIApiIntern;

/**
 * This thread reads SecSign ID requests queued in the database and sends them
 * to the fall back servers. The thread can be switched off with a negative
 * value in
 * {@link ServerConfig#getFallbackRequestForwarderThreadIntervalMillis()}.
 */
class RequestForwarder extends Thread
{
	/**
	 * Age in days after which queued requests are removed from the database.
	 */
	private int purgeAge;
	/**
	 * The maximum batch size from the settings, passed to the query criteria.
	 */
	private int requestType;
	/**
	 * The environment of the thread, giving access to the settings and the
	 * database.
	 */
	private RequestContext context;
	/**
	 * Interface to the fall back servers.
	 */
	private SecPKIApiIntern apiClient;
	/**
	 * The interval in milli seconds between queries for records in the
	 * database.
	 */
	private int runInterval;
	/**
	 * Credentials read from the settings and passed with every batch; applicationSecret holds the
	 * organization short name.
	 */
	private String applicationId;
	private String applicationPin;
	private String applicationSecret;

	/**
	 * Creates the thread and starts it.
	 * 
	 * @param ctx
	 *            the environment the thread can use.
	 * @return the running thread, or <code>null</code> if forwarding is
	 *         switched off or no SecPKI API is available.
	 */
	public static RequestForwarder startForwarder(final RequestContext ctx)
	{
		final ServerConfig config = ctx.getSettings();
		// A negative interval switches the forwarder off.
		final int millis = config.getFallbackRequestForwarderThreadIntervalMillis();
		// Checked before the API client, so a switched-off forwarder never logs the missing API
		// warning.
		if (millis < 0)
			return null;

		final SecPKIApiIntern theClient = ctx.getSecPkiApi();
		if (null == theClient)
		{
			Logger.logWarning(
					"No SecPKI API available. Requests cannot be forwarded to fall back servers.");
			return null;
		}

		final int maxDays = config.getFallbackRequestMaxAgeDays();
		final RequestForwarder theThread = new RequestForwarder(ctx, millis, maxDays, theClient);
		// The thread name combines this thread's name and the starting thread's name.
		theThread.setName("SecSign-ID-req-forwarder" + ThreadNameUtil.getThreadName(theThread) + ">"
				+ ThreadNameUtil.getCurrentThreadName());
		theThread.start();
		return theThread;
	}

	private RequestForwarder(final RequestContext theContext, final int theTimeout, final int maxDays,
			final SecPKIApiIntern theClient)
	{
		context = theContext;
		runInterval = theTimeout;
		purgeAge = maxDays;
		apiClient = theClient;
		final ServerConfig config = theContext.getSettings();
		applicationId = config.getFallbackRequestForwarderAccountName();
		applicationPin = config.getFallbackRequestForwarderPassword();
		applicationSecret = config.getFallbackRequestForwarderOrgShortName();
		requestType = config.getFallbackRequestForwarderBatchSizeMax();
	}

	@Override
	public void run()
	{
		Logger.logInfo("Thread to forward SecSign ID requests to the fallback servers started. Run interval is "
				+ runInterval + " milli seconds.");

		// Starts as null, meaning the query starts at ID 1; afterwards it holds the ID the
		// fallback server asked for next.
		Long nextReq = null;
		int purgeCounter = 0;
		while (true)
		{
			boolean reportEmptyBatch = true;
			Connection conn = null;
			try
			{
				conn = context.openConnection();
				conn.setAutoCommit(false);

				final SecSignReqQueueEDao dao = new SecSignReqQueueEDao(context, null);
				final SecSignReqQueueE reqCriteria = new SecSignReqQueueE();
				// Condition operator 7 is applied to the ID with nextReq as bound; the rows are
				// ordered ascending and capped at the configured batch size.
				reqCriteria.addCondition("SecSignReqQueueEID", 7,
						null == nextReq ? Long.valueOf(1) : nextReq);
				reqCriteria.setMaxBoNr(requestType);
				reqCriteria.setOrderBy("SecSignReqQueueEID ASC");
				final List<SecSignReqQueueE> reqList = dao.findByExample(reqCriteria, conn);
				if (!reqList.isEmpty())
				{
					final SecSignReqQueueE[] requests = reqList.toArray(new SecSignReqQueueE[0]);
					Logger.logTrace("Retrieved " + requests.length
							+ " requests from the database to send to the fallback server.");
					final Long newNextReq = forwardRequests(requests, nextReq);
					// Skip the sleep only when the server advanced the position, so a stuck or
					// null answer leads to a pause before resending.
					if (null != newNextReq && (null == nextReq || newNextReq.intValue() > nextReq.intValue()))
					{
						// valid next request retrieved: No sleep for the next
						// batch.
						reportEmptyBatch = false;
					}
					// A null answer resets the position, so the next query starts again at ID 1.
					nextReq = newNextReq;
				}

				// Only once in a while check whether we can remove records that
				// were not sent for too long.
				if (purgeCounter > 1000)
				{
					purgeCounter = 0;

					// A negative day count gives a cutoff in the past, e.g. purgeAge 30 removes
					// requests created more than 30 days ago.
					final Date maxDate = DateUtils.daysFromNow(-purgeAge);
					Logger.logInfo("Removing all queued SecSign ID requests older than " + maxDate
							+ " from the database.");
					// purge from the DB what cannot be needed anymore:
					final SecSignReqQueueE deleteCriteria = new SecSignReqQueueE();
					deleteCriteria.addCondition("datecreated", 9, maxDate);
					final long purgeCount = dao.delete(deleteCriteria, conn);
					Logger.logTrace("Removed " + purgeCount + " queued SecSign ID requests from the database.");
				}
				conn.commit();
				purgeCounter++;
			}
			catch (final Exception ex)
			{
				Logger.logException(ex);
				final String errorMessage = "Could not forward a request to the fall back SecSign ID servers: "
						+ ex.getMessage() + ".";
				Logger.logError(errorMessage);
				context.notifyAdministrator("Forwarding SecSign ID request to the fallback servers failed", errorMessage,
						false);

				// Roll back all the DB work
				try
				{
					Logger.logException(ex);
					Logger.logError("Rollback the DB connection of the failed forwarded request.");
					// Rolls back both the query work and any purge of this pass.
					context.getDatabase().rollback(conn, ex);
				}
				catch (final SQLException e)
				{
					Logger.logException(e);
					Logger.logError("Rollback of the DB connection of the failed forwarded request failed due to: "
							+ e.getMessage());
				}
			}
			finally
			{
				// Runs even when getting the connection failed, so conn may be null here.
				context.releaseConnection(conn);
			}
			if (reportEmptyBatch)
				try
				{
					// After an interruption the loop simply continues; the thread has no way to
					// stop.
					Thread.sleep(runInterval);
				}
				catch (final InterruptedException ex)
				{
					Logger.logTrace("Sleep of SecSign ID request forwarder thread interrupted due to: "
							+ ex.getMessage());
				}
		}
	}

	/**
	 * Forwards a batch of requests stored in the database to the fall back
	 * servers.
	 * 
	 * @param requests
	 *            the requests to send to the fall back servers. Must not be
	 *            empty.
	 * @param nextReq
	 *            the ID of the request the fall back server asked for last, or
	 *            <code>null</code>.
	 * @return the ID of the next request the fall back server needs, or
	 *         <code>null</code> if it did not return one.
	 * @throws SecSignerException
	 *             if no requests were given.
	 * @throws SecPKIApiException
	 *             if something went wrong communicating with the fall back
	 *             server.
	 */
	private final Long forwardRequests(final SecSignReqQueueE[] requests, Long nextReq)
			throws SecSignerException, SecPKIApiException
	{
		if (null == requests || requests.length < 1)
			throw new SecSignerException("Forward to fallback server called without requests.");

		// Log the IDs in the database of the batch of requests sent to a
		// fall back server.
		int lastReq = -1;
		for (final SecSignReqQueueE request : requests)
		{
			final int reqId = request.getId().intValue();
			// Tracks the highest ID in the batch so the server's next-ID answer can be compared
			// with lastReq + 1.
			lastReq = Math.max(lastReq, reqId);
			Logger.logVerbose("Forwarding the queued SecSign ID request with ID " + reqId + " of type "
					+ request.getRequestName() + " to the fall back server.");
		}

		final ReplicateSecSignIdRequest batch = new ReplicateSecSignIdRequest();
		batch.setRequests(requests);
		batch.setApplicationPINAuthentication(applicationId, applicationPin, applicationSecret);
		if (null != nextReq)
		{
			// The requested start ID is sent through the org ID field of the batch.
			batch.setOrgId(nextReq);
			Logger.logTrace("The fallback server had requested the requests starting with ID " + nextReq);
		}

		final RequestIdResponse batchResult = apiClient.replicateSecSignIDRequests(batch, false);
		// The returned ID is used even when the status code reports a failure.
		nextReq = batchResult.getRequestId();
		if (batchResult.getStatusCode() == 0)
			Logger.logVerbose("The batch of requests was executed successfully at the fall back server.");
		else
		{
			final String errorMessage = "A request failed at the fall back server with status "
					+ batchResult.getStatusCode() + ": " + batchResult.getStatusMsg();
			Logger.logError(errorMessage);
			context.notifyAdministrator("Forwarded SecSign ID request failed at the fallback server", errorMessage, false);
		}
		if (null == nextReq)
		{
			Logger.logWarning(
					"The fallback server did not return the ID of the SecSign ID request it needs next. "
							+ "Will send the same request again after a short break.");
		}
		else
		{
			if (nextReq.intValue() != lastReq + 1)
				Logger.logWarning("The fallback server requests the SecSign ID request with ID " + nextReq
						+ ". The last request in the batch just sent had the ID " + lastReq + ".");
			else
			{
				Logger.logTrace("ID of the next SecSign ID request requested by the fallback server: " + nextReq + ".");
			}
		}
		return nextReq;
	}
}
