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
	private final Date creationDate = new Date();
	private AuthMessage authMessage;
	private int mode;
	private List<String> options;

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
		return new Date(creationDate.getTime() + timeoutSeconds * 1000L);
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
}
