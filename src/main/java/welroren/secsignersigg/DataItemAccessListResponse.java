/*
 * Adds a list of DataItemAccess entries to the SecPKIResponse base, read and written through one
 * accessor pair.
 */
package welroren.secsignersigg;

import java.util.List;

import welroren.secpki.api.SecPKIResponse;
import welroren.workflow.bo.DataItemAccess;

public class DataItemAccessListResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100005L;



	/**
	 * Null unless setAccesses ran; the same list reference passes in and out, so edits by either
	 * side are shared.
	 */
	private List<DataItemAccess> accesses;



	public DataItemAccessListResponse() {
		super();
	}

	public DataItemAccessListResponse(int e, String em) {
		super(e, em);
	}

	public List<DataItemAccess> getAccesses() {
		return accesses;
	}

	public void setAccesses(List<DataItemAccess> accesses) {
		this.accesses = accesses;
	}
}
