/*
 * Response carrying an array of PersonDataChoice with the status and message; the array is stored
 * and returned by reference and is null until setChoices is called.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.PersonDataChoice;

public class PersonDataChoicesResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100009L;

	private PersonDataChoice[] choices;

	public PersonDataChoicesResponse() {
	}

	public PersonDataChoicesResponse(int status, String message) {
		super(status, message);
	}

	public PersonDataChoice[] getChoices() {
		return choices;
	}
	

	public void setChoices(PersonDataChoice[] choices) {
		this.choices = choices;
	}
}
