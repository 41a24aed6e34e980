package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;

/**
* GetChallenge response.
*/
public class SRGetChallengeResponse extends SRMessage {
	// -------------------------------------------------------------------------
	/**
	* Creates a new GetChallengeResponse. 
	*
	* @param	name	the user name associated with this data
	* @param	cr		the challenge data
	*/
	public SRGetChallengeResponse(final String name, final byte[] cr) {
		// The array is stored as given, so later changes by the caller show through
		// getChallenge().
		this.name = name;
		this.challenge = cr;
	}
	
	// -------------------------------------------------------------------------
	/**
	* Parses a GetChallengeResponse from ASN.1 structure.
	*/
	public SRGetChallengeResponse(final Sequence seq) throws ParseException {
		// Element 0 is taken by its string form, without checking that it is a TeletexString as
		// written by toAsn1().
		name = seq.getElement(0).toString();
		try {
			// A non-OctetString element raises ClassCastException, not ParseException; only read
			// failures of the value are turned into ParseException.
			challenge = ((OctetString)seq.getElement(1)).getValue();
		} catch (IOException ioe) {
			throw new ParseException(
					"Parsing of the challenge in SRGetChallengeResponse failed: " +
					ioe.getMessage(), 0);
		}
	}
	
	// -------------------------------------------------------------------------
	/**
	* Returns the ASN.1 representation of this message.
	*/
	@Override
	protected DERTaggedObject toAsn1() {
		Sequence seq = new Sequence(true);
		seq.addElement(new TeletexString(name));
		seq.addElement(new OctetString(challenge));
		// Tag 12 identifies this message type; parsers pick the response class by this number, so
		// it must stay unique among SRMessage types.
		return new DERTaggedObject(seq, 12, false);
	}
	
	// -------------------------------------------------------------------------
	/**
	* Returns the challenge data contained in this message.
	*
	* @return	the challenge
	*/
	public byte[] getChallenge() {
		return challenge;
	}
	
	// -------------------------------------------------------------------------
	/**
	* Returns the user name contained in this message.
	*
	* @return	the user name
	*/
	public String getName() {
		return name;
	}
	
	// -------------------------------------------------------------------------
	/**
	* Returns the type of this message.
	*/
	@Override
	public String getTypeName() {
		return "SRGetChallengeResponse";
	}

	// -------------------------------------------------------------------------
	private String		name			= null;
	private byte[]		challenge		= null;
}
