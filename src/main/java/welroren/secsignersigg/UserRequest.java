/*
 * Request carrying optional arrays of user names and ids that identifies itself by a fixed request
 * name string. Its error response is a DocumentFieldsResponse built from the given error code and
 * request id.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class UserRequest extends SecPKIRequest {

    private static final long	serialVersionUID	= 100004L;

	private String[]			names;

	private Long[]				ids;

	/**
	 * Stores the caller's array reference, so later changes to that array show through getNames.
	 */
	public void setNames(String[] names) {
		this.names = names;
	}

	public void setIds(Long[] ids) {
		this.ids = ids;
	}

	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.getUser";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String reqId) {
		DocumentFieldsResponse res = new DocumentFieldsResponse(errorCode, reqId);
		return res;
	}

	public String[] getNames() {
		return names;
	}

	public Long[] getIds() {
		return ids;
	}
}
