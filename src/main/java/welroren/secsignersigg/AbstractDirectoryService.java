/*
 * Provides the shared base for directory services: it keeps the managing context, the service id
 * and the session config, and hands naming, child lookup and linking to that context. Its three
 * cache getters return a cache named by the concrete class and the config identifier when a config
 * is set, and a per-thread cache otherwise. Group lookup for a user id resolves the user's auth
 * account name, then goes through the overridable getGroupsForUser, which calls
 * listGroupsMatching. Generic groups of one type are read from the repository by this service's id
 * and mapped by the caller's function.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.GenericUserGroup;

public abstract class AbstractDirectoryService implements DirectoryGroupSource {

    protected DirectoryServiceManager context;
    protected Long serviceId;
    /**
     * When null, every cache getter falls back to a per-thread cache; setContext replaces it, so
     * caches fetched after the call can differ from the ones fetched before.
     */
    protected IdentifiedSession config;

    protected AbstractDirectoryService(DirectoryServiceManager context, Long serviceId, IdentifiedSession config) {
	super();
	this.context = context;
	this.serviceId = serviceId;
	this.config = config;
    }

    // cache for the directory service users of the groups
    @Override
    @NotNull
    public Cache<String, DirectoryUserList> getAttributes() {
	if (config != null) {
	    // The cache name combines the concrete class with the config identifier, so two services
	    // of the same class and identifier get the same cache entries.
	    return CacheManager.getInstance().getOrCreateNamedCache(getClass(), config.getIdentifier(), String.class, DirectoryUserList.class);
	}

	return CacheManager.getInstance().getOrCreateThreadCache(getClass(), String.class, DirectoryUserList.class);
    }

    @Override
    @NotNull
    // cache for the group membership flags
    public Cache<String, Boolean> getFlags() {
	if (config != null) {
	    return CacheManager.getInstance().getOrCreateNamedCache(getClass(), config.getIdentifier(), String.class, Boolean.class);
	}

	return CacheManager.getInstance().getOrCreateThreadCache(getClass(), String.class, Boolean.class);
    }

    @NotNull
    public Cache<String, UniqueStringSet> getSetCache() {
	if (config != null) {
	    return CacheManager.getInstance().getOrCreateNamedCache(getClass(), config.getIdentifier(), String.class, UniqueStringSet.class);
	}

	return CacheManager.getInstance().getOrCreateThreadCache(getClass(), String.class, UniqueStringSet.class);
    }

    // builds a string of the form functionName=serviceName.identifier1.identifier2...
    public String formatMessage(String functionName, Object... cacheIdentifiers) {
	// Example: formatMessage("isMember", "g1", 5) on a service named "svc" gives
	// "isMember=svc.g1.5"; a null array adds nothing, while a null element adds "null".
	StringBuilder builder = new StringBuilder(functionName).append("=").append(getName());
	if (cacheIdentifiers != null) {
	    for (Object cacheIdentifier : cacheIdentifiers) {
		builder.append(".").append(cacheIdentifier);
	    }
	}

	return builder.toString();
    }

    // clears the cached group membership flags
    @Override
    public void refresh() {
	// Only the membership flags are cleared; the user list and string set caches keep their
	// entries.
	getFlags().clear();
    }

    @Override
    public Long getId() {
	return serviceId;
    }

    @Override
    public void setContext(IdentifiedSession config) {
	this.config = config;
    }

    @Override
    public DirectoryGroupSource withName(String name) {
	// This returns whatever the context returns, not this instance.
	return context.withName(name);
    }

    @Override
    public DirectoryGroupSource withDescription(String description) {
	return context.withDescription(description);
    }

    public List<DirectoryGroupSource> findChildren(String name) {
	return context.findChildren(name);
    }

    public void link(DirectoryGroupSource service, String name) {
	context.link(service, name);
    }

    // only supported by LDAP directory services
    @Override
    public String resolveName(String token) throws SecSignerException {
	Logger.logWarning("getDnForObjectSid() called for a non-LDAP directory service.");
	// Callers get null instead of an exception and must handle it.
	return null;
    }

    // only supported by LDAP directory services
    @Override
    public String resolveValue(String token) throws SecSignerException {
	Logger.logWarning("geObjectSidForDN() called for a non-LDAP directory service.");
	return null;
    }

    // only supported by LDAP directory services
    @Override
    public Collection<String> listValues(String name, String attribute, int limit) throws SecSignerException, ParseException {
	Logger.logWarning("getGroupMembers() called for a non-LDAP directory service.");
	// A null result here means the lookup is not supported, not that the group has no members.
	return null;
    }

    // gets the groups of the user with the given userId, looked up by the user's authentication account name.
    // a SecSignerException is thrown if dbExpected is set and the groups couldnt be found
    public List<DirectoryUserGroup> getGroupsForUserId(Long userId, Connection connection, boolean dbExpected) throws SecSignerException {
	List<DirectoryUserGroup> allGroups = new ArrayList<>();
	UserIdService userIdService = new UserIdService(RequestContext.getInstance(), null);
	try {
	    String userAuthName = userIdService.getAuthAccountName(userId, connection);
	    // This is a virtual call, so a subclass override such as the Azure AD one is used.
	    List<? extends DirectoryUserGroup> userGroups = getGroupsForUser(userAuthName, null, connection, dbExpected);
	    allGroups.addAll(userGroups);
	} catch (Exception e) {
	    Logger.logException(e);
	    if (dbExpected) {
		throw new SecSignerException("Error while querying all directory services for generic user groups for user with id " + userId, e);
	    }
	}

	return allGroups;
    }

    // gets the distinct reference ids of the groups from getGroupsForUserId.
    public List<Long> getGroupIdsForUser(Long userId, Connection connection, boolean dbExpected) throws SecSignerException {
	List<DirectoryUserGroup> groupsForUserId = getGroupsForUserId(userId, connection, dbExpected);
	if (CollectionUtils.isEmpty(groupsForUserId)) {
	    return Collections.emptyList();
	}
	// Groups with no reference id are dropped and duplicates are removed in first-seen order, so
	// ids [5, none, 5, 7] become [5, 7].
	return groupsForUserId.stream().map(DirectoryUserGroup::getReferenceId).filter(Optional::isPresent).map(Optional::get).distinct().collect(Collectors.toList());
    }

    // gets the groups of the given user
    public List<? extends DirectoryUserGroup> getGroupsForUser(String username, String userPrincipal, Connection connection, boolean dbExpected)
	    throws SecSignerException {
	return listGroupsMatching(username, userPrincipal, null, false, connection, dbExpected);

    }

    // loads the generic user groups of the given type for this service and maps each of them with the given mapper
    protected <G extends DirectoryUserGroup> Set<G> loadGenericGroups(Long userGroupTypeId, Function<GenericUserGroup, G> mapper, Connection connection,
	    boolean dbExpected) throws SecSignerException {
	try {
	    GenericUserGroupRepository repository = new GenericUserGroupRepository(RequestContext.getInstance(), null);
	    GenericUserGroup search = new GenericUserGroup();
	    search.setGenUserGroupTypeId(userGroupTypeId);
	    // The service id is used as the org id, so only groups of this service and the given type
	    // match.
	    search.setOrgId(serviceId);
	    List<GenericUserGroup> genericGroups = repository.findByExample(search, connection);
	    Set<G> result = new HashSet<>();

	    for (GenericUserGroup genericUserGroup : genericGroups) {
		// Results are collected in a set, so mapped groups that are equal collapse into one;
		// AbstractDirectoryServiceGroup compares by reference id.
		result.add(mapper.apply(genericUserGroup));
	    }

	    return result;
	} catch (SQLException e) {
	    throw new SecSignerException("Error while getting all generic user groups for service " + this, e);
	}
    }

    @Override
    public boolean containsGroup(DirectoryUserGroup group) {
	// A group counts as contained only if this service is enabled and the group's service has the
	// same group type and provider id.
	return isEnabled() && getGroupType() == group.getService().getGroupType()
		&& getProviderId().equals(group.getService().getProviderId());
    }

    @Override
    public abstract AbstractDirectoryService clone();

    public boolean isEnabled() {
	// This defaults to enabled; the Azure AD service overrides it with its provider's active flag.
	return true;
    }

    @Override
    public String toString() {
	// Exception messages that concatenate this show just the service name.
	return getName();
    }

}
