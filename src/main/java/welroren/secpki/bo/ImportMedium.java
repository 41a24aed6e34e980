/*
 * Describes an import medium: the owning org, a name, verify start and end times, a content-check
 * flag, counts of processed, OK and not-OK Vorgang items, an export directory and hash-tree data.
 * validate() requires the org id and a name of up to 255 characters. The export directory is
 * optional but limited to 255 characters.
 */
package welroren.secpki.bo;

import java.util.Date;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class ImportMedium extends BusinessObject {
  
  private static final long serialVersionUID = 100009L;
  
  /**
   * Counters and dates are wrapper types, so each one stays null until set.
   */
  private Long orgId;
  private String impMediumName;
  private Date verifyStart;
  private Boolean contentCheck;
  private Integer vorgangCnt;
  private Integer vorgangOkCnt;
  private Integer vorgangNotOkCnt;
  private Date verifyEnd;

  private String exportDir;

  /**
   * Attribute order, including UserIdId, DerHashTree and HashesMoved, which are declared further
   * down.
   */
  private final static String[] attributeNames = { "OrgId", "ImpMediumName", "VerifyStart", "Contentcheck", "VorgangCnt", "VorgangOKCnt", "VorgangNotOKCnt", "VerifyEnd", "UserIdId", "ExportDir", "DerHashTree", "HashesMoved" };

  @Override
  public String[] defAttributes() {
      return attributeNames;
  }
  
  @Override
  public void validate() throws LengthLimitException {
    if (this.getOrgId() == null) { throw new LengthLimitException(this, "OrgId", BoErrorType.REQUIRED);}
    String impMediumName = this.getImpMediumName();
    if (impMediumName == null) { throw new LengthLimitException(this, "ImpMediumName", BoErrorType.REQUIRED);}
    if (impMediumName.length() > 255) { throw new LengthLimitException(this, "ImpMediumName", BoErrorType.TOO_LONG);}
    String exportDir = this.getExportDir();
    if ((exportDir != null) && (exportDir.length() > 255)) { throw new LengthLimitException(this, "ExportDir", BoErrorType.TOO_LONG);}
  }

  public Long getOrgId() {
    return orgId;
  }

  /**
   * Writes the org id, whatever the parameter is called.
   */
  public void setOrgId(Long userIdId) {
    this.orgId = userIdId;
  }

  public String getImpMediumName() {
    return impMediumName;
  }

  public Date getVerifyStart() {
    return verifyStart;
  }

  public Boolean getContentCheck() {
    return contentCheck;
  }

  public Integer getVorgangCnt() {
    return vorgangCnt;
  }

  public Integer getVorgangOkCnt() {
    return vorgangOkCnt;
  }

  public Integer getVorgangNotOkCnt() {
    return vorgangNotOkCnt;
  }

  public Date getVerifyEnd() {
    return verifyEnd;
  }

  public String getExportDir() {
    return exportDir;
  }

  public void setImpMediumName(String impMediumName) {
    this.impMediumName = impMediumName;
  }

  public void setVerifyStart(Date verifyStart) {
    this.verifyStart = verifyStart;
  }

  public void setContentCheck(Boolean contentCheck) {
    this.contentCheck = contentCheck;
  }

  public void setVorgangCnt(Integer vorgangCnt) {
    this.vorgangCnt = vorgangCnt;
  }

  public void setVorgangOkCnt(Integer vorgangOkCnt) {
    this.vorgangOkCnt = vorgangOkCnt;
  }

  public void setVorgangNotOkCnt(Integer vorgangNotOkCnt) {
    this.vorgangNotOkCnt = vorgangNotOkCnt;
  }

  public void setVerifyEnd(Date verifyEnd) {
    this.verifyEnd = verifyEnd;
  }

  public void setExportDir(String exportDir) {
    this.exportDir = exportDir;
  }

  /**
   * Optional user id, DER hash-tree bytes and a moved flag; validation does not check any of them.
   */
  private Long userIdId;
  private byte[] derHashTree;
  private Boolean hashesMoved;

  public Long getUserIdId() {
    return userIdId;
  }

  public void setUserIdId(Long userIdId) {
    this.userIdId = userIdId;
  }

  public byte[] getDerHashTree() {
    return derHashTree;
  }

  public void setDerHashTree(byte[] derHashTree) {
    this.derHashTree = derHashTree;
  }

  public Boolean getHashesMoved() {
    return hashesMoved;
  }

  public void setHashesMoved(Boolean hashesMoved) {
    this.hashesMoved = hashesMoved;
  }
}
