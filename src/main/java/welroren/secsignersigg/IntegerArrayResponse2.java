/*
 * Response carrying an array of boxed Integer codes; the array and each element may be null, and
 * the array is shared with the caller by reference.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class IntegerArrayResponse2 extends SecPKIResponse {

	private static final long serialVersionUID = 100006L;

	private Integer codes[];

	public IntegerArrayResponse2() {
	}

	public IntegerArrayResponse2(int status, String message) {
		super(status, message);
	}

	public Integer[] getCodes() {
		return codes;
	}
	

	public void setCodes(Integer[] codes) {
		this.codes = codes;
	}
}
