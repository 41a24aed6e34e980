/*
 * Passes data item names to the importDataItemList operation; the array is kept by reference, so
 * later changes to it by the caller show up in the request. Failures map to a CountsResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class ImportDataItemListRequest extends SecPKIRequest {
	private static final long serialVersionUID = 100009L;

	private String[] dataItemNames;

	public void setDataItemNames(String[] dataItemNames) {
		this.dataItemNames = dataItemNames;
	}

	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.importDataItemList";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new CountsResponse(errorCode, errorMessage);
	}

	public String[] getDataItemNames() {
		return dataItemNames;
	}
}
