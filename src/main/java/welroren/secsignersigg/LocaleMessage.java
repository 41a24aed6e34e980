/*
 * Adds one required language-code string after the AbstractUserRequest fields. writeFields appends
 * it as a TeletexString, and parse reads it back at that position.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Message for transmitting the locale of the receiver.
 */
public class LocaleMessage extends AbstractUserRequest
{
	/**
	 * Protected, so subclasses can read the parsed code directly.
	 */
	protected String localeLanguageCode;

	public LocaleMessage(int typeCode, int version)
	{
		super(typeCode, version);
	}

	@Override
	public int parse(Sequence seq) throws ParseException
	{
		int pos = super.parse(seq);
		Asn1Object obj = seq.getElement(pos++);
		if (obj instanceof TeletexString)
		{
			this.localeLanguageCode = obj.toString();
		}
		else
		{
			throw new ParseException("Parameter 'localeLanguageCode' is not of type ASNUTF8String", 0);
		}
		return pos;
	}

	@Override
	public void writeFields(Sequence seq) throws ParseException
	{
		//super method writes the message header info
		super.writeFields(seq);
		seq.addElement(new TeletexString(this.localeLanguageCode));
	}
}
