/*
 * Returns a user profile as one sequence after the superclass fields; parse decodes it with
 * decodeUserProfile and writeFields encodes it with encodeUserProfile at the same position.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class SecSignIDDetailsMsg extends PortalDesktopResultCodeMsg {
	private UserProfile detail;
	
	public SecSignIDDetailsMsg(int majorcomponent) {
		super(2090,1,majorcomponent);
	}
	
	@Override
	public int parse(Sequence seq) throws ParseException {
		int retVal = super.parse(seq);
		int parameterIndex = retVal;
		
		Asn1Object oDetailSequence = seq.getElement(parameterIndex++);
		if (oDetailSequence instanceof Sequence) {
			detail = decodeUserProfile((Sequence) oDetailSequence);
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

	/**
	 * Sets the profile that writeFields encodes; a later parse replaces it with the decoded one.
	 */
	public void setDetail(UserProfile su) {
		this.detail = su; 
	}

}
