package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.OidcIdentityProv;
import welroren.workflow.bo.UserGroupIpRange;

/**
 * Directory service backed by one OIDC identity provider; groups and memberships are resolved
 * through the Graph API.
 */
public class AzureAdDirectoryService extends AbstractGenericUserGroupFinder {

    private OidcIdentityProv provider;

    public AzureAdDirectoryService(DirectoryServiceManager context, Long orgId, OidcIdentityProv provider, IdentifiedSession config) {
        super(context, orgId, config);
        this.provider = provider;
    }

    /**
     * createAllServices creates one directory service for each OIDC identity provider of the given organisation.
     *
     * @param connection
     *            Used to query the OIDC identity providers
     * @param orgId
     *            Used to query the OIDC identity providers for the given organisationID = orgID
     * @return one AzureAdDirectoryService per OIDC identity provider, or an empty list if there is none.
     * @throws SecSignerException
     *             The method throws a SecSignerException if an error occurs while querying the database
     */
    public static List<? extends DirectoryGroupSource> createAllServices(DirectoryServiceManager context, Connection connection, Long orgId, IdentifiedSession config)
	    throws SecSignerException {
	OidcIdentityProviderDao dao = new OidcIdentityProviderDao(RequestContext.getInstance(), null);

	try {
	    List<OidcIdentityProv> oidcIdentityProviders = dao.findActiveByOrg(orgId, connection);
	    // An organisation with no active provider yields an empty list rather than an error.
	    if (oidcIdentityProviders.isEmpty()) {
		return Collections.emptyList();
	    }

	    return oidcIdentityProviders.stream().map(oidcIdentityProv -> new AzureAdDirectoryService(context, orgId, oidcIdentityProv, config))
		    .collect(Collectors.toList());
	} catch (SQLException e) {
	    throw new SecSignerException("Error while querying all oidc identity providers for directory service usage", e);
	}
    }

    public OidcIdentityProv getProvider() {
	return provider;
    }

    // the directory service type of this service is Azure AD
    @Override
    public DirectoryServiceType getGroupType() {
	return DirectoryServiceType.AZUREAD;
    }

    // hash code, computed on first use and cached
    private int cachedHashCode;

    /**
     * The hash code is built from the provider id, the group type id and the name.
     */
    @Override
    public int hashCode() {
	if (cachedHashCode == 0) {
	    // The provider id, group type id and name must not change after first use, or the cached
	    // value becomes stale.
	    String toHash = getProviderTypeId() + ":" + getGroupTypeId() + ":" + getName();
	    cachedHashCode = toHash.hashCode();
	}
	return cachedHashCode;
    }

    // equal if the directory service type and the hash code are equal
    @Override
    public boolean equals(Object obj) {
	if (!(obj instanceof AbstractDirectoryService)) {
	    return false;
	}
	// Equality rests on hash codes, so two services whose keys collide compare as equal.
	return SoapUtils.equalsNonNull(((DirectoryGroupSource) obj).getGroupType(), getGroupType()) && hashCode() == obj.hashCode();
    }

    // enabled if the provider is active
    @Override
    public boolean isEnabled() {
	return SoapUtils.isExactlyTrue(provider.getActive());
    }

    // findGroupsByName using the Graph API Client and transforming the result into the group type via the toGroups() method.
    // If there is an error while parsing the result, an exception is thrown.
    @Override
    public List<? extends DirectoryUserGroup> findGroupsByName(String pattern, Connection connection, boolean sendReport) throws SecSignerException {
	try {
	    GraphApiClient graphClient = getGraphClient(connection);
	    JsonArray results = graphClient.findGroupsByName(pattern, "id", "displayName");
	    return toGroups(results, connection);
	} catch (ParseException e) {
	    throw new SecSignerException("Error while parsing graph api client result", e);
	}
    }

    // searches the groups by prefix using the Graph API Client
    @Override
    public List<? extends DirectoryUserGroup> findGroupsByUser(String pattern, Connection connection, boolean sendReport) throws SecSignerException {
	try {
	    GraphApiClient graphClient = getGraphClient(connection);

	    JsonArray groups = graphClient.searchGroupsByPrefix(pattern, new String[] { "id", "displayName" });
	    return toGroups(groups, connection);
	} catch (ParseException e) {
	    throw new SecSignerException("Error while parsing graph api client result", e);
	}
    }

    // converts a Graph API result array into directory service groups
    protected List<? extends DirectoryUserGroup> toGroups(JsonArray results, Connection connection) {
	// A group that cannot be converted ends the whole conversion with an unchecked
	// RuntimeException.
	return StreamSupport.stream(Spliterators.spliteratorUnknownSize(results.iterator(), 0), false).map(jsonValue -> {
	    try {
		return toGroup(jsonValue);
	    } catch (SecSignerException e) {
		throw new RuntimeException("Error while parsing graph api client result", e);
	    }
	}).collect(Collectors.toList());

    }

    // creates a group from the id and displayName of a Graph API JSON object
    private final DirectoryUserGroup toGroup(JsonValue jsonValue) throws SecSignerException {
	if (jsonValue instanceof JsonObject) {
	    JsonObject jsonObject = (JsonObject) jsonValue;
	    Map<String, Object> all = jsonObject.toMap();
	    // A missing "id" or "displayName" field throws NullPointerException here, not a
	    // SecSignerException.
	    String value = all.get("id").toString();
	    String name = all.get("displayName").toString();
	    String displayName = StringUtil.unescapeUnicode(name);
	    return new AzureAdDirectoryServiceGroup(this, value, displayName, null, null);
	}
	throw new SecSignerException("Unexpected JSON result: " + jsonValue);
    }

    // Getting the graph client: the delegated one if present, otherwise one using the app access token
    protected GraphApiClient getGraphClient(Connection connection) throws SecSignerException {
	// A client held by the session is preferred; the app-token client is created only when there
	// is none and a DB connection is available.
	Optional<GraphApiClient> graphClient = findGraphClient();
	if (graphClient.isPresent()) {
	    return graphClient.get();
	}

	if (connection == null) {
	    throw new SecSignerException(
		    "Error while using graph API client, delegated token expected, but needed DB connection for app access token fallback was null");
	}

	return createGraphClient(connection);
    }

    protected Optional<GraphApiClient> findGraphClient() {
	if (config == null) {
	    return Optional.empty();
	}

	GraphApiClient graphApiClient = config.getLayout();
	return Optional.ofNullable(graphApiClient);
    }

    protected GraphApiClient createGraphClient(Connection connection) {
	boolean useJdkUrlConnection = RequestContext.getInstance().getSettings().isUseJdkUrlConnection();
	return new GraphApiClient(provider.getTokenUrl(), RequestContext.getInstance().getTlsSessionCache(), provider.getClientId(), provider.getClientSecret(), null,
	        useJdkUrlConnection);
    }

    @Override
    public String toString() {
	return "AzureAdDirectoryService [provider=" + provider + "]";
    }

    @Override
    public String getName() {
	return getProvider().getName();
    }

    @Override
    protected Long getProviderTypeId() {
	return getProvider().getId();
    }

    @Override
    protected Long getGroupTypeId() {
	// Type id 2 is the same value the group classes pass as the group type.
	return 2L;
    }

    @Override
    protected DirectoryUserGroup createGroup(GenericUserGroup userGroup, ExtUserGroup extUserGroup, Connection connection) {
	Long generalId = null;
	String groupName = null;
	String groupDescription = null;
	if (extUserGroup != null) {
	    groupName = extUserGroup.getExternalId();
	    generalId = extUserGroup.getId();
	    groupDescription = extUserGroup.getDescription();
	}

	// The external group id becomes the group id and the DN becomes the description; both stay
	// null when extUserGroup is null.
	return new AzureAdDirectoryServiceGroup(this, groupName, groupDescription, userGroup.getId(), generalId);
    }

    /**
     * Function getGroupsForUser gets the groups that a user is in. If the member groups cannot be fetched, an exception is thrown when dbExpected is set.
     */
    @Override
    public List<? extends DirectoryUserGroup> getGroupsForUser(String username, String userPrincipal, Connection connection, boolean dbExpected)
	    throws SecSignerException {
	List<DirectoryUserGroup> allGroups = new ArrayList<>();
	Set<String> groupIds = Collections.emptySet();

	// When dbExpected is false, a failed lookup leaves groupIds empty, so the user matches no
	// groups.
	try {
	    groupIds = getMemberGroupIds(username);
	} catch (SecSignerException | ParseException e) {
	    if (dbExpected) {
		throw new SecSignerException("Error while fetching all member groups for username " + username + " with DN='" + userPrincipal + "'.", e);
	    }
	}

	for (DirectoryUserGroup group : getGenericGroups(connection, dbExpected)) {
	    // add every group that the user is part of
	    if (group instanceof AzureAdDirectoryServiceGroup) {
		// This call may resolve the id through Graph and persist it as a side effect.
		if (groupIds.contains(((AzureAdDirectoryServiceGroup) group).getExternalGroupId(connection))) {
		    allGroups.add(group);
		}
	    }
	}
	return allGroups;
    }

    /**
     * function getMemberGroupIds() uses the GraphApiClient to get the ids of the groups the user is a member of.
     * The result is cached per user.
     */
    public Set<String> getMemberGroupIds(String username) throws SecSignerException, ParseException {
	// The key includes the service name, so the same user name under two providers gets separate
	// cache entries.
	String cacheKey = KeyValueMap.buildCacheKey(getName(), "userMemberGroups", username);
	Cache<String, UniqueStringSet> cache = getSetCache();
	if (cache.containsKey(cacheKey)) {
	    return cache.get(cacheKey);
	} else {
	    Optional<GraphApiClient> graph = findGraphClient();
	    if (!graph.isPresent()) {
		Logger.logVerbose("No graph api client is available, the current used might not have logged in via azure ad");
		// The empty result is not cached, so the next call tries again.
		return Collections.emptySet();
	    }
	    // Assumes put returns the stored value.
	    return cache.put(cacheKey, UniqueStringSet.of(Arrays.asList(graph.get().getMemberGroupIds(username))));
	}
    }

    // checks if the user is a member of one of the given groups and if the client's IP address is allowed for it
    @Override
    public boolean isInIpRange(String username, String userPrincipal, Set<DirectoryUserGroup> groups, InetAddress inetAddress, List<UserGroupIpRange> ipRanges,
	    Connection connection, boolean throwOnError) throws SecSignerException {
	// Null or empty groups always mean not in range.
	if (groups == null || groups.isEmpty()) {
	    // no groups, no check
	    Logger.logTrace("No user groups were given, so user with name " + username + " is not a member of the empty user group set.");
	    return false;
	}

	try {
	    Set<String> memberGroupIds = getMemberGroupIds(username);
	    for (DirectoryUserGroup group : groups) {
		// Every given group must be an AzureAdDirectoryServiceGroup, otherwise ClassCastException.
		AzureAdDirectoryServiceGroup entraGroup = (AzureAdDirectoryServiceGroup) group;
		// Called for its side effect: it fills groupId, which getExternalId reads next.
		entraGroup.getExternalGroupId(connection);

		if (memberGroupIds.contains(entraGroup.getExternalId())) {
		    if (entraGroup.isIpAllowed(inetAddress, ipRanges)) {
			return true;
		    }

		    // group matched, but "members" of that group are not allowed from this ip
		    Logger.logTrace("User " + username + ", userGroup " + entraGroup.getExternalId() + ", org " + serviceId
			    + " would have been a member of the group, but will be ignored because of the client's IP address.");
		}
	    }

	    Logger.logTrace("User " + username + " is member of the following user groups " + memberGroupIds + " but only the following groups were checked: " + groups);

	} catch (SecSignerException | ParseException e) {
	    Logger.logException(e);

	    if (throwOnError) {
		throw new SecSignerException("Error while checking group membership. Reason: " + e.getLocalizedMessage(), e);
	    }
	}

	return false;
    }

    @Override
    public AzureAdDirectoryService clone() {
	return new AzureAdDirectoryService(context, serviceId, provider, config);
    }

}
