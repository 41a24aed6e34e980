/*
 * Has no fields; names reqReadDataItemList and maps failures to a RecordListResponse holding the
 * error code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class ReadDataItemListRequest extends SecPKIRequest {
	private static final long serialVersionUID = 100009L;

	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.reqReadDataItemList";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new RecordListResponse(errorCode, errorMessage);
	}

}
