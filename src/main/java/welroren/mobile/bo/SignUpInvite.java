package welroren.mobile.bo;

import java.util.Date;

import welroren.secsignersigg.AuditedBusinessObject;

/**
 * Business object for a sign-up invitation; the attribute list includes date and creator names
 * that have no fields of their own here.
 */
public class SignUpInvite extends AuditedBusinessObject {
	
	private static final long serialVersionUID = 20231019001L;
	
	/**
	 * The attribute names use a different case from the fields, for example "OrgID" for orgId and
	 * "userContingentSUId" for userContingentSuId.
	 */
	private static final String[] attributeNames = {
		"OrgID", "otp", "emailAddress", "userIdId", "signUpInviteState", "dateCreated", "dateChanged", "createdBy",
		"userContingentSUId"
	};
	
	private Long orgId;
	private String otp;
	private String emailAddress;
	private Long userIdId;
	private Long signUpInviteState; 
	private Long userContingentSuId;
	
	/**
	 * Getter fuer das Attribut mit dem Namen orgId
	 * @return orgId
	 */
	public Long getOrgId() {
		return orgId;
	}
	
	/**
	 * Setter fuer das Attribut mit dem Namen orgId
	 * @param orgId org Id
	 */
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
	
	/**
	 * Getter fuer das Attribut mit dem Namen otp
	 * @return otp
	 */
	public String getOtp() {
		return otp;
	}
	
	/**
	 * Setter fuer das Attribut mit dem Namen otp
	 * @param otp
	 */
	public void setOtp(String otp) {
		this.otp = otp;
	}
	
	public String getEmailAddress() {
		return emailAddress;
	}
	
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}
	
	public Long getUserIdId() {
		return userIdId;
	}
	
	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}
	
	public Long getSignUpInviteState() {
		return signUpInviteState;
	}
	
	public void setSignUpInviteState(Long signUpInviteState) {
		this.signUpInviteState = signUpInviteState;
	}
	
	public Long getUserContingentSuId() {
		return userContingentSuId;
	}
	
	public void setUserContingentSuId(Long userContingentSuId) {
		this.userContingentSuId = userContingentSuId;
	}
	
	/**
	 * gibt zurueck, ob diese otp bei Verwendung innerhalb der uebergebenen Anzahl Sekunden akzeptiert werden darf
	 * @param seconds Anzahl Sekunden
	 * @return true wenn diese otp innerhalb der uebergebenen Sekunden gueltig ist, sonst false
	 */
	public boolean isWithinSeconds(long seconds) {
		final Date currDate = new Date();
		// The check is strict, so the exact end instant is already too late. Example: start
		// 10:00:00 with 300 seconds is valid until just before 10:05:00. The seconds are
		// multiplied as a long, so large values do not overflow int.
		return currDate.compareTo(new Date(getStartDate().getTime() + seconds * 1000L)) < 0;
	}

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	

	private Long createdBy;

	public Long getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(Long createdBy) {
		this.createdBy = createdBy;
	}

	/**
	 * The time the invite was made, as stored under its attribute dateCreated.
	 */
	private Date dateCreated;

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}
}
