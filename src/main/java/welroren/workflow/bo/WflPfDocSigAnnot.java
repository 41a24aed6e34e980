/*
 * The portfolio counterpart of WflDocSigAnnot. It ties the endorsement, initials and stacking
 * flags, the annotation text and its edit flag to a portfolio step, portfolio and document.
 * validate requires the annotation text, limits it to 1024 characters and requires workflPfStepId;
 * workflPortfolioId and workflDocumentId are not checked.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class WflPfDocSigAnnot extends BusinessObject {
	private static final long serialVersionUID = 20231205001L;
	private static final String[] attributeNames = {
		"workflPfStepId",
		"workflPortfolioId",
		"workflDocumentId",
		"endorsement",
		"initials",
		"signInStack",
		"sigAnnotation",
		"sigAnnotationEdit"
	};
	
	private Long workflPfStepId;
	private Long workflPortfolioId;
	private Long workflDocumentId;
	/**
	 * The flags are Boolean wrappers and are not validated, so each may be null as well as true or
	 * false.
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
	 * sigAnnotation is tested for null before length() is called on it. The text checks come
	 * before the step check, so a missing text is reported even when the step id is also missing.
	 * Example: text of 1025 characters gives TOO_LONG, 1024 passes, and an empty string passes
	 * both text checks.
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
		if (this.getWorkflPfStepId() == null) {
			throw new LengthLimitException(this, "workflPfStepId", BoErrorType.REQUIRED);
		}
	}

	public Long getWorkflPfStepId() {
		return workflPfStepId;
	}
	public void setWorkflPfStepId(Long workflPfStepId) {
		this.workflPfStepId = workflPfStepId;
	}
	
	public void setWorkflPortfolioId(Long workflPortfolioId) {
		this.workflPortfolioId = workflPortfolioId;
	}
	
	public Long getWorkflDocumentId() {
		return workflDocumentId;
	}
	public void setWorkflDocumentId(Long workflDocumentId) {
		this.workflDocumentId = workflDocumentId;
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
	
	public void setSigAnnotationEdit(Boolean sigAnnotationEdit) {
		this.sigAnnotationEdit = sigAnnotationEdit;
	}

	public Long getWorkflPortfolioId() {
		return workflPortfolioId;
	}

	public Boolean getSigAnnotationEdit() {
		return sigAnnotationEdit;
	}
}
