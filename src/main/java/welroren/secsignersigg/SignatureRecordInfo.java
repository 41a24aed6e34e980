/*
 * Describes one signature for display and ordering. toString shows the signer's common name, or
 * the issuer and serial number when there is no name, followed by the signing time if one is
 * known. compareTo orders records by signing time, puts records without a time first and orders
 * those by their toString text.
 */
package welroren.secsignersigg;

import java.text.DateFormat;
import java.util.Date;

public class SignatureRecordInfo implements Comparable <SignatureRecordInfo>
{
  private DistinguishedName certificate;
  private IssuerSerial ciSiCertificate;
  private Date signingTime;
  /**
   * Stored and returned only; compareTo does not use it.
   */
  private int sortIndex;
  private boolean showLabel;

  public SignatureRecordInfo(DistinguishedName certificate, IssuerSerial ciCertificateInfo, Date signingTime, int sortIndex, boolean print)
  {
    this.certificate = certificate;
    this.signingTime = signingTime;
    this.sortIndex = sortIndex;
    this.ciSiCertificate = ciCertificateInfo;
    this.showLabel = print;
  }

  /**
   * gets the sort index from constructor.
   * @return the sort index.
   */
  public int getSortIndex()
  {
    return this.sortIndex;
  }

  /**
   * gets string representation of this.
   * @return a string that contains a description.
   */
  public @Override String toString()
  {
    // The localized label prefix appears only when showLabel was set in the constructor.
    String prefix = this.showLabel ?  CertificateMessages.getMessage(91000035) + ": " : "";
    if (this.certificate == null)
    {
      try
      {
        // Without a distinguished name, the text falls back to issuer and serial number; any
        // failure logs and shows "unknown" instead.
        prefix = prefix + this.ciSiCertificate.getIssuer().toDisplayString() + ", SN=" + this.ciSiCertificate.getSerialNumber();
      }
      catch(Exception e)
      {
        Logger.logInfo("signIssSN_SLR");
        Logger.logException(e);
        prefix = prefix + "unknown";
      }
    }
    else
    {
      prefix = prefix + this.certificate.getCommonName();
    }

    if (this.signingTime != null)
    {
       // Uses a SHORT date and a LONG time in the default locale.
       DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);
       String dateStr = df.format(this.signingTime);
       prefix = prefix + ", " + dateStr;
    }
    return prefix;
  }

  public @Override int compareTo (SignatureRecordInfo info)
  {
    if (null == info)
    {
      // A null argument compares as equal.
      return 0;
    }

    if (null == this.signingTime)
    {
      // Two records without a time compare by their text, for example "A, ..." before "B, ...". A
      // record without a time comes before a record with one.
      return (null == info.signingTime) ? this.toString ().compareTo (info.toString ()) : -1;
    }

    if (null == info.signingTime)
    {
      return 1;
    }

    return this.signingTime.compareTo (info.signingTime);
  }
}
