/*
 * Carries one Org to reqInsertOrg and turns failures into a ResetResponse holding the error code
 * and message.
 */
package welroren.secsignersigg;

import welroren.bo.Org;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class InsertOrgRequest extends SecPKIRequest {
	private static final long serialVersionUID = 100006L;
	
	/**
	 * Held by reference; null until setOrg is called, and returned unchanged by getOrg.
	 */
	private Org org;

	public void setOrg(Org org) {
		this.org = org;
	}

	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.reqInsertOrg";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new ResetResponse(errorCode, errorMessage);
	}

	public Org getOrg() {
		return org;
	}
}
