/*
 * Records the check result for one content item of an import medium: its number, the verify date,
 * item counts and an OK flag. It can also hold DER hash-tree bytes. validate() needs the medium
 * id, the content number, the verify date and the OK flag.
 */
package welroren.secpki.bo;

import java.util.Date;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class ImportCont extends BusinessObject {
  
  private static final long serialVersionUID = 100006L;
  
  private Long importMediumId;
  private Long contentNumber;
  private Date verifyDate;
  /**
   * Item counts are optional Integers; a count that was never set stays null, not 0.
   */
  private Integer itemCnt;
  private Integer itemSignOkCnt;
  private Boolean contentOk;

  /**
   * The order here gives the attribute layout, and the hash-tree attribute is last.
   */
  private final static String[] attributeNames = { "ImportmediumId", "ContentNumber", "VerifyDate", "ItemCnt", "ItemSignOKCnt", "ContentOK", "DerHashTree" };

  @Override
  public String[] defAttributes() {
      return attributeNames;
  }
  
  @Override
  public void validate() throws LengthLimitException {
    if (this.getImportMediumId() == null) { throw new LengthLimitException(this, "ImportmediumId", BoErrorType.REQUIRED);}
    if (this.getContentNumber() == null) { throw new LengthLimitException(this, "ContentNumber", BoErrorType.REQUIRED);}
    if (this.getVerifyDate() == null) { throw new LengthLimitException(this, "VerifyDate", BoErrorType.REQUIRED);}
    if (this.getContentOk() == null) { throw new LengthLimitException(this, "ContentOK", BoErrorType.REQUIRED);}
  }

  public Long getImportMediumId() {
    return importMediumId;
  }

  public Long getContentNumber() {
    return contentNumber;
  }

  public Date getVerifyDate() {
    return verifyDate;
  }

  public Integer getItemCnt() {
    return itemCnt;
  }

  public Integer getItemSignOkCnt() {
    return itemSignOkCnt;
  }

  public Boolean getContentOk() {
    return contentOk;
  }

  public void setImportMediumId(Long importMediumId) {
    this.importMediumId = importMediumId;
  }

  public void setContentNumber(Long contentNumber) {
    this.contentNumber = contentNumber;
  }

  public void setVerifyDate(Date verifyDate) {
    this.verifyDate = verifyDate;
  }

  public void setItemCnt(Integer itemCnt) {
    this.itemCnt = itemCnt;
  }

  public void setItemSignOkCnt(Integer itemSignOkCnt) {
    this.itemSignOkCnt = itemSignOkCnt;
  }

  public void setContentOk(Boolean contentOk) {
    this.contentOk = contentOk;
  }

  /**
   * DER-encoded hash-tree bytes, held by reference and never validated.
   */
  private byte[] derHashTree;

  public byte[] getDerHashTree() {
    return derHashTree;
  }

  public void setDerHashTree(byte[] derHashTree) {
    this.derHashTree = derHashTree;
  }
}
