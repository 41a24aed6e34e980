/*
 * Request carrying a Person object and a person id under a fixed operation name; an error code and
 * message become a SignResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.Person;

public class UpdatePersonRequest extends SecPKIRequest {

	private static final long serialVersionUID = 100008L;
	private Person person;
	/**
	 * Set separately from person and may stay null; nothing here links the two.
	 */
	private Integer personId;
	
	public void setPerson(Person person) {
		this.person = person;
	}
	
	public void setPersonId(Integer id) {
		this.personId = id;
	}
	
	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.reqUpdatePerson";
	}

	public SecPKIResponse getErrorResponse(int code, String shortMessage) {
		return new SignResponse(code, shortMessage);
	}

	public Person getPerson() {
		return person;
	}

	public Integer getPersonId() {
		return personId;
	}
}
