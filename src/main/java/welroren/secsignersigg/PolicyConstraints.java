/*
 * Parses policy constraints into two optional integers, each taken from a context-tagged element
 * of the value SEQUENCE, and renders them as German sentences. Tag [0] fills requireExplicitPolicy
 * and tag [1] inhibitPolicyMapping, each reinterpreted implicitly as universal tag 2, INTEGER.
 */
package welroren.secsignersigg;

import java.text.ParseException;

//certificate extension
/** PolicyConstraints certificate extension.
 */
public class PolicyConstraints extends CertificateExtension
{
  private AsnInteger requireExplicitPolicy;
  private AsnInteger inhibitPolicyMapping;


  public PolicyConstraints(ObjectIdentifier oid, boolean critical, Asn1Object value)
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
      switch (tag)
      {
        case 0:
          requireExplicitPolicy = (AsnInteger)v.asImplicit(2);
          break;
        case 1:
          inhibitPolicyMapping = (AsnInteger)v.asImplicit(2);
          break;
        default:
          // Any other tag aborts with the tag number as the error offset; a repeated tag
          // overwrites the earlier value.
          throw new ParseException("unknown tag in polCnstr: " + tag, tag);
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
    if (null != requireExplicitPolicy)
    {
      sb.append("Eine von ");
      final int srep = requireExplicitPolicy.toBigInteger().intValue();
      // A skip count of 0 refers to this CA; a count of 2, for example, prints "der 2. folgenden".
      if (0 == srep)
      {
        sb.append("dieser");
      }
      else
      {
        sb.append("der " + srep + ". folgenden");
      }
      sb.append(" CA festgelegte Richtlinie muss in allen nachfolgenden Zertifikaten der Kette enthalten sein.");
      sb.append('\n');
      sb.append(indent2);
    }
    if (null != inhibitPolicyMapping)
    {
      sb.append("Das Ersetzen von Richtlinien durch gleichwertige ist in allen nachfolgenden Zertifikaten der Kette nicht erlaubt");
      final int pmap = inhibitPolicyMapping.toBigInteger().intValue();
      if (0 != pmap)
      {
        sb.append(" (beginnend mit dem " + pmap + ". folgenden Zertifikat)");
      }
      sb.append('\n');
      sb.append(indent2);
    }
    // Each sentence ends with a newline plus indent2 for the next line; this cuts that newline and
    // indent2 off after the last sentence.
    sb.setLength(sb.length() - indent2.length() - 1);
    return sb.toString();
  } // toIndentedString
}
