/*
 * Request carrying two lists of DataItemAccess entries, accesses and removed accesses, under a
 * fixed operation name; an error code and message become a ValidationResponse.
 */
package welroren.secsignersigg;

import java.util.List;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.workflow.bo.DataItemAccess;

public class UpdateDataItemAccessRequest extends SecPKIRequest {

	private static final long serialVersionUID = 20200617001L;
	/**
	 * Both lists are stored and returned by reference, so the caller's list and the request share
	 * later changes.
	 */
	private List<DataItemAccess> dataItemAccesses;
	/**
	 * Set independently of dataItemAccesses; nothing here stops the same entry appearing in both
	 * lists.
	 */
	private List<DataItemAccess> removedDataItemAccesses;
	
	public void setDataItemAccesses(List<DataItemAccess> accesses) {
		this.dataItemAccesses  = accesses;
	}
	
	public List<DataItemAccess> getDataItemAccesses() {
		return dataItemAccesses;
	}
	
	public void setRemovedDataItemAccesses(List<DataItemAccess> accesses) {
		this.removedDataItemAccesses = accesses;
	}
	
	public List<DataItemAccess> getRemovedDataItemAccesses() {
		return removedDataItemAccesses;
	}
	
	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.reqUpdateDataItemAccess";
	}

	public SecPKIResponse getErrorResponse(int code, String shortMessage) {
		return new ValidationResponse(code, shortMessage);
	}

}
