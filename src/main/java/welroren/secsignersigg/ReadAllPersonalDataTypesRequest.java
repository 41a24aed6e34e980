/*
 * Has no fields; it only names the readAllPersonalDataTypes operation and turns failures into a
 * PersonDataTypesResponse holding the error code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class ReadAllPersonalDataTypesRequest extends SecPKIRequest {
	private static final long serialVersionUID = 100005L;

	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.readAllPersonalDataTypes";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new PersonDataTypesResponse(errorCode, errorMessage);
	}

}
