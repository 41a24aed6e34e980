/*
 * Carries a challenge as a mandatory octet string and an optional challenge-response session ID
 * under tag 119. parse reads the challenge after the AsnMessage fields, and the tagged ID arrives
 * through applyTagged. writeOptionalFields emits the ID only when it is set, so encoding mirrors
 * decoding.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;

public class ChallengeRequest extends AsnMessage
{
	private byte[] challenge;
	private byte[] challengeResponseSessionId;

	public ChallengeRequest(byte[] challengeResponseSessionId, byte[] challenge)
	{
		// Fixes the message ID and version at 1 and 1, then stores the given arrays as they are.
		this(1, 1);
		this.challengeResponseSessionId=challengeResponseSessionId;
		this.challenge = challenge;
	}
	
	public ChallengeRequest(int asnID, int asnVersion)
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
				this.challenge = ((OctetString)element).getValue();
			}
			catch (IOException exc)
			{
				throw new ParseException("Could not encode the challenge: " + exc.getMessage(),0);
			}
		}
		else
		{
			throw new ParseException("Parameter \'challenge\' is not of type ASNOctetString", 0);
		}

		return counter;
	}

	@Override
	public void applyTagged(DERTaggedObject x) throws ParseException
	{
		switch(x.getTagNumber())
		{
		case 119: 
			// Reads the content as universal tag 4 (OCTET STRING); anything else fails the cast
			// with ClassCastException.
			OctetString id = (OctetString)x.asImplicit(4);

			try
			{
				this.challengeResponseSessionId = id.getValue();
				// Returning here keeps tag 119 from also reaching the parent's handler.
				return;
			}
			catch (IOException e)
			{
				Logger.logException(e);
				throw new ParseException("Could not decode the challenge-response-session-ID.", 0);
			}
		}

		super.applyTagged(x);
	}

	@Override
	public void writeFields(Sequence asnSequence) throws ParseException
	{
		super.writeFields(asnSequence);
		asnSequence.addElement(new OctetString(this.challenge));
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

}
