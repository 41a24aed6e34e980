package welroren.secsignersigg;

import java.math.BigInteger;

/**
 * This class represents the session initiating request for an authentication
 * using SecSignId app: {@code SRCreateSecSignIdAuthSessionRequest} from the
 * SecSignerRequest ASN.1 syntax.
 */
public class SRCreateSecSignIdAuthSessionRequest extends SRMessage {
	/**
	 * The session identifier.
	 */
	private String sessionId;

	/**
	 * The user name.
	 */
    private String userName;

    /**
     * The device name of the user.
     */
    private String deviceName;

    /**
     * The session timeout.
     */
    private int timeout;

	/**
	 * Construct a new ASN.1 object of the type {@code SRMessageType}:
	 * {@code SRCreateSecSignIdAuthSessionRequest}.
	 *
	 * @param sessionId
	 *            The session identifier to use.
	 * @param userName
	 *            name of the user to authenticate through SecSignId.
	 * @param deviceName
	 *            name of the user's device.
	 * @param timeout
	 *            the session timeout.
	 */
	public SRCreateSecSignIdAuthSessionRequest(String sessionId,
	                                           String userName,
											   String deviceName,
											   int timeout) {
		this.sessionId = sessionId;
		this.userName = userName;
		this.deviceName = deviceName;
		this.timeout = timeout;
	}


	/**
	 * Parse an ASN.1 sequence to
	 * {@code SRCreateSecSignIdAuthSessionRequest}.
	 *
	 * @param sequence
	 *            the parsed ASN.1 sequence.
	 */
	public SRCreateSecSignIdAuthSessionRequest(Sequence sequence) {
		// All four elements are required and in this order: session id, user name, device name,
		// timeout.
		this.sessionId = sequence.getElement(0).toString();
	    this.userName = sequence.getElement(1).toString();
	    this.deviceName = sequence.getElement(2).toString();
	    // intValue keeps only the low 32 bits, so a timeout too large for an int wraps instead of
	    // failing.
	    this.timeout = ((AsnInteger) sequence.getElement(3)).toBigInteger().intValue();
	}


	@Override
	protected DERTaggedObject toAsn1() {
		Sequence sequence = new Sequence(true);
	    sequence.addElement(new TeletexString(sessionId));
	    sequence.addElement(new TeletexString(userName));
	    sequence.addElement(new TeletexString(deviceName));
	    sequence.addElement(new AsnInteger(BigInteger.valueOf(timeout)));

	    // Tag 13 marks this message type.
	    return new DERTaggedObject(sequence, 13, false);
	}

	/**
	 * @return The session identifier to use.
	 */
	public String getSessionId() {
		return this.sessionId;
	}

	/**
	 * @return the user name.
	 */
	public String getUserName() {
		return this.userName;
	}


    /**
	 * @return the device name.
	 */
	public String getDeviceName() {
		return this.deviceName;
	}


    /**
	 * @return the timeout.
	 */
	public int getTimeout() {
		return this.timeout;
	}


	/**
	 * @see SRMessage#getTypeName()
	 */
	@Override
	public String getTypeName() {
		return "SRCreateSecSignIdAuthSessionRequest";
	}
}
