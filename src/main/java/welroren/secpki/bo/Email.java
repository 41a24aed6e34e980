package welroren.secpki.bo;

import java.util.Date;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * Email business object. This class represents the whole Email.
 * 
 */
public class Email extends BusinessObject {
	private static final long serialVersionUID = 20200914001L;
	private byte[] rootBodyPart;
	private byte[] header;
	private String subject;
	private String mailfrom;
	private Boolean signed;
	private Long signConditionId;
	private Integer signatureMode;
	private Long encryptConditionId;
	private Date dateCreated;
	private Integer failureCount;
	private Long emailInboxId;

	/**
	 * "LastFailure" has no matching field in this class.
	 */
	private static final String[] attributeNames = { "RootBodyPart",
			"Header", "Mailfrom", "Subject", "Signed",
			"SignConditionId", "SignatureMode", "EncryptConditionId",
			"DateCreated", "FailureCount", "LastFailure", "emailInboxId" };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * {@summary Check if all required arguments are present.}
	 */
	@Override
	public void validate() throws LengthLimitException {
		if (getRootBodyPart() == null) {
			throw new LengthLimitException(this, "RootBodyPart",
					BoErrorType.REQUIRED);
		}

		if (getHeader() == null) {
			throw new LengthLimitException(this, "Header",
					BoErrorType.REQUIRED);
		}
		String tmp = getMailfrom();
		if (tmp == null) {
			throw new LengthLimitException(this, "Mailfrom",
					BoErrorType.REQUIRED);
		}
		// Sender and subject may each be at most 1024 characters long.
		if (tmp.length() > 1024) {
			throw new LengthLimitException(this, "Mailfrom",
					BoErrorType.TOO_LONG);
		}
		tmp = getSubject();
		if (tmp == null) {
			throw new LengthLimitException(this, "Subject",
					BoErrorType.REQUIRED);
		}
		if (tmp.length() > 1024) {
			throw new LengthLimitException(this, "Subject",
					BoErrorType.TOO_LONG);
		}
		// The date check reads the dateCreated field and reports the error as
		// "DateCreated".
		if (getDateCreated() == null) {
			throw new LengthLimitException(this, "DateCreated",
					BoErrorType.REQUIRED);
		}
		if (getSigned() == null) {
			throw new LengthLimitException(this, "Signed",
					BoErrorType.REQUIRED);
		}
		// The failure count is required, so it must be set even when nothing has failed yet, for
		// example to 0.
		if (getFailureCount() == null) {
			throw new LengthLimitException(this, "FailureCount",
					BoErrorType.REQUIRED);
		}

	}

	/**
	 * {@summary Get the root body part bytes.}
	 * 
	 * @return root body part bytes
	 */
	public byte[] getRootBodyPart() {
		return rootBodyPart;
	}

	/**
	 * {@summary Set the root body part bytes.}
	 * 
	 * @param rootBodyPart
	 *            root body part bytes
	 */
	public void setRootBodyPart(byte[] rootBodyPart) {
		this.rootBodyPart = rootBodyPart;
	}

	/**
	 * {@summary Get the header bytes.}
	 * 
	 * @return header bytes
	 */
	public byte[] getHeader() {
		return header;
	}

	/**
	 * {@summary Set the header bytes.}
	 * 
	 * @param header
	 *            header bytes
	 */
	public void setHeader(byte[] header) {
		this.header = header;
	}

	/**
	 * {@summary Get the sender of email address} {@linkplain #mailfrom}.
	 * 
	 * @return sender of email address {@linkplain #mailfrom}
	 */
	public String getMailfrom() {
		return mailfrom;
	}

	/**
	 * {@summary Set the sender of email address {@linkplain #mailfrom}}
	 * 
	 * @param mailfrom
	 *            sender of email address
	 */
	public void setMailfrom(String mailfrom) {
		this.mailfrom = mailfrom;
	}

	/**
	 * {@summary Get the subject of email}.
	 * 
	 * @return subject of email
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * {@summary Set the subject of email}.
	 * 
	 * @param subject
	 *            subject of email
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * {@summary Get whether the email is signed or not}.
	 * 
	 * @return Boolean flag if the email is signed
	 */
	public Boolean getSigned() {
		return signed;
	}

	/**
	 * {@summary Set the sign flag - whether the email is signed or not}.
	 * 
	 * @param signed
	 *            sign flag
	 */
	public void setSigned(Boolean signed) {
		this.signed = signed;
	}

	/**
	 * {@summary Set the email sign condition ID}.
	 * 
	 * @param id
	 *            email sign condition ID
	 */
	public void setSignConditionId(Long id) {
		this.signConditionId = id;
	}

	public Long getSignConditionId() {
		return signConditionId;
	}

	/**
	 * {@summary Get the signature mode.}
	 * 
	 * @return the signature mode
	 */
	public Integer getSignatureMode() {
		return signatureMode;
	}

	/**
	 * {@summary Set the signature mode.}
	 * 
	 * @param signatureMode
	 *            the signature mode
	 */
	public void setSignatureMode(Integer signatureMode) {
		this.signatureMode = signatureMode;
	}

	/**
	 * {@summary Set the email encrypt condition ID}.
	 * 
	 * @param id
	 *            encrypt condition ID
	 */
	public void setEncryptConditionId(Long id) {
		this.encryptConditionId = id;
	}

	/**
	 * {@summary Get the mail date}.
	 * 
	 * @return mail date
	 */
	public Date getDateCreated() {
		// Nothing in this class sets this field.
		return dateCreated;
	}

	/**
	 * {@summary Get the counter how often signing or encryption failed}.
	 * 
	 * @return the failure counter
	 */
	public Integer getFailureCount() {
		return failureCount;
	}

	/**
	 * {@summary Set the failure counter}.
	 * 
	 * @param failureCount
	 *            failure counter
	 */
	public void setFailureCount(Integer failureCount) {
		this.failureCount = failureCount;
	}

	/**
	 * {@summary Set new email inbox ID}.
	 * 
	 * @param id
	 *            new email inbox ID
	 */
	public void setEmailInboxId(Long id) {
		this.emailInboxId = id;
	}

	public Long getEmailInboxId() {
		return emailInboxId;
	}

	private Date lastFailure;

	public Long getEncryptConditionId() {
		return encryptConditionId;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public Date getLastFailure() {
		return lastFailure;
	}

	public void setLastFailure(Date lastFailure) {
		this.lastFailure = lastFailure;
	}
}
