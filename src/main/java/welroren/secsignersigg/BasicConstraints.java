package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * This class represents basic constraints that a certificate holds.
 */
public class BasicConstraints extends CertificateExtension
{
  /** Is the subject entity a CA. */
  private boolean ca;

  /** Maximum permitted path length in a valid certification path. */
  private Integer pathLenConstraint;

  /**
   * Create a new <code>BasicConstraints</code> instance with the given parameters.
   *
   * @param ca                 Is the subject entity a CA.
   * @param pathLenConstraints Maximum permitted path length in a valid certification path.
   */
  public BasicConstraints(final boolean ca, final Integer pathLenConstraints)
  {
    this.ca = ca;
    this.pathLenConstraint = pathLenConstraints;

    Sequence seq = new Sequence(true);

    // The cA flag is written only when true, since false is the default and is left out of the
    // encoding.
    if (ca)
    {
      seq.addElement(AsnBoolean.valueOf(true));
    }

    if (null != pathLenConstraints)
    {
      seq.addElement(new AsnInteger(BigInteger.valueOf(pathLenConstraints)));
    }

    oid = ObjectIdentifier.fromDer(ObjectIdentifier.NAME_CONSTRAINTS);
    // This extension is always created critical.
    critical = true;
    value = seq;
  }

  /**
   * Parse the given structure to create <code>BasicConstraints</code>.
   *
   * @param oid      The <code>ObjectIdentifier</code> that identifies the certificate extension
   * @param critical <code>true</code> if the certificate extension is considered to be critical
   * @param value    The value of the extension
   * @throws ParseException If the maximum path length is negative.
   */
  public BasicConstraints(final ObjectIdentifier oid, final boolean critical, final Asn1Object value)
      throws ParseException
  {
    this.oid = oid;
    this.critical = critical;
    this.value = value;

    Sequence seq = (Sequence) value;

    int pos = 0;

    // The optional BOOLEAN is recognised by its type; without it, position 0 is read as the path
    // length.
    if (seq.size() > pos)
    {
      Asn1Object asn1Obj = seq.getElement(pos);
      if (asn1Obj instanceof AsnBoolean)
      {
        ca = ((AsnBoolean) asn1Obj).getValue();
        ++pos;
      }
    }

    if (seq.size() > pos)
    {
      // intValue keeps only the low 32 bits, so a very large INTEGER may wrap to some other value,
      // possibly negative.
      int constraint = ((AsnInteger) seq.getElement(pos)).toBigInteger().intValue();
      if (0 > constraint)
      {
        throw new ParseException("max path len must not be negative", 0);
      }
      pathLenConstraint = constraint;
    }

  }

  /**
   * Returns the isCa variable of BasicConstraints.
   *
   * @return The isCa value variable.
   */
  public boolean isCa()
  {
    return ca;
  }

  /**
   * Returns the pathLenConstraint variable of BasicConstraints.
   *
   * @return The pathLenConstraint variable.
   */
  public Integer getPathLenConstraint()
  {
    return pathLenConstraint;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toIndentedString(String indentation, boolean indentFirstLine)
  {
    StringBuilder sb = new StringBuilder();

    sb.append("Certificate ");
    if (ca)
    {
      sb.append("belongs to a CA. Maximum allowed path length = ");
      // Prints "null" when a CA has no path length limit.
      sb.append(pathLenConstraint);
    }
    else
    {
      sb.append("does not belong to a CA.");
    }

    return sb.toString();
  }

}
