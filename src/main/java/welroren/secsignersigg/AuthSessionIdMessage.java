/*
 * Carries one authentication session id as a 64-bit value, appended as an ASN.1 integer after the
 * inherited ClientInfo fields. The caller picks the type code and version. writeFields and parse
 * mirror each other, so the id sits at the same position in both.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class AuthSessionIdMessage extends ClientInfo
{
	private long authSessionId;

	public AuthSessionIdMessage(int typeCode, int version)
	{
		super(typeCode, version);
	}

	@Override
	public int parse(Sequence seq) throws ParseException
	{
		int pos = super.parse(seq);
		Asn1Object obj = seq.getElement(pos++);
		if (obj instanceof AsnInteger)
		{
			BigInteger bi = ((AsnInteger) obj).toBigInteger();
			// longValue keeps only the low 64 bits, so an encoded integer wider than a long is
			// silently truncated.
			this.authSessionId = bi.longValue();
		}
		else
		{
			throw new ParseException("Parameter 'authSessionID' is not of type ASNUTF8String", 0);
		}
		return pos;
	}

	@Override
	public void writeFields(Sequence seq) throws ParseException
	{
		//super method writes the message header info
		super.writeFields(seq);
		seq.addElement(new AsnInteger(BigInteger.valueOf(this.authSessionId)));
	}

	public long getAuthSessionId()
	{
		return this.authSessionId;
	}
}
