/*
 * Describes one metadata field configured for an organisation and a workflow context. It holds the
 * field's data type, position index, the isRequired and isRequiredInAPI flags, a free-form flag,
 * input location type, and name, value and note. It extends AuditedBusinessObject and declares no
 * validate of its own, so nothing in this class checks a field before saving. getName2 and
 * setName2 are wired to value, not name, so code that reads the name through getName2 gets value.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.AuditedBusinessObject;

public class WflMetaDataType extends AuditedBusinessObject {
	private static final long serialVersionUID = 20230110001L;
	private Long orgId;
	private Boolean active;
	private Integer dataTypeId;
	private Integer metaDataTypeIndex;
	/**
	 * The required and free-form flags are Boolean wrappers, so null is possible and distinct from
	 * false.
	 */
	private Boolean isRequired;
	private Boolean isRequiredInAPI;
	private Boolean isFreeForm;
	private Long workflowContextId;
	private String value;
	private String name;
	private String note;

	private static final String[] attributeNames = {
		"orgId",
		"shortname",
		"createdBy",
		"dateCreated",
		"active",
		"dataTypeId",
		"metaDataTypeIndex",
		"isRequired",
		"isRequiredInAPI",
		"isFreeForm",
		"inputLocationType",
		"workflowContextId",
		"name",
		"value",
		"note"
	};
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	public Long getOrgId() {
		return orgId;
	}
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
	
	public void setActive(Boolean active) {
		this.active = active;
	}
	
	public Integer getDataTypeId() {
		return dataTypeId;
	}
	public void setDataTypeId(Integer dataTypeId) {
		this.dataTypeId = dataTypeId;
	}
	
	public void setMetaDataTypeIndex(Integer metaDataTypeIndex) {
		this.metaDataTypeIndex = metaDataTypeIndex;
	}

	public Boolean getIsRequired() {
		return isRequired;
	}
	public void setIsRequired(Boolean isRequired) {
		this.isRequired = isRequired;
	}
	
	public Boolean getIsRequiredInAPI() {
		return isRequiredInAPI;
	}
	public void setIsRequiredInAPI(Boolean isRequiredInAPI) {
		this.isRequiredInAPI = isRequiredInAPI;
	}
	
	public void setIsFreeForm(Boolean isFreeForm) {
		this.isFreeForm = isFreeForm;
	}

	public Long getWorkflowContextId() {
		return workflowContextId;
	}
	public void setWorkflowContextId(Long workflowContextId) {
		this.workflowContextId = workflowContextId;
	}
	
	/**
	 * Unlike the name/value entry classes, getName2 returns value, not name. setName2 and setValue
	 * therefore write the same field, while setName writes a separate one.
	 */
	@Override
	public String getName2() {
		return value;
	}
	@Override
	public void setName2(String value) {
		this.value = value;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}

	/**
	 * inputLocationType is a Long, while dataTypeId and metaDataTypeIndex are Integers; callers
	 * must box to the matching type.
	 */
	private Long inputLocationType;

	public Integer getMetaDataTypeIndex() {
		return metaDataTypeIndex;
	}

	public Boolean getIsFreeForm() {
		return isFreeForm;
	}

	public Long getInputLocationType() {
		return inputLocationType;
	}

	public void setInputLocationType(Long inputLocationType) {
		this.inputLocationType = inputLocationType;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
