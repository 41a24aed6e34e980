/*
 * Extends the user and key ID request with a mandatory session ID after the key ID and an optional
 * OS version under tag 108. Tags other than 108 go to AbstractUserKeyRequest, which handles
 * lifetime tag 10020 and passes the rest on to AsnMessage.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class UserKeySessionRequest extends AbstractUserKeyRequest
{
	private long sessionId;
	private String osVersion;
	
	public UserKeySessionRequest(int asnID, int asnVersion)
	{
		super(asnID, asnVersion);
	}

	@Override
	public int parse(Sequence asnSequence) throws ParseException
	{
		// super.parse has already consumed the AsnMessage fields, the user ID and the key ID, so
		// the session ID is the next element.
		int counter = super.parse(asnSequence);
		Asn1Object element = asnSequence.getElement(counter++);

		if(element instanceof AsnInteger)
		{
			this.sessionId = ((AsnInteger)element).toBigInteger().longValue();
		}
		else
		{
			throw new ParseException("Parameter \'sessionId\' is not of type ASNInteger", 0);
		}

		return counter;
	}

	@Override
	public void applyTagged(DERTaggedObject x) throws ParseException
	{
		switch (x.getTagNumber())
		{
		case 108:
			TeletexString os = (TeletexString)x.asImplicit(12);
			if(!(os == null))
			{
				this.osVersion = os.toString();
			}
			else
			{
				Logger.logError("Could parameter tagged as \'asnOsVersion\' is null.");
			}

			return;
		}

		super.applyTagged(x);
	}

	@Override
	public void writeFields(Sequence asnSequence) throws ParseException
	{
		super.writeFields(asnSequence);
		asnSequence.addElement(new AsnInteger(BigInteger.valueOf(this.sessionId)));
	}

	@Override
	public void writeOptionalFields(Sequence asnSequence)
	{
		super.writeOptionalFields(asnSequence);
		// The OS version is written only when it is set, matching the optional tag that
		// applyTagged reads.
		if(!(this.osVersion == null))
		{
			asnSequence.addElement(new DERTaggedObject(new TeletexString(this.osVersion), 108, true));
		}

	}

	public long getSessionId()
	{
		return this.sessionId;
	}

	public String getOsVersion()
	{
		return this.osVersion;
	}
}
