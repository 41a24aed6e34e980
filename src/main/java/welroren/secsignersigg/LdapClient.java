package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * This class wraps an LDAP connection.
 * A simple connection to the LDAP server is established and users can be looked up via
 * LDAP SEARCH messages.
 * 
 */
public class LdapClient
{
	/**
	 * These are the attributes that are fetched if the defaultNamingContext is returned to the client.
	 */
	private static final String[] rootDseAttributes = {"subschemaSubentry", "namingContexts", "supportedExtension", 
			"supportedFeatures", "supportedControl", "supportedSASLMechanisms", "supportedLDAPVersion", "altServer",
			"defaultNamingContext", "vendorName", "vendorVersion", "ibmdirectoryversion"};

	/**
	 * The ID of the last LDAP message sent. It is incremented before each message.
	 */
	private int messageId;

	/**
	 * URL of the connected server
	 */
	private Url url;

	/**
	 * Socket that connects to the LDAP server
	 */
	private Socket socket;

	/**
	 * The time stamp of the last activity of this LDAP client.
	 */
	private Date lastActivity;

	private InputStream inputStream;

	private OutputStream outputStream;
	
	/**
	 * The attribute names used for OpenLdap or Active Directory
	 */
	private Map<String, String> attributeNames;
	
	/**
	 * The objectClass names used for OpenLdap or Active Directory
	 */
	private Map<String, String> objectClassNames;
	
	/**
	 * True if GUIDs and SIDs have to be decoded back to textual representation.
	 */
	private boolean decodeBinaryAttributes;

	/**
	 * Create a new connection to an LDAP server using the default attribute and objectClass names.
	 * @param url the url of the LDAP server
	 * @param decodeBinary True if GUIDs and SIDs have to be decoded back to textual representation.
	 * @param tlsProvider holds the parameters for client TLS sessions
	 * @throws IOException
	 */
	public LdapClient(Url url, boolean decodeBinary, TlsSessionCacheHolder tlsProvider) throws IOException
	{
		this(url, decodeBinary, tlsProvider, null, null);
	}

	/**
	 * Create a new connection to an LDAP server. For LDAPS URLs a TLS connection is established.
	 * @param url the url of the LDAP server
	 * @param decodeBinary True if GUIDs and SIDs have to be decoded back to textual representation.
	 * @param tlsProvider holds the parameters for client TLS sessions
	 * @param attributeNameOverrides attribute names replacing the default ones, may be null
	 * @param objectClassNameOverrides objectClass names replacing the default ones, may be null
	 * @throws IOException
	 */
	public LdapClient(Url url, boolean decodeBinary, TlsSessionCacheHolder tlsProvider, 
			Map<String, String> attributeNameOverrides, Map<String, String> objectClassNameOverrides) throws IOException
	{
		Objects.requireNonNull(url, "Cannot initiate an LDAP client since the URL is null.");
		this.url = url;

		// The scheme is compared case-insensitively. Any scheme other than ldap or ldaps is
		// rejected before a socket is opened.
		boolean isLdaps = url.getScheme().equalsIgnoreCase("ldaps");
		if (!isLdaps && !url.getScheme().equalsIgnoreCase("ldap"))
		{
			throw new IOException("Unknown protocol '" + url.getScheme() + "' in LDAP URL '" + url + "'.");
		}
		try
		{
			if (isLdaps)
			{
				// A TLS provider is required only for ldaps. Plain ldap ignores it and may pass
				// null.
				Objects.requireNonNull(tlsProvider, 
						"Cannot initiate an LDAPS client since the TLS client context provider is null.");
				socket = new TlsSocket(tlsProvider.getSessionCache(),
						tlsProvider.getMinVersion(), tlsProvider.getMaxVersion(), url.getHost(), url.getPort(), 
						false, url.getHost());
			}
			else // plain LDAP
			{
				socket = ProxySocket.openConnection(url.getHost(), url.getPort(), true, 20000);
			}
		}
		catch (Exception e)
		{
			Logger.logException(e);
			// The cause is logged in full, and only its message is kept in the IOException.
			throw new IOException("Connection to LDAP server " + url.getHost()
			+ ":" + url.getPort() + " failed: " + e.getMessage());
		}
		this.inputStream = socket.getInputStream();
		this.outputStream = socket.getOutputStream();
		this.lastActivity = new Date();
		this.decodeBinaryAttributes = decodeBinary;
		
		// Defaults map each key to itself, except "userGroupCN", which maps to "cn". An override
		// with a null or empty value keeps the default. Override keys without a default, such as
		// "mail", are added and enable optional filters.
		this.attributeNames = new HashMap<String, String>();
		attributeNames.put("memberOf", "memberOf");
		attributeNames.put("member", "member");
		attributeNames.put("userGroupCN", "cn");
		attributeNames.put("ou", "ou");
		attributeNames.put("sAMAccountName", "sAMAccountName");
		attributeNames.put("distinguishedName", "distinguishedName");
		attributeNames.put("objectSid", "objectSid");
		if (null != attributeNameOverrides) {
			attributeNameOverrides.forEach((k, v) -> {
				if (!StringUtil.isNullOrEmpty(v)) {
					attributeNames.put(k, v);
				}
			});
		}
		
		this.objectClassNames = new HashMap<String, String>();
		objectClassNames.put("group", "group");
		objectClassNames.put("user", "user");
		objectClassNames.put("person", "person");
		objectClassNames.put("computer", "computer");
		objectClassNames.put("organizationalUnit", "organizationalUnit");
		if (null != objectClassNameOverrides) {
			objectClassNameOverrides.forEach((k, v) -> {
				if (!StringUtil.isNullOrEmpty(v)) {
					objectClassNames.put(k, v);
				}
			});
		}
	}
	
	/**
	 * Get the defaultNamingContext which defines the baseDN for the LDAP.
	 * @return the defaultNamingContext
	 * @throws SecSignerException
	 */
	public String getDefaultNamingContext ()
			throws SecSignerException
	{
		final String defaultNamingContext = "defaultNamingContext";
		
		// Search the attributes of the root entry
		List<SearchResultEntry> results = search ("" /*zeroDN*/, rootDseAttributes, 
				0 /*Scope: base object*/, 0 /*DerefPolicy: never deref aliases*/, 0 /*sizeLimit: use server's limit*/);
		
		String dnc = null;
		// Log the values of all returned attributes
		for (SearchResultEntry entry : results)
		{
			for (String attributeName : entry.getAttributeNames())
			{
				String attributeValue = entry.getValueAsString(attributeName);
				
				Logger.logTrace("LDAP server attribute '" + attributeName +"' = '" + attributeValue + "'.");
				if (defaultNamingContext.equals(attributeName))
				{
					dnc = attributeValue;
					Logger.logInfo("This LDAP server is responsible for the domain '" + dnc + "'.");  
				}
			}
		}
		return dnc;
	}
	
	/** 
	 * Get number of all users of the LDAP in the tree beginning with userBaseDn
	 * @param userBaseDn start of the user search
	 * @param personOnly exclude objectClass computer
	 * @param activeOnly exclude users set as inactive
	 */
	public synchronized long countUsers(String userBaseDn, boolean personOnly, boolean activeOnly)
			throws SecSignerException, ParseException
	{
		Logger.logInfo("Get number of users from LDAP with base DN '" + userBaseDn 
				+ "'. (personOnly=" + personOnly
				+ ", activeOnly=" + activeOnly
				+ ")");
		List<Filter> filter = new ArrayList<>();
		filter.add(new EqualityFilter("objectClass", this.objectClassNames.get("user")));
		if (personOnly)
		{
			filter.add(new EqualityFilter("objectClass", this.objectClassNames.get("person")));
		}
		if (activeOnly)
		{
			filter.add(new NotFilter(new EqualityFilter("userAccountControl:1.2.840.113556.1.4.803:",
					"2")));
		}
		// Counts through a types-only search.
		return countEntries(userBaseDn, 2, 0, 0, filter);
	}

	/**
	 * List all users of the LDAP in the tree beginning with userBaseDn 
	 * whose user account name (sAMAccountName) or, if requested, name or mail matches the searched value.
	 * @param userBaseDn start of the user search
	 * @param searchValue the value searched.
	 * @param includeNameFields True if also the first name, surname and mail have to be searched
	 * @param exactMatch True if the values have to be equal, false if they only have to contain searchValue
	 * @return the attributes of all users found
	 */
	public synchronized List<Map<String, List<byte[]>>> searchUsers(String userBaseDn, String searchValue, boolean includeNameFields, boolean exactMatch) 
			throws SecSignerException, ParseException
	{
		return searchUserEntries(userBaseDn, null/*groupBaseDn*/, null/*unitBaseDn*/, null, searchValue, includeNameFields, exactMatch);
	}
	
	public synchronized List<Map<String, List<byte[]>>> searchUsersInUnitOrGroup(String userBaseDn, String groupBaseDn, String searchValue, String userGroup, boolean includeNameFields, boolean exactMatch ) 
			throws SecSignerException, ParseException
	{
		return searchUserEntries(userBaseDn, groupBaseDn, null, userGroup, searchValue, includeNameFields, exactMatch);
	}
	/**
	 * List all users of the LDAP in the tree beginning with userBaseDn 
	 * whose user account name (sAMAccountName) or, if requested, name or mail contains the searched value.
	 * @param userBaseDn start of the user search
	 * @param searchValue the value searched.
	 * @param includeNameFields True if also the first name, surname and mail have to be searched
	 * @return the attributes of all users found
	 */
	public synchronized List<Map<String, List<byte[]>>> searchUsersByName(String userBaseDn, String searchValue, boolean includeNameFields) 
			throws SecSignerException, ParseException
	{
		return searchUsers (userBaseDn, searchValue, includeNameFields, false);
	}

	
	public synchronized List<Map<String, List<byte[]>>> listUsers(String userBaseDn) 
			throws SecSignerException, ParseException
	{
		return searchUserEntriesDefault (userBaseDn, null/*groupBaseDn*/, null/*unitBaseDn*/, null/*groupName*/, null/*valueSearch*/, false/*includeNameFields*/);
	}
	
	public synchronized List<Map<String, List<byte[]>>> listUsersInUnit(String userBaseDn, String groupBaseDn, String unitBaseDn, String userGroup) 
			throws SecSignerException, ParseException
	{
		return searchUserEntriesDefault (userBaseDn, groupBaseDn, unitBaseDn, userGroup, null/*valueSearch*/, false/*includeNameFields*/);
	}
	

	private final synchronized List<Map<String, List<byte[]>>> searchUserEntries(String userBaseDn, String groupBaseDn, String unitBaseDn,
			String userGroup, String valueSearch, boolean includeNameFields, boolean exactMatch) 
			throws SecSignerException, ParseException
	{
		List<Filter> filter = new ArrayList<>();
		filter.add(new EqualityFilter("objectClass", this.objectClassNames.get("person")));
		// A unit given by name is resolved to its DN under groupBaseDn. The DN then replaces
		// userBaseDn as the search base. A unit that is not found is used unchanged.
		if (null != unitBaseDn)
		{
			// if an "ou" is configured the user base dn is the "ou" itself
			if (!unitBaseDn.toLowerCase().endsWith(groupBaseDn.toLowerCase()))
			{
				final SearchResultEntry unitEntry = findOrganizationalUnit(groupBaseDn, unitBaseDn);
				if (unitEntry != null)
				{
					unitBaseDn = unitEntry.getValueAsString("distinguishedName");
				}
			}
			Logger.logTrace("Use organizational unit '" + unitBaseDn + " as user base DN. (former userBaseDN was '" 
						+ userBaseDn + "')");
			userBaseDn = unitBaseDn;
		}
		if (userGroup != null)
		{
			// A userGroup ending in groupBaseDn is taken as a DN already. Any other value is
			// looked up as a CN, and an unknown group returns an empty list instead of all users.
			if (!userGroup.toLowerCase().endsWith(groupBaseDn.toLowerCase()))
			{
				// No group DN but group name specified. Look up the group's DN.
				SearchResultEntry groupEntry = findGroupEntry(groupBaseDn, userGroup);
				if (groupEntry == null)
				{
					Logger.logError("userGroup " + userGroup + " not found in Group Base DN " + groupBaseDn);
					// no users are returned if the group is not found
					return new LinkedList<Map<String, List<byte[]>>>();
				}
				else
				{
					userGroup = groupEntry.getValueAsString("distinguishedName");
				}
			}
			filter.add(new EqualityFilter(this.attributeNames.get("memberOf"), userGroup));
		}
		// A null or empty search value adds no filter, so all persons below the base are returned.
		if (StringUtil.isNullOrEmpty(valueSearch) == false)
		{
			// List of filter as we might want to filter by more than one fields
			List<Filter> localFilters = new ArrayList<>();
			if (exactMatch)
			{
				localFilters.add(new EqualityFilter(this.attributeNames.get("sAMAccountName"), valueSearch));
				if (includeNameFields)
				{
					// match the value as a full name split into first name and surname
					AndFilter andFilter = buildNameFilter(valueSearch);
					// the filter is null if the value cannot be split
					if (null != andFilter)
					{
						localFilters.add(andFilter);
					}
					
					// also match the mail attribute if it is mapped
					if (this.attributeNames.get("mail") != null)
					{
						localFilters.add(new EqualityFilter(this.attributeNames.get("mail"), valueSearch));
					}
				}
			}
			else
			{
				// In substring mode the first name, surname and mail use fixed attribute names, so
				// overrides for these keys do not apply here.
				localFilters.add(new SubstringFilter(this.attributeNames.get("sAMAccountName"), valueSearch));
				if (includeNameFields)
				{
					// the first name, surname and mail attribute names are not mapped here
					localFilters.add(new SubstringFilter("givenName", valueSearch));
					localFilters.add(new SubstringFilter("sn", valueSearch));
					localFilters.add(new SubstringFilter("mail", valueSearch));
				}
			}
			
			if (localFilters.size() > 1)
			{
				AndFilter orFilter = new AndFilter();
				for (Filter f : localFilters)
				{
					orFilter.addFilter(f);
				}
				filter.add(orFilter);
			}
			else
			{
				filter.add(localFilters.get(0));
			}
		}
		String [] attributes = null;
		int scope = 2;
		int derefPolicy = 0;
		int timeLimit = 30;
		boolean typesOnly = false; 
		List<SearchResultEntry> ldapResults = this.searchEntries (userBaseDn, attributes, 
				scope, derefPolicy, timeLimit, typesOnly, filter);
		List<Map<String, List<byte[]>>> userResults = new LinkedList<Map<String, List<byte[]>>>();
		// Each entry becomes a map from attribute name to raw values. Binary values are not
		// decoded here.
		for (SearchResultEntry entry : ldapResults)
		{
			HashMap<String, List<byte[]>>	user = new HashMap<String, List<byte []>>();
			for (String key : entry.getAttributeNames())
			{
				user.put(key, entry.getValues(key));
			}
			userResults.add(user);
		}
		return userResults;
	}
	
	private final AndFilter buildNameFilter (String valueSearch)
			throws ParseException
	{
		/** For each split of the value at a space, the part before is matched against the
		 * first name and the part after against the surname.
		 */
		AndFilter andFilter = null;
		// Splits the value at single spaces. For every split point, the words before it are
		// matched as the first name and the words after it as the surname. For example, "Ann Lee
		// Roe" gives the pairs ("Ann", "Lee Roe") and ("Ann Lee", "Roe"). A value without a space
		// yields null.
		String [] nameTokens = valueSearch.split(" ");
		if (nameTokens.length > 1)
		{
			andFilter	 = new AndFilter();
			for (int i = 1; i < nameTokens.length; i ++)
			{
				OrFilter orFilter = new OrFilter();
				String firstName = "";
				String surName = "";
				for (int j = 0; j < nameTokens.length; j ++)
				{
					if (j < i)
					{
						firstName += " " + nameTokens[j];
					}
					else
					{
						surName += " " + nameTokens[j];
					}
				}
				firstName = firstName.trim();
				surName = surName.trim();
				orFilter.addFilter(new EqualityFilter(this.attributeNames.get("givenName"), firstName));
				orFilter.addFilter(new EqualityFilter(this.attributeNames.get("sn"), surName));
				andFilter.addFilter(orFilter);
			}
		}	
		return andFilter;			
	}
	
	private final synchronized List<Map<String, List<byte[]>>> searchUserEntriesDefault(String userBaseDn, String groupBaseDn, String unitBaseDn,
			String userGroup, String valueSearch, boolean includeNameFields) 
			throws SecSignerException, ParseException
	{
		return searchUserEntries (userBaseDn, groupBaseDn, unitBaseDn, userGroup, valueSearch, includeNameFields, false);
	}

	private final SearchResultEntry findOrganizationalUnit(String groupBaseDn, String unit)
			throws SecSignerException, ParseException
	{
		Logger.logInfo("Get organizational unit '" + unit
				+ "' from LDAP with base DN '" + groupBaseDn + "'.");
		List<Filter> filter = new ArrayList<>();
		filter.add(new EqualityFilter("objectClass", this.objectClassNames.get("organizationalUnit")));
		filter.add(new EqualityFilter(this.attributeNames.get("ou"), unit));
		String [] attributes = new String [] {"*"};
		int scope = 2;
		int derefPolicy = 1;
		int timeLimit = 30;
		boolean typesOnly = false; 
		List<SearchResultEntry> ldapResults = this.searchEntries (groupBaseDn, attributes, 
				scope, derefPolicy, timeLimit, typesOnly, filter);
		if (ldapResults == null || ldapResults.isEmpty())
		{
			return null;
		}
		return ldapResults.get(0);
	}

	public synchronized List<String> listOrganizationalUnits(String groupBaseDn)
			throws SecSignerException, ParseException
	{
		Logger.logInfo("Get organizational units from LDAP with base DN '" + groupBaseDn + "'.");
		// Units without an ou value are skipped. The names are returned sorted and read-only.
		List<Filter> filter = Collections.singletonList((Filter) new EqualityFilter("objectClass", this.objectClassNames.get("organizationalUnit")));
		String [] attributes = new String [] {"*"};
		int scope = 2;
		int derefPolicy = 0;
		int timeLimit = 30;
		boolean typesOnly = false; 
		List<SearchResultEntry> ldapResults = this.searchEntries (groupBaseDn, attributes, 
				scope, derefPolicy, timeLimit, typesOnly, filter);
		List<String> results = new ArrayList<String>();
		for (SearchResultEntry result : ldapResults)
		{
			List<byte[]> values = result.getValues(this.attributeNames.get("ou"));
			if (values != null && !values.isEmpty()) {
				String ou = new String(values.get(0), StandardCharsets.UTF_8);
				results.add(ou);
			}
		}
		Collections.sort(results);
		return Collections.unmodifiableList(results);
	}
	
	/**
	 * List all usergroups of the LDAP.
	 * @param groupBaseDn the base DN to list all usergroups.
	 * @param excludeBuiltin True if builtin and builtinDomain have to be excluded.
	 * @return all usergroups within groupBaseDn.
	 */
	public synchronized List<Map<String, List<byte[]>>> listGroups(String groupBaseDn, boolean excludeBuiltin) 
			throws SecSignerException, ParseException
	{
		return listGroupEntries (groupBaseDn, excludeBuiltin, (Filter)null /*nameFilterCn*/);
	}
	
	/**
	 * This method searches the group base DN  for any user group with an exact match to the group name
	 * irrespective of whether openldap or Active Directory is used.
	 * The result of this method is a list of map of attributes where the keys are attribute names
	 * returned for a group and values are list of bytes corresponding to the attribute name
	 * @param groupBaseDn
	 * @param excludeBuiltIn
	 * @param groupName
	 * @return a list of map of attributes
	 * @throws SecSignerException
	 * @throws ParseException
	 */
	public synchronized List<Map<String, List<byte[]>>> listGroupEntriesByName(String groupBaseDn, boolean excludeBuiltIn , String groupName)
			throws SecSignerException, ParseException
	{
		return listGroupEntries (groupBaseDn, excludeBuiltIn, new EqualityFilter(this.attributeNames.get("userGroupCN"), groupName));
	}
	
	/**
	 * This method searches the group base DN for any user group having the "group name" as a substring
	 * irrespective of whether openldap or Active Directory is used.
	 * The result of this method is a list of map of attributes where the keys are attribute names
	 * returned for a group and values are list of bytes corresponding to the attribute name for each
	 * of the attributes
	 * @param groupBaseDn
	 * @param excludeBuiltIn
	 * @param groupNameSubstring
	 * @return a list of map of attributes
	 * @throws SecSignerException
	 * @throws ParseException
	 */
	public synchronized List<Map<String, List<byte[]>>> listGroupEntriesByCn(String groupBaseDn, boolean excludeBuiltIn , String groupNameSubstring)
			throws SecSignerException, ParseException
	{
		return listGroupEntries (groupBaseDn, excludeBuiltIn, new SubstringFilter(this.attributeNames.get("userGroupCN"), groupNameSubstring));
	}

	public synchronized List<Map<String, List<byte[]>>> listUnitsByName(String groupBaseDn, String unitSubstring)
			throws SecSignerException, ParseException
	{
		return listUnitEntries (groupBaseDn, new SubstringFilter(this.attributeNames.get("ou"), escapeDnComponent (unitSubstring)));
	}	
	
	/**
	 * This is a common method for search
	 * @param groupBaseDn
	 * @param excludeBuiltIn
	 * @param nameFilterCn
	 * @return a list of map of attributes
	 * @throws SecSignerException
	 * @throws ParseException
	 */
	public synchronized List<Map<String, List<byte[]>>> listGroupEntries(String groupBaseDn, boolean excludeBuiltIn, Filter nameFilterCn)
			throws SecSignerException, ParseException
	{
		
		Logger.logInfo("Get usergroups from LDAP with base DN '" + groupBaseDn + "'.");
		List<Filter> filter = new ArrayList<>();
		filter.add(new EqualityFilter("objectClass", this.objectClassNames.get("group")));
		if (nameFilterCn != null)
		{
			filter.add(nameFilterCn);
		}
		if (excludeBuiltIn)
		{
			filter.add(new NotFilter(new EqualityFilter("objectClass", "builtinDomain")));
			filter.add(new NotFilter(new EqualityFilter("objectClass", "Builtin")));
		}
		String [] attributes = null;
		int scope = 2;
		int derefPolicy = 0;
		int timeLimit = 30;
		boolean typesOnly = false;
		List<SearchResultEntry> ldapResults = this.searchEntries (groupBaseDn, attributes, 
				scope, derefPolicy, timeLimit, typesOnly, filter);
		List<Map<String, List<byte[]>>> results = new LinkedList<Map<String, List<byte[]>>>();
		for (SearchResultEntry result : ldapResults)
		{
			Map<String, List<byte[]>> entry = new HashMap<String, List<byte[]>>();
			for (String key : result.getAttributeNames())
			{
				entry.put(key, result.getValues(key));
			}
			results.add(entry);
		}
		return results;
		
	}
	
	/**
	 * This is a common method for search
	 * @param groupBaseDn
	 * @param nameFilterOu
	 * @return a list of map of attributes
	 * @throws SecSignerException
	 * @throws ParseException
	 */
	public synchronized List<Map<String, List<byte[]>>> listUnitEntries(String groupBaseDn, Filter nameFilterOu)
			throws SecSignerException, ParseException
	{
		
		Logger.logInfo("Get organizational units from LDAP with base DN '" + groupBaseDn + "'.");
		List<Filter> filter = new ArrayList<>();
		filter.add(new EqualityFilter("objectClass", this.objectClassNames.get("organizationalUnit")));
		if (nameFilterOu != null)
		{
			filter.add(nameFilterOu);
		}
		String [] attributes = null;
		int scope = 2;
		int derefPolicy = 0;
		int timeLimit = 30;
		boolean typesOnly = false;
		List<SearchResultEntry> ldapResults = this.searchEntries (groupBaseDn, attributes, 
				scope, derefPolicy, timeLimit, typesOnly, filter);
		List<Map<String, List<byte[]>>> results = new LinkedList<Map<String, List<byte[]>>>();
		for (SearchResultEntry result : ldapResults)
		{
			Map<String, List<byte[]>> entry = new HashMap<String, List<byte[]>>();
			for (String key : result.getAttributeNames())
			{
				entry.put(key, result.getValues(key));
			}
			results.add(entry);
		}
		return results;
		
	}
	
	
	/**
	 * List all usergroups CNs of the LDAP in the tree beginning with groupBaseDn.
	 * @param groupBaseDn base DN of the group search
	 * @param excludeBuiltin True if builtin and builtinDomain have to be excluded.
	 * @return all usergroups CNs within groupBaseDn
	 */
	public synchronized List<String> listGroupNames(String groupBaseDn, boolean excludeBuiltin)
			throws SecSignerException, ParseException
	{
		return listGroupNamesByAttribute (groupBaseDn, this.attributeNames.get("userGroupCN"), excludeBuiltin);
	}

	/**
	 * List all usergroups of the LDAP in the tree beginning with groupBaseDn.
	 * @param groupBaseDn base DN of the group search
	 * @param idAttribute name of the attribute that is used as id
	 * @param excludeBuiltin True if builtin and builtinDomain have to be excluded.
	 * @return all usergroups within groupBaseDn
	 */
	public synchronized List<String> listGroupNamesByAttribute(String groupBaseDn, String idAttribute, boolean excludeBuiltin)
			throws SecSignerException, ParseException
	{
		Logger.logInfo("Get usergroups names from LDAP with base DN '" + groupBaseDn 
				+ "'. Use attribute '" + idAttribute +"' as usergroup name.");
		List<Map<String, List<byte[]>>> listGroups = listGroups (groupBaseDn, excludeBuiltin);
		List<String> results = new ArrayList<String>();
		for (Map<String, List<byte[]>> result : listGroups)
		{
			List<byte[]> values = result.get(idAttribute);
			if (values != null && !values.isEmpty()) {
				results.add(new String(values.get(0), StandardCharsets.UTF_8));
			}
		}
		
		return Collections.unmodifiableList(results);
	}

	private final SearchResultEntry findGroupEntry(String groupBaseDn, String userGroup)
			throws SecSignerException, ParseException
	{
		Logger.logInfo("Get usergroup '" + userGroup
					+ "' from LDAP with base DN '" + groupBaseDn + "'.");
		List<Filter> filter = new ArrayList<>();
		filter.add(new EqualityFilter("objectClass", this.objectClassNames.get("group")));
		filter.add(new EqualityFilter(this.attributeNames.get("userGroupCN"), userGroup));
		String [] attributes = new String [] {"*"};
		int scope = 2;
		int derefPolicy = 1;
		int timeLimit = 30;
		boolean typesOnly = false; 
		List<SearchResultEntry> ldapResults = this.searchEntries (groupBaseDn, attributes, 
				scope, derefPolicy, timeLimit, typesOnly, filter);
		if (ldapResults == null || ldapResults.isEmpty())
		{
			return null;
		}
		return ldapResults.get(0);
	}
	
	
	/**
	 * Returns the groups named in the user's memberOf values, as CNs if usePreferredUsername is
	 * set and as DNs otherwise. With a positive recursion depth the members of each group are
	 * added as well.
	 */
	public synchronized List<String> listUserGroupsOfUser (String userBaseDn, String groupBaseDn,
			String windowsAccountName, boolean usePreferredUsername, int memberOfRecursionDepth,
			DirectoryGroupSource externalResolver)
					throws SecSignerException, ParseException
	{
		Logger.logInfo("Get usergroups the user '" + windowsAccountName
				+ "' is member of within user base DN '" + userBaseDn + "'.");
		
		EqualityFilter forUser = new EqualityFilter("objectClass", this.objectClassNames.get("user"));
		EqualityFilter withName = new EqualityFilter(this.attributeNames.get("sAMAccountName"), windowsAccountName);
		List<Filter> filters = new ArrayList<>();
		filters.add(forUser);
		filters.add(withName);
		
		List<String> results = new ArrayList<>();
				
		List<String> memberOfs = searchAttributeValues (userBaseDn, filters, this.attributeNames.get("memberOf"));
		if (null != memberOfs)
		{
			String cn = this.attributeNames.get("userGroupCN");
			String dn = this.attributeNames.get("distinguishedName");
			for (String memberOf : memberOfs)
			{
				if (memberOfRecursionDepth > 0)
				{
					// get the CN (and its members) of the user group with the given DN
					EqualityFilter userGroupClass = new EqualityFilter("objectClass", this.objectClassNames.get("group"));
					// The memberOf DN is escaped as a single DN value before use as a filter
					// value.
					EqualityFilter userGroupName = new EqualityFilter(dn, escapeDnComponent (memberOf));
					List<Filter> groupFilters = new ArrayList<>();
					groupFilters.add(userGroupClass);
					groupFilters.add(userGroupName);
					Map<String, List<String>> values = searchAttributes(groupBaseDn, groupFilters, 
							new String [] { cn, this.attributeNames.get("member") });
					if (usePreferredUsername)
					{
						// preferredName: use the CN of the user group
						List<String> groupValues = values.get(cn);
						if (groupValues != null)
						{
							results.addAll(groupValues);
						}
					} 
					else 
					{
						// use the distinguishedName of the user group
						results.add(memberOf);
					}
					// get all members
					List<String> members = values.get(this.attributeNames.get("member"));
					// The nested expansion starts at memberOfRecursionDepth - 1, so a depth of 1
					// expands exactly one level.
					if (!CollectionUtils.isEmpty(members)) {
						Collection<String> allMembers = collectMembers (members, 
								this.objectClassNames.get("group"), externalResolver, memberOfRecursionDepth - 1);
						if (usePreferredUsername)
						{
							for (String memberDN : allMembers) {
								// Here we know the DN is a user group
								String groupCn = getUserGroupName (memberDN);
								if (groupCn != null)
								{
									results.add(groupCn);
								}
							}
						}
						else
						{
							results.addAll(allMembers);
						}
					}
				}
				else if (usePreferredUsername) 
				{
					// preferredName: use the CN of the user group
					String groupCn = getUserGroupName (memberOf);
					if (groupCn != null)
					{
						results.add(groupCn);
					}
				}
				else
				{ 
					// use the distinguishedName of the user group
					results.add(memberOf);
				}
			}
		}
			
		return results;
	}


	/**
	 * Take care about special characters when building a DN.
	 * @param component the DN component to escape
	 * @return the escaped DN component
	 */
	private final static String escapeDnComponent(String component) 
	{
		// Leading and trailing spaces are escaped, also where a server would not require it.
		StringBuilder escaped = new StringBuilder();

		// escape backslashes first
		component = component.replace("\\", "\\\\");

		// The first loop emits "\ " for each leading space, then appends the rest with its
		// surrounding spaces trimmed. The second loop restores the trailing spaces as "\ ". An
		// empty component gives an empty result.
		for (int i = 0; i < component.length(); ++i)
		{
			if (component.charAt(i) != ' ')
			{
				escaped.append(component.substring(i).trim());
				break;
			}
			else
			{
				escaped.append("\\ ");
			}
		}
		for (int i = component.length() - 1; i >= 0; --i)
		{
			if (component.charAt(i) != ' ')
			{
				break;
			}
			else {
				escaped.append("\\ ");
			}
		}

		// replace the other keys in DN with mandatory escape
		String result = escaped.toString();
		result = result.replace(",", "\\,");
		result = result.replace("#", "\\#");
		result = result.replace("+", "\\+");
		result = result.replace("<", "\\<");
		result = result.replace(">", "\\>");
		result = result.replace(";", "\\;");
		result = result.replace("\"", "\\\"");
		result = result.replace("=", "\\=");

		return result;
	}
	
	/**
	 * Looks up the CN of a group by its DN, searching with the DN itself as base. It throws
	 * SecSignerException unless exactly one value is found.
	 */
	public String getUserGroupName(String userGroupDN)
	throws SecSignerException, ParseException
	{
		String cn = this.attributeNames.get("userGroupCN");
		String dn = this.attributeNames.get("distinguishedName");

		Logger.logTrace("Looking up the " + cn + " of the user group with " + dn + " '" + userGroupDN + "'");
		List<String> cns = searchGroupAttribute (userGroupDN, dn, userGroupDN, cn);
		if (cns.size() != 1) {
			throw new SecSignerException("Found " + cns.size() + " values of " + cn + " for the user group with "
					+ dn + "  '" + userGroupDN + "' instead of 1."); 
		}
		String result = cns.get(0);
		Logger.logTrace("The " + cn + " of the user group with " + dn + " '" + userGroupDN + "' is '" + result + "'.");
		return result;
	}

	/**
	 * List all members of the LDAP usergroup with a given common name (CN) or distinguished name (DN).
	 * @param groupBaseDn base DN of the group search
	 * @param userGroup common name (CN) or distinguished name (DN) of the usergroup to find its members
	 * @param searchByCN true if the usergroup is searched by CN, false if the usergroup is searched by DN.
	 * @param resolveSamAccount true if the result should contain sAMAccountName's instead of distinguishedNames.
	 * @param nestedGroupMemberDepth depth up to which the members of member groups are fetched as well.
	 * @param listUserMembers true if user members of the group should be fetched.
	 * @return a list of users (by CN or DN) being member of the given usergroup
	 */
	public synchronized Collection<String> listGroupMembers(String groupBaseDn, 
			String userGroup, boolean searchByCN, boolean resolveSamAccount, int nestedGroupMemberDepth,
			boolean listUserMembers, DirectoryGroupSource externalResolver)
			throws SecSignerException, ParseException
	{
		Logger.logVerbose("Get " + (listUserMembers ? "user" : "group") + " members of LDAP usergroup '" + userGroup
				+ "' with base DN '" + groupBaseDn + "'.");
		
		List<String> membersValues = searchGroupAttribute (groupBaseDn, this.attributeNames.get(searchByCN ? "userGroupCN" : "distinguishedName"), 
				userGroup, this.attributeNames.get("member"));

		int membersOfUserGroupCount = membersValues == null ? 0 : membersValues.size();
		Logger.logTrace("The " + membersOfUserGroupCount + (listUserMembers ? " user" : " group") 
				+ " members of LDAP usergroup '" + userGroup
				+ "' with base DN '" + groupBaseDn + "' are: " + membersValues);

		// replace the CN=ForeignSecurityPrincipals... member with a readable user name.
		if (null != membersValues) {
			// A foreign security principal member looks like
			// "CN=<sid>,CN=ForeignSecurityPrincipals,...". The SID between "CN=" and the comma is
			// split at its last '-'. The part before is the domain SID used to pick another
			// configured connection. For example, "CN=A-B-7,CN=ForeignSecurityPrincipals,DC=x"
			// gives the SID "A-B-7" and the domain "A-B".
			ArrayList<String> readableMembers = new ArrayList<>();
			for (String member : membersValues) {
				int index = member.indexOf("CN=ForeignSecurityPrincipals");
				// The marker must appear after the start. A member beginning with it is passed
				// through unchanged.
				if (index > 0) {
					if (!member.startsWith("CN=")) {
						Logger.logWarning("The foreign security principal '" + member + "' "
								+ "does not start with 'CN='.");
					} else {
						// Offset 3 skips "CN=", and index - 1 drops the comma before the marker.
						String sidDomainAndUser = member.substring(3, index - 1);
						index = sidDomainAndUser.lastIndexOf('-');
						if (0 > index) {
							Logger.logError("The foreign security principal SID='" + sidDomainAndUser 
									+ "' does not contain a '-' and thus cannot be split into domain SID"
									+ " and user/group SID.");
							// A member whose SID cannot be split or resolved is kept unchanged as
							// its DN, so the member count is preserved.
							readableMembers.add(member);
						} else if (index >= sidDomainAndUser.length()) {
							Logger.logError("The foreign security principal SID='" + sidDomainAndUser
									+ "' does not contain user/group part after the rightmost '-'.");
							readableMembers.add(member);
						} else {
							String sidDomain = sidDomainAndUser.substring(0, index);
							Logger.logTrace("The foreign security principal SID='" + sidDomainAndUser
									+ "' has to be looked up in the domain having the SID='" + sidDomain
									+ "'.");
							DirectoryGroupSource foreignResolver = externalResolver.withName(sidDomain);
							if (null == foreignResolver) {
								Logger.logError("No LDAP connection configured to a Windows Domain Controller for the domain "
										+ "having SID '" + sidDomain + "'. Hence cannot resolve the user group member '"
										+ member + "'.");
								readableMembers.add(member);
							} else {
								readableMembers.add(foreignResolver.resolveName(sidDomainAndUser));
							}
						}
					}
				} else {
					readableMembers.add(member);
				}
			}
			membersValues = readableMembers;
		}
		
		// Fetch the members of the group members (if any), if nestedGroupMemberDepth is positive.
		Collection<String> members;
		// With a positive depth the members are expanded through collectMembers. The result is
		// then a set: duplicates are removed and the order is not kept.
		if (nestedGroupMemberDepth > 0) {
			members = collectMembers (membersValues, 
					this.objectClassNames.get(listUserMembers ? "user" : "group"), externalResolver, nestedGroupMemberDepth - 1);			
		} else {
			members = membersValues;
		}
		
		// return the found group members
		if (!resolveSamAccount) {
			Logger.logTrace("Return distinguished names of user group members.");
			
			return members;
		}
		
		// Lookup the sAMAccountName for each distinguishedName of the group member hierarchy
		Logger.logTrace("Will look up sAMAccountName for each distinguished name of user group members.");
		// Each member costs one extra search. If no sAMAccountName is found, the DN itself is
		// returned in its place.
		List<String> sAMAccountNames = new ArrayList<String>(members.size());
		for (String groupMember : members) {
			List<String> account = listUserMembers ? 
					searchUserAttribute (groupBaseDn, this.attributeNames.get("distinguishedName"), groupMember,
					this.attributeNames.get("sAMAccountName")) :
					searchGroupAttribute (groupBaseDn, this.attributeNames.get("distinguishedName"), groupMember,
					this.attributeNames.get("sAMAccountName"));
				
			// Keep the distinguished name if no sAMAccountName was found.
			if (CollectionUtils.isEmpty(account)) {
				sAMAccountNames.add(groupMember);
			} else {
				sAMAccountNames.add(account.get(0));
			}
		}
		return sAMAccountNames;
	}

	/**
	 * Collects the members of each given object into one set, so a member reached through several
	 * groups appears only once. An object with its own configured connection is expanded by that
	 * resolver. All others are expanded through this connection.
	 */
	private final Collection<String> collectMembers(List<String> membersValues, 
			String objectClass, DirectoryGroupSource externalResolver, int nestedGroupMemberDepth) 
					throws SecSignerException, ParseException {
		
		Logger.logVerbose("Get " + objectClass + " members of the LDAP objects '" + membersValues
				+ ".");

		
		// Collect the members of all given LDAP objects
		Set<String> sAMAccountNames = new HashSet<String>();
		for (String groupMember: membersValues)
		{
			Logger.logVerbose("Get members of the LDAP object '" + groupMember
					+ "' in base DN '" + groupMember + "'.");
			
			// Without an external resolver every member is looked up on this connection.
			DirectoryGroupSource memberResolver = (null == externalResolver) ? 
					null : 
					externalResolver.withDescription(groupMember);
			if (null == memberResolver) {
				// The user group member has no specific LDAP connection
				Logger.logTrace("No specific LDAP connection configured to a Windows Domain Controller for the "
						+ "base DN '" + groupMember + "'. Will use the current LDAP connection.");
				Collection<String> membersOfMembers = collectMembersOfObject (groupMember, 
						objectClass, memberResolver, nestedGroupMemberDepth);
			
				sAMAccountNames.addAll(membersOfMembers);
			} else {
				Collection<String> membersOfMembers = memberResolver.listValues (groupMember, objectClass,
						nestedGroupMemberDepth);
				sAMAccountNames.addAll(membersOfMembers);
			}
						
		}
		return sAMAccountNames;
	}
	
	/**
	 * Returns the object itself if it has the requested objectClass (or if objectClass is null or
	 * "*"). If it is a group, its members are added too. At depth below 1 the members are added as
	 * raw DNs without further lookup. Otherwise each one is expanded with the depth reduced by
	 * one, which bounds the recursion on cyclic group nesting.
	 */
	public Collection<String> collectMembersOfObject(String objectBaseDn, 
			String objectClass, DirectoryGroupSource externalResolver, int nestedGroupMemberDepth) 
					throws SecSignerException, ParseException {
		
		Logger.logVerbose("Get " + objectClass + " members of the LDAP object '" + objectBaseDn
				+ ".");

		final String groupMemberObjectClass = this.objectClassNames.get("group");
		
		// The object itself and its members
		Set<String> groupMembers = new HashSet<String>();

		Logger.logVerbose("Get members of the LDAP object '" + objectBaseDn
				+ "' in base DN '" + objectBaseDn + "'.");
		
		Map<String, List<String>> attributesOfObject = searchAttributes(objectBaseDn,
				Collections.singletonList( 
					(Filter) new EqualityFilter(this.attributeNames.get("distinguishedName"), objectBaseDn)
				), 
				new String[] {this.attributeNames.get("member"), "objectClass"});
		
		List<String> membersOfMember = Collections.unmodifiableList(attributesOfObject.get(this.attributeNames.get("member")));

		// objectClass values are compared case-insensitively, since servers differ in the case
		// they return.
		Set<String> allObjectClassesInGroup = CollectionUtils.caseInsensitiveSet(
				attributesOfObject.get("objectClass"));

		Logger.logTrace("The " + objectClass + " members of LDAP object '" + objectBaseDn
				+ "' in base DN '" + objectBaseDn + "' are: " + membersOfMember);
		Logger.logTrace("The LDAP objectClass of the group member '" + objectBaseDn + "' is: " 
				+ allObjectClassesInGroup + ".");

		// An object for which no objectClass was returned contributes nothing, not even its own
		// DN.
		if (!CollectionUtils.isEmpty(allObjectClassesInGroup)) {
			// Use the object itself if it has the requested object class.
			if (null == objectClass || objectClass.equals("*") || allObjectClassesInGroup.contains(objectClass)) {
				groupMembers.add(objectBaseDn);
			}
			// Is the member group a group as well? Then fetch the group members of the group member.
			if (allObjectClassesInGroup.contains(groupMemberObjectClass))
			{
				Collection<String> membersOfMembers = nestedGroupMemberDepth < 1 ? 
						membersOfMember :
						collectMembers(membersOfMember, objectClass, externalResolver, nestedGroupMemberDepth - 1);
				if (!CollectionUtils.isEmpty(membersOfMembers)) {
					groupMembers.addAll(membersOfMembers);
				}
			}
		}
		return groupMembers;
	}
	
	
	/**
	 * Get all attribute types used by users in the LDAP.
	 * @param userBaseDn start of the user search
	 * @param filterSystem True if attribute types assumed to be system attributes have to be removed
	 * @return a list of user attribute types
	 */
	public synchronized List<String> listUserAttributeTypes(String userBaseDn, boolean filterSystem)
			throws SecSignerException, ParseException
	{
		Logger.logInfo("Get user attribute types from LDAP with base DN '" + userBaseDn
				+ "'. (excludeSystemAttributes=" + filterSystem + ")");
		List<Filter> filter = Collections.singletonList( (Filter) 
				new EqualityFilter("objectClass", this.objectClassNames.get("user")));
		String [] attributes = new String [] { "subschemaSubentry" };
		int scope = 2;
		int derefPolicy = 1;
		int timeLimit = 30;
		boolean typesOnly = false; 
		List<SearchResultEntry> ldapResult = this.searchEntries (userBaseDn, attributes,
				scope, derefPolicy, timeLimit, typesOnly, filter);
		// The subschema location is read from the first user entry found. Without any user entry
		// an empty list is returned.
		if (!ldapResult.isEmpty())
		{
			SearchResultEntry searchResultEntry = ldapResult.get(0);
			List<byte[]> subschemastemp = searchResultEntry.getValues("subschemaSubentry");
			String subschemas = new String(subschemastemp.get(0), StandardCharsets.UTF_8);
			Logger.logInfo("Query schema '" + subschemas + "' for (user) attributetypes.");
			List<Filter> filterSchema = Collections.singletonList((Filter)						
					new EqualityFilter("objectClass", "subSchema"));
			String [] attributesSchema = new String [] { "attributetypes"};
			scope = 2;
			derefPolicy = 0;
			timeLimit = 30;
			typesOnly = false; 
			List<SearchResultEntry> ldapResultSchema = this.searchEntries(subschemas, attributesSchema,
					scope, derefPolicy, timeLimit, typesOnly, filterSchema);
			if (!ldapResultSchema.isEmpty())
			{
				List<String> result = new ArrayList<String>();
				SearchResultEntry searchResultEntrySchema = ldapResultSchema.get(0);
				List<byte[]> attsstemp = searchResultEntrySchema.getValues("attributeTypes");

				for (byte [] attname : attsstemp)
				{
					String attStringTemp = new String(attname, StandardCharsets.UTF_8);
					Logger.logTrace("Found attribute name: " + attStringTemp);
					// Each attributeTypes value is a schema description. The text between the
					// first pair of single quotes is taken as the name; a value without quotes
					// throws ArrayIndexOutOfBoundsException.
					result.add(attStringTemp.split("'")[1]);
				}
				if (filterSystem)
				{
					// Remove the attribute types assumed to be system attributes
					for (Iterator<String> iterator = result.iterator(); iterator.hasNext(); )
					{
						String value = iterator.next();
						// Names are removed by case-sensitive prefix, so an unlisted casing of a
						// prefix is kept.
						if (value.startsWith("aCS")
								|| value.startsWith("dns")
								|| value.startsWith("dNS")
								|| value.startsWith("domain")
								|| value.startsWith("dhcp")
								|| value.startsWith("cOM")
								|| value.startsWith("dSUI")
								|| value.startsWith("fRS")
								|| value.startsWith("fSMO")
								|| value.startsWith("gPC")
								|| value.startsWith("ipsec")
								|| value.startsWith("lDAP")
								|| value.startsWith("lSA")
								|| value.startsWith("meeting")
								|| value.startsWith("MSMQ-")
								|| value.startsWith("mS-DS-")
								|| value.startsWith("ms-DS-")
								|| value.startsWith("mS-SQL")
								|| value.startsWith("ms-net-")
								|| value.startsWith("mSMQ")
								|| value.startsWith("msAuthz-")
								|| value.startsWith("msCOM-")
								|| value.startsWith("msDFS-")
								|| value.startsWith("msDFSR-")
								|| value.startsWith("msDRM-")
								|| value.startsWith("msDNS-")
								|| value.startsWith("msDS-")
								|| value.startsWith("msDs-")
								|| value.startsWith("msExch")
								|| value.startsWith("msFRS-")
								|| value.startsWith("msFVE-")
								|| value.startsWith("msIIS-")
								|| value.startsWith("msImaging-")
								|| value.startsWith("msKds-")
								|| value.startsWith("msPKI")
								|| value.startsWith("msNP")
								|| value.startsWith("msRADIUS")
								|| value.startsWith("msRAS")
								|| value.startsWith("msRRAS")
								|| value.startsWith("msds-")
								|| value.startsWith("msi")
								|| value.startsWith("msSFU")
								|| value.startsWith("msSPP-")
								|| value.startsWith("msTAPI-")
								|| value.startsWith("msTPM")
								|| value.startsWith("msTS")
								|| value.startsWith("msWMI-")
								|| value.startsWith("netboot")
								|| value.startsWith("nT")
								|| value.startsWith("print")
								|| value.startsWith("pKI")
								|| value.startsWith("pKT")
								|| value.startsWith("rID")
								|| value.startsWith("rpc"))
						{
							Logger.logTrace("Removed attribute '" + value + "' as an assumed system attribute.");
							iterator.remove();
						}
					}
				}
				// The names are returned sorted and read-only.
				Collections.sort(result);
				return Collections.unmodifiableList(result);
			}
		}
		return Collections.emptyList();
	}


	/**
	 * List all values of attributeToBeListed of the users having the given attribute value
	 * @param userBaseDn base DN of the user search
	 * @param attributeName attribute to be searched for eg - Active Directory Attribute name sAMAccountName
	 * @param attributeValue known value of the searched attribute
	 * @param attributeToBeListed to be retrieved
	 * @return value of all attributes listed for the user filter
	 */
	public synchronized List<String> searchUserAttribute(String userBaseDn,
			String attributeName, String attributeValue, String attributeToBeListed)
			throws SecSignerException, ParseException
	{
		EqualityFilter forUser = new EqualityFilter("objectClass", this.objectClassNames.get("user"));
		EqualityFilter withUserName = new EqualityFilter(attributeName, attributeValue);
		List<Filter> filters = new ArrayList<>();
		filters.add(forUser);
		filters.add(withUserName);
		
		return searchAttributeValues (userBaseDn, filters, attributeToBeListed);
	}
		
	
	/**
	 * Returns the single DN having the given objectSid. It throws if several DNs match. Because
	 * searchAttributeValues returns an empty list rather than null, a missing SID also ends in the
	 * exception, with a count of 0.
	 */
	public synchronized String getDnByObjectSid (final String userGroupBaseDn,
			final String objectSid)
					throws SecSignerException, ParseException
	{
		List<String> dnList = searchAttributeValues (userGroupBaseDn, 
				Collections.singletonList( (Filter) new EqualityFilter(this.attributeNames.get("objectSid"), objectSid)), 
				this.attributeNames.get("distinguishedName"));
		if (null == dnList)
		{
			return null;
		}
		else if (dnList.size() == 1)
		{
			return dnList.get(0);
		}
		else
		{
			throw new SecSignerException("Found " + dnList.size() + " DNs for the objectSid '"
					+ objectSid + "'.");
		}
	}
	
	/**
	 * The DN serves both as the search base and as the filter value. Exactly one objectSid is
	 * expected; zero or several throw.
	 */
	public synchronized String getObjectSidByDn (final String objectDn)
					throws SecSignerException, ParseException
	{
		List<String> objectSidList = searchAttributeValues (objectDn, 
				Collections.singletonList( (Filter)
						new EqualityFilter(this.attributeNames.get("distinguishedName"), objectDn)),
				this.attributeNames.get("objectSid"));
		if (null == objectSidList)
		{
			return null;
		}
		else if (objectSidList.size() == 1)
		{
			return objectSidList.get(0);
		}
		else
		{
			throw new SecSignerException("Found " + objectSidList.size()
					+ " objectSids for the DN '" + objectDn + "'.");
		}
	}
	
	
	/**
	 * search the given attributeToBeListed for the given groupAttribute value i.e., a searchResultEntry
	 * @param userGroupBaseDn base DN of the group search
	 * @param groupAttribute to be searched for eg - Active Directory Attribute name CN
	 * @param groupFilter value of groupAttribute i.e.,  known attribute value eg: CN)
	 * @param attributeToBeListed to be retrieved eg: objectSid
	 * @return value of attributeToBeListed
	 */
	public synchronized List<String> searchGroupAttribute(String userGroupBaseDn,
			String groupAttribute, String groupFilter, String attributeToBeListed)
			throws SecSignerException, ParseException
	{
		EqualityFilter forGroup = new EqualityFilter("objectClass", this.objectClassNames.get("group"));
		EqualityFilter withGroupCN = new EqualityFilter(groupAttribute, groupFilter);
		List<Filter> filters = new ArrayList<>();
		filters.add(forGroup);
		filters.add(withGroupCN);
		return searchAttributeValues (userGroupBaseDn, filters, attributeToBeListed);
	}
	
		
	
	private final List<String> searchAttributeValues(String baseDn, List<Filter> filters,
			String attributeName)
					throws SecSignerException
	{
		Map<String, List<String>> attributes = searchAttributes(baseDn, filters,
				new String[] { attributeName });
		// The returned list is a read-only view, empty if nothing matched.
		return Collections.unmodifiableList(attributes.get(attributeName));
	}

	private final Map<String, List<String>> searchAttributes(String baseDn, List<Filter> filters,
			String[] attributeNames)
					throws SecSignerException
	{
		List<SearchResultEntry> ldapAttributes = searchWithFilters (baseDn, attributeNames,
				2, 0, 0, filters);
		
		// Every requested attribute gets an empty list up front. Callers can therefore use the
		// lists directly, and an attribute missing on the server yields an empty list rather than
		// null.
		Map<String, List<String>> result = new HashMap<>();
		for (String attributeName : attributeNames)
		{
			result.put(attributeName, new ArrayList<>());
		}
		fetchAttributeRanges (ldapAttributes, result, baseDn, filters, attributeNames);
	    return result;
	}

	private final void fetchAttributeRanges (
			List<SearchResultEntry> ldapAttributes, Map<String, List<String>> result,
			String baseDn, List<Filter> filters, String[] attributeNames) 
					throws SecSignerException
	{
		for (SearchResultEntry ldapResult : ldapAttributes)
		{
			for (String attributeName : attributeNames)
			{
				List<byte[]> values = ldapResult.getValues(attributeName);
				// The range handling below follows the server's result paging of multi-valued
				// attributes. For example, a returned range "0-1499" makes the next request ask
				// for "member;range=1500-*". An end of "*" means the last page was received, and
				// range is set to null to stop the recursion.
				String range = null;
				String indirectRange = null;
				// A server that pages an attribute returns no plain values under the attribute
				// name. The values sit under "name;range=from-to" instead.
				if (values == null || values.isEmpty())
				{
					range = ldapResult.getRange(attributeName);
					if (null != range)
					{
						// no values but a range is returned
						Logger.logTrace("The LDAP search for the attribute '" + attributeName 
								+ "' has returned the result range '" + range + "'.");
						indirectRange = attributeName + ";range=" + range;
						
						values = ldapResult.getValues(indirectRange);
						
						int sepAt = range.indexOf('-');
						// A range without '-' cannot be continued, so the search fails instead of
						// silently returning a partial value list.
						if (0 > sepAt)
						{
							throw new SecSignerException("The LDAP search for the attribute '" + attributeName 
									+ "' has returned the result range '" + range + "'. There is no '-' "
									+ "in the range.");
						}
						String rangeTo = range.substring(sepAt + 1);
						if ("*".equals(rangeTo)) {
							range = null;
						} else {
							try {
								int from = Integer.parseInt(rangeTo);
								// If the end is not an integer, or the integer cannot be
								// incremented into a valid bound, the whole lookup fails with
								// SecSignerException.
								range = (from + 1) + "-*";
							} catch (Exception e) {
								throw new SecSignerException("The LDAP search for the attribute '" + attributeName 
										+ "' has returned the result range '" + range + "'. The end of "
										+ "the range is no integer: " + e.getMessage());
							}
						}
					}
				}
				if (values != null)
				{
					// The lists were created in searchAttributes for every requested name, so this
					// get never returns null.
					List<String> resultValues = result.get(attributeName);
					
					for (byte[] value : values)
					{
						String attributeValue = decodeAttributeValue (attributeName, value, ldapResult.getDn());
						
						resultValues.add(attributeValue);
					}
					
					if (range != null) {
						Logger.logTrace("Searching for the next range '" + range + "' of attribute '" 
								+ attributeName + "' values.");
						// Each further page repeats the original search with the same base DN and
						// filters but asks only for the next range. It is appended into the same
						// result lists by recursion, one level per page.
						List<SearchResultEntry> nextRanges = searchWithFilters(baseDn, 
							new String[] { attributeName + ";range=" + range }, 
							2, 
							0 /*derefPolicy*/, 
							0 /*sizeLimit*/,
							filters);
						fetchAttributeRanges (nextRanges, result, baseDn, filters, attributeNames);
					}
				}
			}
		}
	}
	
		
	
	/**
	 * Return LDAP entries matching a specified base DN and filter.
	 * @param baseDn the base DN to search.
	 * @param attributes An array of strings indicating the names of attributes to return in response
                 * to the search.
	 * @param scope An int indicating how broad the search is.
                0 = BASE -- searches only the entry at BaseDN
                1 = ONE -- searches only entries under BaseDN
                2 = SUB -- searches BaseDN and the entire subtree below BaseDN
	 * @param derefPolicy An int indicating how strictly pointers will be rendered transparent to the user.
                0 = DEREF_NEVER -- do not dereference aliases: return names of entries in the
                                   search scope which are aliases
                1 = DEREF_IN_SEARCHING -- dereference aliases in subordinates of the base entry 
                                          but not in the base entry itself
                2 = DEREF_BASE_OBJECT -- dereference the base object, but not any of its subordinates
                3 = DEREF_ALWAYS -- fully dereference the entries on entire search
	 * @param sizeLimit the maximum number of results to return. If 0, server determines limit.
	 * @return the attributes of all entries found
	 * @throws SecSignerException in case of error sending the search command or in case that
	 * the LDAP server returned an error message.
	 */
	public synchronized List<SearchResultEntry> search(String baseDn, String [] attributes, 
			int scope, int derefPolicy, int sizeLimit)
					throws SecSignerException
	{
		return searchEntries (baseDn, attributes, scope, derefPolicy,
				sizeLimit, false, Collections.singletonList((Filter) new PresentFilter("objectclass")));
	}
	
	/**
	 * Return LDAP entries matching a specified base DN and filters.
	 * @param baseDn the base DN to search.
	 * @param attributes An array of strings indicating the names of attributes to return in response
                 to the search.
	 * @param scope An int indicating how broad the search is.
                0 = BASE -- searches only the entry at BaseDN
                1 = ONE -- searches only entries under BaseDN
                2 = SUB -- searches BaseDN and the entire subtree below BaseDN
	 * @param derefPolicy An int indicating how strictly pointers will be rendered transparent to the user.
                0 = DEREF_NEVER -- do not dereference aliases: return names of entries in the
                                   search scope which are aliases
                1 = DEREF_IN_SEARCHING -- dereference aliases in subordinates of the base entry 
                                          but not in the base entry itself
                2 = DEREF_BASE_OBJECT -- dereference the base object, but not any of its subordinates
                3 = DEREF_ALWAYS -- fully dereference the entries on entire search
	 * @param sizeLimit the maximum number of results to return. If 0, server determines limit.
	 * @param filters the filters that are combined by logical and to build the search query.
	 * @return the attributes of all entries found
	 * @throws SecSignerException in case of error sending the search command or in case that
	 * the LDAP server returned an error message.
	 */
	public synchronized List<SearchResultEntry> searchWithFilters(String baseDn, String [] attributes, 
			int scope, int derefPolicy, int sizeLimit, List<Filter> filters)
					throws SecSignerException
	{
		return searchEntries (baseDn, attributes, scope, derefPolicy,
				sizeLimit, false, filters);
	}
	
	/**
	 * Return LDAP entries matching a specified base DN and filter.
	 * @param baseDn the base DN to search.
	 * @param attributes the attributes to return, all attributes if null
	 * @param scope An int indicating how broad the search is.
                0 = BASE -- searches only the entry at BaseDN
                1 = ONE -- searches only entries under BaseDN
                2 = SUB -- searches BaseDN and the entire subtree below BaseDN
	 * @param derefPolicy An int indicating how strictly pointers will be rendered transparent to the user.
                0 = DEREF_NEVER -- do not dereference aliases: return names of entries in the
                                   search scope which are aliases
                1 = DEREF_IN_SEARCHING -- dereference aliases in subordinates of the base entry 
                                          but not in the base entry itself
                2 = DEREF_BASE_OBJECT -- dereference the base object, but not any of its subordinates
                3 = DEREF_ALWAYS -- fully dereference the entries on entire search
	 * @param sizeLimit the maximum number of results to return. If 0, server determines limit.
	 * @param typesOnly if true, only return the object classes, otherwise return everything
	 * @param filters the filters that are combined to build the search query.
	 * @return the attributes of all entries found
	 * @throws SecSignerException in case of error sending the search command or in case that
	 * the LDAP server returned an error message.
	 */
	private final List<SearchResultEntry> searchEntries(String baseDn, String [] attributes, 
			int scope, int derefPolicy, int sizeLimit, boolean typesOnly, List<Filter> filters)
					throws SecSignerException
	{
		// A base DN taken from a URL path starts with "/", which is not part of the DN and is
		// removed before sending.
		if (baseDn.startsWith("/"))
		{
			// This is not a UNIX filesystem to have a "/" at the beginning
			baseDn = baseDn.substring(1);
		}
		// An empty filter list is rejected, since there would be nothing to combine into a search
		// filter.
		Objects.requireNonNull(filters, "No LDAP filter specified.");
		if (filters.isEmpty())
		{
			throw new SecSignerException("Specified LDAP filter list is empty.");
		}
		Filter filter = Filter.combine (filters);
		
		Logger.logTrace("LDAP searching using filter '" + filter.toString() + "'.");
		
		// The message ID is incremented before sending, so every request on this connection
		// carries a new ID starting at 1.
		SearchRequest searchRequest = new SearchRequest(++this.messageId);
		if (null != attributes)
		{
			Logger.logTrace("LDAP searching for attribute '" 
			+ Arrays.toString(attributes) + "' in base DN '" + baseDn + "'.");
			searchRequest.setAttributes(Arrays.asList(attributes));
		}
		else
		{
			Logger.logTrace("LDAP searching for all attributes of an entry in base DN '" 
					+ baseDn + "'.");
		}
		searchRequest.setBaseDn(baseDn);
		int timeLimitInSeconds = 3;
		searchRequest.setTimeLimit(timeLimitInSeconds);
		searchRequest.setFilter(filter);
		searchRequest.setSizeLimit(sizeLimit);
		searchRequest.setScope(scope);
		searchRequest.setDerefPolicy(derefPolicy); 
		searchRequest.setTypesOnly(typesOnly);
		
		try
		{
			searchRequest.writeTo(this.outputStream);
		}
		catch (Exception e)
		{
			Logger.logException (e);
			throw new SecSignerException("Error sending the search to the LDAP server: " + e);
		}

		LinkedList<SearchResultEntry> result = new LinkedList<>();
		boolean lastLdapMessageSeen = false;
		// Messages are read until the search result done message arrives. The stream is shared, so
		// stopping early would leave unread responses that the next request would pick up.
		while (!lastLdapMessageSeen)
		{
			LdapMessage ldapMessage;
			try
			{
				ldapMessage = LdapMessage.readMessage(this.inputStream);
			}
			catch (Exception e)
			{
				Logger.logException (e);
				throw new SecSignerException("Response from LDAP server cannot be parsed: " + e);
			}
			if (ldapMessage instanceof SearchResultEntry)
			{
				result.add((SearchResultEntry) ldapMessage);
			}
			else if (ldapMessage instanceof LdapExtendedResponse)
			{
				LdapExtendedResponse response = (LdapExtendedResponse) ldapMessage;
				throw new SecSignerException ("Received error message during search from LDAP server."
						+ " Result code is " + response.getResultCode() + ", name of response is '"
						+ response.getResponseName() + "' with message: " + response.getDiagnosticMessage()); 
			}
			else if (ldapMessage instanceof ServerSearchResultDone)
			{
				// The last message: we have seen the search result done message
				lastLdapMessageSeen = true;
				ServerSearchResultDone serverResultDone = (ServerSearchResultDone) ldapMessage;
				Logger.logTrace("LDAP search finished with result code " 
						+ serverResultDone.getResultCode() + " (number of results: " + result.size() + ")");
				if (serverResultDone.getDiagnosticMessage() != null)
				{
					Logger.logTrace(serverResultDone.getDiagnosticMessage());
				}
			}
			else if (ldapMessage instanceof ReferralResponse)
			{
				ReferralResponse searchReference = (ReferralResponse) ldapMessage;
				Logger.logDump("Ignored the LDAP search result reference to " + Arrays.asList(
						searchReference.getReferences()));
				// We ignore search references
				// The search result done message will be read in next loop iteration
			}
			else
			{
				Logger.logWarning("Ignored LDAP response message type " + ldapMessage);
				// The search result done message will be read in next loop iteration
			}
		}
		// The caller receives a read-only list of the entries in the order the server sent them.
		return Collections.unmodifiableList(result);
	}

	/**
	 * Return number of LDAP entries matching a filter and under a specified base DN
	 * @param baseDn the base DN to search.
	 * @param scope An int indicating how broad the search is.
                0 = BASE -- searches only the entry at BaseDN
                1 = ONE -- searches only entries under BaseDN
                2 = SUB -- searches BaseDN and the entire subtree below BaseDN
	 * @param derefPolicy An int indicating how strictly pointers will be rendered transparent to the user.
                0 = DEREF_NEVER -- do not dereference aliases: return names of entries in the
                                   search scope which are aliases
                1 = DEREF_IN_SEARCHING -- dereference aliases in subordinates of the base entry 
                                          but not in the base entry itself
                2 = DEREF_BASE_OBJECT -- dereference the base object, but not any of its subordinates
                3 = DEREF_ALWAYS -- fully dereference the entries on entire search
	 * @param sizeLimit the maximum number of results to return. If 0, server determines limit.
	 * @param filters the filters that are combined to build the search query.
	 * @return number of entries matching the conditions.
	 * @throws SecSignerException in case of error sending the search command or in case that
	 * the LDAP server returned an error message.
	 */
	private final long countEntries(String baseDn, int scope, int derefPolicy, int sizeLimit, List<Filter> filters)
					throws SecSignerException
	{
		if (baseDn.startsWith("/"))
		{
			// This is not a UNIX filesystem to have a "/" at the beginning
			baseDn = baseDn.substring(1);
		}
		Objects.requireNonNull(filters, "No LDAP filter specified.");
		if (filters.isEmpty())
		{
			throw new SecSignerException("Specified LDAP filter list is empty.");
		}
		Filter filter = Filter.combine (filters);
		
		Logger.logTrace("LDAP counting using filter '" + filter.toString() + "'.");
		
		SearchRequest searchRequest = new SearchRequest(++messageId);
		searchRequest.setBaseDn(baseDn);
		searchRequest.setTimeLimit(3);
		searchRequest.setFilter(filter);
		searchRequest.setSizeLimit(sizeLimit);
		searchRequest.setScope(scope);
		searchRequest.setDerefPolicy(derefPolicy); 
		// Only attribute types are requested, because entries are only counted and their values
		// are never read.
		searchRequest.setTypesOnly(true);
		
		try
		{
			searchRequest.writeTo(outputStream);
		}
		catch (Exception e)
		{
			Logger.logException (e);
			throw new SecSignerException("Error sending the search to the LDAP server: " + e);
		}

		long result = 0;
		boolean lastLdapMessageSeen = false;
		while (!lastLdapMessageSeen)
		{
			int ldapMessageType;
			try
			{
				// Only the message tag is read here; the entry contents are not parsed, so
				// counting does not build the full result list.
				ldapMessageType = LdapMessage.readMessageId(this.inputStream);
			}
			catch (Exception e)
			{
				Logger.logException (e);
				throw new SecSignerException("Response from LDAP server cannot be parsed: " + e);
			}
			switch (ldapMessageType)
			{
			// Cases 4, 5 and 24 are the LDAP protocol operation tags for a search result entry,
			// search result done and extended response. Any other tag, such as a search reference,
			// is neither counted nor ends the loop.
			case 4:
				// search result entry
				result++;
				break;
			// An extended response is counted like an entry, and the loop stops without waiting
			// for a search result done message.
			case 24:
				// counted as a result and ends the search
				result++;
				lastLdapMessageSeen = true;
				break;
			case 5:
				// The last message: search result done
				lastLdapMessageSeen = true;
				break;
			default:
				// The search result done message will be read in next loop iteration
			}
		}
		return result;
	}
	
	public String decodeAttributeValue (
			String attributeName, byte[] attributeValue, String ldapObjectDn)
			throws SecSignerException
	{
		// The attribute name is compared ignoring case, so "objectsid" is handled like
		// "objectSid".
		final boolean isObjectGuidAttribute = "objectGUID".equalsIgnoreCase(attributeName);
		final boolean isObjectSid = "objectSid".equalsIgnoreCase(attributeName);
		if (decodeBinaryAttributes && isObjectGuidAttribute)
		{
			try {
				return GuidUtil.bytesToGuid(attributeValue);
			} catch (ParseException pe) {
				throw new SecSignerException("The objectGUID value of the attribute '"
						+ attributeName + "' for LDAP object in DN '" + ldapObjectDn
						+ "' could not be interpreted as a GUID:" + pe.getMessage());
			}
		}
		if (decodeBinaryAttributes && isObjectSid)
		{
			try {
				return SidUtil.bytesToSid(attributeValue);
			} catch (ParseException pe) {
				throw new SecSignerException("The objectSid value of the attribute '"
						+ attributeName + "' for LDAP object in DN '" + ldapObjectDn
						+ "' could not be interpreted as a SID:" + pe.getMessage());
			}
		}
		if (isObjectGuidAttribute || isObjectSid)
		{
			return Base64Codec.encode(attributeValue);
		}
		return new String(attributeValue, StandardCharsets.UTF_8);
	}
		
	/**
	 * Send a bind request with the given DN and password to the LDAP server.
	 * @param userEntry The distinguishedName attribute of the user entry used for authentication.
	 * @param myPassword The password value
	 * @throws SecSignerException in case of LDAP communication failure or in case that
	 * the LDAP server returned an error or in case that the DN and password of the client
	 * cannot be authenticated by the LDAP server.
	 */
	public synchronized void modifyAttribute (String userEntry, String myPassword) 
			throws SecSignerException
	{
		// Binds on the shared connection. The new identity then applies to all later searches on
		// this client.
		BindRequest.bind (userEntry, myPassword, this.inputStream, this.outputStream, ++this.messageId);
	}

	
	/**
	 * Disconnect from the LDAP server and release all resources associated with
	 * this LDAP client.
	 */
	public synchronized void disconnect()
	{
		// Calling this again after a disconnect returns at once, because the streams are already
		// null.
		if (null == this.outputStream || null == this.socket)
		{
			return;
		}
		
		// An already closed socket is not unbound, only released.
		if (this.socket.isClosed() || this.socket.isOutputShutdown())
		{
			resetConnection();
			return;
		}
		
		try
		{
			UnbindRequest unbindRequest = new UnbindRequest(++this.messageId);
			unbindRequest.writeTo(this.outputStream);
		}
		catch (Exception e)
		{
			Logger.logError("Error unbinding from LDAP server: " + e);
		}
		finally
		{
			try
			{
				this.socket.close();
			}
			catch (IOException e)
			{
				Logger.logError("Error closing the socket to the LDAP server: " + e);
			}
			resetConnection();
		}
	}
	
	private final void resetConnection ()
	{
		this.inputStream = null;
		this.outputStream = null;
		this.socket = null;
	}

	/**
	 * Return whether the socket to the LDAP server is still open and the LDAP server
	 * might be used.
	 * @return True if the socket to the LDAP server is still open.
	 */
	public boolean isConnected()
	{
		// After disconnect the socket is null, so this reports false.
		if (null != this.socket)
		{
			return !this.socket.isClosed();
		}
		return false;
	}

	/**
	 * Update the last activity time stamp. This method has to be called when this LDAP client
	 * is used by a user.
	 */
	public void touch()
	{
		this.lastActivity = new Date();
	}
	
	@Override
	public String toString()
	{
		return "LDAP server at " + this.url.toString();
	}
}
