/*
 * Runs a background thread that delivers push notifications to Android devices through the
 * Firebase Cloud Messaging HTTP v1 API. Callers hand requests to enqueue, which drops them when no
 * service account is loaded or when the 50-entry queue is full. run takes them one at a time,
 * looks up the device token, builds a JSON payload by request type and posts it with sendMessage.
 * The service account comes from the first org's push settings through reloadSettings, and the
 * access token is fetched lazily, cleared when the server rejects it, and renewed with one retry.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.PushNotiSettings;

public class GooglePushNotificationQueue extends Thread
{
	private RequestContext context;
	private SecSignIdManager deviceRepository;
	/**
	 * Parsed service account JSON, or null when none is configured; null makes enqueue drop
	 * requests and run skip entries. reloadSettings writes it, while enqueue callers and the
	 * worker read it.
	 */
	private JsonObject serviceAccount;
	/**
	 * offer on this bounded queue never blocks, so once 50 entries are pending, producers lose
	 * requests instead of waiting.
	 */
	private ArrayBlockingQueue<PushRequest> queue = new ArrayBlockingQueue<PushRequest>(50);
	/**
	 * TLS client session cache handed to every SocketHttpConnection created in sendMessage.
	 */
	private TlsClientSessionCache tokenCache;
	private final int tlsMinVersionMinor;
	private final int tlsMaxVersionMinor;
	/**
	 * Bearer token for the push API; null means a new one must be fetched before the next send.
	 * Only the worker thread reads or writes it.
	 */
	private String accessToken;
	
	public GooglePushNotificationQueue(SecSignIdManager deviceRepository, RequestContext context)
	{
		this.setName("GCM-queue"+ThreadNameUtil.getThreadName(this)+">"+ThreadNameUtil.getCurrentThreadName());
		this.context=context;
		this.deviceRepository=deviceRepository;
		// Settings load in their own transaction; a failure is rolled back and serviceAccount
		// stays null, so notifications are discarded until reloadSettings succeeds.
		Connection connection=null;
		try
		{
			connection=context.openConnection();
			reloadSettings(new OrgDao(context, null).getFirstOrgId(connection), connection);
			context.commit(connection);
		}
		catch (Exception e)
		{
			Logger.logException(e);
			context.rollback(connection,e);
		}
		finally
		{
			context.releaseConnection(connection);
		}
		try
		{
			// A failure to seed the random source aborts construction with IllegalStateException,
			// while a settings failure is only logged.
			tokenCache = new TlsClientSessionCache(new SecureRandomSource(RequestContext.getRandom()), 3600L);
		}
		catch (SecSignerException e)
		{
			throw new IllegalStateException("Cannot seed the TLS random source: " + e.getMessage(), e);
		}
		tlsMinVersionMinor = context.getSettings().getTlsMinVersionMinor();
		tlsMaxVersionMinor = context.getSettings().getTlsMaxVersionMinor();
	}
	
	@Override
	public synchronized void start()
	{
		super.start();
		Logger.logInfo("Google Firebase Cloud Messaging Queue started.");
	}
	
	/**
	 * Callable from any thread. Requests are dropped, with a log entry, when no service account is
	 * loaded or the queue already holds 50 entries; they are never retried.
	 */
	public void enqueue(PushRequest o)
	{
		if (serviceAccount==null)
		{
			Logger.logTrace("Discarded the Google push notification request since the android firebase service account is not set in the push notification settings in the dashboard.");
			return;
		}
		if (queue.offer(o)==false)
		{
			Logger.logError("Discarded the Google push notification request since the waiting queue is full. Can't add Entry for SecSignID " +
					o.getSecSignId().getName()+" and mobileDeviceIndex "+o.getMobileDeviceIndex());
		}
		else
		{
			Logger.logTrace("Added Entry to Google push notification waiting queue: SecSignID " + o.getSecSignId().getName()+", mobileDeviceIndex "+o.getMobileDeviceIndex());
		}
	}
	
	@Override
	public void run()
	{
		Logger.logTrace("Starting run loop for Google push notification waiting queue");
		while (true)
		{
			PushRequest o;
			try
			{
				Logger.logTrace("Waiting for next entry in Google push notification waiting queue");
				// take blocks until an entry arrives. An interrupt does not end the loop: it is
				// logged, the thread pauses for one second and then waits again.
				o=queue.take();
				Logger.logTrace("Got next entry in Google push notification waiting queue");
			}
			catch (InterruptedException exc)
			{
				Logger.logError("GCM queue interrupted in take(): "+exc.getMessage());
				Logger.logException(exc);
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					Logger.logError("GCM queue interrupted while waiting before the next run: "+exc.getMessage());
					Logger.logException(e);
				}
				continue;
			}
			// reloadSettings may have cleared the service account after this entry was queued.
			if (serviceAccount==null)
			{
				Logger.logError("Google Firebase Service Account is not set. Skipping entry in push notification waiting queue");
				continue;
			}
			String projectId=serviceAccount.getString("project_id");
			Connection connection=null;
			try
			{
				// Each entry runs in its own transaction, so a token removal in sendMessage
				// commits with it. A failure for one entry is rolled back without stopping the
				// loop.
				connection=context.openConnection();
				MobileDevice device = deviceRepository.getMobileDevice(o.getSecSignId(), o.getMobileDeviceIndex(),connection);
				
				Long orgId = o.getSecSignId().getOrgId();
				String hostPort = context.getSettings().getMobileHostPort(orgId).toString();
	
				if (device.getDeviceToken()!=null)
				{
					// The token bytes are decoded with the platform default charset.
					String token=new String(device.getDeviceToken().getBytes());
					String message = null;
					
					// Chooses the payload builder by the request's runtime type; an unknown type
					// leaves message null, which is logged again below.
					if (o instanceof LoginPushRequest)
					{
						LoginPushRequest push=(LoginPushRequest)o;
						String secSignIdName = push.getSecSignId().getName();
						String loginName = push.getLoginName();		
						message = buildLoginPayload(push, token, hostPort);
						Logger.logInfo("Sending Google login push notification to "+secSignIdName+" (Index " + push.getMobileDeviceIndex() + ") ["+loginName+"]: \""+token+"\"");
					}
					else if (o instanceof RestorePushRequest)
					{
						RestorePushRequest push=(RestorePushRequest)o;
						String secSignIdName = push.getSecSignId().getName();
						String deviceName = push.getText();
						long restoreDate = push.getDate().getTime();
						message = buildRestorePayload(push, token, hostPort);
						Logger.logInfo("Sending Google restore push notification to "+secSignIdName+" [" + deviceName + ", restoreDate=" + restoreDate + "]: \""+token+"\"");
					}
					else if (o instanceof TransactionPushRequest)
					{
						TransactionPushRequest push=(TransactionPushRequest)o;
						String secSignIdName = push.getSecSignId().getName();
						String transactionSender = push.getSender();		
						message = buildTransactionPayload(push, token, hostPort);
						Logger.logInfo("Sending Google transaction push notification to "+secSignIdName+" (Index " + push.getMobileDeviceIndex() + ") ["+transactionSender+"]: \""+token+"\"");
					}
					else if (o instanceof InfoPushRequest)
					{
						InfoPushRequest push=(InfoPushRequest)o;
						String secSignIdName = push.getSecSignId().getName();	
						message = buildInfoPayload(push, token, hostPort);
						Logger.logInfo("Sending Google info push notification to "+secSignIdName+" (Index " + push.getMobileDeviceIndex() + "): \""+token+"\"");
					}
					else
					{
						Logger.logError("Can't send google push notification because the type is unknown: "+o.getClass().getName());
					}
					
					// The token is fetched on the first send, or after sendMessage cleared it
					// because of an UNAUTHENTICATED reply.
					if (accessToken==null)
					{
						accessToken=FirebaseAccessTokenProvider.createAccessToken(serviceAccount);
					}
					if (message!=null && accessToken!=null)
					{
						try
						{
							sendMessage(projectId, o, message, connection);
						}
						catch (AuthSessionException e)
						{
							// Code 37 is what sendMessage throws for an expired access token. The
							// send is retried once with a fresh token, and a second failure
							// propagates to the outer catch and rolls back.
							if (e.getErrorCode()==37)
							{
								// Access Token expired. Request a new access token.
								Logger.logInfo("Requesting a new access token for the firebase push server and retrying the last request.");
								accessToken=FirebaseAccessTokenProvider.createAccessToken(serviceAccount);
								sendMessage(projectId, o, message, connection);
							}
							else
							{
								throw e;
							}
						}
					}
					else
					{
						Logger.logError("Can't send firebase push notification because the message or the access token is null");
					}
						
				}
				else
				{
					Logger.logWarning("Google push notification could not be sent, because DeviceToken == null for SecSignID " + o.getSecSignId().getName()+" and mobileDeviceIndex "+o.getMobileDeviceIndex());
				}
				// This commit is also reached when a send logged an error without throwing, so the
				// entry is finished and not retried.
				context.commit(connection);
			}
			catch (Exception e)
			{
				Logger.logError("Google push notification could not be sent: "+e.getMessage());
				Logger.logException(e);
				context.rollback(connection,e);
			}
			finally
			{
				context.releaseConnection(connection);
			}
		}
	}

	/**
	 * Posts one message and interprets the JSON reply. A reply with 'name' is a success, and a
	 * reply with 'error' is sorted by code, by status and by the first entry of 'details'. Only an
	 * expired access token is thrown, as AuthSessionException 37. The other errors are logged, and
	 * three of them also clear the device token through removeDeviceToken on the caller's
	 * connection.
	 */
	private final void sendMessage(String projectId, PushRequest o, String message, Connection connection)
		throws MalformedURLException, IOException, SecSignerException, UnsupportedEncodingException,
		JsonParseException, JsonException, AuthSessionException, BoException, SQLException
	{
		Map headers=new HashMap();
		headers.put("Authorization", "Bearer "+accessToken);
		Logger.logTrace("FCM Message: "+message);
		String url = "https://fcm.googleapis.com/v1/projects/"+projectId+"/messages:send";
		SocketHttpConnection con = new SocketHttpConnection(
				url, "POST", tokenCache, tlsMinVersionMinor, tlsMaxVersionMinor, null, false, 20, headers, message.getBytes(StandardCharsets.UTF_8),
				"application/json", false, false);
		con.sendRequest();
		DocumentContent response=con.getResponse(false);
		String responseTxt=new String(response.getContent(),StandardCharsets.UTF_8);
		int statusCode=con.getStatusCode();
		con.close();
		JsonObject json=JsonParser.parse(responseTxt);
		if (json.hasKey("name"))
		{
			// Message successfully sent
			Logger.logInfo("Android Firebase push notification successfully sent ("+json.getString("name")+")");
		}
		else if (json.hasKey("error"))
		{
			String code = json.getObject("error").getString("code");
			String status = json.getObject("error").getString("status");
			String msg = json.getObject("error").getString("message");
			
			// Any UNAUTHENTICATED reply clears the token so that the next send fetches a new one,
			// even when it is not the expired case handled next.
			if (status.equals("UNAUTHENTICATED"))
			{
				// Access token expired.
				accessToken=null;
			}
			
			// Only the first entry of 'details' is checked for the expiry reason.
			if (status.equals("UNAUTHENTICATED") && json.getObject("error").hasKey("details") &&
					json.getObject("error").getArray("details").getObject(0).getString("reason").equals("ACCESS_TOKEN_EXPIRED"))
			{
				Logger.logInfo("The access token for the firebase push notification server has expired.");
				throw new AuthSessionException("Access Token expired",37);
			}
			else if (code.equals("404") && status.equals("NOT_FOUND") && json.getObject("error").hasKey("details") &&
				json.getObject("error").getArray("details").getObject(0).hasKey("errorCode") &&
				json.getObject("error").getArray("details").getObject(0).getString("errorCode").equals("UNREGISTERED"))
			{
				// UNREGISTERED means the device token is no longer valid for this project, so it
				// is removed.
				Logger.logTrace("Received error from Firebase server with HTTP code "+statusCode+ " Msg:"+message+" and response: "+responseTxt);
				Logger.logInfo("There was a Google API error sending firebase push notification to android device. Error:"+code+" Status:"+status+" Message: "+msg);
				Logger.logInfo("Removing android push Token from DB because it is not registered for SecSign ID '"+o.getSecSignId().getName()+"' and deviceIndex "+o.getMobileDeviceIndex());
				removeDeviceToken(o,connection);
			}
			else if (code.equals("400") && status.equals("INVALID_ARGUMENT"))
			{
				// Any 400 INVALID_ARGUMENT reply removes the token, without looking at the
				// details.
				Logger.logTrace("Received error from Firebase server with HTTP code "+statusCode+ " Msg:"+message+" and response: "+responseTxt);
				Logger.logError("There was a Google API error sending firebase push notification to android device. Error:"+code+" Status:"+status+" Message: "+msg);
				Logger.logInfo("Removing android push Token from DB because it is not a valid push token for SecSign ID '"+o.getSecSignId().getName()+"' and deviceIndex "+o.getMobileDeviceIndex());
				removeDeviceToken(o,connection);
			}
			else if (code.equals("403") && status.equals("PERMISSION_DENIED") && json.getObject("error").hasKey("details") &&
					json.getObject("error").getArray("details").getObject(0).hasKey("errorCode") &&
					json.getObject("error").getArray("details").getObject(0).getString("errorCode").equals("SENDER_ID_MISMATCH"))
			{
				// SENDER_ID_MISMATCH means the token belongs to a different sender, so it is
				// removed.
				Logger.logTrace("Received error from Firebase server with HTTP code "+statusCode+ " Msg:"+message+" and response: "+responseTxt);
				Logger.logError("There was a Google API error sending firebase push notification to android device. Error:"+code+" Status:"+status+" Message: "+msg);
				Logger.logInfo("Removing android push Token from DB because it is not a valid push token for SecSign ID '"+o.getSecSignId().getName()+"' and deviceIndex "+o.getMobileDeviceIndex());
				removeDeviceToken(o,connection);
			}
			else
			{
				Logger.logTrace("Received error from Firebase server with HTTP code "+statusCode+ " Msg:"+message+" and response: "+responseTxt);
				// Some other error
				Logger.logError("There was a Google API error sending firebase push notification to android device. Error:"+code+" Status:"+status+" Message: "+msg);				
			}
		}
		else
		{
			Logger.logTrace("Received error from Firebase server with HTTP code "+statusCode+ " Msg:"+message+" and response: "+responseTxt);
			Logger.logError("There was an error sending the push notification but the endpoint returned no known error code");
		}
	}

	/**
	 * Updates only the deviceToken and tokenUpdateDate columns of the row that matches the
	 * request's device index and SecSignID, writing the values held by a freshly constructed
	 * MobileDevice. It uses the caller's connection, so the change commits or rolls back with the
	 * run loop's transaction.
	 */
	private final void removeDeviceToken(PushRequest o, Connection connection) throws SecSignerException, SQLException, LengthLimitException, BoException
	{
		MobileDeviceDao dao = new MobileDeviceDao(RequestContext.getInstance(),null);
		MobileDevice search_criteria = new MobileDevice();
		search_criteria.setDeviceIndex(o.getMobileDeviceIndex());
		search_criteria.setSecSignIdId(o.getSecSignId().getId());
		MobileDevice new_column_data = new MobileDevice();
		String[] selected_columns = new String[] {"deviceToken","tokenUpdateDate"};
		new_column_data.setSelectedAttributes(selected_columns);
		dao.update(new_column_data, search_criteria, connection);
	}
	
	/**
	 * Builds the type 1 login payload as message, then data, token and android with ttl and
	 * priority high. authSessionType is added only when the state is non-zero, and free text
	 * passes through escapeJson while the user ID and host port do not.
	 */
	private static String buildLoginPayload(LoginPushRequest push, String pushToken, String hostPort)
	{	
		Map<String, String> data = new HashMap<String, String>();
		data.put("type", "1");
		data.put("server", escapeJson(push.getLoginName()));
		data.put("userID", push.getSecSignId().getName());
		data.put("hostport", hostPort);
		if (push.getState() != 0)
		{
			data.put("authSessionType", String.valueOf(push.getState()));
		}
	
		Map<String, String> android = new HashMap<String, String>();	
		// TTL is the seconds left until the request's date, e.g. a date 90,000 ms ahead gives
		// "90s"; a date already past gives "0s".
		android.put("ttl",Math.max(0,(int)((push.getDate().getTime()-new Date().getTime())/1000))+"s");
		android.put("priority", "high");
		
		Map<String, Object> message = new HashMap<String, Object>();
		message.put("data", data);
		message.put("token", pushToken);
		message.put("android", android);
		
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("message", message);
		
		return Json.toJson(body, false, false);
	}
	
	/**
	 * Builds the type 2 restore payload in the same shape, with the device name, the device type
	 * and the restore time in milliseconds. Its TTL is fixed at 604800 seconds (7 × 24 × 3600) and
	 * is not derived from the request date.
	 */
	private static String buildRestorePayload(RestorePushRequest push, String pushToken, String hostPort)
	{
		Map<String, String> data = new HashMap<String, String>();
		data.put("type", "2");
		data.put("devicename", escapeJson(push.getText()));
		data.put("restoredsecsignid", push.getSecSignId().getName());
		data.put("devicetype", String.valueOf(push.getType()));
		data.put("restoreDate", String.valueOf(push.getDate().getTime()));	
		data.put("hostport",hostPort);
		if (push.getState() != 0)
		{
			data.put("authSessionType", String.valueOf(push.getState()));
		}
			
		Map<String, String> android = new HashMap<String, String>();	
		android.put("ttl","604800s");
		android.put("priority", "high");
		
		Map<String, Object> message = new HashMap<String, Object>();
		message.put("data", data);
		message.put("token", pushToken);
		message.put("android", android);
		
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("message", message);
		
		return Json.toJson(body, false, false);
	}
	
	/**
	 * Builds the type 3 transaction payload with escaped sender and transaction text. The TTL is
	 * the number of seconds left until the request date, clamped at 0, as in the login payload.
	 */
	private static String buildTransactionPayload(TransactionPushRequest push, String pushToken, String hostPort)
	{	
		Map<String, String> data = new HashMap<String, String>();
		data.put("type", "3");
		data.put("server", escapeJson(push.getSender()));
		data.put("userID", push.getSecSignId().getName());
		data.put("transactionMsg", escapeJson(push.getExtra()));
		data.put("hostport", hostPort);
		if (push.getState() != 0)
		{
			data.put("authSessionType", String.valueOf(push.getState()));
		}
	
		Map<String, String> android = new HashMap<String, String>();	
		android.put("ttl",Math.max(0,(int)((push.getDate().getTime()-new Date().getTime())/1000))+"s");
		android.put("priority", "high");
		
		Map<String, Object> message = new HashMap<String, Object>();
		message.put("data", data);
		message.put("token", pushToken);
		message.put("android", android);
		
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("message", message);
		
		return Json.toJson(body, false, false);
	}
	
	/**
	 * Builds the type 4 info payload with the escaped info text and the same date-based TTL.
	 */
	private static String buildInfoPayload(InfoPushRequest push, String pushToken, String hostPort)
	{	
		Map<String, String> data = new HashMap<String, String>();
		data.put("type", "4");
		data.put("userID", push.getSecSignId().getName());
		data.put("infoText", escapeJson(push.getText()));
		data.put("hostport", hostPort);
		if (push.getState() != 0)
		{
			data.put("authSessionType", String.valueOf(push.getState()));
		}
	
		Map<String, String> android = new HashMap<String, String>();	
		android.put("ttl",Math.max(0,(int)((push.getDate().getTime()-new Date().getTime())/1000))+"s");
		android.put("priority", "high");
		
		Map<String, Object> message = new HashMap<String, Object>();
		message.put("data", data);
		message.put("token", pushToken);
		message.put("android", android);
		
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("message", message);
		
		return Json.toJson(body, false, false);
	}
	
	
	/**
	 * Doubles each backslash, then puts a backslash before each double quote, so a"b\c becomes
	 * a\"b\\c. The order matters: escaping quotes first would get their new backslashes doubled as
	 * well. A null argument throws NullPointerException.
	 */
	private static String escapeJson(String requestUrl)
	{
		return requestUrl.replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\"");
	}

	/**
	 * Loads the service account only from the first org's push settings, and any other orgId is
	 * logged and replaced. A null orgId throws from equals before the try, so it is not caught
	 * here.
	 */
	public void reloadSettings(Long orgId, Connection connection)
	{
		if (!orgId.equals(OrgDao.getFirstOrgIdOrLoad(context, connection)))
		{
			Logger.logWarning("Given OrgID "+orgId+" when reloading push settings from db does not equal the org id "+OrgDao.getFirstOrgIdOrLoad(context, connection)+" of the first org and will be ignored, as we currently only support push notifications settings in the first org.");
			orgId=OrgDao.getFirstOrgIdOrLoad(context, connection);
		}
		try
		{
			PushNotiSettings bo=new PushNotiSettingsDao(context,null).getSettingsForOrg(orgId,connection);
			byte[] firebaseServiceAccountJson=bo.getFbServiceAccntJson();
			// Without a service account, Android pushes are disabled by clearing the field, and
			// enqueue then drops requests.
			if (firebaseServiceAccountJson==null)
			{
				Logger.logTrace("No Google Android Firebase Service Account is set. Push Notifications for Android are disabled.");
				serviceAccount=null;
			}
			else
			{
				// The field is set only after parsing and logging succeed, so a failure leaves the
				// previous service account in place.
				JsonObject serviceAccount=FirebaseAccessTokenProvider.parseServiceAccount(firebaseServiceAccountJson);
				Logger.logInfo("Loaded Google Android Firebase Service Account for Project ID "+serviceAccount.getString("project_id")+" from DB. Push Notifications for Android are enabled.");
				this.serviceAccount=serviceAccount;
			}
		}
		catch (Exception e)
		{
			Logger.logException(e);
			Logger.logError("Getting push notification settings from db failed due to: "+e.getMessage());
		}
	}

}
