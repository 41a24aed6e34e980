package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

/**
* GetSecSignIdAuthSessionState response.
*/
public class SRGetSecSignIdAuthSessionStateResponse extends SRMessage {
	// -------------------------------------------------------------------------
	/**
	* Creates a new GetSecSignIdAuthSessionStateResponse.
	*
	* @param	state	the authentication session state
	* @param	message additional parameters (may be null)
	*/
	public SRGetSecSignIdAuthSessionStateResponse(int state, String message) {
		this.state = state;
		this.message = message;
	}
	
	// -------------------------------------------------------------------------
	/**
	* Parses a GetSecSignIdAuthSessionStateResponse from ASN.1 structure.
	*/
	public SRGetSecSignIdAuthSessionStateResponse(Sequence seq) throws ParseException {
		// intValue() keeps only the low 32 bits, so a state beyond int range is silently changed
		// rather than rejected.
		state = ((AsnInteger)seq.getElement(0)).toBigInteger().intValue();
		if (seq.size() > 1) {
			// optional message, only tag 1 is allowed
			for (int i = 1; i < seq.size(); i++) {
				DERTaggedObject optionalData = (DERTaggedObject)(seq.getElement(i));
				int tagNumber = optionalData.getTagNumber();
				if (tagNumber == 1) {
					message = optionalData.asExplicit().toString();
				} else {
					throw new ParseException(
							"Illegal tag " + tagNumber +
							" in SRGetSecSignIdAuthSessionStateResponse.", 0);
				}
			}
		}
	}
	
	// -------------------------------------------------------------------------
	/**
	* Returns the ASN.1 representation of this message.
	*/
	@Override
	protected DERTaggedObject toAsn1() {
		Sequence seq = new Sequence(true);
		seq.addElement(new AsnInteger(BigInteger.valueOf(state)));
		// A null message is left out entirely, which the parser reads back as null, so null
		// round-trips.
		if (null != message) {
			seq.addElement(new DERTaggedObject(new TeletexString(message), 1, false));
		}
		// Tag 16 identifies this response type.
		return new DERTaggedObject(seq, 16, false);
	}
	
	// -------------------------------------------------------------------------
	/**
	* Returns the authentication session state contained in this object.
	*
	* @return the state
	*/
	public int getState() {
		return state;
	}
	
	// -------------------------------------------------------------------------
	/**
	* Returns the type of this message.
	*/
	@Override
	public String getTypeName() {
		return "SRGetSecSignIdAuthSessionStateResponse";
	}

	// -------------------------------------------------------------------------
	private int		state			= 0;
	private String	message			= null;
}
