package welroren.secsignersigg;

/** A general-purpose certificate extension of class AsnInteger.
 */
public class IntegerValue extends CertificateExtension
{
  private int intValue;


  /** Constructor.
   * 
   */
  public IntegerValue(ObjectIdentifier oid, boolean critical, Asn1Object value)
  {
    this.oid = oid;
    this.critical = critical;
    this.value = value;
    intValue = ((AsnInteger)value).toBigInteger().intValue();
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
