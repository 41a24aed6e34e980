/*
 * Request extending ReqSearchUserId with an array of key-value users under a fixed operation name;
 * errors become a UserIdsResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class SearchUserIdRequest extends welroren.secpki.bo.ReqSearchUserId {

	private static final long serialVersionUID = 20170609001L;
	/**
	 * Kept as the caller's array; getUsers returns that same reference.
	 */
	private KeyValuePair[] users;
	/**
	 * Starts as FALSE rather than null.
	 */
	private Boolean includeAll = Boolean.FALSE;
	
	public void setUsers(KeyValuePair[] users) {
		this.users = users;
	}

	public KeyValuePair[] getUsers() {
		return users;
	}
	
	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.searchUserId";
	}

	public SecPKIResponse getErrorResponse(int code, String shortMessage) {
		return new UserIdsResponse(code, shortMessage);
	}

}
