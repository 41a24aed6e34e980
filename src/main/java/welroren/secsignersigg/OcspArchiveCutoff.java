/*
 * Holds the OCSP archive cutoff time both as a Date and as its AsnTime encoding. The Date
 * constructor builds the value under a fixed OID as non-critical; the parsing constructor accepts
 * only an AsnTime value and reads the Date from it.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Date;

public class OcspArchiveCutoff extends CertificateExtension
{
  private Date archiveCutoff;


  public OcspArchiveCutoff(Date archiveCutoff)
  {
    this.archiveCutoff = archiveCutoff;
    this.oid = ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_48_1_6);
    this.critical = false;
    this.value = new AsnTime(archiveCutoff, true);
  }


  public OcspArchiveCutoff(ObjectIdentifier oid, boolean critical, Asn1Object value)
    throws java.text.ParseException
  {
    this.oid = oid;
    this.critical = critical;
    this.value = value;
    
    if (!(value instanceof AsnTime))
    {
      throw new ParseException("OCSP archiveCutoff must be Time, not " + value, 0);
    }
    
    archiveCutoff = ((AsnTime)value).getDate();
  } // constructor


  public Date getArchiveCutoff()
  {
    return archiveCutoff;
  }


  /** output extension to string.
   * 
   * @param indent string to prepend to each line
   */
  @Override
  public String toIndentedString(String indent, boolean withIndent)
  {
    StringBuilder sb = new StringBuilder();
    if (withIndent)
    {
      sb.append(indent);
    }
    // The Date's default toString is printed with no label or braces.
    sb.append(archiveCutoff);
    return sb.toString();
  } // toIndentedString
  
}
