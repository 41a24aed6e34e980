/*
 * Response pairing an array of Org entries with one UserId beside the status and message; each is
 * an independent field, stored by reference as given and null if never set.
 */
package welroren.secsignersigg;

import welroren.bo.Org;
import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.UserId;

public class OrgUserResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100007L;

	private Org orgs[];

	private UserId user;

	public OrgUserResponse() {
	}

	public OrgUserResponse(int status, String message) {
		super(status, message);
	}

	public void setOrgs(Org[] orgs) {
		this.orgs = orgs;
	}

	public Org[] getOrgs() {
		return orgs;
	}

	public void setUser(UserId user) {
		this.user = user;
	}

	public UserId getUser() {
		return user;
	}

}
