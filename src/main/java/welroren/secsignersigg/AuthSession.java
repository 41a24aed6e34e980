package welroren.secsignersigg;

import java.net.InetAddress;
import java.util.Date;
import java.util.List;

/**
 * An authentication session: a service asks the SecSign ID server to let a user confirm a login
 * on his mobile device. It holds the request data and the session's state.
 */
public class AuthSession
{
	private final Long orgId;
	private final long id;
	private int state;
	private final String serviceName;
	private final String displayName;
	private final InetAddress serviceAddress;
	private final String requestToken;
	private String secSignId;
	private final boolean rememberMe;
	private final boolean fake;
	private final String mobileContext;
	private final InetAddress browserAddress;
	private final byte[] iconData;
	private final boolean requireConfirm;
	private final int timeoutSeconds;
	/**
	 * Set once at construction; the expiration date is derived from it.
	 */
	private final Date creationDate = new Date();
	private AuthMessage authMessage;
	private int mode;
	private List<String> options;
	private int stateReason;
	private Date authenticationDate;
	private InetAddress mobileDeviceAddress;
	private String loginOtp;
	private String userAgent;
	private TransactionData transaction;
	private int authSessionType;
	private List<String> infoTags;
	private List<Object> parameters;
	private ConfirmationDialog confirmationDialog;
	/** The identifier of the server session the authentication session belongs to, or {@code null}. */
	private String identifier;
	/** The actions the user confirms with this session (such as hashes to sign), or {@code null}. */
	private List<SecSignAction> actions;
	/** The id of the portal API application that requested the session, or {@code null}. */
	private String applicationId;

	/** The icons a pass shows, in their order; a session's icon is the one at its icon index. */
	private static final List<byte[]> icons = loadIcons();

	public AuthSession(Long orgId, long id, int state, String serviceName, String displayName,
		InetAddress serviceAddress, String requestToken, String secSignId, boolean rememberMe, boolean fake,
		String mobileContext, InetAddress browserAddress, byte[] iconData, boolean requireConfirm, int timeoutSeconds)
	{
		this.orgId = orgId;
		this.id = id;
		this.state = state;
		this.serviceName = serviceName;
		this.displayName = displayName;
		this.serviceAddress = serviceAddress;
		this.requestToken = requestToken;
		this.secSignId = secSignId;
		this.rememberMe = rememberMe;
		this.fake = fake;
		this.mobileContext = mobileContext;
		this.browserAddress = browserAddress;
		this.iconData = iconData;
		this.requireConfirm = requireConfirm;
		this.timeoutSeconds = timeoutSeconds;
	}

	public long getId()
	{
		return id;
	}

	public Long getOrgId()
	{
		return orgId;
	}

	public int getState()
	{
		return state;
	}

	public void setState(int state)
	{
		this.state = state;
	}

	/** Sets the state together with the reason of the change, e.g. how the session was completed. */
	public void setState(int state, int reason)
	{
		this.state = state;
		// setState(int) leaves the reason of the last change in place.
		this.stateReason = reason;
	}

	public int getStateReason()
	{
		return stateReason;
	}

	/** Returns whether the state lies in the range from {@code fromState} (inclusive) to {@code toState} (exclusive). */
	public boolean isInState(int fromState, int toState)
	{
		// The range is half-open: isInState(1, 7) holds for states 1 to 6, not for 7.
		return state >= fromState && state < toState;
	}

	public String getSecSignId()
	{
		return secSignId;
	}

	public void setSecSignId(String secSignId)
	{
		this.secSignId = secSignId;
	}

	public String getServiceName()
	{
		return serviceName;
	}

	public InetAddress getServiceAddress()
	{
		return serviceAddress;
	}

	public InetAddress getBrowserAddress()
	{
		return browserAddress;
	}

	public boolean isRememberMe()
	{
		return rememberMe;
	}

	public byte[] getIconData()
	{
		return iconData;
	}

	public boolean hasIcon()
	{
		return iconData != null;
	}

	public Date getCreationDate()
	{
		return creationDate;
	}

	public long getCreationTime()
	{
		return creationDate.getTime();
	}

	/** Returns when the session times out if the user does not answer. */
	public Date getExpirationDate()
	{
		// The long 1000L keeps the product from overflowing int: 300 seconds give the creation
		// time + 300000 ms.
		return new Date(creationDate.getTime() + timeoutSeconds * 1000L);
	}

	public String getIdentifier()
	{
		return identifier;
	}

	public void setIdentifier(String identifier)
	{
		this.identifier = identifier;
	}

	public String getApplicationId()
	{
		return applicationId;
	}

	public void setApplicationId(String applicationId)
	{
		this.applicationId = applicationId;
	}

	/** Returns when the user confirmed the session on his device, or {@code null}. */
	public Date getAuthenticationDate()
	{
		return authenticationDate;
	}

	public void setAuthenticationDate(Date authenticationDate)
	{
		this.authenticationDate = authenticationDate;
	}

	public InetAddress getMobileDeviceAddress()
	{
		return mobileDeviceAddress;
	}

	public void setMobileDeviceAddress(InetAddress mobileDeviceAddress)
	{
		this.mobileDeviceAddress = mobileDeviceAddress;
	}

	public String getLoginOtp()
	{
		return loginOtp;
	}

	public void setLoginOtp(String loginOtp)
	{
		this.loginOtp = loginOtp;
	}

	/** Returns the user agent of the browser that requested the session, or {@code null}. */
	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	/** Returns the transaction the user confirms with this session, or {@code null} for a login. */
	public TransactionData getTransaction()
	{
		return transaction;
	}

	public void setTransaction(TransactionData transaction)
	{
		this.transaction = transaction;
	}

	public boolean hasTransactionData()
	{
		return transaction != null;
	}

	/** Returns the title/value pairs of the transaction that the device shows, or {@code null}. */
	public List<String[]> getTransactionMetaInfo()
	{
		return transaction != null ? transaction.getData() : null;
	}

	public int getAuthSessionType()
	{
		return authSessionType;
	}

	public void setAuthSessionType(int authSessionType)
	{
		this.authSessionType = authSessionType;
	}

	public List<String> getInfoTags()
	{
		return infoTags;
	}

	public void setInfoTags(List<String> infoTags)
	{
		this.infoTags = infoTags;
	}

	/** Returns the name/value list that the requesting service stored with the session, or {@code null}. */
	public List<Object> getParameters()
	{
		return parameters;
	}

	public void setParameters(List<Object> parameters)
	{
		this.parameters = parameters;
	}

	public ConfirmationDialog getConfirmationDialog()
	{
		return confirmationDialog;
	}

	public void setConfirmationDialog(ConfirmationDialog confirmationDialog)
	{
		this.confirmationDialog = confirmationDialog;
	}

	/** Returns the PNG of the icon that the user must pick on his device. */
	public byte[] getPassIconData()
	{
		// The session's own icon wins. With no pass icons loaded, the result is null.
		return iconData != null ? iconData : (icons.isEmpty() ? null : icons.get(getIconIndex()));
	}

	/** Returns the index of the session's icon in the icon list; the session ID picks it. */
	public int getIconIndex()
	{
		// floorMod keeps the index non-negative for negative ids: id -1 with 5 icons gives 4. With
		// no icons, the count is 1 and the index 0.
		return (int) Math.floorMod(id, (long) getIconCount());
	}

	/** Returns the number of pass icons, at least 1. */
	public static int getIconCount()
	{
		// At least 1, so floorMod in getIconIndex never divides by zero.
		return Math.max(1, icons.size());
	}

	/**
	 * Returns the PNG of a pass icon.
	 *
	 * @throws java.io.IOException if no pass icons could be read
	 */
	public static byte[] getIcon(int index) throws java.io.IOException
	{
		if (icons.isEmpty()) {
			throw new java.io.IOException("No pass icons could be read.");
		}
		// Any int wraps around: with 5 icons, index 7 gives 2 and -1 gives 4.
		return icons.get(Math.floorMod(index, icons.size()));
	}

	/** Loads the pass icons passicon0.png, passicon1.png, ... that lie beside this class. */
	private static List<byte[]> loadIcons()
	{
		List<byte[]> result = new java.util.ArrayList<>();
		// Numbers are tried from 0 until the first missing one, so a gap ends the list: with
		// passicon0, 1 and 3, only two icons load. A read error also stops at that icon and keeps
		// the earlier ones.
		for (int i = 0;; i++) {
			// The name is resolved relative to the package of this class.
			try (java.io.InputStream in = AuthSession.class.getResourceAsStream("passicon" + i + ".png")) {
				if (in == null) {
					break;
				}
				result.add(in.readAllBytes());
			}
			catch (java.io.IOException e) {
				Logger.logError("Cannot read pass icon " + i + ": " + e.getMessage());
				break;
			}
		}
		return result;
	}

	public void setAuthMessage(AuthMessage authMessage)
	{
		this.authMessage = authMessage;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public void setOptions(List<String> options)
	{
		this.options = options;
	}


	/** The state a session has while it waits for the user (1, SESSION_STATE_PENDING). */
	private static final int STATE_PENDING = 1;
	/** The state of a pending session that the user's device has fetched (7, SESSION_STATE_FETCHED). */
	private static final int STATE_FETCHED = 7;

	/** Returns whether the session waits for the user: it is pending or fetched. */
	public static boolean isPending(AuthSession session)
	{
		// A null session counts as not pending.
		return session != null && (session.state == STATE_PENDING || session.state == STATE_FETCHED);
	}

	/** Returns whether the session is still open, i.e. pending or fetched, so no new one may be started for the user. */
	public static boolean isOpen(AuthSession session)
	{
		// Open and pending cover the same two states here.
		return isPending(session);
	}

	/** Marks a pending session as fetched by the user's device. */
	public void setFetched(boolean fetched)
	{
		// Only pending turns into fetched. A false argument or any other state leaves the state as
		// it is, and nothing turns it back.
		if (fetched && state == STATE_PENDING) {
			state = STATE_FETCHED;
		}
	}

	/** Returns whether the user must verify a password token for this session; this server's sessions always ask for it. */
	public boolean isPasswordRequired()
	{
		return true;
	}

	public List<SecSignAction> getActions()
	{
		return actions;
	}

	public void setActions(List<SecSignAction> actions)
	{
		this.actions = actions;
	}

	/** Returns what a caller needs to follow the session: its id, state, SecSign ID, service and icon. */
	public java.util.Map<String, Object> getSessionData()
	{
		java.util.Map<String, Object> data = new java.util.HashMap<>();
		data.put("authsessionid", id);
		data.put("authsessionstate", state);
		data.put("secsignid", secSignId);
		data.put("servicename", serviceName);
		byte[] passIconData = getPassIconData();
		// The icon goes in as Base64, or as a null value when there is none. The id is boxed as
		// Long and the state as Integer.
		data.put("authsessionicondata", passIconData == null ? null : java.util.Base64.getEncoder().encodeToString(passIconData));
		return data;
	}
}
