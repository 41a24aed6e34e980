/*
 * Sends a raw certificate batch to the reqImportCertBatch operation, reusing its parent request
 * type but overriding the operation name and the error response, which becomes a
 * CaCertificatesResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class ImportCertBatchRequest extends ReplaceTrustedCasRequest {
	private static final long serialVersionUID = 100005L;

	private byte[] certBatch;
	/**
	 * Both flags are true on every new instance.
	 */
	private boolean verifyChain = true;
	private boolean skipDuplicates = true;

	public void setCertBatch(byte[] certBatch) {
		this.certBatch = certBatch;
	}

	public byte[] getCertBatch() {
		return certBatch;
	}

	public boolean isVerifyChain() {
		return verifyChain;
	}


	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.PKITrustcenterSecAppServer.reqImportCertBatch";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new CaCertificatesResponse(errorCode, errorMessage);
	}
}
