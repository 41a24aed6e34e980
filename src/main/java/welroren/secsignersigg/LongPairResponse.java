/*
 * Adds two long values, start and end, to SecPKIResponse, each with a getter and setter.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class LongPairResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100008L;


	/**
	 * Both are primitive and read 0 until set; the setters are independent and nothing checks
	 * start against end.
	 */
	private long start;
	private long end;



	public LongPairResponse() {
		super();
	}

	public LongPairResponse(int e, String em) {
		super(e, em);
	}



	public long getStart() {
		return start;
	}

	public long getEnd() {
		return end;
	}

	public void setStart(long start) {
		this.start = start;
	}

	public void setEnd(long end) {
		this.end = end;
	}
}
