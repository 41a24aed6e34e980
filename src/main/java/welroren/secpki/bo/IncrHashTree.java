/*
 * Holds the state of an incremental hash-tree check: OK and wrong counts for over-hashes and root
 * over-hashes, error flags for the current org and for all orgs, and the ids of the last over-hash
 * and root over-hash reached. An org id can also be kept for an interrupted run. The boolean
 * constructor zeroes every counter and clears the flags, which running totals need; the no-arg
 * constructor leaves all of them null. The object is persistent and has a multi-part key.
 */
package welroren.secpki.bo;

import welroren.secsignersigg.BusinessObject;

public class IncrHashTree extends BusinessObject {
  
  private static final long serialVersionUID = 20240531001L;
  
  /**
   * Public shared constant; no member of this class reads it.
   */
  public final static Long defaultLimit = 1000l; 
  private final static String[] attributeNames = { "incrHashTreeId", "dateCreated", "overHashOkCount", "overHashWrongCount", 
                                                   "rootOverHashOkCnt", "rootOverHashWrgCnt", "errorFoundInCurOrg", "errorFoundAnywhere",
                                                   "sigDocOverHashId", "rootOverHashId", "interruptedOrgID" };

  private Integer overHashOkCount;
  private Integer overHashWrongCount;
  private Integer rootOverHashOkCnt;
  private Integer rootOverHashWrgCnt;
  private Boolean errorFoundInCurOrg;
  private Boolean errorFoundAnywhere;
  private Long incrHashTreeId;
  private Long dateCreated;
  private Long sigDocOverHashId;
  private Long rootOverHashId;

  /**
   * Leaves every field null; adding to a counter straight away would fail when a null Integer is
   * unboxed.
   */
  public IncrHashTree(){
    
  }
  
  /**
   * Whatever the argument, this sets the four counters to 0 and both flags to FALSE, so
   * setOverHashOkCount(getOverHashOkCount() + 1) gives 1. The ids, dateCreated and
   * interruptedOrgID stay null.
   */
  public IncrHashTree(boolean initialized){
    overHashOkCount = 0;
    overHashWrongCount = 0;
    rootOverHashOkCnt = 0;
    rootOverHashWrgCnt = 0;
    errorFoundInCurOrg = Boolean.FALSE;
    errorFoundAnywhere = Boolean.FALSE;
  }
  
  
  @Override
  public boolean isSingleKey() {
    return false;
  }
  
  /**
   * Returns true, unlike the non-persistent objects in this package.
   */
  @Override
  public boolean isPersistent() {
    return true;
  }
  
  public Long getIncrHashTreeId() {
    return incrHashTreeId;
  }

  public Long getDateCreated() {
    return dateCreated;
  }

  public void setSigDocOverHashId(Long sigDocOverHashId) {
    this.sigDocOverHashId = sigDocOverHashId;
  }

  /**
   * @return the id of the over-hash the last check ended with
   */
  public Long getLastOverHashId() {
    // Reads the same field as getSigDocOverHashId(), the one setSigDocOverHashId() writes.
    return sigDocOverHashId;
  }

  /**
   * @return the id of the root over-hash the last check ended with
   */
  public Long getLastRootHashId() {
    // Reads the same field as getRootOverHashId().
    return rootOverHashId;
  }
  
  @Override
  public String[] defAttributes() {
    return attributeNames;
  }
  


  /**
   * Org id kept for an interrupted run; the attribute spelling is "interruptedOrgID".
   */
  private Long interruptedOrgID;

  public void setIncrHashTreeId(Long incrHashTreeId) {
    this.incrHashTreeId = incrHashTreeId;
  }

  public void setDateCreated(Long dateCreated) {
    this.dateCreated = dateCreated;
  }

  public Integer getOverHashOkCount() {
    return overHashOkCount;
  }

  public void setOverHashOkCount(Integer overHashOkCount) {
    this.overHashOkCount = overHashOkCount;
  }

  public Integer getOverHashWrongCount() {
    return overHashWrongCount;
  }

  public void setOverHashWrongCount(Integer overHashWrongCount) {
    this.overHashWrongCount = overHashWrongCount;
  }

  public Integer getRootOverHashOkCnt() {
    return rootOverHashOkCnt;
  }

  public void setRootOverHashOkCnt(Integer rootOverHashOkCnt) {
    this.rootOverHashOkCnt = rootOverHashOkCnt;
  }

  public Integer getRootOverHashWrgCnt() {
    return rootOverHashWrgCnt;
  }

  public void setRootOverHashWrgCnt(Integer rootOverHashWrgCnt) {
    this.rootOverHashWrgCnt = rootOverHashWrgCnt;
  }

  public Boolean getErrorFoundInCurOrg() {
    return errorFoundInCurOrg;
  }

  public void setErrorFoundInCurOrg(Boolean errorFoundInCurOrg) {
    this.errorFoundInCurOrg = errorFoundInCurOrg;
  }

  public Boolean getErrorFoundAnywhere() {
    return errorFoundAnywhere;
  }

  public void setErrorFoundAnywhere(Boolean errorFoundAnywhere) {
    this.errorFoundAnywhere = errorFoundAnywhere;
  }

  public Long getSigDocOverHashId() {
    return sigDocOverHashId;
  }

  public Long getRootOverHashId() {
    return rootOverHashId;
  }

  public void setRootOverHashId(Long rootOverHashId) {
    this.rootOverHashId = rootOverHashId;
  }

  public Long getInterruptedOrgID() {
    return interruptedOrgID;
  }

  public void setInterruptedOrgID(Long interruptedOrgID) {
    this.interruptedOrgID = interruptedOrgID;
  }
}
