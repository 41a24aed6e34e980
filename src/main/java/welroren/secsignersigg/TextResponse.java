/*
 * Response carrying one text string beside the superclass code and message; the text is set after
 * construction.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class TextResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100008L;
	/**
	 * Neither constructor sets it, so it is null until setText runs.
	 */
	private String text;

	public TextResponse() {
		super();
	}

	public TextResponse(int code, String shortMessage) {
		super(code, shortMessage);
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	public String getText() {
		return text;
	}

}
