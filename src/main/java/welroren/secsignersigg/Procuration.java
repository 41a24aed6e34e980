/*
 * Parses a procuration value whose last element is a [3]-tagged choice. A nested SEQUENCE in that
 * place is accepted only as the sole element, and parsing then continues inside it. Within [3]
 * only a tagged choice is read, and tag [4] yields a DistinguishedName. An optional [2]-tagged
 * type comes from the element just before the last.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/** Procuration certificate extension.
 * 
 */
public class Procuration extends CertificateExtension
{
  private DistinguishedName name;
  private Asn1Object type;


  public Procuration(ObjectIdentifier oid, boolean critical, Asn1Object value)
    throws java.text.ParseException
  {
    this.oid = oid;
    this.critical = critical;
    this.value = value;
    Sequence cd = (Sequence)value;
    
    Asn1Object a = cd.getElement(cd.size() - 1);
    if (a instanceof Sequence)
    {
      boolean supported = false;
      // Any nested shape other than a sole sequence starting with a tagged item raises
      // ParseException.
      if (cd.size() == 1)
      {
        Sequence b = (Sequence)a;
        if ((b.size() > 0) && (b.getElement(0) instanceof DERTaggedObject))
        {
          // certRef seq
          supported = true;
        }
      }
      if (!supported)
      {
        throw new java.text.ParseException("Certificate extension: ISIS procuration: certRef not implemented", 0);
      }
      // From here cd is the inner sequence, so both the [3] lookup and the later [2] lookup use
      // its elements.
      cd = (Sequence)a;
      a = cd.getElement(cd.size() - 1);
    }
    if (((DERTaggedObject)a).getTagNumber() != 3)
    {
      throw new java.text.ParseException("Certificate extension: ISIS procuration: wrong tag", 0);
    }
    
    a = ((DERTaggedObject)a).asExplicit();
    if (a instanceof Sequence)
    {
      throw new ParseException("Certificate extension: ISIS procuration: certRef not implemented", 0);
    }
    
    DERTaggedObject d = (DERTaggedObject)a;
    // Only tag [4] sets name, so name stays null for other tags and toIndentedString then omits
    // it.
    if (d.getTagNumber() == 4)
    {
      // The explicit unwrap is tried first; if its content is not a SEQUENCE the cast fails, and
      // the name is read again as an implicitly tagged SEQUENCE (tag 16).
      try
      {
        name = new DistinguishedName((Sequence)d.asExplicit());
      }
      catch (ClassCastException ex)
      {
        // Name implicitly tagged
        Logger.logInfo("Procuration: Trying implicit encoding for Name");
        name = new DistinguishedName((Sequence)d.asImplicit(16));
      }
    }
    
    if (cd.size() > 1)
    {
      // The type is looked for only at position size-2, e.g. element 1 of a three-element
      // sequence; any other tag there leaves type null.
      d = (DERTaggedObject)cd.getElement(cd.size() - 2);
      if (d.getTagNumber() == 2)
      {
        type = d.asExplicit();
      }
    }
  }


  /** get the name.
   * 
   */
  public DistinguishedName getName()
  {
    return name;
  } // getName



  /** get the type.
   * 
   */
  public String getType()
  {
    return (type != null) ? type.toString() : null;
  } // getType



  /** output extension to string.
   * 
   * @param indent string to prepend to each line
   */
  @Override
  public String toIndentedString(String indent, boolean withIndent)
    throws java.text.ParseException
  {
    final String indent2 = indent + "    ";
    StringBuilder sb = new StringBuilder();
    if (withIndent)
    {
      sb.append(indent);
    }
    sb.append("{\n");
    if (type != null)
    {
      sb.append(indent2 + "type = " + type.toIndentedString(indent2, false));
      sb.append('\n');
    }
    // name is null when the inner choice is not tagged [4].
    if (name != null)
    {
      sb.append(name.toIndentedString(indent2, true) + '\n');
    }
    
    sb.append(indent);
    sb.append('}');
    return sb.toString();
  } // toIndentedString
  
}
