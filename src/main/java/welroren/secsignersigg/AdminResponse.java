/*
 * Response that pairs a status and message with one SecPKIAdmin; the admin stays null until
 * setAdmin stores it, and getAdmin returns that same reference.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.SecPKIAdmin;

public class AdminResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100006L;

	private SecPKIAdmin admin;

	public AdminResponse() {
	}

	public AdminResponse(int status, String message) {
		super(status, message);
	}

	public SecPKIAdmin getAdmin() {
		return admin;
	}
	

	public void setAdmin(SecPKIAdmin admin) {
		this.admin = admin;
	}
}
