package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;

/**
 * An ASN.1 type defining a timestamp with an additional sequence number.
 */
public class ArchiveTimeStampAttribute extends CmsAttribute {

    private ArchiveTimestamp timeStampToken;
    /**
     * Stays -1 when the attribute is built from a token; only the parsing constructor records a
     * position.
     */
    private int sequenceNumber = -1;

    /**
     * Creates a @{code archiveTimeStamp}.
     *
     * @param timeStampToken a time stamp token
     */
    public ArchiveTimeStampAttribute(
        final ArchiveTimestamp timeStampToken) {

        super(
          ObjectIdentifier.fromDer(
          ObjectIdentifier.OID_0_4_0_1733_2_4));// Archive time stamp version 3

        // The token becomes the single attribute value and toIndentedString dereferences it
        // without a check, so null is rejected here.
        if (null == timeStampToken) {
            throw new NullPointerException(
              "timeStampToken is null in ArchiveTimeStampV3");
        }
        this.timeStampToken = timeStampToken;

        getAttributeValues().addElement(
          timeStampToken);
    }

    /**
     * Parses the archiveTimeStamp out of a TimeStampAttr.
     *
     * @param timeStampSet an ArchiveTimeStamp
     *        from the unsigned attribute of a CMS SignerInfo.
     * @param n the position in
     *        the SignerInfo, starting with 0.
     * @throws ParseException if the first element is an unexpected type.
     */
    public ArchiveTimeStampAttribute(
      final Sequence timeStampSet, final int n)
      throws ParseException {
        super(
          ObjectIdentifier.fromDer(
            ObjectIdentifier.
            OID_0_4_0_1733_2_4), // Archive time stamp version 3
          timeStampSet);

        // An archive time stamp attribute carries exactly one value; an empty or multi-valued set
        // is logged and rejected before any field is set.
        if (timeStampSet.size() != 1) {
            Logger.logError(
              "archiveTimeStampSet = " +
              timeStampSet);
            throw new ParseException(
              "ArchiveTimeStampV3 attribute shall have only one value.", 0);
        }

        this.sequenceNumber = n;
        
        try {
          this.timeStampToken =
            new ArchiveTimestamp(
              (Sequence)
              timeStampSet.getElement(0));
        } catch (IOException e) {
          Logger.logException(e);
          // Read failures are rethrown as ParseException with offset 0, so callers handle a single
          // failure type for malformed tokens.
          throw new ParseException(
            "IOException in ArchiveTimeStampV3 attribute: " +
            e.getMessage(), 0);
        }
    }

    /**
     * @return value
     */
    public ArchiveTimestamp getTimeStampToken() {
      return this.timeStampToken;
    }

    /**
     * Position given when parsing, starting with 0, or -1 for an attribute created from a token.
     */
    public int getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toIndentedString(
      final String indent,
      final boolean indentRest) 
      throws ParseException {

        final String indent2 =
          indent + "    ";

        final StringBuilder sb =
          new StringBuilder();

        if (indentRest) {
          sb.append(indent);
        }

        sb.append("{\n");

        sb.append(
          this.getAttributeType().toIndentedString(
            indent2, true) + '\n');

        sb.append(
          this.timeStampToken.
            toIndentedString(
              indent2, true) + "\n");

        sb.append(indent + "}");

        return sb.toString();
    }

}
