package welroren.secsigner.soap;

import welroren.secsignersigg.SignatureRecord;

/**
 * Result of verification.
 */
public class VerifyResult extends SecSignerSoapResult {

  /** Result code of the verification. */
  private int resultCode;

  /**
   * Creates a verification result.
   * @param resultCode The result code of the verification.
   * @param couples The signature records of this result.
   */
  public VerifyResult(int resultCode, SignatureRecord[] couples) {
    // The records are kept by the base class; this class adds only the result code.
    super(couples);
    this.resultCode = resultCode;
  } //ctor


  /**
   * Gets the result code of the verification.
   * @return the result code.
   */
  public int getResultCode() {return resultCode;}
} //VerifyResult
