/*
 * Holds one workflow document template as a business object: the document bytes, its name,
 * description and note, its form links, its page and signature counts, and the flags for use,
 * signing, download and print. defAttributes hands out one fixed list of attribute names. validate
 * enforces length limits and a required type id, and it stops at the first value that fails. Many
 * WorkflDocBase accessors are answered from fields of this class, and several of them share a
 * field with a plainly named getter or setter. The accessors with nothing to report return null,
 * false or the object itself.
 */
package welroren.workflow.bo;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.DocumentTemplate;
import welroren.secsignersigg.WorkflDocBase;
import welroren.secsignersigg.LengthLimitException;

public class WorkflDocTmplt extends WorkflDocBase {
    /**
     * Changing this value makes Java serialization refuse instances that were written with the old
     * value.
     */
    private static final long serialVersionUID = 20240829001L;

    private Long workflowId;
    /**
     * Backs getWorkflowId, setWorkflowId, getWorkflDocPatternId and setWorkflDocPatternId alike,
     * so all four read and write this one value.
     */
    private Long workflDocPatternId;// ref to workfl
    private Integer workflowDocIndex;
    private String workflowDocType;
    private String description; // Description
    private String documentName; // name
    private byte[] document; // document data
    /**
     * Backs getVersion, setVersion, getWorkflDocTypeId and setWorkflDocTypeID, so a write through
     * any of the setters is seen by both getters; validate rejects the template while this is
     * null.
     */
    private Integer workflDocTypeId;
    /**
     * Returned both by getNote and by getStoredFileName, so setNote changes what both report;
     * validate caps it at 4000 characters.
     */
    private String note;
    /**
     * Read by both getFormId and getOwnerId, which therefore always agree.
     */
    private Long formId;
    private Integer numberOfPages;
    private Integer numberOfSignatures;
    private String formFields;
    private Boolean useInWorkflow;
    private Boolean signInWorkflow; // inidicates if document has to be signed
    /**
     * Read by both getDateCreated and getCreatorId; setDateCreated is the only writer.
     */
    private Long dateCreated;
    /**
     * Shared by getFormInstanceId, setFormInstanceId, getModifierId and setSortIndex, so a call to
     * setSortIndex replaces the form instance id, and getModifierId returns whatever either setter
     * stored last.
     */
    private Long formInstanceId;
    private Long orgId;

    /**
     * The same array instance is returned by every call to defAttributes, so a caller that writes
     * into it changes the list for all templates.
     */
    private final static String[] attributeNames =
            {"workflowId", "workflDocPatternId", "workflowDocIndex", "workflowDocType", "description", "note",
                    "documentName", "document", "documentSize",
                    "docStoredFileName", "numberOfPages", "numberOfSignatures", "formFields", "useInWorkflow",
                    "signInWorkflow", "formId", "dateCreated", "formInstanceId", "workflDocTypeID", "templateId", "downloadAllowed", "printAllowed", "fieldConfig"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LengthLimitException {
        // getName returns documentName, so this is the limit on the document name.
        String s = getName();
        if (s != null && s.length() > 255)
            throw new LengthLimitException(this, "documentName", BoErrorType.TOO_LONG, 255);

        s = getWorkflowDocType();
        if (s != null && s.length() > 255)
            throw new LengthLimitException(this, "workflowDocType", BoErrorType.TOO_LONG, 255);

        s = getDescription();
        if (s != null && s.length() > 255)
            throw new LengthLimitException(this, "Description", BoErrorType.TOO_LONG, 255);

        s = getNote();
        if (s != null && s.length() > 4000)
            throw new LengthLimitException(this, "Note", BoErrorType.TOO_LONG, 4000);

        // getVersion reads workflDocTypeId. This is the only check in validate that fails on null,
        // and it uses the REQUIRED error type without a length.
        if (getVersion() == null)
            throw new LengthLimitException(this, "WorkflDocTypeID", BoErrorType.REQUIRED);
    }

    public void setTemplateWorkflowId(Long id) {
        this.workflowId = id;
    }

    @Override
    public Long getWorkflowId() {
        return workflDocPatternId;
    }

    @Override
    public void setWorkflowId(Long workflowId) {
        this.workflDocPatternId = workflowId;
    }

    public void setWorkflowDocIndex(Integer wdi) {
        this.workflowDocIndex = wdi;
    }

    public String getWorkflowDocType() {
        return workflowDocType;
    }

    public void setWorkflowDocType(String workflowDocType) {
        this.workflowDocType = workflowDocType;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Writes the same field as setDescription, so either name sets the text that getDescription
     * returns and that validate checks.
     */
    public void setDocDescription(String description) {
        this.description = description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public Integer getVersion() {
        return workflDocTypeId;
    }

    @Override
    public void setVersion(Integer v) {
        workflDocTypeId = v;
    }

    @Override
    public String getName() {
        return documentName;
    }

    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    @Override
    public byte[] getDocumentData() {
        return document;
    }

    public void setDocument(byte[] document) {
        this.document = document;
    }

    @Override
    public byte[] getDocumentContent() {
        return null;
    }

    @Override
    public String getPath() {
        return null;
    }

    @Override
    public String getStoredFileName() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    @Override
    public Long getOwnerId() {
        return formId;
    }

    public void setFormId(Long formId) {
        this.formId = formId;
    }

    /** Form instance holding the values of the template's form (form_instance_id). */
    public Long getFormInstanceId() {
        return formInstanceId;
    }

    public void setFormInstanceId(Long formInstanceId) {
        this.formInstanceId = formInstanceId;
    }

    public void setNumberOfPages(Integer pages) {
        this.numberOfPages = pages;
    }

    public void setNumberOfSignatures(Integer signatures) {
        this.numberOfSignatures = signatures;
    }

    public String getFormFields() {
        return formFields;
    }

    public void setFormFields(String formFields) {
        this.formFields = formFields;
    }

    public Boolean getUseInWorkflow() {
        return useInWorkflow;
    }

    public void setUseInWorkflow(Boolean useInWorkflow) {
        this.useInWorkflow = useInWorkflow;
    }

    public Boolean getSignInWorkflow() {
        return signInWorkflow;
    }

    public void setSignInWorkflow(Boolean signInWorkflow) {
        this.signInWorkflow = signInWorkflow;
    }

    /**
     * Has no entry in attributeNames, unlike downloadAllowed and printAllowed, and is reached only
     * through its own getter and setter.
     */
    private WorkflDocAccess docAccess;

    public WorkflDocAccess getDocAccess() {
        return docAccess;
    }

    public void setDocAccess(WorkflDocAccess docAccess) {
        this.docAccess = docAccess;
    }

    @Override
    public Long getCreatorId() {
        return dateCreated;
    }

    public void setDateCreated(Long creationDate) {
        this.dateCreated = creationDate;
    }

    @Override
    public Long getModifierId() {
        return formInstanceId;
    }

    @Override
    public void setSortIndex(Long modificationDate) {
        this.formInstanceId = modificationDate;
    }

    @Override
    public Long getDocumentId() {
        // Uses the id from the base class, so the document id and the business object id are one
        // value.
        return getId();
    }

    /** The organization is not stored with the template; only an in-memory template carries one. */
    @Override
    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    @Override
    public String getDocumentName() {
        return documentName;
    }

    @Override
    public byte[] getSignature() {
        return null;
    }

    @Override
    public String getCode() {
        return null;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public Long getSortIndex() {
        return null;
    }

    @Override
    public WorkflPfDocAccess getAccess(Long stepId) {
        return null;
    }

    @Override
    @Nullable
    public Map<Long, WorkflPfDocAccess> getAccessMap() {
        return null;
    }

    @Override
    public Boolean isSigned() {
        // Reads the Boolean signInWorkflow, so the result can be null as well as true or false;
        // unboxing it without a check throws NullPointerException.
        return signInWorkflow;
    }

    @Override
    public Boolean isEnabled() {
        // Fixed to false for every template, whatever useInWorkflow holds.
        return Boolean.FALSE;
    }

    @Override
    public boolean isDeletable() {
        return false;
    }

    @Override
    public WorkflDocTmplt getParent() {
        // A template is its own parent, and setParent below ignores its argument, so the result
        // never changes.
        return this;
    }

    @Override
    public void setParent(DocumentTemplate parent) {
    }

    @Override
    public Long getRevision() {
        return null;
    }

    private Boolean downloadAllowed;

    public Boolean getDownloadAllowed() {
        return downloadAllowed;
    }

    public void setDownloadAllowed(Boolean downloadAllowed) {
        this.downloadAllowed = downloadAllowed;
    }

    private Boolean printAllowed;

    public Boolean getPrintAllowed() {
        return printAllowed;
    }

    public void setPrintAllowed(Boolean printAllowed) {
        this.printAllowed = printAllowed;
    }

    public Integer getWorkflDocTypeId() {
        return workflDocTypeId;
    }

    public Long getWorkflDocPatternId() {
        return workflDocPatternId;
    }

    /**
     * These four values are listed in attributeNames and have plain getters and setters; none of
     * the WorkflDocBase overrides here reads them.
     */
    private Long documentSize;
    private String docStoredFileName;
    private Long templateId;
    private String fieldConfig;

    public void setWorkflDocPatternId(Long workflDocPatternId) {
        this.workflDocPatternId = workflDocPatternId;
    }

    public Integer getWorkflowDocIndex() {
        return workflowDocIndex;
    }

    public String getNote() {
        return note;
    }

    public byte[] getDocument() {
        return document;
    }

    public Long getDocumentSize() {
        return documentSize;
    }

    public void setDocumentSize(Long documentSize) {
        this.documentSize = documentSize;
    }

    public String getDocStoredFileName() {
        return docStoredFileName;
    }

    public void setDocStoredFileName(String docStoredFileName) {
        this.docStoredFileName = docStoredFileName;
    }

    public Integer getNumberOfPages() {
        return numberOfPages;
    }

    public Integer getNumberOfSignatures() {
        return numberOfSignatures;
    }

    public Long getFormId() {
        return formId;
    }

    public Long getDateCreated() {
        return dateCreated;
    }

    public void setWorkflDocTypeID(Integer workflDocTypeId) {
        // The capital-D setter name matches the workflDocTypeID entry in attributeNames; it writes
        // the same field as setVersion.
        this.workflDocTypeId = workflDocTypeId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getFieldConfig() {
        return fieldConfig;
    }

    public void setFieldConfig(String fieldConfig) {
        this.fieldConfig = fieldConfig;
    }
}
