package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;

/**
 * Class representing the CMS SignaturePolicyIdentifier attribute.
 * 
 */
public class SignaturePolicyIdentifier extends CmsAttribute {

    private ObjectIdentifier policyId;

    private AlgorithmIdentifier hashAlgorithm;

    private byte[] hashValue;

    private Sequence qualifiers;

    /**
     * SignaturePolicyIdentifier ::= CHOICE {
     * 	SignaturePolicyId,
     * 	SignaturePolicyImplied
     * }
     * 
     * SignaturePolicyId ::= SEQUENCE {
     * 	sigPolicyId SigPolicyId,
     * 	sigPolicyHash SigPolicyHash,
     * 	sigPolicyQualifiers SEQUENCE SIZE (1..MAX) OF SigPolicyQualifierInfo OPTIONAL 
     * }
     *
     * SigPolicyId ::= OBJECT IDENTIFIER
     *
     * SigPolicyHash ::= OtherHashAlgAndValue
     * 
     * OtherHashAlgAndValue ::= SEQUENCE {
     * 	hashAlgorithm AlgorithmIdentifier,
     * 	hashValue OCTET STRING
     * }
     * @param values The attribute value set, which shall contain exactly one value
     * @throws ParseException
     */
    public SignaturePolicyIdentifier(Sequence values) throws ParseException {
	super(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_2_840_113549_1_9_16_2_15), values);

	// Exactly one value is required; the CHOICE below is read from index 0 only.
	if (values.size() != 1) {
	    Logger.logError("signaturePolicyIdentifierSet = " + values);
	    throw new ParseException("SignaturePolicyIdentifier attribute shall have only one value.", 0);
	}

	Asn1Object choice = values.getElement(0);
	// For the implied choice policyId, hashAlgorithm, hashValue and qualifiers all stay null,
	// which toIndentedString relies on.
	if (choice instanceof AsnNull) {
	    // SignaturePolicyImplied
	    Logger.logWarning("Found a signaturePolicyImplied choice. It shall not be used according to ETSI EN 319 122-1 V1.1.0.");
	} else {
	    // CHOICE sequence
	    Sequence spi = (Sequence)choice;
	    
	    // SignaturePolicyId ::= SEQUENCE
	    // SigPolicyId ::= ObjectIdentifier
	    this.policyId = (ObjectIdentifier)spi.getElement(0);
	    
	    // SigPolicyHash ::= OtherHashAlgAndValue
	    Sequence sph = (Sequence)spi.getElement(1);
	    // AlgorithmIdentifier
	    this.hashAlgorithm = new AlgorithmIdentifier((Sequence)sph.getElement(0));
	    // OctetString reading may raise IOException; it is rethrown as ParseException so callers
	    // see one exception type.
	    try {
		// OCTET STRING
		this.hashValue = ((OctetString)sph.getElement(1)).getValue();
	    }
	    catch (IOException ex) {
		throw new ParseException("IOException in sigPolicyHash: " + ex.getMessage(), 0);
	    }
	    
	    // Qualifiers are optional, so a two-element SignaturePolicyId leaves qualifiers null.
	    if (spi.size() > 2) {
		qualifiers = (Sequence)spi.getElement(2);
	    }
	}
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
	// Each field is printed only if set, so the implied choice prints just the attribute type.
	if (null != policyId)
	    buf.append(nextIndent + "Signature policy ID = " + policyId + '\n');
	if (null != hashAlgorithm)
	    buf.append(nextIndent + "hashAlgorithm = " + hashAlgorithm.toIndentedString(nextIndent, false) + '\n');
	if (null != hashValue)
	    buf.append(nextIndent + "hashValue = " + HexUtil.toHex(hashValue) + '\n');
	if (null != qualifiers)
	    buf.append(nextIndent + "sigPolicyQualifiers = " + qualifiers.toIndentedString(nextIndent, false) + '\n');

	buf.append(indent + "}");
	return buf.toString();
    }
}
