/*
 * Adapts the D-Trust card logic to an ECC key. Padded (RSA-PSS) requests are rejected, and the
 * security environment is restored by number instead of being set. Signing sends a PERFORM
 * SECURITY OPERATION whose data is tag byte 9C followed by the input, sized with short or extended
 * length fields, and signWithKey prepares the input before the parent signs it.
 */
package welroren.secsignersigg;

/**
 * Implements D-Trust card V5.1/V5.4 Multi.
 */
public class DTrustV51MultiCard extends DTrustV51Card implements SecureReader {

	protected DTrustV51MultiCard(SmartCardConnection ch, KeyValueStore settings, boolean appOnly) throws CardStatusException, SecSignerException {
		super(ch, settings, appOnly);
	}

	/**
	 * Integer.MAX_VALUE, the largest int.
	 */
	public int getMaxPinAttempts() {
		return 0x7fffffff;
	}

	public String getProductName() {
		return "D-Trust card V5.1/V5.4 Multi";
	}

	public byte[] computeSignature(byte[] inputData, byte[] inputDigest, HashAlgorithm digest, boolean usePadding, boolean usingPSS, SecretDialog key) throws CardStatusException, SecSignerException {
		if (usePadding)
			throw new SecSignerException("Cannot use RSA-PSS padding to sign on a D-Trust V5.1 or 5.4 card with an ECC key.");
		return super.computeSignature(inputData, inputDigest, digest, usePadding, usingPSS, key);
	}

	/**
	 * MSE RESTORE (P1 F3) with P2 0x22 for op 0xB6 and 0x39 for any other op; algorithm, path and
	 * keyDesc are unused. The error text shows P2 as a signed decimal byte, 34 or 57.
	 */
	protected void manageSecurityEnvironment(int operation, int algorithm, boolean usePadding, FilePath path, int keyDesc) throws CardStatusException, SecSignerException {
		if (usePadding) {
			throw new SecSignerException("Cannot use RSA-PSS padding on a D-Trust V5.1 or 5.4 card with an ECC key.");
		} else {
			byte[] cmd = new byte[]{
					0x00,
					0x22,
					(byte)0xf3,
					0x00
			};
			cmd[3] = (byte)(operation == 0xb6 ? 0x22 : 0x39);
			byte[] result = encrypt(cmd);
			if (result[result.length - 2] != (byte)0x90 || result[result.length - 1] != 0x00) {
				throw new CardStatusException(result[result.length - 2], result[result.length - 1], "Cannot restore the security environment " + cmd[3]);
			}
			return;
		}
	}

	/**
	 * Restores environment 0x39 through op 0xB8, then builds INS 2A, P1 80, P2 A6; the one extra
	 * data byte is the 9C tag. A 48-byte input gives dataLength 49 in short form: Lc 0x31 at index
	 * 4, 9C at 5, the input at 6 to 53 and Le at 54, for 55 bytes in total. A 300-byte input gives
	 * dataLength 301, extended Lc 00 01 2D, two Le bytes and 310 bytes in total.
	 */
	protected byte[] sendInternalAuth(byte[] input, FilePath path, int keyDesc) throws CardStatusException, SecSignerException {
		// Setup the security environment
		manageSecurityEnvironment(0xb8, -1, false, path, keyDesc);
		// Create the APDU
		int inputLength = input.length;
		int dataLength = inputLength + 1;
		int overhead;
		if (needsLeTrailer())
			overhead = dataLength < 256 ? 7 : 10;
		else
			overhead = dataLength < 256 ? 6 : 8;
		byte[] cmd = new byte[overhead + inputLength];
		cmd[0] = 0x00;
		cmd[1] = 0x2a;
		cmd[2] = (byte)0x80;
		cmd[3] = (byte)0xa6;
		int offs;
		if (dataLength < 256) {
			cmd[4] = (byte)dataLength;
			offs = 5;
		} else {
			cmd[4] = 0x00;
			cmd[5] = (byte)(dataLength >> 8);
			cmd[6] = (byte)(dataLength & 0xff);
			offs = 7;
		}
		cmd[offs] = (byte)0x9c;
		// Copy the data
		System.arraycopy(input, 0, cmd, offs + 1, inputLength);
		if (needsLeTrailer()) {
			cmd[offs + 1 + inputLength] = 0x00;
			if (dataLength >= 256) {
				cmd[offs + 2 + inputLength] = 0x00;
			}
		}
		byte[] result = encrypt(cmd);
		// 90 00 returns the reply without its status word; 61 xx passes xx as an unsigned count,
		// so 61 80 fetches 128.
		if (result[result.length - 2] == (byte)0x90 &&
		    result[result.length - 1] == 0x00) {
			byte[] sig = new byte[result.length - 2];
			System.arraycopy(result, 0, sig, 0, result.length - 2);
			return sig;
		} else if (result[result.length - 2] == (byte)0x61) {
			// Fetch the pending response data
			return readRecord(result[result.length - 1] & 0xff);
		} else {
			throw new CardStatusException(result[result.length - 2], result[result.length - 1], getMessage(13000024));
		}
	}

	/**
	 * The prepared input replaces inputDigest in the parent call, while inputData passes through
	 * unchanged.
	 */
	protected byte[] signWithKey(byte[] inputData, byte[] inputDigest, boolean usePadding, FilePath path, int keyDesc, boolean hasUpdateSupport) throws CardStatusException, SecSignerException {
		byte[] preparedInput = prepareInput(inputData, inputDigest);
		return super.signWithKey(inputData, preparedInput, usePadding, path, keyDesc, hasUpdateSupport);
	}

	public boolean isLocked() {
		return false;
	}

	public String getHashAlgorithm() {
		return "SHA384";
	}
}
