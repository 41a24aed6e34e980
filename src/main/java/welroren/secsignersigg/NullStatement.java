package welroren.secsignersigg;

/** NullStatement certificate extension.
 * 
 */
public class NullStatement extends CertificateExtension
{
  /**
   * Builds a non-critical extension whose value is ASN.1 NULL.
   */
  public NullStatement()
  {
    this.oid = ObjectIdentifier.fromDer(ObjectIdentifier.OID_NULL_STATEMENT);
    this.critical = false;
    value = AsnNull.INSTANCE;
  } // constructor

  
  /** Constructor for existing extension.
   */
  public NullStatement(ObjectIdentifier oid, boolean critical, Asn1Object value)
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
    StringBuilder sb = new StringBuilder();
    if (doIndent)
    {
      sb.append(indent);
    }
    // Prints at most the indent; the statement has no content.
    return sb.toString();
  } // toIndentedString
}
