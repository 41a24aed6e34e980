/*
 * Response carrying an array of OrgPersonData with the status and message; setPersons keeps the
 * given array itself and getPersons returns it unchanged.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.OrgPersonData;

public class OrgPersonDataResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100005L;

	private OrgPersonData persons[];

	public OrgPersonDataResponse() {
	}

	public OrgPersonDataResponse(int status, String message) {
		super(status, message);
	}

	public void setPersons(OrgPersonData[] persons) {
		this.persons = persons;
	}

	public OrgPersonData[] getPersons() {
		return persons;
	}

}
