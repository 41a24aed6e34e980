/*
 * Drives a CardOS 5.0 card with ISO 7816 command APDUs. Most methods call selectApplication(),
 * build a byte array of class, instruction, P1, P2 and optional length and data, pass it to
 * encrypt(), and read the last two reply bytes as the status word, where 90 00 means success.
 * References 1 and 2 are probed with data-less VERIFY commands for retry counts and for the
 * blocked status 69 83, and isSignaturePinLocked, isBusy and isReady build on those probes.
 * Multi-step sequences throw CardStatusException at the first step that fails.
 */
package welroren.secsignersigg;

/**
 * Implements card access to a CardOS 5.0 card.
 *
 */
public class CardOs5PinCard extends AbstractSigGPinCard implements CardStatusReader, ResponseSource, LockableCardChannel, SignaturePinRetryCounter {

	/**
	 * pinLength is the exact ref length that setFirstSigPinAndPuk demands.
	 */
	public CardOs5PinCard(SmartCardConnection ch) throws CardStatusException, SecSignerException {
		super(ch, true, false);
		pinLength = 4;
		setRetryLimit(0);
	}

	/**
	 * Empty; the card methods in this class call selectApplication() instead.
	 */
	public void selectSigGApplication() {
		return;
	}

	/**
	 * Validates before any card access, with null counted as length 0: ref must be exactly
	 * pinLength bytes, the PIN 6 to 10 and the PUK 8 to 10, so a 5-byte PIN throws 1034. It then
	 * sets the PIN, activates it, sets the PUK and activates it. Each step runs only after the
	 * previous one returned 90 00, so a failure midway leaves the earlier steps applied on the
	 * card.
	 */
	public void setFirstSigPinAndPuk(byte[] ref, byte[] pin, byte[] puk) throws CardStatusException, SecSignerException {
		// Check the values
		if ((null == ref ? 0 : ref.length) != pinLength)
			throw new SecSignerException(1034, getMessageWithArg(13000042, "" + pinLength));
		int pinLen = null == pin ? 0 : pin.length;
		if (pinLen < 6)
			throw new SecSignerException(1034, getMessage(13000015) + ": " + 6);
		if (pinLen > 10)
			throw new SecSignerException(1035, getMessage(13000016) + ": " + 10);
		int pukLen = null == puk ? 0 : puk.length;
		if (pukLen < 8)
			throw new SecSignerException(603, getMessageWithArg(92000423, getMessage(92001605)) + ": " + 8);
		if (pukLen > 10)
			throw new SecSignerException(603, getMessageWithArg(92000424, getMessage(92001605)) + ": " + 10);

		// Select the application
		selectApplication();

		// Bring PIN reference, PIN and PUK into the right length format for the command
		byte[] preparedRef = buildLengthPrefix(ref);
		int preparedRefLen = preparedRef.length;
		byte[] preparedPin = buildLengthPrefix(pin);
		// From here pinLen and pukLen hold the prepared lengths, which size the commands below,
		// not the raw input lengths.
		pinLen = preparedPin.length;
		byte[] preparedPuk = buildLengthPrefix(puk);
		pukLen = preparedPuk.length;

		// Set the PIN
		byte[] cmd = new byte[5 + preparedRefLen + pinLen];
		// CHANGE REFERENCE DATA (INS 24) on reference 1; Lc is the prepared reference size plus
		// the prepared PIN size, stored in one byte.
		cmd[0] = 0;
		cmd[1] = 0x24;
		cmd[2] = 0;
		cmd[3] = 1;
		cmd[4] = (byte)(preparedRefLen + pinLen);
		System.arraycopy(preparedRef, 0, cmd, 5, preparedRefLen);
		System.arraycopy(preparedPin, 0, cmd, 5 + preparedRefLen, pinLen);
		byte[] result = encrypt(cmd);
		if (result[result.length - 2] != (byte)0x90 ||
		    result[result.length - 1] != 0) {
			throw new CardStatusException(result[result.length - 2], result[result.length - 1], getMessageWithArg(92000425, getMessage(92001604)));
		} else {
			// Activate the PIN
			cmd = new byte[6];
			// Proprietary class 0x80 command whose single data byte names the secret to activate:
			// 01 for the PIN here, 02 for the PUK below.
			cmd[0] = (byte)0x80;
			cmd[1] = 0x32;
			cmd[2] = 0;
			cmd[3] = (byte)0xa8;
			cmd[4] = 0x01;
			cmd[5] = 0x01;
			result = encrypt(cmd);
			if (result[result.length - 2] != (byte)0x90 ||
			    result[result.length - 1] != 0) {
				throw new CardStatusException(result[result.length - 2], result[result.length - 1], getMessageWithArg(92000426, getMessage(92001604)));
			} else {
				// Set the PUK
				cmd = new byte[5 + preparedRefLen + pukLen];
				cmd[0] = 0;
				cmd[1] = 0x24;
				cmd[2] = 0;
				// P2 = 2 targets the reference that getRetriesLeft(false) and supportsPinUnblock
				// query.
				cmd[3] = 2;
				cmd[4] = (byte)(preparedRefLen + pukLen);
				System.arraycopy(preparedRef, 0, cmd, 5, preparedRefLen);
				System.arraycopy(preparedPuk, 0, cmd, 5 + preparedRefLen, pukLen);
				result = encrypt(cmd);
				if (result[result.length - 2] != (byte)0x90 ||
				    result[result.length - 1] != 0) {
					throw new CardStatusException(result[result.length - 2], result[result.length - 1], getMessageWithArg(92000425, getMessage(92001605)));
				} else {
					// Activate the PUK
					cmd = new byte[6];
					cmd[0] = (byte)0x80;
					cmd[1] = 0x32;
					cmd[2] = 0;
					cmd[3] = (byte)0xa8;
					cmd[4] = 0x01;
					cmd[5] = 0x02;
					result = encrypt(cmd);
					if (result[result.length - 2] != (byte)0x90 ||
					    result[result.length - 1] != 0) {
						throw new CardStatusException(result[result.length - 2], result[result.length - 1], getMessageWithArg(92000426, getMessage(92001605)));
					}
				}
			}
		}
	}

	protected boolean isSigningKey(AsnOctetStringWithTag ref, String pin, boolean doUpdate) {
		return super.isSigningKey(ref, pin, doUpdate);
	}

	public byte[] readTransportPin() {
		return null;
	}

	public String getState() {
		return "PIN";
	}

	public String getLocalizedName() {
		return "PIN";
	}

	/**
	 * READ RECORD (INS B2, P2 A8) must return exactly six bytes, four data bytes then the status
	 * word. Any nonzero data byte means unlocked; all zero means locked only if references 1 and 2
	 * both report 69 83, which costs two more commands. A null reply or any other length throws
	 * SecSignerException.
	 */
	public boolean isSignaturePinLocked() throws CardStatusException, SecSignerException {
		selectApplication();
		byte[] cmd = new byte[5];
		cmd[0] = 0;
		cmd[1] = (byte)0xb2;
		cmd[2] = 0;
		cmd[3] = (byte)0xa8;
		cmd[4] = 0x00;
		byte[] result = encrypt(cmd);
		if (null != result && result.length == 6) {
			if (result[result.length - 2] != (byte)0x90 ||
			    result[result.length - 1] != 0x00) {
				throw new CardStatusException(result[result.length - 2], result[result.length - 1], getMessageWithArg(92000427, getMessage(92000419)));
			} else {
				for (int i = 0; i < 4; i++)
					if (result[i] != 0)
						return false;
				return supportsTemporaryPin() && supportsPinUnblock();
			}
		} else {
			throw new SecSignerException(getMessageWithArg(92000427, getMessage(92000419)));
		}
	}

	/**
	 * Each call sends up to three commands to the card.
	 */
	public boolean isBusy() throws CardStatusException, SecSignerException {
		return isSignaturePinLocked();
	}

	/**
	 * Always throws 603 without card access, as does stop().
	 */
	public void finishUpdate(byte[] key, byte[] content) throws SecSignerException {
		throw new SecSignerException(603, getMessage(92000428));
	}

	public void stop() throws SecSignerException {
		throw new SecSignerException(603, getMessage(92000428));
	}

	public boolean isWaiting() {
		return true;
	}

	/**
	 * VERIFY (INS 20) without data asks for the reference's state without presenting a secret; P2
	 * is 1 for signing, otherwise 2. For 63 C3, the byte 0xC3 is -61 in Java and (byte)0xC0 is
	 * -64, which gives 3 retries. Both 69 83 and 90 00 give 0, and any other status throws.
	 */
	private final int getRetriesLeft(boolean forSigning) throws CardStatusException, SecSignerException {
		selectApplication();
		byte[] cmd = new byte[4];
		cmd[0] = 0;
		cmd[1] = 0x20;
		cmd[2] = 0;
		cmd[3] = (byte)(forSigning ? 1 : 2);
		byte[] result = encrypt(cmd);
		if (result[result.length - 2] == (byte)0x69 &&
		    result[result.length - 1] == (byte)0x83) { // Blocked
			return 0;
		} else if (result[result.length - 2] == (byte)0x63) {
			return result[result.length - 1] - (byte)0xc0;
		} else if (result[result.length - 2] == (byte)0x90 &&
		           result[result.length - 1] == 0x00) { // Not blocked
			return 0;
		} else {
			throw new CardStatusException(result[result.length - 2], result[result.length - 1], getMessageWithArg(92000429, getMessage(forSigning ? 92001604 : 92001605)));
		}
	}

	/**
	 * True only when reference 1 answers 69 83; any other status gives false rather than an
	 * exception.
	 */
	public boolean supportsTemporaryPin() throws CardStatusException, SecSignerException {
		selectApplication();
		byte[] cmd = new byte[4];
		cmd[0] = 0;
		cmd[1] = 0x20;
		cmd[2] = 0;
		cmd[3] = 1;
		byte[] result = encrypt(cmd);
		return (result[result.length - 2] == (byte)0x69 &&
		           result[result.length - 1] == (byte)0x83); // Blocked
	}

	public boolean supportsPinUnblock() throws CardStatusException, SecSignerException {
		selectApplication();
		byte[] cmd = new byte[4];
		cmd[0] = 0;
		cmd[1] = 0x20;
		cmd[2] = 0;
		cmd[3] = 2;
		byte[] result = encrypt(cmd);
		return (result[result.length - 2] == (byte)0x69 &&
		           result[result.length - 1] == (byte)0x83); // Blocked
	}

	public int readCount() throws CardStatusException, SecSignerException {
		return getRetriesLeft(true);
	}

	public int getCachedCount() {
		return 3;
	}

	public int readStatus() throws CardStatusException, SecSignerException {
		return getRetriesLeft(false);
	}

	public int getPukMaxRetries() {
		return 10;
	}

	public String getProductName() {
		return "eA light CardOS 5.0";
	}

	/**
	 * MANAGE SECURITY ENVIRONMENT (INS 22, P1 41) uses op as P2. It adds tag 84 holding a key
	 * reference picked by op (A4 gives 02, B6 gives 82, B8 gives 03) and tag 95 holding 40; any
	 * other op throws before anything is sent. env, usePadding, path and keyDesc are ignored, and
	 * selectApplication() is not called.
	 */
	protected void manageSecurityEnvironment(int op, int env, boolean usePadding, FilePath path, int keyDesc) throws CardStatusException, SecSignerException {
		byte[] cmd = new byte[11];
		cmd[0] = 0x00;
		cmd[1] = 0x22;
		cmd[2] = 0x41;
		cmd[3] = (byte)op;
		cmd[4] = 0x06;
		cmd[5] = (byte)0x84;
		cmd[6] = 0x01;
		if (op == 0xa4)
			cmd[7] = 0x02;
		else if (op == 0xb6)
			cmd[7] = (byte)0x82;
		else if (op == 0xb8)
			cmd[7] = 0x03;
		else
			throw new SecSignerException("Operation not supported for smartcard " + getProductName());
		cmd[8] = (byte)0x95;
		cmd[9] = 0x01;
		cmd[10] = (byte)0x40;
		byte[] result = encrypt(cmd);
		// op appears in decimal, so 0xb6 shows as cse=182.
		if (result[result.length - 2] != (byte)0x90 ||
		    result[result.length - 1] != 0x00)
			throw new CardStatusException(result[result.length - 2], result[result.length - 1], "manageSecurityEnvironment failed for cse=" + op);
	}

	/**
	 * Uses the inherited key path and key id, narrowed to a byte.
	 */
	public byte[] sign(byte[] input) throws CardStatusException, SecSignerException {
		return sendInternalAuth(input, signKeyPath, signKeyId.byteValue());
	}

	public boolean supportsPinChange() {
		return true;
	}

	public boolean supportsSigning() {
		return true;
	}

	/**
	 * Sends three commands, each only after the previous one returned 90 00. First RESET RETRY
	 * COUNTER (INS 2C) on reference 1 with the prepared reference as data, then VERIFY on
	 * reference 2 with that same data, then CHANGE REFERENCE DATA on reference 1 whose data holds
	 * only the prepared new PIN.
	 */
	public void changePin(byte[] ref, byte[] newPin) throws CardStatusException, SecSignerException {
		selectApplication();
		// Bring PIN reference and PIN into the right length format for the command
		byte[] preparedRef = buildLengthPrefix(ref);
		int preparedRefLen = preparedRef.length;
		byte[] preparedPin = buildLengthPrefix(newPin);
		int pinLen = preparedPin.length;
		// Reset the retry counter
		byte[] cmd = new byte[5 + preparedRefLen];
		cmd[0] = 0;
		cmd[1] = 0x2c;
		cmd[2] = 1;
		cmd[3] = 1;
		cmd[4] = (byte)preparedRefLen;
		System.arraycopy(preparedRef, 0, cmd, 5, preparedRefLen);
		byte[] result = encrypt(cmd);
		if (result[result.length - 2] != (byte)0x90 ||
		    result[result.length - 1] != 0) {
			throw new CardStatusException(result[result.length - 2], result[result.length - 1], getMessageWithArg(92000430, getMessage(92001604)));
		} else {
			// Verify the PUK
			cmd = new byte[5 + preparedRefLen];
			cmd[0] = 0;
			cmd[1] = 0x20;
			cmd[2] = 0;
			cmd[3] = 2;
			cmd[4] = (byte)preparedRefLen;
			System.arraycopy(preparedRef, 0, cmd, 5, preparedRefLen);
			result = encrypt(cmd);
			if (result[result.length - 2] != (byte)0x90 ||
			    result[result.length - 1] != 0) {
				throw new CardStatusException(result[result.length - 2], result[result.length - 1], getMessageWithArg(92000431, getMessage(92001605)));
			} else {
				// Change the PIN
				cmd = new byte[5 + pinLen];
				cmd[0] = 0;
				cmd[1] = 0x24;
				cmd[2] = 1;
				cmd[3] = 1;
				cmd[4] = (byte)pinLen;
				System.arraycopy(preparedPin, 0, cmd, 5, pinLen);
				result = encrypt(cmd);
				if (result[result.length - 2] != (byte)0x90 ||
				    result[result.length - 1] != 0)
					throw new CardStatusException(result[result.length - 2], result[result.length - 1], getMessageWithArg(92000431, getMessage(92001604)));
			}
		}
	}

	public boolean isAvailable() {
		return false;
	}

	public int getKeyLength2() {
		return 8;
	}

	public int getSignatureLength() {
		return 10;
	}

	/**
	 * True when reference 2 answers anything but 69 83.
	 */
	public boolean isReady() throws CardStatusException, SecSignerException {
		return !supportsPinUnblock();
	}
}
