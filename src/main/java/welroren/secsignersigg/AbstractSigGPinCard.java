package welroren.secsignersigg;

/**
 * Base class to access SigG cards. It defines methods to access the PINs and
 * to modify PINs and PUKs.
 */
public abstract class AbstractSigGPinCard
    extends Pkcs15Token
    implements CardChannel
{
  /** The number of bytes the SigG PINs. */
  protected static int pinLength = 5;
  /** Is there any transport PIN? */
  private boolean transportPinSet;
  /** Is this a CardOS 5 SigG card? */
  private boolean cardOs5;
  /** Length of the modulus of the authentication key in bytes, 0 while unknown. */
  private int modulusLength;

  /**
   * Constructor.
   *
   * @param connection The card channel.
   * @param transportPinSet true if the card has a transport PIN.
   * @param cardOs5 true if the card is a CardOS 5 card.
   * @throws CardStatusException If the SigG application cannot be selected.
   * @throws SecSignerException
   */
  protected AbstractSigGPinCard(SmartCardConnection connection, boolean transportPinSet, boolean cardOs5)
      throws CardStatusException, SecSignerException
  {
    // The second argument is passed straight to Pkcs15Token; its meaning is defined there.
    super(connection, (byte)2);
    this.transportPinSet = transportPinSet;
    this.cardOs5 = cardOs5;
    // Runs after both flags are stored because subclasses may override selectSigGApplication and read
    // them. EmployeeCard turns the override into a no-op, so its constructor never selects the
    // application.
    selectSigGApplication();
  }

  protected void selectSigGApplication()
      throws CardStatusException, SecSignerException
  {
    // The application is selected by AID relative to the master file, so the master file is
    // selected first; a failure there propagates before any SigG select is sent.
    selectMasterFile();
    byte[] command = {
        0, (byte)0xa4, 0x04, 0x0c,
        6, (byte)0xd2, 0x76, 0x00, 0x00, 0x66, 0x01
    };
    byte[] status = encrypt(command);
    // Only status word 9000 counts as success; any other trailer is thrown with both status bytes.
    if ( status[status.length - 2] != (byte)0x90 || status[status.length - 1] != 0x00 ) {
      throw new CardStatusException(status[status.length - 2], status[status.length - 1], "Cannot select SigG Application.");
    }
  }

  /**
   * Set the secret. Fails if the signature PIN is blocked.
   *
   * @param secret The secret to set.
   * @throws SecSignerException if the signature PIN is blocked.
   */
  @Override
  public void setSecret(byte[] secret)
      throws CardStatusException, SecSignerException {
    // The blocked check re-selects the application and probes the signature PIN, so setting a
    // secret costs extra card round trips and leaves the SigG application selected.
    if ( isSignaturePinLocked() ) {
      throw new SecSignerException(
          611,
          getMessage(12000012));
    }
    super.setSecret(secret);
  }

  @Override
  public void setSecretWithCallback(SecretDialog callbackInterface)
      throws CardStatusException, SecSignerException {
    if( isSignaturePinLocked() ) {
      throw new SecSignerException(
          611, getMessage(12000012));
    }
    super.setSecretWithCallback(callbackInterface);
  }

  public void logout() throws CardStatusException, SecSignerException{
    // Logging out is done by re-selecting the application, which resets the card-side verification
    // state of the session.
    selectSigGApplication();
  }

  @Override
  public boolean supportsSigning(){
    return false;
  }

  @Override
  public boolean supportsPinUnblock() throws CardStatusException, SecSignerException {
    return false;
  }

  @Override
  public boolean supportsPinReset(){
    return false;
  }

  /**
   * Return the PIN name.
   *
   * @return the PIN name.
   */
  @Override
  public String getPinName() {
    return "Auth./Verschl.-PIN";
  }

  /**
   * Select the key reference for the following security operation.
   *
   * @param keyType The key type.
   * @param hashAlgId The algorithm for the hash.
   * @param signDigest true to use PSS padding on CardOS 5.
   * @param fp Not used.
   * @param kid The key reference.
   * @throws CardStatusException if the select failed.
   * @throws SecSignerException
   */
  @Override
  protected void manageSecurityEnvironment(int keyType, int hashAlgId, boolean signDigest, FilePath fp, int kid)
      throws CardStatusException, SecSignerException {
    byte[] command;
    // On CardOS 5 the signing key (type 182) is addressed by an algorithm id in P2 rather than a
    // key reference, so kid is ignored here.
    if(cardOs5 && keyType == 182) {
      // Without signDigest the algorithm id stays 4; with it, hash ids 3, 4 and 5 map to 9, 10 and
      // 11 and any other id is rejected.
      int HashAlgId = 4;
      if(signDigest) {
        // PSS padding ids
        switch(hashAlgId) {
        case 3:
          HashAlgId = 9;
          break;
        case 4:
          HashAlgId = 10;
          break;
        case 5:
          HashAlgId = 11;
          break;
        default:
          throw new SecSignerException("Invalid hash alg ID for PSS with CardOS 5 " + hashAlgId);
        }
      }
      command = new byte[] {0, 0x22, (byte)0xf3, (byte)HashAlgId};
    } else {
      // CardOS 5 appends a three-byte 95 01 40 usage qualifier, which is why the buffer grows from
      // 8 to 11 bytes and L from 3 to 6.
      command = new byte[cardOs5 ? 11 : 8];
      command[0] = 0x00; // CLA
      command[1] = 0x22; // INS
      command[2] = (byte)0xf1; // P1
      command[3] = (byte)keyType; // P2
      command[4] = (byte)(cardOs5 ? 0x06 : 0x03); // L
      // Type 182 carries the key reference under tag 84; every other type uses tag 83.
      if(keyType == 182) {
        command[5] = (byte)0x84; // Tag
        command[6] = (byte)0x01; // Length
      } else {
        command[5] = (byte)0x83; // Tag
        command[6] = (byte)0x01; // Length
      }
      // Only the low byte of kid is sent, so references above 255 wrap.
      command[7] = (byte)kid; // key reference
      if(cardOs5) {
        command[8] = (byte)0x95; // Tag
        command[9] = (byte)0x01; // Length
        command[10] = (byte)0x40;
      }
    }
    byte[] status = encrypt(command);
    if ( status[status.length - 2] != (byte)0x90 || status[status.length - 1] != 0x00 ) {
      throw new CardStatusException(status[status.length - 2], status[status.length - 1], "Cannot select KID (" + kid + ").");
    }
  }

  // CardChannel

  /**
   * Get the block size for this card.
   *
   * @return the PIN length.
   */
  @Override
  public int getBlockSize() {
    // All four CardChannel getters return the same PIN length, 5 unless the static field is
    // changed, which would affect every instance.
    return pinLength;
  }

  /**
   * Return the offset.
   *
   * @return the PIN length.
   */
  @Override
  public int getOffset() {
    return pinLength;
  }

  /**
   * Return the length.
   *
   * @return the PIN length.
   */
  @Override
  public int getLength() {
    return pinLength;
  }

  /**
   * Return the status.
   *
   * @return the PIN length.
   */
  @Override
  public int getStatus() {
    return pinLength;
  }

  /**
   * Returns true if the card has a transport PIN. The value is set only when
   * the card instance is created.
   *
   * @return true if a transport PIN was set, false otherwise.
   */
  public boolean hasTransportPin() {
    return transportPinSet;
  }

  /**
   * Not supported, use setFirstSigPinAndPuk.
   *
   * @param auth Not used.
   * @param puk Not used.
   * @throws SecSignerException always.
   */
  @Override
  public void beginUpdate(byte[] auth, byte[] puk)
      throws SecSignerException {
      // The SigG flow replaces the generic two-step update; these overrides always throw so
      // callers cannot bypass the length checks in setFirstSigPinAndPuk.
      throw new SecSignerException(603, "Use setFirstSigPinAndPuk.");
  }

  /**
   * Not supported, use setFirstSigPinAndPuk.
   *
   * @throws SecSignerException always.
   */
  @Override
  public void start()
      throws SecSignerException {
    throw new SecSignerException(603, "Use setFirstSigPinAndPuk.");
  }

  /**
   * Not supported, use setFirstCardPinAndPuk.
   *
   * @param signature Not used.
   * @param puk Not used.
   * @throws SecSignerException always.
   */
  @Override
  public void finishUpdate(byte[] signature, byte[] puk)
      throws SecSignerException {
    throw new SecSignerException(603, "Use setFirstCardPinAndPuk.");
  }

  /**
   * Not supported, use setFirstCardPinAndPuk.
   *
   * @throws SecSignerException always.
   */
  @Override
  public void stop()
      throws SecSignerException {
    throw new SecSignerException(603, "Use setFirstCardPinAndPuk.");
  }

  /**
   * Set a new signature PIN using the transport PIN. If a new PUK is given,
   * the PUK is set too.
   *
   * @param current The transport PIN.
   * @param newSigPin the new PIN.
   * @param newSigPuk the new PUK, may be null.
   * @throws CardStatusException if the change failed.
   * @throws SecSignerException if the given data does not match the
   * length restriction.
   */
  public void setFirstSigPinAndPuk(byte[] current, byte[] newSigPin, byte[] newSigPuk)
      throws CardStatusException, SecSignerException {
    // Only the transport PIN is checked against pinLength here; the new PIN and PUK are checked
    // later in setPinAndPuk.
    if ( current.length != pinLength ) {
      throw new SecSignerException(1034, getMessageWithArg(13000042, "" + pinLength));
    }
    selectSigGApplication();
    // Order matters: the application must be selected before the signature PIN (F1) is verified
    // and changed, with its PUK under 8A.
    setPinAndPuk((byte)0xF1, signPin, (byte)0x8A, current, newSigPin, newSigPuk);
    // Sent only after the PIN change succeeded, so a failed change leaves this step undone.
    sendCommand(0xFE15, (byte)0x02, (byte)0x0C, false);
    setRetryLimit(1);
  }

  /**
   * Replace the transport PIN of the card PIN.
   * If a new PUK is given, the PUK is set too.
   *
   * @param current The transport PIN.
   * @param newCardPin The new card PIN.
   * @param newCardPuk The new card PUK, may be null.
   * @throws CardStatusException if the change failed.
   * @throws SecSignerException if the given data does not match the
   * length restriction.
   */
  public void setFirstCardPinAndPuk(byte[] current, byte[] newCardPin, byte[] newCardPuk)
      throws CardStatusException, SecSignerException {
    if ( current.length != pinLength ) {
      throw new SecSignerException(1034,
                                   getMessageWithArg(13000042, "" + pinLength)
                                   );
    }
    // The card PIN (F0, PUK 02) lives under the master file, not the SigG application, hence a
    // different selection than for the signature PIN.
    selectMasterFile();
    setPinAndPuk((byte)0xF0, authPin, (byte)0x02, current, newCardPin, newCardPuk);
  }

  /**
   * Verify the current PIN, then set the new PIN and, if given, the new PUK.
   * @param keyType1 the reference of the current PIN
   * @param infoOne the info of the PIN to set
   * @param keyType2 the reference of the PUK to set
   * @param current the current PIN
   * @param newCardPin the new PIN to set
   * @param newCardPuk the new PUK to set, may be null
   * @throws SecSignerException
   */
  private final void setPinAndPuk(byte keyType1,PinInfo infoOne,byte keyType2, byte[] current, byte[] newCardPin, byte[] newCardPuk)
      throws CardStatusException, SecSignerException {
    // The minimum is taken from the PIN info but the maximum from describeMaxLength, and both
    // messages use describe... values, so the limits reported may differ from those enforced.
    if ( newCardPin.length < infoOne.getMinLength()) {
      throw new SecSignerException(1034,
                                   getMessage(13000015) + ": "
                                   + getKeyLength());
    }
    if ( newCardPin.length > getHashLength()) {
      throw new SecSignerException(1035,
                                   getMessage(13000016) + ": "
                                   + getHashLength());
    }

    PinInfo info  = infoOne.getPuk();

    // check PUK length
    if ( null != newCardPuk ) {
      if ( null == info ) {
        throw new SecSignerException("No PUK found");
      }
      if ( newCardPuk.length < info.getMinLength() ) {
        throw new SecSignerException(603,
                                     getMessageWithArg(92000423, getMessage(92001605))
                                     + ": " + info.getMinLength());
      }
      if ( newCardPuk.length > info.getMaxLength() ) {
        throw new SecSignerException(603,
                                     getMessageWithArg(92000424, getMessage(92001605))
                                     + ": " + info.getMaxLength());
      }
    }
    // verify the current PIN
    sendPinBlock(keyType1, false, pinLength, (byte)0, pinLength, pinLength, false, current);
    // The PIN is changed before the PUK; if the PUK change fails, the new PIN is already active on
    // the card.
    changeSecret(infoOne.getP2(), infoOne.isPadded(), infoOne.getStoredLength(), infoOne.getPadByte(), infoOne.getMinLength(), infoOne.getMaxLength(), newCardPin, "PIN");
    if ( null != newCardPuk ) {
      changeSecret(keyType2, info.isPadded(), info.getStoredLength(), info.getPadByte(), info.getMinLength(), info.getMaxLength(), newCardPuk, "PUK");
    }
  }

  /**
   * Update a PIN or PUK value.
   * @param keyType the key type to use for modification
   * @param fill check if fill the array
   * @param fillLength the length to use for padding
   * @param filByte the fill byte
   * @param minLength the minimal condition to apply
   * @param maxLength the maximal condition to apply
   * @param value the new value, padded with the fill byte if fill is set
   * @param label label for messages only
   * @throws SecSignerException
   * @throws CardStatusException
   */
  private final void changeSecret(byte keyType, boolean fill,int fillLength,byte filByte,
      int minLength,int maxLength,byte[] value, String label)
      throws SecSignerException, CardStatusException {
    if ( value.length < minLength ) {
      throw new SecSignerException(1034,
                                   "minimal " + label + " length: " + getKeyLength());
    }
    if ( value.length > maxLength ) {
      throw new SecSignerException(1035,
                                   "maximal " + label + " length: " + getHashLength());
    }

    Logger.logInfo("Changing " + label);

    int lcDataLength = value.length;
    // With fill set, Lc is the fixed fillLength and the buffer is prefilled with the fill byte;
    // for example, fillLength 8 and a 6-byte PIN gives 6 PIN bytes followed by 2 fill bytes. A
    // value longer than fillLength overflows the array copy.
    if(fill) {
      lcDataLength = fillLength;
    }
    byte[] command = new byte[5 + lcDataLength];
    command[0] = 0; // CLA
    command[1] = 0x24; // INS
    command[2] = 0x01; // P1: change
    command[3] = keyType;
    // The length is cast to a byte, so Lc above 255 would wrap; the max-length check bounds it in
    // practice.
    command[4] = (byte)lcDataLength;
    int c = 5;
    if(fill) {
      for(int i = c; i < lcDataLength + c; i++) {
        command[i] = filByte;
      }
    }
    System.arraycopy(value, 0, command, c, value.length);
    byte[] ret = encrypt(command);
    if ( ret[ret.length - 2] != (byte)0x90 || ret[ret.length - 1] != 0x00 ) {
      throw new CardStatusException(ret[ret.length - 2], ret[ret.length - 1], "Cannot set new " + label);
    }
  }

  /**
   * Return the current content of the transport PIN file.
   *
   * @return The file content or null if it could not be read.
   */
  public byte[] readTransportPin()
  {
    try {
      selectMasterFile();
      // The file is read from the master file, so the SigG application is deselected afterwards;
      // any failure is logged and mapped to null.
      return readFile(0x2F03);
    }
    catch ( Exception e ) {
      Logger.logInfo("Could not read EfTransportPin: " + e);
      return null;
    }
  }

  private final boolean isPinBlocked(byte pinId) throws SecSignerException
  {
    // A VERIFY with no data only queries the PIN state; status 6984 is treated as blocked, and
    // every other status, including retry counts, as not blocked.
    byte[] command =
        {
        0,
        0x20,
        0,
        pinId,
    };
    byte[] status = encrypt(command);
    return status[status.length - 2] == 0x69
        && status[status.length - 1] == (byte)0x84;
  }

  /**
   * Check if the signature PIN is blocked
   *
   * @return true if the signature PIN is blocked
   * @throws CardStatusException
   * @throws SecSignerException
   */
  public boolean isSignaturePinLocked() throws CardStatusException, SecSignerException
  {
    selectSigGApplication();
    return isPinBlocked(signPin.getP2());
  }

  /**
   * Return true as default value
   *
   * @return true
   */
  @Override
  public boolean isActive() {
    return true;
  }

  /**
   * Sign a serialized DigestSignatureInfo.
   * @param byteData, serialized digest info
   * */
  @Override
  public byte[] sign(byte[] byteData)
      throws CardStatusException, SecSignerException{
    writeAuthKey();
    FilePath fp = authKeyId == null ? signKeyPath : authKeyPath;
    // An explicit key id wins; otherwise the default is used, and 0 when neither is set.
    int kid = authKeyId == null ? (signKeyId == null ? 0 : signKeyId) : authKeyId;
    return signWithDecrypt(byteData, fp, kid);
  }

  protected byte[] signWithDecrypt(byte[] byteData, FilePath fp, int kid)
      throws CardStatusException, SecSignerException
  {
    // 0xF9 (249) bytes bounds the DigestInfo so that PKCS#1 type-1 padding still fits the modulus.
    if ( byteData.length > 0xF9 ) {
      throw new SecSignerException("Hash is to long (" + byteData.length + ").");
    }
    // The modulus length is read lazily once and cached; a second zero means it could not be
    // determined.
    if(0 == modulusLength) {
      readModulusLength();
    }
    if(0 == modulusLength) {
      throw new CardStatusException(0x6a, 0x00, "Cannot compute signature with decrypt function, because the length of the modulus is unknown");
    }
    byte[] byteDataPadded = RsaPadding.padPkcs1(byteData, modulusLength, (byte)0x01);
    try {
      return sendInternalAuth(byteDataPadded, fp, kid);
    } catch(CardStatusException e) {
      // The status word is split back into SW1 and SW2 so the rethrown exception keeps the card's
      // status with a clearer message.
      throw new CardStatusException(e.getStatusWord() >> 8, e.getStatusWord() & 0xFF, "Cannot compute signature with decrypt function.");
    }
  }

  /**
   * Reads the modulus length from the authentication certificate.
   */
  private void readModulusLength() throws CardStatusException, SecSignerException
  {
    getAuthCertificate();
    modulusLength = (authCertKeySize + 7) / 8;
  }

  /**
   * Return whether the PIN can be changed.
   *
   * @return true unless the transport lock is active.
   */
  @Override
  public boolean supportsPinChange()
  {
    return ! hasTransportPin();
  }

  /**
   * Return false. No secure messaging is used.
   *
   * @return false
   */
  @Override
  protected boolean isSecureModeActive()
  {
    return false;
  }

  @Override
  public int getRandomBlockSize(){
    return 0xf8;
  }

  /**
   * @return Returns true when using CardOS5
   */
  @Override
  public boolean isLocked()
  {
    // isLocked reports the CardOS 5 flag, not the PIN block state; use isSignaturePinLocked for the blocked
    // check.
    return cardOs5;
  }

  @Override
  protected boolean needsLeTrailer() {
    return true;
  }

  /**
   * @return true on CardOS 5, which takes extended length commands
   */
  @Override
  protected boolean isExtendedLength() {
    return cardOs5;
  }

  /**
   * @return true for the employee cards, which carry no SigG application
   */
  protected boolean isEmployeeCard() {
    return false;
  }

  protected boolean isCardOs5() {
    return cardOs5;
  }

}
