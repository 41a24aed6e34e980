/*
 * Carries an updated user profile in a request, as one sequence after the superclass fields; parse
 * decodes it with decodeUserProfile and writeFields encodes it with encodeUserProfile.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class UpdateSecSignIDDetailsMsg extends PortalRequestMessage {
	private UserProfile detail;
	
	public UpdateSecSignIDDetailsMsg(int majorversion, int sessionId) {
		super(majorversion,sessionId);
	}
	
	@Override
	public String getMessageName() {
		return "UpdateSecSignIDDetailsMsg";
	}

	@Override
	public int parse(Sequence seq) throws ParseException {
		int retVal = super.parse(seq);
		int parameterIndex = retVal;
		
		Asn1Object oDetail = seq.getElement(parameterIndex++);
		if (oDetail instanceof Sequence) {
			// A non-sequence element raises ParseException before detail is assigned, so the
			// previous value stays.
			detail = decodeUserProfile((Sequence) oDetail);
		}
		else {
			throw new ParseException("Parameter 'detail' is not of type ASNSequenceOrSet", 0);
		}
		
		return parameterIndex;
	}

	@Override
	public void writeFields(Sequence retVal) throws ParseException {
		super.writeFields(retVal);
		
		retVal.addElement(encodeUserProfile(detail));
	}

	public UserProfile getDetail() {
		return detail;
	}
	
}
