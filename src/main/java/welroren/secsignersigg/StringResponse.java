/*
 * Response carrying a single String value with the status and message; value stays null until
 * setValue stores one.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class StringResponse extends SecPKIResponse {
	
	private static final long serialVersionUID = 100005L;

	private String value;
	
	public StringResponse() {
		
	}
	
	public StringResponse(int status, String message) {
		super(status, message);
	}
	
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
