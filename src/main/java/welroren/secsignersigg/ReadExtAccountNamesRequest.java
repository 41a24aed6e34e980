/*
 * Sends one external account id to reqReadExtAccountNames and maps failures to a
 * StringListResponse2 built from the code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class ReadExtAccountNamesRequest extends SecPKIRequest {
	private static final long serialVersionUID = 100010L;
	
	/**
	 * Protected, so subclasses can use it directly; null means unset.
	 */
	protected Integer extAccountId;

	public void setExtAccountId(Integer extAccountId) {
		this.extAccountId = extAccountId;
	}
	
	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.reqReadExtAccountNames";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new StringListResponse2(errorCode, errorMessage);
	}

	public Integer getExtAccountId() {
		return extAccountId;
	}
}
