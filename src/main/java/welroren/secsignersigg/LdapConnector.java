package welroren.secsignersigg;

import java.sql.Connection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.ExtLdapDir;
import welroren.user.bo.ActiveDirectoryUserProfile;
import welroren.user.bo.IdProfile;

/**
 * Provides access to an LDAP server to query and validate users, passwords and group memberships.
 */
public class LdapConnector
{
	
	/** The connector ID. */
	private Long orgId;
	/** The LDAP server URL. */
	private String serverUrl;
	/** The LDAP server admin login to the remote LDAP server. */
	private String adminUser;
	/** The LDAP server admin password to the remote LDAP server. */
	private String adminPassword;
	/** The group base DN. */
	private String groupBaseDn;
	/** The user base DN. */
	private String userBaseDn;
	/** The default naming context fetched from the LDAP server. */
	private String rootDomainNamingContext;
	/** The pattern for the LDAP username. The '%' sign stand for the username. */
	private String usernamePattern;
	/** Flag handed to the LDAP client on connecting. */
	private boolean connectionFlag;
	
	/** The meta data (i.e. attribute mappings) on the external LDAP server URL. */
	private ExtLdapDir ldapDir;
	
	/** The LDAP directory service of this connector. */
	private ExtLdapDirDirectoryService parent;
	
	/** The cached hash code. */
	private int cachedHashCode;
	
	/** The key of this connector in the per-thread connection map. */
	private String threadKey;
	
	/**
	 * The cache for queryUserNamesInGroup.
	 * <p>
	 * KEY: SecSignLdapConnector::queryUserNamesInGroupInLdap='ldapUrl'.'groupName';
	 * <p>
	 * VALUE: Collection of LDAP username or DN strings.
	 */
	private final KeyValueMap<String, Collection<String>> groupMembersCache = new KeyValueMap<>();
	/**
	 * The cache for DN of users.
	 * <p>
	 * KEY: SecSignLdapConnector::userDN='ldapUrl'.'username';
	 * <p>
	 * VALUE: Corresponding DN string.
	 */
	private final KeyValueMap<String, String> dnCache = new KeyValueMap<>();
	
	/** The LDAP client connections per thread. */
	private static ThreadLocal<Map<String, LdapClient>> connectionsByThread = ThreadLocal.withInitial(HashMap::new);
	
	/** Closes all LDAP connections of the current thread. */
	public static void closeAllConnections()
	{
		// ThreadLocal.withInitial makes get() always return a map, possibly empty, so the size and
		// the loop never meet null.
		final Map<String, LdapClient> connections = connectionsByThread.get();
		Logger.logTrace("Close " + connections.size() + " open LDAP connections in current thread.");
		for (LdapClient connection : connections.values())
			connection.disconnect();
		// Removing the thread-local drops every cached client of this thread, so the next
		// getAuthenticatedClient() call on this thread connects and binds again.
		connectionsByThread.remove();
	}
	
	/** Creates the LDAP connector for the LDAP server described by the given meta data. */
	public LdapConnector(Long orgId, String serverUrl, String ldapServerAdmin, String ldapServerPassword, String userBaseDn, String groupBaseDn,
		String ldapUsernamePattern, boolean connectionFlag, ExtLdapDir ldapDir)
	{
		Logger.logInfo("Creating an LDAP connector for " + serverUrl);
		Objects.requireNonNull(serverUrl, "Cannot created an LDAP connector without a URL.");
		this.orgId = orgId;
		this.serverUrl = serverUrl;
		this.adminUser = ldapServerAdmin;
		this.adminPassword = ldapServerPassword;
		this.userBaseDn = userBaseDn;
		this.usernamePattern = ldapUsernamePattern;
		this.connectionFlag = connectionFlag;
		this.cachedHashCode = -1;
		this.ldapDir = ldapDir;
		
		// Without a group base DN, derive it from the DC parts of the user base DN or the admin login
		this.groupBaseDn = groupBaseDn;
		if (StringUtil.isNullOrEmpty(this.groupBaseDn))
		{
			this.groupBaseDn = "";
			// With no user base DN, the DC parts of the admin login become both the group base and
			// the user base. If the login has no DC parts, both end up as the empty string.
			if (StringUtil.isNullOrEmpty(this.userBaseDn))
			{
				final String[] parts = StringUtil.splitOnChar(ldapServerAdmin, ',');
				for (String part : parts)
				{
					part = part.trim();
					if (part.startsWith("DC") || part.startsWith("dc"))
					{
						// A comma goes in only between parts, never before the first one and never
						// twice in a row.
						if (!this.groupBaseDn.isEmpty() && !this.groupBaseDn.endsWith(","))
							this.groupBaseDn += ",";
						this.groupBaseDn += part;
					}
				}
				this.userBaseDn = this.groupBaseDn;
			}
			else
			{
				// Here the user base DN stays as configured; only the group base is derived from
				// its DC parts.
				final String[] strParts = StringUtil.splitOnChar(this.userBaseDn, ',');
				for (String part : strParts)
				{
					part = part.trim();
					if (part.startsWith("DC") || part.startsWith("dc"))
					{
						if (!this.groupBaseDn.isEmpty() && !this.groupBaseDn.endsWith(","))
							this.groupBaseDn += ",";
						this.groupBaseDn += part;
					}
				}
			}
		}
		
		try
		{
			// Construction does not fail when the server cannot be reached: the naming context
			// stays null, and queryDnByObjectSid then falls back to the user base DN.
			this.rootDomainNamingContext = fetchRootNamingContext();
		}
		catch (Exception e)
		{
			Logger.logException(e);
			Logger.logWarning("Could not fetch the rootDomainNamingContext of the LDAP server " + this.serverUrl + ": " + e.getMessage());
		}
	}
	
	/** Sets the LDAP directory service of this connector. */
	public void setParent(ExtLdapDirDirectoryService parent)
	{
		this.parent = parent;
	}
	
	/**
	 * Fetches the default naming context from the configured LDAP server.
	 * 
	 * @return The default naming context on the current LDAP server.
	 * @throws SecSignerException If fetching the root naming context from the LDAP server failed.
	 */
	public String fetchRootNamingContext() throws SecSignerException
	{
		try
		{
			Logger.logTrace("Fetching the default naming context from the LDAP server.");
			return getAuthenticatedClient().getDefaultNamingContext();
		}
		catch (Exception e)
		{
			throw new SecSignerException("Fetching the default naming context from the LDAP server failed due to: " + e, e);
		}
	}
	
	/** @return The default naming context fetched from the LDAP server or {@code null}. */
	public String getRootDomainNamingContext()
	{
		return this.rootDomainNamingContext;
	}
	
	/** @return The ID of the External LDAP Directory Connector. */
	public Long getConnectorId()
	{
		return this.orgId;
	}
	
	/**
	 * Resolves the entered user name to the LDAP user name, either by the username pattern or by looking up the user.
	 * 
	 * @param sUsername The username to resolve.
	 * @return An LDAP suitable username.
	 * @throws SecSignerException
	 * @throws ParseException
	 */
	private final String resolveUserName(final String sUsername) throws SecSignerException, ParseException
	{
		String userNameResolved = null;
		
		// A null username resolves to null without any LDAP lookup.
		if (sUsername == null)
			userNameResolved = null;
		else
		{
			if (StringUtil.isNullOrEmpty(this.usernamePattern)) //no prefix used
			{
				final int indexOfBackslash = sUsername.toLowerCase().indexOf('\\');
				// Only a backslash after the first character counts as a domain prefix. A leading
				// backslash (index 0) falls through to the directory lookup.
				if (0 < indexOfBackslash)
				{
					userNameResolved = sUsername;
					Logger.logTrace("The entered user name '" + sUsername
						+ "' is already prefixed with a windows domain name. Using this entered user name identical as LDAP user name.");
				}
				else
				{
					boolean found = false;
					try
					{
						// The first match wins: its distinguishedName claim is preferred, and
						// otherwise the DN comes from an exact lookup by the user name attribute.
						final List<OAuthUserData> foundUsers = queryUsersWithOptions(sUsername, true, true);
						
						for (OAuthUserData user : foundUsers)
						{
							if (user.getClaims().get("distinguishedName") != null)
								userNameResolved = user.getClaims().get("distinguishedName").get(0);
							else
								userNameResolved = queryUser(getUserNameAttribute(), sUsername, null).getSubject();
							found = true;
							break;
						}
					}
					catch (SecSignerException e)
					{
						// The rethrown exception carries only the text of the original, so its
						// status and cause are not kept.
						throw new SecSignerException(e.toString());
					}
					
					if (!found)
					{
						throw new SecSignerException("No user found for entered username " + sUsername + " in the external LDAP server " + getServerUrl());
					}
				}
			}
			else
			{
				final int indexOfPercentage = this.usernamePattern.indexOf('%');
				// A pattern without '%' is used as a domain prefix. Example: pattern "CORP" with
				// user "alice" gives "CORP\alice".
				if (0 > indexOfPercentage)
				{
					userNameResolved = this.usernamePattern + "\\" + sUsername;
					Logger.logTrace("The LDAP username pattern does not contain '%'. Hence, the entered user name '" + sUsername
						+ "' will be prefixed with the LDAP username pattern '" + this.usernamePattern + "'. The resulting LDAP username is '"
						+ userNameResolved + "'.");
				}
				else
				{
					final String ldapServerDomainMask = this.usernamePattern.length() > indexOfPercentage + 1
						? this.usernamePattern.substring(indexOfPercentage + 1) : "";
					userNameResolved = this.usernamePattern.substring(0, indexOfPercentage) + sUsername + ldapServerDomainMask;
					Logger.logTrace("The LDAP username pattern is '" + this.usernamePattern + "'. Hence, the entered user name '" + sUsername
						+ "' will be converted to the LDAP username '" + userNameResolved + "'.");
				}
			}
		}
		
		return userNameResolved;
	}
	
	/**
	 * Checks if an entry for the given username exists on the LDAP server.
	 * 
	 * @param sUsername Name of the user to test.
	 * @return {@code true} if the username exists.
	 */
	public boolean userExists(String sUsername)
	{
		Logger.logTrace("Check if user '" + sUsername + "' exists in LDAP " + getServerUrl() + ".");
		
		final String sUserDN;
		try
		{
			// The entered name is first mapped to the value of the user name attribute, and that
			// value is then looked up exactly. Any lookup failure here means "does not exist".
			sUserDN = findUserName(sUsername);
		}
		catch (SecSignerException e)
		{
			Logger.logTrace("Cannot get username for user '" + sUsername + "' from LDAP server " + getServerUrl() + "." + e.getMessage());
			return false;
		}
		catch (ParseException e)
		{
			Logger.logTrace("ParseExeption on get username for user '" + sUsername + "' from LDAP server " + getServerUrl() + ".");
			return false;
		}
		final String user = getUserNameAttribute();
		
		String attibute = null;
		try
		{
			final OAuthUserData nca = queryUser(user, sUserDN, attibute);
			final boolean exists = !StringUtil.isNullOrEmpty(nca.getSubject());
			return exists;
		}
		catch (SecSignerException e)
		{
			// Status 32 is what findUserEntry uses when no entry matches; it is logged as not
			// found, and like every other failure it ends in false.
			if (e.getStatus() == 32)
				Logger.logTrace("User '" + sUsername + "' not found in LDAP " + getServerUrl() + ".");
			Logger.logExceptionWithMessage(e,
				"Cannot query attribute '" + attibute + "' from LDAP server " + getServerUrl() + ".");
		}
		catch (Exception e)
		{
			Logger.logExceptionWithMessage(e,
				"Cannot query attribute '" + attibute + "' from the LDAP server " + getServerUrl() + ".");
		}
		
		return false;
	}
	
	/**
	 * Queries the attributes of the given user name, including the role and the open ID/OAuth userinfo mapping, from the LDAP server.
	 * 
	 * @param sUsername User name of the user.
	 * @param conn Unused here, can be {@code null}.
	 * @return OAuth openid-connect user attributes of the user, including the role and the open ID/OAuth userinfo mapping.
	 * @throws SecSignerException If querying the user attributes failed.
	 */
	public ActiveDirectoryUserProfile getUserProfile(String sUsername, Connection conn) throws SecSignerException
	{
		Logger.logTrace("Get the attributes of the user '" + sUsername + "' from the LDAP server.");
		// The domain part is stripped because the lookup matches the bare account name exactly.
		final String userNameStripped = stripDomain(sUsername);
		
		return getUserProfileByAttribute(getUserNameAttribute(), userNameStripped, conn);
	}
	
	/**
	 * Queries the attributes of any user having the given value of the given attribute, including the role and the open ID/OAuth userinfo mapping.
	 * 
	 * @param attribute The attribute name to search for.
	 * @param value The attribute value to search for.
	 * @param conn Unused here, can be {@code null}.
	 * @return OAuth openid-connect user attributes of the user, including the role and the open ID/OAuth userinfo mapping, {@code null} if not found.
	 * @throws SecSignerException If querying the user attributes failed.
	 */
	public ActiveDirectoryUserProfile getUserProfileByAttribute(String attribute, String value, Connection conn)
		throws SecSignerException
	{
		Logger.logTrace("Get the attributes of the user having '" + attribute + "'='" + value + "' from the LDAP server at " + getServerUrl() + ".");
		
		final Map<String, List<String>> nca;
		try
		{
			nca = queryUser(attribute, value, null).getClaims();
		}
		catch (SecSignerException e)
		{
			Logger.logException(e);
			// A status-32 "no such user" yields null for the caller; every other failure becomes
			// an exception.
			if (e.getStatus() == 32)
			{
				Logger.logWarning("Cannot query the user attributes of the user having '" + attribute + "'='" + value
					+ "' cannot be found at the LDAP server " + getServerUrl() + ".");
				return null;
			}
			throw new SecSignerException("Could not query the user attributes of the user having '" + attribute + "'='" + value
				+ "' from the LDAP server at " + getServerUrl() + ": " + e.getMessage());
		}
		catch (Exception e)
		{
			Logger.logException(e);
			throw new SecSignerException("Failed to query the user attributes of the user having '" + attribute + "'='" + value
				+ "' from the LDAP server at " + getServerUrl() + ": " + e.getMessage());
		}
		
		final ActiveDirectoryUserProfile addp = buildProfile(nca);
		
		final Long dirId = getExtLdapDirId();
		// buildProfile always creates an IdProfile, so the directory ID can be set directly. The
		// ID is null when there is no directory meta data.
		addp.getIdProfile().setExtLdapDirId(dirId);
		
		return addp;
	}
	
	/**
	 * Builds the user profile from the fetched user attributes.
	 * 
	 * @param nca The map of the LDAP fetched user attributes.
	 * @return The user profile based on the LDAP fetched user attributes.
	 */
	private final ActiveDirectoryUserProfile buildProfile(Map<String, List<String>> nca)
	{
		final IdProfile idProfile = new IdProfile();
		// Each value comes from the configured attribute name, or its default. A getter that
		// returns null for an unmapped attribute makes nca.get(null) find nothing in these
		// HashMaps, so that field stays null.
		idProfile.setEmailAddress(firstAttribute(nca.get(getMailAttribute()), "e-mail"));
		idProfile.setFirstName(firstAttribute(nca.get(getGivenNameAttribute()), "first name"));
		idProfile.setLastName(firstAttribute(nca.get(getSurnameAttribute()), "last name"));
		idProfile.setDepartment(firstAttribute(nca.get(getDepartmentAttribute()), "department"));
		idProfile.setTitle(firstAttribute(nca.get(getTitleAttribute()), "title"));
		idProfile.setLanguage(firstAttribute(nca.get(getLanguageAttribute()), "language"));
		idProfile.setMiddleName(firstAttribute(nca.get(getMiddleNameAttribute()), "middle name"));
		idProfile.setBirthPlace(firstAttribute(nca.get(getBirthPlaceAttribute()), "birth place"));
		idProfile.setBirthCountry(firstAttribute(nca.get(getBirthCountryAttribute()), "birth country"));
		idProfile.setNationality(firstAttribute(nca.get(getNationalityAttribute()), "nationality"));
		idProfile.setMobilPhoneNr(firstAttribute(nca.get(getMobileAttribute()), "mobile phone number"));
		idProfile.setLandlineNr(firstAttribute(nca.get(getPhoneAttribute()), "landline phone number"));
		idProfile.setCompanyName(firstAttribute(nca.get(getCompanyAttribute()), "company name"));
		idProfile.setAddress1(firstAttribute(nca.get(getStreetAddressAttribute()), "address 1"));
		idProfile.setCo(firstAttribute(nca.get(getCareOfAttribute()), "c/o"));
		idProfile.setCity(firstAttribute(nca.get(getCityAttribute()), "city"));
		idProfile.setZipCode(firstAttribute(nca.get(getPostalCodeAttribute()), "zip code"));
		idProfile.setState(firstAttribute(nca.get(getStateAttribute()), "state"));
		idProfile.setCountry(firstAttribute(nca.get(getCountryAttribute()), "country"));
		idProfile.setUserPrincipalName(firstAttribute(nca.get(getUserPrincipalNameAttribute()), "user principal name"));
		idProfile.setAdObjectGUID(firstAttribute(nca.get(getObjectGuidAttribute()), "objectGUID"));
		idProfile.setAdObjectSid(firstAttribute(nca.get(getObjectSidAttribute()), "objectSid"));
		
		final ActiveDirectoryUserProfile profile = new ActiveDirectoryUserProfile();
		profile.setIdProfile(idProfile);
		profile.setCn(firstAttribute(nca.get("cn"), "common name"));
		// The account is read through the configurable user name attribute, but cn and
		// userPrincipalName are read by their fixed names.
		profile.setUserAccount(firstAttribute(nca.get(getUserNameAttribute()), "sAMAccountName"));
		profile.setUserPrincipalName(firstAttribute(nca.get("userPrincipalName"), "userPrincipalName"));
		
		return profile;
	}
	
	/**
	 * Retrieves the first element of the given list.
	 * 
	 * @param values List of strings.
	 * @param attributeInfo Attribute name in case of an error.
	 * @return The first attribute value or {@code null} if no value was found.
	 */
	public static String firstAttribute(List<String> values, String attributeInfo)
	{
		if (null != values && !values.isEmpty())
		{
			// Multi-valued attributes are not rejected: the first value is used and a warning
			// lists all of them.
			if (values.size() != 1)
				Logger.logWarning("Found " + values.size() + " LDAP user " + attributeInfo + " attributes: "
					+ values + ". Will only use the first.");
			
			return values.get(0);
		}
		return null;
	}
	
	/**
	 * Removes a possible NT domain part of a NT user name (Domain\\Username).
	 * 
	 * @param ntAccountName NT user name for stripping.
	 * @return The NT user name without domain part.
	 */
	public static String stripDomain(final String ntAccountName)
	{
		String username;
		// Only the text after the last backslash is kept. Example: "CORP\alice" gives "alice", and
		// a name with no backslash is returned unchanged.
		final int pos = ntAccountName.lastIndexOf('\\');
		if (pos >= 0)
			username = StringUtil.removeTrailing(ntAccountName.substring(pos + 1), "\\");
		else
			username = ntAccountName;
		
		return username;
	}
	
	/**
	 * Finds the LDAP user name of a user by its mail, account name or full name.
	 * 
	 * @param mailOrAccountNameOrFullName sAMAccountName or Full name of the user.
	 * @return The value of the user name attribute of the first found user.
	 * @throws SecSignerException
	 */
	public String findUserName(String mailOrAccountNameOrFullName) throws SecSignerException, ParseException
	{
		final List<OAuthUserData> foundUsers = queryUsersWithOptions(mailOrAccountNameOrFullName, true, true);
		for (OAuthUserData user : foundUsers)
		{
			// Only the first search hit is used. If that hit lacks the user name attribute, get()
			// returns null and the chained get(0) throws.
			String ldapUserName = user.getClaims().get(getUserNameAttribute()).get(0);
			return ldapUserName;
		}
		throw new SecSignerException("No user found for entered usernameMailOrFullName " + mailOrAccountNameOrFullName + " in the external LDAP server "
			+ getServerUrl());
	}
	
	/**
	 * Validates the password of the given NT user name. The NT account name might contain a domain part.
	 * 
	 * @param ntAccountName The user name as entered by the user.
	 * @param password Password of the user.
	 * @return The resolved LDAP user name.
	 * @throws SecSignerException
	 * @throws ParseException
	 */
	public String validatePassword(String ntAccountName, String password) throws SecSignerException, ParseException
	{
		String ldapUserName = null;
		
		LdapClient ldapClient = null;
		try
		{
			// A dedicated connection is opened here instead of the cached admin client, so binding
			// as the end user never replaces the thread's admin binding. The finally block always
			// closes it.
			ldapClient = createConnection();
			ldapUserName = resolveUserName(ntAccountName);
			
			Logger.logVerbose("Validating the password for the user " + ldapUserName + " (" + ntAccountName
				+ ") entered by the user in the SecSignApp or SecSign ID Server Dashboard.");
			
			// This action will throw an exception if authentication fails!
			ldapClient.modifyAttribute(ldapUserName, password);
			
			// Check license count.
			try
			{
				// The license check runs only after the password was accepted, and a license
				// failure rejects the log-in even with a correct password.
				LicenceCounters.getInstance().checkEidIdentification(1);
			}
			catch (SecSignerException e)
			{
				Logger.logException(e);
				throw new SecSignerException("Could not approve the Password log-in due to a license problem: " + e.getMessage());
			}
		}
		finally
		{
			if (null != ldapClient)
				ldapClient.disconnect();
		}
		return ldapUserName;
	}
	
	/**
	 * Checks if the account of a user is disabled in the external LDAP directory.
	 * 
	 * @param ldapUserName The LDAP user name.
	 * @return {@code true} if the user account is disabled in the external LDAP directory, {@code false} if it is enabled.
	 * @throws SecSignerException Thrown in case the user cannot be found or the user details cannot be queried.
	 */
	public boolean isAccountDisabled(String ldapUserName) throws SecSignerException
	{
		final String attributeName = "userAccountControl";
		String attributeValue = null;
		
		OAuthUserData ucs = null;
		try
		{
			ucs = queryUser(getUserNameAttribute(), ldapUserName, attributeName);
			attributeValue = firstAttribute(ucs.getClaims().get(attributeName), "user account control");
		}
		catch (Exception e)
		{
			throw new SecSignerException("Could not query the userAccountControl attribute of the LDAP user '" + ldapUserName + "': " + e.getMessage());
		}
		
		if (attributeValue == null)
		{
			throw new SecSignerException(
				"No attribute '" + attributeName + "' found at the LDAP server " + getServerUrl() + " for SecSign ID in DN '" + ucs.getSubject() + "' to check if account is disabled.");
		}
		
		// The value is parsed as base-10 text. Bit 0x2 marks the account as disabled; for example
		// 514 (0x202) is disabled and 512 (0x200) is enabled. Text that is not a number throws
		// NumberFormatException.
		final long value = Long.parseLong(attributeValue, 10);
		return (value & 0x2) > 0;
	}
	
	/**
	 * Queries the attribute of a user.
	 * 
	 * @param attribute Attribute of the user.
	 * @param ldapUserName Name of the user.
	 * @param sAttrName Name of the wanted attribute.
	 * @return The attribute with additional information e.g. the subject.
	 * @throws SecSignerException
	 * @throws ParseException
	 */
	public OAuthUserData queryUser(String attribute, String ldapUserName, String sAttrName) throws SecSignerException, ParseException
	{
		final LdapClient ldapClient = getAuthenticatedClient();
		return findUserEntry(ldapClient, attribute, ldapUserName, sAttrName);
	}
	
	/**
	 * Queries the schema attributes of a user served by the LDAP server.
	 * 
	 * @param verbose Passed on to the LDAP client.
	 * @return The schema attributes.
	 * @throws SecSignerException
	 */
	public List<String> querySchemaAttributes(boolean verbose) throws SecSignerException
	{
		try
		{
			Logger.logTrace("Query schema attributes of a user.");
			return getAuthenticatedClient().listUserAttributeTypes(groupBaseDn, verbose);
		}
		catch (Exception e)
		{
			Logger.logException(e);
			throw new SecSignerException("SecSign ID LDAP query failed due to " + e);
		}
	}
	
	/**
	 * Queries the DN of an object by SID in the root domain naming context, or in the user base DN if none was fetched.
	 * 
	 * @param groupSid SID of the group to search for.
	 * @return The DN of the group.
	 * @throws SecSignerException
	 */
	public synchronized String queryDnByObjectSid(String groupSid) throws SecSignerException
	{
		final String baseDn;
		// The root naming context is preferred because it spans the whole domain. The user base DN
		// is used only when fetching that context failed when the connector was built.
		if (rootDomainNamingContext == null)
			baseDn = userBaseDn;
		else
			baseDn = rootDomainNamingContext;
		
		try
		{
			Logger.logTrace("Query DN of objectSid '" + groupSid + "' in base DN '" + baseDn + "'.");
			return getAuthenticatedClient().getDnByObjectSid(baseDn, groupSid);
		}
		catch (Exception e)
		{
			Logger.logException(e);
			throw new SecSignerException(
				"Query DN of objectSid '" + groupSid + "' in base DN '" + baseDn + "' failed due to: " + e.getMessage());
		}
	}
	
	/**
	 * Queries the objectSid of the given DN.
	 * 
	 * @param dn DN of the group.
	 * @return SID of the group.
	 * @throws SecSignerException
	 */
	public synchronized String queryObjectSidByDn(String dn) throws SecSignerException
	{
		try
		{
			Logger.logTrace("Query objectSid of DN '" + dn + "'.");
			return getAuthenticatedClient().getObjectSidByDn(dn);
		}
		catch (Exception e)
		{
			Logger.logException(e);
			throw new SecSignerException(
				"Query objectSid of DN '" + dn + "' failed due to: " + e.getMessage());
		}
	}
	
	/**
	 * Queries all possible groups in the configured group base DN.
	 * 
	 * @return One map per group. The map keys are the attribute names and the map values are the attribute values.
	 * @throws SecSignerException
	 */
	public List<Map<String, List<byte[]>>> queryAllUserGroups() throws SecSignerException
	{
		try
		{
			Logger.logTrace("Query all user groups from ldap.");
			return getAuthenticatedClient().listGroups(groupBaseDn, false);
		}
		catch (Exception e)
		{
			Logger.logException(e);
			throw new SecSignerException("SecSign ID LDAP query failed due to " + e);
		}
	}
	
	/**
	 * Queries the usergroup with a filter in the configured group base.
	 * 
	 * @return One map per group. The map keys are the attribute names and the map values are the attribute values.
	 * @throws SecSignerException
	 */
	public List<Map<String, List<byte[]>>> queryUserGroups(String filter) throws SecSignerException
	{
		try
		{
			Logger.logTrace("Query all user groups from ldap.");
			return getAuthenticatedClient().listGroupEntriesByCn(groupBaseDn, false, filter);
		}
		catch (Exception e)
		{
			Logger.logException(e);
			throw new SecSignerException("SecSign ID LDAP query failed due to " + e);
		}
	}
	
	/**
	 * Queries the organizational units with a filter in the configured group base.
	 * 
	 * @return One map per unit. The map keys are the attribute names and the map values are the attribute values.
	 * @throws SecSignerException
	 */
	public List<Map<String, List<byte[]>>> queryOrganizationalUnits(String filter) throws SecSignerException
	{
		try
		{
			Logger.logTrace("Query all organizational units from ldap.");
			return getAuthenticatedClient().listUnitsByName(groupBaseDn, filter);
		}
		catch (Exception e)
		{
			Logger.logException(e);
			throw new SecSignerException("SecSign ID LDAP query failed due to " + e);
		}
	}
	
	/**
	 * Queries the usergroup with a filter in the configured group base.
	 * 
	 * @return One map per group. The map keys are the attribute names and the map values are the attribute values.
	 * @throws SecSignerException
	 */
	public List<Map<String, List<byte[]>>> queryUserGroupsWithFilter(String filter) throws SecSignerException
	{
		try
		{
			Logger.logTrace("Query all user groups from ldap.");
			
			return getAuthenticatedClient().listGroupEntriesByName(groupBaseDn, false, filter);
		}
		catch (Exception e)
		{
			Logger.logException(e);
			throw new SecSignerException("SecSign ID LDAP query failed due to " + e);
		}
	}
	
	/**
	 * Queries all possible users in the configured user base DN.
	 * 
	 * @return List of map (key, attribute name, value, attribute value)
	 * @throws SecSignerException
	 */
	public List<Map<String, List<byte[]>>> queryAllUsers() throws SecSignerException
	{
		try
		{
			Logger.logTrace("Query all users from ldap.");
			
			return getAuthenticatedClient().listUsers(userBaseDn);
		}
		catch (Exception e)
		{
			Logger.logException(e);
			throw new SecSignerException("SecSign ID LDAP query failed due to " + e);
		}
	}
	
	/**
	 * Queries all users of the given group.
	 * 
	 * @param userGroupName Name of the user group.
	 * @return One map per user. The map keys are the attribute names and the map values are the attribute values.
	 * @throws SecSignerException
	 */
	public List<Map<String, List<byte[]>>> queryUsersInUserGroup(String userGroupName) throws SecSignerException
	{
		try
		{
			Logger.logTrace("Query users in usergroup '" + userGroupName + "'.");
			final LdapClient conn = getAuthenticatedClient();
			// The group base DN is passed as both the user base and the group base, so users are
			// searched under the group base here.
			return conn.listUsersInUnit(groupBaseDn, groupBaseDn, null, userGroupName);
		}
		catch (Exception e)
		{
			Logger.logException(e);
			throw new SecSignerException("SecSign ID LDAP query failed due to " + e);
		}
	}
	
	/**
	 * Queries all users of the given organizational unit.
	 * 
	 * @param organizationalUnitName
	 * @return Returns a list of LDAP users.
	 * @throws SecSignerException
	 */
	public List<Map<String, List<byte[]>>> queryUsersInOrganizationalUnit(String organizationalUnitName) throws SecSignerException
	{
		try
		{
			Logger.logTrace("Query users in organizational unit '" + organizationalUnitName + "'.");
			final LdapClient conn = getAuthenticatedClient();
			return conn.listUsersInUnit(userBaseDn, groupBaseDn, organizationalUnitName, null);
		}
		catch (Exception e)
		{
			Logger.logException(e);
			throw new SecSignerException("SecSign ID LDAP query failed due to " + e);
		}
	}
	
	/**
	 * Counts the number of users in the configured group base DN.
	 * 
	 * @param sAMAccountNameOnly Whether to only consider the sAMAccountName of the user.
	 * @param uniqueValue Whether to consider the value of the sAMAccountName only once.
	 * @return Returns the number of SecSign ID user at an external LDAP directory.
	 * @throws SecSignerException
	 * @throws ParseException
	 */
	public long countUsers(boolean sAMAccountNameOnly, boolean uniqueValue) throws SecSignerException, ParseException
	{
		final LdapClient ldapClient = getAuthenticatedClient();
		// The count is made under the group base DN, not the user base DN.
		final long results = ldapClient.countUsers(groupBaseDn, sAMAccountNameOnly, uniqueValue);
		return results;
	}
	
	/**
	 * List all group names within the group base DN.
	 * 
	 * @return A list of group names.
	 * @throws SecSignerException
	 * @throws ParseException
	 */
	public List<String> listGroupNames() throws SecSignerException, ParseException
	{
		final LdapClient ldapClient = getAuthenticatedClient();
		return ldapClient.listOrganizationalUnits(groupBaseDn);
	}
	
	/**
	 * List all group names within the group DN.
	 * <p>
	 * If {@code hideADGroups = true} all AD specific groups are excluded.
	 * 
	 * @param hideADGroups Whether to exclude AD specific groups.
	 * @return A filtered list of group names.
	 * @throws SecSignerException
	 * @throws ParseException
	 */
	public List<String> listGroupNamesFiltered(boolean hideADGroups) throws SecSignerException, ParseException
	{
		final LdapClient ldapClient = getAuthenticatedClient();
		return ldapClient.listGroupNames(groupBaseDn, hideADGroups);
	}
	
	/**
	 * Searches for users matching the given pattern.
	 * 
	 * @param attribute The pattern to search for.
	 * @param canonicalName Passed on to the LDAP client search.
	 * @return The list of found LDAP users.
	 * @throws SecSignerException
	 * @throws ParseException
	 */
	public List<OAuthUserData> queryUsers(String attribute, boolean canonicalName)
		throws SecSignerException, ParseException
	{
		return queryUsersWithOptions(attribute, canonicalName, false);
	}
	
	/**
	 * Searches for users matching the given pattern.
	 * 
	 * @param attribute The pattern to search for.
	 * @param canonicalName Passed on to the LDAP client search.
	 * @param searchForensics Whether to use the extended user search of the LDAP client.
	 * @return The list of found LDAP users.
	 * @throws SecSignerException
	 * @throws ParseException
	 */
	public List<OAuthUserData> queryUsersWithOptions(String attribute, boolean canonicalName,
		boolean searchForensics) throws SecSignerException, ParseException
	{
		final LdapClient ldapClient = getAuthenticatedClient();
		List<Map<String, List<byte[]>>> results;
		Logger.logTrace("Query users from ldap for pattern '" + attribute + "'");
		// The extended search is the one that resolveUserName and findUserName rely on, because
		// they pass searchForensics true.
		if (searchForensics)
			results = ldapClient.searchUsers(userBaseDn, attribute, canonicalName, true);
		else
			results = ldapClient.searchUsersByName(userBaseDn, attribute, canonicalName);
		final List<OAuthUserData> retEntries = new ArrayList<>();
		
		if (results != null)
		{
			for (Map<String, List<byte[]>> entry : results)
			{
				Map<String, List<String>> entries = new HashMap<>();
				for (Map.Entry<String, List<byte[]>> e : entry.entrySet())
				{
					List<byte[]> attValue = e.getValue();
					String lDAPUserCN = e.getKey();
					// Attributes with no values are left out of the map, so consumers see a
					// missing key and never an empty list.
					if (attValue != null && !attValue.isEmpty())
					{
						List<String> list = new ArrayList<>();
						for (byte[] bs : attValue)
						{
							// The attribute name is passed to the decoder so it can tell how to
							// turn each raw value into text; no entry DN is passed here.
							String encoded = ldapClient.decodeAttributeValue(lDAPUserCN, bs, null);
							list.add(encoded);
						}
						entries.put(lDAPUserCN, list);
					}
				}
				ActiveDirectoryUserProfile profile = buildProfile(entries);
				Long dirId2 = getExtLdapDirId();
				profile.getIdProfile().setExtLdapDirId(dirId2);
				retEntries.add(new OAuthUserData(null, getUserNameAttribute(), profile.getIdProfile(), entries));
			}
		}
		return retEntries;
	}
	
	/**
	 * Searches for users matching the given name part within the given base DN.
	 * 
	 * @param lookupNamePart The name part to search for.
	 * @param baseDN Base DN of the search.
	 * @param useWildcardInBaseDN Passed on to the LDAP client search.
	 * @param useWildcardInLookupName Passed on to the LDAP client search.
	 * @return The list of found LDAP users.
	 * @throws SecSignerException
	 * @throws ParseException
	 */
	@NotNull
	public List<OAuthUserData> queryUsersInBase(String lookupNamePart, String baseDN, boolean useWildcardInBaseDN, boolean useWildcardInLookupName)
		throws SecSignerException, ParseException
	{
		final LdapClient ldapClient = getAuthenticatedClient();
		List<Map<String, List<byte[]>>> results;
		Logger.logTrace("Query users from ldap for pattern '" + lookupNamePart + "'");
		if (useWildcardInLookupName)
			results = ldapClient.searchUsersInUnitOrGroup(userBaseDn, groupBaseDn, lookupNamePart, baseDN, useWildcardInBaseDN, true);
		else
			results = ldapClient.searchUsersInUnitOrGroup(userBaseDn, groupBaseDn, lookupNamePart, baseDN, useWildcardInBaseDN, false);
		final List<OAuthUserData> retEntries = new ArrayList<>();
		
		if (results != null)
		{
			for (Map<String, List<byte[]>> entry : results)
			{
				Map<String, List<String>> entries = new HashMap<>();
				for (Map.Entry<String, List<byte[]>> e : entry.entrySet())
				{
					List<byte[]> attValue = e.getValue();
					String lDAPUserCN = e.getKey();
					if (attValue != null && !attValue.isEmpty())
					{
						List<String> list = new ArrayList<>();
						for (byte[] bs : attValue)
						{
							String encoded = ldapClient.decodeAttributeValue(lDAPUserCN, bs, null);
							list.add(encoded);
						}
						entries.put(lDAPUserCN, list);
					}
				}
				ActiveDirectoryUserProfile profile = buildProfile(entries);
				Long dirId2 = getExtLdapDirId();
				profile.getIdProfile().setExtLdapDirId(dirId2);
				retEntries.add(new OAuthUserData(null, getUserNameAttribute(), profile.getIdProfile(), entries));
			}
		}
		return retEntries;
	}
	
	/**
	 * Verifies whether a given LDAP user is member of the given LDAP group.
	 * 
	 * @param userAccountName LDAP user names to check for.
	 * @param userDn The complete DN of the user.
	 * @param lDapGroupName LDAP group name.
	 * @return Returns true if the user belongs to the group, false otherwise.
	 * @throws SecSignerException If find the user or group in LDAP failed.
	 * @throws ParseException
	 */
	public boolean isUserInGroup(String userAccountName, String userDn, String lDapGroupName)
		throws SecSignerException, ParseException
	{
		return isUserInGroups(userAccountName, userDn, new String[] { lDapGroupName });
	}
	
	/** @return The normalized version of the given DN, keys are trimmed and to lower case, so are the values now. */
	public static String normalizeDn(String dn)
	{
		if (dn == null)
			return null;
		
		final StringBuilder normalized = new StringBuilder();
		int escaped = 0;
		StringBuilder keyvalue = new StringBuilder();
		// A backslash escapes the next character, so an escaped comma stays part of the current
		// value; the backslash itself is dropped from the output.
		for (int i = 0; i < dn.length(); i++)
		{
			final char c = dn.charAt(i);
			if (escaped != 0)
			{
				escaped = 0;
				keyvalue.append(c);
			}
			else
			{
				if (c == '\\')
					escaped = 1;
				else if (c == ',')
				{
					final String kvString = keyvalue.toString();
					keyvalue = new StringBuilder();
					// split("=") yields exactly two parts only when there is a single '='. A value
					// containing '=', or a part with none, makes the whole DN come back unchanged
					// and un-normalized.
					final String[] kv = kvString.split("=");
					if (kv.length != 2)
					{
						Logger.logError("Cannot normalize the DN '" + dn	+ "' since it contains a key value part that does not have the length 2.");
						return dn;
					}
					// Example: "CN=Alice Smith, DC=Corp" gives "cn=alice smith,dc=corp".
					final String kvString1 = kv[0].trim().toLowerCase() + "=" + kv[1].trim().toLowerCase();
					if (normalized.length() > 0)
						normalized.append(",");
					normalized.append(kvString1);
				}
				else
					keyvalue.append(c);
			}
		}
		// The last RDN has no comma after it, so it is handled after the loop. An empty DN fails
		// this check and is returned as it was.
		final String[] kv = keyvalue.toString().split("=");
		if (kv.length == 2)
		{
			final String kvNormalized = kv[0].trim().toLowerCase() + "=" + kv[1].trim().toLowerCase();
			if (normalized.length() > 0)
				normalized.append(",");
			normalized.append(kvNormalized);
		}
		else
		{
			Logger.logError("Cannot normalize the DN '" + dn	+ "' since it contains a last key value part that does not have the length 2.");
			return dn;
		}
		return normalized.toString();
	}
	
	/**
	 * Verifies whether a given LDAP use is member of one of the given LDAP groups.
	 * 
	 * @param userAccountName LDAP user names to check for.
	 * @param ldapUserDN The complete DN of the user.
	 * @param groupNames LDAP group names.
	 * @return Returns true if the user belongs to one of the group, false otherwise.
	 * @throws SecSignerException If find the user or group in LDAP failed.
	 * @throws ParseException
	 */
	public boolean isUserInGroups(String userAccountName, String ldapUserDN, String[] groupNames)
		throws SecSignerException, ParseException
	{
		Objects.requireNonNull(userAccountName, "usersAccountName is null in isUserInGroup()");
		Objects.requireNonNull(groupNames, "groupName is null in isUserInGroup()");
		for (String groupName : groupNames)
		{
			// These settings are read again for every group, so a change to the directory meta
			// data takes effect within one call.
			final boolean sAMAccountNameOnly = isSamAccountNameOnly();
			final int lookupNestedGroupsDepth = getNestedGroupsDepth();
			
			Logger.logTrace("Checking if '" + userAccountName + "' is a member of the LDAP usergroup '" + groupName + "' at the LDAP server '"
				+ this.serverUrl + "', sAMAccountNameOnly=" + sAMAccountNameOnly + ", lookupNestedGroupsDepth=" + lookupNestedGroupsDepth);
			
			// The member list is cached for five minutes per server and group name, so membership
			// changes on the server can take that long to show here. The cache key does not
			// include the sAMAccountName or depth settings.
			final Collection<String> allMembersOfGroup = queryGroupMembers(groupName, sAMAccountNameOnly, lookupNestedGroupsDepth);
			// A null member list marks a group that does not exist; it is logged, and the next
			// group is checked.
			if (allMembersOfGroup == null)
				Logger.logError("LDAP usergroup '" + groupName + "' does not exist. Hence '" + userAccountName
					+ "' cannot be a member of it.");
			else
			{
				if (sAMAccountNameOnly)
				{
					//group members are just strings of the users sAMAccountName
					final String userNameStripped = stripDomain(userAccountName);
					for (String groupMemberName : allMembersOfGroup)
					{
						// Account names are compared case-insensitively, after the domain part of
						// the caller's name is stripped.
						if (userNameStripped.equalsIgnoreCase(groupMemberName))
						{
							Logger.logTrace("User '" + userNameStripped + "' is a member of the LDAP usergroup '" + groupName + "'.");
							return true;
						}
					}
				}
				else
				{
					//group member are DNs and thus we search for the users DN
					
					final String cacheKeyUserDN = "SecSignLdapConnector::userDN=" + getServerUrl() + "." + userAccountName;
					// Only a DN that was not passed in is looked up in the one-hour cache. A DN
					// passed in by the caller is used as given, and is normalized for the
					// comparison.
					if (null == ldapUserDN)
					{
						Optional<String> foundDn = this.dnCache.lookup(cacheKeyUserDN);
						if (foundDn.isPresent())
						{
							Logger.logTrace("Found DN='" + foundDn.get() + "' of user '" + userAccountName + "' in the cache.");
							ldapUserDN = foundDn.get();
						}
					}
					
					if (null == ldapUserDN)
					{
						final String userNameStripped = stripDomain(userAccountName);
						// The user is looked up on each candidate server in turn. A "not found"
						// (status 32) moves on to the next server; any other error stops the
						// search.
						final List<LdapConnector> allPotentialLdapServers = getConnectorsForUser(userAccountName);
						for (LdapConnector potentialLdapServer : allPotentialLdapServers)
						{
							try
							{
								ldapUserDN = potentialLdapServer.queryUser(getUserNameAttribute(), userNameStripped, null).getSubject();
								// The DN is normalized before it is cached so that the comparison
								// with normalized member DNs below can match.
								ldapUserDN = normalizeDn(ldapUserDN);
								Logger.logTrace("The DN of the user '" + userAccountName + "' is '" + ldapUserDN + "'.");
								this.dnCache.put(cacheKeyUserDN, ldapUserDN, TimeUnit.MINUTES.toMillis(60));
								//link the found user with the directory service of the connector that found it
								if (null != this.parent)
									this.parent.link(potentialLdapServer.parent, userAccountName);
								break;
							}
							catch (SecSignerException e)
							{
								if (e.getStatus() == 32)
								{
									Logger.logWarning("Could not find the DN of the user '" + userAccountName + "' at the LDAP server '"
										+ potentialLdapServer + "'. Will try the next LDAP Server. " + e.getMessage());
									continue;
								}
								throw e;
							}
						}
					}
					
					if (null == ldapUserDN)
					{
						Logger.logWarning("Could not find the DN of the user '" + userAccountName + "' at any LDAP server. Hence, they are regarded as not member of the group '" + groupName + "'.");
						// When no DN can be found, the method returns false at once, so the groups
						// after this one are not checked.
						return false;
					}
					else
					{
						for (String groupMemberDn : allMembersOfGroup)
						{
							// Both sides are compared in normalized form and case-insensitively.
							if (normalizeDn(ldapUserDN).equalsIgnoreCase(normalizeDn(groupMemberDn)))
							{
								Logger.logTrace("User '" + userAccountName + "' (" + ldapUserDN
									+ ") is a member of the LDAP usergroup '" + groupName + "'.");
								return true;
							}
						}
					}
				}
			}
		}
		Logger.logTrace("User '" + userAccountName + "' is not among the members of the LDAP usergroups '"
			+ Arrays.toString(groupNames) + "'.");
		return false;
	}
	
	/** @return The LDAP connectors which might have the user based on the user ancestry given by the parent LDAP directory service. */
	private final List<LdapConnector> getConnectorsForUser(final String userAccountName)
	{
		final ExtLdapDirDirectoryService parent = this.parent;
		final List<LdapConnector> configuredConnectors = new ArrayList<>();
		if (null != parent)
		{
			final List<DirectoryGroupSource> linkedParents = parent.findChildren(userAccountName);
			// With no linked directory service recorded for the user, the parent's own connector
			// is tried. Linked parents that are not directory services are skipped.
			if (linkedParents.isEmpty())
				configuredConnectors.add(parent.getConnector());
			else
			{
				for (DirectoryGroupSource linkedParent : linkedParents)
				{
					if (linkedParent instanceof ExtLdapDirDirectoryService)
						configuredConnectors.add(((ExtLdapDirDirectoryService) linkedParent).getConnector());
				}
			}
		}
		else
			configuredConnectors.add(this);
		
		return configuredConnectors;
	}
	
	/**
	 * Collects all members of the given group, cached for five minutes.
	 * 
	 * @param groupName Group Name
	 * @param sAMAccountNameOnly Whether to search for the user names only
	 * @param maxNestedGroupsDeph The nested group membership depth.
	 * @return Collection of all users in that group
	 * @throws SecSignerException Thrown if the LDAP query fails.
	 */
	private final Collection<String> queryGroupMembers(String groupName, boolean sAMAccountNameOnly, int maxNestedGroupsDeph) throws SecSignerException
	{
		final String cacheKeyGroupMembers = "SecSignLdapConnector::queryUserNamesInGroupInLdap=" + getServerUrl() + "." + groupName;
		final Optional<Collection<String>> foundGroupMembers = this.groupMembersCache.lookup(cacheKeyGroupMembers);
		if (foundGroupMembers.isPresent())
		{
			Logger.logTrace("Found " + foundGroupMembers.get() + " as members of group '" + groupName + "' in the cache.");
			return foundGroupMembers.get();
		}
		
		try
		{
			Logger.logTrace("Query members of user group '" + groupName + "'.");
			
			final Collection<String> foundMembers = getAuthenticatedClient().listGroupMembers(this.groupBaseDn, groupName, true, sAMAccountNameOnly, maxNestedGroupsDeph, true, this.parent);
			Logger.logTrace("Found " + foundMembers + " as members of group '" + groupName + "'.");
			this.groupMembersCache.put(cacheKeyGroupMembers, foundMembers, TimeUnit.MINUTES.toMillis(5));
			
			return foundMembers;
		}
		catch (Exception e)
		{
			Logger.logException(e);
			throw new SecSignerException("SecSign ID LDAP query failed due to " + e);
		}
	}
	
	/**
	 * Searches all groups in which the given user is a member.
	 * 
	 * @param dn The DN of the user to search for.
	 * @return The list of found groups.
	 * @throws SecSignerException Thrown if LDAP query fails.
	 */
	public List<String> queryUserGroupMemberships(String dn) throws SecSignerException
	{
		try
		{
			final int maxNestedGroupsDeph = getNestedGroupsDepth();
			final boolean returnFullDn = true;
			
			Logger.logTrace("Query usergroups of user '" + dn + "'.");
			
			final List<String> foundGroups = getAuthenticatedClient().listUserGroupsOfUser(this.userBaseDn,
				this.groupBaseDn, dn, returnFullDn, maxNestedGroupsDeph, this.parent);
			Logger.logTrace("Found " + foundGroups + " the user '" + dn + "' is member.");
			
			return foundGroups;
		}
		catch (Exception e)
		{
			Logger.logException(e);
			throw new SecSignerException("SecSign ID LDAP query failed due to " + e);
		}
	}
	
	/**
	 * Finds the usergroups of the given user within the sub groups of the given group.
	 * 
	 * @param userAccountName Name of the group whose sub groups are considered.
	 * @param ldapUserDN The complete DN of the user.
	 * @return The names of the matching groups.
	 * @throws SecSignerException If find the user or group in LDAP failed.
	 * @throws ParseException
	 */
	public String[] getGroupsOfUser(String userAccountName, String ldapUserDN)
		throws SecSignerException, ParseException
	{
		final LdapClient ldapClient = getAuthenticatedClient();
		return intersectGroups(ldapClient, userAccountName, ldapUserDN);
	}
	
	/**
	 * Intersects the sub groups of the given group with the groups the given user is a member of.
	 * 
	 * @param ldapClient LDAP Client. The client need to be authenticated.
	 * @param groupNameOrUsername Name of the group whose sub groups are considered.
	 * @param ldapUserDN User who belongs to the resulting group.
	 * @return The names of the matching groups.
	 * @throws SecSignerException
	 * @throws ParseException
	 */
	private final String[] intersectGroups(LdapClient ldapClient, String groupNameOrUsername, String ldapUserDN)
		throws SecSignerException, ParseException
	{
		final List<String> listGroupMembersRtn = new ArrayList<>();
		try
		{
			// Only direct sub-groups are listed, without nesting, so a group reached only through
			// nesting is not found.
			final boolean sAMAccountNameOnly = true, joinNestedGroups = false;
			final int maxNestedGroupsDepth = 0;
			listGroupMembersRtn.addAll(ldapClient.listGroupMembers(groupBaseDn, groupNameOrUsername,
				sAMAccountNameOnly, joinNestedGroups, maxNestedGroupsDepth, false, this.parent));
		}
		catch (Exception e)
		{
			Logger.logException(e);
			throw new SecSignerException("SecSign ID LDAP query for sub groups of '" + groupNameOrUsername
				+ "' in base DN '" + groupBaseDn + "' at " + ldapClient + " failed due to " + e);
		}
		
		final List<String> listUserGroupsOfUserRtn;
		try
		{
			final boolean returnFullDn = false;
			final int maxNestedGroupsDepth = 0;
			listUserGroupsOfUserRtn = ldapClient.listUserGroupsOfUser(userBaseDn, groupBaseDn,
				ldapUserDN, returnFullDn, maxNestedGroupsDepth, this.parent);
		}
		catch (Exception e)
		{
			Logger.logException(e);
			throw new SecSignerException("SecSign ID LDAP query for groups in which the user '" + ldapUserDN
				+ "' is member in user base DN '" + userBaseDn + "' and group base DN '" + groupBaseDn
				+ "' at " + ldapClient + " failed due to " + e);
		}
		
		// The result holds the names present in both lists, without duplicates and in no
		// particular order, mapped to group names.
		final Set<String> rtnGroups = listGroupMembersRtn.stream()
			.distinct()
			.filter(listUserGroupsOfUserRtn::contains)
			.collect(Collectors.toSet());
		
		final List<String> ret = new ArrayList<>();
		for (String group : rtnGroups)
			ret.add(ldapClient.getUserGroupName(group));
		
		Logger.logInfo("The user '" + ldapUserDN + "' in user base DN '"
			+ userBaseDn + "' and group base DN '" + groupBaseDn
			+ "' is member of the groups: " + ret + ".");
		return ret.toArray(new String[0]);
	}
	
	/**
	 * Collects the members of the given object up to the given nesting depth.
	 * 
	 * @param groupName Name of the group.
	 * @param userDN DN of the user.
	 * @param maxNestedGroupsDepth The nested group depth.
	 * @return The collected names.
	 * @throws SecSignerException
	 * @throws ParseException
	 */
	public Collection<String> queryGroupsWithDepth(String groupName, String userDN,
		final int maxNestedGroupsDepth) throws SecSignerException, ParseException
	{
		final LdapClient ldapClient = getAuthenticatedClient();
		return ldapClient.collectMembersOfObject(groupName, userDN, this.parent, maxNestedGroupsDepth);
	}
	
	/**
	 * Finds the user entry having the given attribute value in the user base DN.
	 * 
	 * @param ldapClient LDAP Client
	 * @param attribute Attribute name.
	 * @param value The value of the attribute.
	 * @param sAttrName Name of the wished return attribute or {@code null}.
	 * @return The DN and the attributes of the found user.
	 * @throws SecSignerException
	 * @throws ParseException
	 */
	private final OAuthUserData findUserEntry(final LdapClient ldapClient, String attribute, String value, String sAttrName)
		throws SecSignerException, ParseException
	{
		final EqualityFilter[] filter = new EqualityFilter[1];
		filter[0] = new EqualityFilter(attribute, value);
		
		List<Filter> filters = null;
		List<SearchResultEntry> tests = null;
		try
		{
			filters = new ArrayList<>();
			filters.add(new EqualityFilter("objectClass", getUserObjectClass()));
			filters.add(filter[0]);
			// Size limit 2 is enough to tell "exactly one" from "several" matches. Arguments 3 and
			// 30 are passed on to the client unchanged.
			tests = ldapClient.searchWithFilters(userBaseDn,
				sAttrName != null ? new String[] { sAttrName} : null,
				2, 3, 30, filters);
		}
		catch (Exception e)
		{
			Logger.logException(e);
			throw new SecSignerException("SecSign ID LDAP query failed due to " + e);
		}
		
		if (tests == null || tests.isEmpty())
			throw new SecSignerException(32, "No LDAP users found with " + attribute + "='" + value + "' in base DN='" + userBaseDn + "' at the external LDAP server " + getServerUrl() + ".");
		if (tests.size() > 1)
		{
			// More than one match on the user name attribute is an error, because that name must
			// be unique. For any other attribute, the first match is used.
			if (attribute.equalsIgnoreCase(getUserNameAttribute()))
				throw new SecSignerException("Found " + tests.size() + " users with " + attribute + "='" + value + "' in base DN='" + userBaseDn + "' at the external LDAP server " + getServerUrl() + ".");
			Logger.logInfo("Found " + tests.size() + " entries with " + attribute + "='" + value + "' in base DN='" + userBaseDn + "' at the external LDAP server " + getServerUrl() + ". Will return the first.");
		}
		
		SearchResultEntry rtn = tests.get(0);
		String foundUser = rtn.getDn();
		Map<String, List<String>> attMap = new HashMap<>();
		// When several entries match, only the attributes of the first entry are used, so they
		// belong to the same entry as the subject DN.
		for (SearchResultEntry results : tests.subList(0, 1))
		{
			for (String attrName : results.getAttributeNames())
			{
				List<byte[]> values = results.getValues(attrName);
				List<String> list = new ArrayList<>();
				for (byte[] bs : values)
				{
					String encoded = ldapClient.decodeAttributeValue(attrName, bs, rtn.getDn());
					list.add(encoded);
				}
				attMap.put(attrName, list);
			}
		}
		return new OAuthUserData(foundUser, getUserNameAttribute(), null, attMap);
	}
	
	/**
	 * Creates a new connection to the LDAP server.
	 * 
	 * @throws SecSignerException Thrown in case the connection cannot be created.
	 */
	private final LdapClient createConnection() throws SecSignerException
	{
		// A null user base DN is refused before any network access. An empty base derived in the
		// constructor passes this check.
		if (null == this.userBaseDn)
			throw new SecSignerException(
				"Cannot look up user attributes at the external LDAP server " + getServerUrl()
					+ " for SecSign ID log-in, because no base DN was configured.");
		
		final Url url;
		try
		{
			url = new Url(this.serverUrl);
		}
		catch (Exception e)
		{
			Logger.logException(e);
			throw new SecSignerException("LDAP URL '" + this.serverUrl
				+ "' for SecSign ID log-in is not a valid URL");
		}
		
		Logger.logVerbose(
			"Opening a connection to the external LDAP server for SecSign ID log-in at " + url);
		
		// Attribute and object class name mappings from the directory meta data
		Map<String, String> ldapAttr = null;
		Map<String, String> objectClasses = null;
		// Without directory meta data, both maps stay null and the client uses its built-in
		// attribute and class names.
		if (this.ldapDir != null)
		{
			ldapAttr = new HashMap<>();
			if (!StringUtil.isNullOrEmpty(this.ldapDir.getAttributeEmail()))
				ldapAttr.put("mail", this.ldapDir.getAttributeEmail());
			if (!StringUtil.isNullOrEmpty(this.ldapDir.getAttributeFirstName()))
				ldapAttr.put("givenName", this.ldapDir.getAttributeFirstName());
			if (!StringUtil.isNullOrEmpty(this.ldapDir.getAttributeLastName()))
				ldapAttr.put("sn", this.ldapDir.getAttributeLastName());
			if (!StringUtil.isNullOrEmpty(this.ldapDir.getAttrAccountName()))
				ldapAttr.put("sAMAccountName", this.ldapDir.getAttrAccountName());
			if (!StringUtil.isNullOrEmpty(this.ldapDir.getAttrGroupName()))
				ldapAttr.put("userGroupCN", this.ldapDir.getAttrGroupName());
			if (!StringUtil.isNullOrEmpty(this.ldapDir.getAttrUserMemberOf()))
				ldapAttr.put("memberOf", this.ldapDir.getAttrUserMemberOf());
			if (!StringUtil.isNullOrEmpty(this.ldapDir.getAttrGroupMember()))
				ldapAttr.put("member", this.ldapDir.getAttrGroupMember());
			if (!StringUtil.isNullOrEmpty(this.ldapDir.getAttrOuDescription()))
				ldapAttr.put("ou", this.ldapDir.getAttrOuDescription());
			
			objectClasses = new HashMap<>();
			if (!StringUtil.isNullOrEmpty(this.ldapDir.getObjectClassUser()))
				objectClasses.put("user", this.ldapDir.getObjectClassUser());
			if (!StringUtil.isNullOrEmpty(this.ldapDir.getObjectClassPerson()))
				objectClasses.put("person", this.ldapDir.getObjectClassPerson());
			if (!StringUtil.isNullOrEmpty(this.ldapDir.getObjectClassGroup()))
				objectClasses.put("group", this.ldapDir.getObjectClassGroup());
			// The OU name setting is stored under the object class key "organizationalUnit".
			if (!StringUtil.isNullOrEmpty(this.ldapDir.getAttrOuName()))
				objectClasses.put("organizationalUnit", this.ldapDir.getAttrOuName());
		}
		
		final LdapClient client;
		try
		{
			client = new LdapClient(url, connectionFlag, RequestContext.getInstance(), ldapAttr, objectClasses);
		}
		catch (Exception e)
		{
			Logger.logException(e);
			throw new SecSignerException(
				"Connection to the external LDAP server " + getServerUrl() + " for SecSign ID log-in at "
					+ url + " failed: " + e.getMessage());
		}
		return client;
	}
	
	/**
	 * Retrieves a connection from a local thread cache or lazy creates a new connection in case no connection was already created in the current thread.
	 * 
	 * @return Returns the cached Ldap connection, else it creates one using the admin account.
	 * @throws SecSignerException
	 */
	private synchronized final LdapClient getAuthenticatedClient() throws SecSignerException
	{
		// Clients are keyed per thread and per connector, so two threads never share one
		// LdapClient, and a thread that already holds a connected client reuses it instead of
		// binding again.
		LdapClient ldapClient = getThreadClient();
		
		// A cached client that is no longer connected is replaced by a fresh, re-bound one under
		// the same key, which overwrites the stale entry.
		if (ldapClient == null || !ldapClient.isConnected())
		{
			Logger.logTrace(
				"LDAP server admin login using the account " + this.adminUser + " at LDAP server " + getServerUrl() + ".");
			ldapClient = createConnection();
			// Binding as the admin account must succeed before the client is cached, so a failed
			// bind throws here and leaves no half-authenticated client in the per-thread map for
			// later calls to reuse.
			ldapClient.modifyAttribute(this.adminUser, this.adminPassword);
			
			ldapClient = storeThreadClient(ldapClient);
		}
		else
		{
			Logger.logTrace("Use LDAP client to LDAP server " + getServerUrl() + " from local thread cache.");
			ldapClient.touch();
		}
		
		return ldapClient;
	}
	
	/**
	 * Closes an open connection to an external LDAP server in the current thread.
	 */
	public synchronized void closeConnection()
	{
		final LdapClient conn = removeThreadClient();
		// Only the client of the current thread is removed; the clients of other threads stay
		// open.
		if (conn != null && conn.isConnected())
			conn.disconnect();
	}
	
	/** @return The previously created LDAP client in the current thread or {@code null} if non existent. */
	private final LdapClient getThreadClient()
	{
		return LdapConnector.connectionsByThread.get().get(getThreadKey());
	}
	
	/**
	 * Stores the given LDAP client for the current thread.
	 * 
	 * @param conn The LDAP client for the current thread.
	 * @return Reference to the input Ldap connection.
	 */
	private final LdapClient storeThreadClient(LdapClient conn)
	{
		LdapConnector.connectionsByThread.get().put(getThreadKey(), conn);
		return conn;
	}
	
	/** @return The previously client or {@code null} in case the current thread did not create this client. */
	private final LdapClient removeThreadClient()
	{
		final Map<String, LdapClient> map = LdapConnector.connectionsByThread.get();
		// get and remove are split so the removed client can be returned; the map belongs to this
		// thread alone.
		final LdapClient previous = map.get(getThreadKey());
		map.remove(getThreadKey());
		return previous;
	}
	
	/** @return The key of this connector, taken from {@link #toString()}. */
	private final String getThreadKey()
	{
		// The key is computed once from toString(), which combines the server URL, the directory
		// name and the directory ID; connectors that agree on these three values share one cached
		// client per thread.
		if (this.threadKey == null)
			this.threadKey = this.toString();
		return this.threadKey;
	}
	
	/** @return The user input URL to LDAP server. */
	public String getServerUrl()
	{
		return this.serverUrl;
	}
	
	/** @return The name of the LDAP server or {@code null}. */
	public String getServerName()
	{
		String name = null;
		if (this.ldapDir != null)
			name = this.ldapDir.getName();
		return name;
	}
	
	/** @return The name of the attribute having the LDAP user name. */
	public String getUserNameAttribute()
	{
		String name;
		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(this.ldapDir.getAttrAccountName()))
			name = this.ldapDir.getAttrAccountName();
		else
			name = "sAMAccountName";
		return name;
	}
	
	/** @return The name of the attribute having the LDAP usergroup common name. */
	public String getGroupNameAttribute()
	{
		String name;
		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(this.ldapDir.getAttrGroupName()))
			name = this.ldapDir.getAttrGroupName();
		else
			name = "cn";
		return name;
	}
	
	/** @return The object class of an LDAP user. */
	public String getUserObjectClass()
	{
		String name;
		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(this.ldapDir.getObjectClassUser()))
			name = this.ldapDir.getObjectClassUser();
		else
			name = "user";
		return name;
	}
	
	/** @return The attribute name of an LDAP user e-mail. */
	public String getMailAttribute()
	{
		String name;
		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(this.ldapDir.getAttributeEmail()))
			name = this.ldapDir.getAttributeEmail();
		else
			name = "mail";
		return name;
	}
	
	/** @return The attribute name of an LDAP user given name, e.g. first name. */
	public String getGivenNameAttribute()
	{
		String name;
		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(this.ldapDir.getAttributeFirstName()))
			name = this.ldapDir.getAttributeFirstName();
		else
			name = "givenName";
		return name;
	}
	
	/** @return The attribute name of an LDAP user sur name, e.g. last name. */
	public String getSurnameAttribute()
	{
		String name;
		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(this.ldapDir.getAttributeLastName()))
			name = this.ldapDir.getAttributeLastName();
		else
			name = "sn";
		return name;
	}
	
	/** @return The attribute name of an LDAP user country. */
	public String getCountryAttribute()
	{
		String name;
		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(this.ldapDir.getAttrCountry()))
			name = this.ldapDir.getAttrCountry();
		else
			name = "c";
		return name;
	}
	
	/** @return The attribute name of an LDAP user state. */
	public String getStateAttribute()
	{
		String name;
		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(this.ldapDir.getAttrState()))
			name = this.ldapDir.getAttrState();
		else
			name = "st";
		return name;
	}
	
	/** @return The attribute name of an LDAP user's postal/zip code. */
	public String getPostalCodeAttribute()
	{
		String name;
		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(this.ldapDir.getAttrZipCode()))
			name = this.ldapDir.getAttrZipCode();
		else
			name = "postalCode";
		return name;
	}
	
	/** @return The attribute name of an LDAP user's locality name a.k.a. town, village or city. */
	public String getCityAttribute()
	{
		String name;
		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(this.ldapDir.getAttrCity()))
			name = this.ldapDir.getAttrCity();
		else
			name = "l";
		return name;
	}
	
	/** @return The attribute name of an LDAP user's c/o or {@code null}. */
	public String getCareOfAttribute()
	{
		String name;
		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(this.ldapDir.getAttrCo()))
			name = this.ldapDir.getAttrCo();
		else
			name = null;
		return name;
	}
	
	/** @return The attribute name of an LDAP user address 1. */
	public String getStreetAddressAttribute()
	{
		String name;
		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(this.ldapDir.getAttrAddress1()))
			name = this.ldapDir.getAttrAddress1();
		else
			name = "streetAddress";
		return name;
	}
	
	/** @return The attribute name of an LDAP user company. */
	public String getCompanyAttribute()
	{
		String name;
		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(this.ldapDir.getAttrCompanyName()))
			name = this.ldapDir.getAttrCompanyName();
		else
			name = "company";
		return name;
	}
	
	/** @return The attribute name of an LDAP user department. */
	public String getDepartmentAttribute()
	{
		String name;
		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(this.ldapDir.getAttrDepartment()))
			name = this.ldapDir.getAttrDepartment();
		else
			name = "department";
		return name;
	}
	
	/** @return The attribute name of an LDAP user's landline phone number. */
	public String getPhoneAttribute()
	{
		String name;
		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(this.ldapDir.getAttrLandlineNr()))
			name = this.ldapDir.getAttrLandlineNr();
		else
			name = "telephoneNumber";
		return name;
	}
	
	/** @return The attribute name of an LDAP user's mobile/cellphone number. */
	public String getMobileAttribute()
	{
		String name;
		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(this.ldapDir.getAttrMobilphoneNr()))
			name = this.ldapDir.getAttrMobilphoneNr();
		else
			name = "mobile";
		return name;
	}
	
	/** @return The attribute name of an LDAP user's nationality. */
	public String getNationalityAttribute()
	{
		String name;
		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(this.ldapDir.getAttrNationality()))
			name = this.ldapDir.getAttrNationality();
		else
			name = null;
		return name;
	}
	
	/** @return The attribute name of an LDAP user's birth countries. */
	public String getBirthCountryAttribute()
	{
		String name;
		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(this.ldapDir.getAttrBirthcountry()))
			name = this.ldapDir.getAttrBirthcountry();
		else
			name = null;
		return name;
	}
	
	/** @return The attribute name of an LDAP user's birth location. */
	public String getBirthPlaceAttribute()
	{
		String name;
		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(this.ldapDir.getAttrBirthplace()))
			name = this.ldapDir.getAttrBirthplace();
		else
			name = "birthLocation";
		return name;
	}
	
	/** @return The attribute name of an LDAP user's middle name. */
	public String getMiddleNameAttribute()
	{
		String name;
		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(this.ldapDir.getAttrMiddlename()))
			name = this.ldapDir.getAttrMiddlename();
		else
			name = null;
		return name;
	}
	
	/** @return The attribute name of an LDAP user's preferred language. */
	public String getLanguageAttribute()
	{
		String name;
		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(this.ldapDir.getAttrLanguage()))
			name = this.ldapDir.getAttrLanguage();
		else
			name = "preferredLanguage";
		return name;
	}
	
	/** @return The attribute name of an LDAP user's title, e.g. Dr. */
	public String getTitleAttribute()
	{
		String name;
		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(this.ldapDir.getAttrTitle()))
			name = this.ldapDir.getAttrTitle();
		else
			name = "title";
		return name;
	}
	
	/** @return The attribute name of an LDAP user's user principal name. */
	public String getUserPrincipalNameAttribute()
	{
		String name;
		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(this.ldapDir.getAttrUpn()))
			name = this.ldapDir.getAttrUpn();
		else
			name = "userPrincipalName";
		return name;
	}
	
	/**
	 * Get the attribute name from where to get the AD object guid from.
	 * 
	 * @return The AD object guid attribute name or default "objectGUID".
	 */
	public String getObjectGuidAttribute()
	{
		String name;
		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(this.ldapDir.getAttrAdGuid()))
			name = this.ldapDir.getAttrAdGuid();
		else
			name = "objectGUID";
		return name;
	}
	
	/**
	 * Get the attribute name from where to get the AD object SID from.
	 * 
	 * @return The AD object SID attribute name or default "objectSid".
	 */
	public String getObjectSidAttribute()
	{
		String result;
		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(ldapDir.getAttrAdSid()))
			result = ldapDir.getAttrAdSid();
		else
			result = "objectSid";
		return result;
	}
	
	/** @return True if groups only contain the account name. False if Groups containt DN. */
	private final boolean isSamAccountNameOnly()
	{
		boolean isSamAccountNameOnly;
		// A null resolve-name setting counts as false, meaning group members are compared as DNs.
		if (this.ldapDir != null && this.ldapDir.getResolveName() != null)
			isSamAccountNameOnly = this.ldapDir.getResolveName();
		else
			isSamAccountNameOnly = false;
		return isSamAccountNameOnly;
	}
	
	/** @return Depth of nested group lookup. 0 for no lookup or depth of lookup if present. */
	private final int getNestedGroupsDepth()
	{
		int nestedGroupsDepth;
		// Without a configured depth, 0 is used, which means nested groups are not looked up.
		if (this.ldapDir != null && this.ldapDir.getNestedGroupsDepth() != null)
			nestedGroupsDepth = this.ldapDir.getNestedGroupsDepth().intValue();
		else
			nestedGroupsDepth = 0;
		return nestedGroupsDepth;
	}
	
	/** @return The use case type 3 values of the LDAP meta data or {@code null}. */
	public String[] getUserSearchAttributes()
	{
		if (this.ldapDir == null)
			return null;
		return this.ldapDir.getUseCaseType3Values();
	}
	
	/** @return The use case type 10 values of the LDAP meta data or {@code null}. */
	public String[] getGroupSearchAttributes()
	{
		if (this.ldapDir == null)
			return null;
		return this.ldapDir.getUseCaseType10Values();
	}
	
	/** @return The use case type 5 values of the LDAP meta data or {@code null}. */
	public String[] getOuSearchAttributes()
	{
		if (this.ldapDir == null)
			return null;
		return this.ldapDir.getUseCaseType5Values();
	}
	
	/** @return The use case type 6 values of the LDAP meta data or {@code null}. */
	public String[] getNestedGroupAttributes()
	{
		if (this.ldapDir == null)
			return null;
		return this.ldapDir.getUseCaseType6Values();
	}
	
	/** @return The unique numeric ID of the external LDAP directory or {@code null} if {@link #ldapDir} is {@code null}. */
	public Long getExtLdapDirId()
	{
		if (this.ldapDir == null)
			return null;
		return this.ldapDir.getId();
	}
	
	/** @return The LDAP meta data (i.e. attribute mappings) used together with this LDAP URL. */
	public ExtLdapDir getLdapDir()
	{
		return this.ldapDir;
	}
	
	@Override
	public String toString()
	{
		return "SecSignLdapConnector [getLDAPServerUrl()=" + getServerUrl() + ", getLDAPServerName()=" + getServerName() + ", getExtLdapDirId()=" + getExtLdapDirId() + "]";
	}
	
	@Override
	public int hashCode()
	{
		// The cache uses -1 as its "not yet computed" marker. A key whose hashCode is negative
		// never gets stored, so it is recomputed from the cached thread key on every call, which
		// returns the same value each time.
		if (this.cachedHashCode < 0)
			this.cachedHashCode = getThreadKey().hashCode();
		return this.cachedHashCode;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// Two connectors count as equal when their thread-key hash codes match, so equality
		// follows the URL, name and directory ID in toString() and not object identity.
		if (obj instanceof LdapConnector)
			return obj.hashCode() == this.hashCode();
		return false;
	}
	
}
