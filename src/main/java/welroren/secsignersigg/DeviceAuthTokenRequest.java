/*
 * Carries a session ID, a user ID, a device index and an auth token as four mandatory fields, in
 * that order, after the AsnMessage fields, plus an optional OS version under tag 108. parse fails
 * with ParseException at the first field of the wrong type. writeFields writes the same four
 * fields in the same order, so the two methods must change together.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

public class DeviceAuthTokenRequest extends AsnMessage
{
	private long sessionId;
	private String userId;
	private long deviceIndex;
	private String osVersion;
	private byte[] authToken;
	
	public DeviceAuthTokenRequest(int asnID, int asnVersion)
	{
		super(asnID, asnVersion);
	}

	@Override
	public int parse(Sequence asnSequence) throws ParseException
	{
		int counter = super.parse(asnSequence);
		Asn1Object element = asnSequence.getElement(counter++);

		// Each field is type-checked before its value is taken; a mismatch stops parsing there and
		// leaves the earlier fields already set.
		if(element instanceof AsnInteger)
		{
			this.sessionId = ((AsnInteger)element).toBigInteger().longValue();
		}
		else
		{
			throw new ParseException("Parameter \'sessionId\' is not of type ASNInteger", 0);
		}
		
		element=asnSequence.getElement(counter++);
		if (element instanceof TeletexString)
		{
			this.userId=element.toString();
		}
		else
		{
			throw new ParseException("Parameter \'userID\' is not of type ASNUTF8String", 0);
		}
		
		element=asnSequence.getElement(counter++);
		if (element instanceof AsnInteger)
		{
			this.deviceIndex=((AsnInteger)element).toBigInteger().longValue();
		}
		else
		{
			throw new ParseException("Parameter \'deviceIndex\' is not of type ASNInteger", 0);
		}
		
		element=asnSequence.getElement(counter++);
		if (element instanceof OctetString)
		{
			try
			{
				this.authToken=((OctetString)element).getValue();
			}
			catch (IOException e)
			{
				// The IOException is replaced by a ParseException, and its message is not carried
				// along.
				throw new ParseException("Cant parse parameter \'authToken\'",0);
			}
		}
		else
		{
			throw new ParseException("Parameter \'authToken\' is not of type ASNOctetString",0);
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
			// A null result is only logged; osVersion keeps its previous value, and the tag still
			// counts as handled.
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
		asnSequence.addElement(new TeletexString(this.userId));
		asnSequence.addElement(new AsnInteger(BigInteger.valueOf(this.deviceIndex)));
		asnSequence.addElement(new OctetString(authToken));
	}

	@Override
	public void writeOptionalFields(Sequence asnSequence)
	{
		super.writeOptionalFields(asnSequence);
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

	
	/**
	 * @return the userId
	 */
	public String getUserId()
	{
		// Unlike AbstractUserKeyRequest.getUserId, this returns the ID in the case it was
		// received.
		return userId;
	}

	/**
	 * @return the deviceIndex
	 */
	public long getDeviceIndex()
	{
		return deviceIndex;
	}

	/**
	 * @return the authToken
	 */
	public byte[] getAuthToken()
	{
		return authToken;
	}
}
