/*
 * Parses the signer-location attribute into country, locality and postal address lines, and joins
 * them into the text that CmsSignerInfo stores as the signer location.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Collection;
import java.util.LinkedList;

public class SignerLocation extends CmsAttribute {

	private String country;
    private String locality;
    private Collection<String> postalAddresses = new LinkedList<>();
    

	protected SignerLocation (Sequence sequence) throws ParseException {
		super(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_2_840_113549_1_9_16_2_17), sequence);
		// Each value holds tagged entries: [0] country, [1] locality, and [2] a sequence of postal
		// address lines. Other tags throw, later country or locality entries overwrite earlier
		// ones, and address lines accumulate.
		for (int i = 0; i < sequence.size(); ++i) {
			Sequence seq = (Sequence)sequence.getElement(i);
			for (int j = 0; j < seq.size(); ++j) {
				DERTaggedObject elem = (DERTaggedObject) seq.getElement(j);
				int tag = elem.getTagNumber();
				Asn1Object seq2 = elem.asExplicit();
				switch (tag) {
					case 0: country=seq2.toString(); break;
					case 1: locality=seq2.toString(); break;
					case 2: Sequence postAddr = (Sequence)seq2;
							for (int k=0; k<postAddr.size(); ++k) {
								postalAddresses.add(postAddr.getElement(k).toString());
							}
							break;
					default: throw new ParseException("Unknown tag "+tag+" in SignerLocation",0);
				}
			}
		}		
	}
	
	
	/**
	 * Joins the parts that are present with ", " in the order country, locality, addresses:
	 * country X, locality Y and address line Z give "X, Y, Z"; with nothing present the result is
	 * an empty string.
	 */
	public String getLocationText() {
		StringBuilder sb = new StringBuilder();
		if (null != country) {
			sb.append(country);
		}
		if (null != locality) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(locality);
		}
		for (String address : postalAddresses) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(address);
		}
		return sb.toString();
	}
	
	
    @Override
    public String toIndentedString(String indent, boolean isPrimitiveOctetString) {
    	String ind1 = indent+"    ";
        StringBuilder str = new StringBuilder();
        if (isPrimitiveOctetString) {
            str.append(indent);
        }
        str.append("{\n");
        str.append(getAttributeType().toIndentedString(ind1,true)+'\n');
        // Absent fields are skipped rather than printed as null.
        if (null != country) str.append(ind1 +"country = "+ country +'\n');
        if (null != locality) str.append(ind1 +"locality = "+ locality +'\n');
        for (String address : postalAddresses) {
        	str.append(ind1 +"postal address = "+ address +'\n');
        }
        str.append(indent+"}");
        return str.toString();
    }
}
