/*
 * Holds a user group and a name as plain settable values, names its request with a constant
 * string, and turns an error code and message into a UserGroupResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.UserGroup;

public class InsertUserGroupRequest extends SecPKIRequest {
	private static final long serialVersionUID = 100007L;

	private UserGroup userGroup;
	private String name;

	/**
	 * Stores the caller's object by reference, so later changes to it show through here.
	 */
	public void setUserGroup(UserGroup userGroup) {
		this.userGroup = userGroup;
	}

	public UserGroup getUserGroup() {
		return userGroup;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.reqInsertUserGroup";
	}

	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new UserGroupResponse(errorCode, errorMessage);
	}
}
