package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.UserId;

/**
 * A SecPKIResponse holding an array of UserId values. getUserIds returns null until setUserIds
 * stores an array, and both methods share the same array reference.
 */
public class UserIdsResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100006L;
	
	private UserId[] userIds;

	public UserIdsResponse() {
		super();	
	}
	
	public UserIdsResponse(int code, String description) {
		super(code, description);	
	}

	public UserId[] getUserIds(){
		return this.userIds;
	}

	public void setUserIds(UserId[] userIds) {
		this.userIds = userIds;
	}
}
