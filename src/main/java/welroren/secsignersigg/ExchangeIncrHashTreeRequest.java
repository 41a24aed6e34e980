/*
 * Wraps one IncrHashTree for the exchangeIncrHashTree operation, and turns any failure into a
 * HashTreeResponse carrying the given code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.IncrHashTree;

public class ExchangeIncrHashTreeRequest extends SecPKIRequest {
	private static final long serialVersionUID = 100006L;
	
	/**
	 * Held by reference; stays null unless setHashTree is called.
	 */
	private IncrHashTree hashTree;

	public void setHashTree(IncrHashTree hashTree) {
		this.hashTree = hashTree;
	}

	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.exchangeIncrHashTree";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new HashTreeResponse(errorCode, errorMessage);
	}

}
