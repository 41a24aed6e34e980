package welroren.secsignersigg;

import java.text.ParseException;

/**
 * An identifier for the issuer of a certificate listed in a CRL. The ASN.1 value contains a single general name
 * which must be a directory name.
 */
public class CertificateIssuer extends CertificateExtension
{
  /** Name of the CRL issuer. */
  private DistinguishedName crlIssuerName;

  /**
   * Create a new <code>CertificateIssuer</code> instance.
   *
   * @param oid      The object identifier of the extension.
   * @param critical Is the extension critical or not.
   * @param value    The ASN.1 representation of the extension.
   * @throws ParseException If the value does not hold exactly one directory name.
   */
  public CertificateIssuer(final ObjectIdentifier oid, final boolean critical, final Asn1Object value)
      throws ParseException
  {
    this.oid = oid;
    this.critical = critical;
    this.value = value;

    // Exactly one general name is required, and it must be a directory name.
    Sequence names = (Sequence) value;

    int numNames = names.size();
    if (numNames != 1)
    {
      throw new ParseException("CRLCertIssuer names " + numNames, 0);
    }

    GeneralName crlissuer = new GeneralName((DERTaggedObject) names.getElement(0));
    crlIssuerName = crlissuer.getDirectoryName();
    if (null == crlIssuerName)
    {
      throw new ParseException("CRLCertIssuer no name: " + crlissuer, 0);
    }

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ObjectIdentifier getOid()
  {
    // Returns the fixed OID and ignores the oid given to the constructor.
    return ObjectIdentifier.fromDer(ObjectIdentifier.CERTIFICATE_ISSUER);
  }

  /**
   * Returns the directory name of the CRL issuer.
   *
   * @return The name.
   */
  public DistinguishedName getCrlIssuerName()
  {
    return crlIssuerName;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toIndentedString(String indentation, boolean indentFirstLine)
      throws ParseException
  {
    return crlIssuerName.toIndentedString(indentation, indentFirstLine);
  }

}
