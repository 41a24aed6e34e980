/*
 * Reads an attribute role value: a SEQUENCE whose first element may be a [0]-tagged role
 * authority, followed by a [1]-tagged role name. Each is unwrapped explicitly into a GeneralName,
 * and toIndentedString prints the name and, when present, the authority.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/** AttributeRole certificate extension.
 * 
 */
public class AttributeRole extends CertificateExtension
{
  private GeneralName roleAuthority;
  private GeneralName roleName;


  public AttributeRole(ObjectIdentifier oid, boolean critical, Asn1Object value)
    throws ParseException
  {
    this.oid = oid;
    this.critical = critical;
    this.value = value;
    if (!(value instanceof Sequence))
    {
      throw new ParseException("Attribute Role must be SEQUENCE, not " + value, 0);
    }
    Sequence s = (Sequence)value;
    DERTaggedObject a = (DERTaggedObject)s.getElement(0);
    int t = a.getTagNumber();
    int sp = 0;
    // A [0] tag uses up element 0, so the name is read from element 1; without it, element 0 must
    // itself carry tag [1] or a ParseException is thrown.
    if (t == 0)
    {
      roleAuthority = new GeneralName((DERTaggedObject)a.asExplicit());
      ++sp;
      a = (DERTaggedObject)s.getElement(sp);
    }
    if (a.getTagNumber() != 1)
    {
      throw new ParseException("Invalid tag " + a.getTagNumber() + " in attribute Role: " + s, 0);
    }
    roleName = new GeneralName((DERTaggedObject)a.asExplicit());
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
    if (roleAuthority != null)
    {
      // Both names are printed through their plain toString, not their indented form.
      sb.append(indent2 + "Role authority: " + roleAuthority + '\n');
    }
    sb.append(indent2 + "Role name: " + roleName + '\n');
    sb.append(indent + "}");
    return sb.toString();
  } // toIndentedString
}
