/*
 * Pairs a sender address with a sign user id under a two-part key. It reports itself as
 * non-persistent and defines no validation of its own.
 */
package welroren.secpki.bo;

import welroren.secsignersigg.BusinessObject;

public class EmailSignUserId extends BusinessObject {
  
  private static final long serialVersionUID = 100006L;
  
  private Long signUserIdId;
  private String fromAddress;

  private final static String[] attributeNames = { "fromAddress", "signUserIdId" };

  @Override
  public boolean isPersistent() {
    return false;
  }

  @Override
  public String[] defAttributes() {
      return attributeNames;
  }
  
  @Override
  public String getIdName() {
    return "fromAddress,signUserIdId";
  }

  @Override
  public boolean isSingleKey() {
    return false;
  }
  
  public void setSignUserIdId(Long signUserIdId) {
    this.signUserIdId = signUserIdId;
  }

  public Long getSignUserIdId() {
    return signUserIdId;
  }

  public void setFromAddress(String fromAddress) {
    this.fromAddress = fromAddress;
  }

  public String getFromAddress() {
    return fromAddress;
  }
}
