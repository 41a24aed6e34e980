package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Message for sending an object key.<br>
 * Version is given with 1.
 */
public class ObjectKeyMsg extends PortalDesktopResultCodeMsg
{
	/**
	 * The object key.
	 */
	private String objectKey;

	/**
	 * Constructor
	 * @param sessionId session id on which this message is expected
	 */
	public ObjectKeyMsg(int sessionId)
	{
		// Type code 2064 and version 1; the only field after the base header is the object key
		// string.
		super(2064, 1, sessionId);
	}

	@Override
	public int parse(Sequence seq) throws ParseException
	{
		int index = super.parse(seq);
		Asn1Object param;
		
    // The object key must be a string element. Any other type rejects the whole message.
    param = seq.getElement(index++);
    if (param instanceof TeletexString)
    {
    	this.objectKey = param.toString();
    }
    else
    {
    	throw new ParseException("Parameter 'objectKey' is not of type ASNUTF8String", 0);
    }
		
		return index;
	}

	@Override
	public void writeFields(Sequence seq) throws ParseException
	{
		super.writeFields(seq);

    // Written in the same position that parse reads it from.
    seq.addElement(new TeletexString(this.objectKey));
	}

	/**
	 * @param objectKey the objectKey to set
	 */
	public void setObjectKey(String objectKey)
	{
		this.objectKey = objectKey;
	}

}
