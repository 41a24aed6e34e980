package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Ping message without own payload.
 * Version is given with 1.
 */
public class PingMsg extends PortalDesktopResultCodeMsg
{
	/**
	 * Constructor.
	 * @param sessionId session id on which this message is expected
	 */
	public PingMsg(int sessionId)
	{
		// Type code 2063 and version 1 with no fields of its own; used only for the base header
		// and result code.
		super(2063, 1, sessionId);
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
