package welroren.secsignersigg;

import java.text.ParseException;

/**
 * This type of msg does not contain any additional payload.
 */
public class NoPayloadMsg extends PortalDesktopResultCodeMsg {
	
	/**
	 * The constructor fixes the message type code. The body holds only the base result-code
	 * fields.
	 */
	public NoPayloadMsg(int majorcomponent) {
		super(2052,1,majorcomponent);
	}
	
	@Override
	public int parse(Sequence seq) throws ParseException {
		return super.parse(seq);
	}

	@Override
	public void writeFields(Sequence retVal) throws ParseException {
		super.writeFields(retVal);
	}

}
