/*
 * Carries hash tree data as a single String to the reqImportHashTrees operation of
 * PKILongTermArchiveSecAppServer; failures map to a CountResponse3 built from the code and
 * message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class ImportHashTreesRequest extends SecPKIRequest {
	private static final long serialVersionUID = 100006L;

	/**
	 * Null until setHashTreeData is called.
	 */
	private String hashTreeData;

	public void setHashTreeData(String hashTreeData) {
		this.hashTreeData = hashTreeData;
	}

	public String getHashTreeData() {
		return hashTreeData;
	}

	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.PKILongTermArchiveSecAppServer.reqImportHashTrees";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new CountResponse3(errorCode, errorMessage);
	}
}
