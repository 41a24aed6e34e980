package welroren.secsignersigg;

import java.math.BigInteger;

/**
* Reply carrying a result code and a message.
*/
public class SRResultCodeResponse extends SRMessage {
	// -------------------------------------------------------------------------
	/**
	* Creates a new SRResultCodeResponse with a message.  
	*
	* @param	code	result code
	* @param	message message describing the result code
	*/
	public SRResultCodeResponse(int code, String message) {
		this.code = code;
		this.message = message;
	}
	
	// -------------------------------------------------------------------------
	/**
	* Parses a SRResultCodeResponse from ASN.1 structure.
	*
	* @param	seq		the ASN.1 structure to parse
	*/
	public SRResultCodeResponse(Sequence seq) {
		// Both elements are required and neither cast nor index failures are wrapped, so malformed
		// input raises runtime exceptions instead of ParseException.
		code = ((AsnInteger)seq.getElement(0)).toBigInteger().intValue();
		// The message is taken by its string form; toAsn1() writes it as TeletexString.
		message = seq.getElement(1).toString();
	}

	// -------------------------------------------------------------------------
	/**
	* Returns the ASN.1 representation of this object.
	* 
	* @return	the ASN.1 representation
	*/
	@Override
	protected DERTaggedObject toAsn1() {
		Sequence seq = new Sequence(true);
		seq.addElement(new AsnInteger(BigInteger.valueOf(code)));
		seq.addElement(new TeletexString(message));
		// Tag 10 identifies this response type.
		return new DERTaggedObject(seq, 10, false);
	}
	
	// -------------------------------------------------------------------------
	/**
	* Returns the numeric result code.
	*
	* @return	the result code
	*/
	public int getCode() {
		return code;	
	}
	
	// -------------------------------------------------------------------------
	/**
	* Returns the message describing the result code.
	*
	* @return	the message
	*/
	public String getMessage() {
		return message;
	}
	
	// -------------------------------------------------------------------------
	/**
	* Returns the type of this message.
	*/
	@Override
	public String getTypeName() {
		return "SRResultCodeResponse";
	}
	
	// -------------------------------------------------------------------------
	private int code;
	private String message;
}
