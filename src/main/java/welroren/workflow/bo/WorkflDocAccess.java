/*
 * Records, for one workflow step and one document template, whether the document may be accessed
 * and whether it may be signed. It reports itself as not persistent and not single-keyed. toString
 * prints all four values on one line.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BusinessObject;

public class WorkflDocAccess extends BusinessObject {
	private static final long serialVersionUID = 20231205001L;
	private static final String[] attributeNames = {
			"workflowStepId",
			"workflDocTmpltId",
			"workflowDocAccess",
			"workflowDocSign"
	};
	
	private Long workflowStepId;
	/**
	 * Both accessor pairs, spelled Tmpl and Tmplt, read and write this one field; the attribute
	 * list uses the Tmplt spelling.
	 */
	private Long workflDocTmplId;
	private Boolean workflowDocAccess;
	private Boolean workflowDocSign;
	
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
	
	
	/*** Data-handling *********************************************************/
	public Long getWorkflowStepId() {
		return workflowStepId;
	}
	public void setWorkflowStepId(Long workflowStepId) {
		this.workflowStepId = workflowStepId;
	}
	public Long getWorkflDocTmplId() {
		return workflDocTmplId;
	}
	public void setWorkflDocTmplId(Long workflDocTmplId) {
		this.workflDocTmplId = workflDocTmplId;
	}
	public Boolean getWorkflowDocAccess() {
		return workflowDocAccess;
	}
	public void setWorkflowDocAccess(Boolean workflowDocAccess) {
		this.workflowDocAccess = workflowDocAccess;
	}
	public Boolean getWorkflowDocSign() {
		return workflowDocSign;
	}
	public void setWorkflowDocSign(Boolean workflowDocSign) {
		this.workflowDocSign = workflowDocSign;
	}
	
	@Override
	public String toString() {
		// For example, step 5 and template 7 with access true and signing unset print as
		// "WorkflDocAccess (step=5, templatedoc=7 > access= true, signable=null)".
		return "WorkflDocAccess (step=" + this.workflowStepId + ", templatedoc=" + this.workflDocTmplId + " > access= " + this.workflowDocAccess + ", signable=" + this.workflowDocSign + ")";
	}

	public Long getWorkflDocTmpltId() {
		return workflDocTmplId;
	}

	public void setWorkflDocTmpltId(Long workflDocTmplId) {
		this.workflDocTmplId = workflDocTmplId;
	}
}
