/*
 * Request carrying an array of type ids under a fixed request name, and producing a
 * GroupedEntriesResponse when an error response is needed.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class ReadTypeListRequest extends SecPKIRequest {

	private static final long serialVersionUID = 100008L;
	/**
	 * Holds the array passed to setTypeIds itself, not a copy, and is null until that setter is
	 * called.
	 */
	private Integer[] typeIds;
	
	public void setTypeIds(Integer[] ids) {
		this.typeIds = ids;
	}
	
	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.reqReadXXXTypeList";
	}

	public SecPKIResponse getErrorResponse(int code, String shortMessage) {
		return new GroupedEntriesResponse(code, shortMessage);
	}

}
