/*
 * Portal login session that keeps per-session UI state: a lazily created attribute map and an
 * ordered list of entries, each with a serializer to single-quoted text. It looks up users through
 * the SecPKI API, using the account, PIN and org short name from the server settings. After login
 * it records the user's database ID and profile, sets dialog flags from the stored login info, and
 * saves the session token. resetCaches drops both the attribute map and the entry list.
 */
package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.api.SecPKIApiException;
import welroren.user.bo.UserId;

public class PortalSession extends ServerSession
{

	/**
	 * Created on the first setAttribute; null until then and again after resetCaches.
	 */
	private Map<String, Object> attributes;
	/**
	 * Created on the first setEntry, which keeps the entry it sets as the last one.
	 */
	private RangeRemovingList<String> entries;
	/**
	 * Filled by afterLogin; 0 until then.
	 */
	private long userDbId;
	private UserProfile profileInfo;
	/**
	 * Saved with the login info in afterLogin.
	 */
	private String sessionToken;

	/**
	 * Creates a new session object
	 */
	public PortalSession(String appContext, String userIdentity, InetAddress remoteAddress, String clientAgent, String sessionToken, Long orgId)
	{
		super(appContext, userIdentity, remoteAddress, clientAgent, orgId);
		this.sessionToken = sessionToken;
	}

	/**
	 * Asks SecPKI for the user by name with application PIN authentication. Status 0 yields a
	 * SecSignID built from the first result. Any other status throws with the response's code and
	 * message, and an API failure is wrapped in a SecSignerException.
	 */
	@Override
	protected SecSignID loadSecSignId(String secSignID, Long orgId, RequestContext rcx, Connection connection) throws SecSignerException
	{
		ServerConfig serverSettings = rcx.getSettings();

		// setup get user request
		String account = serverSettings.getSecPkiAccount();
		String pin = serverSettings.getSecPkiPin();
		String secSignIdServerName = serverSettings.getSecPkiOrgShortName();
		UserRequest req = new UserRequest();
		req.setApplicationPINAuthentication(account, pin, secSignIdServerName);
		req.setNames(new String[]{secSignID});

		// get user
		DocumentFieldsResponse secPkiResp;
		try
		{
			secPkiResp = rcx.getSecPkiApi().getUser(req);
		}
		catch(SecPKIApiException e)
		{
			throw new SecSignerException("Could not look up the SecSign ID '" + secSignID + "' through the SecPKI API: " + e.getMessage(), e);
		}
		if(secPkiResp.getStatusCode() == 0)
		{
			// create a new SecSign ID object
			SecSignID id = new SecSignID();
			id.setUserName(secSignID);
			id.setUserIdId(secPkiResp.getIdAt(0));
			id.setOrgId(secPkiResp.getVersionAt(0));
			return id;
		}
		else
		{
			// throw a new exception
			throw new SecSignerException(secPkiResp.getStatusCode(), secPkiResp.getStatusMsg());
		}
	}

	/**
	 * The same lookup by database ID. Unlike loadSecSignId, a non-zero status returns null and API
	 * exceptions propagate unchanged.
	 */
	protected UserId loadUserId(Long userDbId, RequestContext rcx, Connection connection) throws SecPKIApiException
	{
		ServerConfig serverSettings = rcx.getSettings();

		// setup get user request
		String account = serverSettings.getSecPkiAccount();
		String pin = serverSettings.getSecPkiPin();
		String secSignIdServerName = serverSettings.getSecPkiOrgShortName();
		UserRequest req = new UserRequest();
		req.setApplicationPINAuthentication(account, pin, secSignIdServerName);
		req.setIds(new Long[]{userDbId});

		// get user
		DocumentFieldsResponse secPkiResp = rcx.getSecPkiApi().getUser(req);
		if(secPkiResp.getStatusCode() == 0)
		{
			// create a new user id object
			UserId userId = new UserId();
			userId.setId(userDbId);
			userId.setOrgId(secPkiResp.getVersionAt(0));
			return userId;
		}
		else
		{
			return null;
		}
	}

	@Override
	public int getSessionType()
	{
		return 4;
	}

	@Override
	protected String getSessionCookieName()
	{
		return "secsign-portal-server-session-id";
	}

	@Override
	protected void resetCaches()
	{
		// Drops both caches after the inherited reset, so later getters see null until values are
		// set again.
		super.resetCaches();
		if(this.attributes != null)
		{
			this.attributes.clear();
			this.attributes = null;
		}
		if(this.entries != null)
		{
			this.entries.clear();
			this.entries = null;
		}
	}

	/**
	 * A position at or past the end appends, so the entry lands at the end, not at pos. A position
	 * inside the list drops every later entry and overwrites pos, and a negative position is
	 * ignored. For example, [a,b,c] with setEntry(1,"x") becomes [a,x], and [a,b] with
	 * setEntry(5,"y") becomes [a,b,y].
	 */
	public void setEntry(int pos, String entry)
	{
		if(entries == null)
		{
			entries = new RangeRemovingList<String>();
		}
		if(pos >= entries.size())
		{
			entries.add(entry);
		}
		else if(pos > -1)
		{
			int entriesSize = entries.size();
			if(pos < entriesSize)
			{
				entries.removeRange(pos + 1, entriesSize);
			}
			entries.set(pos, entry);
		}
	}

	/**
	 * Removes the last entry; does nothing on a null or empty list.
	 */
	public void popEntry()
	{
		if(entries != null && !entries.isEmpty())
		{
			entries.remove(entries.size() - 1);
		}
	}

	/**
	 * Produces a bracketed, comma-separated list of single-quoted entries, so [a,b] gives ['a',
	 * 'b']; a list never created gives [].
	 */
	public String formatEntries()
	{
		if(entries == null)
		{
			return "[]";
		}

		String formattedEntries = "";

		int entriesSize = entries.size();
		for(int i = 0; i < entriesSize; i++)
		{
			String entry = entries.get(i);
			formattedEntries += "'" + entry + "'";
			if(i < entriesSize - 1)
			{
				formattedEntries += ", ";
			}
		}
		return "[" + formattedEntries + "]";
	}

	/**
	 * Returns the live list, or null when no entry was set, so changes go straight into the
	 * session.
	 */
	public List<String> getEntries()
	{
		return this.entries;
	}

	private final Object getPortalAttribute(String name)
	{
		if(this.attributes == null)
		{
			return null;
		}
		return this.attributes.get(name);
	}

	/**
	 * A missing attribute reads as false. A Boolean is returned as is, and anything else goes
	 * through Boolean.parseBoolean on its string form, so only text equal to "true", ignoring
	 * case, gives true.
	 */
	public boolean getBooleanAttribute(String name)
	{
		Object value = this.getPortalAttribute(name);
		if(value == null)
		{
			return false;
		}
		else if(value instanceof Boolean)
		{
			return (Boolean)value;
		}
		return Boolean.parseBoolean(String.valueOf(value));
	}

	/**
	 * Null when absent, otherwise the value's string form.
	 */
	public String getStringAttribute(String name)
	{
		Object value = this.getPortalAttribute(name);
		if(value == null)
		{
			return null;
		}
		return String.valueOf(value);
	}

	/**
	 * The map is created even when name is null. A null name is then ignored, and a null value
	 * removes the key.
	 */
	public void setAttribute(String name, Object value)
	{
		if(this.attributes == null)
		{
			this.attributes = new HashMap<String, Object>();
		}

		if(name == null)
		{
			return;
		}

		if(value != null)
		{
			this.attributes.put(name, value);
		}
		else
		{
			this.attributes.remove(name);
		}
	}

	/**
	 * Builds an object literal like {'name' : 'value'}, escaping single quotes in values with a
	 * backslash, so it's becomes 'it\'s'. Key order follows the HashMap and is not fixed.
	 */
	public String attributesToString()
	{
		if(this.attributes == null)
		{
			return "{}";
		}

		String attributesAsString = "";
		ArrayList<String> attributesList = new ArrayList<String>(this.attributes.keySet());
		int entriesSize = attributesList.size();
		for(int i = 0; i < entriesSize; i++)
		{
			String name = attributesList.get(i);
			Object value = this.attributes.get(name);
			String valueAsString = String.valueOf(value);
			String escapedValue = StringUtil.replaceAllOf(valueAsString, "'", "\\'");
			attributesAsString += "'" + name + "' : '" + escapedValue + "'";
			if(i < entriesSize - 1)
			{
				attributesAsString += ", ";
			}
		}
		return "{" + attributesAsString + "}";
	}

	/**
	 * Empties the map but keeps it, unlike resetCaches, which sets it to null.
	 */
	public void clearAttributes()
	{
		if(this.attributes != null)
		{
			this.attributes.clear();
		}
	}

	public long getUserDbId()
	{
		return userDbId;
	}

	@Override
	protected void afterLogin(Connection connection)
	{
		// Uses its own connection from the request context rather than the one passed in. It
		// commits on success, logs and rolls back on any exception, and always releases the
		// connection.
		String secsignid = getUserIdentity();
		RequestContext rcx = RequestContext.getInstance();
		DocumentFolderService docfolders = rcx.getDocumentService();
		Connection conn = null;
		try
		{
			conn = rcx.openConnection();
			Logger.logInfo("SecSign ID '" + secsignid + "' will be logged in. Check if portal system folders exist for user.");
			this.userDbId = docfolders.lookupUserDbId(secsignid, conn);
			this.profileInfo = docfolders.getPortalUser(secsignid, conn);
			long signaturePortalId = docfolders.getLoginInfo(secsignid, conn);
			// Stored login values 2 to 4 show the fill-profile dialog when the profile has no
			// email address or its email flag is not true. Values of 1 or less show the portal
			// intro dialog instead.
			if(signaturePortalId > 1L && signaturePortalId <= 4L)
			{
				if(StringUtil.isNullOrEmpty(this.profileInfo.getEmailAddress()) || SoapUtils.isNotTrue(this.profileInfo.getEmailAddressFlag()))
				{
					setAttribute("showfillprofiledialog", Boolean.TRUE);
				}
			}
			if(signaturePortalId <= 1L)
			{
				setAttribute("showportalintrodialog", Boolean.TRUE);
			}
			// Runs after getLoginInfo, so the dialog checks above use the value read before this
			// save.
			docfolders.saveLoginInfo(secsignid, sessionToken, conn);
			rcx.commit(conn);
		}
		catch(Exception ex)
		{
			Logger.logError("Cannot check and create default directories for secsignid '" + secsignid + "' : " + ex.getMessage());
			Logger.logException(ex);
			rcx.rollback(conn, ex);
		}
		finally
		{
			rcx.releaseConnection(conn);
		}
	}

	/**
	 * ArrayList.removeRange is protected; this subclass makes it public so setEntry can drop a
	 * tail of entries in one call.
	 */
	private class RangeRemovingList<T> extends ArrayList<T>
	{

		private static final long serialVersionUID = 7422110249758323869L;

		@Override
		public void removeRange(int fromIndex, int toIndex)
		{
			super.removeRange(fromIndex, toIndex);
		}

	}


	/**
	 * @return the ID of the Home folder of the logged in SecSign ID, created if it is missing.
	 */
	public Long getHomeFolderId() throws SecResultException, SQLException
	{
		RequestContext rcx = RequestContext.getInstance();
		AbstractSqlDatabase db = rcx.getDatabase("portaldb");
		// The portaldb connection is closed in finally, whether or not the lookup throws.
		Connection conn = db.openConnection();
		try
		{
			return rcx.getDocumentService().getFolderId(1L, getUserIdentity(), conn);
		}
		finally
		{
			db.closeConnection(conn);
		}
	}
}
