/*
 * Carries one DataItem to the reqInsertDataItem operation; the item is stored by setDataItem and
 * read back by getDataItem.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.workflow.bo.DataItem;

public class DataItemRequest extends SecPKIRequest {
	private static final long serialVersionUID = 100006L;

	/**
	 * Held by reference, not copied, and null until setDataItem is called.
	 */
	private DataItem dataItem;

	public void setDataItem(DataItem dataItem) {
		this.dataItem = dataItem;
	}

	public DataItem getDataItem() {
		return dataItem;
	}
	
	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.reqInsertDataItem";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		// Failures come back as a RevisionResponse, so callers handle one result type.
		return new RevisionResponse(errorCode, errorMessage);
	}

}
