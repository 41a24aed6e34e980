/*
 * Wraps one certification entry of FIDO metadata JSON and reads each field on demand through the
 * inherited string lookup. It orders entries by effective date, so the earliest sorts first and
 * undated ones sort last. isFidoCertified decides certification by exact membership of the status
 * in a fixed list.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class Certification extends FidoMetadataHelper implements Comparable<Certification>
{
  /**
   * These are exact, case-sensitive strings, so a status such as "fido_certified" does not count.
   */
  private static List<String> CERTIFIED_STATUSES = java.util.Arrays.asList(new String[] { "FIDO_CERTIFIED", "FIDO_CERTIFIED_L1", "FIDO_CERTIFIED_L1plus", "FIDO_CERTIFIED_L2", "FIDO_CERTIFIED_L2plus", "FIDO_CERTIFIED_L3", "FIDO_CERTIFIED_L3plus" });
  

  private JsonObject json;
  

  public Certification(JsonObject json)
  {
    this.json = json;
  }
  
  public String getStatus()
  {
    return getString("status", this.json);
  }
  
  public String getEffectiveDate()
  {
    return getString("effectiveDate", this.json);
  }
  
  public String getAuthenticatorVersion()
  {
    return getString("authenticatorVersion", this.json);
  }
  
  public String getCertificate()
  {
    return getString("certificate", this.json);
  }
  
  public String getUrl()
  {
    return getString("url", this.json);
  }
  
  public String getCertificationDescriptor()
  {
    return getString("certificationDescriptor", this.json);
  }
  
  public String getCertificateNumber()
  {
    return getString("certificateNumber", this.json);
  }
  
  public String getCertificationPolicyVersion()
  {
    return getString("certificationPolicyVersion", this.json);
  }
  
  public String getCertificationRequirementsVersion()
  {
    return getString("certificationRequirementsVersion", this.json);
  }
  
  @Override
  public int compareTo(Certification o)
  {
    // Identical strings, including two empty dates, compare as equal before any parsing is
    // attempted.
    if (getEffectiveDate().equals(o.getEffectiveDate())) {
      return 0;
    }
    // An empty date sorts after any dated entry, so undated certifications land at the end of a
    // sorted list.
    if (getEffectiveDate().isEmpty()) {
      return 1;
    }
    if (o.getEffectiveDate().isEmpty()) {
      return -1;
    }
    // A new formatter is built for each call because SimpleDateFormat is not thread-safe. Example:
    // "2020-01-05" against "2021-03-01" returns -1.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    try
    {
      Date d1 = sdf.parse(getEffectiveDate());
      Date d2 = sdf.parse(o.getEffectiveDate());
      if (d1.before(d2)) {
        return -1;
      }
      // This is reached whenever d1 is not before d2; equal strings already returned 0 above.
      return 1;
    }
    catch (ParseException e) {
      Logger.logException(e);
      // Any non-empty date that can't be parsed makes the comparison, and so any sort using it,
      // fail with this exception.
      throw new IllegalArgumentException("Can't parse effective date");
    }
  }
  
  public boolean isFidoCertified() {
    return CERTIFIED_STATUSES.contains(getStatus());
  }
}
