/*
 * Reads a QC type statement, a SEQUENCE of OIDs, into three flags for electronic signatures,
 * electronic seals and website authentication, and prints them as one sentence. Each element must
 * be an ObjectIdentifier. OIDs matching none of the three are skipped, and a duplicate just sets
 * the same flag again.
 */
package welroren.secsignersigg;

//certificate extension
/** QcType statement.
 * 
 */
public class QcTypeStatement extends CertificateExtension
{
  private boolean electronicSignatures;
  private boolean electronicSeals;
  private boolean websiteAuthentication;
  
  
  public QcTypeStatement(ObjectIdentifier oid, boolean critical, Asn1Object value)
  {
    this.oid = oid;
    this.critical = critical;
    this.value = value;
    Sequence s = (Sequence)value;
    for (int i = 0; i < s.size(); ++i)
    {
      ObjectIdentifier type = (ObjectIdentifier)s.getElement(i);
      // Only flags set here appear in the output; with none set, the text reads "Certificate for
      // as defined in Regulation (EU) No 910/2014".
      if (type.matchesDer(ObjectIdentifier.OID_0_4_0_1862_1_6_1))
      {
        electronicSignatures = true;
      }
      else if (type.matchesDer(ObjectIdentifier.OID_0_4_0_1862_1_6_2))
      {
        electronicSeals = true;
      }
      else if (type.matchesDer(ObjectIdentifier.OID_0_4_0_1862_1_6_3))
      {
        websiteAuthentication = true;
      }
    } // for i
  } // constructor


  /** indicates whether the certificate is for electronic seals.
   * 
   */
  public boolean isElectronicSeals()
  {
    return electronicSeals;
  } // isElectronicSeals


  /** output extension to string.
   * 
   * @param indent string to prepend to each line
   */
  @Override
  public String toIndentedString(String indent, boolean doIndent)
  {
    StringBuilder sb = new StringBuilder();
    if (doIndent)
    {
      sb.append(indent);
    }
    // Each type name carries its own trailing space, so signatures plus seals give "Certificate
    // for electronic signatures electronic seals as defined ...".
    sb.append("Certificate for ");
    if (electronicSignatures)
    {
      sb.append("electronic signatures ");
    }
    if (electronicSeals)
    {
      sb.append("electronic seals ");
    }
    if (websiteAuthentication)
    {
      sb.append("website authentication ");
    }
    sb.append("as defined in Regulation (EU) No 910/2014");
    return sb.toString();
  } // toIndentedString
  
}
