package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

/**
 * Access to CA information like OCSP and more.
 */
public class AuthorityInfoAccess extends CertificateExtension
{
  /** OCSP URL. */
  private String ocspUrl;

  /** CA Issuer URLs. */
  private List<String> caIssuerUrls;

  /** Transaction coordinator URL */
  private String transactionCoordinatorUrl;

  /** Timestamp server URL */
  private String timestampServerUrl;

  /** DVCS URL. */
  private String dvcsUrl;

  /** Repository URL */
  private String repositoryUrl;

  /**
   * Create a new <code>AuthorityInfoAccess</code> instance with the given list of URLs (only OCSP URLs are handled
   * so far).
   *
   * @param ocspUrls The OCSP URLs to use.
   */
  public AuthorityInfoAccess(final String[] ocspUrls)
  {
    // Only OCSP access descriptions are produced by this constructor.
    oid = ObjectIdentifier.fromDer(ObjectIdentifier.AUTHORITY_INFO_ACCESS);
    critical = false;

    Sequence seq = new Sequence(true);
    value = seq;

    // Each URL becomes its own access description; ocspUrl ends up holding the last one, and an
    // empty array leaves it null with an empty sequence.
    for (String url : ocspUrls)
    {
      ocspUrl = url;

      Sequence accessDesc = new Sequence(true);
      seq.addElement(accessDesc);

      accessDesc.addElement(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_48_1));

      GeneralName gn;
      try
      {
        // IA5String, tagged as URI
        gn = new GeneralName(
            new DERTaggedObject(new AsnTaggedString(url.getBytes(StandardCharsets.UTF_8), (byte) 22), 6,
                true));
      }
      catch (Exception e)
      {
        Logger.logException(e);
        // Any encoding failure is turned into an unchecked exception, so callers need not declare
        // ParseException.
        throw new IllegalStateException("Could not encode the OCSP URI: " + url + ": " + e.getMessage());
      }
      accessDesc.addElement(gn);
    }
  }

  /**
   * Create a new <code>AuthorityInfoAccess</code> instance by parsing the given ASN.1 data.
   *
   * @param oid      The object identifier of the extension.
   * @param critical Is the extension critical or not.
   * @param value    The ASN.1 representation of the extension.
   */
  public AuthorityInfoAccess(final ObjectIdentifier oid, final boolean critical, final Asn1Object value)
      throws ParseException
  {
    this.oid = oid;
    this.critical = critical;
    this.value = value;

    Sequence seq = (Sequence) value;
    // Repeated OCSP, coordinator, timestamp, DVCS or repository entries overwrite each other and
    // the last one wins, while CA issuer entries are all kept.
    for (int pos = 0; pos < seq.size(); ++pos)
    {
      Sequence accessDesc = (Sequence) seq.getElement(pos);

      ObjectIdentifier accessMethod = (ObjectIdentifier) accessDesc.getElement(0);

      if (accessMethod.matchesDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_48_1))
      { // OCSP
        ocspUrl = parseLocation(accessDesc);
      }
      else if (accessMethod.matchesDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_48_2))
      { // CA issuer
        // The list is created lazily, so getCaIssuerUrls stays null, not empty, when there is no
        // CA issuer entry.
        if (null == caIssuerUrls)
        {
          caIssuerUrls = new LinkedList<String>();
        }
        caIssuerUrls.add(parseLocation(accessDesc));
      }
      else if (accessMethod.matchesDer(ObjectIdentifier.ACCESS_METHOD_TRANSACTION_COORDINATOR))
      { // Transaction coordinator
        transactionCoordinatorUrl = parseLocation(accessDesc);
      }
      else if (accessMethod.matchesDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_48_3))
      { // Timestamp server
        timestampServerUrl = parseLocation(accessDesc);
      }
      else if (accessMethod.matchesDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_48_4))
      { // DVCS
        dvcsUrl = parseLocation(accessDesc);
      }
      else if (accessMethod.matchesDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_48_5))
      { // Repository
        repositoryUrl = parseLocation(accessDesc);
      }
      else if (!accessMethod.matchesDer(ObjectIdentifier.AUTHORITY_INFO_ACCESS))
      {
        Logger.logTrace("unknown auth access method: " + accessDesc);
      }
    }
  }

  /**
   * Returns a representation of a parsed accessLocation GeneralName.
   *
   * @param accessDesc Description of the access to some CA service.
   * @return The parsed representation.
   */

  private static String parseLocation(final Sequence accessDesc)
      throws ParseException
  {
    DERTaggedObject taggedName = (DERTaggedObject) accessDesc.getElement(1);
    int tagName = taggedName.getTagNumber();
    switch (tagName)
    {
    case 6: // URI, IA5String
      return ((AsnTaggedString) taggedName.asImplicit(22)).toString();
    case 4: // directory name
      return new DistinguishedName((Sequence) taggedName.asExplicit()).toString();
    default:
      throw new ParseException("unknown tag " + tagName, 0);
    }
  }

  /**
   * Returns the OCSP URL set in AuthorityInfoAccess.
   *
   * @return The OCSP URL or <code>null</code> if the extension does not contain any OCSP URI.
   */
  public String getOcspUrl()
  {
    return ocspUrl;
  }

  /**
   * Returns the CA Issuers URLs in this access, if any.
   *
   * @return The list of CA Issuers URLs or <code>null</code> if there are none.
   */
  public List<String> getCaIssuerUrls()
  {
    // This returns the internal list itself, so changes by the caller affect this object.
    return caIssuerUrls;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toIndentedString(String indentation, boolean indentFirstLine)
  {
    StringBuilder sb = new StringBuilder();

    String subIndent = indentation + "    ";

    if (indentFirstLine)
    {
      sb.append(indentation);
    }
    sb.append("{\n");

    if (ocspUrl != null)
    {
      sb.append(subIndent);
      sb.append("OCSP URL = ");
      sb.append(ocspUrl);
      sb.append('\n');
    }

    if (caIssuerUrls != null)
    {
      sb.append(subIndent);
      sb.append("CA issuer URLs = ");
      sb.append(CollectionUtils.join(caIssuerUrls, ", "));
      sb.append('\n');
    }

    if (transactionCoordinatorUrl != null)
    {
      sb.append(subIndent);
      sb.append("Transaction Coordinator URL = ");
      sb.append(transactionCoordinatorUrl);
      sb.append('\n');
    }

    if (timestampServerUrl != null)
    {
      sb.append(subIndent);
      sb.append("Timestamp server URL = ");
      sb.append(timestampServerUrl);
      sb.append('\n');
    }

    if (dvcsUrl != null)
    {
      sb.append(subIndent);
      sb.append("DVCS URL = ");
      sb.append(dvcsUrl);
      sb.append('\n');
    }

    if (repositoryUrl != null)
    {
      sb.append(subIndent);
      sb.append("Repository URL = ");
      sb.append(repositoryUrl);
      sb.append('\n');
    }

    sb.append(indentation + '}');

    return sb.toString();
  }
}
