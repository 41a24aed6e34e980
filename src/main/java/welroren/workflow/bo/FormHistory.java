/*
 * Records one change to a form during a workflow: the form, the workflow history entry, a form
 * status code, and a field name with its value before and after. validate checks formId, then the
 * three strings, then workflowHistoryId, so the first failure in that order is the one reported.
 * setFormStatus stores the code of a FormStatusService.FormHistoryAction as formStatusId.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.FormStatusService;
import welroren.secsignersigg.LengthLimitException;

public class FormHistory extends BusinessObject {

	private static final long serialVersionUID = 20221230001L;

	private Long workflowHistoryId;
	private Long formId;
	private Long formStatusId;
	private String formFieldName;
	private String fieldValueBefore;
	private String fieldValueAfter;

	/**
	 * The order here differs from the field order, with formId last.
	 */
	private static final String[] attributeNames = {"workflowHistoryId", "formStatusId",
		"formFieldName", "fieldValueBefore", "fieldValueAfter", "formId"};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LengthLimitException {
		// formStatusId is not checked, so a record may have none.
		if (getFormId() == null)
			throw new LengthLimitException(this, "formId",BoErrorType.REQUIRED);

		// Each of the three strings may be null; with text, 255 characters pass and 256 fail with
		// TOO_LONG and the limit 255.
		String value = getFormFieldName();
		if (value != null && value.length() > 255)
			throw new LengthLimitException(this, "formFieldName",
				BoErrorType.TOO_LONG, 255);

		value = getFieldValueBefore();
		if (value != null && value.length() > 255)
			throw new LengthLimitException(this, "fieldValueBefore",
				BoErrorType.TOO_LONG, 255);

		value = getFieldValueAfter();
		if (value != null && value.length() > 255)
			throw new LengthLimitException(this, "fieldValueAfter",
				BoErrorType.TOO_LONG, 255);

		// Checked last, so a missing workflowHistoryId is reported only when every earlier check
		// has passed.
		if (getWorkflowHistoryId() == null)
			throw new LengthLimitException(this, "workflowHistoryId", BoErrorType.REQUIRED);
	}

	public Long getWorkflowHistoryId() {
		return workflowHistoryId;
	}

	public void setWorkflowHistoryId(Long workflowHistoryId) {
		this.workflowHistoryId = workflowHistoryId;
	}

	public Long getFormId() {
		return formId;
	}

	public void setFormId(Long formId) {
		this.formId = formId;
	}

	public Long getFormStatusId() {
		return formStatusId;
	}

	public void setFormStatusId(Long formStatusId) {
		this.formStatusId = formStatusId;
	}

	public String getFormFieldName() {
	    return formFieldName;
	}

	public void setFormFieldName(String field) {
		formFieldName = field;
	}

	public String getFieldValueBefore() {
		return fieldValueBefore;
	}

	public String getFieldValueAfter() {
		return fieldValueAfter;
	}

	/**
	 * Passing null throws NullPointerException when getCode is called.
	 */
	public void setFormStatus(FormStatusService.FormHistoryAction formStatus) {
	    setFormStatusId(formStatus.getCode());
    }



	public void setFieldValueBefore(String fieldValueBefore) {
		this.fieldValueBefore = fieldValueBefore;
	}

	public void setFieldValueAfter(String fieldValueAfter) {
		this.fieldValueAfter = fieldValueAfter;
	}
}
