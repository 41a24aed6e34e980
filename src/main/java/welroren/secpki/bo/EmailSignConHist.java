/*
 * History record of a sign condition. The former id and the org id are each held in a field of
 * this class. The attribute list includes fields kept by the parent.
 */
package welroren.secpki.bo;


public class EmailSignConHist extends EmailConditionHistory {

  private static final long serialVersionUID = 100005L;

  private Long emailSignConId;
  private Long superConditionId2;
  
  private static String[] attributeNames = { "EmailSignConId", "Description", "UserId", "UserGroupId", "Path", "SuperConditionId", "SignatureMode", "SenderUserId", "DateChanged", "DateCreated", "orgId", "createdBy" };
  
  @Override
  public Long getFormerId() {
    return emailSignConId;
  }

  @Override
  public void setFormerId(Long objectId) {
    this.emailSignConId = objectId;
  }

  @Override
  public Long getOrgId() {
    return superConditionId2;
  }

  @Override
  public void setOrgId(Long orgId) {
    superConditionId2 = orgId;
  }

  @Override
  public String[] defAttributes() {
    return attributeNames;
  }
  
  

  public Long getEmailSignConId() {
    return emailSignConId;
  }

  public void setEmailSignConId(Long emailSignConId) {
    this.emailSignConId = emailSignConId;
  }
}
