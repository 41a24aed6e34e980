/*
 * Describes a signature position template tied to a workflow: a name, a description, a width and
 * height, and an optional preview image. Audit support comes from the superclass. validate
 * requires a type id, a name of at most 255 characters, a width and a height, and caps the
 * description at 1024 characters.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.AuditedBusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class WflSigPos extends AuditedBusinessObject {
	private static final long serialVersionUID = 20210613001L;
	//type attribute refers to attribute createdBy
	private Long createdBy;
	private Long width;
	private Long height;
	private byte[] previewImage;


	/**
	 * Name, Description and DateCreated have no fields in this class and are served by the
	 * superclass.
	 */
	private static final String[] attributeNames = {
		"WorkflowId",
		"CreatedBy",
		"Name",
		"Description",
		"Width",
		"Height",
		"PreviewImage",
		"DateCreated"
	};


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LengthLimitException {
		//check on type attribute as we use this attribute for createdBy
		if (getTypeId() == null) {
			throw new LengthLimitException(this, "CreatedBy", BoErrorType.REQUIRED);
		}
		String name = getName();
		if (name == null) {
			throw new LengthLimitException(this, "Name", BoErrorType.REQUIRED);
		} else if (name.length() > 255) {
			throw new LengthLimitException(this, "Name", BoErrorType.TOO_LONG);
		}
		
		String description = getDescription();
		if (description != null && description.length() > 1024) {
			throw new LengthLimitException(this, "Description", BoErrorType.TOO_LONG);
		}
		
		if (getWidth() == null) {
			throw new LengthLimitException(this, "Width", BoErrorType.REQUIRED);
		}
		if (getHeight() == null) {
			throw new LengthLimitException(this, "Height", BoErrorType.REQUIRED);
		}
	}


	/***  Data-handling *********************************************************/

	public void setCreatedBy(Long createdBy) {
		this.createdBy = createdBy;
	}


	public Long getWidth() {
		return width;
	}
	public void setWidth(Long width) {
		this.width = width;
	}
	public Long getHeight() {
		return height;
	}
	public void setHeight(Long height) {
		this.height = height;
	}


	/**
	 * Returns the stored array itself, so a caller that changes its bytes changes this object.
	 */
	public byte[] getPreviewImage() {
		return previewImage;
	}
	
	public void setPreviewImage(byte[] previewImage) {
		this.previewImage = previewImage;
	}


	private Long workflowId;

	public Long getWorkflowId() {
		return workflowId;
	}

	public void setWorkflowId(Long workflowId) {
		this.workflowId = workflowId;
	}

	public Long getCreatedBy() {
		return createdBy;
	}
}
