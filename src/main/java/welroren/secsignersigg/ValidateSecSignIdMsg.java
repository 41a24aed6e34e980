/*
 * Requests validation of an id, carried as a single string after the superclass fields; parse
 * requires a TeletexString there and writeFields writes one at the same position.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class ValidateSecSignIdMsg extends PortalRequestMessage {
	private String secSignId;
	
	public ValidateSecSignIdMsg(int majorversion,int sessionId) {
		super(majorversion,sessionId);
	}

	@Override
	public String getMessageName() {
		return "ValidateSecSignIdMsg";
	}

	@Override
	public int parse(Sequence seq) throws ParseException {
		int retVal = super.parse(seq);
		int parameterIndex = retVal;
		
		Asn1Object oSecSignId = seq.getElement(parameterIndex++);
		if (oSecSignId instanceof TeletexString) {
			this.secSignId = oSecSignId.toString();
		}
		else {
			throw new ParseException("Parameter 'secSignId' is not of type ASNUTF8String", 0);
		}
		
		// One past the id, which is the end of this message's fields.
		return parameterIndex;
	}

	@Override
	public void writeFields(Sequence retVal) throws ParseException {
		super.writeFields(retVal);
		
		retVal.addElement(new TeletexString(secSignId));
	}

	public String getSecSignId() {
		return secSignId;
	}

}
