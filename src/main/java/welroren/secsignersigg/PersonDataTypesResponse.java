/*
 * Response carrying an array of PersonDataType with the status and message; setTypes keeps the
 * caller's array and getTypes returns it, null when never set.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.PersonDataType;

public class PersonDataTypesResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100005L;

	private PersonDataType types[];

	public PersonDataTypesResponse() {
	}

	public PersonDataTypesResponse(int status, String message) {
		super(status, message);
	}

	public void setTypes(PersonDataType[] types) {
		this.types = types;
	}

	public PersonDataType[] getTypes() {
		return types;
	}
	
}
