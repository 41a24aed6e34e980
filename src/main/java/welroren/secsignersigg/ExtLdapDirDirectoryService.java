/*
 * Adapts one configured LDAP connector so that groups and memberships from an external directory
 * can be queried like any other group source. The static factory builds one instance per connector
 * listed for an org and links each connector back to its instance. Group lookups run LDAP queries
 * through the connector and turn each returned attribute map into an LdapDirectoryServiceGroup.
 * SID and DN resolution and nested group listing pass straight to the connector. Identity for
 * hashing and equality comes from the connector id, the fixed group type id and the connector's
 * server name.
 */
package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.GenericUserGroup;
import welroren.workflow.bo.UserGroupIpRange;

public class ExtLdapDirDirectoryService extends AbstractGenericUserGroupFinder {

	private LdapConnector connector;
	/**
	 * Lazily computed hash, where 0 means not yet computed; a key whose string hash is 0 is
	 * recomputed on every call.
	 */
	private int cachedHash;

	public ExtLdapDirDirectoryService(DirectoryServiceManager context, Long orgId, LdapConnector ldapDir, IdentifiedSession session) {
		super(context, orgId, session);
		connector = ldapDir;
	}

	/**
	 * Returns an empty list, not null, when the service finds no connectors; a SQLException while
	 * listing is wrapped in a SecSignerException.
	 */
	public static Collection<? extends DirectoryGroupSource> createAll(DirectoryServiceManager context, Long orgId, Connection transaction, IdentifiedSession session) throws SecSignerException {
		ExtLdapDirService service = new ExtLdapDirService(RequestContext.getInstance(), null);
		try {
			List<LdapConnector> connectors = service.listConnectors(orgId, transaction);
			
			if (connectors == null) {
				Logger.logVerbose("No active LDAP connectors found for org with ID '" + orgId + "'.");
			}
			
			List<ExtLdapDirDirectoryService> result = new ArrayList<>();
			if (connectors != null) {
				for (LdapConnector ldapDir : connectors) {
					ExtLdapDirDirectoryService extLdapDirDirectoryService = new ExtLdapDirDirectoryService(context, orgId, ldapDir, session);
					// Back-link from the connector to its wrapping service, set before the service
					// is added to the result.
					ldapDir.setParent(extLdapDirDirectoryService);
					result.add(extLdapDirDirectoryService);
				}
			}
			
			return result;
		} catch (SQLException e) {
			throw new SecSignerException("Error while fetching extldapdir connectors from database", e);
		}

	}

	@Override
	public DirectoryServiceType getGroupType() {
		return DirectoryServiceType.LDAP;
	}

	@Override
	public int hashCode() {
		// Builds the key from provider id, group type id and server name, e.g. "12:1:ldap1" for
		// connector 12 on server ldap1, then caches that string's hash.
		if (cachedHash == 0) {
			cachedHash = (getProviderTypeId() + ":" + getGroupTypeId() + ":" + getName()).hashCode();
		}
		return cachedHash;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AbstractDirectoryService)) {
			return false;
		}
		// Two sources are equal when their group types match and their hash codes match, so
		// equality follows the id:type:name key rather than the connector object.
		return SoapUtils.equalsNonNull(((DirectoryGroupSource) o).getGroupType(), this.getGroupType()) && this.hashCode() == o.hashCode();
	}

	/**
	 * @return the connector
	 */
	public LdapConnector getConnector() {
		return connector;
	}

	// Overrides
	@Override
	public List<? extends DirectoryUserGroup> findGroupsByName(String name, Connection connection, boolean throwOnError)
			throws SecSignerException {
		return connector.queryUserGroupsWithFilter(name).stream().map(this::mapToGroup).collect(Collectors.toList());
	}

	@Override
	public List<? extends DirectoryUserGroup> findGroupsByUser(String userName, Connection connection, boolean throwOnError)
			throws SecSignerException {
		return connector.queryUserGroups(userName).stream().map(this::mapToGroup).collect(Collectors.toList());
	}

	/**
	 * Takes only the first value of each attribute, decoded with the platform default charset; an
	 * empty value list throws IndexOutOfBoundsException. E.g. {cn:[Admins],
	 * distinguishedName:[CN=Admins,DC=ex]} with group name attribute cn gives group id
	 * CN=Admins,DC=ex and name Admins. A missing attribute leaves its field null, and the generic
	 * and external ids stay null.
	 */
	private final DirectoryUserGroup mapToGroup(Map<String, List<byte[]>> group) {
		String dn = null;
		String groupName = null;
		for (Map.Entry<String, List<byte[]>> item : group.entrySet()) {
			String val = new String(item.getValue().get(0));
			if (item.getKey().equals(connector.getGroupNameAttribute())) {
				groupName = val;
			}
			if (item.getKey().equals("distinguishedName")) {
				dn = val;
			}
		}
		LdapDirectoryServiceGroup group2 = new LdapDirectoryServiceGroup(this, dn, groupName, null, null);
		
		return group2;
	}

	@Override
	public String toString() {
		return "ExtLdapDirDirectoryService [connector=" + connector + ", getType()=" + this.getGroupType() + "]";
	}

	@Override
	public String getName() {
		return this.getConnector().getServerName();
	}

	@Override
	protected Long getProviderTypeId() {
		return this.getConnector().getExtLdapDirId();
	}

	@Override
	protected Long getGroupTypeId() {
		return 1L;
	}
	
	@Override
	protected DirectoryUserGroup createGroup(GenericUserGroup genericGroup, ExtUserGroup extGroup, Connection connection) {
		// Builds a group with no DN; name and external id come from extGroup when one is given and
		// otherwise stay null, while genericGroup must not be null.
		Long extGroupId = null;
		String groupName = null;
		if (extGroup != null)
		{
			extGroupId = extGroup.getId();
			groupName = extGroup.getName();
		}
		
		return new LdapDirectoryServiceGroup(this, null, groupName, genericGroup.getId(), extGroupId);
	}

	@Override
	public boolean isInIpRange(String userName, String dn, Set<DirectoryUserGroup> directoryUserGroups, InetAddress ip,
			List<UserGroupIpRange> allIpRanges, Connection connection, boolean throwOnError) {
		// Stops at the first group that both contains the user and allows the client IP; groups
		// blocked only by IP are traced and skipped, and an empty set yields false.
		for (DirectoryUserGroup group : directoryUserGroups) {
			if (group.checkMembership(userName, dn, connection)) {
				if (!group.isIpAllowed(ip, allIpRanges)) {
					Logger.logTrace("User " + userName + ", DN='" + dn + "', userGroup " + group.getExternalId() + ", org " + serviceId
							+ " would have been a member of the group, but will be ignored because of the client's IP address.");
				} else {
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean isIdAllowed(Integer secSignId) {
		// A null id is allowed, as is any id when the connector has no directory record. E.g. with
		// directory org 7, id 7 passes and id 8 fails.
		if (secSignId == null) {
			return true; 
		}
		if(connector.getLdapDir() == null) {
			return true;
		}
		// the directory of an org serves that org; one without an org serves every org
		final Long dirOrgId = connector.getLdapDir().getOrgId();
		return dirOrgId == null || dirOrgId.longValue() == secSignId.longValue();
	}

	@Override
	public ExtLdapDirDirectoryService clone() {
		return new ExtLdapDirDirectoryService(context, serviceId, connector, this.config);
	}

	@Override
	public boolean isEnabled() {
		// Disabled when the connector has no directory record or its active flag is null or false.
		return connector.getLdapDir() != null && Boolean.TRUE.equals(connector.getLdapDir().getActive());
	}

	@Override
	public String getDescription() {
		return connector.getRootDomainNamingContext();
	}

	@Override
	public String resolveName(String sidString) throws SecSignerException {
		return connector.queryDnByObjectSid(sidString);
	}

	@Override
	public synchronized String resolveValue(String dn) throws SecSignerException {
		return connector.queryObjectSidByDn(dn);  
	}

	@Override
	public Collection<String> listValues(String groupName, String attribute, int lvl) throws SecSignerException, ParseException {
		return this.connector.queryGroupsWithDepth(groupName, attribute, lvl);
	}
}
