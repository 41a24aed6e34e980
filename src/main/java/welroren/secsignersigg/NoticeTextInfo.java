package welroren.secsignersigg;

/** NoticeTextInfo certificate extension.
 */
public class NoticeTextInfo extends CertificateExtension
{
  private String text;


  /** Constructor for existing extension.
   */
  public NoticeTextInfo(ObjectIdentifier oid, boolean critical, Asn1Object value)
  {
    this.oid = oid;
    this.critical = critical;
    this.value = value;
    text = value.toString();
  } // constructor


  /** Get the OID.
   * 
   */
  @Override
  public ObjectIdentifier getOid()
  {
    return ObjectIdentifier.fromDer(ObjectIdentifier.OID_NOTICE_TEXT_INFO);
  } // getOid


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
