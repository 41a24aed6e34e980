/*
 * Holds what is tracked for one document during a signing run: the original file, the content and
 * hash to sign, annotations and form fields, the produced signature and its certificate, the
 * signing time, the request and its message queues, and the IDs tying it to org, portfolio, step
 * and action. The enabled flag is never null, the signing time can be set only once, and clear
 * drops the signing data while keeping the file and the identifying fields.
 */
package welroren.secsignersigg;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import welroren.pdf.PDFAnnotationDataItem;

public class SignatureDocument {

    private byte[] contentBytes;
    private String contentName;
    private byte[] fileBytes;
    private String fileName;
    private byte[] hashBytes;
    private String hashAlgorithm;
    private PDFAnnotationDataItem[] annotations;
    private FormFieldDataItem[] fields;
    /**
     * Starts as FALSE and setEnabled maps null to FALSE, so isEnabled never returns null.
     */
    private Boolean enabled = Boolean.FALSE;
    private PdfDocument signature;
    private byte[] signatureBytes;
    private HashAlgorithm certificate;
    private Date signingTime;
    private Integer revision;
    private Long orgId;
    private XadesSignature request;
    private String documentName;
    private Map<String, Queue<String>> messages;
    private Long sessionId;
    private Long userId;
    private Integer pageNumber;
    private Long documentId;
    private PortfolioStepAction entry;

    /**
     * Adds up getFileSize over the list, so a null list gives 0 and a document with null fileBytes
     * counts as 0; for documents of 10 bytes, null bytes and 5 bytes the result is 15.
     */
    public static long totalSize(List<SignatureDocument> list) {
        if (list == null) {
            return 0L;
        }
        return list.stream().mapToInt(SignatureDocument::getFileSize).sum();
    }

    public SignatureDocument() {

    }

    public SignatureDocument(byte[] fileBytes, String fileName) {
        this.fileBytes = fileBytes;
        this.fileName = fileName;
    }

    /**
     * The signature is reset before its reference is dropped; annotations, fields, content, hash
     * and signature bytes become null, while fileBytes, fileName, the IDs, the signing time and
     * the request stay as they were.
     */
    public void clear() {
        this.annotations = null;
        this.fields = null;
        if (this.signature != null) {
            this.signature.reset();
        }
        this.signature = null;
        this.contentBytes = null;
        this.hashBytes = null;
        this.signatureBytes = null;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public PdfDocument getSignature() {
        return signature;
    }

    public void setSignature(PdfDocument signature) {
        this.signature = signature;
    }

    public PDFAnnotationDataItem[] getAnnotations() {
        return annotations;
    }

    public void setAnnotations(PDFAnnotationDataItem[] annotations) {
        this.annotations = annotations;
    }

    public FormFieldDataItem[] getFields() {
        return this.fields;
    }

    public void setFields(FormFieldDataItem[] fields) {
        this.fields = fields;
    }

    public Boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(Boolean enabled) {
        if (enabled == null) {
            enabled = Boolean.FALSE;
        }
        this.enabled = enabled;
    }

    public byte[] getContentBytes() {
        return contentBytes;
    }

    public void setContentBytes(byte[] contentBytes) {
        this.contentBytes = contentBytes;
    }

    public String getContentName() {
        return this.contentName;
    }

    public void setContentName(String value) {
        this.contentName = value;
    }

    public byte[] getFileBytes() {
        return fileBytes;
    }

    public void setFileBytes(byte[] fileBytes) {
        this.fileBytes = fileBytes;
    }

    /**
     * Length of fileBytes, or 0 when no file bytes are set; totalSize relies on this to count
     * documents that have no file.
     */
    public int getFileSize() {
        return fileBytes == null ? 0 : fileBytes.length;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getHashAlgorithm() {
        return hashAlgorithm;
    }

    public void setHashAlgorithm(String hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    public byte[] getSignatureBytes() {
        return signatureBytes;
    }

    public void setSignatureBytes(byte[] signatureBytes) {
        this.signatureBytes = signatureBytes;
    }

    /**
     * Replaces the signature bytes and the certificate in one call, through their setters.
     */
    public void setSignatureData(byte[] signatureBytes, HashAlgorithm certificate) {
        this.setSignatureBytes(signatureBytes);
        this.setCertificate(certificate);
    }

    public HashAlgorithm getCertificate() {
        return this.certificate;
    }

    public void setCertificate(HashAlgorithm value) {
        this.certificate = value;
    }

    public Date getSigningTime() {
        return signingTime;
    }

    /**
     * Accepts only the first non-null time: once a time is stored, any further call, even with
     * null, throws IllegalArgumentException, while a call with null when none is set leaves it
     * unset and allows a later call.
     */
    public void setSigningTime(Date signingTime) {
        if (this.getSigningTime() != null){
            throw new IllegalArgumentException("The signing time is already set for the signature process document.");
        }
        this.signingTime = signingTime;
    }

    public Integer getRevision() {
        return revision;
    }

    public void setRevision(Integer revision) {
        this.revision = revision;
    }

    public XadesSignature getRequest() {
        return request;
    }

    /**
     * The request must not be null, because its signature ID and ID queues are read here; they
     * overwrite documentName and messages, and a later setDocumentName or setMessages call
     * overrides them again.
     */
    public void setRequest(XadesSignature request) {
        this.request = request;
        this.setDocumentName(request.getSignatureId());
        this.setMessages(request.getIdQueues());
    }

    public String getDocumentName() {
        return documentName;
    }

    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    public Map<String, Queue<String>> getMessages() {
        return messages;
    }

    public void setMessages(Map<String, Queue<String>> messages) {
        this.messages = messages;
    }

    /**
     * Written only here: sessionId and userId have no getters in this class.
     */
    public void setSessionId(Long sessionId) {
        this.sessionId = sessionId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Integer getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(Integer pageNumber) {
        this.pageNumber = pageNumber;
    }

    public Long getDocumentId() {
        return documentId;
    }

    public void setDocumentId(Long documentId) {
        this.documentId = documentId;
    }

    public PortfolioStepAction getEntry() {
        return entry;
    }

    public void setEntry(PortfolioStepAction entry) {
        this.entry = entry;
    }

    private Long portfolioId;

    public Long getPortfolioId() {
        return portfolioId;
    }

    public void setPortfolioId(Long portfolioId) {
        this.portfolioId = portfolioId;
    }

    private Long workflowStepId;

    public Long getWorkflowStepId() {
        return workflowStepId;
    }

    public void setWorkflowStepId(Long workflowStepId) {
        this.workflowStepId = workflowStepId;
    }

    /**
     * Defaults to 0 until set, just as counterSign and hasDescriptors default to false.
     */
    private int actionTypeId;

    public int getActionTypeId() {
        return actionTypeId;
    }

    public void setActionTypeId(int actionTypeId) {
        this.actionTypeId = actionTypeId;
    }

    private boolean counterSign;

    public boolean isCounterSign() {
        return counterSign;
    }

    public void setCounterSign(boolean counterSign) {
        this.counterSign = counterSign;
    }

    private boolean hasDescriptors;

    public boolean getHasDescriptors() {
        return hasDescriptors;
    }

    public void setHasDescriptors(boolean hasDescriptors) {
        this.hasDescriptors = hasDescriptors;
    }
}
