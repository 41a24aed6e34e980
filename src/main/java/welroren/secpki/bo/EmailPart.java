/*
 * Holds one signable part of an email: the owning email's id, the bytes to be signed with their
 * file name, and the signature and timestamp bytes. The inherited persistence layer reads it
 * through the names in attributeNames. validate() requires an email id and a file name of at most
 * 1024 characters. The byte fields are not checked, so a part can exist before it has been signed.
 */
package welroren.secpki.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class EmailPart extends BusinessObject {

  private static final long serialVersionUID = 100004L;
  private Long emailId;
  private byte[] tobeSigned;
  private String tbsFileName;

  /**
   * Order and spelling of these names set the attributes the base class works with; the array is
   * shared by every instance and returned as is, so writing into it would change them for all
   * parts.
   */
  private final static String[] attributeNames = { "EmailId", "Tobesigned",
      "Tbsfilename", "Signature", "Timestamp" };

  @Override
  public String[] defAttributes() {
      return attributeNames;
  }
  
  @Override
  public void validate() throws LengthLimitException {
    
    if (this.getEmailId() == null) { throw new LengthLimitException(this, "EmailId", BoErrorType.REQUIRED);}

    
    String tbsFileName = this.getTbsFileName();
    if (tbsFileName == null) throw new LengthLimitException(this, "Tbsfilename", BoErrorType.REQUIRED);
    if (tbsFileName.length() > 1024) throw new LengthLimitException(this, "Tbsfilename", BoErrorType.TOO_LONG);
  }


  public Long getEmailId() {
    return emailId;
  }

  public void setEmailId(Long emailId) {
    this.emailId = emailId;
  }

  /**
   * Stores the caller's array itself, so later changes to that array show up in this part.
   */
  public void setTobeSigned(byte[] tobeSigned) {
    this.tobeSigned = tobeSigned;
  }

  public byte[] getTobeSigned() {
    return tobeSigned;
  }

  public String getTbsFileName() {
    return tbsFileName;
  }

  public void setTbsFileName(String tbsFileName) {
    this.tbsFileName = tbsFileName;
  }
  

  private byte[] signature;
  private byte[] timestamp;

  public byte[] getSignature() {
    return signature;
  }

  public void setSignature(byte[] signature) {
    this.signature = signature;
  }

  public byte[] getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(byte[] timestamp) {
    this.timestamp = timestamp;
  }
}
