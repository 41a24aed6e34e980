package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Message carrying the email address to send a confirmation email to.
 */
public class SendConfirmEmailMsg extends PortalRequestMessage
{
	/**
	 * Email address to send confirm link to.
	 */
	private String email;

	/**
	 * Constructor for SendConfirmEmailMsg.
	 * 
	 * @param typeCode message type code
	 * @param version message version
	 * 
	 */
	public SendConfirmEmailMsg(int typeCode, int version)
	{
		// The type code and version come from the caller and are not fixed for this class.
		super(typeCode, version);
	}

	@Override
	public String getMessageName()
	{
		return "SendConfirmEmailMsg";
	}

	@Override
	public int parse(Sequence seq) throws ParseException
	{
		int index = super.parse(seq);

		// The email address is the only field after the base header. Any other element type
		// rejects the message.
		Asn1Object param = seq.getElement(index++);
		if (param instanceof TeletexString)
		{
			this.email = param.toString();
		}
		else
		{
			throw new ParseException("Parameter 'email' is not of type ASNUTF8String", 0);
		}

		return index;
	}

	@Override
	public void writeFields(Sequence seq) throws ParseException
	{
		super.writeFields(seq);
		// Writes the single field in the same position that parse reads it from.
		seq.addElement(new TeletexString(this.email));
	}

	public String getEmail()
	{
		return this.email;
	}
}
