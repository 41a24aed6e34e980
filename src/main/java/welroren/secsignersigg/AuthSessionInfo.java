/*
 * Carries an authentication session ID, its expiration date and a pass-icon byte array, read and
 * written after the fields ClientInfo handles. parse reads the three values in that order,
 * starting where super.parse stops, and writeFields appends them in the same order, so the two
 * must change together. The session flag given to the constructor is only stored; neither parse
 * nor writeFields uses it.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

/**
 * Authentication session info: session ID, expiration date and pass icons.
 */
public class AuthSessionInfo extends ClientInfo {
	
	private long authSessionId;
	private Date expirationDate;
	private byte[] passIcons;
	private int sessionFlag;
	
	/**
	 * @param sessionFlag The session flag.
	 */
	public AuthSessionInfo(int sessionFlag) {
		super(5001, 1);
		this.sessionFlag = sessionFlag;
	}

	@Override
	public int parse(Sequence requestSequence) throws ParseException {
		int pos = super.parse(requestSequence);
		Asn1Object object = requestSequence.getElement(pos++);
		
		// longValue keeps only the low 64 bits, so an ID wider than a long wraps without an error.
		if (object instanceof AsnInteger)
			authSessionId = ((AsnInteger)object).toBigInteger().longValue();
		else
			throw new ParseException("Parameter 'authSessionID' is not of type ASNInteger", 0);
		
		object = requestSequence.getElement(pos++);
		
		if (object instanceof AsnTime)
			expirationDate = ((AsnTime)object).getDate();
		else
			throw new ParseException("Parameter 'expirationDate' is not of type ASNTime", 0);
		
		object = requestSequence.getElement(pos++);
		
		if (object instanceof OctetString)
		{
			try
			{
				passIcons = ((OctetString)object).getValue();
			}
			catch (IOException e)
			{
				Logger.logException(e);
				// The IOException is logged and then rethrown as a ParseException, so callers only
				// deal with one exception type.
				throw new ParseException("Could not read PassIcons value: " + e.getMessage(), 0);
			}
		}
		else
		{
			throw new ParseException("Parameter 'passIcons' is not of type ASNOctetString", 0);
		}
		
		// Returns the index after passIcons so that an override or parseOptional continues from
		// there.
		return pos;
	}
	
	@Override
	public void writeFields(Sequence requestSequence)
		throws ParseException
	{
		super.writeFields(requestSequence);
		
		requestSequence.addElement(new AsnInteger(BigInteger.valueOf(authSessionId)));
		requestSequence.addElement(new AsnTime(expirationDate, true));
		requestSequence.addElement(new OctetString(passIcons));
	}

	/**
	 * @param authSessionId The authSessionId to set.
	 */
	public void setAuthSessionId(long authSessionId) {
		this.authSessionId = authSessionId;
	}

	/**
	 * @param expirationDate The expirationDate to set.
	 */
	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	/**
	 * @param saltList The passIcons to set.
	 */
	public void setPassIcons(byte[] saltList) {
		// The array is stored as given, not copied, so later changes by the caller show up in the
		// writeFields output.
		this.passIcons = saltList;
	}
}
