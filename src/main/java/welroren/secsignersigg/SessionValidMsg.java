/*
 * Result-code message that reports whether a session is valid, as one boolean after the superclass
 * fields. parse rejects any non-boolean element in that slot with ParseException. writeFields
 * appends the flag in the same slot, and the flag stays false until setSessionValid is called.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class SessionValidMsg extends PortalDesktopResultCodeMsg {

	private boolean sessionValid;
	
	public SessionValidMsg(int typeId) {
		super(2100, 1, typeId);
	}

	@Override
	public int parse(Sequence seq) throws ParseException {
		int position = 0;
		position = super.parse(seq);
		
		Asn1Object obj = seq.getElement(position++);
		if (!(obj instanceof AsnBoolean)) {
			 throw new ParseException("Parameter 'sessionValid' is not of type ASNBoolean", 0);
		}
		sessionValid = ((AsnBoolean) obj).getValue();
		
		return position;
	}
	
	@Override
	public void writeFields(Sequence dest) throws ParseException {
		super.writeFields(dest);

		dest.addElement(AsnBoolean.valueOf(this.sessionValid));
	}
	
	public void setSessionValid(boolean sessionValid) {
		this.sessionValid = sessionValid;
	}
}
