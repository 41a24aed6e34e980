/*
 * Carries an email's receiver, subject and body as three strings after the PortalRequestMessage
 * fields. parse reads them in that order, each required to be a TeletexString, and writeFields
 * appends them in the same order, so the two methods must change together.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Message carrying receiver, subject and text of an email.
 */
public class SendEmailMsg extends PortalRequestMessage
{
	/**
	 * Email address to sent to.
	 */
	private String receiver;
	
	/**
	 * Subject to sent.
	 */
	private String subject;
	
	/**
	 * Text to sent.
	 */
	private String mailText;

	/**
	 * Constructor for SendEmailMsg.
	 * 
	 * @param typeCode message type code
	 * @param version message version
	 * 
	 */
	public SendEmailMsg(int typeCode, int version)
	{
		super(typeCode, version);
	}

	@Override
	public String getMessageName()
	{
		return "SendEmailMsg";
	}

	@Override
	public int parse(Sequence seq) throws ParseException
	{
		// Fields of the base message come first; the returned index is where this message's own
		// fields start.
		int index = super.parse(seq);

		Asn1Object param;
		
		// A wrong element type stops parsing with a ParseException; fields already read keep their
		// new values.
		param = seq.getElement(index++);
		if (param instanceof TeletexString)
		{
			this.receiver = param.toString();
		}
		else
		{
			throw new ParseException("Parameter 'receiver' is not of type ASNUTF8String", 0);
		}

		param = seq.getElement(index++);
		if (param instanceof TeletexString)
		{
			this.subject = param.toString();
		}
		else
		{
			throw new ParseException("Parameter 'subject' is not of type ASNUTF8String", 0);
		}

		param = seq.getElement(index++);
		if (param instanceof TeletexString)
		{
			this.mailText = param.toString();
		}
		else
		{
			throw new ParseException("Parameter 'mailText' is not of type ASNUTF8String", 0);
		}

		// Returns the index just past the mail text so a subclass can continue from there: if
		// super.parse returned n, elements n to n+2 are read and n+3 is returned.
		return index;
	}

	  public String getReceiver()
	  {
	    return this.receiver;
	  }
	  
	  public String getSubject()
	  {
	    return this.subject;
	  }
	  
	  public String getMailText()
	  {
	    return this.mailText;
	  }
	  
	@Override
	public void writeFields(Sequence seq) throws ParseException
	{
		super.writeFields(seq);
		seq.addElement(new TeletexString(this.receiver));
		seq.addElement(new TeletexString(this.subject));
		seq.addElement(new TeletexString(this.mailText));
	}

}
