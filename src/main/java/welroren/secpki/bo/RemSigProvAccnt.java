/*
 * Business object for a user's account at a remote signature provider. It links an organisation, a
 * user id, an external user id and a provider type to a provider user name, two identity ids,
 * identity status values, usage dates and an inform count. validate runs the inherited checks,
 * then three length limits, then two required ids. describe and toString build a short label from
 * the user name, signmeIdentityId and the type id.
 */
package welroren.secpki.bo;

import java.util.Date;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class RemSigProvAccnt extends BusinessObject {

    private static final long serialVersionUID = 20230724001L;
	private static final String[]attributeNames = { 
		"orgId", 
		"userIdId",
		"externalUserId",
		"dateCreated", 
		"createdOnServer", 
		"dateUsed", 
		"remSigProvTypeId", 
		"remSigProvUserName", 
		"signmeIdentityId",
		"swisscomIdentityId",
		"identValidUntil",
		"identStatus",
		"minIdentStatus",
		"identSufficient",
		"signingPossible",
		"informCount",
		"lastInformDate"
	};
	private Long orgId;
	private Boolean createdOnServer;
	private Date dateCreated;
	private Long userIdId;
	/**
	 * Nullable Long counter that this class neither bounds nor increments; callers set it
	 * directly.
	 */
	private Long informCount;
	private Long remSigProvTypeId;
	private String remSigProvUserName;
	private String signmeIdentityId;
	private String swisscomIdentityId;
	private Date identValidUntil;
	/**
	 * The status fields are free strings. This class does not compare identStatus with
	 * minIdentStatus, and it does not derive identSufficient or signingPossible from them.
	 */
	private String identStatus;
	private String minIdentStatus;
	private Boolean identSufficient;
	private Boolean signingPossible;
	private Long externalUserId;
	private Date dateUsed;
	private String lastInformDate;
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	@Override
	public void validate () throws LengthLimitException {
		// The inherited validation runs first, so its failures are reported before any check
		// below.
		super.validate();
		String val;
		// Each of the three provider strings may be null. A non-null value may have up to 255
		// characters; 256 throws TOO_LONG, and the limit 255 is passed along with the exception.
		val = getRemSigProvUserName();
		if (val != null && val.length() > 255) throw new LengthLimitException(this, "RemSigProvUserName", BoErrorType.TOO_LONG, 255);
		val = getSignmeIdentityId();
		if (val != null && val.length() > 255) throw new LengthLimitException(this, "SignmeIdentityId", BoErrorType.TOO_LONG, 255);
		val = getSwisscomIdentityId();
		if (val != null && val.length() > 255) throw new LengthLimitException(this, "SwisscomIdentityId", BoErrorType.TOO_LONG, 255);
		
		// The required checks come after the length checks. An object with a 300-character user
		// name and no orgId therefore reports TOO_LONG for the user name, not REQUIRED for orgId.
		if (getOrgId() == null) throw new LengthLimitException(this, "OrgId", BoErrorType.REQUIRED);
		if (getRemSigProvTypeId() == null) throw new LengthLimitException(this, "RemSigProvTypeId", BoErrorType.REQUIRED);		
	}
	
    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
    
    public void setCreatedOnServer(Boolean createdOnServer) {
		this.createdOnServer = createdOnServer;		
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public Long getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }

	public Long getInformCount() {
		return informCount;
	}

	public void setInformCount(Long informCount) {
		this.informCount = informCount;
	}
	
	public Long getRemSigProvTypeId() {
		return remSigProvTypeId;
	}

	public void setRemSigProvTypeId(Long remSigProvTypeId) {
		this.remSigProvTypeId = remSigProvTypeId;		
	}

	public String getRemSigProvUserName() {
		return remSigProvUserName;
	}

	public void setRemSigProvUserName(String remSigProvUserName) {
		this.remSigProvUserName = remSigProvUserName;
	}

	public String getSignmeIdentityId() {
		return signmeIdentityId;
	}

	public void setSignmeIdentityId(String signmeIdentityId) {
		this.signmeIdentityId = signmeIdentityId;
	}

	public String getSwisscomIdentityId() {
		return swisscomIdentityId;
	}

	public void setSwisscomIdentityId(String swisscomIdentityId) {
		this.swisscomIdentityId = swisscomIdentityId;		
	}
	
	public Date getIdentValidUntil() {
		return identValidUntil;
	}

	public void setIdentValidUntil(Date identValidUntil) {
		this.identValidUntil = identValidUntil;
	}
	
	public void setIdentStatus(String identStatus) {
		this.identStatus = identStatus;
	}
	public void setMinIdentStatus(String minIdentStatus) {
		this.minIdentStatus = minIdentStatus;
	}
	public void setIdentSufficient(Boolean identSufficient) {
		this.identSufficient = identSufficient;
	}
	public void setSigningPossible(Boolean signingPossible) {
		this.signingPossible = signingPossible;
	}
	
	public Long getExternalUserId() {
		return externalUserId;
	}

	public void setExternalUserId(Long externalUserId) {
		this.externalUserId = externalUserId;
	}

	public Date getDateUsed() {
		return dateUsed;
	}

	public void setDateUsed(Date dateUsed) {
		this.dateUsed = dateUsed;
	}
	
	/**
	 * lastInformDate is held as a String, not a Date.
	 */
	public String getLastInformDate() {
		return lastInformDate;
	}

	public void setLastInformDate(String lastInformDate) {
		this.lastInformDate = lastInformDate;
	}
	
	@Override
	public String toString() {
		// This label always includes the id; describe(false) gives it without the id.
		return describe(true);
	}
	
	/**
	 * The label has the form userName/signmeIdentityId@typeId, followed by " (Id=n)" when withId
	 * is true. For example, user name "u1", identity "s9", type 2 and id 15 give "u1/s9@2
	 * (Id=15)". The slash is added only when something comes before it, so the identity alone
	 * gives "s9@2". A null type id prints as "null", and swisscomIdentityId never appears.
	 */
	public String describe(boolean withId) {
		StringBuilder sb = new StringBuilder();
		if (remSigProvUserName != null) sb.append(remSigProvUserName);
		if (signmeIdentityId != null) {
			if (sb.length() > 0) sb.append("/");
			sb.append(signmeIdentityId);
		}
		sb.append("@").append(getRemSigProvTypeId());
		if (withId)
			sb.append(" (Id=").append(getId()).append(")");
		return sb.toString();
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public Boolean getCreatedOnServer() {
		return createdOnServer;
	}

	public String getIdentStatus() {
		return identStatus;
	}

	public String getMinIdentStatus() {
		return minIdentStatus;
	}

	public Boolean getIdentSufficient() {
		return identSufficient;
	}

	public Boolean getSigningPossible() {
		return signingPossible;
	}
}
