/*
 * Portal session for access through an external shared link. It carries the link ID, access key,
 * optional password and shared access record. It builds the link URL from the org's portal URL and
 * the access key. It has its own cookie name and session type code, and takes its timeout from the
 * ID server session setting.
 */
package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.Connection;

import welroren.mobile.portal.bo.SharedAccess;

public class ExtLinkPortalSession extends PortalSession
{

	private String linkId;
	private String accessKey;
	private SharedAccess sharedAccess;
	private String password;

	/**
	 * Creates a new session object
	 *
	 * @throws SecResultException
	 */
	public ExtLinkPortalSession(String appContext, String userIdentity, Long orgId, InetAddress remoteAddress, String clientAgent, String sessionToken, Long userDbId) throws SecResultException
	{
		super(appContext, userIdentity, remoteAddress, clientAgent, sessionToken, userDbId);
		// Runs login without a database connection. The constructor then ends by marking the
		// session not logged in, so the session starts logged out whatever login set.
		this.login((Connection)null);
		RequestContext rcx = RequestContext.getInstance();
		// The timeout comes from the settings at construction, so later settings changes do not
		// affect existing sessions.
		this.timeoutSeconds = rcx.getSettings().getSecSignIdSessionTimeoutSeconds();
		setLoggedIn(false);
	}

	@Override
	public int getSessionType()
	{
		return 5;
	}

	@Override
	protected String getSessionCookieName()
	{
		return "secsign-server-extlink-session-id";
	}

	public String getAccessKey()
	{
		return accessKey;
	}

	public void setAccessKey(String accessKey)
	{
		this.accessKey = accessKey;
	}

	public String getSharedAccessInfo()
	{
		// Returns an empty string, not null, when no shared access is set; otherwise the record's
		// second label.
		if (sharedAccess == null)
			return "";
		
		return sharedAccess.getLabel2();
	}

	public String getLinkId() {
		return linkId;
	}

	public void setLinkId(String linkId) {
		this.linkId = linkId;
	}

	public SharedAccess getSharedAccess() {
		return sharedAccess;
	}

	public void setSharedAccess(SharedAccess sharedAccess) {
		this.sharedAccess = sharedAccess;
	}

	/** The password given for the shared access, or null. */
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return the link of the shared access of this session.
	 */
	public String getLinkUrl()
	{
		// The access key becomes the secret parameter of a viewsharedcontent request on the org's
		// portal URL.
		return DocumentFolderService.getPortalUrl(getOrgId()) + "?request=viewsharedcontent&secret=" + getAccessKey();
	}
}
