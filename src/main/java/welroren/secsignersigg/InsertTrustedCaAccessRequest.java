/*
 * Sends two id arrays, trusted CA ids and user ids, to reqInsertTrustedCAAccess; failures come
 * back as a CancelResponse2.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class InsertTrustedCaAccessRequest extends SecPKIRequest {
	private static final long serialVersionUID = 100008L;

	/**
	 * Both arrays are stored and returned as the same references, so the caller and this request
	 * share their contents; their lengths are not compared here and null entries are allowed.
	 */
	private Integer [] trustedCaIds;
	private Integer [] accessUserIds;

	public void setTrustedCaIds(Integer[] trustedCaIds) {
		this.trustedCaIds = trustedCaIds;
	}

	public Integer[] getTrustedCaIds() {
		return trustedCaIds;
	}

	public void setAccessUserIds(Integer[] accessUserIds) {
		this.accessUserIds = accessUserIds;
	}

	public Integer[] getAccessUserIds() {
		return accessUserIds;
	}

	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.PKITrustcenterSecAppServer.reqInsertTrustedCAAccess";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new CancelResponse2(errorCode, errorMessage);
	}

}
