/*
 * Request carrying one reader id under a fixed operation name; getErrorResponse wraps an error
 * code and message in an AckResponse4.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class RemoveCardReaderRequest extends SecPKIRequest {

	private static final long serialVersionUID = 100005L;
	/**
	 * Primitive int, so it reads 0 until setReaderId is called.
	 */
	private int readerId;
	
	public void setReaderId(int id) {
		this.readerId = id;
	}

	public String getRequestName() {
		return "welroren.secappserver.pki.ControlSecAppServer.reqRemoveCardReader";
	}

	public SecPKIResponse getErrorResponse(int code, String shortMessage) {
		return new AckResponse4(code, shortMessage);
	}

	public int getReaderId() {
		return readerId;
	}
}
