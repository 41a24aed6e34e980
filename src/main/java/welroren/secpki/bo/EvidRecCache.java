/*
 * Caches an evidence record keyed by its creation date. The date lives in the inherited id rather
 * than in a field of its own.
 */
package welroren.secpki.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class EvidRecCache extends BusinessObject {
  
  private static final long serialVersionUID = 100003L;
  
  private byte[] evidenceRecord;

  private final static String[] attributeNames = { "EvidenceRecord", "DateCreated" };

  @Override
  public String[] defAttributes() {
      return attributeNames;
  }

  @Override
  public void validate() throws LengthLimitException {
    if (this.getEvidenceRecord() == null) { throw new LengthLimitException(this, "EvidenceRecord", BoErrorType.REQUIRED);}
    if (this.getStartDate() == null) { throw new LengthLimitException(this, "DateCreated", BoErrorType.REQUIRED);}
  }

  /**
   * Returns the inherited id, so setDateCreated and setId write the same value.
   */
  public Long getDateCreated() {
    return getId();
  }

  public void setDateCreated(Long dateCreated) {
    this.setId(dateCreated);
  }

  public byte[] getEvidenceRecord() {
    return evidenceRecord;
  }

  public void setEvidenceRecord(byte[] evidenceRecord) {
    this.evidenceRecord = evidenceRecord;
  }

}
