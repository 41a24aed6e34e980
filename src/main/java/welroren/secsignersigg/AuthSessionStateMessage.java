/*
 * Carries an authentication session state and an optional user name, after the inherited
 * ClientInfo fields. writeFields emits the state as an integer and then, only when the name is
 * non-null, the name as a TeletexString. parse reads them back in that order, starting at the
 * index super.parse returns. It gives back the index after the last element it consumed. Values
 * come either from the setters before writing or from parse.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class AuthSessionStateMessage extends ClientInfo
{
	public AuthSessionStateMessage()
	{
		// Type code 5003 and version 1 are fixed for every instance.
		super(5003, 1);
	}

	private int		authSessionState;
	private String	secSignIdUserName;

	@Override
	public int parse(Sequence seq) throws ParseException
	{
		int pos = super.parse(seq);
		Asn1Object obj = seq.getElement(pos++);
		if (obj instanceof AsnInteger)
		{
			BigInteger bi = ((AsnInteger) obj).toBigInteger();
			// intValue keeps the low 32 bits of the decoded integer.
			this.authSessionState = bi.intValue();
		}
		else
		{
			throw new ParseException("Parameter 'authSessionState' is not of type ASNInteger", 0);
		}
		// The user name is optional here, as writeFields omits it when null.
		obj = pos < seq.size() ? seq.getElement(pos++) : null;
		if (obj instanceof TeletexString)
		{
			this.secSignIdUserName = obj.toString();
		}
		else if (obj != null)
		{
			throw new ParseException("Parameter 'secSignIdUserName' is not of type ASNUTF8String", 0);
		}
		return pos;
	}

	@Override
	public void writeFields(Sequence seq) throws ParseException
	{
		super.writeFields(seq);
		seq.addElement(new AsnInteger(BigInteger.valueOf(this.authSessionState)));
		// A null name is written as nothing at all, so a round trip turns null into an absent
		// element.
		if (null != this.secSignIdUserName)
		{
			seq.addElement(new TeletexString(secSignIdUserName));
		}
	}

	/**
	 * @param authSessionState
	 *            the authSessionState to set
	 */
	public void setAuthSessionState(int authSessionState)
	{
		this.authSessionState = authSessionState;
	}

	/**
	 * @param secSignIdUserName
	 *            the secSignIdUserName to set
	 */
	public void setSecSignIdUserName(String secSignIdUserName)
	{
		this.secSignIdUserName = secSignIdUserName;
	}
}
