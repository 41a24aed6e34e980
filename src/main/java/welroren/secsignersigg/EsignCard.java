/*
 * Drives an ECC signature card that holds two applications, whose AIDs are read from EF_DIR when
 * the object is built: one labelled ESIGN, used for the qualified key, and one labelled NKS, used
 * for the advanced key, deciphering, the public key and more. Most operations first make the right
 * application current through selectEsignKey() or selectNksApplication(), which use selectedKey to
 * skip a SELECT when that application is already current. They then build a raw APDU, send it
 * through encrypt() or a reader-PIN helper, and turn the trailing status word into a return value
 * or an exception. The qualified flag is fixed at construction and decides which application, PIN
 * reference (0x81 or 0x03) and key reference are used for signing. A PIN must be verified before
 * signing; hashSigned records that the NKS PIN was verified.
 */
package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.Objects;

/**
 * This class implements the {@link SigningStateMachine} interface for ESIGN 
 * chip cards under the assumption that the client uses EF_DIR to select the
 * application.
 * 
 */
public class EsignCard extends AbstractCard implements SigningStateMachine, LockableCardChannel, ResponseSource,
		SignaturePinRetryCounter, CardStatusReader, CardCounter, AuthPukRetryCounter {

	/** 0: reset, 1: ESIGN application selected, 2: NKS application selected. */
	protected int selectedKey;

	/** AID of the ESIGN application, filled while loading EF_DIR. */
	private byte[] esignAid;

	/** AID of the NKS application, filled while loading EF_DIR. */
	private byte[] nksAid;

	/** True once the NKS PIN has been verified. */
	private boolean hashSigned;

	/** True when the ESIGN label in EF_DIR ends with "M". */
	private boolean merelyAdvanced;

	/** True when the qualified ESIGN device is to be used. */
	private boolean qualified;

	/**
	 * Creates the card object matching the ESIGN entry of EF_DIR.
	 * 
	 * @param cc
	 * @param qualified
	 *            true to use the qualified signing key, false to use an
	 *            advanced signing key.
	 * @return an EsignCard instance, possibly of type TeleSecEccMultiReader.
	 * @throws CardStatusException
	 * @throws SecSignerException
	 */
	public static EsignCard create(SmartCardConnection cc, boolean qualified) throws CardStatusException,
			SecSignerException {
		// A full card object is built first, and building it parses EF_DIR; its merelyAdvanced
		// flag then picks the type. If the ESIGN label does not end in "M", that object is
		// returned. Otherwise it is dropped and a TeleSecEccMultiReader is built on the same
		// connection instead.
		EsignCard es = new EsignCard(cc, qualified);
		if (!es.getMaxPinAttempts())
			return es;
		return new TeleSecEccMultiReader(cc, qualified);
	}

	/**
	 * Parses EF_DIR
	 * 
	 * @param cc
	 * @param qualified
	 *            true to use the qualified signing key, false to use an
	 *            advanced signing key.
	 * @throws CardStatusException
	 * @throws SecSignerException
	 */
	protected EsignCard(SmartCardConnection cc, boolean qualified) throws CardStatusException, SecSignerException {
		// Construction order matters. selectApplication() resets selectedKey to 0. loadEfDir fills both AIDs, and
		// selectEsignKey needs esignAid. If the first two steps were swapped, the select would
		// dereference a null AID.
		super(cc);
		// Stored before any card traffic because computeSignature, setSecret, getCertificate and
		// the counter methods read it later.
		this.qualified = qualified;
		if (!qualified)
			Logger.logInfo("Will compute signatures using the merely advanced certificate instead of the qualifed certificate.");
		// Clears selectedKey, so the selectEsignKey() below sends a real SELECT instead of
		// trusting the field's default.
		selectApplication();
		// EF_DIR must be parsed before selectEsignKey() reads esignAid. loadEfDir throws if either
		// AID is absent, so a constructed object has both AIDs set.
		loadEfDir();
		// Leaves ESIGN current (selectedKey 1) as the starting state for every later call.
		selectEsignKey();
	}

	/**
	 * @return whether the ESIGN label in EF_DIR ends with "M".
	 */
	private final boolean getMaxPinAttempts() {
		return merelyAdvanced;
	}

	/**
	 * Parses EF_DIR.
	 * 
	 * @throws SecSignerException for invalid tags
	 * @throws CardStatusException for SW1 SW2 errors
	 */
	private final void loadEfDir() throws SecSignerException, CardStatusException {
		// 0x2F00 is the standard EF_DIR file identifier; the raw records come back through
		// readData.
		byte[] efDir = sendCommand(0x2F00, (byte) 2, (byte) 4, false);
		byte[] data = readData(efDir);
		// Records are matched by label prefix. If several labels start with "ESIGN" or "NKS V",
		// the last one wins because later assignments overwrite, and merelyAdvanced follows the
		// last ESIGN label.
		for (EfDirEntry efDe : parseEfDir(data)) {
			byte[] aid = efDe.getAid();
			String label = efDe.getLabel();
			if (null != label) {
				if (label.startsWith("ESIGN")) {
					esignAid = aid;
					// For example a label "ESIGN_M" sets merelyAdvanced to true, while a plain
					// "ESIGN" sets it to false.
					merelyAdvanced = label.endsWith("M");
				}
				if (label.startsWith("NKS V"))
					nksAid = aid;
			}
			Logger.logInfo("EF_DIR " + label + " = " + HexUtil.toHex(aid));
		}
		// Both checks run after the loop, so a card missing either application fails construction
		// here, before any SELECT is attempted.
		if (null == esignAid)
			throw new SecSignerException(CertificateMessages.getMessage(13000067));
		if (null == nksAid)
			throw new SecSignerException("No NKS AID found in EF_DIR");
	}

	/**
	 * Converts the TLV records of EF_DIR to EfDirEntry objects.
	 * 
	 * @param data The TLV data.
	 * @return The array of application entries.
	 * @throws SecSignerException
	 */
	private final EfDirEntry[] parseEfDir(byte[] data) throws SecSignerException {
		// The outer loop walks the concatenated 0x61 application records; the inner loop walks the
		// TLVs inside each record.
		LinkedList<EfDirEntry> list = new LinkedList<EfDirEntry>();
		TlvNode tn = new TlvNode(data);
		do {
			final int tag = tn.getTag();
			// Any top-level tag other than 0x61 aborts the whole parse, even after valid records
			// have been collected.
			if (tag != 0x61)
				throw new SecSignerException("Wrong tag " + tag + " in EF_DIR.");
			byte[] etv = tn.getValue();
			byte[] aid = null;
			String label = null;
			TlvNode tty = new TlvNode(etv);
			do {
				final int tag2 = tty.getTag();
				final byte[] value = tty.getValue();
				// Only tags 0x4F (AID) and 0x50 (label) are kept and any other inner tag is
				// skipped. If a tag repeats, its last value is kept.
				if (tag2 == 0x4F)
					aid = value;
				else if (tag2 == 0x50)
					label = new String(value, StandardCharsets.UTF_8);
				// The loop ends when the remainder is null or empty; a remainder that still holds
				// bytes is parsed as the next TLV.
				byte[] remaining = tty.getRemainder();
				if (null == remaining || remaining.length < 1)
					break;
				tty = new TlvNode(remaining);
			} while (true);
			// EfDirEntry throws NullPointerException for a null AID or label, so a record lacking
			// tag 0x4F or 0x50 aborts the parse rather than being skipped.
			list.add(new EfDirEntry(aid, label));
			byte[] remaining = tn.getRemainder();
			if (null == remaining || remaining.length < 1)
				break;
			tn = new TlvNode(remaining);
		} while (true);
		// The array keeps the card's record order, which is what lets the last matching label win
		// in loadEfDir.
		return list.toArray(new EfDirEntry[0]);
	}

	@Override
	public void selectApplication() throws CardStatusException, SecSignerException {
		// selectedKey is cleared before super.selectApplication() runs. The next select call therefore always
		// sends a real SELECT instead of trusting stale state.
		selectedKey = 0;
		super.selectApplication();
	}

	/**
	 * Selects the eSign application registered in EF_DIR.
	 * 
	 * @throws CardStatusException
	 * @throws SecSignerException
	 */
	private final void selectEsignKey() throws CardStatusException, SecSignerException {
		// selectedKey caches the current application. Every step that resets the card must go
		// through selectApplication(), or this cache will skip a SELECT that is needed.
		if (selectedKey != 1) {
			selectApplication();
			// Builds SELECT by name: CLA 00, INS A4, P1 04, P2 0C, then Lc and the AID. A 7-byte
			// AID gives a 12-byte command with Lc 7.
			byte[] pre = new byte[5 + esignAid.length];
			pre[0] = 0x00;
			pre[1] = (byte) 0xA4;
			pre[2] = 0x04;
			pre[3] = 0x0C;
			pre[4] = (byte) esignAid.length;
			System.arraycopy(esignAid, 0, pre, 5, esignAid.length);
			byte[] r1 = encrypt(pre);
			// If the SELECT fails, selectedKey stays 0 because selectApplication() just cleared
			// it, so the next call repeats the whole reset-and-select sequence.
			if (r1[r1.length - 2] != (byte) 0x90 || r1[r1.length - 1] != (byte) 0x00)
				throw new CardStatusException(r1[r1.length - 2], r1[r1.length - 1], CertificateMessages.formatMessage(13000068, HexUtil.toHex(esignAid)));
			// Recorded only after status 90 00, so the cache never claims an application the card
			// refused.
			selectedKey = 1;
		}
	}

	/**
	 * Selects the NKS application registered in EF_DIR.
	 */
	private final void selectNksApplication() throws CardStatusException, SecSignerException {
		// Same sequence as selectEsignKey but with nksAid and a different error message.
		if (selectedKey != 2) {
			selectApplication();
			byte[] pre = new byte[5 + nksAid.length];
			pre[0] = 0x00;
			pre[1] = (byte) 0xA4;
			pre[2] = 0x04;
			pre[3] = 0x0C;
			pre[4] = (byte) nksAid.length;
			System.arraycopy(nksAid, 0, pre, 5, nksAid.length);
			byte[] r1 = encrypt(pre);
			if (r1[r1.length - 2] != (byte) 0x90 || r1[r1.length - 1] != (byte) 0x00)
				throw new CardStatusException(r1[r1.length - 2], r1[r1.length - 1], CertificateMessages.formatMessage(13000069, HexUtil.toHex(nksAid)));
		}
		// Written after the block, so when NKS was already current it is merely set to 2 again.
		selectedKey = 2;
	}

	@Override
	public byte[] signHash(byte[] hash, byte[] unused1, HashAlgorithm unused2, boolean pssFlag, byte[] varPin)
			throws CardStatusException, SecSignerException {
		// Verifies the PIN supplied as bytes first, so computeSignature runs with interactive
		// false and no dialog.
		setSecret(varPin);
		return computeSignature(hash, unused1, unused2, pssFlag, false, null);
	}

	public byte[] computeSignature(final byte[] digestValue, // hash bytes
			final byte[] digestInfo, // <--ignored
			HashAlgorithm testSource, // <--ignored
			boolean pssFlag, boolean interactive,
			SecretDialog callback) throws CardStatusException, SecSignerException {
		// PSS is refused before any card command is sent.
		if (pssFlag)
			throw new SecSignerException("Cannot use RSA-PSS padding with an ECC key.");
		// Qualified signing uses the ESIGN application with key reference 0x84; advanced signing
		// uses NKS with key reference 0x80.
		if (qualified)
			selectEsignKey();
		else
			selectNksApplication();
		// With a dialog the PIN is entered on the reader just before signing. Without one, the
		// caller must already have verified it through setSecret or feed.
		if (interactive)
			changePinInteractive(callback);
		return performSignature(digestValue, (qualified) ? 0x84 : 0x80);
	}

	@Override
	public byte[] signDocument(byte[] toHash,
			byte[] unused1,
			HashAlgorithm unused2,
			boolean pssFlag,
			SecretDialog keySpec2) throws CardStatusException, SecSignerException {
		// The bytes are passed on unchanged as the digest; no hashing happens in this class.
		return computeSignature(toHash, unused1, unused2, pssFlag, true, keySpec2);
	}

	@Override
	public byte[] sign(final byte[] toHash) throws CardStatusException, SecSignerException {
		// MSE:SET with key reference 0x82 followed by PSO: COMPUTE DIGITAL SIGNATURE. No
		// application is selected here, so both commands act on whichever application is current.
		byte[] mse = { (byte) 0x00, (byte) 0x22, (byte) 0x41, (byte) 0xB6, (byte) 0x03, (byte) 0x84, (byte) 0x01, (byte) 0x82 };
		byte[] r1 = encrypt(mse);
		if (r1[r1.length - 2] != (byte) 0x90 || r1[r1.length - 1] != (byte) 0x00)
			throw new CardStatusException(r1[r1.length - 2], r1[r1.length - 1], "MSE:SET failed for auth signing.");
		// Layout: four header bytes, Lc, the hash, and a trailing Le of 0x00. A 32-byte hash gives
		// a 38-byte command.
		byte[] psoCds = new byte[6 + toHash.length];
		psoCds[0] = 0x00;
		psoCds[1] = (byte) 0x2A;
		psoCds[2] = (byte) 0x9E;
		psoCds[3] = (byte) 0x9A;
		psoCds[4] = (byte) toHash.length;
		System.arraycopy(toHash, 0, psoCds, 5, toHash.length);
		psoCds[5 + toHash.length] = 0x00;
		r1 = encrypt(psoCds);
		if (r1[r1.length - 2] != (byte) 0x90 || r1[r1.length - 1] != (byte) 0x00)
			throw new CardStatusException(r1[r1.length - 2], r1[r1.length - 1], "Could not sign with auth key.");
		// The two status bytes are stripped; the remaining bytes are the signature.
		byte[] signedHash = new byte[r1.length - 2];
		System.arraycopy(r1, 0, signedHash, 0, r1.length - 2);
		return signedHash;
	}

	@Override
	public void setSecret(final byte[] pinData) throws CardStatusException, SecSignerException {
		// The qualified path checks the lock first, so a locked PIN ends in error 611 without the
		// PIN being sent, then verifies reference 0x81 in ESIGN. The advanced path goes to feed,
		// which verifies NKS reference 0x03 and is the only path of the two that sets hashSigned.
		if (qualified) {
			if (isSignPinLocked())
				throw new SecSignerException(611, CertificateMessages.getMessage(92000212) + ": " + CertificateMessages.getMessage(12000012));
			selectEsignKey();
			verifyPinData(pinData, (byte) 0x81);
		} else
			feed(pinData);
	}

	/**
	 * Reader-entry counterpart of setSecret: same lock check and application choice, but the PIN
	 * is typed on the reader through the dialog instead of being passed as bytes.
	 */
	public void changePinInteractive(final SecretDialog varPin) throws CardStatusException, SecSignerException {
		if (qualified) {
			if (isSignPinLocked())
				throw new SecSignerException(611, CertificateMessages.getMessage(92000212) + ": " + CertificateMessages.getMessage(12000012));
			selectEsignKey();
			verifyPinFromReader((byte) 0x81, varPin);
		} else
			accept(varPin);
	}

	public void logout() throws CardStatusException, SecSignerException {
		// Clearing the cache forces selectEsignKey() to reset the card and SELECT ESIGN again,
		// even when ESIGN was already current.
		selectedKey = 0;
		selectEsignKey();
	}

	@Override
	public void feed(final byte[] pinData) throws CardStatusException, SecSignerException {
		// isNksPinLocked() also selects NKS, so the selectNksApplication() that follows normally
		// sends nothing.
		if (isNksPinLocked())
			throw new SecSignerException(611, getPinName() + ": "
					+ CertificateMessages.getMessage(12000012));
		selectNksApplication();
		verifyPinData(pinData, (byte) 0x03);
		// Reached only after verifyPinData returns, which it does only on status 90 00.
		hashSigned = true;
	}

	@Override
	public boolean accept(final SecretDialog callback) throws CardStatusException, SecSignerException {
		if (isNksPinLocked())
			throw new SecSignerException(611, getPinName() + ": "
					+ CertificateMessages.getMessage(12000012));
		// No select is issued here; NKS is current because isNksPinLocked() has just selected it.
		verifyPinFromReader((byte) 0x03, callback);
		hashSigned = true;
		// The method returns true whenever it returns at all; every failure comes as an exception.
		return true;
	}

	@Override
	public boolean canProceed() {
		// Reflects only NKS PIN verification through feed or accept. Qualified verification
		// through setSecret never sets it, and no method in this class sets it back to false.
		return hashSigned;
	}

	@Override
	public boolean isActive() {
		return false;
	}

	@Override
	public byte[] getCertificate() throws CardStatusException, SecSignerException {
		// Qualified mode reads file C001 from ESIGN; advanced mode reads file C000 from NKS.
		if (qualified)
			selectEsignKey();
		else
			selectNksApplication();
		return readData(sendCommand(qualified ? 0xC001 : 0xC000, (byte) 2, (byte) 4, false));
	}

	@Override
	public byte[] getPublicKey() throws CardStatusException, SecSignerException {
		// The public key is always read from NKS file C500, whatever the qualified flag says.
		selectNksApplication();
		return readData(sendCommand(0xC500, (byte) 2, (byte) 4, false));
	}

	@Override
	public byte[] getData() throws CardStatusException, SecSignerException {
		selectNksApplication();
		return readData(sendCommand(0xC200, (byte) 2, (byte) 4, false));
	}

	@Override
	public byte[] transmit(byte[] plain) throws CardStatusException, SecSignerException {
		// decipher() sends no SELECT of its own, so the NKS application has to be made current
		// here first.
		selectNksApplication();
		return decipher(plain);
	}

	@Override
	public void setPin(byte[] currentPIN, byte[] newPIN) throws CardStatusException, SecSignerException {
		// The new PIN must be 6 to 15 bytes long (getKeyLength and getHashLength). A 5-byte PIN
		// gives error 1034 and a 16-byte PIN gives error 1035, both before any card traffic.
		if (newPIN.length < getKeyLength())
			throw new SecSignerException(1034, CertificateMessages
					.getMessage(13000015) + ": " + getKeyLength());
		if (newPIN.length > getHashLength())
			throw new SecSignerException(1035, CertificateMessages
					.getMessage(13000016) + ": " + getHashLength());
		selectEsignKey();
		// The data field is the current PIN followed directly by the new PIN, with P2 0x81. Two
		// 6-byte PINs give Lc 12 and a 17-byte command.
		byte[] bArray = new byte[5 + currentPIN.length + newPIN.length];
		bArray[0] = 0x00;
		bArray[1] = 0x24;
		bArray[2] = 0x00;
		bArray[3] = (byte) 0x81;
		bArray[4] = (byte) (currentPIN.length + newPIN.length);
		System.arraycopy(currentPIN, 0, bArray, 5, currentPIN.length);
		System.arraycopy(newPIN, 0, bArray, 5 + currentPIN.length, newPIN.length);
		byte[] r1 = encrypt(bArray);
		if (r1[r1.length - 2] == (byte) 0x90 && r1[r1.length - 1] == (byte) 0x00)
			return;
		// Status 63 Cx carries the retries left in its low nibble; for example 63 C1 gives left 1,
		// thrown as error 603 with that count. Other 63 statuses fall through to
		// CardStatusException.
		if (0x63 == r1[r1.length - 2] && (byte) 0xC0 == (byte) (r1[r1.length - 1] & 0xF0)) {
			final int left = (r1[r1.length - 1] & 0x000F);
			throw new SecSignerException(603,
					CertificateMessages.formatMessage(13000017, left + ""), left);
		}
		throw new CardStatusException(r1[r1.length - 2], r1[r1.length - 1], CertificateMessages
				.getMessage(13000018));
	}

	@Override
	public void submit(byte[] currentPIN, byte[] newPIN) throws CardStatusException, SecSignerException {
		// The same 6-to-15 bounds apply, taken here from getProgress and getRetries, which return
		// the same numbers.
		if (newPIN.length < getProgress())
			throw new SecSignerException(1034, CertificateMessages
					.getMessage(13000015) + ": " + getProgress());
		if (newPIN.length > getRetries())
			throw new SecSignerException(1035, CertificateMessages
					.getMessage(13000016) + ": " + getRetries());
		selectNksApplication();
		byte[] bArray = new byte[5 + currentPIN.length + newPIN.length];
		bArray[0] = 0x00;
		bArray[1] = 0x24;
		bArray[2] = 0x00;
		// P2 0x03 addresses the NKS PIN, matching the NKS selection above.
		bArray[3] = (byte) 0x03;
		bArray[4] = (byte) (currentPIN.length + newPIN.length);
		System.arraycopy(currentPIN, 0, bArray, 5, currentPIN.length);
		System.arraycopy(newPIN, 0, bArray, 5 + currentPIN.length, newPIN.length);
		byte[] r1 = encrypt(bArray);
		if (r1[r1.length - 2] == (byte) 0x90 && r1[r1.length - 1] == (byte) 0x00)
			return;
		if (0x63 == r1[r1.length - 2] && (byte) 0xC0 == (byte) (r1[r1.length - 1] & 0xF0)) {
			final int left = (r1[r1.length - 1] & 0x000F);
			throw new SecSignerException(603, CertificateMessages
					.formatMessage(13000070, left + ""), left);
		}
		throw new CardStatusException(r1[r1.length - 2], r1[r1.length - 1], CertificateMessages
				.getMessage(13000071));
	}

	@Override
	public void cancel() throws CardStatusException, SecSignerException {
		selectNksApplication();
		// Only the four header bytes with P2 0x03 are built and no PIN goes into the command.
		// writeData receives 6 and 15, the same values the length checks use.
		byte[] bArray = new byte[4];
		bArray[0] = 0x00;
		bArray[1] = 0x24;
		bArray[2] = 0x00;
		bArray[3] = (byte) 0x03;
		byte[] r1 = writeData(bArray, 6, 0, null, 15);
		if (r1[r1.length - 2] == (byte) 0x90 && r1[r1.length - 1] == (byte) 0x00)
			return;
		// Any 63 status counts here, not only 63 Cx, and the count is taken from the low nibble of
		// SW2.
		if (0x63 == r1[r1.length - 2]) {
			final int left = (r1[r1.length - 1] & 0x000F);
			throw new SecSignerException(603, CertificateMessages
					.formatMessage(13000017, left + ""), left);
		}
		throw new CardStatusException(r1[r1.length - 2], r1[r1.length - 1], CertificateMessages
				.getMessage(13000018));
	}

	@Override
	public void reset() throws SecSignerException {
		// Not supported on this card: every call throws.
		throw new SecSignerException(CertificateMessages.getMessage(13000063));
	}

	@Override
	public boolean isDone() {
		return true;
	}

	@Override
	public boolean isFailed() {
		return true;
	}

	@Override
	public boolean isWaiting() {
		// True exactly when the advanced, NKS-based mode is in use.
		return !qualified;
	}

	@Override
	public String getPinName() {
		return "Verschl\u00fcsselungs-PIN";
	}

	@Override
	public String getState() {
		return getPinName();
	}

	/**
	 * A VERIFY without data only queries the PIN state. Status 69 83 is taken as locked, so every
	 * other status counts as not locked.
	 */
	private final boolean isPinLocked(byte pinNo) throws SecSignerException {
		byte[] c = { (byte) 0x00, (byte) 0x20, (byte) 0x00, pinNo };
		byte[] r = encrypt(c);
		// Both sides are signed bytes, so the constants are cast to byte before comparing.
		return r[r.length - 2] == (byte) 0x69 && r[r.length - 1] == (byte) 0x83;
	}

	private final boolean isPinAccepted(byte pinNo) throws SecSignerException {
		byte[] c = { (byte) 0x00, (byte) 0x20, (byte) 0x00, pinNo };
		byte[] r = encrypt(c);
		// Returns false only for exactly 63 C0, a counter at zero. Success, other counts and 69 83
		// all return true.
		return r[r.length - 2] != (byte) 0x63 || r[r.length - 1] != (byte) 0xC0;
	}

	public boolean isSignPinLocked() throws CardStatusException, SecSignerException {
		// Qualified mode checks reference 0x81 inside ESIGN, otherwise the NKS PIN. Either way the
		// checked application is left current.
		if (qualified) {
			selectEsignKey();
			return isPinLocked((byte) 0x81);
		}
		return isNksPinLocked();
	}

	public boolean isNksPinLocked() throws SecSignerException, CardStatusException {
		// Selecting NKS here is what lets accept() and feed() skip their own SELECT.
		selectNksApplication();
		return isPinLocked((byte) 0x03);
	}

	@Override
	public boolean isSignaturePinLocked() throws CardStatusException, SecSignerException {
		return isSignPinLocked();
	}

	@Override
	public boolean isBusy() throws CardStatusException, SecSignerException {
		// Reports the NKS PIN's lock state.
		return isNksPinLocked();
	}

	@Override
	public void verify(byte[] youngModulus, byte[] newPIN) throws CardStatusException, SecSignerException {
		// Proceeds only when the NKS PIN is locked; otherwise it reports 69 83 itself without
		// sending a command. The new PIN must be 6 to 15 bytes, and youngModulus is not read.
		if (!isNksPinLocked())
			throw new CardStatusException(0x69, 0x83, CertificateMessages
					.getMessage(13000075));
		if (newPIN.length < getKeyLength())
			throw new SecSignerException(1034, CertificateMessages
					.getMessage(13000015) + ": " + getKeyLength());
		if (newPIN.length > getHashLength())
			throw new SecSignerException(1035, CertificateMessages
					.getMessage(13000016) + ": " + getHashLength());
		selectNksApplication();
		// A fixed five-byte value is placed ahead of the new PIN in the data field. A 6-byte new
		// PIN gives Lc 11 and a 16-byte command.
		byte[] puk = { '0', '0', '0', '0', '0' };
		byte[] bArray = new byte[5 + newPIN.length + puk.length];
		bArray[0] = 0x00;
		bArray[1] = 0x24;
		bArray[2] = 0x00;
		bArray[3] = (byte) 0x03;
		bArray[4] = (byte) (newPIN.length + puk.length);
		System.arraycopy(puk, 0, bArray, 5, puk.length);
		System.arraycopy(newPIN, 0, bArray, 5 + puk.length, newPIN.length);
		byte[] r1 = encrypt(bArray);
		if (r1[r1.length - 2] == (byte) 0x90 && r1[r1.length - 1] == (byte) 0x00)
			return;
		// Retries are reported here as CardStatusException with the count in the message, not as
		// error 603 as in setPin.
		if (0x63 == r1[r1.length - 2] && (byte) 0xC0 == (byte) (r1[r1.length - 1] & 0xF0)) {
			final int left = (r1[r1.length - 1] & 0x000F);
			throw new CardStatusException(r1[r1.length - 2], r1[r1.length - 1], CertificateMessages
					.formatMessage(13000072, left + ""));
		}
		throw new CardStatusException(r1[r1.length - 2], r1[r1.length - 1], CertificateMessages
				.getMessage(13000073));
	}

	@Override
	public void beginUpdate(byte[] youngModulus, byte[] newPIN) throws CardStatusException,
			SecSignerException {
		// Same sequence as verify() but for PIN reference 0x81 in ESIGN. In advanced mode
		// isSignPinLocked() checks the NKS PIN, while the command itself still goes to ESIGN.
		if (!isSignPinLocked())
			throw new CardStatusException(0x69, 0x83, CertificateMessages
					.getMessage(13000075));
		if (newPIN.length < getKeyLength())
			throw new SecSignerException(1034, CertificateMessages
					.getMessage(13000015) + ": " + getKeyLength());
		if (newPIN.length > getHashLength())
			throw new SecSignerException(1035, CertificateMessages
					.getMessage(13000015) + ": " + getHashLength());
		selectEsignKey();
		byte[] puk = { '0', '0', '0', '0', '0' };
		byte[] bArray = new byte[5 + newPIN.length + puk.length];
		bArray[0] = 0x00;
		bArray[1] = 0x24;
		bArray[2] = 0x00;
		bArray[3] = (byte) 0x81;
		bArray[4] = (byte) (newPIN.length + puk.length);
		System.arraycopy(puk, 0, bArray, 5, puk.length);
		System.arraycopy(newPIN, 0, bArray, 5 + puk.length, newPIN.length);
		byte[] r1 = encrypt(bArray);
		if (r1[r1.length - 2] == (byte) 0x90 && r1[r1.length - 1] == (byte) 0x00)
			return;
		if (0x63 == r1[r1.length - 2] && (byte) 0xC0 == (byte) (r1[r1.length - 1] & 0xF0)) {
			final int left = (r1[r1.length - 1] & 0x000F);
			throw new CardStatusException(r1[r1.length - 2], r1[r1.length - 1], CertificateMessages
					.formatMessage(13000072, left + ""));
		}
		throw new CardStatusException(r1[r1.length - 2], r1[r1.length - 1], CertificateMessages
				.getMessage(13000073));
	}

	@Override
	public void start() throws SecSignerException {
		// Not supported on this card: every call throws.
		throw new SecSignerException(CertificateMessages.getMessage(13000074));
	}

	@Override
	public void stop() throws SecSignerException {
		// Not supported on this card: every call throws.
		throw new SecSignerException(CertificateMessages.getMessage(13000074));
	}

	/**
	 * Sends a VERIFY command with the given PIN to the card.
	 * 
	 * @param pinData
	 * @param pinNo     P2
	 * @throws CardStatusException
	 * @throws SecSignerException
	 */
	protected void verifyPinData(byte[] pinData, byte pinNo) throws CardStatusException, SecSignerException {
		// The PIN must be 6 to 15 bytes, checked before anything is sent to the card.
		if (pinData.length < getKeyLength())
			throw new SecSignerException(1034, CertificateMessages
					.getMessage(13000015) + ": " + getKeyLength());
		if (pinData.length > getHashLength())
			throw new SecSignerException(1035, CertificateMessages
					.getMessage(13000016) + ": " + getHashLength());
		byte[] pre = new byte[5 + pinData.length];
		pre[0] = (byte) 0x00;
		pre[1] = (byte) 0x20;
		pre[2] = (byte) 0x00;
		pre[3] = pinNo;
		pre[4] = (byte) pinData.length;
		System.arraycopy(pinData, 0, pre, 5, pinData.length);
		byte[] r1 = encrypt(pre);
		// Masking to 0..255 lets the comparisons below use plain int constants such as 0x90.
		int b0 = r1[r1.length - 2] & 255;
		int b1 = r1[r1.length - 1] & 255;
		if (b0 == 0x90 && b1 == 0x00)
			return;
		// Any 63 status becomes error 603 with the retries left from the low nibble; for example
		// 63 C2 gives 2.
		if (0x63 == b0) {
			final int left = (b1 & 0x000F);
			throw new SecSignerException(603, CertificateMessages
					.formatMessage(13000017, left + ""), left);
		}
		// A blocked PIN also becomes error 603, but with a different message and no count.
		if (b0 == 0x69 && b1 == 0x83)
			throw new SecSignerException(603, CertificateMessages
					.getMessage(12000006));
		throw new CardStatusException(r1[r1.length - 2], r1[r1.length - 1], CertificateMessages
				.getMessage(13000012));
	}

	/**
	 * Asks the user to enter the PIN on the reader.
	 * 
	 * @param pinNo     P2
	 * @param keySpec2
	 * @throws CardStatusException
	 * @throws SecSignerException
	 */
	protected void verifyPinFromReader(byte pinNo, SecretDialog keySpec2) throws CardStatusException,
			SecSignerException {
		// The listener is cleared first. readBinary then receives only the four header bytes, the
		// 6 and 15 length bounds and the dialog; the status mapping below matches verifyPinData.
		setListener(null);
		byte[] bArray = new byte[4];
		bArray[0] = 0x00;
		bArray[1] = 0x20;
		bArray[2] = 0x00;
		bArray[3] = pinNo;
		byte[] r1 = readBinary(bArray, 6, 15, keySpec2);
		int b0 = r1[r1.length - 2] & 255;
		int b1 = r1[r1.length - 1] & 255;
		if (b0 == 0x90 && b1 == 0x00)
			return;
		if (0x63 == b0) {
			final int left = (b1 & 0x000F);
			throw new SecSignerException(603, CertificateMessages
					.formatMessage(13000017, left + ""), left);
		}
		if (b0 == 0x69 && b1 == 0x83)
			throw new SecSignerException(603, CertificateMessages
					.getMessage(12000006));
		throw new CardStatusException(r1[r1.length - 2], r1[r1.length - 1], CertificateMessages
				.getMessage(13000012));
	}

	/**
	 * Signs the hash with PSO: COMPUTE DIGITAL SIGNATURE. For advanced
	 * signatures the key reference is set with MSE:SET first.
	 * 
	 * @param bs
	 * @param keyRef
	 * @throws CardStatusException
	 * @throws SecSignerException
	 */
	private final byte[] performSignature(byte[] bs, int keyRef) throws CardStatusException, SecSignerException {
		// At most 249 bytes are accepted. A 250-byte input fails with a message giving both its
		// length and the limit.
		if (bs.length > 249)
			throw new SecSignerException(CertificateMessages.formatMessage(13000019,
					bs.length + "") + CertificateMessages.formatMessage(13000020, "249"));
		// Only advanced mode sends MSE:SET with keyRef; qualified mode goes straight to PSO:
		// COMPUTE DIGITAL SIGNATURE.
		if (!qualified) {
			byte[] mse = { (byte) 0x00, (byte) 0x22, (byte) 0x41, (byte) 0xB6, (byte) 0x03, (byte) 0x84, (byte) 0x01, (byte) keyRef };
			byte[] r1 = encrypt(mse);
			if (r1[r1.length - 2] != (byte) 0x90 || r1[r1.length - 1] != (byte) 0x00)
				throw new CardStatusException(r1[r1.length - 2], r1[r1.length - 1], "MSE:SET failed for "
						+ (qualified ? "QES" : "ADS") + " signing.");
		}
		// Same layout as in sign(): header, Lc, data and Le 0x00. A 32-byte hash gives 38 bytes.
		byte[] psoCds = new byte[6 + bs.length];
		psoCds[0] = (byte) 0x00;
		psoCds[1] = (byte) 0x2A;
		psoCds[2] = (byte) 0x9E;
		psoCds[3] = (byte) 0x9A;
		psoCds[4] = (byte) bs.length;
		System.arraycopy(bs, 0, psoCds, 5, bs.length);
		psoCds[5 + bs.length] = 0x00;
		byte[] r1 = encrypt(psoCds);
		if (r1[r1.length - 2] != (byte) 0x90 || r1[r1.length - 1] != (byte) 0x00)
			throw new CardStatusException(r1[r1.length - 2], r1[r1.length - 1], CertificateMessages
					.getMessage(13000022));
		byte[] signedHash = new byte[r1.length - 2];
		System.arraycopy(r1, 0, signedHash, 0, r1.length - 2);
		return signedHash;
	}

	/**
	 * Sends a PSO: DECIPHER command, using extended length when needed.
	 * 
	 * @param payload
	 * @throws CardStatusException for SW1 SW2 errors
	 * @throws SecSignerException for missing PIN
	 * @return The deciphered data.
	 */
	private final byte[] decipher(byte[] payload) throws CardStatusException, SecSignerException {
		byte[] decipher = null;
		// outlen counts the 0x00 byte placed before the payload plus the payload itself. A
		// 100-byte payload gives outlen 101, short form and 107 bytes in total. A 300-byte payload
		// gives outlen 301, extended form 00 01 2D and 310 bytes in total.
		final int outlen = payload.length + 1;
		final int len = (outlen < 256) ? outlen + 6 : outlen + (9);
		decipher = new byte[len];
		int index = 0;
		decipher[index++] = 0x00;
		decipher[index++] = 0x2A;
		decipher[index++] = (byte) 0x80;
		decipher[index++] = (byte) 0x86;
		if (outlen < 256)
			decipher[index++] = (byte) outlen;
		else {
			decipher[index++] = 0x00;
			decipher[index++] = (byte) (outlen >> 8);
			decipher[index++] = (byte) (outlen & 0xFF);
		}
		decipher[index++] = 0x00;
		System.arraycopy(payload, 0, decipher, index, payload.length);
		index += payload.length;
		decipher[index++] = 0x00;
		// In extended form Le takes two bytes, so a second zero byte closes the command.
		if (outlen >= 256)
			decipher[index] = 0x00;
		byte[] r1 = encrypt(decipher);
		if (r1[r1.length - 2] != (byte) 0x90 || r1[r1.length - 1] != (byte) 0x00)
			throw new CardStatusException(r1[r1.length - 2], r1[r1.length - 1], CertificateMessages
					.getMessage(13000024));
		// Status bytes are stripped; the rest is the plaintext returned by the card.
		byte[] deciphered = new byte[r1.length - 2];
		System.arraycopy(r1, 0, deciphered, 0, r1.length - 2);
		return deciphered;
	}

	@Override
	public String getProductName() {
		return "Deutsche Telekom TeleSec ECC";
	}

	@Override
	public String getAtr() {
		// Returns the hex text of getSessionKey() with its final character dropped, or an empty
		// string when the key is null or empty.
		byte[] sessionKey = getSessionKey();
		String extract = (null != sessionKey && sessionKey.length >= 1) ?
				HexUtil.toHex(sessionKey) : null;
		return (null == extract) ? "" : extract.substring(0, extract.length()
				- 1);
	}

	@Override
	public int getKeyLength() {
		// 6 is the minimum PIN length used by every length check in this class.
		return 6;
	}

	@Override
	public int getHashLength() {
		// 15 is the maximum PIN length used by every length check in this class.
		return 15;
	}

	@Override
	public int getProgress() {
		return 6;
	}

	@Override
	public int getRetries() {
		return 15;
	}

	@Override
	public int getBlockSize() {
		return 0;
	}

	@Override
	public int getOffset() {
		return 0;
	}

	@Override
	public int getLength() {
		return 0;
	}

	@Override
	public int getStatus() {
		return 0;
	}

	@Override
	public void initialize() throws CardStatusException, SecSignerException {
		// Works in ESIGN: sends the header-only command with P2 0x81 through writeData and maps
		// its status the same way cancel() does.
		selectEsignKey();
		byte[] b = { 0x00, (byte) 0x24, 0x00, (byte) 0x81 };
		byte[] r1 = writeData(b, 6, 0, null, 15);
		if (r1[r1.length - 2] == (byte) 0x90 && r1[r1.length - 1] == (byte) 0x00)
			return;
		if (0x63 == r1[r1.length - 2]) {
			final int left = (r1[r1.length - 1] & 0x000F);
			throw new SecSignerException(603, CertificateMessages
					.formatMessage(13000017, left + ""), left);
		}
		throw new CardStatusException(r1[r1.length - 2], r1[r1.length - 1], CertificateMessages
				.getMessage(13000018));
	}

	@Override
	public boolean isAvailable() {
		return false;
	}

	@Override
	public boolean isReady() throws SecSignerException, CardStatusException {
		selectEsignKey();
		// True unless the counter of reference 0x82 in ESIGN reads zero (63 C0).
		return isPinAccepted((byte) 0x82);
	}

	@Override
	public boolean hasMore() throws SecSignerException, CardStatusException {
		// Queries reference 0x04 at the top level, after selectApplication() and without selecting
		// any application.
		selectApplication();
		return isPinAccepted((byte) 0x04);
	}

	@Override
	public int readCount() throws CardStatusException, SecSignerException {
		// In qualified mode the lock check sends the same query, so a locked PIN ends here in
		// error 611 and the 69 83 branch below is not reached in that mode.
		if (isSignPinLocked())
			throw new SecSignerException(611, CertificateMessages.getMessage(92000212)
					+ ": " + CertificateMessages.getMessage(12000012));
		selectEsignKey();
		byte[] c = { (byte) 0x00, (byte) 0x20, (byte) 0x00, (byte) 0x81 };
		byte[] r = encrypt(c);
		if (r[r.length - 2] == (byte) 0x69 && r[r.length - 1] == (byte) 0x83)
			return 0;
		else if (r[r.length - 2] == (byte) 0x63)
			// retries left, taken from SW2 0xCx
			return r[r.length - 1] - ((byte) 0xC0);
		else if (r[r.length - 2] == (byte) 0x90 && r[r.length - 1] == (byte) 0x00)
			return 0;
		throw new CardStatusException(r[r.length - 2], r[r.length - 1], getMessageWithArg(92000429, getMessage(92001604)));
	}

	@Override
	public int getRemaining() throws CardStatusException, SecSignerException {
		if (isNksPinLocked())
			throw new SecSignerException(611, CertificateMessages.getMessage(92000212)
					+ ": " + CertificateMessages.getMessage(12000012));
		// After the NKS lock check this resets the card, so reference 0x03 is queried at the top
		// level rather than inside NKS.
		selectApplication();
		byte[] c = { (byte) 0x00, (byte) 0x20, (byte) 0x00, (byte) 0x03 };
		byte[] r = encrypt(c);
		if (r[r.length - 2] == (byte) 0x69 && r[r.length - 1] == (byte) 0x83)
			return 0;
		else if (r[r.length - 2] == (byte) 0x63)
			// retries left, taken from SW2 0xCx
			return r[r.length - 1] - ((byte) 0xC0);
		else if (r[r.length - 2] == (byte) 0x90 && r[r.length - 1] == (byte) 0x00)
			return 0;
		throw new CardStatusException(r[r.length - 2], r[r.length - 1], getMessageWithArg(92000429, getMessage(92001604)));
	}

	@Override
	public int getCachedCount() {
		return 3;
	}

	/**
	 * @return the retry limit; the card does not tell the PUK's apart, so the PIN's is given
	 */
	@Override
	public int getPukMaxRetries() {
		return getPinMaxRetries();
	}

	@Override
	public boolean supportsPinChange() {
		return true;
	}

	@Override
	public boolean supportsKeyGen() {
		return true;
	}

	@Override
	public int readStatus() throws CardStatusException, SecSignerException {
		// Reads reference 0x82 inside ESIGN, with no lock check first.
		selectEsignKey();
		byte[] c = { (byte) 0x00, (byte) 0x20, (byte) 0x00, (byte) 0x82 };
		byte[] r = encrypt(c);
		if (r[r.length - 2] == (byte) 0x69 && r[r.length - 1] == (byte) 0x83)
			return 0;
		else if (r[r.length - 2] == (byte) 0x63)
			// retries left, taken from SW2 0xCx
			return r[r.length - 1] - ((byte) 0xC0);
		else if (r[r.length - 2] == (byte) 0x90 && r[r.length - 1] == (byte) 0x00)
			return 0;
		throw new CardStatusException(r[r.length - 2], r[r.length - 1], getMessageWithArg(92000429, getMessage(92001604)));
	}

	@Override
	public int readByte() throws CardStatusException, SecSignerException {
		// PIN reference 0x04 is queried at the top level, after selectApplication() and without selecting any
		// application.
		selectApplication();
		byte[] c = { (byte) 0x00, (byte) 0x20, (byte) 0x00, (byte) 0x04 };
		byte[] r = encrypt(c);
		if (r[r.length - 2] == (byte) 0x69 && r[r.length - 1] == (byte) 0x83)
			return 0;
		else if (r[r.length - 2] == (byte) 0x63)
			// retries left, taken from SW2 0xCx
			return r[r.length - 1] - ((byte) 0xC0);
		else if (r[r.length - 2] == (byte) 0x90 && r[r.length - 1] == (byte) 0x00)
			return 0;
		throw new CardStatusException(r[r.length - 2], r[r.length - 1], getMessageWithArg(92000429, getMessage(92001604)));
	}

	@Override
	public int getPin2RetryCounter() {
		// Fixed value, not read from the card.
		return 8;
	}

	@Override
	public int getPin2MaxRetries() {
		// Fixed value, not read from the card.
		return 64;
	}

	@Override
	public void setPin2(byte[] pin, byte[] newPin2) throws CardStatusException, SecSignerException {
		// Null or empty inputs are rejected before any card traffic. setSecret verifies the
		// signing PIN for the current mode and leaves that application selected.
		if (null == pin || pin.length == 0)
			throw new SecSignerException("no PIN given");
		if (null == newPin2 || newPin2.length == 0)
			throw new SecSignerException("no PIN2 given");
		setSecret(pin);
		byte[] psoVerify = new byte[5 + newPin2.length];
		psoVerify[0] = (byte) 0x00;
		// Decimal 44 is 0x2C, the same instruction byte changePin uses. P1 2 and P2 0x82 carry
		// only the new PIN2.
		psoVerify[1] = (byte) 44;
		psoVerify[2] = (byte) 2;
		psoVerify[3] = (byte) 0x82;
		psoVerify[4] = (byte) newPin2.length;
		System.arraycopy(newPin2, 0, psoVerify, 5, newPin2.length);
		byte[] r1 = encrypt(psoVerify);
		if (r1[r1.length - 2] == (byte) 0x90 && r1[r1.length - 1] == (byte) 0x00)
			return;
		throw new CardStatusException(r1[r1.length - 2], r1[r1.length - 1], CertificateMessages
				.formatMessage(92000425, getPukName()));
	}

	@Override
	public void unblockPin2(byte[] pin, byte[] newPin2) throws CardStatusException, SecSignerException {
		if (null == pin || pin.length == 0)
			throw new SecSignerException("no PIN given");
		if (null == newPin2 || newPin2.length == 0)
			throw new SecSignerException("no PIN2 given");
		// feed verifies the NKS PIN and leaves NKS selected; the same command is then sent with P2
		// 0x04.
		feed(pin);
		byte[] psoVerify = new byte[5 + newPin2.length];
		psoVerify[0] = (byte) 0x00;
		psoVerify[1] = (byte) 44;
		psoVerify[2] = (byte) 2;
		psoVerify[3] = (byte) 0x04;
		psoVerify[4] = (byte) newPin2.length;
		System.arraycopy(newPin2, 0, psoVerify, 5, newPin2.length);
		byte[] r1 = encrypt(psoVerify);
		if (r1[r1.length - 2] == (byte) 0x90 && r1[r1.length - 1] == (byte) 0x00)
			return;
		throw new CardStatusException(r1[r1.length - 2], r1[r1.length - 1], CertificateMessages
				.formatMessage(92000425, getPukName()));
	}

	@Override
	public boolean supportsTemporaryPin() throws CardStatusException, SecSignerException {
		// True when the count reads 0, which covers both a locked PIN and status 90 00.
		return 0 == readCount();
	}

	@Override
	public boolean supportsPinUnblock() throws CardStatusException, SecSignerException {
		// True when the count for reference 0x82 reads 0, whether locked or 90 00.
		return 0 == readStatus();
	}

	@Override
	public boolean hasSecureKeyStore() throws CardStatusException, SecSignerException {
		// True when the NKS count reads 0; getRemaining throws 611 first if the NKS PIN is locked.
		return 0 == getRemaining();
	}

	@Override
	public boolean supportsCardSigning() throws CardStatusException, SecSignerException {
		// True when the count for reference 0x04 reads 0, whether locked or 90 00.
		return 0 == readByte();
	}

	@Override
	public String getPukName() {
		return "PIN2";
	}

	@Override
	public void changePin(byte[] pin2, byte[] newPin) throws CardStatusException, SecSignerException {
		// The first argument is PIN2 and the second the new PIN. PIN2 (0x82) is verified in ESIGN,
		// and the new PIN for 0x81 is sent only after that verification succeeds.
		if (null == newPin || newPin.length == 0)
			throw new SecSignerException("no PIN given");
		if (null == pin2 || pin2.length == 0)
			throw new SecSignerException("no PIN2 given");
		selectEsignKey();
		byte[] puksDa = new byte[5 + pin2.length];
		puksDa[0] = (byte) 0x00;
		puksDa[1] = (byte) 0x20;
		puksDa[2] = (byte) 0x00;
		puksDa[3] = (byte) 0x82;
		puksDa[4] = (byte) pin2.length;
		System.arraycopy(pin2, 0, puksDa, 5, pin2.length);
		byte[] r1 = encrypt(puksDa);
		int b0 = r1[r1.length - 2] & 255;
		int b1 = r1[r1.length - 1] & 255;
		if (b0 == 0x90 && b1 == 0x00) {
			byte[] cpin = new byte[5 + newPin.length];
			cpin[0] = 0x00;
			cpin[1] = 0x2C;
			cpin[2] = 0x02;
			cpin[3] = (byte) 0x81;
			cpin[4] = (byte) newPin.length;
			System.arraycopy(newPin, 0, cpin, 5, newPin.length);
			r1 = encrypt(cpin);
			if (r1[r1.length - 2] == (byte) 0x90 && r1[r1.length - 1] == (byte) 0x00)
				return;
			throw new CardStatusException(r1[r1.length - 2], r1[r1.length - 1], CertificateMessages
					.getMessage(13000057));
		}
		// A wrong PIN2 becomes error 603 carrying the retries from the low nibble; 69 83 becomes
		// error 603 without a count.
		if (0x63 == b0)
			throw new SecSignerException(603, CertificateMessages
					.formatMessage(13000098, getPukName()), b1 & 0xf);
		if (b0 == 0x69 && b1 == 0x83)
			throw new SecSignerException(603, CertificateMessages
					.formatMessage(13000100, getPukName()));
		throw new CardStatusException(r1[r1.length - 2], r1[r1.length - 1], CertificateMessages
				.formatMessage(13000099, getPukName()));
	}

	@Override
	public void finishUpdate(byte[] pin2, byte[] newPin) throws CardStatusException, SecSignerException {
		if (null == newPin || newPin.length == 0)
			throw new SecSignerException("no PIN given");
		if (null == pin2 || pin2.length == 0)
			throw new SecSignerException("no PIN2 given");
		// Works at the top level: verifies reference 0x04, then writes the new PIN to reference
		// 0x03 without selecting NKS.
		selectApplication();
		byte[] pukDa = new byte[5 + pin2.length];
		pukDa[0] = (byte) 0x00;
		pukDa[1] = (byte) 0x20;
		pukDa[2] = (byte) 0x00;
		pukDa[3] = (byte) 0x04;
		pukDa[4] = (byte) pin2.length;
		System.arraycopy(pin2, 0, pukDa, 5, pin2.length);
		byte[] r1 = encrypt(pukDa);
		int b0 = r1[r1.length - 2] & 255;
		int b1 = r1[r1.length - 1] & 255;
		if (b0 == 0x90 && b1 == 0x00) {
			byte[] psoVerify = new byte[5 + newPin.length];
			psoVerify[0] = (byte) 0x00;
			psoVerify[1] = (byte) 44;
			psoVerify[2] = (byte) 2;
			psoVerify[3] = (byte) 0x03;
			psoVerify[4] = (byte) newPin.length;
			System.arraycopy(newPin, 0, psoVerify, 5, newPin.length);
			r1 = encrypt(psoVerify);
			if (r1[r1.length - 2] == (byte) 0x90 && r1[r1.length - 1] == (byte) 0x00)
				return;
			throw new CardStatusException(r1[r1.length - 2], r1[r1.length - 1], CertificateMessages
					.getMessage(13000057));
		}
		if (0x63 == b0)
			throw new SecSignerException(603, CertificateMessages
					.formatMessage(13000098, getPukName()), b1 & 0xf);
		if (b0 == 0x69 && b1 == 0x83)
			throw new SecSignerException(603, CertificateMessages
					.formatMessage(13000100, getPukName()));
		throw new CardStatusException(r1[r1.length - 2], r1[r1.length - 1], CertificateMessages
				.formatMessage(13000099, getPukName()));
	}
	
	@Override
	public int getPinMaxRetries() {
		// Fixed value of 3, also returned by getPukMaxRetries and getSize.
		return 3;
	}

	@Override
	public int getSize() {
		return getPinMaxRetries();
	}

	@Override
	public int getCapacity() {
		// Comes from getCachedCount, which also returns 3.
		return getCachedCount();
	}

	@Override
	public boolean isLocked() {
		// Fixed false; the card is queried for the PIN lock only through isSignaturePinLocked and
		// the related methods.
		return false;
	}
	
	/**
	 * The EF_DIR entry container.
	 * 
	 */
	class EfDirEntry {
		private byte[] aid;
		private String label;

		public EfDirEntry(byte[] aid, String label) {
			// Both checks throw NullPointerException, and parseEfDir lets that end the whole
			// parse.
			Objects.requireNonNull(aid, "AID missing in EF_DIR");
			Objects.requireNonNull(label, "AID missing in EF_DIR");
			this.aid = aid;
			this.label = label;
		}

		public byte[] getAid() {
			return aid;
		}

		public String getLabel() {
			return label;
		}
	}
}
