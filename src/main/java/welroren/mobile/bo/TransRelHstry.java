/*
 * Holds one history record keyed by a transaction id, together with an auth session id, two user
 * ids, an organisation id, creation and release dates, an accepted flag, a session state, a
 * third-party name, a REST URL, a title and a description. defAttributes hands the attribute name
 * list to the BusinessObject base, and validate enforces the required fields. All other members
 * are plain field accessors with no logic.
 */
package welroren.mobile.bo;

import java.util.Date;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class TransRelHstry extends BusinessObject {
	
	private static final long serialVersionUID = 20190517001L;
	
	private String transactionId;
	private Long authSessionId;
	private Long userIdId;
	private Long pinUserIdId;
	private Long orgId;
	private Date dateCreated; 
	private Boolean accepted;
	private Integer authSessionState;
	private String tppName;
	private String restUrl;
	
	/**
	 * Returned by defAttributes, so these spellings are what the base class receives; the
	 * organisation, for example, is listed as orgID, which matches the getter getOrgID rather than
	 * the field name orgId.
	 */
	private static final String[] attributeNames = {
		"transactionId",
		"authSessionId",
		"userIdId",
		"pinUserIdId",
		"orgID",
		"dateCreated",
		"releaseDate",
		"accepted",
		"authSessionState",
		"tppName",
		"transactionTitle",
		"transactionDescr",
		"restURL"
	};
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	@Override
	public void validate() throws LengthLimitException {
		// Null is checked before length, so a missing id yields REQUIRED instead of a
		// NullPointerException; an id of 255 characters passes and one of 256 fails with TOO_LONG.
		String transactionId = this.getTransactionId();
		if (transactionId == null)
			throw new LengthLimitException(this,
					"transactionId",
					BoErrorType.REQUIRED);
		if (transactionId.length() > 255)
			throw new LengthLimitException(this,
					"transactionId",
					BoErrorType.TOO_LONG);
		
		// Only transactionId, userIdId and pinUserIdId are required; orgId, the dates, accepted
		// and the remaining fields may stay null and still pass.
		if (this.getUserIdId() == null)
			throw new LengthLimitException(this,
					"userIdId",
					BoErrorType.REQUIRED);
		
		if (this.getPinUserIdId() == null)
			throw new LengthLimitException(this,
					"pinUserIdId",
					BoErrorType.REQUIRED);
	}
	
	public String getTransactionId() {
		return transactionId;
	}
	
	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	
	public void setAuthSessionId(Long authSessionId) {
		this.authSessionId = authSessionId;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public Long getPinUserIdId() {
		return pinUserIdId;
	}
	
	public void setPinUserIdId(Long pinUserIdId) {
		this.pinUserIdId = pinUserIdId;
	}
	
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
	
	public Date getDateCreated() {
		return dateCreated;
	}
	
	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}
	
	public Boolean getAccepted() {
		return accepted;
	}
	
	public void setAccepted(Boolean accepted) {
		this.accepted = accepted;
	}
	
	public void setAuthSessionState(Integer authSessionState) {
		this.authSessionState = authSessionState;
	}
	
	public String getTppName() {
		return tppName;
	}
	
	public void setTppName(String tppName) {
		this.tppName = tppName;
	}
	
	public String getRestUrl() {
		return restUrl;
	}
	
	public void setRestUrl(String restUrl) {
		this.restUrl = restUrl;
	}

	private Date releaseDate;
	private String transactionTitle;
	private String transactionDescr;

	public Long getAuthSessionId() {
		return authSessionId;
	}

	/**
	 * Getter for orgId spelled with a capital ID, matching the orgID entry in attributeNames;
	 * setOrgId is the matching setter.
	 */
	public Long getOrgID() {
		return orgId;
	}

	public Date getReleaseDate() {
		return releaseDate;
	}

	public void setReleaseDate(Date releaseDate) {
		this.releaseDate = releaseDate;
	}

	public Integer getAuthSessionState() {
		return authSessionState;
	}

	public String getTransactionTitle() {
		return transactionTitle;
	}

	public void setTransactionTitle(String transactionTitle) {
		this.transactionTitle = transactionTitle;
	}

	public String getTransactionDescr() {
		return transactionDescr;
	}

	public void setTransactionDescr(String transactionDescr) {
		this.transactionDescr = transactionDescr;
	}
}
