/*
 * Carries one message as a sequence after the superclass fields; parse decodes it with
 * decodeMessage and writeFields encodes it with encodeMessage at the same position.
 */
package welroren.secsignersigg;

import java.text.ParseException;

import welroren.mobile.portal.bo.SdeMessage;

public class SendMessageMsg extends PortalDesktopResultCodeMsg {
	private SdeMessage message;
	
	public SendMessageMsg(int majorcomponent) {
		super(2046,1,majorcomponent);
	}
	
	@Override
	public int parse(Sequence seq) throws ParseException {
		int retVal = super.parse(seq);
		int parameterIndex = retVal;
		
		Asn1Object oMessage = seq.getElement(parameterIndex++);
		if (oMessage instanceof Sequence) {
			message = decodeMessage((Sequence) oMessage);
		}
		else {
			throw new ParseException("Parameter 'message' is not of type ASNSequenceOrSet", 0);
		}
		
		return parameterIndex;
	}

	@Override
	public void writeFields(Sequence retVal) throws ParseException {
		super.writeFields(retVal);
		
		retVal.addElement(encodeMessage(message));
	}

	/**
	 * Sets the message that writeFields encodes; a later parse replaces it.
	 */
	public void setMessage(SdeMessage message) {
		this.message = message;
	}
}
