/*
 * Holds one recorded change to a workflow step of a portfolio as an audited business object.
 * defAttributes reports the attribute names to the base class, and validate enforces text length
 * limits. Most values are nullable wrappers with plain getters and setters. A few fields sit
 * outside the attribute list and exist only in this object.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.AuditedBusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class WrflPfStepChange extends AuditedBusinessObject
{
	/**
	 * Serializable
	 */
	private static final long serialVersionUID = 20231025001L;

	/**
	 * shortName, description and dateChanged are listed here but have no field in this class;
	 * validate reads the first two through inherited getters. workflSignerTypeId, signerId,
	 * changed and archived are fields but are not listed.
	 */
	private static final String[] attributeNames =
	{
		"workflPfStepId",
		"portfolioId",
		"workflowIndex",
		"shortName",
		"description",
		"note",
		"noteEdit",
		"welcomeNote",
		"deleted",
		"wflActionTypeId",
		"wrflPfStepChgRefId",
		"dateChanged",
		"changedBy",
		"stepAccWflATypeId",
		"stepAccEmailAddr",
		"stepAccMobPhoneNr",
		"sigApprWflATypeId",
		"sigApprEmailAddr",
		"sigApprMobPhoneNr",
		"workflDocumentId",
		"workflowDocSign",
		"workflowDocAccess"
    };

	private Long workflPfStepId;
	private Long portfolioId;
	private String note;
	private String welcomeNote;
	private Long workflowIndex;
	private Long wflActionTypeId;
	private Long wrflPfStepChgRefId;
	private Long changedBy;
	private Long sigApprWflATypeId;
	private Long stepAccWflATypeId;
	/**
	 * Boolean wrappers, so an unset flag is null rather than false; callers that unbox getDeleted
	 * or getNoteEdit must handle null.
	 */
	private Boolean deleted;
	private Boolean noteEdit;

	@Override
	public String[] defAttributes() 
	{
		// Returns the shared static array itself rather than a copy, so every instance reports the
		// same names in the same order.
		return attributeNames;
	}


	/**
	 * Checks the four texts in a fixed order and throws on the first one over its limit, so one
	 * call reports at most one violation; null values pass. Limits are inclusive: a 255-character
	 * short name passes, while 256 characters throws with limit 255.
	 */
	@Override
	public void validate() throws LengthLimitException
	{
		String s;
		
		// The field name given to the exception is capitalised, as in "ShortName", and differs
		// from the attribute name "shortName".
		s = this.getShortName();
		if (s != null && s.length() > 255) 
			throw new LengthLimitException(this, "ShortName", BoErrorType.TOO_LONG, 255);
		
		s = this.getDescription();
		if (s != null && s.length() > 255) 
			throw new LengthLimitException(this, "Description", BoErrorType.TOO_LONG, 255);
		
		// Notes allow up to 4000 characters. If both the short name and the note are too long,
		// only the short name is reported, because its check runs first.
		s = this.getNote();
		if (s != null && s.length() > 4000) 
			throw new LengthLimitException(this, "Note", BoErrorType.TOO_LONG, 4000);
		
		s = this.getWelcomeNote();
		if (s != null && s.length() > 4000)
			throw new LengthLimitException(this, "WelcomeNote", BoErrorType.TOO_LONG, 4000);
	}

	public void setWorkflPfStepId(Long workflPfStepId) {
		this.workflPfStepId = workflPfStepId;
	}


	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}


	public Long getPortfolioId() {
		return portfolioId;
	}


	public String getNote() {
		return note;
	}


	public String getWelcomeNote() {
		return welcomeNote;
	}

	public void setWorkflowIndex(Long workflowIndex) {
		this.workflowIndex = workflowIndex;
	}


	public Long getWflActionTypeId() {
		return wflActionTypeId;
	}


	public void setWrflPfStepChgRefId(Long wrflPfStepChgRefId) {		
		this.wrflPfStepChgRefId = wrflPfStepChgRefId;
	}


	public void setChangedBy(Long changedBy) {		
		this.changedBy = changedBy;
	}


	public void setStepAccWflATypeId(Long stepAccWflATypeId) {		
		this.stepAccWflATypeId = stepAccWflATypeId;
	}


	public void setSigApprWflATypeId(Long sigApprWflATypeId) {
		this.sigApprWflATypeId = sigApprWflATypeId;
	}


	public void setDeleted(Boolean deleted) {		
		this.deleted = deleted;
	}


	public void setNoteEdit(Boolean noteEdit) {
		this.noteEdit = noteEdit;
	}

	/**
	 * The signer type of the changed step. The table has no column for it, so it is known only
	 * for a change built in this process.
	 */
	private Long workflSignerTypeId;

	public Long getWorkflSignerTypeId() {
		return workflSignerTypeId;
	}

	public void setWorkflSignerTypeId(Long workflSignerTypeId) {
		this.workflSignerTypeId = workflSignerTypeId;
	}

	/**
	 * Recorded with a change in the workflow history; the table has no columns for them.
	 */
	private Long signerId;
	/**
	 * Primitive booleans default to false, unlike the Boolean wrappers above, which default to
	 * null; only setters exist for them here.
	 */
	private boolean changed;
	private boolean archived;

	public void setSignerId(Long signerId) {
		this.signerId = signerId;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	public void setArchived(boolean archived) {
		this.archived = archived;
	}

	/**
	 * These seven values are listed as attributes, but validate puts no length limit on the four
	 * strings.
	 */
	private String stepAccEmailAddr;
	private String stepAccMobPhoneNr;
	private String sigApprEmailAddr;
	private String sigApprMobPhoneNr;
	private Long workflDocumentId;
	private Boolean workflowDocSign;
	private Boolean workflowDocAccess;

	public Long getWorkflPfStepId() {
		return workflPfStepId;
	}

	public Long getWorkflowIndex() {
		return workflowIndex;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public Boolean getNoteEdit() {
		return noteEdit;
	}

	public void setWelcomeNote(String welcomeNote) {
		this.welcomeNote = welcomeNote;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setWflActionTypeId(Long wflActionTypeId) {
		this.wflActionTypeId = wflActionTypeId;
	}

	public Long getWrflPfStepChgRefId() {
		return wrflPfStepChgRefId;
	}

	public Long getChangedBy() {
		return changedBy;
	}

	public String getStepAccEmailAddr() {
		return stepAccEmailAddr;
	}

	public void setStepAccEmailAddr(String stepAccEmailAddr) {
		this.stepAccEmailAddr = stepAccEmailAddr;
	}

	public String getStepAccMobPhoneNr() {
		return stepAccMobPhoneNr;
	}

	public void setStepAccMobPhoneNr(String stepAccMobPhoneNr) {
		this.stepAccMobPhoneNr = stepAccMobPhoneNr;
	}

	public Long getStepAccWflATypeId() {
		return stepAccWflATypeId;
	}

	public Long getSigApprWflATypeId() {
		return sigApprWflATypeId;
	}

	public String getSigApprEmailAddr() {
		return sigApprEmailAddr;
	}

	public void setSigApprEmailAddr(String sigApprEmailAddr) {
		this.sigApprEmailAddr = sigApprEmailAddr;
	}

	public String getSigApprMobPhoneNr() {
		return sigApprMobPhoneNr;
	}

	public void setSigApprMobPhoneNr(String sigApprMobPhoneNr) {
		this.sigApprMobPhoneNr = sigApprMobPhoneNr;
	}

	public Long getWorkflDocumentId() {
		return workflDocumentId;
	}

	public void setWorkflDocumentId(Long workflDocumentId) {
		this.workflDocumentId = workflDocumentId;
	}

	public Boolean getWorkflowDocSign() {
		return workflowDocSign;
	}

	public void setWorkflowDocSign(Boolean workflowDocSign) {
		this.workflowDocSign = workflowDocSign;
	}

	public Boolean getWorkflowDocAccess() {
		return workflowDocAccess;
	}

	public void setWorkflowDocAccess(Boolean workflowDocAccess) {
		this.workflowDocAccess = workflowDocAccess;
	}
}
