/*
 * Response holding encoded certificates as byte arrays alongside an array of boxed serial numbers.
 * Both arrays are stored and returned by reference, and the code does not tie their lengths
 * together.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class CertificateListResponse extends SecPKIResponse {
  private static final long serialVersionUID = 100011l;

  private byte[][] encodedCerts;
  private Long[] serialNumbers;
  
  public CertificateListResponse() {
  }
  
  public CertificateListResponse(int errCode, String errText) {
    super(errCode, errText);
  }
  
  public void setEncodedCerts(byte[][] encodedCerts) {
    this.encodedCerts = encodedCerts;
  }
  public byte[][] getEncodedCerts() {
    return encodedCerts;
  }
  public void setSerialNumbers(Long[] serialNumbers) {
    this.serialNumbers = serialNumbers;
  }
  public Long[] getSerialNumbers() {
    return serialNumbers;
  }  
}
