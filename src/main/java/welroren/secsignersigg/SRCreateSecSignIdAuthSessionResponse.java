package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * This class represents the response to the {@code
 * SRCreateSecSignIdAuthSessionRequest} from the SecSignerRequest ASN.1 syntax.
 */
public class SRCreateSecSignIdAuthSessionResponse extends SRMessage {
	/**
	 * The status code of the session creation.
	 */
	private int status;

	/**
	 * The binary data of the pass icon.
	 */
	private byte[] passIconData;

	/**
	 * Construct a new ASN.1 object of the type {@code SRMessageType}:
	 * {@code SRCreateSecSignIdAuthSessionResponse}.
	 *
	 * @param errorCode
	 *            the status or error code.
	 * @param passIconData
	 *            contains binary data of the pass icon.
	 */
	public SRCreateSecSignIdAuthSessionResponse(int errorCode,
			byte[] passIconData) {
		this.status = errorCode;
		this.passIconData = passIconData;
	}


	/**
	 * Parse an ASN.1 sequence to
	 * {@code SRCreateSecSignIdAuthSessionResponse}.
	 *
	 * @param sequence
	 *            the parsed ASN.1 sequence.
	 * @throws ParseException
	 *             if the syntax of
	 *             {@code SRCreateSecSignIdAuthSessionResponse} is broken.
	 */
	public SRCreateSecSignIdAuthSessionResponse(Sequence sequence)
    throws ParseException
  {
		// Parse the first element
		this.status =
			((AsnInteger) sequence.getElement(0)).toBigInteger()
					.intValue();

		// Parse the second element.
    try
    {
  		this.passIconData = ((OctetString) sequence.getElement(1)).getValue(); 
  
    }
    catch(IOException e)
    {
      // The error text names another message type, but it is thrown while parsing this response.
      throw new ParseException("Parsing of the passIconData in EpaTerminalAuthResponse failed: " + 
                               e.getMessage(), 0); 
    }
	}


	@Override
	protected DERTaggedObject toAsn1() {
		Sequence sequence = new Sequence(true);

		sequence.addElement(new AsnInteger(BigInteger.valueOf(status)));
		sequence.addElement(new OctetString(passIconData));

		// Tag 14 marks this message type.
		return new DERTaggedObject(sequence, 14, false);
	}


	/**
	 * @return the status code.
	 */
	public int getStatus() {
		return this.status;
	}

	/**
	 * @return This value contains a pass icon.
	 */
	public byte[] getPassIconData() {
		return this.passIconData;
	}

	/**
	 * @see SRMessage#getTypeName()
	 */
	@Override
	public String getTypeName() {
		return "SRCreateSecSignIdAuthSessionResponse";
	}
}
