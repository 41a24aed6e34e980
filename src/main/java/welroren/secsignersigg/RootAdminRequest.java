/*
 * Carries a root UserId and a root Org to the insertRootAdmin operation; each has a setter and a
 * getter that store and return the same reference.
 */
package welroren.secsignersigg;

import welroren.bo.Org;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.UserId;

public class RootAdminRequest extends SecPKIRequest {
	private static final long serialVersionUID = 100006L;
	
	/**
	 * Both fields start null and are independent; setting one leaves the other unchanged.
	 */
	private UserId rootUserId;
	private Org rootOrg;

	public void setRootOrg(Org rootOrg) {
		this.rootOrg = rootOrg;
	}

	public Org getRootOrg() {
		return rootOrg;
	}
	
	public void setRootUserId(UserId rootUserId) {
		this.rootUserId = rootUserId;
	}

	public UserId getRootUserId() {
		return rootUserId;
	}

	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.insertRootAdmin";
	}

	/**
	 * Errorresponse
	 */
	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		// Failures come back as a DeleteResponse, the type the server answers with.
		return new DeleteResponse(errorCode, errorMessage);
	}

}
