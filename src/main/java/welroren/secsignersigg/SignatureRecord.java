package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

import welroren.pdf.PDFAnnotationDataItem;
import welroren.secsignersigg.XmlDSigTypes.ReferenceTransformType;
import welroren.xml.dsig.XPathTransformFilter;

/**
 * This class contains information of a signed message.
 */
public class SignatureRecord implements Serializable, OcspResponseSource {

  /**
   * Changing field types breaks deserialization of old instances and copyObject round trips
   * between versions.
   */
  private static final long serialVersionUID = 20220303001L;

  private String signatureUrl;
  private String signatureFileName;
  private String documentUrl;
  private String documentFileName;
  private String documentFileNameExtension;
  private byte[] document;
  /**
   * Not copied by value in getDeepCopy, so a copy and its source share the same stream.
   */
  private StreamData documentStream;
  // fill in by verification
  private int numberOfSigners;
  private String[] verificationReports;
  private String overallVerificationReport;

  private Integer documentType;
  private String charset;
  private byte[] oldSignature; // to be used if signature will be overwritten (files in directory)
  private byte[] signature;
  private byte[] signatureCiphered;
  private byte[] signatureDecrypted;
  private byte[] documentCiphered;
  private byte[] ocspResponseFirstSigner;
  /**
   * Keyed by a wrapper around the issuer certificate bytes, so lookups match by content, not by
   * array identity.
   */
  private Hashtable<ByteKey, byte[]> ocspResponses = new Hashtable();
  private byte[] timestamp;
  // optional evidence records on the signature
  private byte[][] evidenceRecords;
  private String[] evidenceRecordFileNames;
  /**
   * Defaults to PKCS7 (0).
   */
  private int signatureFormatType = SecSignerConstants.SIGNATURE_FORMAT_PKCS7;
  private String signatureID;
  private String xmlDSigReferenceUri;
  private String xmlDSigNameSpaceName;
  private String xmlDSigNodePath;
  private XPathTransformFilter[] xmlDSigTransformFilter;
  private Boolean includeDocument;
  private Boolean includeSignatureIntoPDF;
  private Boolean includeSignersCertificate;
  private String hashAlgorithm;
  /**
   * PSS padding is the default; false selects EMSA1.5.
   */
  private boolean pssPadding = true;
  private byte[] certificate;
  private PDFAnnotationDataItem pdfAnnotation;
  private String signersProfessionInfo;
  private String description;
  /**
   * Defaults to an enveloped-signature transform.
   */
  private ReferenceTransformType xmlDSigTransformType = ReferenceTransformType.ENVELOPED_SIG;

  /**
   * Returns the document URL.
   *
   * @return Document URL
   */
  public String getDocumentUrl() {
    return documentUrl;
  }

  /**
   * Setting the document URL.
   *
   * @param documentUrl the URL for the document file
   */
  public void setDocumentUrl(String documentUrl) {
    this.documentUrl = documentUrl;
  }

  /**
   * Setting the document file name.
   *
   * @param documentFileName the name of the document file
   */
  public void setDocumentFileName(String documentFileName) {
    this.documentFileName = documentFileName;
  }

  /**
   * Returns the document file name.
   *
   * @return File Name
   */
  public String getDocumentFileName() {
    return documentFileName;
  }

  /**
   * Setting the document file name extension.
   *
   * @param documentFileNameExtension the extension of the document file name
   */
  public void setDocumentFileNameExtension(String documentFileNameExtension) {
    this.documentFileNameExtension = documentFileNameExtension;
  }

  /**
   * Returns the document file name extension.
   *
   * @return File Name Extension
   */
  public String getDocumentFileNameExtension() {
    return documentFileNameExtension;
  }

  /**
   * Setting the signature DL address.
   *
   * @param signatureUrl the URL to be used for downloading the signature into document file name
   */
  public void setSignatureUrl(String signatureUrl) {
    this.signatureUrl = signatureUrl;
  }

  /**
   * returns the signature download location.
   *
   * @return signature download location
   */
  public String getSignatureUrl() {
    return signatureUrl;
  }

  /**
   * Setting the signature file name.
   *
   * @param signatureFileName the signature file name to be used if the signature is being stored
   * into one file
   */
  public void setSignatureFileName(String signatureFileName) {
    this.signatureFileName = signatureFileName;
  }

  /**
   * Returns the signature file location.
   *
   * @return the signature file location
   */
  public String getSignatureFileName() {
    return signatureFileName;
  }

  /**
   * Setting the document content (document to be signed, resp. verified).
   *
   * @param document the content of the document to be signed
   */
  public void setDocument(byte[] document) {
    this.document = document;
  }

  /**
   * Returns the (original or decrypted) document content.
   *
   * @return document content
   */
  public byte[] getDocument() {
    return document;
  }

  /**
   * Setting the data stream (wrapping all infos needed for stream access).
   *
   * @param documentStream the document stream
   */
  public void setDocumentStream(StreamData documentStream) {
    this.documentStream = documentStream;
  }

  /**
   * Setting the Inputstream for the document.
   *
   * @param documentStream the document stream
   */
  public void setDocumentStream(InputStream documentStream) {
    // Passing null clears the stream, so isInputStreamNull() becomes true.
    this.documentStream = null == documentStream ? null : new StreamData(documentStream);
  }

  /**
   * Returns whether the document input stream is null or not.
   *
   * @return true, if the document input stream is null
   */
  public boolean isInputStreamNull() {
    return null == this.documentStream;
  }

  /**
   * Returns the stream with the document to be processed
   *
   * @return stream with document to be used for processing
   */
  public StreamData getDocumentStream() {
    return documentStream;
  }

  /**
   * Setting the type information of the data or document.
   *
   * @param documentType the type of the original document
   */
  public void setDocumentType(Integer documentType) {
    this.documentType = documentType;
  }

  /**
   * Returns the type of the document.
   *
   * @return type of the document to be signed
   */
  public Integer getDocumentType() {
    return documentType;
  }

  /**
   * Setting the character set information of the content (if applicable, resp. deducible).
   *
   * @param charset the string to be set
   */
  public void setCharset(String charset) {
    this.charset = charset;
  }

  /**
   * Returns the name of the characterset or encoding of the document (if applicable, resp.
   * deducible).
   *
   * @return the String object for the charset or encoding.
   */
  public String getCharset() {
    return charset;
  }

  /**
   * Setting the old signature (to be held if signature has to be saved by overwriting existing
   * files).
   *
   * @param oldSignature the byte[] with the old signature value
   */
  public void setOldSignature(byte[] oldSignature) {
    this.oldSignature = oldSignature;
  }

  /**
   * Returns the old signature (to be held if signature has to be saved by overwriting existing
   * files).
   *
   * @return the byte[] with the old signature value
   */
  public byte[] getOldSignature() {
    return oldSignature;
  }

  /**
   * Setting the signature to be held for later usage.
   *
   * @param signature the byte[] with the signature value which was
   *                  created for this document (if it was not signed yet or if it is already
   *                  verified)
   */
  public void setSignature(byte[] signature) {
    this.signature = signature;
  }

  /**
   * Returns the usual signature, resp. the embedded original signature for
   * verifyMessage.
   *
   * @return the byte[] with the signature value
   */
  public byte[] getSignature() {
    return signature;
  }

  /**
   * Setting the signature of the decrypted document. Result of decrypt: signature
   * is the signature of the message received.
   *
   * @param signatureDecrypted the byte[] with the signature (signature has to be
   *                           verified externally before usage)
   */
  public void setSignatureDecrypted(byte[] signatureDecrypted) {
    this.signatureDecrypted = signatureDecrypted;
  }

  /**
   * Returns the signature of the decrypted message. Result of decrypt: signature = signature of
   * message sent. Do not trust message!
   * (signature has to be verified to check the message!).
   *
   * @return the byte[] with the signature of the decrypted message
   */
  public byte[] getSignatureDecrypted() {
    return signatureDecrypted;
  }

  /**
   * Setting the signature for encryption of the document. After encryption
   * signatureCiphered is set to the enrypted signature, signature holds the
   * signature
   * of the message in clear text!
   *
   * @param signatureCiphered the byte[] with the enrypted signature
   */
  public void setSignatureCiphered(byte[] signatureCiphered) {
    this.signatureCiphered = signatureCiphered;
  }

  /**
   * Returns the result of the signature encryption to hold the signer
   * responsible. For encryption: encrypted signature, for signing.
   *
   * @return the byte[] with the encrypted signature
   */
  public byte[] getSignatureCiphered() {
    return signatureCiphered;
  }

  /**
   * Setting the document to be ciphered. Result of encryption: resulting
   * (encrypted) document (data), or in case of signing: old document to be
   * verified (should be identical to document). Result concerns both input and
   * output of encrypt(), hence after encrypt the encrypted
   * document is held again in documentCiphered.
   *
   * @param documentCiphered the document that was ciphered
   */
  public void setDocumentCiphered(byte[] documentCiphered) {
    this.documentCiphered = documentCiphered;
  }

  /**
   * Result of encryption: resulting (encrypted) document (data), or in case of
   * signing: old document to be verified (should be identical to document).
   * Result concerns both input and output of encrypt(), hence after encrypt
   * the encrypted document is held again in documentCiphered.
   *
   * @return the document that was ciphered
   */
  public byte[] getDocumentCiphered() {
    return documentCiphered;
  }

  /**
   * Sets the OCSP answer for the first signer, or for a singleContent signature.
   *
   * @param ocspResponseFirstSigner ocspResponse for the first certificate
   */
  public void setOCSPResponseFirstSigner(byte[] ocspResponseFirstSigner) {
    this.ocspResponseFirstSigner = ocspResponseFirstSigner;
  }

  /**
   * Result of verification: The signature an ocsp answer for the first signer, or for a
   * singleContent signature.
   *
   * @return ocspResponse for the first certificate
   */
  public byte[] getOcspResponseFirstSigner() {
    return ocspResponseFirstSigner;
  }

  /**
   * Add an OCSP response to the list.
   *
   * @param issuerCert the issuer certificate of the serial
   * @param ocspResponse the response object
   */
  public void setOCSPResponse(byte[] issuerCert, byte[] ocspResponse) {
    // A second response for an issuer with the same certificate bytes replaces the first.
    this.ocspResponses.put(new ByteKey(issuerCert), ocspResponse);
  }

  /**
   * Gets an ocsp response out of the list.
   *
   * @param issuerCert the issuerCertificate of the response
   * @return the ocspResponse
   */
  @Override
  public byte[] getOcspResponse(byte[] issuerCert) {
    // Returns null when no response is stored for these issuer bytes.
    return ocspResponses.get(new ByteKey(issuerCert));
  }

  /**
   * Return a cached crl.
   *
   * @param caName the name of the CA
   * @return the cached crl
   */
  public SignedRevocationList getCRL(byte[] caName) {
    // no cached crls in SigG
    return null;
  }

  /**
   * Number of signers, and also the next free slot in verificationReports.
   */
  public int getNumberOfSigners() {
    return numberOfSigners;
  }

  /**
   * Existing reports are kept only when the length already matches; a change in count discards all
   * of them.
   */
  public void setNumberOfSigners(int numberOfSigners) {
    this.numberOfSigners = numberOfSigners;
    // adjust verification report structure
    if (null == this.verificationReports //
        || this.verificationReports.length != numberOfSigners) {
      this.verificationReports = new String[this.numberOfSigners];
    }
  }

  /**
   * Stores the HTML Verification Report of the signers (one for
   * each public key) into this object.
   *
   * @param verificationReports the verifications to be set
   */
  public void addVerificationReports(String verificationReports) {
    // With no signers the old array is dropped, even one presized by setNumberOfSigners.
    if (numberOfSigners == 0) {
      this.verificationReports = new String[1];
    } else {
      // The array grows by one on each call. Example: 2 signers → new length 3, report stored at
      // index 2, count becomes 3.
      String tmp[] = new String[numberOfSigners + 1];
      // Assumes verificationReports holds at least numberOfSigners entries; otherwise arraycopy
      // throws.
      System.arraycopy(this.verificationReports, 0, tmp, 0, numberOfSigners);
      this.verificationReports = tmp;
    }
    // The report is stored before the count is bumped, so it lands at the old count.
    setVerificationReports(numberOfSigners, verificationReports);
    numberOfSigners++;
  }

  /**
   * Stores the HTML Verification Report of the signer (for one public key
   * only) into this object.
   *
   * @param index the index of the ith signer
   * @param verificationReports the verifications to be set
   */
  public void setVerificationReports(int index, String verificationReports) {
    // There is no bounds check; an index at or above the array length throws
    // ArrayIndexOutOfBoundsException.
    this.verificationReports[index] = verificationReports;
  }

  /**
   * Returns the HTML Verification Report of the i-th signer.
   *
   * @param index the index of the ith signer
   * @return verificationReport the result of the verification
   */
  public String getVerificationReport(int index) {
    // Throws NullPointerException if no report array exists yet.
    return (this.verificationReports[index]);
  }

  /**
   * Returns the HTML Verification Report of the signers.
   *
   * @return verificationReport the results of the verification
   */
  public String[] getVerificationReports() {
    return verificationReports;
  }

  /**
   * Sets the overall HTML Verification Report of the signatures into
   * this object. To be set to the verification report of the first processed
   * message.
   *
   * @param overallVerificationReport the report to be set
   */
  public void setOverallVerificationReport(String overallVerificationReport) {
    this.overallVerificationReport = overallVerificationReport;
  }

  /**
   * Returns the overall HTML Verification Report of the
   * signatures. To be set to the verification report of the first processed
   * message.
   *
   * @return overallVerificationReport the report to be set
   */
  public String getOverallVerificationReport() {
    return this.overallVerificationReport;
  }


  /**
   * Setting the signature's or document's timestamp to be held for later usage.
   *
   * @param timestamp the byte[] with the timestamp to be set
   */
  public void setTimestamp(byte[] timestamp) {
    this.timestamp = timestamp;
  }

  /**
   * Retrieving the signature's or document's timestamp to be held for later usage.
   *
   * @return the byte[] with the timestamp
   */
  public byte[] getTimestamp() {
    return timestamp;
  }

  /**
   * Setting the signature's evidence records (array of ERs) to be held for later usage.
   * signature is the timestamped signature.
   *
   * @param evidenceRecords the array with the signature's evidence records
   */
  public void setEvidenceRecords(byte[][] evidenceRecords) {
    this.evidenceRecords = evidenceRecords;
  }

  /**
   * Retrieving the signature's evidence records (array of ERs) to be held for later usage.
   *
   * @return the array with the evidence records (the timestamped signature itself).
   */
  public byte[][] getEvidenceRecords() {
    return evidenceRecords;
  }

  /**
   * Retrieving the filenames of the signature's evidence records.
   *
   * @return the array with the filenames of the evidence records.
   */
  public String[] getEvidenceRecordFileNames() {
    return evidenceRecordFileNames;
  }

  /**
   * Setting the filenames of the signature's evidence records.
   *
   * @param evidenceRecordFileNames the array with the filenames of the
   *                                evidence records.
   */
  public void setEvidenceRecordFileNames(String[] evidenceRecordFileNames) {
    this.evidenceRecordFileNames = evidenceRecordFileNames;
  }

  /**
   * Setting the flag whether the signature has to be embedded into the PDF document to be signed.
   *
   * @param includeSignatureIntoPDF the boolean for embedding "signature" into PDF "document"
   */
  public void setIncludeSignatureIntoPDF(Boolean includeSignatureIntoPDF) {
    this.includeSignatureIntoPDF = includeSignatureIntoPDF;
  }

  /**
   * Returns the flag whether the signature has to be embedded into the PDF document to be signed.
   *
   * @return the boolean for embedding "signature" into PDF "document"
   */
  public Boolean getIncludeSignatureIntoPDF() {
    return includeSignatureIntoPDF;
  }

  /**
   * Setting the flag whether the signer's certificate has to be embedded into the CMS document to be
   * signed.
   *
   * @param includeSignersCertificate the boolean for embedding "signers certificate" into PDF "document"
   */
  public void setIncludeSignersCertificate(Boolean includeSignersCertificate) {
    this.includeSignersCertificate = includeSignersCertificate;
  }

  /**
   * Returns the flag whether the signer's certificate has to be embedded into the CMS document to be
   * signed.
   *
   * @return the boolean for embedding "signers certificate" into PDF "document"
   */
  public Boolean getIncludeSignersCertificate() {
    return includeSignersCertificate;
  }

  /**
   * Setting a user defined identifier for the signature.
   *
   * @param signatureID the string with the signature ID to be set
   */
  public void setSignatureID(String signatureID) {
    this.signatureID = signatureID;
  }

  /**
   * Getting a user defined identifier for the signature.
   *
   * @return string with the signature ID
   */
  public String getSignatureID() {
    return signatureID;
  }

  /**
   * Settting the URI to reference the signature to, or null if
   * root element.
   *
   * @param referenceUri the string with the reference to the URI
   */
  public void setXmlDSigReferenceUri(String referenceUri) {
    this.xmlDSigReferenceUri = referenceUri;
  }

  /**
   * Getting the URI to reference the signature to.
   *
   * @return the URI to reference the signature to. URI null means root element
   * as reference.
   */
  public String getXmlDSigReferenceUri() {
    return xmlDSigReferenceUri;
  }

  /**
   * Setting the namespace to be used for signing the result of an
   * XPath transformation.
   *
   * @param nameSpaceName the namespace of the object to be signed
   */
  public void setXmlDSigNameSpaceName(String nameSpaceName) {
    this.xmlDSigNameSpaceName = nameSpaceName;
  }

  /**
   * Getting the namespace which has to be used to sign the result of an
   * XPath transformation.
   *
   * @return the namespace of the object to be signed
   */
  public String getXmlDSigNameSpaceName() {
    return xmlDSigNameSpaceName;
  }

  /**
   * Setting the nodepath which has to be used to sign the result of an
   * XPath transformation.
   *
   * @param nodePath the node path of the object to be signed
   */
  public void setXmlDSigNodePath(String nodePath) {
    this.xmlDSigNodePath = nodePath;
  }

  /**
   * Getting the node path which has to be used to sign the result of an
   * XPath transformation.
   *
   * @return the node path of the object to be signed
   */
  public String getXmlDSigNodePath() {
    return xmlDSigNodePath;
  }

  public void setXmlDSigTransformFilter(XPathTransformFilter[] xmlDSigTransformFilter) {
    this.xmlDSigTransformFilter = xmlDSigTransformFilter;
  }

  public XPathTransformFilter[] getXmlDSigTransformFilter() {
    return xmlDSigTransformFilter;
  }

  /**
   * Setting the transform type for XMLDsig.
   *
   * @param transformType the type of the transformation for the XML signature
   */
  public void setXmlDSigTransformType(ReferenceTransformType transformType) {
    this.xmlDSigTransformType = transformType;
  }

  /**
   * Returns the transform type for the XMLDsig transformation.
   *
   * @return the transform type for the XMLDsig transformation
   */
  public ReferenceTransformType getXmlDSigTransformType() {
    return xmlDSigTransformType;
  }

  /**
   * Setting the signature format type. Can be:
   * SIGNATURE_FORMAT_PKCS7, SIGNATURE_FORMAT_RAW_SIG_KEY, SIGNATURE_FORMAT_PDF,.
   *
   * @param signatureFormatType int the signature format type
   */
  public void setSignatureFormatType(Integer signatureFormatType) {
    // A null Integer maps to 0, which is SIGNATURE_FORMAT_PKCS7.
    this.signatureFormatType = (null == signatureFormatType ? 0 : signatureFormatType);
  }

  public void setSignatureFormatType(int signatureFormatType) {
    this.signatureFormatType = signatureFormatType;
  }

  /**
   * get the signature format type. Can be:
   * SIGNATURE_FORMAT_PKCS7, SIGNATURE_FORMAT_RAW_SIG_KEY, SIGNATURE_FORMAT_PDF,.
   *
   * @return The signatureFormatType (int)
   */
  public int getSignatureFormatType() {
    return signatureFormatType;
  }

  /**
   * Getting the name of the hash algorithm to be used for calculating the document's hash (to be signed).
   *
   * @return hash algorithm name
   */
  public String getHashAlgorithm() {
    return hashAlgorithm;
  }

  /**
   * Setting the name of the hash algorithm to be used for calculating the document's hash (to be signed).
   *
   * @param hashAlgorithm the name of the hash algorithm to be used for hashing the document
   */
  public void setHashAlgorithm(String hashAlgorithm) {
    this.hashAlgorithm = hashAlgorithm;
  }

  /**
   * Setting the flag whether PSS Padding has to be used (true) or EMSA1.5 (false).
   * Calculating of the document's hash (to be signed) depends on that.
   *
   * @param pssPadding true, if PSS padding is selected
   */
  public void setPssPadding(boolean pssPadding) {
    this.pssPadding = pssPadding;
  }

  /**
   * Getting the flag whether PSS Padding has to be used (true) or EMSA1.5 (false).
   * Calculating of the document's hash (to be signed) depends on that.
   *
   * @return true, if PSS padding is selected, false else
   */
  public boolean isPssPadding() {
    return pssPadding;
  }

  /**
   * Returns the signer's certificate.
   *
   * @return the signer's certificate
   */
  public byte[] getCertificate() {
    return this.certificate;
  }

  /**
   * Sets the signer's certificate.
   *
   * @param cert the signer's certificate
   */
  public void setCertificate(byte[] cert) {
    this.certificate = cert;
  }

  /**
   * Setting the annotation's data to be added to the signature document.
   *
   * @param annotation the PDFAnnotationDataItem
   */
  public void setPDFAnnotation(PDFAnnotationDataItem annotation) {
    pdfAnnotation = annotation;
  }

  /**
   * Getting the annotation's data to be added to the signature document.
   *
   * @return annotation
   */
  public PDFAnnotationDataItem getPDFAnnotation() {
    return pdfAnnotation;
  }

  /**
   * Setting the signer's profession info to be used with the signer's profession server.
   *
   * @param signersProfessionInfo the signer's profession info
   */
  public void setSignersProfessionInfo(String signersProfessionInfo) {
    this.signersProfessionInfo = signersProfessionInfo;
  }

  /**
   * Getting the signer's profession info to be used with the signer's profession server.
   *
   * @return signersProfessionInfo
   */
  public String getSignersProfessionInfo() {
    return signersProfessionInfo;
  }

  /**
   * Setting the description of the signature to be a part of the signature
   *
   * @param description the description of the signature
   */
  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * Getting the description of the signature to be a part of the signature
   *
   * @return description
   */
  public String getDescription() {
    return description;
  }

  /**
   * Byte arrays, string arrays and serializable members get new copies, but the document stream is
   * shared.
   */
  public SignatureRecord getDeepCopy() throws SecSignerException {

    SignatureRecord copy = new SignatureRecord();

    copy.signatureUrl = this.signatureUrl;
    copy.signatureFileName = this.signatureFileName;
    copy.documentUrl = this.documentUrl;
    copy.documentFileName = this.documentFileName;
    copy.documentFileNameExtension = this.documentFileNameExtension;
    copy.document = ArrayUtils.copyBytes(this.document);
    copy.documentCiphered = ArrayUtils.copyBytes(this.documentCiphered);
    copy.documentStream = this.documentStream;
    copy.numberOfSigners = this.numberOfSigners;
    copy.verificationReports = ArrayUtils.copyArray(this.verificationReports);
    copy.overallVerificationReport = this.overallVerificationReport;
    if (null != this.documentType) {
      // Unboxing and reboxing yields an equal value, not a distinct object.
      copy.documentType = this.documentType.intValue();
    }
    copy.charset = this.charset;
    copy.signature = ArrayUtils.copyBytes(this.signature);
    copy.oldSignature = ArrayUtils.copyBytes(this.oldSignature);
    copy.signatureCiphered = ArrayUtils.copyBytes(this.signatureCiphered);
    copy.signatureDecrypted = ArrayUtils.copyBytes(this.signatureDecrypted);
    copy.ocspResponseFirstSigner = ArrayUtils.copyBytes(this.ocspResponseFirstSigner);
    copy.timestamp = ArrayUtils.copyBytes(this.timestamp);
    copy.evidenceRecords = ArrayUtils.copyArray(this.evidenceRecords);
    copy.evidenceRecordFileNames = ArrayUtils.copyArray(this.evidenceRecordFileNames);
    copy.signatureFormatType = this.signatureFormatType;
    copy.signatureID = this.signatureID;
    copy.xmlDSigReferenceUri = this.xmlDSigReferenceUri;
    copy.xmlDSigTransformType = this.xmlDSigTransformType;
    copy.xmlDSigNameSpaceName = this.xmlDSigNameSpaceName;
    copy.xmlDSigNodePath = this.xmlDSigNodePath;
    if (null != this.includeDocument) {
      copy.includeDocument = this.includeDocument.booleanValue();
    }
    if (null != this.includeSignatureIntoPDF) {
      copy.includeSignatureIntoPDF = this.includeSignatureIntoPDF.booleanValue();
    }
    if (null != this.includeSignersCertificate) {
      copy.includeSignersCertificate = this.includeSignersCertificate.booleanValue();
    }
    copy.hashAlgorithm = this.hashAlgorithm;
    copy.certificate = ArrayUtils.copyBytes(this.certificate);
    copy.signersProfessionInfo = this.signersProfessionInfo;
    copy.description = this.description;
    // Copied through serialization, so these types must be Serializable or the deep copy fails
    // with SecSignerException.
    copy.xmlDSigTransformFilter = (XPathTransformFilter[]) copyObject(this.xmlDSigTransformFilter);
    copy.pdfAnnotation = (PDFAnnotationDataItem) copyObject(this.pdfAnnotation);
    // The copy gets its own table, so later setOCSPResponse calls on either record do not affect
    // the other.
    copy.ocspResponses = (Hashtable) copyObject(this.ocspResponses);
    copy.pssPadding = this.pssPadding;

    return copy;
  }

  /**
   * This is a shallow copy: arrays, the table and the stream are shared with the source, so
   * changing one record changes the other.
   */
  public void copyValues(final SignatureRecord source) {

    this.signatureUrl = source.signatureUrl;
    this.signatureFileName = source.signatureFileName;
    this.documentUrl = source.documentUrl;
    this.documentFileName = source.documentFileName;
    this.documentFileNameExtension = source.documentFileNameExtension;
    this.document = source.document;
    this.documentStream = source.documentStream;
    this.numberOfSigners = source.numberOfSigners;
    this.verificationReports = source.verificationReports;
    this.overallVerificationReport = source.overallVerificationReport;
    this.documentType = source.documentType;
    this.charset = source.charset;
    this.oldSignature = source.oldSignature;
    this.signature = source.signature;
    this.signatureCiphered = source.signatureCiphered;
    this.signatureDecrypted = source.signatureDecrypted;
    this.documentCiphered = source.documentCiphered;
    this.ocspResponseFirstSigner = source.ocspResponseFirstSigner;
    this.ocspResponses = source.ocspResponses;
    this.timestamp = source.timestamp;
    this.evidenceRecords = source.evidenceRecords;
    this.evidenceRecordFileNames = source.evidenceRecordFileNames;
    this.signatureFormatType = source.signatureFormatType;
    this.signatureID = source.signatureID;
    this.xmlDSigNameSpaceName = source.xmlDSigNameSpaceName;
    this.xmlDSigNodePath = source.xmlDSigNodePath;
    this.xmlDSigReferenceUri = source.xmlDSigReferenceUri;
    this.xmlDSigTransformType = source.xmlDSigTransformType;
    this.xmlDSigTransformFilter = source.xmlDSigTransformFilter;
    this.includeDocument = source.includeDocument;
    this.includeSignatureIntoPDF = source.includeSignatureIntoPDF;
    this.includeSignersCertificate = source.includeSignersCertificate;
    this.hashAlgorithm = source.hashAlgorithm;
    this.certificate = source.certificate;
    this.pdfAnnotation = source.pdfAnnotation;
    this.signersProfessionInfo = source.signersProfessionInfo;
    this.description = source.description;
  }

  // copies an object by serializing and deserializing it
  private static Object copyObject(Object in) throws SecSignerException {
    // Any serialization or class-loading failure is logged and rethrown as SecSignerException. A
    // null input round-trips to null.
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ObjectOutputStream objOs = new ObjectOutputStream(baos);
      objOs.writeObject(in);
      // The stream must be closed or flushed before toByteArray, or buffered data would be
      // missing.
      objOs.close();

      ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
      ObjectInputStream objIs = new ObjectInputStream(bais);
      return objIs.readObject();
    } catch (Exception e) {
      Logger.logException(e);
      throw new SecSignerException("Could not create a copy of a parameter: " + e.getMessage());
    }
  }
}
