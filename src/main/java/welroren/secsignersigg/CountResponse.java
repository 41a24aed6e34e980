/*
 * Response carrying an int count beside the superclass code and message; the count is set
 * separately after construction.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class CountResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100006L;
	/**
	 * Stays 0 until setCount is called, since neither constructor assigns it.
	 */
	private int count;

	public CountResponse() {
		super();
	}

	public CountResponse(int code, String shortMessage) {
		super(code, shortMessage);
	}
	
	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
