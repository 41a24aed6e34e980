/*
 * Response carrying an array of ExtPersonData with the status and message; setExtPersonData keeps
 * the caller's array itself, so getExtPersonData returns that very array.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.ExtPersonData;

public class ExtPersonDataResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100005L;

	private ExtPersonData extPersonData[];

	public ExtPersonDataResponse() {
	}

	public ExtPersonDataResponse(int status, String message) {
		super(status, message);
	}

	public ExtPersonData[] getExtPersonData() {
		return extPersonData;
	}

	public void setExtPersonData(ExtPersonData[] extPersonData) {
		this.extPersonData = extPersonData;
	}
}
