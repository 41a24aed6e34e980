/*
 * Represents one group of an external LDAP directory, backed by the connector of its owning
 * ExtLdapDirDirectoryService, to which getService is cast in each method. The group can be stored
 * as database records, can list its users from LDAP, and can check membership by asking the
 * connector. The group name is the LDAP lookup key throughout.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.GenericUserGroup;

public class LdapDirectoryServiceGroup extends AbstractExtUserGroup {

	public LdapDirectoryServiceGroup(ExtLdapDirDirectoryService directoryService, String groupId, String groupName, Long genericGroupId, Long extGroupId) {
		super(directoryService, groupId, groupName, genericGroupId, extGroupId);
	}

	@Override
	public Long getUserGroupId(Connection connection) throws SecSignerException {
		// Works in two steps: it first gets or creates the external group keyed by connector id,
		// group name and org, then the generic group that references it. The second step needs the
		// external id from the first, and failures in either step are wrapped with this group in
		// the message.
		Long orgId = this.getService().getId();
		ExtUserGroupService extUserGroupService = new ExtUserGroupService(RequestContext.getInstance(), null);
		Long extGroupId;
		try {
			ExtUserGroup extUserGroup = extUserGroupService.getOrCreateExtUserGroup(1L, ((ExtLdapDirDirectoryService) this.getService()).getConnector().getExtLdapDirId(), this.getName(), orgId, connection);
			extGroupId = extUserGroup.getId();
		} catch (SecSignerException | BoException | SQLException e) {
			throw new SecSignerException("Error while creating/finding external user group for this group " + this, e);
		}
		GenericUserGroupRepository genericUserGroupRepository = new GenericUserGroupRepository(RequestContext.getInstance(), null);
		try {
			GenericUserGroup userGroup = genericUserGroupRepository.findOrCreateGroup(2L, extGroupId, this.getName(), orgId, connection);
			return userGroup.getId();
		} catch (SecSignerException | BoException | SQLException e) {
			throw new SecSignerException("Error while creating new generic user group for tvhis group " + this, e);
		}
	}

	@Override
	public List<? extends DirectoryUser> fetchUsers(Connection connection) throws SecSignerException {
		// A null name would widen the LDAP query to all users, so the call is refused.
		if (this.getName() == null) {
			throw new SecSignerException("Group name of this group is null, to prevent a full LDAP user query the call was aborted");
		}
		List<DirectoryUser> result = new ArrayList<>();
		List<Map<String, List<byte[]>>> users = ((ExtLdapDirDirectoryService) this.getService()).getConnector()
				.queryUsersInUserGroup(this.getName());
		// Attribute names are read from the connector once, before the loop over users.
		String loginAttributeName = ((ExtLdapDirDirectoryService) this.getService()).getConnector().getMailAttribute();
		String firstName = ((ExtLdapDirDirectoryService) this.getService()).getConnector().getGivenNameAttribute();
		String lastName = ((ExtLdapDirDirectoryService) this.getService()).getConnector().getSurnameAttribute();

		for (Map<String, List<byte[]>> user : users) {
			// Each value is taken only if its attribute is present, as the first value decoded
			// with the default charset; an absent attribute leaves the value null.
			String loginName = null;
			if (user.containsKey(loginAttributeName)) {
				loginName = new String(user.get(loginAttributeName).get(0));
			}
			String displayName = null;
			if (user.containsKey(firstName)) {
				displayName = new String(user.get(firstName).get(0));
			}
			String email = null;
			if (user.containsKey(lastName)) {
				email = new String(user.get(lastName).get(0));
			}

			DirectoryUser user2 = new LdapDirectoryServiceUser(this.getService(), loginName);
			user2.setLoginName(displayName);
			user2.setDisplayName(email);
			
			result.add(user2);
		}

		return result;
	}

	@Override
	public String toString() {
		return "LdapDirectoryServiceGroup [directoryService=" + getService() + ", groupId=" + groupId + ", groupName=" + getName() + "]";
	}

	@Override
	protected boolean isUserMember(String userName, String dn, Connection connection) throws SecSignerException, ParseException {
		// The connector decides membership from the user name, the DN and this group's name.
		return ((ExtLdapDirDirectoryService) this.getService()).getConnector().isUserInGroup(userName, dn, this.getName());
	}
}
