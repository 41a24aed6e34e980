package welroren.secsignersigg;

import java.text.ParseException;
import java.util.LinkedList;

/**
 * Parsed form of the SignerAttributes CMS attribute: an optional human readable signer title and
 * any attribute certificates the signer embedded.
 */
public class SignerAttributes extends CmsAttribute {
	
	private AltCertificateParser[] attributes;
    
	private String signerTitle;
	
    
    /**
     * Creates a new SignerAttributes parser instance.
     * @param seq  sequence with SignerAttributes attributes
     * @throws ParseException
     */
    protected SignerAttributes (Sequence seq) throws ParseException  {
		super(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_2_840_113549_1_9_16_2_18), seq);
		
		LinkedList<AltCertificateParser> tempAux = new LinkedList<>(); 
		
		// Each attribute value is a sequence of tagged choices; several values or entries may
		// occur, and a later tag [0] overwrites an earlier title.
		for (int i = 0; i < seq.size(); ++i) {
			Sequence avSeq = (Sequence)seq.getElement(i);
			for (int j = 0; j < avSeq.size(); ++j) {
				DERTaggedObject elem = (DERTaggedObject) avSeq.getElement(j);
				int tag = elem.getTagNumber();
				Sequence seq2 = (Sequence) elem.asExplicit();
				// Tag [0] holds claimed attributes, turned into one readable string; tag [1] holds
				// one attribute certificate; any other tag rejects the whole attribute.
				switch (tag) {
					case 0:	signerTitle=AltCertificateParser.attributesToString(AltCertificateParser.parseAttributes(seq2)); break;
					case 1: tempAux.add(new AltCertificateParser(seq2)); break;
					default: throw new ParseException("Unknown tag "+tag+" in SignerAttributes",0);
				}
			}
		}		
		// Always an array, empty when no tag [1] entry was present, so callers can iterate without
		// a null check.
		attributes = tempAux.toArray(new AltCertificateParser[0]);
    }
	
    
	/**
	 * If the signer puts his own attribute certificate in the SignerAttributes attribute.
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
        
        // The attribute type line is always printed; one braced block follows per attribute
        // certificate, none when the array is empty.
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
