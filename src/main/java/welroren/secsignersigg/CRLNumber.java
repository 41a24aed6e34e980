package welroren.secsignersigg;

import java.math.BigInteger;

/**
 * <p>
 * The <code>CRLNumber</code> extension conveys a sequence number of a CRL. This extension is created as
 * non-critical.
 * </p>
 *
 * <pre>
 * CRLNumber ::= INTEGER (0..MAX)
 * </pre>
 */
public class CRLNumber extends CertificateExtension
{
  /** The CRL number represented by this CRLNumber */
  private AsnInteger crlNumber;

  /**
   * Create a new CRLNumber with the given CRL number value.
   *
   * @param crlNumber The number of the CRL.
   */
  public CRLNumber(BigInteger crlNumber)
  {
    // A created CRL number is always non-critical.
    oid = ObjectIdentifier.fromDer(ObjectIdentifier.CRL_NUMBER);
    critical = false;

    this.crlNumber = new AsnInteger(crlNumber);
    value = this.crlNumber;
  }

  /**
   * Create a new CRLNumber from ASN.1 data.
   *
   * @param oid      The object identifier of the extension.
   * @param critical Is the extension critical or not.
   * @param value    The ASN.1 representation of the extension.
   */
  public CRLNumber(ObjectIdentifier oid, boolean critical, Asn1Object value)
  {
    this.oid = oid;
    this.critical = critical;
    this.value = value;

    crlNumber = (AsnInteger) value;
  }

  /**
   * Returns the CRL number inside this CRLNumber
   *
   * @return The CRL number inside this CRLNumber
   */
  public String getCrlNumber()
  {
    // Returned as decimal text, not a number.
    return crlNumber.toBigInteger().toString();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toIndentedString(String indentation, boolean indentFirstLine)
  {
    return crlNumber.toIndentedString(indentation, indentFirstLine);
  }

}
