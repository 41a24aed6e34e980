package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Acknowledgement message without own payload.
 * Version is given with 1.
 */
public class AckMsg extends PortalDesktopResultCodeMsg
{
	/**
	 * Constructor.
	 * @param sessionId session id on which this message is expected
	 */
	public AckMsg(int sessionId)
	{
		// Type code 2042 and version 1 with no fields of its own, so the wire content is only the
		// base header and result code.
		super(2042, 1, sessionId);
	}

	@Override
	public int parse(Sequence seq) throws ParseException
	{
		return super.parse(seq);
	}

	@Override
	public void writeFields(Sequence seq) throws ParseException
	{
		super.writeFields(seq);
	}
}
