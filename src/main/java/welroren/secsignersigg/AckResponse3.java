/*
 * Response type with no fields of its own; both constructors only delegate to SecPKIResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class AckResponse3 extends SecPKIResponse {

	private static final long serialVersionUID = 100005L;



	public AckResponse3() {
		super();
	}

	public AckResponse3(int e, String em) {
		super(e, em);
	}

}
