package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * Message for transmitting shares to the client.
 */
public class ShareResultMessage extends AsnMessage
{
	/**
	 * Shadows any result code held by AsnMessage; this copy is the one written after the header.
	 */
	private int		resultCode;
	private byte []	encryptedShare;

	public ShareResultMessage(int resultCode, byte [] encryptedShare)
	{
		// Fixed type code 1001, version 1.
		super(1001, 1);
		this.resultCode = resultCode;
		this.encryptedShare = encryptedShare;
	}

	@Override
	public int parse(Sequence seq) throws ParseException
	{
		int pos = super.parse(seq);
		Asn1Object obj = seq.getElement(pos++);
		if (obj instanceof AsnInteger)
		{
			BigInteger bi = ((AsnInteger) obj).toBigInteger();
			this.resultCode = bi.intValue();
			
			// the encrypted share is optional
			if(pos<seq.size())
			{
				obj = seq.getElement(pos++);
				if (obj instanceof OctetString)
				{
					try
					{
						this.encryptedShare = ((OctetString) obj).getValue();
					}
					catch (IOException e)
					{
						throw new ParseException("Could not decode parameter 'encryptedShare' due to: " + e.getMessage(), 0);
					}
				}
				else
				{
					throw new ParseException("Parameter 'encryptedShare' is not of type ASNOctetString", 0);
				}
			}
		}
		else
		{
			throw new ParseException("Parameter 'resultCode' is not of type ASNInteger", 0);
		}
		return pos;
	}

	@Override
	public void writeFields(Sequence seq) throws ParseException
	{
		//super method writes the message header info
		super.writeFields(seq);
		seq.addElement(new AsnInteger(BigInteger.valueOf(this.resultCode)));
		// Mirrors the optional read: a null share writes only the result code.
		if(encryptedShare != null)
		{
			seq.addElement(new OctetString(this.encryptedShare));
		}
	}
}
