package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.Connection;
import java.text.ParseException;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.UserGroupIpRange;

/**
 * Base group; equality and hash code depend only on the reference id, and groups that have not been
 * persisted are only equal to themselves.
 */
public abstract class AbstractDirectoryServiceGroup implements DirectoryUserGroup {

    protected DirectoryGroupSource service;
    protected String groupId;
    private String groupName;
    private Long externalId;
    private Long groupType;
    private Set<DirectoryUserGroup> memberGroups;

    private Set<DirectoryUserGroup> members;
    private Set<DataProcess> dataProcesses;

    protected AbstractDirectoryServiceGroup(DirectoryGroupSource directoryServiceLdap4j, String groupId, String groupName, Long externalId, Long groupType) {
	this.service = directoryServiceLdap4j;
	this.groupId = groupId;
	this.groupName = groupName;
	this.externalId = externalId;
	this.groupType = groupType;
	members = new HashSet<>();
	memberGroups = new HashSet<>();
	dataProcesses = new HashSet<>();
    }

    // returns the group name
    @Override
    public String getName() {
	return groupName;
    }

    // returns the current service that the group based in
    @Override
    public DirectoryGroupSource getService() {
	return service;
    }

    // returns the external group id
    @Override
    public String getExternalId() {
	return groupId;
    }

    @Override
    public Optional<Long> getReferenceId() {
	return Optional.ofNullable(externalId);
    }

    @Override
    public boolean isEnabled() {
	if (groupType != null) {
	    // Only a group type of 2 counts as enabled; null counts as disabled.
	    return groupType.intValue() == 2;
	}
	return false;
    }

    // Function getMembers() returns the users of this group. The result is cached for 30 minutes.
    @Override
    public List<? extends DirectoryUser> getMembers(Connection connection) throws SecSignerException {
	String cacheKeyPart = "DirectoryServiceGroup::getUsers=";
	String cacheKey = cacheKeyPart + getService().getName() + "." + getName();
	Cache<String, DirectoryUserList> attributeCache = getService().getAttributes();
	Optional<DirectoryUserList> cachedEntry = attributeCache.lookup(cacheKey);
	if (cachedEntry.isPresent()) {
	    return cachedEntry.get();
	}

	List<? extends DirectoryUser> users = fetchUsers(connection);
	Logger.logVerbose("DirectoryServiceGroup " + this + " has the following DirectoryServiceUsers: " + users);
	// The cache entry lives for 30 minutes, i.e. 1,800,000 ms.
	attributeCache.put(cacheKey, DirectoryUserList.fromList(users), TimeUnit.MINUTES.toMillis(30));
	return users;
    }

    protected abstract List<? extends DirectoryUser> fetchUsers(Connection connection) throws SecSignerException;

    // checks the group membership of the user in the directory service
    protected abstract boolean isUserMember(String username, String userPrincipal, Connection connection) throws SecSignerException, ParseException;

    // checks if the user is a member of this group. The result is cached for 30 minutes, errors count as not member.
    @Override
    public boolean checkMembership(String username, String userPrincipal, Connection connection) {
	if (null == username) {
	    Logger.logVerbose("Cannot check if the user is member of '"
		    + this + "' since the supplied user name is null. The DN is '"
		    + userPrincipal + "'. Regarding the user as not member.");
	    return false;
	}

	boolean result = false;
	String cacheKeyPart = "DirectoryServiceGroup::isMember=";
	String cacheKey = cacheKeyPart + getService().getName() + "." + getName() + "." + username;
	Cache<String, Boolean> flags = getService().getFlags();
	if (flags.containsKey(cacheKey)) {
	    // Assumes the entry still exists after containsKey; if it expires in between, get may
	    // return null and unboxing fails.
	    return flags.get(cacheKey);

	}
	try {
	    result = this.isUserMember(username, userPrincipal, connection);
	    Logger.logVerbose("User '" + username + "' with DN='" + userPrincipal + "' is " + (result ? "" : "not ") + "a member of " + this);
	} catch (Exception ex) {
	    Logger.logError("Error while checking for group membership for user '" + username + "' with DN='" + userPrincipal + "'. Reason: " + ex.getLocalizedMessage());
	}

	flags.put(cacheKey, result, TimeUnit.MINUTES.toMillis(30));

	return result;
    }

    // adds the given group to the member groups and this group to the members of the given group
    @Override
    public void addMemberGroup(DirectoryUserGroup group) {
	// The links run both ways: this group records the parent, and the parent records this group as
	// a child member.
	memberGroups.add(group);
	if (group instanceof AbstractDirectoryServiceGroup) {
	    ((AbstractDirectoryServiceGroup) group).members.add(this);
	}
    }

    @Override
    public Set<DirectoryUserGroup> getChildGroups() {
	return members;
    }

    @Override
    public Set<DirectoryUserGroup> getParentGroups() {
	return memberGroups;
    }

    @Override
    public int hashCode() {
	return externalId != null ? Objects.hash(externalId) : System.identityHashCode(this);
    }

    // groups are equal if their reference ids are equal
    @Override
    public boolean equals(Object obj) {
	if (this == obj)
	    return true;
	if (!(obj instanceof AbstractDirectoryServiceGroup))
	    return false;
	// A non-group object is never equal to a group.
	AbstractDirectoryServiceGroup other = (AbstractDirectoryServiceGroup) obj;
	return externalId != null && Objects.equals(externalId, other.externalId);
    }

    // if the ip address is not null, it is checked against the ip ranges defined for this group.
    @Override
    public boolean isIpAllowed(InetAddress inetAddress, List<UserGroupIpRange> ipRanges) {
	// A null address or no ranges at all means the address is allowed.
	if (inetAddress == null) {
	    return true;
	}

	if (CollectionUtils.isEmpty(ipRanges)) {
	    return true;
	}

	// Ranges are matched to this group by comparing the range's group id with the external group
	// id as strings.
	Set<UserGroupIpRange> ipRangesToCheck = ipRanges.stream().filter(range -> range.getUserGroupId().toString().equals(getExternalId())).collect(Collectors.toSet());

	if (ipRangesToCheck.isEmpty()) {
	    // no range defined, a client is allowed its given groups from any address
	    return true;
	}

	boolean result = false;

	for (UserGroupIpRange range : ipRangesToCheck) {
	    IpNetwork network = IpNetwork.parse(range.getIpRange());
	    // A range that cannot be parsed is skipped; the first matching range allows the address.
	    if (network != null) {
		result = network.matches(inetAddress);
	    }

	    if (result) {
		return result;
	    }
	}

	return result;
    }

}
