/*
 * Response carrying a long value beside the superclass code and message; the value is set after
 * construction.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class ValueResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100001L;
	/**
	 * Primitive long, so it reads 0 until setValue runs.
	 */
	private long value;

	public ValueResponse() {
		super();
	}

	public ValueResponse(int code, String shortMessage) {
		super(code, shortMessage);
	}
	
	/**
	 * Returns the value of this response.
	 */
	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}

}
