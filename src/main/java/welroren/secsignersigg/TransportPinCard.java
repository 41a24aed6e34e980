package welroren.secsignersigg;

/**
 * Base class of the D-Trust cards. Their PINs are first set with a transport PIN: through the
 * card channel, beginUpdate sets the signature PIN (DF.QES) and finishUpdate the authentication
 * PIN (DF.eSign), each from its current value.
 */
public abstract class TransportPinCard extends Pkcs15Token implements CardChannel {

  /** AID of DF.QES. */
  private static final byte[] QES_AID = {(byte) 0xd2, 0x76, 0x00, 0x00, 0x66, 0x01};

  /** Hex serial number of the token; values kept per card are stored under it. */
  protected String cardId;

  protected TransportPinCard(final SmartCardConnection connection) throws CardStatusException, SecSignerException {
    super(connection, (byte) 2);
    // The id is taken once at construction from the token serial.
    this.cardId = HexUtil.toHex(getTokenSerial());
  }

  /**
   * Reads the state of a PIN.
   * @param pinInfo the PIN
   * @return the status word of a VERIFY without data, SW1 in the high byte
   */
  protected abstract int readPinStatus(final PinInfo pinInfo) throws SecSignerException;

  /**
   * Selects DF.QES, the application of the signature PIN.
   */
  protected void selectDfQes() throws CardStatusException, SecSignerException {
    // The command is a SELECT by DF name: a 5-byte header (CLA, INS, P1, P2, Lc) followed by the
    // AID.
    final byte[] command = new byte[5 + QES_AID.length];
    command[0] = 0x00;
    command[1] = (byte) 0xa4;
    command[2] = 0x04;
    // P2 0x0c asks for no file control data, so the response is expected to hold only the status
    // word.
    command[3] = 0x0c;
    command[4] = (byte) QES_AID.length;
    System.arraycopy(QES_AID, 0, command, 5, QES_AID.length);
    final byte[] response = encrypt(command);
    // Only status 9000 is accepted. Any other status word raises CardStatusException carrying SW1,
    // SW2 and the AID in hex.
    if (response[response.length - 2] != (byte) 0x90 || response[response.length - 1] != 0x00) {
      throw new CardStatusException(response[response.length - 2], response[response.length - 1],
          CertificateMessages.formatMessage(13000069, HexUtil.toHex(QES_AID)));
    }
  }

  /**
   * For ECC keys the card signs the bare hash: checks its length against the DigestInfo and
   * returns it.
   */
  protected byte[] prepareInput(final byte[] hash, final byte[] digestInfo) throws SecSignerException {
    // The hash is returned unchanged, without the DigestInfo prefix.
    verifyHashLength(hash, digestInfo);
    return hash;
  }

  /**
   * Signs the hash; with interactive set, the signature PIN is verified through the callback or
   * the reader's PIN pad first, otherwise the PIN verified before is used.
   */
  public byte[] computeSignature(final byte[] hash, final byte[] digestInfo, final HashAlgorithm digest, final boolean pss,
      final boolean interactive, final SecretDialog pinCallback) throws CardStatusException, SecSignerException {
    return signInternal(hash, digestInfo, digest, pss, interactive, pinCallback);
  }

  /**
   * Verifies the signature PIN through the callback or the reader's PIN pad.
   */
  public void changePinInteractive(final SecretDialog pinCallback) throws CardStatusException, SecSignerException {
    setSecretWithCallback(pinCallback);
  }

  /**
   * Selecting the application again drops the verified state of the PINs.
   */
  public void logout() throws CardStatusException, SecSignerException {
    // Selecting the application again is the only step, and it is what clears the verified PIN
    // state.
    selectApplication();
  }

  /**
   * @return true, the D-Trust RSA cards sign with RSA-PSS too; the ECC cards override this
   */
  @Override
  public boolean isLocked() {
    return true;
  }

  /** The transport PIN is replaced by the signature PIN, so it has the same bounds. */
  protected int minTransportPinLength() {
    // Subclasses override these two methods when their transport PIN bounds differ.
    return getKeyLength();
  }

  protected int maxTransportPinLength() {
    return getHashLength();
  }

  // CardChannel

  /**
   * Sets the signature PIN from the transport PIN.
   */
  @Override
  public void beginUpdate(final byte[] transportPin, final byte[] newPin) throws CardStatusException, SecSignerException {
    // start selects DF.QES, the application of the signature PIN, before this update.
    changePin(transportPin, newPin);
  }

  @Override
  public void start() throws CardStatusException, SecSignerException {
    selectDfQes();
  }

  /**
   * Sets the authentication PIN from its transport PIN.
   */
  @Override
  public void finishUpdate(final byte[] transportPin, final byte[] newPin) throws CardStatusException, SecSignerException {
    submit(transportPin, newPin);
  }

  @Override
  public void stop() throws CardStatusException, SecSignerException {
    // Selecting the main application again drops the verified PIN state, as logout does.
    selectApplication();
  }

  @Override
  public boolean isActive() {
    return true;
  }

  /** @return the minimum length of the signature PIN */
  @Override
  public int getBlockSize() {
    return getKeyLength();
  }

  /** @return the minimum length of the authentication PIN */
  @Override
  public int getOffset() {
    return getProgress();
  }

  /** @return the minimum transport PIN length */
  @Override
  public int getLength() {
    return minTransportPinLength();
  }

  /** @return the maximum transport PIN length */
  @Override
  public int getStatus() {
    return maxTransportPinLength();
  }

  @Override
  protected boolean needsLeTrailer() {
    return true;
  }

  @Override
  protected boolean isExtendedLength() {
    return true;
  }
}
