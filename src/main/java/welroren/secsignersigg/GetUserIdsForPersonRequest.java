/*
 * Sends the id of one person to reqGetUserIdsForPerson and maps failures to an
 * IntegerLevelsResponse built from the error code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class GetUserIdsForPersonRequest extends SecPKIRequest {
	private static final long serialVersionUID = 100004L;
	
	/**
	 * Boxed Integer, so null means no person was set.
	 */
	private Integer personId;
	
	public void setPersonId(Integer personId) {
		this.personId = personId;
	}

	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.reqGetUserIdsForPerson";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new IntegerLevelsResponse(errorCode, errorMessage);
	}

	public Integer getPersonId() {
		return personId;
	}
}
