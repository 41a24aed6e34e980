package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * PKI request to get the log level.
 */
public class PKILogLevelRequest extends SecPKIRequest {

	private static final long serialVersionUID = 100015L;
	
	/**
	 * Request for a PKI log level. The request name must match the server-side method name
	 * exactly.
	 */
	private int levelId;

	public void setLevelId(int levelId) {
		this.levelId = levelId;
	}

	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.getPKILogLevel";
	}

	@Override
	public SecPKIResponse getErrorResponse(int statusCode, String statusMsg) {
		// The error response is of type PKILogLevelResponse.
		return new PKILogLevelResponse(statusCode, statusMsg);
	}

	public int getLevelId() {
		return levelId;
	}
}
