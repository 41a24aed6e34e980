/*
 * Runs a background thread that takes Apple push requests from a bounded queue and turns each into
 * a login, transaction, restore or info push message. It sends each message through an
 * ApplePushProvider built from the first org's push settings. The constructor loads those settings
 * once, and reloadSettings can later swap or clear the sender. Producers call enqueue while run
 * blocks on the queue, so the queue and pushSender are shared between caller threads and this
 * thread. For each request, run opens its own connection, looks up the device token, builds the
 * payload, sends it and commits.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.concurrent.ArrayBlockingQueue;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.PushNotiSettings;

/**
 * The queue for APS messages.
 *
 */
@SuppressWarnings("boxing")
public class ApsQueueThread extends Thread {
	
	/**
	 * Capacity is fixed at 50: enqueue uses the non-blocking offer and drops requests once 50 are
	 * waiting, while run blocks in take until one arrives.
	 */
	private ArrayBlockingQueue<PushRequest> queue = new ArrayBlockingQueue<>(50);
	
	/** reference to the database */
	private SecSignIdManager deviceRepository;
	/**
	 * Supplies the connections, commit and rollback, and the mobile host settings, both in the
	 * constructor and once per request in run.
	 */
	private RequestContext database;
	
	/** the sender object. */
	private ApplePushProvider pushSender;
	
	/**
	 * Initialize a new ApsQueueThread 
	 * @param deviceRepository the {@link SecSignIdManager} for querying device tokens.
	 * @param database database
	 * @param mac boolean if thread is for iOS or mac
	 */
	public ApsQueueThread(final SecSignIdManager deviceRepository, final RequestContext database, final boolean mac) {
		
		// The name combines the platform suffix with the ThreadNameUtil names of this thread and
		// the creating thread, so iOS and Mac queues can be told apart in logs.
		setName("APS-queue" + (mac ? "-Mac" : "-iOS") + ThreadNameUtil.getThreadName(this) + ">" + ThreadNameUtil.getCurrentThreadName());
		
		this.database = database;
		this.deviceRepository = deviceRepository;
			
		// Load the push settings of the default org
		Connection c = null;
		// Settings are loaded in their own transaction; if loading fails here, pushSender stays
		// null and every later enqueue discards its request.
		try {
			c = database.openConnection();
			Long defaultOrgId = OrgDao.getFirstOrgIdOrLoad(database, c);
			reloadSettings(c, defaultOrgId, mac);
			database.commit(c);
		} catch (Exception e) {
			Logger.logException(e);
			database.rollback(c, e);
		} finally {
			// Runs even when openConnection threw, so c may still be null at this point.
			database.releaseConnection(c);
		}
	}
	
	@Override
	public synchronized void start() {
		super.start();
		Logger.logInfo("APS Queue started");
	}
	
	/**
	 * Adds a {@link PushRequest} at the tail of this ApsQueue, if possible.
	 * 
	 * @param request The {@link PushRequest}
	 */
	public void enqueue(PushRequest request) {
		// On Java below 11 requests are dropped before the sender is even checked, matching
		// reloadSettings, which leaves pushSender null on such runtimes.
		if (PushNotificationSettingsHandler.getJavaMajorVersion() < 11) {
			Logger.logTrace("Discarded the Apple push notification request since push notifications for Apple devices require at least Java 11.");
		} else {
			if (this.pushSender != null) {
				// offer returns false instead of waiting when the queue holds 50 entries, so the
				// calling thread is never blocked.
				if (!queue.offer(request)) {
					Logger.logWarning("Discarded the Apple push notification request since the waiting queue is full.");
				} else {
					Logger.logTrace("Added Entry to Apple push notification waiting queue: SecSignID " + request.getSecSignId().getUserName() + ", mobileDeviceIndex " + request.getMobileDeviceIndex());
				}
			}else {
				Logger.logTrace("Discarded the Apple push notification request since the push notification settings in the dashboard are not configured.");
			}
		}
	}
	
	@Override
	public void run()
	{
		Logger.logTrace("Starting run loop for Apple push notification waiting queue");
		// The loop has no exit condition; the thread runs until the process stops.
		while (true)
		{
			// wait for the next entry
			PushRequest pushRequest;
			try {
				Logger.logTrace("Waiting for next entry in Apple push notification waiting queue");
				pushRequest = queue.take();
				Logger.logTrace("Got next entry in Apple push notification waiting queue");
			} catch (InterruptedException e) {
				Logger.logError("APS queue interrupted in take(): " + e.getMessage());
				Logger.logException(e);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					Logger.logError("APS queue interrupted while waiting before the next run: " + e.getMessage());
					Logger.logException(e1);
				}
				continue;
			}
			
			// convert the request into a push message and send it
			Connection c = null;
			try
			{
				// Each request uses its own connection and transaction, so a failure only rolls
				// back that one request.
				c = database.openConnection();
				
				// query the device from the database
				MobileDevice device = this.deviceRepository.getMobileDevice(pushRequest.getSecSignId(), pushRequest.getMobileDeviceIndex(), c);
				
				// The host comes from the request's own org, while the sender settings always come
				// from the first org.
				Long orgId = pushRequest.getSecSignId().getOrgId();
				final String host = database.getSettings().getMobileHostPort(orgId).toString();
				// only if the device token is there
				if(device.getDeviceToken() != null) {
					
					if(pushRequest instanceof LoginPushRequest) {
						
						LoginPushRequest loginRequest = (LoginPushRequest) pushRequest;
						// The request state is passed as authSessionType; buildPayload leaves that
						// key out when the state is 0, which is the default for a PushRequest.
						LoginPushMessage message = new LoginPushMessage(device.getDeviceToken().getBytes(), loginRequest.getSecSignId().getUserName(),
								pushRequest.getMobileDeviceIndex(), orgId, loginRequest.getLoginName(), host, loginRequest.getState());
						// Expiry follows the request's date, which setExpiry converts to seconds
						// since the epoch.
						message.setExpiry(loginRequest.getDate());
						
						// now send the data
						Logger.logTrace("Sending Apple login push notification to " + loginRequest.getSecSignId().getUserName() + " DeviceIndex=" + pushRequest.getMobileDeviceIndex() + " " + loginRequest.getLoginName() +
								" [" + message.buildPayload().length() + "] '" + message.buildPayload() + "', deviceToken=" + HexUtil.toHex(device.getDeviceToken().getBytes()));
						// pushSender is checked again because reloadSettings may have cleared it
						// after the request was enqueued.
						if (this.pushSender != null) {
							this.pushSender.sendNotification(message);
						} else {
							Logger.logWarning("Can't send the Apple push notification request since the push notification settings in the dashboard are not configured.");
						}
						
					} else if(pushRequest instanceof TransactionPushRequest) {
						
						TransactionPushRequest transactionRequest = (TransactionPushRequest) pushRequest;
						TransactionPushMessage message = new TransactionPushMessage(device.getDeviceToken().getBytes(), transactionRequest.getSecSignId().getUserName(),
								pushRequest.getMobileDeviceIndex(), orgId, host, transactionRequest.getExtra(), transactionRequest.getState());
						message.setExpiry(transactionRequest.getDate());
						
						// now send the data
						Logger.logTrace("Sending Apple transaction push notification to " + transactionRequest.getSecSignId().getUserName() + " DeviceIndex=" + pushRequest.getMobileDeviceIndex() + " " +
							transactionRequest.getSender() + " [" + message.buildPayload().length() + "] '" + message.buildPayload() + "', deviceToken=" + HexUtil.toHex(device.getDeviceToken().getBytes()));
						if (this.pushSender != null) {
							this.pushSender.sendNotification(message);
						} else {
							Logger.logWarning("Can't send the Apple push notification request since the push notification settings in the dashboard are not configured.");
						}
						
					} else if(pushRequest instanceof RestorePushRequest) {
						
						RestorePushRequest restoreRequest = (RestorePushRequest) pushRequest;
						RestoredIdPush message = new RestoredIdPush(device.getDeviceToken().getBytes(), restoreRequest.getSecSignId().getUserName(),
								pushRequest.getMobileDeviceIndex(), orgId, restoreRequest.getText(), restoreRequest.getType(), restoreRequest.getDate(), host, restoreRequest.getState());
						// Unlike the other types, a restore message expires seven days from the
						// moment it is sent, not at the request's date.
						message.setExpiry(DateUtils.daysFromNow(7));
						
						// now send the data
						Logger.logTrace("Sending Apple restore push notification to " + restoreRequest.getSecSignId().getUserName() + " DeviceIndex=" + pushRequest.getMobileDeviceIndex() +
							" [" + message.buildPayload().length() + "] '" + message.buildPayload() + "', deviceToken=" + HexUtil.toHex(device.getDeviceToken().getBytes()));
						if (this.pushSender != null) {
							this.pushSender.sendNotification(message);
						} else {
							Logger.logWarning("Can't send the Apple push notification request since the push notification settings in the dashboard are not configured.");
						}
						
					} else if(pushRequest instanceof InfoPushRequest) {
						
						InfoPushRequest infoRequest = (InfoPushRequest) pushRequest;
						InfoPushMessage message = new InfoPushMessage(device.getDeviceToken().getBytes(), infoRequest.getSecSignId().getUserName(),
								pushRequest.getMobileDeviceIndex(), orgId, host, infoRequest.getText(), infoRequest.getState());
						message.setExpiry(infoRequest.getDate());
						
						// now send the data
						Logger.logTrace("Sending Apple info push notification to " + infoRequest.getSecSignId().getUserName() + " DeviceIndex=" + pushRequest.getMobileDeviceIndex() + " [" +
								message.buildPayload().length() + "] '" + message.buildPayload() + "', deviceToken=" + HexUtil.toHex(device.getDeviceToken().getBytes()));
						if (this.pushSender != null) {
							this.pushSender.sendNotification(message);
						} else {
							Logger.logWarning("Can't send the Apple push notification request since the push notification settings in the dashboard are not configured.");
						}
						
					} else {
						// An unknown subclass is only logged; the transaction is still committed
						// and the request is lost.
						Logger.logError("Can't send apple push notification because the type is unknown: " + pushRequest.getClass().getName());
					}
				}	
		
				database.commit(c);
			} catch (Exception e) {
				// Any failure, such as a missing device, a settings lookup error or a send error,
				// is logged and rolled back, and the loop moves on without re-queuing the request.
				Logger.logError("Apple push notification could not be sent to " + pushRequest.getSecSignId().getUserName() + " " + pushRequest.getMobileDeviceIndex() + ": " + e.getMessage());
				Logger.logException(e);
				database.rollback(c, e);
			} finally {
				database.releaseConnection(c);
			}
		}
	}
	
	/**
	 * Reloads the push settings. This method initializes the sender and creates a new {@link ApplePushProvider},
	 * needed for APS connections.
	 */
	public void reloadSettings(Connection connection, Long orgId, final boolean mac) {
		
		// use the org id of the first org if the given org id doesn't match it
		if (!orgId.equals(OrgDao.getFirstOrgIdOrLoad(this.database, connection))) {
			// Any org id other than the first org's is replaced, so settings are always read from
			// the first org whatever the caller passes.
			Logger.logWarning("Given OrgID " + orgId + " when reloading push settings from db does not equal the org id " + OrgDao.getFirstOrgIdOrLoad(this.database, connection) + " of the first org and will be ignored, as we currently only support push notifications settings in the first org.");
			orgId = OrgDao.getFirstOrgIdOrLoad(this.database, connection);
		}
		
		// Get the push notification settings of the default org from the database.
		try {
			// Uses the caller's connection without committing; the constructor commits after this
			// returns.
			PushNotiSettings settings = new PushNotiSettingsDao(this.database, null).getSettingsForOrg(orgId, connection);
			
			// Check, if push notifications are enabled at all (for mac)
			if (mac) {
				// The Java version check is repeated here so that a reload on an older runtime
				// also clears the sender.
				if (PushNotificationSettingsHandler.getJavaMajorVersion() < 11) { 
					Logger.logTrace("Push Notifications for Apple Devices requires Java 11: Push Notifications for Mac are disabled.");
					this.pushSender = null;
				} else if(settings.getMacCert() == null) {
					Logger.logTrace("Loaded Mac Push Notification Settings from DB: Push Notifications for Mac are disabled.");
					this.pushSender = null;
				} else {
					// The final true argument marks a Mac sender; the iOS branch passes false with
					// the iOS host, port, certificate, password and bundle id.
					this.pushSender = new ApplePushProvider(settings.getMacHost(), settings.getMacPort().intValue(), settings.getMacCert(), settings.getMacPassword(), settings.getMacBundleId(), true);
					Logger.logTrace("Loaded Mac Push Notification Settings from DB: Push Notifications for Mac are enabled.");
				}
			} else {
				if (PushNotificationSettingsHandler.getJavaMajorVersion() < 11) { 
					Logger.logTrace("Push Notifications for Apple Devices requires Java 11: Push Notifications for iOS are disabled.");
					this.pushSender = null;
				} else if(settings.getIOSCert() == null) {
					Logger.logTrace("Loaded iOS Push Notification Settings from DB: Push Notifications for iOS are disabled.");
					this.pushSender = null;
				} else {
					this.pushSender = new ApplePushProvider(settings.getIOSHost(), settings.getIOSPort().intValue(), settings.getIOSCert(), settings.getIOSPassword(), settings.getIOSBundleId(), false);
					Logger.logTrace("Loaded iOS Push Notification Settings from DB: Push Notifications for iOS are enabled.");
				}
			}
		} catch (Exception e) {
			// When the settings read or provider construction throws, pushSender keeps whatever
			// value it had before this call.
			Logger.logException(e);
			Logger.logError("Getting push notification settings from db failed due to: " + e.getMessage());
		}
	}
}
