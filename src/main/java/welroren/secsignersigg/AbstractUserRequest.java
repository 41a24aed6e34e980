package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * Base of the SecSign ID app messages that act for a user: after the client information they
 * carry the user ID, the ID of the user's key and the index of the device, which the server
 * checks before it handles the message.
 */
public abstract class AbstractUserRequest extends ClientInfo
{
	private String userId;
	private int keyId;
	private long deviceIndex;

	protected AbstractUserRequest(int typeCode, int version)
	{
		super(typeCode, version);
	}

	@Override
	public int parse(Sequence sequence) throws ParseException
	{
		// This class's own fields follow the client information, so reading starts at the offset
		// the superclass returns.
		int offset = super.parse(sequence);

		Asn1Object obj = sequence.getElement(offset++);
		if (obj instanceof TeletexString) {
			userId = obj.toString();
		} else {
			throw new ParseException("Parameter 'userID' is not of type ASNUTF8String", 0);
		}

		obj = sequence.getElement(offset++);
		if (obj instanceof AsnInteger) {
			// intValue keeps only the low 32 bits of the integer.
			keyId = ((AsnInteger)obj).toBigInteger().intValue();
		} else {
			throw new ParseException("Parameter 'keyID' is not of type ASNInteger", 0);
		}

		obj = sequence.getElement(offset++);
		if (obj instanceof AsnInteger) {
			// longValue keeps only the low 64 bits of the integer.
			deviceIndex = ((AsnInteger)obj).toBigInteger().longValue();
		} else {
			throw new ParseException("Parameter 'deviceIndex' is not of type ASNInteger", 0);
		}
		// This offset is just past deviceIndex, where a subclass continues reading its own fields.
		return offset;
	}

	@Override
	public void writeFields(Sequence sequence) throws ParseException
	{
		// The client information goes first, matching parse.
		super.writeFields(sequence);
		// same order as parse reads them
		sequence.addElement(new TeletexString(userId));
		sequence.addElement(new AsnInteger(BigInteger.valueOf(keyId)));
		sequence.addElement(new AsnInteger(BigInteger.valueOf(deviceIndex)));
	}

	/** Returns the user ID in lower case, as the server compares user IDs without regard to case. */
	public String getUserId()
	{
		return userId == null ? null : userId.toLowerCase();
	}

	public int getKeyId()
	{
		return keyId;
	}

	public long getDeviceIndex()
	{
		return deviceIndex;
	}
}
