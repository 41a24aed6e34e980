/*
 * Request changing a user's status. It carries a primitive user id and int status, optional start
 * and end times as boxed Longs, and a reason string. It is identified by the fixed name from
 * getRequestName, and errors are wrapped in an ArchiveSignatureResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class UpdateUserStatusRequest extends SecPKIRequest {
  private static final long serialVersionUID = 20190520001l;
  
  private long userId;
  /**
   * An int status defaults to 0 when setStatus is not called.
   */
  private int status;
  /**
   * Boxed, so each time stays null when not given; nothing checks that startTime precedes endTime.
   */
  private Long startTime;
  private Long endTime;
  /**
   * Null until setReason is called.
   */
  private String reason;
 
  public void setUserId(long userId) {
    this.userId = userId;
  }
  public long getUserId() {
    return this.userId;
  }
  public void setStatus(int status) {
    this.status = status;
  }
  public int getStatus() {
    return this.status;
  }
  public void setStartTime(Long startTime) {
    this.startTime = startTime;
  }
  public Long getStartTime() {
    return this.startTime;
  }
  public Long getEndTime() {
    return this.endTime;
  }
  public void setEndTime(Long endTime) {
    this.endTime = endTime;
  }
  public void setReason(String reason) {
    this.reason = reason;
  }
  public String getReason() {
    return this.reason;
  }
  public String getRequestName() {
    return "welroren.secappserver.pki.PKIUserSecAppServer.reqUpdateUserStatus";
  }
  public SecPKIResponse getErrorResponse(int errCode, String errText) {
    return new ArchiveSignatureResponse(errCode, errText);
  }
}
