package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;

/** Abstract base class for in- and outgoing LDAP messages.
 * To encode and write them to an OutputStream, invoke writeTo().
 */
public abstract class LdapMessage {
	/** Read an LDAP message and return the tag number of its protocolOp,
	 * i.e. the type of the message, without parsing the rest of the message.
	 * @param inputStream The LDAP message source.
	 * @return The tag number of the protocolOp of the LDAP message.
	 * @throws LdapException Mal-formatted LDAP message.
	 * @throws IOException Input stream reading exception.
	 */
	public static int readMessageId(InputStream inputStream) throws LdapException, IOException {
		// The whole message is consumed from the stream. The returned value is the protocolOp tag,
		// not the messageId.
		try {
			Sequence ldapMessage = (Sequence) DerParser.readDerObject(inputStream);
			// Dumping is gated on log level 60 so the message is not hex-encoded at lower levels.
			if (Logger.getInstance().getMaxLogType() >= 60) {
				Logger.logDump("Received LDAP response message: " + ldapMessage);
				Logger.logDump("Received LDAP response message DER: " + HexUtil.toHex(ldapMessage.getEncoded()));
			}
			// Element 1 of an LDAPMessage is the protocolOp. Element 0 is the messageId.
			return ((DERTaggedObject)ldapMessage.getElement(1)).getTagNumber();
		} catch (ParseException e) {
			Logger.logException(e);
			throw new LdapException("LDAP message from input stream cannot be parsed: " + e.getMessage());
		}
	}

	/** Reads an LDAP message from an input stream.
	 * @param inputStream The source InputStream.
	 * @return The incoming LDAP message.
	 * @throws LdapException On LDAP read error.
	 * @throws IOException Input stream reading exception.
	 */
	public static LdapMessage readMessage(InputStream inputStream) throws LdapException, IOException {
		Sequence ldapMessage;
		try {
			Asn1Object asn1 = DerParser.readDerObject(inputStream);
			if (Logger.getInstance().getMaxLogType() >= 60) {
				Logger.logDump("Received LDAP response message: " + asn1);
				Logger.logDump("Received LDAP response message DER: " + HexUtil.toHex(asn1.getEncoded()));
			}
			ldapMessage = (Sequence) asn1;
		} catch (ParseException e1) {
			Logger.logException(e1);
			throw new LdapException("LDAP message from input stream cannot be parsed: " + e1.getMessage());
		}
		// intValue silently truncates IDs outside the int range.
		int messageId = ((AsnInteger) ldapMessage.getElement(0)).toBigInteger().intValue();
		DERTaggedObject messageType = (DERTaggedObject) ldapMessage.getElement(1);
		final int tagNumber = messageType.getTagNumber();
		Sequence message;
		try {
			// Every protocolOp is reinterpreted as a SEQUENCE, including tags such as unbind that
			// are not SEQUENCE types.
			message = (Sequence) messageType.asImplicit(16);
		} catch (ParseException e) {
			throw new LdapException("protocolOp in LDAP message from input stream cannot be parsed: " + e.getMessage());
		}
		// The tag number selects the class. Note that tag 0 builds a ModifyRequest although its
		// log line says bind request.
		switch (tagNumber) {
		case 1:
			Logger.logDump("LDAP: incoming bind response");
			return new BindResponse(messageId, message);
		case 7:
			Logger.logDump("LDAP: incoming modify response");
			return new ServerModifyResponse(messageId, message);
		case 24:
			Logger.logDump("LDAP: incoming extended response");
			return new LdapExtendedResponse(messageId, message);
		case 0:
			Logger.logTrace("LDAP: incoming bind request");
			return new BindRequest(messageId, message);
		case 19:
			Logger.logDump("LDAP: incoming SearchResultReference response");
			return new ReferralResponse(messageId, message);
		case 2:
			Logger.logTrace("LDAP: incoming unbind request");
			return new  UnbindRequest(messageId, message);
		case 23:
			Logger.logDump("LDAP: incoming extended request");
			return new LdapExtendedRequest(messageId, message);
		case 3:
			Logger.logTrace("LDAP: incoming search request");
			return new  SearchRequest(messageId, message);
		case 4:
			Logger.logDump("LDAP: incoming search response entry");
			return new SearchResultEntry(messageId, message);
		case 5:
			Logger.logDump("LDAP: incoming search result done");
			return new ServerSearchResultDone(messageId, message);
		default:
			throw new LdapException("Unknown incoming LDAP message: type " + tagNumber + ". Content=" + message);
		}
	}

	/** This is the constructor for outgoing LDAP messages,
	 * which are assigned a message ID.
	 * @param messageId The Client Message ID.
	 */
	protected LdapMessage(int messageId) {
		this.messageId = messageId;
	}

	/** Encode message into an OutputStream.
	 * @param outStream  The output stream to write the encoded message to.
	 * @throws LdapException On encoding and writing exceptions.
	 */
	public void writeTo(OutputStream outStream) throws LdapException  {
		// An LDAPMessage is encoded as SEQUENCE { messageID INTEGER, protocolOp }, in that order.
		Sequence ldapMessage = new Sequence(true);
		ldapMessage.addElement(new AsnInteger(BigInteger.valueOf(messageId)));
		ldapMessage.addElement(encodeProtocolOp());
		try {
			ldapMessage.encodeTo(outStream);
		} catch (IOException e) {
			Logger.logException(e);
			throw new LdapException("IO error when encoding the LDAP message: " + e);
		}
	}

	/** Allow subclasses to encode the protocolOp type specifically.
	 * @return The encoded protocolOp.
	 * @throws LdapException On error when encoding the protocolOp.
	 */
	protected abstract DERTaggedObject encodeProtocolOp() throws LdapException;

	/** Message ID. */
	private int messageId;
}
