package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * PKI request to store the log level of a SecPKI server. Failures are reported as a
 * PKILogLevelResponse.
 */
public class SavePkiLogLevelRequest extends SecPKIRequest {

	/**
	 * Changing this value makes requests serialised with the old value fail to deserialise.
	 */
	private static final long serialVersionUID = 100016L;

	private int keyId;
	private int level;
	private int rowVersion;

	public void setKeyId(int keyId) {
		this.keyId = keyId;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setRowVersion(int rowVersion) {
		this.rowVersion = rowVersion;
	}

	/**
	 * Must match the server handler name exactly, next to getPKILogLevel.
	 */
	@Override
	public String getRequestName() {
		// The name is returned as a string literal, so renaming the handler method breaks this
		// request.
		return "welroren.secappserver.pki.PKIUserSecAppServer.savePKILogLevel";
	}

	@Override
	public SecPKIResponse getErrorResponse(int statusCode, String statusMsg) {
		// Failures produce the same response type that the log level read uses.
		return new PKILogLevelResponse(statusCode, statusMsg);
	}

	public int getKeyId() {
		return keyId;
	}

	public int getLevel() {
		return level;
	}

	public int getRowVersion() {
		return rowVersion;
	}
}
