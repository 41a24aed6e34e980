/*
 * Sends a list of SigningTaskStatus entries as server configuration items to reqInitSecPKIServer;
 * failures come back as an EntryListResponse.
 */
package welroren.secsignersigg;

import java.util.List;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class InitSecPKIServerRequest extends SecPKIRequest {
	private static final long serialVersionUID = 100006L;

	/**
	 * The list is kept by reference, not copied, and may be null or empty.
	 */
	private List<SigningTaskStatus> serverConfigItems;

	public void setServerConfigItems(List<SigningTaskStatus> serverConfigItems) {
		this.serverConfigItems = serverConfigItems;
	}

	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.reqInitSecPKIServer";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new EntryListResponse(errorCode, errorMessage);
	}
}
