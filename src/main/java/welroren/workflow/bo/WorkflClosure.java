/*
 * Stores the closing settings for a workflow: a mail recipient, subject, sender and text, plus
 * seven flags covering rejection and error cases and which documents, reports and protocols are
 * included. It only holds values, performs no validation, and reports itself as not persistent and
 * not single-keyed.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BusinessObject;

public class WorkflClosure extends BusinessObject {
	private static final long serialVersionUID = 20240517001L;
	/**
	 * The four mail text attributes are spelled in lower case, matching getters such as
	 * getEmailaddress, while the setters use camel case. This list and those getter names must
	 * change together.
	 */
	private static final String[] attributeNames = {
			"workflowId",
			"emailaddress",
			"mailsubject",
			"mailsender",
			"mailtext",
			"sendWhenRejected",
			"sendWhenError",
			"sendDoc",
			"sendSignedDoc",
			"sendReport",
			"sendPubProtocol",
			"sendCompltProtocol"
	};
	
	private Long workflowId;
	private String emailAddress;
	private String mailSubject;
	private String mailSender;
	private String mailText;
	/**
	 * The flags are Boolean objects, so a flag that was never set stays null, and unboxing it into
	 * a boolean throws NullPointerException.
	 */
	private Boolean sendWhenRejected;
	private Boolean sendWhenError;
	private Boolean sendDoc;
	private Boolean sendSignedDoc;
	private Boolean sendReport;
	private Boolean sendPubProtocol;
	private Boolean sendCompltProtocol;
	

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	@Override
	public boolean isPersistent() {
		return false;
	}
	
	@Override
	public boolean isSingleKey() {
		return false;
	}

	
	/***  Data-handling *********************************************************/
	public void setWorkflowId(Long workflowId) {
		this.workflowId = workflowId;
	}
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}
	public void setMailSubject(String mailSubject) {
		this.mailSubject = mailSubject;
	}
	public void setMailSender(String mailSender) {
		this.mailSender = mailSender;
	}
	public void setMailText(String mailText) {
		this.mailText = mailText;
	}
	public void setSendWhenRejected(Boolean sendWhenRejected) {
		this.sendWhenRejected = sendWhenRejected;
	}
	public void setSendWhenError(Boolean sendWhenError) {
		this.sendWhenError = sendWhenError;
	}
	public void setSendDoc(Boolean sendDoc) {
		this.sendDoc = sendDoc;
	}
	public void setSendSignedDoc(Boolean sendSignedDoc) {
		this.sendSignedDoc = sendSignedDoc;
	}
	public void setSendReport(Boolean sendReport) {
		this.sendReport = sendReport;
	}
	public void setSendPubProtocol(Boolean sendPubProtocol) {
		this.sendPubProtocol = sendPubProtocol;
	}
	public void setSendCompltProtocol(Boolean sendCompltProtocol) {
		this.sendCompltProtocol = sendCompltProtocol;
	}
	

	public Long getWorkflowId() {
		return workflowId;
	}

	/**
	 * This name matches the lower-case attribute spelling, unlike setEmailAddress.
	 */
	public String getEmailaddress() {
		return emailAddress;
	}

	public String getMailsubject() {
		return mailSubject;
	}

	public String getMailsender() {
		return mailSender;
	}

	public String getMailtext() {
		return mailText;
	}

	public Boolean getSendWhenRejected() {
		return sendWhenRejected;
	}

	public Boolean getSendWhenError() {
		return sendWhenError;
	}

	public Boolean getSendDoc() {
		return sendDoc;
	}

	public Boolean getSendSignedDoc() {
		return sendSignedDoc;
	}

	public Boolean getSendReport() {
		return sendReport;
	}

	public Boolean getSendPubProtocol() {
		return sendPubProtocol;
	}

	public Boolean getSendCompltProtocol() {
		return sendCompltProtocol;
	}
}
