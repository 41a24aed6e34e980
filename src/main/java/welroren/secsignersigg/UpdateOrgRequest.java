/*
 * Request carrying one Org object under a fixed operation name; an error code and message become
 * an OrgResponse.
 */
package welroren.secsignersigg;

import welroren.bo.Org;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class UpdateOrgRequest extends SecPKIRequest {

	private static final long serialVersionUID = 100006L;
	/**
	 * Null until setOrg is called; getOrg returns the same object.
	 */
	private Org org;
	
	public void setOrg(Org org) {
		this.org = org;
	}

	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.reqUpdateOrg";
	}

	public SecPKIResponse getErrorResponse(int code, String shortMessage) {
		return new OrgResponse(code, shortMessage);
	}

	public Org getOrg() {
		return org;
	}
}
