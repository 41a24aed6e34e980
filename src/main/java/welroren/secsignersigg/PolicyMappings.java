package welroren.secsignersigg;

/**
 * This class models the policy mappings certificate extension. The ASN.1 value is kept and printed as it is.
 */
public class PolicyMappings extends CertificateExtension
{
  /** The ASN.1 value of the extension. */
  private AsnTime mappings;

  /**
   * Create a new policy mapping extension from ASN.1 data
   *
   * @param oid      The object identifier to be attached to the extension
   * @param critical Is the extension critical or not
   * @param value    The ASN.1 representation of the extension
   */
  public PolicyMappings(final ObjectIdentifier oid, final boolean critical, final Asn1Object value)
  {
    this.oid = oid;
    this.critical = critical;
    this.value = value;

    // value must be an AsnTime, or construction fails with ClassCastException.
    mappings = (AsnTime) value;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ObjectIdentifier getOid()
  {
    return ObjectIdentifier.fromDer(ObjectIdentifier.POLICY_MAPPINGS);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toIndentedString(String indentation, boolean indentFirstLine)
  {
    String subIndent = indentation + "    ";
    StringBuilder sb = new StringBuilder();

    if (indentFirstLine)
    {
      sb.append(indentation);
    }

    sb.append("{\n");

    sb.append(mappings.toIndentedString(subIndent, true) + '\n');

    sb.append(indentation + '}');

    return sb.toString();
  }

}
