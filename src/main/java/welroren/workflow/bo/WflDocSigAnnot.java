/*
 * Holds the signature-annotation settings for one workflow step and document template:
 * endorsement, initials and stacking flags, the annotation text and whether it may be edited.
 * validate requires the annotation text and the step id and caps the text at 1024 characters.
 * Besides the listed attributes, the object carries a nested subFilter of the same type and can
 * pass field names on to the inherited sort attributes.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class WflDocSigAnnot extends BusinessObject {
	private static final long serialVersionUID = 20231205001L;
	private static final String[] attributeNames = {
		"workflowStepId",
		"workflDocTmpltId",
		"endorsement",
		"initials",
		"signInStack",
		"sigAnnotation",
		"sigAnnotationEdit"
	};
	
	private Long workflowStepId;
	private Long workflDocTmpltId;
	
	/**
	 * These flags are Boolean wrappers that validate never checks, so each may be null.
	 */
	private Boolean endorsement;
	private Boolean initials;
	private Boolean signInStack;
	private String  sigAnnotation;
	private Boolean sigAnnotationEdit;
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	/**
	 * The null check must come first so length() is never called on null. Errors are reported in
	 * this order: missing text, then over-long text, then missing workflowStepId, while
	 * workflDocTmpltId may stay null. Example: 1025 characters fail as TOO_LONG and 1024 pass;
	 * unlike WfPfAnnotOptions, no limit value is passed with the error.
	 */
	@Override
	public void validate() throws LengthLimitException {
		String sigAnnotation = getSigAnnotation();
		if (sigAnnotation == null) {
			throw new LengthLimitException(this, "sigAnnotation", BoErrorType.REQUIRED);
		}
		if (sigAnnotation.length() > 1024) {
			throw new LengthLimitException(this, "sigAnnotation", BoErrorType.TOO_LONG);
		}
		if (this.getWorkflowStepId() == null) {
			throw new LengthLimitException(this, "workflowStepId", BoErrorType.REQUIRED);
		}
	}

	public Long getWorkflowStepId() {
		return workflowStepId;
	}
	public void setWorkflowStepId(Long workflowStepId) {
		this.workflowStepId = workflowStepId;
	}
	
	public Long getWorkflDocTmpltId() {
		return workflDocTmpltId;
	}
	public void setWorkflDocTmpltId(Long workflDocTmpltId) {
		this.workflDocTmpltId = workflDocTmpltId;
	}
	
	public Boolean getEndorsement() {
		return endorsement;
	}
	public void setEndorsement(Boolean endorsement) {
		this.endorsement = endorsement;
	}
	
	public Boolean getInitials() {
		return initials;
	}
	public void setInitials(Boolean initials) {
		this.initials = initials;
	}
	
	public Boolean getSignInStack() {
		return signInStack;
	}
	public void setSignInStack(Boolean signInStack) {
		this.signInStack = signInStack;
	}

	public String getSigAnnotation() {
		return sigAnnotation;
	}
	public void setSigAnnotation(String sigAnnotation) {
		this.sigAnnotation = sigAnnotation;
	}
	
	public Boolean getSigAnnotationEdit() {
		return sigAnnotationEdit;
	}
	public void setSigAnnotationEdit(Boolean sigAnnotationEdit) {
		this.sigAnnotationEdit = sigAnnotationEdit;
	}

	/**
	 * The annotations of the template documents that a count with this filter is narrowed to; kept
	 * on the object only.
	 */
	private WflDocSigAnnot subFilter;

	public WflDocSigAnnot getSubFilter() {
		return subFilter;
	}

	public void setSubFilter(WflDocSigAnnot subFilter) {
		this.subFilter = subFilter;
	}

	/**
	 * Restricts a search with this filter to the rows in which the given fields are set.
	 */
	public void setSearchFields(String[] fields) {
		// The array goes to the inherited addSortAttributes exactly as given.
		addSortAttributes(fields);
	}
}
