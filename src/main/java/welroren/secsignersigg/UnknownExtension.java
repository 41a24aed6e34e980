package welroren.secsignersigg;

/**
 * Certificate extension of a type that is not interpreted. It keeps the decoded value, or the
 * raw value octets if they are no DER, so that it can be encoded again unchanged.
 */
public class UnknownExtension extends CertificateExtension
{
  public UnknownExtension(ObjectIdentifier oid, boolean critical, Asn1Object value, byte[] rawValue)
  {
    this.oid = oid;
    this.critical = critical;
    this.value = value;
    // Either value or rawValue carries the content; a null value means the raw octets are used.
    this.rawValue = rawValue;
  } // constructor


  @Override
  public String toIndentedString(String indent, boolean doIndent)
    throws java.text.ParseException
  {
    // The decoded value wins; the raw bytes are printed as hex only when there is no value.
    if (null != value)
      return value.toIndentedString(indent, doIndent);
    StringBuilder sb = new StringBuilder();
    appendHex(rawValue, sb, indent, doIndent);
    return sb.toString();
  } // toIndentedString
}
