/*
 * Parses an admissions extension into an optional authority name and an array of Admission
 * entries, and renders them as indented text. The value arrives either wrapped in an OCTET STRING,
 * which DerParser decodes first, or as the SEQUENCE itself. Both paths leave the outer sequence in
 * one local before the shared parse, and toIndentedString reads only the fields the constructor
 * filled.
 */
package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.List;

/** Admissions certificate extension.
 * 
 */
public class Admissions extends CertificateExtension
{
  private GeneralName admissionAuthority;
  private Admission[] admissions;


  public Admissions(ObjectIdentifier oid, boolean critical, Asn1Object value)
    throws java.text.ParseException
  {
    this.oid = oid;
    this.critical = critical;
    this.value = value;

    Sequence a;
    if (value instanceof OctetString)
    {
      // octetString wrapper
      try
      {
        a = (Sequence)(DerParser.parseDer(((OctetString)value).getValue()));
      }
      catch (java.io.IOException ex)
      {
        // A decode failure is logged and rethrown as ParseException at offset 0, so callers see
        // one exception type for either encoding.
        Logger.logException(ex);
        throw new java.text.ParseException(ex.getMessage(), 0);
      }
    }
    else
    {
      // Correct encoding (unwrapped)
      a = (Sequence)value;
    }
    
    int index = 0;
    Asn1Object ao = a.getElement(index);
    // The authority is optional and recognised only by being tagged; when present it moves the
    // admissions list from element 0 to element 1.
    if (ao instanceof DERTaggedObject)
    {
      admissionAuthority = new GeneralName((DERTaggedObject)ao);
      ++index;
    }
    List<Admission> admsList = new ArrayList<>();
    Sequence seq = (Sequence)a.getElement(index);
    for (int i = 0; i < seq.size(); ++i)
    {
      admsList.add(new Admission((Sequence)seq.getElement(i)));
    }
    admissions = admsList.toArray(new Admission[0]);
  } // constructor

  
  /** get the admissions.
   * 
   */
  public Admission[] getAdmissions()
  {
    return admissions;
  } // getAdmissions
  


  /** output extension to string.
   * 
   * @param indent string to prepend to each line
   */
  @Override
  public String toIndentedString(String indent, boolean withIndent)
    throws java.text.ParseException
  {
    final String indent2 = indent + "    ";
    final String indent3 = indent + "        ";
    StringBuilder sb = new StringBuilder();
    if (withIndent)
    {
      sb.append(indent);
    }
    sb.append("{\n");
    if (null != admissionAuthority)
    {
      sb.append(indent2 + "admissionAuthority = " + admissionAuthority.toIndentedString(indent2, false) + "\n");
    }
    // One admission prints at indent2 without braces; two or more, e.g. three, get an extra brace
    // pair and each entry moves in to indent3.
    boolean multi = admissions.length > 1;
    sb.append(indent2 + "admissions = \n");
    if (multi)
    {
      sb.append(indent2 + "{\n");
    }
    for (Admission adm : admissions)
    {
      sb.append(adm.toIndentedString(multi ? indent3 : indent2, true) + "\n");
    }
    if (multi)
    {
      sb.append(indent2 + "}\n");
    }
    sb.append(indent + "}");
    return sb.toString();
  } // toIndentedString
  
}
