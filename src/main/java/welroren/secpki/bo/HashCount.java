/*
 * Holds a counter per hash type, reset date and licence. It is flagged non-persistent and
 * identified by hash type plus reset date.
 */
package welroren.secpki.bo;

import java.util.Date;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class HashCount extends BusinessObject {

  private static final long serialVersionUID = 20191209001L;
  
  private Long sigDocHashTypeId;
  private Integer counter;
  private Date dateReset;
  private Long licenceId;

  /**
   * Order fixes the attribute layout; the id name below uses the first and third entries.
   */
  private final static String[] attributeNames = { "SigDocHashTypeId", "Counter", "DateReset", "LicenceId" };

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
    // Two attributes make the identity, so two rows with the same hash type but different reset
    // dates are distinct.
    return "SigDocHashTypeId,DateReset";
  }

  @Override
  public void validate() throws LengthLimitException {
    if (this.getSigDocHashTypeId() == null) { throw new LengthLimitException(this, "SigDocHashTypeId", BoErrorType.REQUIRED); }
    if (this.getCounter() == null) { throw new LengthLimitException(this, "Counter", BoErrorType.REQUIRED); }
    if (this.getDateReset() == null) { throw new LengthLimitException(this, "DateReset", BoErrorType.REQUIRED); }
    if (this.getLicenceId() == null) { throw new LengthLimitException(this, "LicenceId", BoErrorType.REQUIRED); }
  }

  public Long getSigDocHashTypeId() {
    return sigDocHashTypeId;
  }

  public Integer getCounter() {
    return counter;
  }

  public Date getDateReset() {
    return dateReset;
  }

  public Long getLicenceId() {
    return licenceId;
  }


  public void setSigDocHashTypeId(Long sigDocHashTypeId) {
    this.sigDocHashTypeId = sigDocHashTypeId;
  }

  public void setCounter(Integer counter) {
    this.counter = counter;
  }

  public void setDateReset(Date dateReset) {
    this.dateReset = dateReset;
  }

  public void setLicenceId(Long licenceId) {
    this.licenceId = licenceId;
  }
}
