/*
 * Records a timestamp issued for an authenticated user: the user id, the generation time and the
 * encoded timestamp bytes. Validation requires only the user id.
 */
package welroren.secpki.bo;

import java.util.Date;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class IssuedTimestamp extends BusinessObject {

  private static final long serialVersionUID = 20211116001L;

  private final static String[] attributeNames = { "AuthUserIdId", "GenTime", "Timestamp" };

  private Long authUserIdId;
  private Date genTime;
  private byte[] timestamp;

  @Override
  public String[] defAttributes() {
    return attributeNames;
  }

  @Override
  public void validate() throws LengthLimitException {
    if (this.getAuthUserIdId() == null) { throw new LengthLimitException(this, "AuthUserIdId", BoErrorType.REQUIRED);}
  }

  public Long getAuthUserIdId() {
    return authUserIdId;
  }

  public void setAuthUserIdId(Long authUserIdId) {
    this.authUserIdId = authUserIdId;
  }

  /**
   * The Date is kept by reference, so later changes to the caller's object show up here.
   */
  public void setGenTime(Date genTime) {
    this.genTime = genTime;
  }

  public void setTimestamp(byte[] timestamp) {
    this.timestamp = timestamp;
  }


  public Date getGenTime() {
    return genTime;
  }

  public byte[] getTimestamp() {
    return timestamp;
  }
}
