package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * This class represents the AuthorityKeyIdentifier certificate extension.
 */
public class AuthorityKeyIdentifier extends CertificateExtension
{
  /**
   * Stays null when the encoding has no [0] element; returned as held, not copied.
   */
  private byte[] keyIdentifier;

  private DistinguishedName authorityCertIssuer;

  private BigInteger authorityCertSerialNumber;

  private Sequence sequence;

  /**
   * Creates a new <code>AuthorityKeyIdentifier</code>.
   *
   * @param keyIdentifier             The key identifier, may be <code>null</code>.
   * @param authorityCertIssuer       The issuer of the authority certificate, may be <code>null</code>.
   * @param authorityCertSerialNumber The serial number of the authority certificate, may be <code>null</code>.
   * @throws ParseException If only one of issuer and serial number is given.
   */
  public AuthorityKeyIdentifier(final byte[] keyIdentifier, final DistinguishedName authorityCertIssuer,
      final BigInteger authorityCertSerialNumber)
      throws ParseException
  {

    // Issuer and serial number must be given together or not at all, so exactly one of them being
    // null is rejected.
    if ((null == authorityCertIssuer) != (null == authorityCertSerialNumber))
    {
      throw new ParseException("AuthorityKeyIdentifier must contain either both of authorityCertIssuer and " +
          "authorityCertSerialNumber or none of them.", 0);
    }

    this.keyIdentifier = keyIdentifier;
    this.authorityCertIssuer = authorityCertIssuer;
    this.authorityCertSerialNumber = authorityCertSerialNumber;

    // Elements are added in tag order 0, 1, 2 and absent parts are left out, so an all-null call
    // yields an empty sequence.
    sequence = new Sequence(true);

    if (null != keyIdentifier)
    {
      // The key identifier is wrapped as an OCTET STRING under context tag 0.
      sequence.addElement(new DERTaggedObject(new OctetString(keyIdentifier), 0, true));
    }
    if (null != authorityCertIssuer)
    {
      // The issuer is wrapped as a directory name (general name tag 4) in a GeneralNames sequence
      // under context tag 1; the parser below reads it back as a sequence.
      Sequence generalNames = new Sequence(true);
      generalNames.addElement(new DERTaggedObject(authorityCertIssuer, 4, false));
      sequence.addElement(new DERTaggedObject(generalNames, 1, true));
    }
    if (null != authorityCertSerialNumber)
    {
      sequence.addElement(new DERTaggedObject(new AsnInteger(authorityCertSerialNumber), 2, true));
    }

    oid = ObjectIdentifier.fromDer(ObjectIdentifier.AUTHORITY_KEY_IDENTIFIER);
    critical = false;
    value = sequence;
  }

  /**
   * Creates a new <code>AuthorityKeyIdentifier</code> (or rather it parses it).
   *
   * @param oid      The object identifier of the extension.
   * @param critical Is the extension critical or not.
   * @param value    The ASN.1 representation of the extension.
   * @throws ParseException If the key identifier cannot be parsed.
   */
  public AuthorityKeyIdentifier(final ObjectIdentifier oid, final boolean critical, final Asn1Object value)
      throws ParseException
  {
    this.oid = oid;
    this.critical = critical;
    this.value = value;

    sequence = (Sequence) value;

    // Each element is dispatched by its context tag, so any order is accepted, and a repeated tag
    // overwrites the earlier value.
    for (int pos = 0, size = sequence.size(); pos < size; ++pos)
    {
      DERTaggedObject tagged = (DERTaggedObject) sequence.getElement(pos);

      int num = tagged.getTagNumber();
      switch (num)
      {

      case 0:
        try
        {
          // OCTET STRING
          keyIdentifier = tagged.asImplicit(4).getContent();
        }
        catch (IOException e)
        {
          Logger.logException(e);
          throw new ParseException("Could not parse the keyIdentifier in AuthorityKeyIdentifier: " + e.getMessage(),
              0);
        }
        break;

      case 1:
        // SEQUENCE
        Sequence issuerSeq = (Sequence) tagged.asImplicit(16);
        if (null != issuerSeq && issuerSeq.size() > 0)
        {
          DERTaggedObject issuerName = (DERTaggedObject) issuerSeq.getElement(0);
          // Only a directory name (general name tag 4) is taken; any other name form leaves the
          // issuer null.
          if (issuerName.getTagNumber() == 4)
          {
            // The directory name is tried as implicit first; if that does not yield a sequence, it
            // falls back to the explicit form.
            try
            {
              authorityCertIssuer = new DistinguishedName((Sequence) issuerName.asImplicit(16));
            }
            catch (ClassCastException x)
            {
              authorityCertIssuer = new DistinguishedName((Sequence) issuerName.asExplicit());
            }
          }
        }
        else
        {
          Logger.logTrace("AuthorityCertIssuer has no components");
        }
        break;

      case 2:
        // INTEGER
        authorityCertSerialNumber = ((AsnInteger) tagged.asImplicit(2)).toBigInteger();
        break;

      default:
        // Unknown tags are only logged, so parsing still succeeds.
        Logger.logWarning("auth key ID tag " + num + " not known");
      }
    }
  }

  /**
   * Returns the keyIdentifier.
   *
   * @return The keyIdentifier.
   */
  public byte[] getKeyIdentifier()
  {
    return keyIdentifier;
  }

  /**
   * Returns the authorityCertIssuer.
   *
   * @return The authorityCertIssuer.
   */
  public DistinguishedName getAuthorityCertIssuer()
  {
    return authorityCertIssuer;
  }

  /**
   * Returns the authorityCertSerialNumber.
   *
   * @return The authorityCertSerialNumber.
   */
  public BigInteger getAuthorityCertSerialNumber()
  {
    return authorityCertSerialNumber;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toIndentedString(String indentation, boolean indentFirstLine) throws ParseException
  {
    String subIndent = indentation + "    ";
    StringBuilder sb = new StringBuilder();

    if (indentFirstLine)
    {
      sb.append(indentation);
    }

    sb.append("{\n");

    if (keyIdentifier != null)
    {
      // The key identifier is printed as hex because it is raw bytes.
      sb.append(subIndent + "keyIdentifier = " + HexUtil.toHex(keyIdentifier) + '\n');
    }

    if (authorityCertIssuer != null)
    {
      sb.append(subIndent + "authorityCertIssuer =\n");
      sb.append(authorityCertIssuer.toIndentedString(subIndent, true) + '\n');
    }

    if (authorityCertSerialNumber != null)
    {
      sb.append(subIndent + "authorityCertSerialNumber = " + authorityCertSerialNumber + '\n');
    }

    sb.append(indentation + '}');

    return sb.toString();
  }

}
