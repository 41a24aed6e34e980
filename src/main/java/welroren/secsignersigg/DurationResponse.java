/*
 * Adds a single long duration to the SecPKIResponse base, exposed through a getter.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class DurationResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100001L;


	/**
	 * Primitive long, so it reads 0 until assigned.
	 */
	private long duration;


	public DurationResponse() {
		super();
	}

	public DurationResponse(int e, String em) {
		super(e, em);
	}



	public long getDuration() {
		return duration;
	}



}
