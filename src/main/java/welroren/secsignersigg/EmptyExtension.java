package welroren.secsignersigg;

/** An empty certificate extension.
 */
public class EmptyExtension extends CertificateExtension
{
  /** Constructor for existing extension.
   */
  public EmptyExtension(ObjectIdentifier oid, boolean critical, Asn1Object value)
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
  {
    return "";
  } // toIndentedString
}
