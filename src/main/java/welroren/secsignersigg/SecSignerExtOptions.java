package welroren.secsignersigg;

/**
 * Extended options for SecSigner object.
 */
public class SecSignerExtOptions {

  /**
   * All getters read this object directly; a null options object passed to the constructor makes
   * every getter throw NullPointerException.
   */
  private ConfigOptions options;

  /**
   * Keeps a reference, so changes to the options later show in this view.
   */
  public SecSignerExtOptions(ConfigOptions options) {
    this.options = options;
  }

  public boolean isAutoClosed() {
    return options.isAutoClosed();
  }

  public String getFilenamePresetSignedData() {
    return options.getFilenamePresetSignedData();
  }

  public String getSignatureFileNameExtensionPresetPdf() {
    return options.getSignatureFileNameExtensionPresetPdf();
  }

  public String getSignatureFileNameExtensionPresetPkcs7() {
    return options.getSignatureFileNameExtensionPresetPkcs7();
  }

  public String getSignatureFileNameExtensionPresetEmbeddedPkcs7() {
    return options.getSignatureFileNameExtensionPresetEmbeddedPkcs7();
  }

  public String getSignatureFileNameExtensionPresetXml() {
    return options.getSignatureFileNameExtensionPresetXml();
  }

  public String getEncryptedFileNameExtensionPreset() {
    return options.getEncryptedFileNameExtensionPreset();
  }

  public String getDesiredHashAlg() {
    return options.getDesiredHashAlg();
  }

  public boolean isPlainDataPosted() {
    return options.isPlainDataPosted();
  }

  public boolean isSuffixReplacedInSignature() {
    return options.isSuffixReplacedInSignature();
  }

  public boolean isSignatureReplacementAllowed() {
    return options.isSignatureReplacementAllowed();
  }

  public boolean isSignatureReplacementAutomatic() {
    return options.isSignatureReplacementAutomatic();
  }

  public boolean isResignFilesInDirectory() {
    return options.isResignFilesInDirectory();
  }

  public boolean getSaveExtractedOrDecryptedDocument() {
    return options.getSaveExtractedOrDecryptedDocument();
  }

  public boolean allowEmptyDocuments() {
    return options.allowEmptyDocuments();
  }

  public boolean isOcspMandatory() {
    return options.isOcspMandatory();
  }

  public boolean isEmbeddedSignatureExtension(String ext) {
    return options.isEmbeddedSignatureExtension(ext);
  }

  public boolean isMailSignatures() {
    return options.isMailSignatures();
  }

  public String getSignatureMailRecipient() {
    return options.getSignatureMailRecipient();
  }

  public String getSignatureMailSubject() {
    return options.getSignatureMailSubject();
  }

  public String getSignatureMailBody() {
    return options.getSignatureMailBody();
  }

  public String getSignatureMailRunDLL() {
    return options.getSignatureMailRunDLL();
  }

  public boolean isRemoveDocumentAfterPDFSignature() {
    return options.isRemoveDocumentAfterPDFSignature();
  }
}
