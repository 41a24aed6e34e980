/*
 * Reads the revocation values attribute in the constructor, whose value set must hold exactly one
 * value. From that value's tagged elements it keeps only the OCSP responses found under tag [1],
 * skips CRLs [0] and other revocation info [2], and rejects any other tag with a ParseException.
 * getResponses returns the list built there, and toIndentedString prints it.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * CMS attribute LTES RevocationValues, holding the contained OCSP responses.
 * 
 */
public class RevocationValues extends CmsAttribute {

    /**
     * Filled only by the constructor, and empty when no [1] element is present; getResponses hands
     * out this same list.
     */
    private List<OcspResponse> responses = new ArrayList<OcspResponse>();
    
    /**
     * Creates a new attribute revocationValues
     * @param values The attribute value set, which shall contain exactly one value
     * @throws ParseException
     */
    public RevocationValues(Sequence values) throws ParseException {
	super(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_2_840_113549_1_9_16_2_24), values);

	// Checked before getElement(0), so an empty set fails with a ParseException rather than an
	// index error.
	if (values.size() != 1) {
	    Logger.logError("revocationValuesSet = " + values);
	    throw new ParseException("LTES RevocationValues attribute shall have only one value.", 0);
	}
	
	// open single Sequence of RevocationValues
	Sequence rv = (Sequence)values.getElement(0);

	for (int i = 0; i < rv.size(); i++) {
	    // Each element is cast to DERTaggedObject; an element of any other type fails with a
	    // ClassCastException, not a ParseException.
	    DERTaggedObject dto = (DERTaggedObject)rv.getElement(i);
	    switch (dto.getTagNumber()) {
	    case 0:
		// CRLs are ignored
		Logger.logTrace("Ignoring CRL in SignedData LTES RevocationValues.");
		break;
	    case 1:
		// After explicit unwrapping, tag [1] holds a sequence with one OCSP response per element,
		// so two elements add two responses.
		Sequence otherRevocEvidence = (Sequence)dto.asExplicit();
		for (int j = 0; j < otherRevocEvidence.size(); j++) {
		    // found a valid OCSP response
		    OcspResponse response = new OcspResponse((Sequence)otherRevocEvidence.getElement(j), true);
		    responses.add(response);
		    Logger.logTrace("Found an OCSP response in SignedData LTES RevocationValues.");
		}
		break;
	    case 2:
		// otherRevInfo is ignored
		Logger.logTrace("Ignoring otherRevInfo in SignedData LTES RevocationValues.");
		break;
	    default:
		// A tag [3] element, for example, aborts the whole parse and loses the responses already
		// collected.
		throw new ParseException("Illegal tag " + dto.getTagNumber() + " found in SignedData LTES RevocationValues.", 0);
	    }
	}
    }

    public List<OcspResponse> getResponses() {
	return responses;
    }

    @Override
    public String toIndentedString(String indent, boolean enclosed) throws ParseException {
	StringBuilder buf = new StringBuilder();
	String nextIndent = indent + "    ";
	if (enclosed) {
	    buf.append(indent);
	}
	buf.append("{\n");
	buf.append(nextIndent + "LTES OCSP responses\n");
	// Only OCSP responses are printed; the skipped CRLs and otherRevInfo leave no trace.
	for(OcspResponse response : responses) {
	    buf.append(response.toIndentedString(nextIndent, true));
	    buf.append("\n");
	}
	buf.append(indent + "}");
	return buf.toString();	
    }
}
