/*
 * Answers a challenge with a mandatory signed-challenge octet string after the AsnMessage fields
 * and an optional challenge-response session ID under tag 119. parse and writeFields handle the
 * signed challenge in the same slot. applyTagged and writeOptionalFields handle the tagged ID,
 * which is written only when it is non-null.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;

public class SignedChallengeRequest extends AsnMessage
{
	private byte[] signedChallenge;
	private byte[] challengeResponseSessionId;

	public SignedChallengeRequest(int asnID, int asnVersion)
	{
		super(asnID, asnVersion);
	}
	
	@Override
	public int parse(Sequence asnSequence) throws ParseException
	{
		int counter = super.parse(asnSequence);
		Asn1Object element = asnSequence.getElement(counter++);

		if((element instanceof OctetString))
		{
			try
			{
				this.signedChallenge = ((OctetString)element).getValue();
			}
			catch (IOException iex)
			{
				throw new ParseException("Could not encode the signed challenge: " + iex.getMessage(), 0);
			}
		}
		else
		{
			throw new ParseException("Parameter \'signedChallenge\' is not of type ASNInteger", 0);
		}

		return counter;

	}

	@Override
	public void applyTagged(DERTaggedObject x) throws ParseException
	{
		switch(x.getTagNumber())
		{
		case 119: 
			// Reads the content as universal tag 4 (OCTET STRING); anything else fails the cast.
			OctetString challengeResponseSessionIDBuffer = (OctetString)x.asImplicit(4);

			try
			{
				this.challengeResponseSessionId = challengeResponseSessionIDBuffer.getValue();
			}
			catch (IOException exc)
			{
				Logger.logException(exc);
				throw new ParseException("Could not decode the challenge-response-session-ID.", 0);
			}

			// Returning keeps tag 119 from reaching the parent's handler, while other tags fall
			// through to it.
			return;
		}

		super.applyTagged(x);
	}

	@Override
	public void writeFields(Sequence asnSequence) throws ParseException
	{
		super.writeFields(asnSequence);
		asnSequence.addElement(new OctetString(this.signedChallenge));
	}

	@Override
	public void writeOptionalFields(Sequence asnSequence)
	{
		super.writeOptionalFields(asnSequence);
		if(!(this.challengeResponseSessionId == null))
		{
			asnSequence.addElement(new DERTaggedObject(new OctetString(this.challengeResponseSessionId), 119, true));
		}

	}

	public byte[] getSignedChallenge()
	{
		return this.signedChallenge;
	}

	/**
	 * Null when the message arrived without tag 119.
	 */
	public byte[] getChallengeResponseSessionId()
	{
		return this.challengeResponseSessionId;
	}
}
