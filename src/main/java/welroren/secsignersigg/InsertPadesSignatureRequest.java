/*
 * Names the reqInsertPadesSignature operation and carries no data fields of its own.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class InsertPadesSignatureRequest extends SecPKIRequest {
	private static final long serialVersionUID = 20180430001L;


	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.reqInsertPadesSignature";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		// Uses the no-argument VersionMarkerResponse constructor, so the returned object is built
		// without errorCode or errorMessage.
		return new VersionMarkerResponse();
	}

}
