/*
 * Request carrying a single long unit id under a fixed operation name, with a CertificateResponse
 * built from an error code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class RemoveSoftSignUnitRequest extends SecPKIRequest {

	private static final long serialVersionUID = 100007L;
	/**
	 * Primitive long, defaulting to 0 until setUnitId runs.
	 */
	private long unitId;
	
	public void setUnitId(long id) {
		this.unitId = id;
	}

	public String getRequestName() {
		return "welroren.secappserver.pki.ControlSecAppServer.reqRemoveSoftSignUnit";
	}

	public SecPKIResponse getErrorResponse(int code, String shortMessage) {
		return new CertificateResponse(code, shortMessage);
	}

	public long getUnitId() {
		return unitId;
	}
}
