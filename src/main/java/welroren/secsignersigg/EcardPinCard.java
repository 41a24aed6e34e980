package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;

/**
 * Card handler for the Austrian e-card (B&uuml;rgerkarte) with separate
 * PIN and signature applets.
 */
public class EcardPinCard extends AbstractCard implements SigningStateMachine {
	
	/** State indicating that no applet has been selected yet. */
	protected static final int FAILED_STATE = 0;
	
	/** State indicating that the PIN applet is active */
	protected static final int PIN_APPLET = 1;
	
	/** State indicating that the signature applet is active */
	protected static final int SIGNATURE_APPLET = 2;
	
	/** Parsed e-card generation.  */
	private int generation;
	
	/** State after last applet select operation */
	protected int state = FAILED_STATE;
	
	/** true, after PIN verification (accept) was sent to card */
	private boolean pinVerified;
	
	/** Constructs new EcardPinCard.
	 *  Selects the PIN applet and parses the card generation.
	 * 
	 * @param connection wrap for PC/SC card connection
	 * @param historicalBytes to decide whether generation 3 or 4
	 * @throws CardStatusException when the card communication returned the response
	 *    APDU, which does not have a normal end (SW1 SW2 = '9000')
	 * @throws SecSignerException general card controlling error
	 */
	public EcardPinCard(SmartCardConnection connection, byte[] historicalBytes) 
			throws CardStatusException,	SecSignerException {
		super(connection);
		
		// The PIN applet is selected before the generation is parsed, so state is PIN_APPLET when
		// the constructor finishes successfully.
		selectPinApplet();
		
		generation = parseGeneration(historicalBytes);
		
		Logger.logInfo("e-card generation " + generation);
	}
	
	
	/**
	 * Selects the application on the card that can be used by this card object.
	 * Initializes the internal state to FAILED_STATE. After successful select,
	 * state is set according to successful applet.
	 * @throws CardStatusException when the card returns an error response
	 * @throws SecSignerException general card controlling error
	 */
	@Override
	public void selectApplication() throws CardStatusException, SecSignerException {
		// The state is cleared before the select, so if the select fails, the next selectPinApplet
		// or selectSignatureApplet call sends SELECT again instead of trusting a stale state.
		state = FAILED_STATE;
		super.selectApplication();
	}  // selectApplication
	
	
	
	/** Select PIN-applet. Send SELECT for the <code>PIN_APPLET</code> AID:
	 *  D0:40:00:00:17:00:12:01
	 * @throws SecSignerException general card controlling error
	 */
	private final void selectPinApplet() throws CardStatusException, SecSignerException {
		// SELECT is sent only when the state says another applet, or none, is active. This avoids
		// sending redundant commands.
		if (state != PIN_APPLET){
			selectApplication();
			byte[] select = new byte[13];
			select[0] = 0x00;  // CLA
			select[1] = (byte) 0xa4;  // INS SELECT
			select[2] = 0x04;  // P1: select by AID
			select[3] = 0x0c;  // P2
			select[4] = 0x08;  // length of AID
			// AID "D040000017001201"
			select[5] = (byte) 0xd0;
			select[6] = 0x40;
			select[7] = 0x00;
			select[8] = 0x00;
			select[9] = 0x17;
			select[10] = 0x00;
			select[11] = 0x12;
			select[12] = 0x01;
			byte[] response = encrypt(select);
			// A non-9000 status leaves the state at FAILED_STATE, as set by selectApplication.
			if (response[response.length-2] != (byte) 0x90
					|| response[response.length-1] != 0x00){
				throw new CardStatusException(response[response.length-2],
						response[response.length-1],
						CertificateMessages.getMessage(13000013));
			}
			// Selecting the PIN applet clears pinVerified, so canProceed stays false until feed or
			// accept runs again.
			state = PIN_APPLET;
			pinVerified = false;
		}
	}  // selectPinApplet
	
	
	
	/** Select signature-applet. Send SELECT for the <code>SIGNATURE_APPLET</code> AID:
	 *  D0:40:00:00:17:00:13:01
	 * @throws SecSignerException general card controlling error
	 */
	private final void selectSignatureApplet() throws CardStatusException, SecSignerException {
		if (state != SIGNATURE_APPLET){
			selectApplication();
			byte select[] = new byte[13];
			select[0] = 0x00;							// CLA
			select[1] = (byte) 0xa4;  // INS SELECT
			select[2] = 0x04;  // P1: select by AID
			select[3] = 0x0c;  // P2
			select[4] = 0x08;  // length of AID
			// AID "D040000017001301"
			select[5] = (byte) 0xd0;
			select[6] = 0x40;
			select[7] = 0x00;
			select[8] = 0x00;
			select[9] = 0x17;
			select[10] = 0x00;
			select[11] = 0x13;
			select[12] = 0x01;
			byte[] response = encrypt(select);
			if (response[response.length-2] != (byte) 0x90
					|| response[response.length-1] != 0x00){
				throw new CardStatusException(response[response.length-2],
						response[response.length-1],
						CertificateMessages.getMessage(13000014));
			}
			state = SIGNATURE_APPLET;		
		}
	}  // selectSignatureApplet
	
	
	
	/** Sign a hash using a hardware card.
	 * Sends the given PIN to the PIN applet, then runs the signature command.
	 * 
	 * @param hash the hash values to sign
	 * @param digestOID the object identifier of the hash function
	 * @param digest computation of hash function
	 * @param withPinReader not used
	 * @param pin the signature PIN
	 * @return the signature as byte array
	 * @throws SecSignerException message number 603 indicates wrong PIN,
	 *   611 time out for button presses during PIN entry
	 */
	@Override
	public byte[] signHash(byte[] hash, byte[] digestOID, HashAlgorithm digest, boolean withPinReader,
			byte[] pin) throws CardStatusException, SecSignerException {
		// The PIN goes to the PIN applet (reference 0x81), after which signing follows with no
		// reader PIN entry.
		setSecret(pin);  // perform PIN entry
		return encipherWithPin(hash, false, null);
	}  // signHash
	  
	  
	/** Optionally enter the PIN and sign data using sign command.
	 * 
	 * @param data data to sign
	 * @param pinEntry whether the PIN entry is intended or not
	 * @param callback callback class to control PIN entry
	 * 
	 * @return the signature generated as an octet string
	 * @throws SecSignerException message number 603 indicates wrong PIN,
	 *   611 time out for button presses during PIN entry
	 * @throws CardStatusException
	 */
	private final byte[] encipherWithPin(byte[] data, boolean pinEntry, SecretDialog callback) 
			throws CardStatusException, SecSignerException {
		if (pinEntry) selectAndVerifyPin(callback);  // perform PIN entry
		return encipherData(data);
	}  // encipherWithPin
	
	
	/**
	 * Sign a document using a hardware card, with PIN entry at the reader.
	 * @param document the document data to sign
	 * @param digestOID the object identifier of the hash function
	 * @param digest computation of hash function
	 * @param withPinReader not used
	 * @param callback callback class to control PIN entry
	 * @return signature bytes
	 */
	@Override
	public byte[] signDocument(byte[] document, byte[] digestOID, HashAlgorithm digest, 
			boolean withPinReader, SecretDialog callback) throws CardStatusException, SecSignerException {
		return encipherWithPin(document, true, callback);
	}  // signDocument
	
	
	/** Sign byte array with the key of the signature applet.
	 * 
	 * @return raw signature bytes
	 */
	public byte[] signData(byte[] tbs, boolean pinEntry, SecretDialog callback) 
			throws CardStatusException, SecSignerException {
		// The PIN is entered on the signature applet first. selectSignatureApplet then does
		// nothing because that applet is already active.
		if (pinEntry) accept(callback);  // perform PIN entry
		
		selectSignatureApplet();
		return encipherData(tbs);
	}  // signData
	
	
	/** Sign byte array with signature key, without PIN entry.
	 * 
	 * @return signature bytes
	 * @throws CardStatusException if card returns response not ending with '9000'
	 * @throws SecSignerException
	 */
	@Override
	public byte[] sign(byte[] tbs) throws CardStatusException, SecSignerException {
		return signData(tbs, false, null);
	}  // sign
	
	
	/** Select the PIN applet and send the signature PIN.
	 * @throws SecSignerException message number 603 "Wrong PIN"
	 */
	@Override
	public void setSecret(byte[] pin) throws CardStatusException, SecSignerException {
		selectPinApplet();
		// Reference 0x81 is the PIN applet's PIN, and its length is checked against getKeyLength
		// and getHashLength.
		sendPin(pin, (byte) 0x81);
	}
	
	
	/** Select PIN-applet and perform PIN entry at the reader.
	 * @throws SecSignerException time-out for button presses or
	 *   message number 603 indicating wrong PIN.
	 */
	private final void selectAndVerifyPin(SecretDialog callback) throws CardStatusException, SecSignerException {
		selectPinApplet();
		verifyPinWithCallback((byte) 0x81, callback);
	}    // selectAndVerifyPin
	
	
	/** Select the signature applet and send the PIN to the card.
	 * @param pinValue PIN value
	 * @throws SecSignerException time-out for button presses or
	 *   message number 603 indicating wrong PIN.
	 */
	@Override
	public void feed(byte[] pinValue) throws CardStatusException, SecSignerException {
		selectSignatureApplet();
		// The flag is set only after sendPin returns, that is, after the card answered 9000.
		sendPin(pinValue, (byte) 0x01);
		pinVerified = true;
	}  // feed
	
	
	/** Select the signature applet and verify the PIN entered at the reader.
	 *  
	 * @param callback callback class to control PIN entry
	 * @return always true
	 */
	@Override
	public boolean accept(SecretDialog callback) throws CardStatusException, SecSignerException {
		selectSignatureApplet();
		verifyPinWithCallback((byte) 0x01, callback);
		pinVerified = true;
		return true;
	}  // accept
	
	
	/**
	 * @return whether the PIN of the signature applet was sent to the card
	 */
	@Override
	public boolean canProceed() {
		return pinVerified;
	}

	  
	  
	/** Return the certificate stored on this card.
	 *  
	 * @return the certificate as a byte array
	 */
	@Override
	public byte[] getCertificate() throws CardStatusException, SecSignerException {
		selectPinApplet();
		// The certificate is read from file 0xC000 on the PIN applet.
		byte[] read = sendCommand(0xC000, (byte) 2, (byte) 4, false);
		return readData(read);
	}  // getCertificate
	
	
	/** Reads the public key file from the signature applet.
	 *
	 * @throws SecSignerException if the card returns a response not ending with '9000'
	 * @return the public key data
	 */
	@Override
	public byte[] getPublicKey() throws CardStatusException, SecSignerException {
		selectSignatureApplet();
		// The public key is read from file 0x2F01, which requires the signature applet to be
		// selected.
		byte[] key =  sendCommand(0x2F01, (byte) 2, (byte) 4, false);
		return readData(key);
	}  // getPublicKey
	
	
	/** Perform ECDH key agreement with given public key bytes.
	 *  
	 *  @param publicEcPointBytes public key bytes
	 *  @return shared secret
	 */
	@Override
	public byte[] transmit(byte[] publicEcPointBytes) throws CardStatusException, SecSignerException {
		selectSignatureApplet();
		return ecdhKeyAgreement(publicEcPointBytes, 0x88);
	}  // transmit
	
	
	/**
	 * @return always false
	 */
	@Override
	public boolean isLocked() {
		return false;
	}
	
	
	/** Change the PIN of the PIN applet.
	 * @param pin old PIN
	 * @param pinVerification new PIN
	 * @throws SecSignerException for unsuitable length
	 *   with message number 1034 (PIN too short), 1035 (PIN too long)
	 */
	@Override
	public void setPin(byte[] pin, byte[] pinVerification) throws CardStatusException, SecSignerException {
		selectPinApplet();
		// The new PIN must be 4 to 12 bytes long before it is sent. The old PIN is not
		// length-checked here.
		if (pinVerification.length < getKeyLength())
			throw new SecSignerException(1034,
				CertificateMessages.getMessage(13000015) + ": " + getKeyLength());
		if (pinVerification.length > getHashLength())
			throw new SecSignerException(1035,
				CertificateMessages.getMessage(13000016) + ": " + getHashLength());
		sendTwoBlockCommand(pin, pinVerification, 0x81);
	}  // setPin
	
	
	/** Change the PIN of the signature applet.
	 * @param pin old PIN
	 * @param pinVerification new PIN
	 * @throws SecSignerException for unsuitable length
	 *   with message number 1034 (PIN too short), 1035 (PIN too long)
	 */
	@Override
	public void submit(byte[] pin, byte[] pinVerification) throws CardStatusException, SecSignerException {
		selectSignatureApplet();
		// The signature applet uses the same limits as the PIN applet here: 4 to 12 bytes.
		if (pinVerification.length < getProgress())
			throw new SecSignerException(1034,
				CertificateMessages.getMessage(13000015) + ": " + getProgress());
		if (pinVerification.length > getRetries())
			throw new SecSignerException(1035,
				CertificateMessages.getMessage(13000016) + ": " + getRetries());
		sendTwoBlockCommand(pin, pinVerification, 0x01);
	}  // submit
	
	
	/**
	 * @return always false
	 */
	@Override
	public boolean isWaiting() {
		return false;
	}

	/** Get the text for the status bar of the graphical dialog.
	 * 
	 * @return the string for the graphical dialog.
	 */
	@Override
	public String getState() {
		return "Karten-PIN";
	}
	
	
	/** Send PIN with VERIFY to the card, after checking its length
	 *  against the limits of the selected applet.
	 * @param pinValue PIN value for being sent to card
	 * @param mode PIN reference
	 * @throws SecSignerException for unsuitable length
	 *   with message number 1034 (PIN too short), 1035 (PIN too long),
	 *   603 for a wrong PIN, 611 for a time-out
	 */
	protected void sendPin(byte[] pinValue, byte mode)
		  throws CardStatusException, SecSignerException {
		byte[] pin = null;
		byte[] verify = pinValue;
		int minLen = 0;
		int maxLen = 0;
		// The length limits depend on which applet is currently selected. Callers must therefore
		// select the applet before calling this method.
		if (this.state == PIN_APPLET) {
			minLen = getKeyLength();
			maxLen = getHashLength();
		} else {
			minLen = getProgress();
			maxLen = getRetries();
		}
		if (pinValue.length < minLen)
			throw new SecSignerException(1034,
				CertificateMessages.getMessage(13000015) + ": " + minLen);
		if (pinValue.length > maxLen)
			throw new SecSignerException(1035,
			   CertificateMessages.getMessage(13000016) + ": " + maxLen);
		// Exactly 8 bytes of this block are copied into the command after the 5-byte header.
		pin = buildLengthPrefix(verify);

		// send complete command to the card
		byte[] cls = {0x00, 0x20, 0x00, 
				0x00, 0x08};
		cls[3] = mode;
		byte[] command = new byte[5 + pin.length];
		System.arraycopy(cls, 0, command, 0, cls.length);
		System.arraycopy(pin, 0, command, cls.length, 8);
		byte[] response = encrypt(command);
		// The status bytes are masked to unsigned values so they can be compared with 0x90 and the
		// other status codes.
		int responseStatus = (response[response.length-2] & 0x000000ff);
		int responseStatusHigh = (response[response.length-1] & 0x000000ff);
		if (responseStatus != 0x90 || responseStatusHigh != 0x0000) {
			// SW1 0x63 reports a wrong PIN, with the remaining tries in the low nibble of SW2. For
			// example, 63 C2 means 2 tries are left.
			if (0x63 == responseStatus) {
				int retryCounter = responseStatusHigh & 0x0f;
				throw new SecSignerException(
				      603,
				      CertificateMessages.formatMessage(13000017, "" + retryCounter), retryCounter);
			} else if (responseStatus == 0x69 && responseStatusHigh == 0x83) {
				throw new SecSignerException(
						603, CertificateMessages
						.getMessage(12000006));

			} else if (responseStatus == 0x64 
				&& responseStatusHigh == 0x84) {
				throw new SecSignerException(
						611, CertificateMessages
						.getMessage(92000100));
			}
			throw new CardStatusException(responseStatus, responseStatusHigh,
					CertificateMessages.getMessage(13000012));
		}
	}  // sendPin
  
  
	/** Send VERIFY with an 'FF'-filled PIN block for PIN entry at the reader.
	 * 
	 * @throws SecSignerException message number 603 indicating wrong PIN,
	 *   611 for a time-out
	 */
	protected void verifyPinWithCallback(byte mode, SecretDialog callback) 
			throws CardStatusException, SecSignerException {
						
		int maxLen = 12;
		
		byte[] cls = new byte[13];  // { 0x00, 0x20, 0x00, mode, 0x08 } + PIN block
		cls[0] = 0x00; 
		cls[1] = 0x20;
		cls[2] = 0x00; 
		cls[3] = mode;
		cls[4] = 0x08; 
		// The block starts with 0x20, followed by 0xFF padding. The PIN itself is not in this
		// block; the reader inserts it into the block starting at offset 6.
		cls[5] = 0x20;
		for(int i=6;i<13;i++)
			cls[i] = (byte)0xff;

		// send complete command to the card, the reader inserts the PIN
		byte[] response = readBinaryOffset(cls, /* dataStart */ 6, 
				(byte) 2, /* offset */ 0, maxLen, callback);
		
		// The status is handled the same way as in sendPin, so callers see the same exception
		// numbers whether the PIN is typed at the reader or passed in.
		int responseStatus = (response[response.length-2] & 0x000000ff);
		int responseStatusHigh = (response[response.length-1] & 0x000000ff);
		if (responseStatus != 0x90 || responseStatusHigh != 0x0000) {
			if (0x63 == responseStatus) {
				int retryCounter = responseStatusHigh & 0x0f;
				throw new SecSignerException(
				      603,
				      CertificateMessages.formatMessage(13000017, "" + retryCounter), retryCounter);
			} else if (responseStatus == 0x69 && responseStatusHigh == 0x83) {
				throw new SecSignerException(
						603, CertificateMessages
						.getMessage(12000006));

			} else if (responseStatus == 0x64 
				&& responseStatusHigh == 0x84) {
				throw new SecSignerException(
						611, CertificateMessages
						.getMessage(92000100));
			}
			throw new CardStatusException(responseStatus, responseStatusHigh,
					CertificateMessages.getMessage(13000012));
		}
	}  // verifyPinWithCallback
	
	
	/** Send CHANGE REFERENCE DATA with old and new PIN blocks.
	 */
	private final void sendTwoBlockCommand(byte[] pin, byte[] verify, int mode) 
			throws CardStatusException, SecSignerException {
		byte[] sw;
		byte[] responseAPDU;
		
		byte[] pin8 = buildLengthPrefix(pin);
		byte[] verify8 = buildLengthPrefix(verify);
		  
		// CHANGE REFERENCE DATA carries two 8-byte blocks: the old PIN at offset 5 and the new PIN
		// at offset 13. That makes Lc 0x10, or 16.
		byte[] cls = new byte[21];
		cls[0] = 0x00;
		cls[1] = 0x24;
		cls[2] = 0x00;
		cls[3] = (byte) mode;
		cls[4] = 0x10;
		System.arraycopy(pin8, 0, cls, 5, 8);
		System.arraycopy(verify8, 0, cls, 13, 8);
		
		responseAPDU = encrypt(cls);
		sw = responseAPDU;
		if (sw[sw.length-2] != (byte) 0x90 
				|| sw[sw.length-1] != 0x0000) {
			// Only a wrong old PIN (SW1 0x63) is mapped to 603. Every other error status becomes a
			// CardStatusException.
			if (0x63 == sw[sw.length-2]) {
				int retryCounter = sw[sw.length-1] & 0x0f;
				throw new SecSignerException(
				      603,
				      CertificateMessages.formatMessage(13000017, "" + retryCounter), retryCounter);
			}
			throw new CardStatusException(sw[sw.length-2], sw[sw.length-1],
					CertificateMessages.getMessage(13000012));
		}
	}  // sendTwoBlockCommand
	
	
	
	/** General operation to sign data. 
	 * Used by encipherWithPin() and signData().
	 * 
	 * @param data byte array to sign
	 * @return raw signature bytes
	 * @throws SecSignerException if amount of data to sign is too high
	 *    or when the card returns a response not ending with '9000'
	 */
	private final byte[] encipherData(byte[] data) 
			throws CardStatusException, SecSignerException {
		byte[] sw;
		byte[] responseAPDU;
		
		// This caps the data so that the generation 3 Lc byte, 2 + length, stays within one
		// unsigned byte. For example, 249 + 2 = 251.
		if (data.length > 249)
			throw new SecSignerException(
					CertificateMessages.formatMessage(13000019, "" + data.length)
					 	+ CertificateMessages.formatMessage(13000020, "249"));
		
		// select signature algorithm and key
		if (generation == 3){		
			setSecurityEnvironment(0xb6);
			setSecurityEnvironment(0xaa);
		}
		
		if (generation == 3) {
			// Generation 3 first stores the data in a 0x90 data object, so Lc counts the tag and
			// length bytes as well. For example, 32 bytes of data give Lc = 34.
			byte[] setRetrunData = new byte[] { 0x00,
												0x2a,
												(byte) 0x90,	
												(byte) 0xa0, 
												(byte) (2 + data.length),
												(byte) 0x90, (byte) data.length 
			};						
			// store data to sign in the card's buffer
			byte[] command = new byte[setRetrunData.length + data.length];
			System.arraycopy(setRetrunData, 0, command, 0, setRetrunData.length);
			System.arraycopy(data, 0, command, setRetrunData.length, data.length);
			responseAPDU = encrypt(command);
			sw = responseAPDU;
			if (sw[sw.length-2] != (byte) 0x90 
					|| sw[sw.length-1] != 0x00) {
				throw new CardStatusException(sw[sw.length-2], sw[sw.length-1],
					CertificateMessages.formatMessage(13000021, "" + data.length));
			}
		}
				
		byte[] command;		
		if (generation == 3) {
			// perform signing on the buffered data
			command = new byte[] {0x00, 
						0x2a,
						(byte) 0x9e,		
						(byte) 0x9a,
						0x00};											
		} else {
			// perform signing
			command = new byte[6 + data.length];
			command[0] = 0x00;
			command[1] = 0x2a;
			command[2] = (byte) 0x9e;
			command[3] = (byte) 0x9a;
			command[4] = (byte) data.length;
			System.arraycopy(data, 0, command, 5, data.length);
			command[5 + data.length] = 0x00;
		}
		responseAPDU = encrypt(command);
		sw = responseAPDU;
		if (sw[sw.length-2] != (byte) 0x90 
				|| sw[sw.length-1] != 0x00) {
			throw new CardStatusException(sw[sw.length-2], sw[sw.length-1],
					CertificateMessages.getMessage(13000022));
		}
		// The signature is the response minus the two trailing status bytes.
		byte[] signature = new byte[responseAPDU.length-2];
		System.arraycopy(responseAPDU, 0, signature, 0,
			signature.length);
		return signature;
	}  // encipherData
	
	
	/** ECDH key agreement; not implemented for this card.
	 * @param publicEcPointBytes the public key bytes
	 * @param controlReferenceTemplate control reference template
	 * @return never returns
	 * @throws SecSignerException always
	 */
	protected byte[] ecdhKeyAgreement(byte[] publicEcPointBytes, int controlReferenceTemplate)
		throws CardStatusException, SecSignerException {
		throw new SecSignerException("ECDH not implemented yet for Austria e-card.");
	}  // ecdhKeyAgreement

	
	
	/** MSE: set the security environment for the signature computation.
	 *  
	 * @param index P2 of the MSE command (0xB6 or 0xAA)
	 */
	private final void setSecurityEnvironment(int index)
			throws CardStatusException, SecSignerException {
		byte[] sw;
		  
		ByteArrayOutputStream command2 = new ByteArrayOutputStream();
		command2.write(0x00); // CLA
		command2.write( 34 /* 0x22 */ );  // INS MSE
		command2.write( 65 /* 0x41 */ );  // P1: set for computation
		command2.write(index);
		// For P2 = B6, Lc 0x08 matches the generation 3 body: 84 03 80 02 00 (5 bytes) plus 80 01
		// 04 (3 bytes). For AA, the body is the 3 bytes 80 01 40.
		command2.write( index == 182  // 0xB6
			? 0x08
			: 3 ); 
		
		if (index == 170 /* 0xAA */ ){
			command2.write(128 /* 0x80 */ );
			command2.write(1);
			command2.write(64 /* 0x40 */ );
		} else {
			// P2=B6
			command2.write(132 /* 0x84 */ );	// key reference
			command2.write(3);
			command2.write(128 /* 0x80 */ ); 
			command2.write(2);
			command2.write(0);
			
			if(generation == 3){
				command2.write(128 /* 0x80 */ );
				command2.write(1);
				command2.write(0x04);
			}
			
		}
		byte[] test = encrypt(command2.toByteArray());
		sw = test;
		if ( ! ( (sw[sw.length-2] == (byte) 0x90)
		       && (sw[sw.length-1] == 0x00) )) {
			throw new CardStatusException(sw[sw.length-2], sw[sw.length-1],
				CertificateMessages.formatMessage(13000025, "2"));
		}
		
	}  // setSecurityEnvironment
	
	
	/** Returns the name of this card.
	 * @return "e-card Bürgerkarte"
	 */
	/**
	 * @return 3, the card blocks the PIN after three wrong entries
	 */
	@Override
	public int getPinMaxRetries() {
		return 3;
	}

	@Override
	public String getProductName() {
		return "e-card Bürgerkarte";
	}
	
	
	/** Minimal PIN length for the PIN applet.
	 * @return 4
	 */
	@Override
	public int getKeyLength() {
		return 4;
	}
	
	
	/** Maximal PIN length for the PIN applet.
	 * @return 12
	 * @see getRetries()
	 */
	@Override
	public int getHashLength() {
		return 12;
	}
	
	
	/** Minimal length of PIN while entering.
	 * @return minimal required length, 4
	 * @see getKeyLength()
	 * @see getHashLength()
	 * @see getRetries()
	 */
	@Override
	public int getProgress() {
		return 4;
	}
	
	
	/** Maximal length of PIN while entering.
	 * @return maximal required length, 12
	 * @see getKeyLength()
	 * @see getHashLength()
	 * @see getRetries()
	 */
	@Override
	public int getRetries() {
		return 12;
	}
	
	
	/** Select the PIN applet and set the signature PIN via the reader.
	 * @throws SecSignerException time-out for button presses or
	 *   message number 603 indicating wrong PIN.
	 */
	@Override
	public void initialize() throws CardStatusException, SecSignerException {
		selectPinApplet();
		
		// Reference 0x81 sets the PIN of the PIN applet, which was selected just above.
		setPinSecret((byte) 0x81);
	}  // initialize
	
	
	/** Send CHANGE REFERENCE DATA with two 'FF'-filled PIN blocks,
	 *  the PINs are entered at the reader.
	 * @param mode PIN reference
	 * @throws SecSignerException message number 603 indicating wrong PIN
	 */
	public void setPinSecret(byte mode)
		  throws CardStatusException, SecSignerException {
		
		byte[] cls = new byte[21];  // { 0x00, 0x24, 0x00, mode, 0x10 } + two PIN blocks
		cls[0] = 0x00; 
		cls[1] = 0x24;
		cls[2] = 0x00; 
		cls[3] = mode;
		cls[4] = 0x10; 
		// Each of the two 8-byte blocks, at offsets 5 and 13, starts with 0x20 and is filled with
		// 0xFF for the reader to overwrite.
		cls[5] = 0x20;
		for(int i=6;i<21;i++)
			cls[i] = (byte)0xff;
		cls[13] = 0x20;
		
		byte[] response = writeDataOffset(cls, /* dataStart */ 6, 
				14, null, (byte) 2,
				/* offset */ 0, 12); 

		if (!(response[response.length-2] == (byte) 0x90 
				&& response[response.length-1] == 0x0000)) {
			// 99 is 0x63: a wrong PIN, with the remaining tries in the low nibble of SW2.
			if (99 == response[response.length-2]) {
				int retryCounter = response[response.length-1] & 0x0f;
				throw new SecSignerException(
						603,
						CertificateMessages.formatMessage(13000017, "" + retryCounter), retryCounter);
			}
			throw new CardStatusException(response[response.length-2], response[response.length-1],
					CertificateMessages.getMessage(13000018));
		}
	}  // setPinSecret
		
	
	/**
	 * Select the signature applet and set its PIN via the reader.
	 * @throws CardStatusException when the card returns an error response
	 * @throws SecSignerException message number 603 indicating wrong PIN
	 */
	@Override
	public void cancel() throws CardStatusException, SecSignerException {
		selectSignatureApplet();
		// Reference 0x01 sets the PIN of the signature applet, which was selected just above.
		setPinSecret((byte) 0x01);
	}  // cancel


	/** Not supported for this card.
	 * 
	 * @throws SecSignerException always
	 */
	@Override
	public void verify(byte[] hashAlg, byte[] hashValue) throws SecSignerException {
		throw new SecSignerException(
			CertificateMessages.getMessage(13000063));
	}  // verify
	
	
	/** Not supported for this card.
	 * @throws SecSignerException always
	 */
	@Override
	public void reset() throws SecSignerException {
		throw new SecSignerException(
				CertificateMessages.getMessage(13000063));
	}


	/**
	 *  @return false
	 */
	@Override
	public boolean isDone() {
		return false;
	}
	
	/**
	 * @return always true 
	 */
	@Override
	public boolean isFailed() {
		return true;
	}

	
	/** Parse the card generation from the historical bytes.
	 * 
	 * @param historicalBytes from card
	 * @return 3 or 4
	 * @throws SecSignerException if no supported generation is found
	 */
	private static int parseGeneration(byte[] historicalBytes) throws SecSignerException {
	  // first find out how many bytes tlv consists of
	  int histBytesLen = historicalBytes[1] & 0x0f;
	  byte[] tlv = new byte[histBytesLen];
	  System.arraycopy(historicalBytes, historicalBytes.length-histBytesLen-1, tlv, 0, histBytesLen);
	  
	  String tlvHex = HexUtil.toHex(tlv);
	  
	  // Each compact TLV header byte holds the category in its high nibble and the data length in
	  // its low nibble. For example, 0x52 means category 5 with 2 data bytes, and the next header
	  // is then at i + 3.
	  for (int i = 1; i < histBytesLen; ) {  // first byte not relevant
		// category indicator in the high nibble
		int categoryIndicator = (tlv[i] & 0x000000f0) >> 4;
	    // length in the low nibble
		int lengthSpecifier1 = tlv[i] & 0x0000000f;
		
		  if (categoryIndicator == 5) {
		    if (lengthSpecifier1 == 1){
		    	throw new SecSignerException("Austrian e-card generation 2 not supported any more.");
    	  	} else if(lengthSpecifier1 == 2){ 
		      // With two data bytes, the generation is the second one, at tlv[i+2]. A
		      // first-generation-style length of 1 is rejected above.
		      int i2 = tlv[i+2] & 0xFF;
		      
		      if (i2 == 3) {
		    	  return 3;
		      } else if (i2 == 4) {
		    	  return 4;
		      } else {
		        throw new SecSignerException("Unsupported generation byte in historical bytes: " + tlvHex);
		      }
		    } else throw new SecSignerException("Unsupported generation in historical bytes: " + tlvHex);
		  }
		  // This skips the header byte and its data. If the list ends with no category 5 entry,
		  // the loop falls through to the exception below.
		  i += 1 + lengthSpecifier1;
	  }
	  throw new SecSignerException("Card issuer's data not found in historical bytes: " + tlvHex);
	}  // parseGeneration
	
}
