package welroren.secsigner.soap;

import welroren.secsignersigg.SignatureRecord;

/**
 * Base class for SOAP results that carry signature records; the array is stored as given and is
 * not copied.
 */
public abstract class SecSignerSoapResult {

  /** The signature records of this SOAP result. */
  private SignatureRecord[] signatureRecord;

  /**
   * Creates a SOAP result block.
   * @param couples The signature records of this result.
   */
  protected SecSignerSoapResult(SignatureRecord[] couples) {
    this.signatureRecord = couples;
  } //ctor

  /**
   * Gets the signature records of this SOAP result.
   * @return the signature records.
   */
  public SignatureRecord[] getSignatureRecord() {return signatureRecord;}
} //SecSignerSoapResult
