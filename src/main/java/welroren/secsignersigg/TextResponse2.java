/*
 * Response carrying one String text beside the status and message; getText returns null until
 * setText has run.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class TextResponse2 extends SecPKIResponse {

	private static final long serialVersionUID = 100006L;

	private String text;

	public TextResponse2() {
	}

	public TextResponse2(int status, String message) {
		super(status, message);
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
	
}
