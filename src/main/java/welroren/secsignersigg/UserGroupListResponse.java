/*
 * Adds a list of UserGroup entries to the SecPKIResponse base through one getter and setter.
 */
package welroren.secsignersigg;

import java.util.List;

import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.UserGroup;

public class UserGroupListResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100006L;

	/**
	 * Null until setGroups is called; the same list reference is stored and returned.
	 */
	private List<UserGroup> groups;


	public UserGroupListResponse() {
		super();
	}

	public UserGroupListResponse(int e, String em) {
		super(e, em);
	}

	public List<UserGroup> getGroups() {
		return groups;
	}

	public void setGroups(List<UserGroup> groups) {
		this.groups = groups;
	}
}
