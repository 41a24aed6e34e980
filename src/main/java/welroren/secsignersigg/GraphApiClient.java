package welroren.secsignersigg;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.user.bo.IdProfile;

/**
 * Client of the Microsoft Graph API of an Azure AD tenant: looks up users, groups and group
 * memberships. It authorizes its requests with the delegated token of a user who logged in
 * through the tenant, or else with an access token of the application itself.
 */
public class GraphApiClient
{
	/** The base of the Graph API requests. */
	protected static final String GRAPH_URL = "https://graph.microsoft.com/v1.0";
	/** The scope of an access token of the application itself. */
	private static final String APP_SCOPE = "https://graph.microsoft.com/.default";

	protected final String tokenUrl;
	protected final TlsClientSessionCache sessionCache;
	protected final String clientId;
	private final String clientSecret;
	private final boolean useJdkUrlConnection;
	/** The tokens of a logged in user, or null to act as the application. */
	private HttpClientConfig delegated;
	/** The access token of the application, got on first use. */
	private HttpClientConfig appToken;

	/**
	 * @param tokenUrl
	 *            the token endpoint of the tenant.
	 * @param sessionCache
	 *            the TLS sessions of the connections.
	 * @param clientId
	 *            the ID of the application in the tenant.
	 * @param clientSecret
	 *            the secret of the application.
	 * @param delegated
	 *            the tokens of the user who logged in through the tenant, or null.
	 * @param useJdkUrlConnection
	 *            whether the JDK's URL connection is used instead of the own HTTP client.
	 */
	public GraphApiClient(final String tokenUrl, final TlsClientSessionCache sessionCache, final String clientId,
			final String clientSecret, final HttpClientConfig delegated, final boolean useJdkUrlConnection)
	{
		this.tokenUrl = tokenUrl;
		this.sessionCache = sessionCache;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.delegated = delegated;
		this.useJdkUrlConnection = useJdkUrlConnection;
	}

	/**
	 * @return the names separated by commas, as a $select parameter lists them.
	 */
	public static String joinStrings(final String[] names)
	{
		// An empty array gives an empty string, so "$select=" is sent with no names.
		return String.join(",", names);
	}

	private OAuthTokenClient tokenClient(final String scope)
	{
		// Built anew for each token request. The refresh passes a null scope.
		return new OAuthTokenClient(tokenUrl, sessionCache, null, clientId, clientSecret, scope, null, useJdkUrlConnection);
	}

	/**
	 * @return the access token that authorizes the requests.
	 */
	protected synchronized String getAccessToken() throws IOException
	{
		// Synchronized so that concurrent requests refresh or fetch a token only once.
		if (null != delegated)
		{
			if (delegated.isExpired())
				refreshAccessToken();
			return delegated.getAccessToken();
		}
		// Fetched on first use, after refreshAccessToken dropped it, or once it has expired. The
		// token string is wrapped in a JSON object so it can be held as an HttpClientConfig.
		if (null == appToken || appToken.isExpired())
		{
			final JsonObject json = new JsonObject(null);
			json.put("access_token", new JsonValue2(json, tokenClient(APP_SCOPE).requestClientCredentialsToken()));
			appToken = new HttpClientConfig(json);
		}
		return appToken.getAccessToken();
	}

	/**
	 * Gets a new access token: with the refresh token of the logged in user, or for the
	 * application.
	 */
	public synchronized void refreshAccessToken() throws IOException
	{
		// A user token without a refresh token is not renewed here. Only the application token is
		// dropped, so the next request fetches a new one when acting as the application.
		if (null != delegated && null != delegated.getRefreshToken())
			delegated = tokenClient(null).requestTokenByRefreshToken(delegated.getRefreshToken());
		else
			appToken = null;
	}

	/**
	 * Sends a request with the access token.
	 */
	protected DocumentContent sendAuthenticatedRequest(final String url, final String method,
			final Map<String, String> headers, final byte[] content, final String contentType,
			final boolean followRedirects) throws IOException, SecSignerException
	{
		// A copy, so the caller's map is not changed. Authorization and Accept replace any values
		// the caller set.
		final Map<String, String> allHeaders = new HashMap<String, String>();
		if (null != headers)
			allHeaders.putAll(headers);
		allHeaders.put("Authorization", "Bearer " + getAccessToken());
		allHeaders.put("Accept", "application/json");
		return HttpClient.httpRequest(url, method, allHeaders, content, contentType, true, useJdkUrlConnection,
				sessionCache, 0, Integer.MAX_VALUE, null, false);
	}

	private JsonObject get(final String url) throws SecSignerException, ParseException
	{
		return call(url, "GET", null);
	}

	private JsonObject call(final String url, final String method, final String jsonBody)
			throws SecSignerException, ParseException
	{
		final DocumentContent response;
		try
		{
			final Map<String, String> headers = new HashMap<String, String>();
			// advanced queries such as $count and endsWith need this header
			headers.put("ConsistencyLevel", "eventual");
			// Only a request with a JSON body sends content and a content type.
			response = sendAuthenticatedRequest(url, method, headers,
					null == jsonBody ? null : jsonBody.getBytes(StandardCharsets.UTF_8),
					null == jsonBody ? null : "application/json", true);
		}
		catch (final IOException ex)
		{
			throw new SecSignerException("The Graph API request " + method + " " + url + " failed: " + ex.getMessage(), ex);
		}
		// An empty answer is an error rather than an empty JSON object.
		if (null == response || null == response.getContent())
			throw new SecSignerException("The Graph API sent no answer to " + method + " " + url);
		try
		{
			return JsonParser.parse(response.getContent());
		}
		catch (final JsonParseException ex)
		{
			throw new ParseException("The answer of the Graph API to " + url + " is no JSON: " + ex.getMessage(), 0);
		}
	}

	/**
	 * @return all entries of a list, following the links to its further pages.
	 */
	private JsonArray getList(final String url) throws SecSignerException, ParseException
	{
		// Follows @odata.nextLink as a full URL until a page has none, holding all pages in
		// memory. Pages without "value" add nothing.
		final JsonArray all = new JsonArray(null);
		String next = url;
		while (null != next)
		{
			final JsonObject page = get(next);
			final JsonArray values = page.getArray("value");
			if (null != values)
				for (final JsonValue value : values)
					all.addElement(value);
			next = page.getString("@odata.nextLink");
		}
		return all;
	}

	private static String quote(final String value)
	{
		// OData string literal, where a quote is doubled: O'Neil becomes 'O''Neil'.
		return "'" + value.replace("'", "''") + "'";
	}

	private static String encode(final String value)
	{
		// Form encoding writes a space as +, so it is turned into %20: "a b" becomes a%20b. A
		// literal + is already %2B, so only spaces are changed.
		return StringUtil.urlEncodeUtf8(value).replace("+", "%20");
	}

	private static List<String> strings(final JsonArray values, final String name)
	{
		final List<String> result = new ArrayList<String>();
		for (int i = 0; i < values.size(); i++)
		{
			// A null name reads the entries as plain strings. Entries with no value are skipped,
			// so the list can be shorter than the array.
			final String value = null == name ? values.toStringList().get(i) : values.getObject(i).getString(name);
			if (null != value)
				result.add(value);
		}
		return result;
	}

	/**
	 * @return the ID of the group with that display name.
	 * @throws GroupNotFoundException
	 *             with code 2 if there is no such group, with code 3 if the name is not unique.
	 */
	public String getGroupIdByName(final String name) throws SecSignerException, ParseException, GroupNotFoundException
	{
		// All pages are read, so a second group with the same name is counted.
		final JsonArray groups = getList(GRAPH_URL + "/groups?$filter=" + encode("displayName eq " + quote(name))
				+ "&$select=id");
		if (groups.isEmpty())
			throw new GroupNotFoundException("There is no group '" + name + "' in Azure AD.", 2);
		if (groups.size() > 1)
			throw new GroupNotFoundException("There are " + groups.size() + " groups '" + name + "' in Azure AD.", 3);
		return groups.getObject(0).getString("id");
	}

	/**
	 * @return whether the user is a member of the group, directly or through other groups.
	 */
	public boolean isUserMemberOfGroup(final String user, final String groupId) throws SecSignerException, ParseException
	{
		// Double quotes are removed from the id so the JSON body stays well formed.
		final JsonObject answer = call(GRAPH_URL + "/users/" + encode(user) + "/checkMemberGroups", "POST",
				"{\"groupIds\":[\"" + groupId.replace("\"", "") + "\"]}");
		final JsonArray ids = answer.getArray("value");
		// True only if the answer lists the id exactly; a missing value counts as no membership.
		return null != ids && ids.toStringList().contains(groupId);
	}

	/**
	 * @return the IDs of all groups that the user is a member of.
	 */
	public String[] getMemberGroupIds(final String user) throws SecSignerException
	{
		try
		{
			// securityEnabledOnly false asks for all groups, not only security groups.
			final JsonObject answer = call(GRAPH_URL + "/users/" + encode(user) + "/getMemberGroups", "POST",
					"{\"securityEnabledOnly\":false}");
			final JsonArray ids = answer.getArray("value");
			return null == ids ? new String[0] : strings(ids, null).toArray(new String[0]);
		}
		catch (final ParseException ex)
		{
			// Parse errors are wrapped so callers handle one exception type.
			throw new SecSignerException("Could not read the groups of '" + user + "' from the Graph API: " + ex.getMessage(), ex);
		}
	}

	/**
	 * @return the groups with that display name, with the listed attributes.
	 */
	public JsonArray findGroupsByName(final String name, final String... select) throws SecSignerException, ParseException
	{
		return getList(GRAPH_URL + "/groups?$filter=" + encode("displayName eq " + quote(name)) + "&$select="
				+ joinStrings(select));
	}

	/**
	 * @return the groups whose display name starts with the prefix, with the listed attributes.
	 */
	public JsonArray searchGroupsByPrefix(final String prefix, final String[] select) throws SecSignerException, ParseException
	{
		return getList(GRAPH_URL + "/groups?$filter=" + encode("startswith(displayName," + quote(prefix) + ")")
				+ "&$select=" + joinStrings(select));
	}

	/**
	 * @return the members of a group, with the attributes listed in select.
	 * @param transitive
	 *            whether the members of member groups are included.
	 */
	public JsonArray getGroupMembers(final String groupId, final boolean transitive, final String select)
			throws SecSignerException, ParseException
	{
		// The select string is appended without encoding, unlike the filters.
		return getList(GRAPH_URL + "/groups/" + encode(groupId) + (transitive ? "/transitiveMembers" : "/members")
				+ (null == select ? "" : "?$select=" + select));
	}

	/**
	 * @return the e-mail addresses of the users whose address or name starts with the prefix.
	 */
	public String[] searchUserEmails(final String prefix) throws SecSignerException, ParseException
	{
		// One prefix is matched against both the address and the display name. Users without a
		// mail address are dropped from the result.
		final String filter = "startswith(mail," + quote(prefix) + ") or startswith(displayName," + quote(prefix) + ")";
		return strings(getList(GRAPH_URL + "/users?$filter=" + encode(filter) + "&$select=mail"), "mail")
				.toArray(new String[0]);
	}

	/**
	 * @return the profile of a user.
	 */
	public IdProfile getUserProfile(final String user) throws SecSignerException, ParseException
	{
		// The user is encoded into the path, so either an object ID or a user principal name fits.
		final JsonObject json = get(GRAPH_URL + "/users/" + encode(user)
				+ "?$select=id,givenName,surname,department,mail,userPrincipalName,onPremisesSecurityIdentifier");
		final IdProfile profile = new IdProfile();
		profile.setFirstName(json.getString("givenName"));
		profile.setLastName(json.getString("surname"));
		profile.setDepartment(json.getString("department"));
		profile.setEmailAddress(json.getString("mail"));
		profile.setUserPrincipalName(json.getString("userPrincipalName"));
		// The Azure object id is stored as the AD object GUID, and the on-premises SID as the AD
		// SID.
		profile.setAdObjectGUID(json.getString("id"));
		profile.setAdObjectSid(json.getString("onPremisesSecurityIdentifier"));
		return profile;
	}

	/**
	 * Removing the Microsoft Purview protection of a PDF document needs the Microsoft Information
	 * Protection service, which the Graph API does not offer; this server has no access to it, so
	 * such documents are refused.
	 *
	 * @throws IOException always, naming the document's protection as the reason
	 */
	public byte[] decryptPurviewPdf(final PdfDocument pdfDocument, final String loginName) throws IOException, ParseException
	{
		throw new IOException("The PDF document of '" + loginName + "' is protected by Microsoft Purview, "
				+ "and this server has no access to the Microsoft Information Protection service to remove the protection.");
	}
}
