/*
 * Request carrying two lists of ProcessAccess entries, accesses and removed accesses, under a
 * fixed operation name; an error code and message become a VerifyResponse.
 */
package welroren.secsignersigg;

import java.util.List;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.workflow.bo.ProcessAccess;

public class UpdateProcessAccessRequest extends SecPKIRequest {

	private static final long serialVersionUID = 20200617001L;
	/**
	 * Both lists are kept and returned as the caller's own references, with no copy or null check.
	 */
	private List<ProcessAccess> processAccesses;
	/**
	 * Filled only through setRemovedProcessAccesses, separately from processAccesses.
	 */
	private List<ProcessAccess> removedProcessAccesses;
	
	public void setProcessAccesses(List<ProcessAccess> processAccesses) {
		this.processAccesses  = processAccesses;
	}
	
	public List<ProcessAccess> getProcessAccesses() {
		return processAccesses;
	}
	
	public void setRemovedProcessAccesses(List<ProcessAccess> processAccesses) {
		this.removedProcessAccesses = processAccesses;
	}
	
	public List<ProcessAccess> getRemovedProcessAccesses() {
		return removedProcessAccesses;
	}
	
	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.reqUpdateProcessAccess";
	}

	public SecPKIResponse getErrorResponse(int code, String shortMessage) {
		return new VerifyResponse(code, shortMessage);
	}

}
