/*
 * Builds and parses the CRL distribution points certificate extension. One constructor encodes a
 * list of URLs as a single distribution point. The other walks a parsed sequence of distribution
 * points and hands each tagged field to parseTaggedEntry. That method fills three pieces of shared
 * state: the flat distributionPoints list, the seven reason flags and the crlIssuers list. getUrls
 * and toIndentedString then read that state, so they cover all distribution points at once rather
 * than any single one.
 */
package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CRLDistributionPoints extends CertificateExtension
{
  /**
   * Holds GeneralName entries for full names and Sequence entries for relative names, merged from
   * every distribution point; getUrls reads only the GeneralName ones.
   */
  private List<Asn1Object> distributionPoints = new ArrayList<Asn1Object>();

  /**
   * Set from the reasons bit string; when several distribution points carry reasons, the last one
   * parsed overwrites all seven flags.
   */
  private boolean unusedReason;
  private boolean keyCompromiseReason;
  private boolean caCompromiseReason;
  private boolean affiliationChangedReason;
  private boolean supersededReason;
  private boolean cessationOfOperationReason;
  private boolean certificateHoldReason;

  private List<GeneralName> crlIssuers = new ArrayList<GeneralName>();

  /**
   * Puts every given URL into one distribution point, so the extension has exactly one entry; an
   * empty array still yields that entry, with an empty name sequence.
   */
  public CRLDistributionPoints(String[] cdpUrls)
  {
    oid = ObjectIdentifier.fromDer(ObjectIdentifier.CRL_DISTRIBUTION_POINTS);
    critical = false;

    Sequence seq = new Sequence(true);
    value = seq;

    Sequence pointsSeq = new Sequence(true);
    seq.addElement(pointsSeq);

    Sequence namesSeq = new Sequence(true);
    for (String cdpUrl : cdpUrls)
    {
      GeneralName gn;

      try
      {
        // IA5String, tagged as URI
        gn = new GeneralName(
            new DERTaggedObject(new AsnTaggedString(cdpUrl.getBytes(StandardCharsets.UTF_8), (byte) 22), 6,
                true));
      }
      catch (Exception e)
      {
        // An encoding failure for any URL is logged and rethrown unchecked, so construction stops
        // with no partial result.
        Logger.logException(e);
        throw new IllegalStateException(
            "Could not encode the CRL distribution point URI: " + cdpUrl + ": " + e.getMessage());
      }
      namesSeq.addElement(gn);
      // Also kept in distributionPoints so getUrls works on a built instance without reparsing
      // value.
      distributionPoints.add(gn);
    }

    // Wraps the names under tag 0 and then tag 0 again, matching the two tag-0 levels
    // parseTaggedEntry unwraps: first the distribution point field, then the full-name choice
    // inside it.
    DERTaggedObject sequence = new DERTaggedObject(namesSeq, 0, true);
    pointsSeq.addElement(new DERTaggedObject(sequence, 0, false));

  }

  /**
   * Parse the given structure to create <code>CRLDistributionPoints</code>.
   *
   * @param oid      The <code>ObjectIdentifier</code> that identifies the certificate extension
   * @param critical <code>true</code> if the certificate extension is considered to be critical
   * @param value    The value of the extension
   * @throws ParseException If an unknown tag is found.
   */
  public CRLDistributionPoints(ObjectIdentifier oid, boolean critical, Asn1Object value)
      throws ParseException
  {
    this.oid = oid;
    this.critical = critical;
    this.value = value;

    Sequence seq = (Sequence) value;

    // Each element is one DistributionPoint sequence whose fields are all tagged; an untagged
    // field fails the cast.
    for (int i = 0; i < seq.size(); ++i)
    {
      Sequence sub = (Sequence) seq.getElement(i);

      for (int pos = 0; pos < sub.size(); ++pos)
      {
        DERTaggedObject tagged = (DERTaggedObject) sub.getElement(pos);
        parseTaggedEntry(tagged);
      }
    }
  }

  /**
   * Dispatches one tagged DistributionPoint field: tag 0 is the distribution point name, tag 1 the
   * reasons bit string and tag 2 the CRL issuer names; any other tag raises ParseException.
   */
  private final void parseTaggedEntry(DERTaggedObject tagged)
      throws ParseException
  {
    int tagNo = tagged.getTagNumber();

    switch (tagNo)
    { // tagged [IMPLICIT]

    case 0:
      // The name is itself a tagged choice: inner tag 0 gives a sequence of general names, and
      // inner tag 1 gives a relative name, which is kept as a raw Sequence.
      DERTaggedObject eobj = (DERTaggedObject) tagged.asExplicit();
      int tagno = eobj.getTagNumber();
      switch (tagno)
      {
      case 0:
        // SEQUENCE of general names
        Sequence seq = (Sequence) eobj.asImplicit(16);

        for (int i = 0; i < seq.size(); ++i)
        {
          GeneralName gn = new GeneralName((DERTaggedObject) seq.getElement(i));
          distributionPoints.add(gn);
        }
        // Returns rather than breaking, so control does not fall through into the reasons case
        // below.
        return;

      case 1:
        Sequence relname = (Sequence) eobj.asImplicit(16);
        distributionPoints.add(relname);
        return;

      default:
        throw new ParseException("CRLDistPoints unknown distPoint tag: " + tagno, 0);
      }

    case 1:
      // BIT STRING of reason flags
      AsnOctetStringWithTag pr = (AsnOctetStringWithTag) tagged.asImplicit(3);
      // Bits 0 to 6 map in order onto the seven flags, and any higher bits are ignored.
      unusedReason = pr.getBit(0);
      keyCompromiseReason = pr.getBit(1);
      caCompromiseReason = pr.getBit(2);
      affiliationChangedReason = pr.getBit(3);
      supersededReason = pr.getBit(4);
      cessationOfOperationReason = pr.getBit(5);
      certificateHoldReason = pr.getBit(6);
      break;

    case 2:
      // SEQUENCE of general names naming the CRL issuers
      Sequence seq = (Sequence) tagged.asImplicit(16);
      for (int i = 0; i < seq.size(); ++i)
      {
        GeneralName gn = new GeneralName((DERTaggedObject) seq.getElement(i));
        crlIssuers.add(gn);
      }
      break;

    default:
      throw new ParseException("CRLDistPoints unknown tag: " + tagNo, 0);
    }
  }

  /**
   * Returns the URL to the CRL distribution points if present.
   *
   * @return The URLs.
   */
  public String[] getUrls()
  {
    LinkedList<String> urls = new LinkedList<String>();

    // Relative names and general names without a URI are skipped, so the result may be empty but
    // is never null.
    for (Object dp : distributionPoints)
    {
      if (dp instanceof GeneralName)
      {
        String url = ((GeneralName) dp).getUri();
        if (null != url)
        {
          urls.add(url);
        }
      }
    }

    return urls.toArray(new String[] {});
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ObjectIdentifier getOid()
  {
    // Returns the fixed CRL distribution points OID, not the oid field set by the parsing
    // constructor.
    return ObjectIdentifier.fromDer(ObjectIdentifier.CRL_DISTRIBUTION_POINTS);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toIndentedString(String indentation, boolean indentFirstLine)
      throws ParseException
  {
    StringBuilder sb = new StringBuilder();

    String subIndent = indentation + "    ";
    String subSubIndent = indentation + "        ";

    if (indentFirstLine)
    {
      sb.append(indentation);
    }

    sb.append("{\n");

    // Each section is printed only when it has content, so an extension with nothing parsed prints
    // as an empty pair of braces.
    if (!distributionPoints.isEmpty())
    {
      sb.append(subIndent + "distribution points = \n");
      sb.append(subIndent + "{\n");

      for (Asn1Object asn1Obj : distributionPoints)
      {
        sb.append(asn1Obj.toIndentedString(subSubIndent, true) + '\n');
      }
      sb.append(subIndent + "}\n");
    }

    if (unusedReason || keyCompromiseReason || caCompromiseReason || affiliationChangedReason || supersededReason ||
        cessationOfOperationReason || certificateHoldReason)
    {
      sb.append(subIndent + "reasons = \n");
      sb.append(subIndent + "{\n");

      if (unusedReason)
      {
        sb.append(subSubIndent);
        sb.append("Unused\n");
      }
      if (keyCompromiseReason)
      {
        sb.append(subSubIndent);
        sb.append("Key compromise\n");
      }
      if (caCompromiseReason)
      {
        sb.append(subSubIndent);
        sb.append("CA compromise\n");
      }
      if (affiliationChangedReason)
      {
        sb.append(subSubIndent);
        sb.append("Affiliation changed\n");
      }
      if (supersededReason)
      {
        sb.append(subSubIndent);
        sb.append("Superseded\n");
      }
      if (cessationOfOperationReason)
      {
        sb.append(subSubIndent);
        sb.append("Cessation of operation\n");
      }
      if (certificateHoldReason)
      {
        sb.append(subSubIndent);
        sb.append("Certificate hold\n");
      }

      sb.append(subIndent + "}\n");
    }

    if (!crlIssuers.isEmpty())
    {
      sb.append(subIndent + "CRL issuers = \n");
      sb.append(subIndent + "{\n");

      for (Asn1Object asn1Obj : crlIssuers)
      {
        sb.append(asn1Obj.toIndentedString(subSubIndent, true) + '\n');
      }

      sb.append(subIndent + "}\n");
    }

    sb.append(indentation + '}');

    return sb.toString();
  }

}
