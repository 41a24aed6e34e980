/*
 * Mutable holder for one certificate's revocation data: the update window, the revocation time,
 * the invalidity date, the reason and raw extension bytes. Setters store the given reference and
 * getters return it as is, and null is allowed for every field.
 */
package welroren.secsignersigg;

import java.util.Date;

/**
   Representation of a certificate's revocation status.
*/
public class CertStatusInfo
{
  
  private Date thisUpdate;
  private Date nextUpdate;
  private Date revocationTime;
  private Date invalidityDate;
  /**
   * Boxed, so it stays null until a reason is set.
   */
  private Long revocationReason;
  /**
   * The array reference is stored and returned unchanged, so a caller's later changes to it show
   * through.
   */
  private byte[] extension;


  public Date getThisUpdate()
  {
    return thisUpdate;
  }

  public void setThisUpdate(Date thisUpdate)
  {
    this.thisUpdate = thisUpdate;
  }

  public Date getNextUpdate()
  {
    return nextUpdate;
  }

  public void setNextUpdate(Date nextUpdate)
  {
    this.nextUpdate = nextUpdate;
  }

  public Date getRevocationTime()
  {
    return revocationTime;
  }

  public void setRevocationTime(Date revocationTime)
  {
    this.revocationTime = revocationTime;
  }

  public Date getInvalidityDate()
  {
    return invalidityDate;
  }

  public void setInvalidityDate(Date invalidityDate)
  {
    this.invalidityDate = invalidityDate;
  }

  public Long getRevocationReason()
  {
    return revocationReason;
  }

  public void setRevocationReason(Long revocationReason)
  {
    this.revocationReason = revocationReason;
  }

  public byte[] getExtension()
  {
    return extension;
  }

  public void setExtension(byte[] extension)
  {
    this.extension = extension;
  }
  
}
