/*
 * Holds one timestamp token as the signature timestamp attribute. The token is either passed in or
 * parsed from an attribute value set. The first constructor also adds the token to the inherited
 * value set so that it is encoded. The parsing constructor keeps the given set and reads the token
 * from its only element.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;
import java.util.Objects;

/**
 * Class representing the CMS SignatureTimeStamp attribute.
 * 
 */
public class SignatureTimeStamp extends CmsAttribute {

    private ArchiveTimestamp timeStampToken;

    /**
     * @param timeStampToken
     *            A timestamp token
     */
    public SignatureTimeStamp(ArchiveTimestamp timeStampToken) {
	super(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_2_840_113549_1_9_16_2_14));
	// A null token fails here with a NullPointerException before anything is added to the value
	// set.
	Objects.requireNonNull(timeStampToken, "timeStampToken is null in SignatureTimeStamp");
	this.timeStampToken = timeStampToken;
	// Puts the token into the inherited value set. The parsing constructor skips this step because
	// its set already contains the token.
	this.getAttributeValues().addElement(timeStampToken);
    }

    /**
     * Extracts the first value of the sequence into a time stamp token.
     * 
     * @param values
     *            A sequence.
     * @throws ParseException
     *             if values do not fulfill the ASN.1.
     */
    public SignatureTimeStamp(Sequence values) throws ParseException {
	super(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_2_840_113549_1_9_16_2_14), values);

	// Zero values and two values both fail the same way.
	if (values.size() != 1) {
	    Logger.logError("signatureTimeStampSet = " + values);
	    throw new ParseException("SignatureTimeStamp attribute shall have only one value.", 0);
	}
	try {
	    // An IOException from parsing the token is rethrown as a ParseException with offset 0. A
	    // non-Sequence element fails with a ClassCastException.
	    this.timeStampToken = new ArchiveTimestamp((Sequence) values.getElement(0));
	} catch (IOException ex) {
	    Logger.logException(ex);
	    throw new ParseException("IOException in SignatureTimeStamp attribute: " + ex.getMessage(), 0);
	}
    }

    public ArchiveTimestamp getTimeStampToken() {
	return this.timeStampToken;
    }

    @Override
    public String toIndentedString(String indent, boolean enclosed) throws ParseException {
	String nextIndent = indent + "    ";
	StringBuilder buf = new StringBuilder();
	if (enclosed) {
	    buf.append(indent);
	}
	buf.append("{\n");
	buf.append(getAttributeType().toIndentedString(nextIndent, true) + '\n');
	// Both constructors leave timeStampToken non-null or throw, so no null check is needed here.
	buf.append(this.timeStampToken.toIndentedString(nextIndent, true) + "\n");
	buf.append(indent + "}");
	return buf.toString();
    }
}
