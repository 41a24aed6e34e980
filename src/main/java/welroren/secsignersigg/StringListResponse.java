/*
 * Adds a String array, not a List, of tags to SecPKIResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class StringListResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100005L;



	/**
	 * Null until setTags is called; getTags returns that same array.
	 */
	private String[] tags;



	public StringListResponse() {
		super();
	}

	public StringListResponse(int e, String em) {
		super(e, em);
	}



	public String[]  getTags() {
		return this.tags;
	}

	public void setTags(String[] tags) {
		this.tags = tags;
	}
}
