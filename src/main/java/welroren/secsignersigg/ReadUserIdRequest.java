/*
 * Request carrying a user id and five Boolean switches, all null until their setters run, with a
 * constant request name; errors become a UserIdResponse holding code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class ReadUserIdRequest extends SecPKIRequest {
	private static final long serialVersionUID = 100008L;
	
	protected Integer userId;
	/**
	 * Boxed Boolean fields have three states: true, false, or null when never set; being
	 * protected, they can be read and changed directly by subclasses and by classes in this
	 * package.
	 */
	protected Boolean withAddress;
	protected Boolean withEmail;
	protected Boolean withPhone;
	protected Boolean withOrganization;
	protected Boolean withCertificates;
	
	public void setUserId (Integer userId) {
		this.userId = userId;
	}
	
	public void setWithAddress(Boolean withAddress) {
		this.withAddress = withAddress;
	}
	
	public void setWithEmail(Boolean withEmail) {
		this.withEmail = withEmail;
	}
	
	public void setWithPhone(Boolean withPhone) {
		this.withPhone = withPhone;
	}
	
	public void setWithOrganization(Boolean withOrganization) {
		this.withOrganization = withOrganization;
	}
	
	public void setWithCertificates(Boolean withCertificates) {
		this.withCertificates = withCertificates;
	}

	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.reqReadUserId";
	}
	
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new UserIdResponse(errorCode, errorMessage);
	}

	public Integer getUserId() {
		return userId;
	}
}
