/*
 * Request carrying a single DataItem under a fixed operation name; an error code and message
 * become an ExportResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.workflow.bo.DataItem;

public class UpdateDataItemRequest extends SecPKIRequest {
	
	private static final long serialVersionUID = 100006L;
	/**
	 * Null until setDataItem is called; getDataItem returns the same object.
	 */
	private DataItem dataItem;
	
	public void setDataItem(DataItem di) {
		this.dataItem = di;
	}

	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.reqUpdateDataItem";
	}

	public SecPKIResponse getErrorResponse(int code, String shortMessage) {
		return new ExportResponse(code, shortMessage);
	}

	public DataItem getDataItem() {
		return dataItem;
	}
}
