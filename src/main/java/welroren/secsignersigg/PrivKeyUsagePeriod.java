/*
 * Reads a private key usage period: a SEQUENCE of up to two context-tagged times, [0] for
 * notBefore and [1] for notAfter. Each is reinterpreted implicitly as GeneralizedTime, universal
 * tag 24. toIndentedString prints only the bounds that were present, inside braces.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Date;

//certificate extension
/** PrivKeyUsagePeriod certificate extension.
 * 
 */
public class PrivKeyUsagePeriod extends CertificateExtension
{
  private Date notBefore;
  private Date notAfter;


  public PrivKeyUsagePeriod(ObjectIdentifier oid, boolean critical, Asn1Object value)
    throws ParseException
  {
    this.oid = oid;
    this.critical = critical;
    this.value = value;
    Sequence s = (Sequence)value;
    for (int i = 0; i < s.size(); ++i)
    {
      DERTaggedObject v = (DERTaggedObject)s.getElement(i);
      int tag = v.getTagNumber();
      // Both tags get the same GeneralizedTime reinterpretation; only the target field depends on
      // the tag.
      AsnTime t = (AsnTime)v.asImplicit(24);
      switch (tag)
      {
        case 0:
          notBefore = t.getDate();
          break;
        case 1:
          notAfter = t.getDate();
          break;
        default:
          throw new ParseException("Unknown tag in PrivKeyPeriod: " + tag, 0);
      } // switch
    } // for i
  } // constructor

  
  /** output extension to string.
   * 
   * @param indent string to prepend to each line
   */
  @Override
  public String toIndentedString(String indent, boolean doIndent)
  {
    StringBuilder sb = new StringBuilder();
    String indent2 = indent + "    ";
    if (doIndent)
    {
      sb.append(indent);
    }
    sb.append("{\n");
    // Either bound may be absent; an empty sequence leaves both null and prints only the braces.
    if (notBefore != null)
    {
      sb.append(indent2);
      sb.append("not before = ");
      sb.append(notBefore);
      sb.append('\n');
    }
    if (notAfter != null)
    {
      sb.append(indent2);
      sb.append("not after = ");
      sb.append(notAfter);
      sb.append('\n');
    }
    sb.append(indent + "}");
    return sb.toString();
  } // toIndentedString
}
