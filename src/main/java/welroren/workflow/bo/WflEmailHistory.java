/*
 * Records one outgoing email: when and to whom it was sent, why, its subject and status, and the
 * document, user, workflow, step and transaction it concerns. attributeNames holds twelve entries:
 * the ten fields declared at the top plus documentType and wflPfTransactionId, which are declared
 * further down. validate requires only dateSent, emailAddress and reason; every id and the status
 * may be null.
 */
package welroren.workflow.bo;

import java.util.Date;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.DocumentKind;
import welroren.secsignersigg.LengthLimitException;

/**
 * Outgoing email history
 */
public class WflEmailHistory extends BusinessObject {
	private static final long serialVersionUID = 20240716001L;
	
	private Date dateSent;
	private String emailAddress;
	private String reason;
	private Long documentId;
	private Long userIdId;
	private Integer status;
	private String documentName;
	private String subject;
	private Long workflowId;
	private Long workflowStepId;

	private static final String[] attributeNames = {
		"dateSent",
		"emailAddress",
		"reason",
		"documentId",
		"userIdId",
		"documentType",
		"subject",
		"status",
		"documentName",
		"workflowId",
		"workflowStepId",
		"wflPfTransactionId"
	};
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	/**
	 * Checks dateSent, emailAddress and reason in that order and stops at the first null. An empty
	 * string passes, because only null is tested.
	 */
	@Override
	public void validate() throws LengthLimitException {
		if (this.getDateSent() == null) {
			throw new LengthLimitException(this, "dateSent", BoErrorType.REQUIRED);
		}
		if (this.getEmailAddress() == null) {
			throw new LengthLimitException(this, "emailAddress", BoErrorType.REQUIRED);
		}
		if (this.getReason() == null) {
			throw new LengthLimitException(this, "reason", BoErrorType.REQUIRED);
		}
	}
	

	public Date getDateSent() {
		return dateSent;
	}
	public void setDateSent(final Date dateSent) {
		this.dateSent = dateSent;
	}
	
	public String getEmailAddress() {
		return emailAddress;
	}
	public void setEmailAddress(final String emailAddress) {
		this.emailAddress = emailAddress;
	}
	
	public String getReason() {
		return reason;
	}
	public void setReason(final String reason) {
		this.reason = reason;
	}

	public void setDocumentId(final Long documentId) {
		this.documentId = documentId;
	}
	public void setUserIdId(final Long userIdId) {
		this.userIdId = userIdId;
	}
	
	public Integer getStatus() {
		return status;
	}
	/**
	 * Stores the numeric code of the given DocumentKind rather than the DocumentKind itself, so
	 * getStatus returns that Integer. A null documentKind throws NullPointerException when code is
	 * read.
	 */
	public void setStatus(DocumentKind documentKind) {
		status = documentKind.code;
	}
	
	public String getDocumentName() {
		return documentName;
	}
	public void setDocumentName(final String documentName) {
		this.documentName = documentName;
	}
	
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setWorkflowId(Long workflowId) {
		this.workflowId = workflowId;
	}
	
	public Long getWorkflowStepId() {
		return workflowStepId;
	}
	public void setWorkflowStepId(Long workflowStepId) {
		this.workflowStepId = workflowStepId;
	}

	/**
	 * documentType is set directly as an Integer, unlike status, which is only set through a
	 * DocumentKind.
	 */
	private Integer documentType;
	private Long wflPfTransactionId;

	public Long getDocumentId() {
		return documentId;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public Integer getDocumentType() {
		return documentType;
	}

	public void setDocumentType(Integer documentType) {
		this.documentType = documentType;
	}

	public Long getWorkflowId() {
		return workflowId;
	}

	public Long getWflPfTransactionId() {
		return wflPfTransactionId;
	}

	public void setWflPfTransactionId(Long wflPfTransactionId) {
		this.wflPfTransactionId = wflPfTransactionId;
	}
}
