package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserId;

/**
 * A SecPKIResponse that carries a UserCertificate array and a UserId, each with a setter and a
 * getter, plus a confirmed flag that starts false and that confirm sets to true.
 */
public class UserCertificatesResponse extends SecPKIResponse {
	private static final long serialVersionUID = 20200522001L;
	
	private UserCertificate[] certificates;
	private UserId userId;
	private boolean confirmed;

	public UserCertificatesResponse() {
		super();	
	}
	
	public UserCertificatesResponse(int code, String description) {
		super(code, description);	
	}

	public void setCertificates(UserCertificate[] certificates) {
		this.certificates = certificates;
	}

	public UserCertificate[] getCertificates() {
		return certificates;
	}

	public void setUserId(UserId userId) {
		this.userId = userId;
	}
	
	public UserId getUserId() {
		return userId;
	}

	/**
	 * A one-way switch: repeated calls leave the flag true, and nothing here sets it back.
	 */
	public void confirm() {
		this.confirmed = true;
	}
}
