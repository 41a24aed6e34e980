package welroren.secsignersigg;

import java.text.ParseException;

/**
 * A message between a client and SecRouter: an ASN.1 sequence, explicitly tagged with the number
 * of its message type.
 */
public abstract class SRMessage {
	// -------------------------------------------------------------------------
	/**
	* Returns the ASN.1 representation of this message, tagged with its type number.
	*/
	protected abstract DERTaggedObject toAsn1();

	// -------------------------------------------------------------------------
	/**
	* Returns the type of this message.
	*/
	public abstract String getTypeName();

	// -------------------------------------------------------------------------
	/**
	* Returns the DER encoding of this message.
	*/
	public byte[] getBytes() {
		// The encoding is the tagged form, so parse() on these bytes selects the same message type
		// again.
		return toAsn1().getEncoded();
	}

	// -------------------------------------------------------------------------
	/**
	* Parses a message from its DER encoding; the tag number selects the message type.
	*
	* @param	bytes	the DER encoding
	* @return	the message
	* @throws	ParseException	if the encoding is no tagged sequence of a known message type
	*/
	public static SRMessage parse(byte[] bytes) throws ParseException {
		Asn1Object object = DerParser.parseDer(bytes);
		if (!(object instanceof DERTaggedObject)) {
			throw new ParseException("SecRouter message is not tagged.", 0);
		}
		DERTaggedObject tagged = (DERTaggedObject) object;
		// The tag is read as explicit, so the sequence is the content inside it.
		Asn1Object content = tagged.asExplicit();
		if (!(content instanceof Sequence)) {
			throw new ParseException("SecRouter message " + tagged.getTagNumber() + " holds no sequence.", 0);
		}
		Sequence seq = (Sequence) content;
		// Each case number must match the tag that the class writes in toAsn1, e.g. 21 for
		// SRCookieResponse. A new message type needs its own case here, or its messages cannot be
		// parsed.
		switch (tagged.getTagNumber()) {
		case 10: return new SRResultCodeResponse(seq);
		case 11: return new SRGetChallengeRequest(seq);
		case 12: return new SRGetChallengeResponse(seq);
		case 13: return new SRCreateSecSignIdAuthSessionRequest(seq);
		case 14: return new SRCreateSecSignIdAuthSessionResponse(seq);
		case 15: return new SRGetSecSignIdAuthSessionStateRequest(seq);
		case 16: return new SRGetSecSignIdAuthSessionStateResponse(seq);
		case 17: return new SRCancelSecSignIdAuthSessionRequest(seq);
		case 18: return new SRCancelSecSignIdAuthSessionResponse(seq);
		case 19: return new SRAbortLoginRequest(seq);
		case 20: return new SRVerifySignedChallengeRequest(seq);
		case 21: return new SRCookieResponse(seq);
		default:
			throw new ParseException("Unknown SecRouter message type " + tagged.getTagNumber() + ".", 0);
		}
	}
}
