/*
 * Gives callers a read-only view of configuration settings: each getter passes straight to one
 * ConfigOptions method and returns its result unchanged, with nothing cached, so values follow any
 * later change to the wrapped object. Several public names differ from the method they call, e.g.
 * isMailSignatures reads isExeMailSignaturesSend and allowEmptyDocuments reads
 * isAllowEmptyDocuments.
 */
package welroren.secsignersigg;

/**
 * Extended options for SecSigner object.
 */
public class SecSignerExtOptions {

  /**
   * Kept by reference and never reassigned, so this view and the code that built the ConfigOptions
   * share one object.
   */
  private ConfigOptions options;

  /**
   * There is no null check here: a null options is stored as is, and the first getter call then
   * throws NullPointerException.
   */
  public SecSignerExtOptions(ConfigOptions options) {
    this.options = options;
  }

  public boolean isAutoClosed() {
    return options.isAutoClose();
  }

  public String getFilenamePresetSignedData() {
    return options.getSignedDataFileName();
  }

  public String getSignatureFileNameExtensionPresetPdf() {
    return options.getPdfSignatureExtension();
  }

  public String getSignatureFileNameExtensionPresetPkcs7() {
    return options.getPkcs7SignatureExtension();
  }

  public String getSignatureFileNameExtensionPresetEmbeddedPkcs7() {
    return options.getEmbeddedPkcs7SignatureExtension();
  }

  public String getSignatureFileNameExtensionPresetXml() {
    return options.getXmlSignatureExtension();
  }

  public String getEncryptedFileNameExtensionPreset() {
    return options.getEncryptedDocumentExtension();
  }

  public String getDesiredHashAlg() {
    return options.getHashAlgorithm();
  }

  public boolean isPlainDataPosted() {
    return options.isPostPlainDataInVerify();
  }

  public boolean isSuffixReplacedInSignature() {
    return options.isReplaceSuffixInSignature();
  }

  public boolean isSignatureReplacementAllowed() {
    return options.isAllowSignatureReplacement();
  }

  public boolean isSignatureReplacementAutomatic() {
    return options.isAutoSignatureReplacement();
  }

  public boolean isResignFilesInDirectory() {
    return options.isResignFilesInDirectory();
  }

  public boolean getSaveExtractedOrDecryptedDocument() {
    return options.isSaveExtractedOrDecryptedDocument();
  }

  public boolean allowEmptyDocuments() {
    return options.isAllowEmptyDocuments();
  }

  public boolean isOcspMandatory() {
    return options.isOcspMandatory();
  }

  /**
   * This is the only query that takes an argument; whether ext counts as allowed is decided wholly
   * by ConfigOptions.
   */
  public boolean isEmbeddedSignatureExtension(String ext) {
    return options.isEmbeddedSignatureExtensionAllowed(ext);
  }

  public boolean isMailSignatures() {
    return options.isExeMailSignaturesSend();
  }

  public String getSignatureMailRecipient() {
    return options.getExeMailSignaturesTo();
  }

  public String getSignatureMailSubject() {
    return options.getExeMailSignaturesSubject();
  }

  public String getSignatureMailBody() {
    return options.getExeMailSignaturesBody();
  }

  public String getSignatureMailRunDLL() {
    return options.getExeMailSignaturesRunDll();
  }

  public boolean isRemoveDocumentAfterPDFSignature() {
    return options.isRemoveDocumentAfterPdfSignature();
  }
}
