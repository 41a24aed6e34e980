/*
 * Parameterless request that overrides only the two base methods: a constant request name, and an
 * ArchiveListResponse built from an error code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class StartSignaturePortalWorkflowRequest extends SecPKIRequest {

	private static final long serialVersionUID = 20220929001L;

	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.SignaturePortalSecAppServer.startSignaturePortalWorkflow";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new ArchiveListResponse(errorCode, errorMessage);
	}
}
