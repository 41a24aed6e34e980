package welroren.secpki.bo;

import java.io.Serializable;

import welroren.pdf.PDFAnnotationDataItem;
import welroren.secsignersigg.NamedBlobMap;

/**
 * A document with its signature, as it is sent to be signed or verified and comes back signed: the
 * document or its hashes, the signature, its format and the time stamp, OCSP responses and evidence
 * records that go with it.
 */
public class DocumentSig implements Serializable {

    private static final long serialVersionUID = 100131L;

    private Long documentID;
    private String description;
    private byte[] document;
    private byte[] documentArchiveHash;
    private String docHashAlgName;
    private NamedBlobMap documentHashCollection;
    private byte[] signature;
    private String signatureFileName;
    private int signatureFormatType;
    private byte[] timestamp;
    private byte[][] ocspResponses;
    private byte[][] evidenceRecords;
    private byte[][] extData;
    private boolean pdfFormFieldsReadOnly;
    private PDFAnnotationDataItem[] pDFAnnotations;
    private boolean pssPadding;
    private boolean useLegacyEtsiTs101903Format;

    public Long getDocumentID() {
        return documentID;
    }

    public void setDocumentID(Long documentID) {
        this.documentID = documentID;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public byte[] getDocument() {
        return document;
    }

    public void setDocument(byte[] document) {
        this.document = document;
    }

    public byte[] getDocumentArchiveHash() {
        return documentArchiveHash;
    }

    public void setDocumentArchiveHash(byte[] documentArchiveHash) {
        this.documentArchiveHash = documentArchiveHash;
    }

    public String getDocHashAlgName() {
        return docHashAlgName;
    }

    public void setDocHashAlgName(String docHashAlgName) {
        this.docHashAlgName = docHashAlgName;
    }

    public NamedBlobMap getDocumentHashCollection() {
        return documentHashCollection;
    }

    public void setDocumentHashCollection(NamedBlobMap documentHashCollection) {
        this.documentHashCollection = documentHashCollection;
    }

    public byte[] getSignature() {
        return signature;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public String getSignatureFileName() {
        return signatureFileName;
    }

    public void setSignatureFileName(String signatureFileName) {
        this.signatureFileName = signatureFileName;
    }

    public int getSignatureFormatType() {
        return signatureFormatType;
    }

    public void setSignatureFormatType(int signatureFormatType) {
        this.signatureFormatType = signatureFormatType;
    }

    public byte[] getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(byte[] timestamp) {
        this.timestamp = timestamp;
    }

    public byte[][] getOcspResponses() {
        return ocspResponses;
    }

    public void setOcspResponses(byte[][] ocspResponses) {
        this.ocspResponses = ocspResponses;
    }

    public byte[][] getEvidenceRecords() {
        return evidenceRecords;
    }

    public void setEvidenceRecords(byte[][] evidenceRecords) {
        this.evidenceRecords = evidenceRecords;
    }

    public byte[][] getExtData() {
        return extData;
    }

    public void setExtData(byte[][] extData) {
        this.extData = extData;
    }

    /**
     * @return the annotations, such as a seal's image, put into the PDF document with the signature
     */
    public PDFAnnotationDataItem[] getPDFAnnotations() {
        return pDFAnnotations;
    }

    public void setPDFAnnotations(PDFAnnotationDataItem[] pDFAnnotations) {
        this.pDFAnnotations = pDFAnnotations;
    }

    public boolean getPdfFormFieldsReadOnly() {
        return pdfFormFieldsReadOnly;
    }

    public void setPdfFormFieldsReadOnly(boolean pdfFormFieldsReadOnly) {
        this.pdfFormFieldsReadOnly = pdfFormFieldsReadOnly;
    }

    public boolean getPssPadding() {
        return pssPadding;
    }

    public void setPssPadding(boolean pssPadding) {
        this.pssPadding = pssPadding;
    }

    public boolean getUseLegacyEtsiTs101903Format() {
        return useLegacyEtsiTs101903Format;
    }

    public void setUseLegacyEtsiTs101903Format(boolean useLegacyEtsiTs101903Format) {
        this.useLegacyEtsiTs101903Format = useLegacyEtsiTs101903Format;
    }
}
