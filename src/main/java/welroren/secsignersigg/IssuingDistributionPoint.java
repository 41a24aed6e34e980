/*
 * Parses an issuing distribution point CRL extension and keeps only whether the CRL is indirect.
 * It walks the tagged fields of the value sequence. Tag 0 is checked for a well-formed
 * distribution point name, tag 4 sets indirectCrl, and any other tag is logged and skipped.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class IssuingDistributionPoint extends CertificateExtension
{
  private boolean indirectCrl;

  public IssuingDistributionPoint(ObjectIdentifier oid, boolean critical, Asn1Object value)
      throws ParseException
  {
    this.oid = oid;
    this.critical = critical;
    this.value = value;

    Sequence seq = (Sequence) value;

    for (int pos = 0; pos < seq.size(); ++pos)
    {
      DERTaggedObject tagged = (DERTaggedObject) seq.getElement(pos);

      int tagno = tagged.getTagNumber();
      switch (tagno)
      {

      case 0:
        // Inner tag 0 holds full names, and a malformed one raises ParseException; inner tag 1 is
        // accepted without being read, and any other inner tag is rejected.
        DERTaggedObject eobj = (DERTaggedObject) tagged.asExplicit();
        int tagno1 = eobj.getTagNumber();
        switch (tagno1)
        {
        case 0:
          Sequence seq1 = (Sequence) eobj.asImplicit(16);

          for (int i = 0; i < seq1.size(); ++i)
          {
            // parsed only to check the general names
            new GeneralName((DERTaggedObject) seq1.getElement(i));
          }
          break;

        case 1:
          break;

        default:
          throw new ParseException(
              "Invalid tag " + tagno1 + " found in CRLIssuingDistributionPoint in DistributionPointName", 0);
        }
        break;

      case 4:
        // BOOLEAN
        indirectCrl = ((AsnBoolean) tagged.asImplicit(1)).getValue();
        break;

      default:
        try
        {
          // Logs the whole extension value rather than just this field, and ignores any encoding
          // failure, so an unknown tag never stops parsing.
          Logger.logInfo("CRLIssueDistP: [" + tagged.getTagNumber() + "] " + HexUtil.toHex(value.getEncoded()));
        }

        catch (Exception e)
        {
          // only logging, errors are ignored
        }
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ObjectIdentifier getOid()
  {
    return ObjectIdentifier.fromDer(ObjectIdentifier.ISSUING_DISTRIBUTION_POINT);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toIndentedString(String indentation, boolean indentFirstLine)
      throws ParseException
  {
    // Prints the raw ASN.1 value, because indirectCrl is the only field decoded.
    return value.toIndentedString(indentation, indentFirstLine);
  }

}
