/*
 * Failure response built on MobileAuthErrorResponse, adding no state and passing code and message
 * straight up.
 */
package welroren.secsignersigg;

public class FailureResponse extends MobileAuthErrorResponse {

	private static final long serialVersionUID = 100001L;

	public FailureResponse() {
		super();
	}

	public FailureResponse(int code, String shortMessage) {
		super(code, shortMessage);
	}

}
