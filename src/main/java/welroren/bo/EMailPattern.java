/*
 * Stores one e-mail template for an organisation: a pattern type, an optional e-mail group, a
 * language, a subject and the body as raw bytes. It keeps its description in its own field by
 * overriding getDescription and setDescription, and validate reads it back through that getter.
 * validate checks the three required ids first, then description, subject and body, and stops at
 * the first failure.
 */
package welroren.bo;

import welroren.secsignersigg.AuditedBusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class EMailPattern extends AuditedBusinessObject {
	private static final long serialVersionUID = 20240412001L;
	private static final String[] attributeNames = { "orgId", "eMailPttrnTypeId","eMailGroupId","languageId","modified", "dateChanged", 
			"modifiedBy", "description", "Subject", "emailBody", "oldFormat" };
	
	private Long orgId;
	private Integer eMailPttrnTypeId;
	/**
	 * validate does not check eMailGroupId, so a pattern can be stored without a group.
	 */
	private Long eMailGroupId;
	private Long languageId;
	private Boolean modified;
	/**
	 * Backs the overridden description accessors, so getDescription and setDescription on this
	 * class never touch the inherited description storage.
	 */
	private String description2;
	private String subject;
	private byte[] emailBody;
	private Boolean oldFormat;
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LengthLimitException {
		if (getOrgId() == null) 
			throw new LengthLimitException(this, "OrgId", BoErrorType.REQUIRED);
		
		if (getEMailPttrnTypeId() == null) 
			throw new LengthLimitException(this, "EMailPttrnTypeId", BoErrorType.REQUIRED);
		
		if (getLanguageId() == null) 
			throw new LengthLimitException(this, "LanguageId", BoErrorType.REQUIRED);
		
		String description = getDescription();
		if ((description != null) && (description.length() > 255)) 
			throw new LengthLimitException(this, "Description", BoErrorType.TOO_LONG);
		
		// subject is required and capped at 255: a 255-character subject passes, and 256
		// characters throw TOO_LONG.
		String subject = getSubject();
		if (subject == null) 
			throw new LengthLimitException(this, "Subject", BoErrorType.REQUIRED);
		if (subject.length() > 255) 
			throw new LengthLimitException(this, "Subject", BoErrorType.TOO_LONG);

		// Only null is rejected. An empty byte array passes, and no size limit applies to the
		// body.
		if (getEmailBody() == null) 
			throw new LengthLimitException(this, "EmailBody", BoErrorType.REQUIRED);

	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Integer getEMailPttrnTypeId() {
		return eMailPttrnTypeId;
	}

	public void setEMailPttrnTypeId(Integer eMailPttrnTypeId) {
		this.eMailPttrnTypeId = eMailPttrnTypeId;
	}

	public Long getEMailGroupId() {
		return eMailGroupId;
	}

	public void setEMailGroupId(Long eMailGroupId) {
		this.eMailGroupId = eMailGroupId;
	}

	public Long getLanguageId() {
		return languageId;
	}

	public void setLanguageId(Long languageId) {
		this.languageId = languageId;
	}

	public void setModified(Boolean modified) {
		this.modified = modified;
	}

	@Override
	public String getDescription() {
		return description2;
	}

	@Override
	public void setDescription(String description2) {
		this.description2 = description2;
	}

	
	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	public byte[] getEmailBody() {
		return emailBody;
	}

	public void setEmailBody(byte[] emailBody) {
		this.emailBody = emailBody;
	}

	public Boolean getOldFormat() {
		return oldFormat;
	}

	public void setOldFormat(Boolean oldFormat) {
		this.oldFormat = oldFormat;
	}


	public Boolean getModified() {
		return modified;
	}
}
