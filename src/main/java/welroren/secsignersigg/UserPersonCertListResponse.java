/*
 * Extends SecPKIResponse with a list of UserPersonCert entries, exposed through one getter and
 * setter.
 */
package welroren.secsignersigg;

import java.util.List;

import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.UserPersonCert;

public class UserPersonCertListResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100005L;



	/**
	 * Null until setPersonCerts runs; the list is kept by reference, so a caller's later edits
	 * change the response.
	 */
	private List<UserPersonCert> personCerts;



	public UserPersonCertListResponse() {
		super();
	}

	public UserPersonCertListResponse(int e, String em) {
		super(e, em);
	}

	public List<UserPersonCert> getPersonCerts() {
		return personCerts;
	}

	public void setPersonCerts(List<UserPersonCert> personCerts) {
		this.personCerts = personCerts;
	}
}
