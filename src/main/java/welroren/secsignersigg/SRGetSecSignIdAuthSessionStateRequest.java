package welroren.secsignersigg;

import java.text.ParseException;

/**
* GetSecSignIdAuthSessionState request.
*/
public class SRGetSecSignIdAuthSessionStateRequest extends SRMessage {
	// -------------------------------------------------------------------------
	/**
	* Creates a new GetSecSignIdAuthSessionStateRequest.
	*
	* @param	sessionId	the session id
	* @param	cleanUp		the boolean flag of this request
	* @param	sco			additional parameters
	*/
	public SRGetSecSignIdAuthSessionStateRequest(String sessionId,
												 boolean cleanUp,
												 String sco) {
		this.sessionId	= sessionId;
		this.flag		= cleanUp;
		this.optionalValue = sco;
	}
	
	// -------------------------------------------------------------------------
	/**
	* Parses a GetSecSignIdAuthSessionStateRequest from ASN.1 structure.
	*/
	public SRGetSecSignIdAuthSessionStateRequest(Sequence seq) throws ParseException {
		sessionId = seq.getElement(0).toString();
		// The flag must be present; a request with fewer than two elements fails here or before.
		flag = ((AsnBoolean)seq.getElement(1)).getValue();
		// The third element is optional on input, although toAsn1() always writes it.
		if (seq.size() > 2) {
			DERTaggedObject optionalData = (DERTaggedObject)(seq.getElement(2));
			int tagNumber = optionalData.getTagNumber();
			// Only explicit tag 0 carries the optional value; other tags are logged and ignored,
			// leaving optionalValue null, so newer senders stay readable.
			if (tagNumber == 0) {
				optionalValue = optionalData.asExplicit().toString();
			} else {
				Logger.logWarning(
						"Found unsupported optional element " +
						"with tag " + tagNumber +
						" in SRGetSecSignIdAuthSessionStateRequest.");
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
		seq.addElement(new TeletexString(sessionId));
		seq.addElement(new AsnBoolean(flag));
		// The optional value is always encoded, even when it is null, so a null optionalValue
		// reaches the TeletexString constructor.
		seq.addElement(new DERTaggedObject(new TeletexString(optionalValue), 0, false));
		// Tag 15 identifies this request type and must match what the reader dispatches on.
		return new DERTaggedObject(seq, 15, false);
	}
	
	// -------------------------------------------------------------------------
	/**
	* Returns the session id in this request.
	*
	* @return	the session id
	*/
	public String getSessionId() {
		return sessionId;
	}
	
	// -------------------------------------------------------------------------
	/**
	* Returns the boolean flag in this request.
	*
	* @return	the flag
	*/
	public boolean getFlag() {
		return flag;
	}
	
	// -------------------------------------------------------------------------
	/**
	* Returns the optional values (if any) in this request.
	*
	* @return	additional parameters
	*/
	public String getOptionalValue() {
		return optionalValue;
	}
	
	// -------------------------------------------------------------------------
	/**
	* Returns the type of this message.
	*/
	@Override
	public String getTypeName() {
		return "SRGetSecSignIdAuthSessionStateRequest";
	}

	// -------------------------------------------------------------------------
	private String sessionId	= null;
	private boolean flag		= false;
	private String optionalValue = null;
}
