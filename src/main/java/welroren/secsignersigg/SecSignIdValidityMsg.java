/*
 * Reports whether an id is valid. After the superclass fields come a boolean and then a string
 * holding the id, in that order for both parse and writeFields.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class SecSignIdValidityMsg extends PortalDesktopResultCodeMsg {
	private boolean valid;
	private String secSignId;
	
	public SecSignIdValidityMsg(int majorcomponent) {
		super(2044,1,majorcomponent);
	}
	
	
	@Override
	public int parse(Sequence seq) throws ParseException {
		int retVal = super.parse(seq);
		int parameterIndex = retVal;
		
		Asn1Object oValid = seq.getElement(parameterIndex++);
		if (oValid instanceof AsnBoolean) {
			this.valid = ((AsnBoolean) oValid).getValue();
		}
		else {
			throw new ParseException("Parameter 'valid' is not of type ASNBoolean", 0);
		}

		Asn1Object oSecSignId = seq.getElement(parameterIndex++);
		if (oSecSignId instanceof TeletexString) {
			// The element must be a TeletexString, and its toString() result is taken as the id.
			this.secSignId = oSecSignId.toString();
		}
		else {
			throw new ParseException("Parameter 'secSignId' is not of type ASNUTF8String", 0);
		}
		
		return parameterIndex;
	}

	@Override
	public void writeFields(Sequence retVal) throws ParseException {
		super.writeFields(retVal);
		
		retVal.addElement(AsnBoolean.valueOf(valid));
		// Written after the boolean so that parse finds the id in the second position.
		retVal.addElement(new TeletexString(secSignId));
	}

	public void setValid(boolean b) {
		this.valid = b; 
	}
	
	public void setSecSignId(String secSignId) {
		this.secSignId = secSignId;
	}
}
