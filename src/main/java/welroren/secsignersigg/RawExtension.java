package welroren.secsignersigg;

/** A general-purpose certificate extension.
 * 
 */
public class RawExtension extends CertificateExtension
{
  /** Constructor for existing extension.
   */
  public RawExtension(ObjectIdentifier oid, boolean critical, Asn1Object value)
  {
    this.oid = oid;
    this.critical = critical;
    this.value = value;
  } // constructor


  /** output extension to string.
   * 
   * @param indent string to prepend to each line
   */
  @Override
  public String toIndentedString(String indent, boolean doIndent)
    throws java.text.ParseException
  {
    return value.toIndentedString(indent, doIndent);
  } // toIndentedString
}
