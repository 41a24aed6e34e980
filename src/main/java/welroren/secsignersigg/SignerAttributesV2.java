/*
 * Represents the SignerAttributesV2 CMS attribute, which holds the signer's attribute certificates
 * and an optional claimed-attributes title. One constructor builds the attribute values from given
 * certificates. The other parses decoded values: it collects certificates from certified-attribute
 * entries and turns claimed attributes into the signerTitle text. CmsSignerInfo reads both results
 * through the getters, and unsupported alternatives make parsing fail.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.Objects;

public class SignerAttributesV2 extends CmsAttribute {
	private AltCertificateParser[] attributes;
    
	private String signerTitle;

	
	/**
	 * Creates an unsigned CMS attribute containing SignerAttributesV2
	 * @param theAttributes  the signer's own attribute certificate objects
	 */
	public SignerAttributesV2(AltCertificateParser[] theAttributes) {
		super(ObjectIdentifier.fromDer(ObjectIdentifier.OID_0_4_0_19122_1_1));
		// Null and empty arrays are both rejected, the empty case also with NullPointerException,
		// so a built attribute always carries at least one certificate.
		Objects.requireNonNull(theAttributes,"attribute certs is null in SignerAttributesV2");
		if (theAttributes.length < 1) {
			throw new NullPointerException("0 attribute certs in SignerAttributesV2");
		}
		attributes = theAttributes;
		Sequence certifiedAttributesV2 = getAttributeValues();
		// Each certificate becomes its own attribute value: a SEQUENCE holding a [1] tagged
		// SEQUENCE, which holds the certificate tagged [0]. signerTitle stays null on this path.
		for (AltCertificateParser attributeCertificate : attributes) {
			Sequence element1 = new Sequence(true);
			certifiedAttributesV2.addElement(element1);
			Sequence seq2 = new Sequence(true);
			element1.addElement(new DERTaggedObject(seq2,1,false));
			seq2.addElement(new DERTaggedObject(attributeCertificate, 0,false));
		}
	}

    
	/**
	 * Creates a new SignerAttributesV2 parser instance.
	 * @param seq  sequence with SignerAttributesV2 attributes
	 * @throws ParseException
	 */
    protected SignerAttributesV2 (Sequence seq) throws ParseException  {
		super(ObjectIdentifier.fromDer(ObjectIdentifier.OID_0_4_0_19122_1_1), seq);
		
		LinkedList<AltCertificateParser> tempAux = new LinkedList<>(); 
		
		// Certificates accumulate over all values in order; a repeated [0] entry replaces
		// signerTitle.
		for (int i = 0; i < seq.size(); ++i) {
			Sequence avSeq = (Sequence)seq.getElement(i);
			for (int j = 0; j < avSeq.size(); ++j) {
				DERTaggedObject elem = (DERTaggedObject) avSeq.getElement(j);
				int tag = elem.getTagNumber();
				// Every entry is read as an explicit tag around a sequence; an untagged entry or
				// non-sequence content raises ClassCastException.
				Sequence attrSigSeq = (Sequence) elem.asExplicit();
				switch (tag) {
					case 0:	signerTitle=AltCertificateParser.attributesToString(AltCertificateParser.parseAttributes(attrSigSeq)); break;
					case 1:
						Sequence certifiedAttributes = attrSigSeq;
						// Inside certified attributes only [0] attribute certificates are
						// accepted; [1] and unknown tags abort with a ParseException.
						for (int k = 0; k < certifiedAttributes.size(); ++k) {
							DERTaggedObject elem2 = (DERTaggedObject) certifiedAttributes.getElement(k);
							int tag2 = elem2.getTagNumber();
							switch (tag2) {
								case 0: tempAux.add(new AltCertificateParser((Sequence)elem2.asExplicit())); break;
								case 1: throw new ParseException("otherAttributeCertificate not supported in SignerAttributesV2 "+attrSigSeq,0);
								default: throw new ParseException("Unknown tag "+tag2+" in certifiedAttributesV2",0);
							}
						}
						break;
					case 2: throw new ParseException("signedAssertions not supported in SignerAttributesV2",0);
					default: throw new ParseException("Unknown tag "+tag+" in SignerAttributesV2",0);
				}
			}
		}		
		attributes = tempAux.toArray(new AltCertificateParser[0]);
    }

    
	/**
	 * If the signer puts his own attribute certificate in the SignerAttributesV2 attribute.
	 * @return the signer's own attribute certificates
	 */
	public AltCertificateParser[] getAttributes() {
		return attributes;
	}

	
	/**
	 * If the signer inserts his own human readable attributes like his name or title into a signature.
	 * @return human readable attributes in the given order
	 */
	public String getSignerTitle() {
		return signerTitle;
	}

	
	@Override
	public String toIndentedString(String indent, boolean isPrimitiveOctetString) throws ParseException {
		String ind1 = indent+"    ";
		String ind2 = indent+"        ";
		String ind3 = indent+"            ";
		StringBuilder str = new StringBuilder();
		if (isPrimitiveOctetString) {
			str.append(indent);
		}
        str.append("{\n");
        str.append(getAttributeType().toIndentedString(ind1,true)+'\n');
        
        // Prints the attribute type and then each certificate; signerTitle is not part of the
        // output.
        for (AltCertificateParser cert : attributes) {
        	str.append(ind1 + "{\n");
        	str.append(ind2 + "attribute certificate = " +'\n');
        	str.append(ind2 + "issuer =" +'\n');
        	str.append(ind2 + "{\n");
        	str.append(cert.toIndentedString(ind3,true)+"\n");
        	str.append(ind2 + "}\n");
        	str.append(ind1 + "}\n");
        }
        str.append(indent+"}");
        return str.toString();
	}	
}
