/*
 * Adds one integer auth session ID after the AsnMessage fields; parse reads it at the index the
 * parent leaves, and writeFields appends it in the same slot.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class AuthSessionIdRequest extends AsnMessage
{
	private long authSessionId;
	
	public AuthSessionIdRequest(int asnID, int asnVersion)
	{
		super(asnID, asnVersion);
	}

	@Override
	public int parse(Sequence asnSequence) throws ParseException
	{
		int counter = super.parse(asnSequence);
		Asn1Object element = asnSequence.getElement(counter++);

		if((element instanceof AsnInteger))
		{
			// longValue keeps the low 64 bits, so an integer wider than a long wraps.
			this.authSessionId = ((AsnInteger)element).toBigInteger().longValue();
		}
		else
		{
			throw new ParseException("Parameter \'authSessionID\' is not of type ASNUTF8String", 0);
		}

		return counter;
	}

	@Override
	public void writeFields(Sequence asnSequence) throws ParseException
	{
		super.writeFields(asnSequence);
		asnSequence.addElement(new AsnInteger(BigInteger.valueOf(this.authSessionId)));
	}

	/**
	 * @return the authSessionId
	 */
	public long getAuthSessionId()
	{
		return authSessionId;
	}
}
