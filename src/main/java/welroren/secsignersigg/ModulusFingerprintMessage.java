/*
 * Holds one byte array, the modulus fingerprint, directly after the AsnMessage fields. writeFields
 * appends it as an OctetString. parse expects exactly that element next, rejects any other type,
 * rewraps any decode IOException as a ParseException, and returns the following index.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;

/**
 * Message for transmitting the modulus fingerprint to the receiver.
 */
public class ModulusFingerprintMessage extends AsnMessage
{
	private byte [] modFingerprint;

	public ModulusFingerprintMessage(int typeCode, int version)
	{
		super(typeCode, version);
	}

	@Override
	public int parse(Sequence seq) throws ParseException
	{
		int pos = super.parse(seq);
		Asn1Object obj = seq.getElement(pos++);
		if (obj instanceof OctetString)
		{
			try
			{
				// getValue may throw IOException, which is why this call alone sits in the try
				// block.
				this.modFingerprint = ((OctetString) obj).getValue();
			}
			catch (IOException e)
			{
				throw new ParseException("Could not get the modulus fingerprint from the message: " + e.getMessage(), 0);
			}
		}
		else
		{
			throw new ParseException("Parameter 'modFingerprint' is not of type ASNOctetString", 0);
		}
		return pos;
	}

	@Override
	public void writeFields(Sequence seq) throws ParseException
	{
		//super method writes the message header info
		super.writeFields(seq);
		seq.addElement(new OctetString(this.modFingerprint));
	}

	/**
	 * @return the modFingerprint
	 */
	public byte [] getModFingerprint()
	{
		// Returns the stored array itself, not a copy.
		return modFingerprint;
	}
}
