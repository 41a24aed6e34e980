package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

/**
 * PKI response to a log level request.
 */
public class PKILogLevelResponse extends SecPKIResponse {

	/**
	 * Response to a PKI log level request.
	 */
	private static final long serialVersionUID = 100009L;

	/**
	 * Create a PKILogLevelResponse.
	 */
	public PKILogLevelResponse() {
		super();
	}

	/**
	 * Create a PKILogLevelResponse with a return code and return message.
	 */
	public PKILogLevelResponse(int status, String statusTxt) {
		super(status, statusTxt);
	}

}
