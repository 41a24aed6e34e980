/*
 * Response carrying one UserGroup with the status and message; setGroup stores the reference and
 * getGroup returns it, null if never set.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.UserGroup;

public class UserGroupResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100006L;

	private UserGroup group;

	public UserGroupResponse() {
	}

	public UserGroupResponse(int status, String message) {
		super(status, message);
	}

	public void setGroup(UserGroup g) {
		group = g;
	}

	public UserGroup getGroup() {
		return group;
	}

}
