package welroren.secsignersigg;

/**
 * This class represents certificate extensions that indicate that the anyPolicy OID will only be considered valid in
 * certificates that have been issued at most <code>skip certs</code> amount of levels from the bottom of the chain. In
 * other words this will restrict the maximum level for this OID to <code>skip certs</code>.
 */
public class InhibitAnyPolicy extends CertificateExtension
{
  /** The amount of levels from the bottom of the chain that the anyPolicy OID will be valid in. */
  private AsnEnumerated skipCerts;

  /**
   * Create a new <code>InhibitAnyPolicy</code> instance from ASN.1 data.
   *
   * @param oid      The object identifier to be attached to the extension
   * @param critical Is the extension critical or not
   * @param value    The ASN.1 representation of the extension
   */
  public InhibitAnyPolicy(final ObjectIdentifier oid, final boolean critical, final Asn1Object value)
  {
    this.oid = oid;
    this.critical = critical;
    this.value = value;

    skipCerts = (AsnEnumerated) value;
  }

  /**
   * Returns the value contained in this extension informing of how many levels from the bottom of the certificate chain
   * the "anyPolicy" OID will be considered valid.
   *
   * @return The amount of levels from the bottom certificate in a certificate chain the "anyPolicy" OID will be valid
   */
  public int getSkipCerts()
  {
    // intValue keeps only the low 32 bits, so a very large value may wrap.
    return skipCerts.toBigInteger().intValue();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toIndentedString(String indentation, boolean indentFirstLine)
  {
    return skipCerts.toIndentedString(indentation, indentFirstLine);
  }

}
