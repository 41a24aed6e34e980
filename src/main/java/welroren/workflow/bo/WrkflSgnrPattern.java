package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.AuditedBusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * Holds the settings of a signer pattern tied to an organisation and a workflow context, as an
 * audited business object. defAttributes reports the attribute names, the fields are nullable
 * wrappers with accessors, and validate limits three text values.
 */
public class WrkflSgnrPattern extends AuditedBusinessObject
{
	private static final long serialVersionUID = 20240925001L;

	private String note;
	private Long createdBy;
	private Long orgId;
	private Long workflowContextId;
	/**
	 * Boolean and Integer wrappers stay null until set, so unboxing a getter such as
	 * getMustSetNote or getWrkflContextIndex on an unset value throws NullPointerException.
	 */
	private Boolean active;
	private Boolean mustSetNote;
	private Integer wrkflContextIndex;
	private Boolean placeHolderExtern;
	private String altWflActionName;
	private Long workflowActionId;
	private Boolean signerSelectAccess;
	private Boolean signerSelectAction;
	private Boolean accessEqualsSigApp;

    /**
     * The list includes wflSignerType, whose field is declared further down, and shortName and
     * dateCreated, which have no field in this class.
     */
    private static final String[] attributeNames = 
    {
    	"shortName",
    	"dateCreated",
    	"createdBy",
    	"orgId",
    	"active",
    	"workflowContextId",
    	"wrkflContextIndex",
    	"note",
    	"mustSetNote",
    	"wflSignerType",
    	"placeHolderExtern",
    	"workflowActionId",
    	"altWflActionName",
    	"signerSelectAccess",
    	"signerSelectAction",
    	"accessEqualsSigApp"
    };


	@Override
	public String[] defAttributes() 
	{
		return attributeNames;
	}

	/**
	 * Checks shortName, note and altWflActionName in that order and throws on the first excess;
	 * nulls pass. Example: a 300-character altWflActionName together with a valid note throws with
	 * limit 255, while a 4000-character note on its own passes.
	 */
	@Override
	public void validate() throws LengthLimitException
	{
		String s;

		s = this.getShortName();
		// getShortName is inherited; the limit is inclusive, so 255 characters still pass.
		if (s != null && s.length() > 255)
			throw new LengthLimitException(this, "ShortName", BoErrorType.TOO_LONG, 255);

		s = this.getNote();
		if (s != null && s.length() > 4000)
			throw new LengthLimitException(this, "Note", BoErrorType.TOO_LONG, 4000);

		s = this.getAltWflActionName();
		if (s != null && s.length() > 255)
			throw new LengthLimitException(this, "AltWflActionName", BoErrorType.TOO_LONG, 255);
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setCreatedBy(Long createdBy) {
		this.createdBy = createdBy;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public void setWorkflowContextId(Long workflowContextId) {
		this.workflowContextId = workflowContextId;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public void setMustSetNote(Boolean mustSetNote) {
		this.mustSetNote = mustSetNote;
	}

	public Integer getWrkflContextIndex() {
		return wrkflContextIndex;
	}

	public void setWrkflContextIndex(Integer wrkflContextIndex) {
		this.wrkflContextIndex = wrkflContextIndex;
	}

	public Boolean getPlaceHolderExtern() {
		return placeHolderExtern;
	}

	public void setPlaceHolderExtern(Boolean placeHolderExtern) {
		this.placeHolderExtern = placeHolderExtern;
	}

	public String getAltWflActionName() {
		return altWflActionName;
	}

	public Long getWorkflowActionId() {
		return workflowActionId;
	}

	public void setWorkflowActionId(Long workflowActionId) {
		this.workflowActionId = workflowActionId;
	}

	public void setSignerSelectAccess(Boolean signerSelectAccess) {		
		this.signerSelectAccess = signerSelectAccess;
	}

	public void setSignerSelectAction(Boolean signerSelectAction) {		
		this.signerSelectAction = signerSelectAction;
	}

	public void setAccessEqualsSigApp(Boolean accessEqualsSigApp) {		
		this.accessEqualsSigApp = accessEqualsSigApp;
	}

	public Long getWorkflowContextId() {
		return workflowContextId;
	}

	// the attribute "wflSignerType": the signer type of the pattern (1 user, 2 group, 3 external, 4 placeholder)
	private Integer wflSignerType;

	public Integer getWflSignerType() {
		return wflSignerType;
	}

	/**
	 * Accepts any Integer, including null; nothing in this class restricts it to the four codes
	 * named above.
	 */
	public void setWflSignerType(Integer wflSignerType) {
		this.wflSignerType = wflSignerType;
	}

	public Long getCreatedBy() {
		return createdBy;
	}

	public Boolean getMustSetNote() {
		return mustSetNote;
	}

	public void setAltWflActionName(String altWflActionName) {
		this.altWflActionName = altWflActionName;
	}

	public Boolean getSignerSelectAccess() {
		return signerSelectAccess;
	}

	public Boolean getSignerSelectAction() {
		return signerSelectAction;
	}

	public Boolean getAccessEqualsSigApp() {
		return accessEqualsSigApp;
	}
}
