/*
 * Base for ASN.1 messages that carry a user ID and a key ID after the AsnMessage fields, plus an
 * optional lifetime under tag 10020. parse and writeFields handle the two mandatory fields in the
 * same order, so subclasses append their own fields after them.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public abstract class AbstractUserKeyRequest extends AsnMessage
{
	private String userId;
	private int keyId;
	private long lifetime;

	protected AbstractUserKeyRequest(int asnID, int asnVersion){super(asnID, asnVersion);}
	
	@Override
	public int parse(Sequence asnSequence) throws ParseException
	{
		int counter = super.parse(asnSequence);
		// super.parse returns the index of the first unread element; each read advances it, and
		// the final value is returned so a subclass continues from there.
		Asn1Object element = asnSequence.getElement(counter++);
		if((element instanceof TeletexString))
		{
			this.userId = element.toString();
			element = asnSequence.getElement(counter++);
			if((element instanceof AsnInteger))
			{
				// intValue keeps only the low 32 bits, so 4294967301 (2^32 + 5) would be read as
				// 5.
				this.keyId = ((AsnInteger)element).toBigInteger().intValue();
			}
			else
			{
				throw new ParseException("Parameter \'keyID\' is not of type ASNInteger", 0);
			}
		}
		else
		{
			throw new ParseException("Parameter \'userID\' is not of type ASNUTF8String", 0);
		}

		return counter;
	}

	@Override
	public void applyTagged(DERTaggedObject x) throws ParseException
	{
		switch(x.getTagNumber())
		{
		case 10020: 
			// Reads the content as universal tag 2 (INTEGER); any other tag goes to the parent's
			// handler.
			this.lifetime = ((AsnInteger)x.asImplicit(2)).toBigInteger().longValue();
			break;
		default:
			super.applyTagged(x);
		}
	}

	@Override
	public void writeFields(Sequence asnSequence) throws ParseException
	{
		super.writeFields(asnSequence);
		asnSequence.addElement(new TeletexString(this.userId));
		asnSequence.addElement(new AsnInteger(BigInteger.valueOf(this.keyId)));
	}

	@Override
	public void writeOptionalFields(Sequence asnSequence)
	{
		super.writeOptionalFields(asnSequence);
		// A zero or negative lifetime is not written, so it reads back as 0.
		if(lifetime > 0L)
		{
			asnSequence.addElement(new DERTaggedObject(new AsnInteger(BigInteger.valueOf(lifetime)), 10020, true));
		}
	}

	/**
	 * @return the userId
	 */
	public String getUserId()
	{
		if (userId==null) return null;
		// Only this getter lowercases; the stored and encoded user ID keep their original case.
		return userId.toLowerCase();
	}

	/**
	 * @return the keyId
	 */
	public int getKeyId()
	{
		return keyId;
	}

	/**
	 * @return the lifetime
	 */
	public long getLifetime()
	{
		return lifetime;
	}
}
