package welroren.secsignersigg;

/**
* Reply to a verified challenge: the cookie of the SecRouter session.
*/
public class SRCookieResponse extends SRMessage {
	// -------------------------------------------------------------------------
	/**
	* Creates a new SRCookieResponse.
	*
	* @param	cookie	the session cookie
	*/
	public SRCookieResponse(String cookie) {
		this.cookie = cookie;
	}

	// -------------------------------------------------------------------------
	/**
	* Parses a SRCookieResponse from ASN.1 structure.
	*
	* @param	seq		the ASN.1 structure to parse
	*/
	public SRCookieResponse(Sequence seq) {
		// The cookie is the string form of the first element of the sequence.
		cookie = seq.getElement(0).toString();
	}

	// -------------------------------------------------------------------------
	/**
	* Returns the ASN.1 representation of this object.
	*/
	@Override
	protected DERTaggedObject toAsn1() {
		Sequence seq = new Sequence(true);
		// The cookie is written as a TeletexString, the only element of the sequence.
		seq.addElement(new TeletexString(cookie));
		// Tag 21 follows the verify signed challenge request (20) it answers.
		return new DERTaggedObject(seq, 21, false);
	}

	// -------------------------------------------------------------------------
	/**
	* Returns the session cookie.
	*/
	public String getCookie() {
		return cookie;
	}

	// -------------------------------------------------------------------------
	/**
	* Returns the type of this message.
	*/
	@Override
	public String getTypeName() {
		return "SRCookieResponse";
	}

	// -------------------------------------------------------------------------
	private String cookie;
}
