/*
 * Gathers one org's directory group sources (SecSign ID server groups, Azure AD and external LDAP)
 * and answers group and membership queries by running them across the active sources and merging
 * what they return. load builds an instance through initServices, which fills the configured list
 * and the domain and SID lookups. create clones the per-request instance and gives it a session
 * context, which reaches the sources once they are enabled; getActiveServices enables all sources
 * on first use if none were chosen. rebuildHierarchyWithProcesses fills groupsByReferenceId and
 * groupsByRequest, which getGroupHierarchies, isMemberByDn and getAncestorClosure read, so those
 * find nothing before a rebuild. Per-source query results are cached for 30 minutes.
 */
package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.GenGrpHierarchy;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.OidcIdentityProv;
import welroren.user.bo.UserGroup;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.OrgProcessAccess;
import welroren.workflow.bo.UserGroupIpRange;

/**
 * Configures directory services used regarding a given org.
 */
public class DirectoryServiceManager extends AbstractDirectoryService {
    
    /**
     * The context propagated to the active directory services.
     */
    private IdentifiedSession context3;
    
    /**
     * All configured directory services, including disabled ones.
     */
    private List<DirectoryGroupSource> services;
    
    /**
     * All directory services that have been enabled.
     */
    private List<DirectoryGroupSource> activeServices;
    
    /**
     * Provides directory services by the Windows SID of their default domain.
     */
    private Map<String, DirectoryGroupSource> servicesBySid;
    
    /**
     * Provides directory services by their normalized default domain.
     */
    private Map<String, DirectoryGroupSource> servicesByDomain;
    
    /**
     * Provides directory services by e-mail domain.
     */
    private Map<String, DirectoryGroupSource> servicesByEmailDomain;
    
    /**
     * Provides the groups by their reference ID.
     */
    /*package*/ Map<Long, DirectoryUserGroup> groupsByReferenceId;

    /**
     * Provides the granting groups by the request ID of each data process
     * they grant access to.
     */
    private Map<String, Set<DirectoryUserGroup>> groupsByRequest;
    
    /**
     * Whether we were initialized.
     */
    private boolean initialized;

    /**
     * @param connection
     *          an optional database connection to read from (can be null)
     * @param orgId
     *      the Org whose directory services to enumerate
     * @return the loaded manager
     */
    public static DirectoryServiceManager load(Long orgId, Connection connection) throws SecSignerException {
        // The manager is built without a session, so context3 is still null while initServices
        // creates the sources and propagateContext has nothing to push until a context is set by
        // create.
        return new DirectoryServiceManager(null, orgId).initServices(connection);
    }
    
    /**
     * Wraps the singleton provided by {@link RequestContext} with the given context and orgId.
     *
     * @param context
     *      a context to restrict the available directory services with
     * @param orgId
     *      the Org whose directory services to enumerate
     * @return a copy of the manager using the given context
     */
    public static DirectoryServiceManager create(IdentifiedSession context, Long orgId) {
        // Working on a clone keeps the shared instance's active list untouched when this caller
        // enables services or sets a context.
        DirectoryServiceManager manager =
                RequestContext.getInstance().getDirectoryServiceManager(orgId).clone();
        manager.setContext(context);
        manager.context3 = context;
        // A fresh clone has an empty activeServices list, so this call reaches no source yet; the
        // context is pushed when enableServicesOfType or enableAllServices runs propagateContext
        // on the newly enabled clones.
        manager.propagateContext();
        return manager;
    }

    /**
     * Ctor.
     *
     * @param config
     *      a configuration used to parse the configured directory services
     * @param orgId
     *      the Org whose directory services to enumerate
     */
    private DirectoryServiceManager(IdentifiedSession config, Long orgId) {
        super(null, orgId, config);
        this.context = this;
        this.services = new ArrayList<>();
        this.activeServices = new ArrayList<>();
        this.groupsByRequest = new HashMap<>();
        this.groupsByReferenceId = new HashMap<>();
        this.servicesBySid = new HashMap<>();
        this.servicesByDomain = new HashMap<>();
        this.servicesByEmailDomain = new HashMap<>();
    }
    
    /**
     * Activate the given service type.
     * @param type the type of directory service to activate
     * @return <b>this</b> with the requested service enabled, for call chaining
     */
    public DirectoryServiceManager enableServiceType(DirectoryServiceType type) {
        return enableServicesOfType(type, null);
    }
    
    /**
     * Activate the given service type for the given Org ID.
     * @param type
     *      the type of directory service to activate
     * @param orgId 
     *      the ID of an Org to include ldap services for
     * @return <b>this</b> with the requested service enabled, for call chaining
     */
    public DirectoryServiceManager enableServicesOfType(DirectoryServiceType type, Integer orgId) {
        // Entries for which activeServices.contains reports a match are skipped, so calling this
        // repeatedly for different types adds to the active set instead of rebuilding it.
        for (DirectoryGroupSource service : this.services) {
            if (activeServices.contains(service)) {
                continue;
            }
            // Activate LDAP services for any Org id requested…
            if (SoapUtils.equalsNullSafe(service.getGroupType(), type)) {
                // A source typed LDAP must be an ExtLdapDirDirectoryService or the cast throws
                // ClassCastException; it is enabled only when isIdAllowed accepts the given orgId,
                // which is null when reached through enableServiceType.
                if (SoapUtils.equalsNullSafe(service.getGroupType(), DirectoryServiceType.LDAP)) {
                    ExtLdapDirDirectoryService ldapService = (ExtLdapDirDirectoryService) service;
                    if (ldapService.isIdAllowed(orgId)) {
                        // Clone the service…
                        activeServices.add(service.clone());
                    }
                } else {
                    activeServices.add(service.clone());
                }
            }
        }
        // The flag is set even when no source matched, so getActiveServices will not fall back to
        // enabling everything; enabling a type with no configured source leaves the manager with
        // no active sources.
        this.initialized = true;
        propagateContext();
        return this;
    }
    
    /**
     * Activate all services.
     * @return <b>this</b> with all services enabled, for call chaining
     */
    public DirectoryServiceManager enableAllServices() {
        // Replaces the whole active list with a clone of every configured source, discarding any
        // earlier selection and its clones.
        this.activeServices = services.stream().map(DirectoryGroupSource::clone).collect(Collectors.toList());
        this.initialized = true;
        propagateContext();
        return this;
    }
    
    @Override
    public DirectoryGroupSource withName(String sid) {
        // Returns null when no source registered this SID in initServices.
        return servicesBySid.get(sid);
    }
    
    @Override
    public DirectoryGroupSource withDescription(String dn) {
        // Walks from the full normalized DN up towards its root, dropping the first RDN each round
        // until a registered domain matches; for a normalized DN "a,b,c" it tries "a,b,c", then
        // "b,c", then "c", and returns null after that.
        String subtree = LdapConnector.normalizeDn(dn);
        while (true) {
            DirectoryGroupSource result = servicesByDomain.get(subtree);
            if (null != result) {
                Logger.logTrace("Will use the directory service of domain '" + subtree + "' for queries regarding the DN '" + dn + "'.");
                return result;
            }
            int i = subtree.indexOf(',');
            if (0 > i) {
                return null;
            }
            // A DN ending in a comma stops the walk here instead of looking up an empty suffix.
            if (i + 1 >= subtree.length()) {
                return null;
            }
            subtree = subtree.substring(i + 1);
        }
    }
    
    /**
     * @param email
     *      the alleged e-mail address of a user to return the e-mail domain of
     * @return the alleged e-mail domain (everything that follows the '@') or
     *      null if the given e-mail is null or without an '@'.
     */
    private static String emailDomain(String email) {
        if (null == email) {
            return null;
        }
        int i = email.indexOf('@');
        if (i < 0) {
            Logger.logWarning("Cannot look up a directory service for the alleged e-mail address '" + email + "' since it does not contain an '@'.");
            return null;
        }
        if (i + 1 >= email.length()) {
            Logger.logWarning("Cannot look up a directory service for the alleged e-mail address '" + email + "' since it does not contain anything after the '@'.");
            return null;
        }
        return email.substring(i + 1);
    }

    @Override
    public List<DirectoryGroupSource> findChildren(String email) {
        // The result always starts with the source linked to the e-mail domain through link, if
        // any, and then lists every domain-registered source once; sources without a description
        // are included only through that link. An address without a usable domain gives an empty
        // list.
        String domain = emailDomain(email);
        if (null == domain) {
            return Collections.emptyList();
        }
        List<DirectoryGroupSource> list = new ArrayList<>();
        DirectoryGroupSource preferredService = servicesByEmailDomain.get(domain);
        if (null != preferredService) {
            Logger.logTrace("Will try the directory service '" + preferredService + "' to look up users in the e-mail domain '" + domain + "' first.");
            list.add(preferredService);
        }
        for (DirectoryGroupSource service: servicesByDomain.values()) {
            if (!list.contains(service)) {
                list.add(service);
            }
        }
        return list;
    }
    
    @Override
    public void link(DirectoryGroupSource service, String email) {
        String domain = emailDomain(email);
        if (null == domain) {
            return;
        }
        // A later link for the same e-mail domain replaces the earlier source.
        servicesByEmailDomain.put(domain, service);
    }

    /**
     * Get the LDAP service by its external LDAP directory ID.
     * @param extLdapDirId
     *                  the ID of the extldapDir object in the database
     * @return the service identified or {@code null}
     */
    public ExtLdapDirDirectoryService findLdapServiceById(Long extLdapDirId) {
        // Searches the configured sources, not the active clones, so the returned instance does
        // not carry a context set through create.
        for (DirectoryGroupSource service: services) {
            if (service instanceof ExtLdapDirDirectoryService) {
                ExtLdapDirDirectoryService result = (ExtLdapDirDirectoryService) service;
                if (result.getConnector().getExtLdapDirId().equals(extLdapDirId)) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Reads all directory services from the database, creating an abstract service
     * representation for each of them.
     * @param connection
     *      a database connection to read from
     * @return <b>this</b>, for call chaining
     */
    private final DirectoryServiceManager initServices(Connection connection) throws SecSignerException {
        // The order of these calls fixes the order of services and of any list built by
        // enableAllServices, and with it the order in which queries visit the sources and which
        // one answers first in listGroupsMatching when findOnlyFirst is set.
        this.services.addAll(SecSignDirectoryService.createSingletonList(this, connection, serviceId, context3));
        this.services.addAll(AzureAdDirectoryService.createAllServices(this, connection, serviceId, context3));
        this.services.addAll(ExtLdapDirDirectoryService.createAll(this, serviceId, connection, context3));
        
        // Refresh lookup from AD SID => service…
        activate_all_services:
        for (DirectoryGroupSource service: this.services) {
            // Try the domain…
            String domain = service.getDescription();
            // Sources without a description are left out of both lookups and are reached only
            // through activeServices or link.
            if (null == domain) {
                continue;
            }
            // domain → service
            servicesByDomain.put(LdapConnector.normalizeDn(domain), service);
            // SID → service
            String sid = service.resolveValue(domain);
            // The domain entry is already stored at this point, so a source whose SID cannot be
            // resolved is still found by DN, only not by SID.
            if (null == sid) {
                Logger.logError("Could not find the SID of the default domain '" + domain + "'.");
                continue activate_all_services;
            }
            Logger.logInfo("The Windows SID of the domain '" + domain + "' is " + sid + ".");
            servicesBySid.put(sid, service);
        }
        
        return this;
    }
    
    /**
     * Refreshes the context of every active directory service.
     */
    private final void propagateContext() {
        // Only active sources receive the context; the configured originals in services keep
        // whatever context they were created with.
        if (null == this.context3) {
            // Nothing to propagate
            return;
        }
        for (DirectoryGroupSource service: activeServices) {
            service.setContext(this.context3);
        }
    }
    
    @Override
    public DirectoryServiceManager clone() {
        // services and the group maps are copied shallowly. activeServices starts empty and
        // initialized stays false, so the clone enables all services on first use unless a type is
        // enabled. The SID, domain and e-mail maps are copied shallowly as well.
        DirectoryServiceManager manager = new DirectoryServiceManager(this.context3, getId());
        manager.services = new ArrayList<>(this.services);
        manager.activeServices = new ArrayList<>();
        manager.context3 = this.context3;
        manager.groupsByRequest = new HashMap<>(this.groupsByRequest);
        manager.groupsByReferenceId = new HashMap<>(this.groupsByReferenceId);
        manager.servicesBySid = new HashMap<>(this.servicesBySid);
        manager.servicesByDomain = new HashMap<>(this.servicesByDomain);
        manager.servicesByEmailDomain = new HashMap<>(this.servicesByEmailDomain);
        return manager;
    }

    /**
     * Each id is looked up in groupsByReferenceId; a found group maps to itself plus all groups
     * reachable through its child links, and ids without a registered group are left out of the
     * result. The map is empty until rebuildHierarchyWithProcesses has run.
     */
    public Map<Long, Set<DirectoryUserGroup>> getGroupHierarchies(List<Long> dataProcessIds) {
        final Map<Long, Set<DirectoryUserGroup>> result = new HashMap<>();
        for (Long refId : dataProcessIds) {
            final DirectoryUserGroup group = groupsByReferenceId.get(refId);
            if (group != null) {
                result.put(refId, getAllDescendants(group));                
            }
        }
        return result;
    }
    
    /**
     * Reads the generic user group row and resolves it; on a SecSignerException or SQLException it
     * throws a wrapped exception when errorOnFailure is set, otherwise it logs a warning and
     * returns null.
     */
    public DirectoryUserGroup getGenericUserGroup(Long userGroupId, Connection connection, boolean errorOnFailure) throws SecSignerException {
        try {
            GenericUserGroupRepository genericUserGroupService = new GenericUserGroupRepository(RequestContext.getInstance(), null);
            GenericUserGroup userGroup = genericUserGroupService.getById(userGroupId, connection);
            return resolveGenericUserGroup(userGroup, connection, errorOnFailure);
        } catch (SecSignerException | SQLException e) {
            final String msg = "Could not get details of the generic user group " + userGroupId + ": " + e.getMessage();
            Logger.logException(e);
            if (errorOnFailure) {
                throw new SecSignerException(msg,  e);
            } else {
                Logger.logWarning(msg);
            }
        }
        return null;
    }
    
	public DirectoryUserGroup resolveGenericUserGroup(GenericUserGroup userGroup, Connection connection, boolean errorOnFailure) throws SecSignerException {
		DirectoryUserGroup group;
		// One cache entry per generic user group id, so later calls for the same id return the
		// cached group object without touching the database.
		final String cacheKey = "DirectoryServices::forGenericUserGroupId=" + userGroup.getGenericUserGroupId();
		final Cache<String, DirectoryUserGroup> cache = getGroupObjectCache();
		final Optional<DirectoryUserGroup> optGroup = cache.lookup(cacheKey);
		if (optGroup.isPresent()) {
			return optGroup.get();
		}
		
		AbstractDirectoryServiceGroup returnedGroup = null;
		
		try {
			// The two type checks are independent; if both held, the group built in the type-two
			// branch would replace the SecSign one.
			if (userGroup.isTypeOne()) {
				SecSignDirectoryService secSignService = new SecSignDirectoryService(this, serviceId, config);
				// The SecSign group uses the reference id, converted to a string, as its external
				// id.
				returnedGroup = new SecSignDirectoryServiceGroup(secSignService, userGroup.getReferenceId().toString(), userGroup.getName(), userGroup.getGenericUserGroupId());
			}
	
			if (userGroup.isTypeTwo()) {
    		// A type-two group delegates to its external user group, whose provider id selects
    		// either an LDAP connector or an OIDC identity provider for this org; only the Azure
    		// AD group is given the external group's id.
    		final ExtUserGroup ldapGrp = new ExtUserGroupService(RequestContext.getInstance(), null).getById(userGroup.getReferenceId(), connection);
				if (ldapGrp == null) {
					Logger.logWarning("No external user group could be found for referenceid " + userGroup.getReferenceId() + " in generic user group " + userGroup);
				} else if (ldapGrp.isLdapDir()) {
					final ExtLdapDirService ldapDirService = new ExtLdapDirService(RequestContext.getInstance(), null);
					final LdapConnector ldconn = ldapDirService.getConnector(ldapGrp.getExtUserGroupProvId(), serviceId, connection);

					ExtLdapDirDirectoryService ldapDirService0 = new ExtLdapDirDirectoryService(this, serviceId, ldconn, config);
					returnedGroup = new LdapDirectoryServiceGroup(ldapDirService0, null, ldapGrp.getName(), userGroup.getGenericUserGroupId(), null);
				} else if (ldapGrp.isOidcIdentityProv()) {
					final OidcIdentityProviderDao dao = new OidcIdentityProviderDao(RequestContext.getInstance(), null);
					final OidcIdentityProv oidc = dao.findByIdForOrg(ldapGrp.getExtUserGroupProvId(), serviceId, connection);
					AzureAdDirectoryService azAdService0 = new AzureAdDirectoryService(this, serviceId, oidc, config);
					returnedGroup = new AzureAdDirectoryServiceGroup(azAdService0, null, ldapGrp.getName(), userGroup.getGenericUserGroupId(), ldapGrp.getId());
				}
			}
		} catch (SecSignerException | SQLException e) {
            final String msg = "Could not get details of the generic user group " + userGroup.getGenericUserGroupId() + ": " + e.getMessage();
            Logger.logException(e);
            if (errorOnFailure) {
                throw new SecSignerException(msg,  e);
            } else {
                Logger.logWarning(msg);
            }
		}
		
		// 30 minutes is 1,800,000 ms. returnedGroup stays null when neither type matched, the
		// external group was missing or of neither kind, or a caught error was not rethrown; the
		// method returns whatever cache.put gives back for that value.
		group = cache.put(cacheKey, returnedGroup, TimeUnit.MINUTES.toMillis(30L));            
        return group;
	}

    @Override
    public List<DirectoryUserGroup> findGroupsByUser(String rawUserName, Connection connection, boolean errorOnFailure) throws SecSignerException {
        final List<DirectoryUserGroup> allGroups = new ArrayList<>();

        final List<DirectoryGroupSource> serviceList = getActiveServices();
        final Cache<String, DirectoryUserGroupList> cache = getGroupCache();
        
        for (DirectoryGroupSource service : serviceList) {
            String cacheKey = service.formatMessage("DirectoryServices::getAllGroupsWithNamePrefix", rawUserName);
            final Optional<DirectoryUserGroupList> optGroups = cache.lookup(cacheKey);
            if (optGroups.isPresent()) {
                allGroups.addAll(optGroups.get());
                continue;
            }
            
            try {
                List<? extends DirectoryUserGroup> retrieved = service.findGroupsByUser(rawUserName, connection, errorOnFailure);
                allGroups.addAll(retrieved);
                cache.put(cacheKey, DirectoryUserGroupList.fromList(retrieved), TimeUnit.MINUTES.toMillis(30L));
            } catch (SecSignerException e) {
                final String msg = "Could not query all directory services for user groups with prefix '" + rawUserName + "': " + e.getMessage();
                Logger.logException(e);
                if (errorOnFailure) {
                    throw new SecSignerException(msg,  e);
                } else {
                    Logger.logWarning(msg);
                }
            }
        }
        return allGroups;
    }

    @Override
    public List<DirectoryUserGroup> findGroupsByName(String groupName, Connection connection, boolean errorOnFailure) throws SecSignerException {
        final List<DirectoryUserGroup> allGroups = new ArrayList<>();

        final List<DirectoryGroupSource> serviceList = getActiveServices();
        final Cache<String, DirectoryUserGroupList> cache = getGroupCache();
        
        for (DirectoryGroupSource service : serviceList) {
            String cacheKey = service.formatMessage("DirectoryServices::getAllGroupsWithName", groupName);
            final Optional<DirectoryUserGroupList> optGroups = cache.lookup(cacheKey);
            if (optGroups.isPresent()) {
                allGroups.addAll(optGroups.get());
                continue;
            }
            
            try {
                List<? extends DirectoryUserGroup> retrieved = service.findGroupsByName(groupName, connection, errorOnFailure);
                allGroups.addAll(retrieved);
                cache.put(cacheKey, DirectoryUserGroupList.fromList(retrieved), TimeUnit.MINUTES.toMillis(30L));
            } catch (SecSignerException e) {
                final String msg = "Could not query all directory services for user groups with name '" + groupName + "': " + e.getMessage();
                Logger.logException(e);
                if (errorOnFailure) {
                    throw new SecSignerException(msg,  e);
                } else {
                    Logger.logWarning(msg);
                }
            }
        }
        return allGroups;
    }

    @Override
    public List<DirectoryUserGroup> listGroupsMatching(String requestId, final String userDN,
            final Predicate<DirectoryUserGroup> selectCriterionOrNull, boolean findOnlyFirst, Connection connection, boolean errorOnFailure) throws SecSignerException {

        Logger.logTrace("Finding generic user groups for user '" + requestId + "' with DN '" + userDN + "' and group predicate "
                + selectCriterionOrNull + ", stopOnFirstMatch=" + findOnlyFirst + ".");
        final Cache<String, DirectoryUserGroupList> cache = getGroupCache();
        final List<DirectoryUserGroup> allGroups = new ArrayList<>();
        for (DirectoryGroupSource userGroupService : getActiveServices()) {
            Logger.logTrace("Finding user groups in directory service " + userGroupService);
            try {
                final String cacheKey = userGroupService.formatMessage("DirectoryServices::getAllGenericUserGroupsForUserName", requestId);
                // Only unfiltered, complete queries use the cache: the key holds neither the
                // predicate nor findOnlyFirst, so caching a filtered or first-match result would
                // hand a partial list to a later unfiltered call.
                if (!findOnlyFirst && selectCriterionOrNull == null) {
                    final Optional<DirectoryUserGroupList> optRetrieved = cache.lookup(cacheKey);
                    if (optRetrieved.isPresent()) {
                        allGroups.addAll(optRetrieved.get());
                        // Do nothing else since we already mined this
                        // cache before…
                        continue;
                    }
                }
                // Not found in cache…
                List<? extends DirectoryUserGroup> retrieved = userGroupService.listGroupsMatching(requestId, userDN, selectCriterionOrNull, findOnlyFirst, connection, errorOnFailure);
                allGroups.addAll(retrieved);
                // With findOnlyFirst the loop stops at the first source returning anything; with
                // three sources where only the second returns a group, two sources are queried and
                // that source's groups are returned, while the third is never asked.
                if (findOnlyFirst && CollectionUtils.isNotEmpty(retrieved)) {
                    // Found it. Return immediately.
                    return allGroups;
                }

                if (!findOnlyFirst && selectCriterionOrNull == null) {
                    cache.put(cacheKey, DirectoryUserGroupList.fromList(retrieved), TimeUnit.MINUTES.toMillis(30L));
                }
            } catch (SecSignerException e) {
                final String msg = "Could not query all directory services for generic user groups for user '" + requestId + " with DN='" + userDN + "': " + e.getMessage();
                Logger.logException(e);
                if (errorOnFailure) {
                    throw new SecSignerException(msg,  e);
                } else {
                    Logger.logWarning(msg);
                }
            }

        }
        return allGroups;
    }

    @Override
    public List<DirectoryUserGroup> getGroupsForUserId(Long userIdId, Connection connection, boolean errorOnFailure) throws SecSignerException {
        final List<DirectoryUserGroup> allGroups = new ArrayList<>();
        final UserIdService userIdService = new UserIdService(RequestContext.getInstance(), null);

        try {
            // The account name is resolved from the user id and groups are listed with no DN; any
            // exception, including runtime ones, is caught, so with errorOnFailure off a failure
            // yields an empty list.
            String name = userIdService.getAuthAccountName(userIdId, connection);
            List<? extends DirectoryUserGroup> retrieved = getGroupsForUser(name, null, connection, errorOnFailure);
            allGroups.addAll(retrieved);
        } catch (Exception e) {
            final String msg = "Could not query all directory services for generic user groups for user with id " + userIdId + ": " + e.getMessage();
            Logger.logException(e);
            if (errorOnFailure) {
                throw new SecSignerException(msg,  e);
            } else {
                Logger.logWarning(msg);
            }
        }
        return allGroups;
    }

    @Override
    public DirectoryServiceType getGroupType() {
        // The manager covers all service types
        return null;
    }

    
    @Override
    public String getName() {
        return "DirectoryServices";
    }

    
    /**
     * groupsByRequest is keyed by the data process short name and filled by
     * rebuildHierarchyWithProcesses; a request with no granting groups is denied without querying
     * any source. Otherwise membership is checked with no DN against the granting groups and the
     * IP rules.
     */
    public boolean isMemberByDn(String userName, String requestId, InetAddress clientInetAddress, List<UserGroupIpRange> noAccessTo, Connection connection, boolean errorOnFailure) throws SecSignerException {
        boolean isMember = false;
        Set<DirectoryUserGroup> userGroups = groupsByRequest.get(requestId);
        if (userGroups == null) {
            Logger.logVerbose("dataProcessToGrantingGroupMap has " + groupsByRequest.size() + " entries, but the request " + requestId + " wasn't found");
        } else {
            isMember = isInIpRange(userName, null, userGroups, clientInetAddress, noAccessTo, connection, errorOnFailure);
        }
        if (!isMember) {
            Logger.logDump("Data process right '" + requestId + "' was not allowed because user '" + userName + "' with IP '" + clientInetAddress + "' was not a member of any granting groups: " + userGroups);
        }
        return isMember;
    }

    @Override
    public Set<DirectoryUserGroup> getGenericGroups(Connection connection, boolean errorOnFailure) throws SecSignerException {
        // Collected into a HashSet, so a group returned by several sources and equal under equals
        // is kept once.
        final Set<DirectoryUserGroup> allGenGroups = new HashSet<>();
        for (DirectoryGroupSource userGroupService : getActiveServices()) {
            allGenGroups.addAll(userGroupService.getGenericGroups(connection, errorOnFailure));
        }
        return  allGenGroups;
    }

    @Override
    public Map<Long, Set<Long>> getGroupHierarchy(Connection connection, boolean errorOnFailure) throws SecSignerException {
        final Map<Long, Set<Long>> hierarchyMap = new HashMap<>();
        for (DirectoryGroupSource userGroupService : getActiveServices()) {
            // putAll replaces rather than merges: if two sources report the same parent id, only
            // the later source's child set survives.
            hierarchyMap.putAll(userGroupService.getGroupHierarchy(connection, errorOnFailure));
        }
        return  hierarchyMap;
    }

    /**
     * rebuilds the entire hierarchy of all generic user groups
     * 
     * @param connection db
     * @throws SecSignerException on error
     */
    public void rebuildGroupHierarchy(Connection connection, boolean errorOnFailure) throws SecSignerException {
        // With no root process or data process service given, the rebuild loads both itself.
        rebuildHierarchyWithProcesses(null, null, connection, errorOnFailure);
    }

    /**
     * reads all user groups of the org and then sets up the user - data process mapping use to check data process
     * rights for a specific user
     * 
     * @param rootProcess the root data process of the org
     * @param dataProcessService the data process service used to flatten the tree of data processes (used to set parent - child relationship between data processes)
     * @param connection db
     * @throws SecSignerException on error
     */
    public void rebuildHierarchyWithProcesses(DataProcess rootProcess, DataProcessService dataProcessService, Connection connection, boolean errorOnFailure) throws SecSignerException {
        Logger.logVerbose("Rebuilding internal representation of user group hierarchy for Org " + this.serviceId);
        final long startTime = System.currentTimeMillis();

        // Both maps are emptied first so that groups and grants removed since the last rebuild do
        // not survive it.
        groupsByRequest.clear();
        groupsByReferenceId.clear();
        
        Set<DirectoryUserGroup> allGroups = getGenericGroups(connection, errorOnFailure);
        for (DirectoryUserGroup group : allGroups) {
            if (group.getReferenceId().isPresent()) {
                // putIfAbsent keeps the first group seen for a reference id; groups without a
                // reference id are not indexed and cannot be linked or granted processes through
                // it.
                groupsByReferenceId.putIfAbsent(group.getReferenceId().get(), group);
            }
        }
        
        GenGrpHierarchyDao hierarchyDao = new GenGrpHierarchyDao(RequestContext.getInstance(), null);
        try {
            // An empty example object is passed to findByExample for the stored parent and child
            // links; links naming a group that is not indexed are skipped. On an SQLException the
            // rebuild either throws or logs and goes on with the links made so far.
            List<GenGrpHierarchy> hierarchy = hierarchyDao.findByExample(new GenGrpHierarchy(), connection);
            for (GenGrpHierarchy entry : hierarchy) {
                Long fromReferenceId = entry.getParentGenUsrGrpId();
                Long toReferenceId = entry.getGenericUserGroupId();
                DirectoryUserGroup usergroupFrom = groupsByReferenceId.get(fromReferenceId);
                if (usergroupFrom == null) {
                    continue;
                }
                DirectoryUserGroup usergroupTo = groupsByReferenceId.get(toReferenceId);
                if (usergroupTo == null) {
                    continue;
                }
                usergroupFrom.addMemberGroup(usergroupTo);
            }
        } catch (SQLException e) {
            Logger.logException(e);
            String message = "Could not rebuild directory service group hierarchy. " + e.getMessage();
            if (errorOnFailure) {
                throw new SecSignerException(message);
            } else {
                Logger.logError(message);
            }
        }
        
        // Links reported by the sources themselves are added on top of the stored ones, using the
        // same reference-id index.
        Map<Long, Set<Long>> hierarchyMap = getGroupHierarchy(connection, errorOnFailure);
        for (Map.Entry<Long, Set<Long>> entry : hierarchyMap.entrySet()) {            
            DirectoryUserGroup fromGroup = groupsByReferenceId.get(entry.getKey());            
            Set<Long> toIds = entry.getValue();
            for (Long id : toIds) {
                DirectoryUserGroup toGroup = groupsByReferenceId.get(id);
                fromGroup.addMemberGroup(toGroup);
            }
        }

        // Groups with no parent after linking are the roots from which process grants are pushed
        // down to child groups.
        final Set<DirectoryUserGroup> topmostGroups = new HashSet<>();
        for (DirectoryUserGroup group : allGroups) {
            if (group.getParentGroups().isEmpty()) {
                topmostGroups.add(group);
            }
        }

        final OrgProcessAccessService orgProcessAccessService = new OrgProcessAccessService(RequestContext.getInstance(), null);

        final Map<String, Set<DataProcess>> userGroupIdToDataProcesses = new HashMap<>();
        try {
            // Builds a map from user group id, as a string, to the granted process plus every
            // process below it in the tree; grants whose process id is not found under the root
            // are ignored. An SQLException here always throws, whatever errorOnFailure says.
            final List<OrgProcessAccess> orgProcessAccesses = orgProcessAccessService.getOrgProcessAccesses(serviceId, connection);
            final DataProcessService maybeDataProcessService = dataProcessService != null ? dataProcessService : new DataProcessService(RequestContext.getInstance(), null);
            final DataProcess maybeRootProcess = rootProcess != null ? rootProcess : (DataProcess) maybeDataProcessService.getRootDataProcess(connection);

            // create a map of user group id -> process
            for (OrgProcessAccess orgProcessAccess : orgProcessAccesses) {
                Long userGroupId = orgProcessAccess.getUserGroupId();

                // find the actual process node inside the tree
                DataProcess proc = maybeDataProcessService.findById(maybeRootProcess, orgProcessAccess.getDataProcessId());
                if (proc != null) {
                    List<DataProcess> dataProcesses = DataProcessService.flatten(proc);
                    userGroupIdToDataProcesses.computeIfAbsent(String.valueOf(userGroupId), s -> new HashSet<>()).addAll(dataProcesses);
                }
            }

        } catch (SQLException e) {
            Logger.logException(e);
            throw new SecSignerException("Error while reading user group to data process mapping. Reason: " + e.getLocalizedMessage(), e);
        }

        // A root's own grants are looked up by its external id. Example: root G with external id
        // "7" granted process P, which has child Q, and child group H with external id "9" granted
        // R; the walk then records P and Q for G and H, and R for H only.
        for (DirectoryUserGroup group : topmostGroups) {
            final String externalId = group.getExternalId();
            final HashSet<DataProcess> processes = new HashSet<>();

            if (externalId != null) {
                final Set<DataProcess> dataProcesses = userGroupIdToDataProcesses.get(externalId);
                if (CollectionUtils.isNotEmpty(dataProcesses)) {
                    processes.addAll(dataProcesses);
                }
            }
            mapProcessesToGroups(group, processes, userGroupIdToDataProcesses);
        }
        Logger.logVerbose("Rebuilt internal representation of user group hierarchy for Org " + this.serviceId + " in " + (System.currentTimeMillis() - startTime) + "ms.");
    }

    /**
     * Every process in the set gets parentGroup as a granting group; each child then receives a
     * copy of the set plus its own grants, so grants only flow downwards and siblings do not share
     * them. A group reached through several parents is visited once per path and gains the grants
     * of each.
     */
    private final void mapProcessesToGroups(DirectoryUserGroup parentGroup, HashSet<DataProcess> dataProcesses, Map<String, Set<DataProcess>> userGroupIdToDataProcesses) {
        for (DataProcess process : dataProcesses) {
            groupsByRequest.computeIfAbsent(process.getShortName(), requestid  -> new HashSet<>())
                    .add(parentGroup);
        }

        Set<DirectoryUserGroup> groups = parentGroup.getChildGroups();
        for (DirectoryUserGroup group : groups) {
            final HashSet<DataProcess> inheritedProcesses = new HashSet<>(dataProcesses);

            // Unlike roots, a child group's own grants are added only when its external id reads
            // as an integer.
            if (group.getExternalId() != null && StringUtil.isInteger(group.getExternalId()) && userGroupIdToDataProcesses.get(group.getExternalId()) != null) {
                inheritedProcesses.addAll(userGroupIdToDataProcesses.get(group.getExternalId()));
            }
            mapProcessesToGroups(group, inheritedProcesses, userGroupIdToDataProcesses);
        }
    }

    /**
     * The result includes base itself, so a group without children yields a set of one.
     */
    public static Set<DirectoryUserGroup> getAllDescendants(DirectoryUserGroup base) {
        final Set<DirectoryUserGroup> result = new HashSet<>();
        collectDescendants(base, result);
        return result;
    }

    /**
     * A group reached along several paths is visited once per path; the set keeps a single copy.
     */
    private static void collectDescendants(DirectoryUserGroup current, Set<DirectoryUserGroup> result) {
        result.add(current);

        Set<DirectoryUserGroup> children = current.getChildGroups();
        if (CollectionUtils.isNotEmpty(children)) {
            for (DirectoryUserGroup child : children) {
                collectDescendants(child, result);
            }
        }
    }

    @Override
    public boolean isInIpRange(String name, String dn, Set<DirectoryUserGroup> filteringGroups, InetAddress clientInetAddress, List<UserGroupIpRange> noAccessTo, Connection connection, boolean errorOnFailure) throws SecSignerException {
        // Null or empty groups always mean no access, without asking any source.
        if (filteringGroups == null || filteringGroups.isEmpty()) {
            Logger.logVerbose("No group was given to check group membership for " + name + " with DN='" + dn + "'.");
            return false;
        }
        for (DirectoryGroupSource userGroupService : getActiveServices()) {
            // Pass each service only the groups it can handle.
            Set<DirectoryUserGroup> selectedGroups = filteringGroups.stream().filter(g -> userGroupService.containsGroup(g)).collect(Collectors.toSet());
            
            if (!filteringGroups.isEmpty() && selectedGroups.isEmpty()) {
                Logger.logDump("Directory service " + userGroupService + " had no groups to check for user " + name +" with DN='" + dn + "', since all groups were of a different type: " + filteringGroups);
                continue;
            }
            if (userGroupService.isInIpRange(name, dn, selectedGroups, clientInetAddress, noAccessTo, connection, errorOnFailure)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean containsGroup(DirectoryUserGroup group) {
        // Allow any group to be checked for membership; the individual
        // services select the groups they can handle.
        return true;
    }

    @Override
    public Long getProviderId() {
        return null;
    }

    /**
     * Searches the configured sources, not the active ones, and takes the first one of type
     * SECSIGNIDSERVER; Optional.get throws NoSuchElementException when none is configured.
     */
    public SecSignDirectoryService getSecSignIdService() {
        return (SecSignDirectoryService) services.stream()
            .filter(s -> s.getGroupType() == DirectoryServiceType.SECSIGNIDSERVER)
            .findFirst()
            .get();
    }
    
    /**
     * The wrapped group and every group reachable from its registered counterpart through child
     * links are all accepted as granting. With errorOnFailure off, an SQLException while resolving
     * the account name yields false.
     */
    public boolean isLocalUserMember(Long userIdId, UserGroup usergroup, InetAddress clientIp, List<UserGroupIpRange> only, Connection connection, boolean errorOnFailure) throws SecSignerException, SQLException {
        Set<DirectoryUserGroup> directoryGroups = new HashSet<>();
        DirectoryUserGroup directoryGroup = getSecSignIdService().wrapGroup(usergroup);
        directoryGroups.add(directoryGroup);
        directoryGroups.addAll(getAncestorClosure(directoryGroup));
        UserIdService userIdService = new UserIdService(RequestContext.getInstance(), null);
        try {
            String userName = userIdService.getAuthAccountName(userIdId, connection);
            return isInIpRange(userName, null, directoryGroups, clientIp, only, connection, errorOnFailure);
        } catch (SQLException e) {
            Logger.logWarning("Could not convert userIdId " + userIdId + " to userName for checking local user group membership to usergroup " + usergroup.getId());
            Logger.logException(e);
            if (errorOnFailure) {
                throw e;
            }
        }
        return false;
    }

    /**
     * Collects the registered instance of the group and every group reachable from it through
     * getChildGroups; getReferenceId must be present or Optional.get throws. An unregistered
     * group, for example before any rebuild, gives an empty set.
     */
    private final Set<DirectoryUserGroup> getAncestorClosure(DirectoryUserGroup group) {
        final Set<DirectoryUserGroup> closure = new HashSet<>();
        final List<DirectoryUserGroup> queue = new ArrayList<>();
        final Set<DirectoryUserGroup> visitedGroups = new HashSet<>();
        
        // Add the registered group to the queue
        DirectoryUserGroup runner = groupsByReferenceId.get(group.getReferenceId().get());
        if (runner != null) {
            queue.add(runner);
        }
        while (!queue.isEmpty()) {
            // Visit all members of a queue
            for (int i = 0; i < queue.size(); ++i) {
                DirectoryUserGroup username = queue.get(i);
                // Be sure to add all children of the group to the queue which are not already in the queue.
                for (DirectoryUserGroup expander : username.getChildGroups()) {
                    // Checking both the visited set and the queue keeps a group reachable by
                    // several paths from being queued twice.
                    if (!visitedGroups.contains(expander) && !queue.contains(expander)) {
                        queue.add(expander);
                    }
                }
                // Remember that we already saw this group, so we do not visit it again.
                visitedGroups.add(username);
                closure.add(username);
            }
            // Take out all visited groups from the queue, so we can iterate the queue again if needed
            queue.removeAll(visitedGroups);
        }
        return closure;
    }

    /**
     * With no prior selection, all configured sources are enabled on first use, which also pushes
     * any context to them.
     */
    private final List<DirectoryGroupSource> getActiveServices() {
        if (!this.initialized) {
            this.enableAllServices();
        }
        return this.activeServices;
    }

    /**
     * Returns the description of <b>this</b> in relation to some other context. This does
     * not usually make any sense on the manager.
     *
     * @return {@code null}
     */
    @Override
    public String getDescription() {
        return null;
    }

    private final Cache<String, DirectoryUserGroupList> getGroupCache() {
        // With a config present, the cache is the named one for the config identifier; otherwise
        // getOrCreateThreadCache supplies it. getGroupObjectCache makes the same choice for
        // single-group entries.
        if (this.config != null) {
            return CacheManager.getInstance().getOrCreateNamedCache(DirectoryServiceManager.class, this.config.getIdentifier(), 
                    String.class, DirectoryUserGroupList.class);
        }
        return CacheManager.getInstance().getOrCreateThreadCache(DirectoryServiceManager.class, 
                String.class, DirectoryUserGroupList.class);
    }
    
    private final Cache<String, DirectoryUserGroup> getGroupObjectCache() {
        if (this.config != null) {
            return CacheManager.getInstance().getOrCreateNamedCache(DirectoryServiceManager.class, this.config.getIdentifier(), 
                    String.class, DirectoryUserGroup.class);
        }
        return CacheManager.getInstance().getOrCreateThreadCache(DirectoryServiceManager.class, 
                String.class, DirectoryUserGroup.class);
    }
    
    /**
     * Clears all internal and external caches.
     * @return {@code this}, for call chaining
     */
    public DirectoryServiceManager clearCaches() {
        // Clears only the two caches this manager would reach under its current config.
        getGroupCache().clear();
        getGroupObjectCache().clear();
        return this;
    }

    /**
     * Refreshes all active services.
     * 
     * @return <b>this</b>
     */
    public DirectoryServiceManager refreshAll() {
        refresh();
        return this;
    }
    
    @Override
    public void refresh() {
        // Only active sources are refreshed; if none were chosen yet, getActiveServices enables
        // all of them first.
        this.getActiveServices().forEach(DirectoryGroupSource::refresh);
    }
    

    /**
     * @return the directory service of the SecSign ID server's own user groups, an active one
     *      if there is one, or null if none is configured
     */
    public SecSignDirectoryService getSecSignDirectoryService() {
        // An active clone, which carries any context set through create, is preferred over the
        // configured original; this checks the class with instanceof, and unlike
        // getSecSignIdService returns null instead of throwing when none exists.
        for (DirectoryGroupSource service : this.activeServices) {
            if (service instanceof SecSignDirectoryService) {
                return (SecSignDirectoryService) service;
            }
        }
        for (DirectoryGroupSource service : this.services) {
            if (service instanceof SecSignDirectoryService) {
                return (SecSignDirectoryService) service;
            }
        }
        return null;
    }
}
