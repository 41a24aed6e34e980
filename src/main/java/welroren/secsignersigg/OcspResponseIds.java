/*
 * Carries a list of OCSP response type OIDs. One constructor builds a new SEQUENCE from an array
 * under a fixed non-critical OID; the other parses such a SEQUENCE back. Parsed elements must each
 * be an ObjectIdentifier and keep their sequence order, and toIndentedString prints one OID per
 * line inside braces.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class OcspResponseIds extends CertificateExtension
{
  private ObjectIdentifier[] ids;


  public OcspResponseIds(ObjectIdentifier[] ids)
  {
    this.ids = ids;
    this.oid = ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_48_1_4);
    this.critical = false;
    // Elements are added in array order, so the encoding and getIds list the OIDs in the same
    // order.
    Sequence seq = new Sequence(true);
    for (ObjectIdentifier k : ids)
    {
      seq.addElement(k);
    }
    this.value = seq;
  }


  public OcspResponseIds(ObjectIdentifier oid, boolean critical, Asn1Object value)
    throws java.text.ParseException
  {
    this.oid = oid;
    this.critical = critical;
    this.value = value;
    
    if (!(value instanceof Sequence))
    {
      throw new ParseException("id-pkix-ocsp-response must be sequence, not " + value, 0);
    }
    
    Sequence seq = (Sequence)value;
    int s = seq.size();
    ids = new ObjectIdentifier[s];
    for (int i = 0; i < s; ++i)
    {
      Asn1Object ao = seq.getElement(i);
      // The first non-OID element stops parsing with a ParseException naming it and the whole
      // sequence; an empty sequence yields an empty array.
      if (!(ao instanceof ObjectIdentifier))
      {
        throw new ParseException("id-pkix-ocsp-response component must be object identifier, not " + ao + " in " + seq, 0);
      }
      ids[i] = (ObjectIdentifier)ao;
    }
  } // constructor


  public ObjectIdentifier[] getIds()
  {
    return ids;
  }


  /** output extension to string.
   * 
   * @param indent string to prepend to each line
   */
  @Override
  public String toIndentedString(String indent, boolean withIndent)
  {
    final String indent2 = indent + "    ";
    StringBuilder sb = new StringBuilder();
    if (withIndent)
    {
      sb.append(indent);
    }
    sb.append("{\n");
    for (ObjectIdentifier k : ids)
    {
      sb.append(indent2 + k.toString() + '\n');
    }
    sb.append(indent + "}");
    return sb.toString();
  } // toIndentedString
  
}
