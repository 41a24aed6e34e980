package welroren.secsignersigg;

/** A general-purpose certificate extension of class TeletexString.
 */
public class TextValue extends CertificateExtension
{
  private String text;


  /** Constructor for new extension.
   * 
   */
  public TextValue(String text)
  {
    this.text = text;
    oid = ObjectIdentifier.fromDer(ObjectIdentifier.OID_TEXT_VALUE);
    critical = false;
    value = new TeletexString(text);
  } // constructor


  /** Constructor for existing extension.
   */
  public TextValue(ObjectIdentifier oid, boolean critical, Asn1Object value)
  {
    this.oid = oid;
    this.critical = critical;
    this.value = value;
    // The text is whatever the value's toString yields, for any ASN.1 type.
    text = value.toString();
  } // constructor


  /** Get the text.
   * 
   */
  public String getText()
  {
    return text;
  } // getText
  
  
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
    sb.append(text);
    return sb.toString();
  } // toIndentedString
}
