/*
 * Carries one AlertAdmin to the insertAlertAdmin operation and maps failures to a CloseResponse
 * built from the error code and message.
 */
package welroren.secsignersigg;

import welroren.bo.AlertAdmin;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class InsertAlertAdminRequest extends SecPKIRequest {
	private static final long serialVersionUID = 100007L;
	
	/**
	 * Held by reference; null until setAlertAdmin is called, and getAlertAdmin returns that same
	 * object.
	 */
	private AlertAdmin alertAdmin;

	public void setAlertAdmin(AlertAdmin alertAdmin) {
		this.alertAdmin = alertAdmin;
	}

	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.insertAlertAdmin";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new CloseResponse(errorCode, errorMessage);
	}

	public AlertAdmin getAlertAdmin() {
		return alertAdmin;
	}
}
