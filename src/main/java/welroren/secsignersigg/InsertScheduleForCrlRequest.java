/*
 * Pairs a Schedule with a trust center id for reqInsertScheduleForCRL on
 * PKITrustcenterSecAppServer; both values have getters, and failures map to a ConfirmResponse2
 * built from the code and message.
 */
package welroren.secsignersigg;

import welroren.bo.Schedule;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class InsertScheduleForCrlRequest extends SecPKIRequest {
	private static final long serialVersionUID = 100008L;

	/**
	 * Stored by reference; null until setCrlSchedule is called.
	 */
	private Schedule crlSchedule;
	/**
	 * Boxed Integer; null means no trust center was given.
	 */
	private Integer trustCenterId;

	public void setCrlSchedule(Schedule crlSchedule) {
		this.crlSchedule = crlSchedule;
	}

	public Schedule getCrlSchedule() {
		return crlSchedule;
	}

	public void setTrustCenterId(Integer trustCenterId) {
		this.trustCenterId = trustCenterId;
	}

	public Integer getTrustCenterId() {
		return trustCenterId;
	}
	
	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.PKITrustcenterSecAppServer.reqInsertScheduleForCRL";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new ConfirmResponse2(errorCode, errorMessage);
	}

}
