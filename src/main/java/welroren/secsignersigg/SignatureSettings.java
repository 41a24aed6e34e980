/*
 * Mutable holder for the settings of one signing run: data blocks, a PIN authentication result,
 * certificate chains and several flags. Setters store references as given and getters return them,
 * so arrays are shared with the caller, not copied. The only logic is in setTimestamp.
 */
package welroren.secsignersigg;

import welroren.pintan.bo.ResPINAuthentication;

public class SignatureSettings
{

  private byte[][] dataBlocks;
  private ResPINAuthentication pinAuthentication;
  /**
   * Package-private, so code in the same package can read or set it without going through the
   * accessors.
   */
  boolean verified;

  private Long timestamp;
  private boolean timestampSet;
  private CertificateBase[] chains;
  /**
   * The boxed fields stay null until set, unlike the primitive flags, which start false.
   */
  private Integer retryCount;
  private Boolean enabled;

  private boolean skipValidation;
  private boolean autoSign;
  private boolean showLogo;

  public void setDataBlocks(byte[][] dataBlocks)
  {
    this.dataBlocks = dataBlocks;
  }

  public byte[][] getDataBlocks()
  {
    return dataBlocks;
  }

  public void setPinAuthentication(ResPINAuthentication pinAuthentication)
  {
    this.pinAuthentication = pinAuthentication;
  }

  public ResPINAuthentication getPinAuthentication()
  {
    return pinAuthentication;
  }

  public void setVerified(boolean verified)
  {
    this.verified = verified;
  }

  public boolean isVerified()
  {
    return verified;
  }

  public Long getTimestamp()
  {
    return timestamp;
  }

  public void setTimestamp(Long timestamp)
  {
    this.timestamp = timestamp;
    // The flag records that setTimestamp was called at all, so callers can tell an explicitly set
    // null timestamp from one never set; nothing resets it to false.
    timestampSet = true;
  }

  public boolean isTimestampSet()
  {
    return timestampSet;
  }

  public void setChains(CertificateBase[] chains)
  {
    this.chains = chains;
  }

  public CertificateBase[] getChains()
  {
    return chains;
  }

  public Integer getRetryCount()
  {
    return retryCount;
  }

  public void setRetryCount(Integer retryCount)
  {
    this.retryCount = retryCount;
  }

  public void setEnabled(Boolean enabled)
  {
    this.enabled = enabled;
  }

  public Boolean getEnabled()
  {
    return enabled;
  }

  public void setSkipValidation(boolean skipValidation)
  {
    this.skipValidation = skipValidation;
  }

  public boolean isSkipValidation()
  {
    return skipValidation;
  }

  public void setAutoSign(boolean autoSign)
  {
    this.autoSign = autoSign;
  }

  public boolean isAutoSign()
  {
    return autoSign;
  }

  public void setShowLogo(boolean showLogo)
  {
    this.showLogo = showLogo;
  }

  public boolean isShowLogo()
  {
    return showLogo;
  }

}
