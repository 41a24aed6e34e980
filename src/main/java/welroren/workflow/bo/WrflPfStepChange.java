package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * Business object for a portfolio workflow step change; its persisted attributes are the names
 * listed in attributeNames, not the Java fields declared below.
 */
public class WrflPfStepChange extends BusinessObject
{
	/**
	 * Serializable
	 */
	private static final long serialVersionUID = 20231025001L;

	/**
	 * Attribute names returned by defAttributes(); a name added or removed here changes which
	 * attributes the business object reports, so keep it in step with the accessors.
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
	private Boolean deleted;
	private Boolean noteEdit;

	@Override
	public String[] defAttributes() 
	{
		return attributeNames;
	}


	/**
	 * Checks only the text length limits, in this order: ShortName and Description at 255
	 * characters, Note and WelcomeNote at 4000. The first violation throws, so later fields are
	 * not reported. Null values always pass; a 256-character short name fails.
	 */
	@Override
	public void validate() throws LengthLimitException
	{
		String s;
		
		s = this.getShortName();
		if (s != null && s.length() > 255) 
			throw new LengthLimitException(this, "ShortName", BoErrorType.TOO_LONG, 255);
		
		s = this.getDescription();
		if (s != null && s.length() > 255) 
			throw new LengthLimitException(this, "Description", BoErrorType.TOO_LONG, 255);
		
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


	public void setWrflPfStepChgRefId(Long wflActionTypeId) {		
		this.wflActionTypeId = wflActionTypeId;
	}


	public void setChangedBy(Long wrflPfStepChgRefId) {		
		this.wrflPfStepChgRefId = wrflPfStepChgRefId;
	}


	public void setStepAccWflATypeId(Long changedBy) {		
		this.changedBy = changedBy;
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
}
