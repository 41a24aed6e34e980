/*
 * Holds a certificate signing request as submitted: profile and submitter ids, submitter email, an
 * optional procedure name, the CSR and a violation reason as raw bytes, a key-pair flag and an
 * optional requested validity start. validate checks these in declaration order and throws on the
 * first field that is missing or, for the two strings, longer than 255 characters. The creation
 * date is not a field of its own but the inherited start date, and getSubmitterUserIdId is a
 * second name for the submitter id.
 */
package welroren.ca.certmanage.bo;

import java.util.Date;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class CertSignReq extends BusinessObject {

	private static final long serialVersionUID = 20240419001L;
	
	
	/**
	 * Entries match getter spellings: SubmitterUserIdId pairs with getSubmitterUserIdId and
	 * DateCreated with getDateCreated, neither of which has a same-named field.
	 */
	private static final String[] attributeNames =
	{
		"CertProfileId", "SubmitterUserIdId", "SubmitterEmail", "procedureName", "Csr",
		"violationReason", "generateNewKeyPair", "DateCreated", "CertValidNotBefore"
	};
	
	
	private Long certProfileId;
	private Long submitterUserId;
	private String submitterEmail;
	private String procedureName;
	/**
	 * Required non-null by validate; an empty array passes, since neither contents nor length are
	 * checked.
	 */
	private byte[] csr;
	private byte[] violationReason;
	private Boolean generateNewKeyPair;

	/**
	 * Optional; validate does not read it.
	 */
	private Date certValidNotBefore;

	@Override
	public String[] defAttributes() {
        return attributeNames;
    }


	
	@Override
	public void validate() throws LengthLimitException {
				
		if ( getCertProfileId() == null ) 
			throw new LengthLimitException(this, "CertProfileId", BoErrorType.REQUIRED);
		
		// Reported under SubmitterUserIdId, the attributeNames spelling, although it is read
		// through getSubmitterUserId.
		if ( getSubmitterUserId() == null ) 
			throw new LengthLimitException(this, "SubmitterUserIdId", BoErrorType.REQUIRED);
		
		String m = getSubmitterEmail();
		if ( m == null ) 
			throw new LengthLimitException(this, "SubmitterEmail", BoErrorType.REQUIRED);
		// An empty email passes; only null and lengths above 255 fail.
		if ( m.length() > 255 )
			throw new LengthLimitException(this, "SubmitterEmail", BoErrorType.TOO_LONG);
		
		m = getProcedureName();
		if (m != null && m.length() > 255)
			throw new LengthLimitException(this, "procedureName", BoErrorType.TOO_LONG);
		
		if ( getCsr() == null ) 
			throw new LengthLimitException(this, "Csr", BoErrorType.REQUIRED);
		
		// Must be non-null, so a request with no violation still needs at least an empty array.
		if ( getViolationReason() == null ) 
			throw new LengthLimitException(this, "violationReason", BoErrorType.REQUIRED);
		
		if ( getGenerateNewKeyPair() == null ) 
			throw new LengthLimitException(this, "generateNewKeyPair", BoErrorType.REQUIRED);
		
	}



	public Long getCertProfileId() {
		return certProfileId;
	}



	public void setCertProfileId(Long certProfileId) {
		this.certProfileId = certProfileId;
	}



	public Long getSubmitterUserId() {
		return submitterUserId;
	}



	public void setSubmitterUserId(Long submitterUserId) {
		this.submitterUserId = submitterUserId;
	}



	public String getSubmitterEmail() {
		return submitterEmail;
	}



	public void setSubmitterEmail(String submitterEmail) {
		this.submitterEmail = submitterEmail;
	}



	public String getProcedureName() {
		return procedureName;
	}



	public void setProcedureName(String procedureName) {
		this.procedureName = procedureName;
	}



	public byte[] getCsr() {
		return csr;
	}



	public void setCsr(byte[] csr) {
		this.csr = csr;
	}



	public byte[] getViolationReason() {
		return violationReason;
	}



	public void setViolationReason(byte[] violationReason) {
		this.violationReason = violationReason;
	}



	public Boolean getGenerateNewKeyPair() {
		return generateNewKeyPair;
	}



	public void setGenerateNewKeyPair(Boolean generateNewKeyPair) {
		this.generateNewKeyPair = generateNewKeyPair;
	}



	/**
	 * Not checked in validate, so a request may pass without a creation date.
	 *
	 * @return the creation date, kept as the start date that the DAO's save sets on insert
	 */
	public Date getDateCreated() {
		return getStartDate();
	}



	public void setDateCreated(Date dateCreated) {
		setStartDate(dateCreated);
	}

	/** @return the start of the validity that the requested certificate is to have, or null */
	public Date getCertValidNotBefore() {
		return certValidNotBefore;
	}

	public void setCertValidNotBefore(Date certValidNotBefore) {
		this.certValidNotBefore = certValidNotBefore;
	}


	/**
	 * Alias over submitterUserId, so it and getSubmitterUserId always return the same value.
	 */
	public Long getSubmitterUserIdId() {
		return submitterUserId;
	}

	public void setSubmitterUserIdId(Long submitterUserId) {
		this.submitterUserId = submitterUserId;
	}
}
