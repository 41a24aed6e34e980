/*
 * Links one recipient address to an email. The key is made of both attributes, which lets one
 * email carry many recipients, and validate() requires both values, with the address at most 1024
 * characters.
 */
package welroren.secpki.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class EmailRecipient extends BusinessObject {
  
  private static final long serialVersionUID = 100006L;
  
  private Long emailId;
  private String recipient;

  private final static String[] attributeNames = { "EmailId", "Recipient" };

  @Override
  public String getIdName() {
      return "EmailId,Recipient";
  }

  @Override
  public String[] defAttributes() {
      return attributeNames;
  }
  
  @Override
  public boolean isSingleKey() {
    return false;
  }
  
  @Override
  public void validate() throws LengthLimitException {
    if (this.getEmailId() == null) { throw new LengthLimitException(this, "EmailId", BoErrorType.REQUIRED);}
    String recipient = this.getRecipient();
    if (recipient == null) { throw new LengthLimitException(this, "Recipient", BoErrorType.REQUIRED);}
    if (recipient.length() > 1024) { throw new LengthLimitException(this, "Recipient", BoErrorType.TOO_LONG);}
  }

  public Long getEmailId() {
    return emailId;
  }

  public void setEmailId(Long emailId) {
    this.emailId = emailId;
  }

  public String getRecipient() {
    return recipient;
  }

  public void setRecipient(String recipient) {
    this.recipient = recipient;
  }

  
}
