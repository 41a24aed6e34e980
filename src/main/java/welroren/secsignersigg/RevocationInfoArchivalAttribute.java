/*
 * Parses a revocationInfoArchival attribute from its DER value set into lists of CRLs and OCSP
 * responses. The constructor requires exactly one value. It walks that value's tagged elements by
 * tag number and appends each CRL or OCSP response to the matching list in the order found. The
 * getters return those same lists, and toIndentedString prints them.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A SignedData revocationInfoArchivalSet element.
 */
public class RevocationInfoArchivalAttribute 
  extends CmsAttribute {

    /**
     * Filled only by the constructor, in encounter order. getOcspResponses returns this list
     * itself, so any changes a caller makes show up here.
     */
    private List<OcspResponse> ocspResponses =
      new ArrayList<OcspResponse>();
    private List<SignedRevocationList> crls =
      new ArrayList<SignedRevocationList>();

    /**
     * Creates a @{code revocationInfoArchivalSet} element.
     *
     * @param attrVals an content
     * @throws ParseException if the first element is an unexpected type.
     */
    public RevocationInfoArchivalAttribute(
      final Sequence attrVals) throws ParseException {

        super(
          ObjectIdentifier.fromDer(
            ObjectIdentifier.
            OID_1_2_840_113583_1_1_8), // revocationInfoArchivalSet
          attrVals);

        // Zero or several values are rejected before any content is read.
        if (attrVals.size() != 1) {
            Logger.logError(
              "revocationInfoArchivalSet = " +
              attrVals);
            throw new ParseException(
              "RevocationInfoArchival " +
              "attribute shall have " +
              "only one value.", 0);
        }

        final Sequence revocationInfoArchival =
          (Sequence)
          attrVals.getElement(0);

        // tagged elements:
        //   [0] CRLs, [1] OCSP responses, [2] other revocation info
        for (int x = 0;
          x < revocationInfoArchival.size();
          ++x) {

            // Each element must be a tagged object; any other type fails this cast.
            final DERTaggedObject revInfoChoiceTag =
              (DERTaggedObject)
              revocationInfoArchival.getElement(
                x);

            switch (revInfoChoiceTag.getTagNumber()) {

                // Tag [0] holds a SEQUENCE of CRLs. Each element is parsed as a
                // SignedRevocationList, so one tag can add several CRLs; an empty SEQUENCE adds
                // none.
                case 0:
                    // CRL
                    final Sequence crls1 =
                      (Sequence)revInfoChoiceTag.
                        asExplicit();
                    for(int c = 0; c < crls1.size(); ++c) {

                      final SignedRevocationList crl =
                        new SignedRevocationList(
                          (Sequence)
                          crls1.
                          getElement(c));

                      this.crls.add(
                        crl);

                      Logger.logTrace(
                        "Found a CRL in " +
                        "PDF's SignedData" +
                        " RevocationInfoArchival.");

                    }
                    break;

                // Tag [1] holds a SEQUENCE of OCSP responses, each parsed with false as the second
                // OcspResponse argument.
                case 1:
                    // OCSP
                    final Sequence ocspResp1 =
                      (Sequence)
                      revInfoChoiceTag.
                        asExplicit();
                    for(int c = 0; c < ocspResp1.size(); ++c) {

                      final OcspResponse ocspResponse =
                        new OcspResponse(
                          (Sequence)
                          ocspResp1.
                          getElement(c), false);

                      this.ocspResponses.add(
                        ocspResponse);

                      Logger.logTrace(
                        "Found an OCSP response in " +
                        "PDF's SignedData" +
                        " RevocationInfoArchival.");

                    }
                    break;

                // Other revocation info is skipped with only a trace message, so it never appears
                // in either list.
                case 2: // otherRevInfo
                  Logger.logTrace(
                    "Ignoring otherRevInfo in " +
                    "PDF's SignedData" +
                    " RevocationInfoArchival.");
                  break;

                // Any tag number above 2 aborts the whole constructor with a ParseException, even
                // after earlier entries were read.
                default:
                    throw new ParseException(
                      "Illegal tag " +
                      revInfoChoiceTag.getTagNumber() +
                      " found in PDF's " +
                      "SignedData" +
                      " RevocationInfoArchival.", 0);

            }

        }

    }

    /**
     * @return value
     */
    public List<OcspResponse> getOcspResponses() {
      return this.ocspResponses;
    }

    /**
     * @return value
     */
    public List<SignedRevocationList> getCrls() {
      return this.crls;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toIndentedString(
      final String indent,
      final boolean indentRest) 
      throws ParseException {

        final StringBuilder sb = new StringBuilder();
        final String indent2 = indent + "    ";

        if (indentRest) {
            sb.append(indent);
        }

        sb.append("{\n");
        // OCSP responses print first and CRLs after them, each entry on its own line, all under
        // this single heading. Unlike the hash index attribute, the attribute type is not printed.
        sb.append(indent2 + "PDF's RevocationInfoArchival OCSP responses\n");

        for (final Iterator<OcspResponse> iOCSP = ocspResponses.iterator();
          iOCSP.hasNext(); ) {

            final OcspResponse ocspResp =
              iOCSP.next();

            sb.append(
              ocspResp.toIndentedString(
                indent2, true));

            sb.append("\n");
        }

        for (final Iterator<SignedRevocationList> iCRL = crls.iterator();
          iCRL.hasNext(); ) {

            final SignedRevocationList revocationList =
              iCRL.next();

            sb.append(
              revocationList.toIndentedString(
                indent2, true));

            sb.append("\n");
        }

        sb.append(indent + "}");

        return sb.toString();
    }

}
