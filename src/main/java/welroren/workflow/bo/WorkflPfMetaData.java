/*
 * Holds one metadata value attached to a portfolio: org, portfolio, user and external user ids, a
 * creation time kept as a Long, a metadata type id with an optional WflMetaDataType object, an
 * input location type and the string value. The object names a two-part key of portfolio id and
 * name, reports itself as neither single-keyed nor persistent, and gives the BusinessObject base
 * its list of attribute names.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BusinessObject;

public class WorkflPfMetaData extends BusinessObject {
  private static final long serialVersionUID = 20231005001L;

  @Override
  public String[] defAttributes() {
    // Returns the shared static array itself, so a caller that writes into the result changes the
    // names every instance reports.
    return attributeNames;
  }

  @Override
  public String getIdName() {
    // Both key names sit in one comma-joined string, and isSingleKey returning false below matches
    // this two-part key.
    return "workflPortfolioId,name";
  }

  @Override
  public boolean isSingleKey() {
    return false;
  }

  @Override
  public boolean isPersistent() {
    return false;
  }

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }
  
  public Long getWorkflPortfolioId() {
    return workflPortfolioId;
  }

  public void setWorkflPortfolioId(Long workflPortfolioId) {
    this.workflPortfolioId = workflPortfolioId;
  }

  public void setUserIdId(Long userIdId) {
    this.userIdId = userIdId;
  }

  public void setExternalUserId(Long externalUserId) {
    this.externalUserId = externalUserId;
  }

  public Long getDateCreated() {
    return dateCreated;
  }

  public void setDateCreated(Long dateCreated) {
    this.dateCreated = dateCreated;
  }


  public void setWflMetaDataTypeId(Long wflMetaDataTypeId) {
    this.wflMetaDataTypeId = wflMetaDataTypeId;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  /**
   * wflMetaDataType has no entry in attributeNames, unlike wflMetaDataTypeId, and nothing here
   * keeps the two in step, so setting one leaves the other unchanged.
   */
  public WflMetaDataType getWflMetaDataType() {
    return wflMetaDataType;
  }

  public void setWflMetaDataType(WflMetaDataType wflMetaDataType) {
    this.wflMetaDataType = wflMetaDataType;
  }
  private Long orgId;
  
  private Long workflPortfolioId;
  private Long userIdId;
  private Long externalUserId;
  /**
   * dateCreated is a Long here, not a Date as in WorkflPortfolio, so callers must convert it
   * themselves.
   */
  private Long dateCreated;
  private Long wflMetaDataTypeId;
  private String value;


  
  private static final String[] attributeNames = new String[] {
      "orgId",    
    "workflPortfolioId",
    "userIdId",
    "externalUserId",
    "dateCreated",
    "wflMetaDataTypeId",
    "inputLocationType",
    "name",
    "value"};
  
  private WflMetaDataType wflMetaDataType;

  

  private Long inputLocationType;

  public Long getOrgId() {
    return orgId;
  }

  public Long getUserIdId() {
    return userIdId;
  }

  public Long getExternalUserId() {
    return externalUserId;
  }

  public Long getWflMetaDataTypeId() {
    return wflMetaDataTypeId;
  }

  public Long getInputLocationType() {
    return inputLocationType;
  }

  public void setInputLocationType(Long inputLocationType) {
    this.inputLocationType = inputLocationType;
  }
}
