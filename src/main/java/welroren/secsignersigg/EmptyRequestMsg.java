package welroren.secsignersigg;

import java.text.ParseException;

/**
 * The message does not contain payload information besides the result code.<br>
 * Version is given with 1.
 */
public class EmptyRequestMsg extends PortalDesktopResultCodeMsg
{
	/**
	 * Constructor.
	 * @param sessionId session id on which this message is expected
	 */
	public EmptyRequestMsg(int sessionId)
	{
		// Type code 2092 and version 1 with no fields of its own; only the base header and result
		// code are encoded.
		super(2092, 1, sessionId);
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
