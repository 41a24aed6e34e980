/*
 * Response that adds a single int count to the status and message; the count reads 0 until
 * setCount runs.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class CountResponse3 extends SecPKIResponse {

	private static final long serialVersionUID = 100005L;

	private int count;

	public CountResponse3() {
	}

	public CountResponse3(int status, String message) {
		super(status, message);
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
	
}
