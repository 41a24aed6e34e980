/*
 * Drives a D-Trust V5.1/V5.4 card over PACE secure messaging. Most PIN operations first establish
 * PACE with the value kept in pinKey under the card id. Commands then go through encrypt, and
 * their two trailing status bytes are checked, with 90 00 meaning success. Signing and internal
 * authentication use the inherited auth key path and id. PIN setup takes two calls: beginUpdate
 * sets PIN.QES in DF.QES, then finishUpdate sets PIN.AUT in the application, each after PACE is
 * opened with the old (transport) PIN.
 */
package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;

public class DTrustV51Card extends TransportPinCard {

  /** Protocol needed to access the card as the Transport PIN. */
  private PaceProtocol secureMessaging;

  /** Pin store. */
  private KeyValueStore pinKey;

  /** True for D-Trust cards in multi mode. */
  private boolean multiMode;

  /**
   * Connects to a D-Trust card V5.1.
   * @param cardReader card reader
   * @param pinStore pin store
   * @param multiMode true for a D-Trust card in multi mode
   * @throws CardStatusException
   * @throws SecSignerException
   */
  protected DTrustV51Card(final SmartCardConnection cardReader, final KeyValueStore pinStore, final boolean multiMode)
  throws CardStatusException, SecSignerException {
    super(cardReader);
    this.pinKey = pinStore;
    this.multiMode = multiMode;
    // The PACE helper is given this card so that it can send its own commands through it.
    this.secureMessaging = new PaceProtocol(this);

    // The firmware check runs only when the reader is a PC/SC card; other readers are accepted
    // without it.
    SmartCardReader o = this.getCardInfo();
    if(o instanceof PcscCard) {
      ((PcscCard)o).checkFirmware();
    }
  }

  public boolean isMultiMode() {
    return multiMode;
  }

  @Override
  protected void selectPkcs15() throws CardStatusException, SecSignerException {
    this.selectMasterFile();
  }

  @Override
  public byte[] sign(final byte[] dtb) throws CardStatusException, SecSignerException {
    // Signing requires authKeyId. The call passes keyType 0, modeEc false and the count flag
    // false, so a subclass that counts only flagged commands does not count these calls.
    if(null == this.authKeyId) {
      throw new SecSignerException("D-Trust V5.1 (Multi or M100) and V5.4 (seal) cards do not have an authentication certificate.");
    } else {
      return this.sendCommandData(dtb, 0, false, this.authKeyPath, this.authKeyId.byteValue(), false);
    }
  }

  @Override
  public byte[] transmit(final byte[] dtb) throws CardStatusException, SecSignerException {
    return this.sendInternalAuth(dtb, this.authKeyPath, this.authKeyId.byteValue());
  }

  @Override
  public String getProductName() {
    return "D-Trust card V5.1/V5.4";
  }

  @Override
  protected void manageSecurityEnvironment(final int signatureAlgorithm, final int hashAlgorithm, final boolean saltFlag, final FilePath key, final int saltLength) throws CardStatusException, SecSignerException {
    // MANAGE SECURITY ENVIRONMENT, the last byte selects the environment

    final byte[] transmit = new byte[]{(byte) 0x00, (byte) 0x22, (byte) 0xF3, (byte) 0x00};
    // Signature algorithm 182 is the PSS case. Hash codes 0, 3, 4 and 5 map to environment bytes
    // 25, 19, 1A and 1B, and any other hash code throws before anything is sent. Every non-PSS
    // algorithm uses environment 31.
    if(signatureAlgorithm == 182) {
      // PSS: the environment depends on the hash algorithm
      switch(hashAlgorithm) {
        case 0:
          transmit[3] = 0x25;
          break;
        case 3:
          transmit[3] = 0x19;
          break;
        case 4:
          transmit[3] = 0x1A;
          break;
        case 5:
          transmit[3] = 0x1B;
          break;
        default:
          throw new SecSignerException("Invalid hash alg ID for PSS with D-Trust V4.1 or V4.4 " + String.valueOf(hashAlgorithm));
      }

    }
    else {
      transmit[3] = 0x31;
    }

    final byte[] receive = this.encrypt(transmit);
    // Only 90 00 counts as success. Any other status is raised with both status bytes, and the
    // message is built from saltLength.
    if(receive[receive.length - 2] == (byte) 0x90 && receive[receive.length - 1] == 0x00) {
      return;
    } else {
      throw new CardStatusException(receive[receive.length - 2], receive[receive.length - 1], CertificateMessages.formatMessage(13000025, "" + saltLength));
    }
  }

  @Override
  protected int readPinStatus(final PinInfo pinRef) throws SecSignerException {
    // PACE is opened before the PIN path is selected and VERIFY is sent, so both run over secure
    // messaging.
    this.startPace();

    final FilePath path = pinRef.getPath();
    if(null != path) {
      try {
        this.writeFile(path);
      } catch(CardStatusException cse) {
        Logger.logException(cse);
        Logger.logError("Cannot select the path of the PIN: " + cse.getMessage());
      }
    }

    // A VERIFY with no data field only queries the PIN status. The method returns SW1 shifted left
    // by 8 and combined with SW2, so 63 C2 gives 0x63C2 = 25538 and 90 00 gives 36864.
    final byte[] cmd = new byte[] {(byte) 0x00, (byte) 0x20, (byte) 0x00, pinRef.getP2()};
    final byte[] data = this.encrypt(cmd);
    final int retry = ((data[data.length - 2] & 0xFF) & 0xFF) << 8;
    return retry | ((data[data.length - 1] & 0xFF) & 0xFF);
  }

  @Override
  public void cancel() throws SecSignerException {
    throw new SecSignerException("This card does not support secure PIN entry.");
  }

  /**
   * Sends CHANGE REFERENCE DATA with P1 01, which under ISO 7816-4 carries only the new value. The
   * length is encoded in extended form as 00 followed by two length bytes. For example, a 6-byte
   * PIN gives a 13-byte command whose bytes 4 to 6 are 00 00 06.
   */
  private final void setNewPin(final PasswordType pin) throws CardStatusException, SecSignerException {
    Logger.logInfo("Setting a new " + pin.getName());

    // CHANGE REFERENCE DATA
    final byte[] pinb = pin.getEncoded();
    final byte[] cmd = new byte[7 + pinb.length];
    cmd[0] = (byte) 0x00; // Class
    cmd[1] = (byte) 0x24; // Instruction
    cmd[2] = (byte) 0x01; // P1
    cmd[3] = (byte) pin.getCode();  // P2: Key reference
    cmd[4] = (byte) 0x00; // extended length
    cmd[5] = (byte) ((pinb.length >> 8) & 0xFF);
    cmd[6] = (byte) (pinb.length & 0xFF);
    System.arraycopy(pinb, 0, cmd, 7, pinb.length);

    final byte[] ret = this.encrypt(cmd);

    if(ret[ret.length - 2] == (byte) 0x90 && ret[ret.length - 1] == 0x00) {
      return;
    } else {
      throw new CardStatusException(ret[ret.length - 2], ret[ret.length - 1], "Setting a new PIN failed");
    }
  }

  @Override
  public void beginUpdate(final byte[] oldPin, final byte[] newPin) throws SecSignerException {
    // Lengths are checked before anything is sent, so an out-of-range PIN never reaches the card.
    checkPinLengths(oldPin, newPin);

    try {
      // DF.QES is selected both before PACE and again after it, right before the new PIN is set.
      // Any failure in either step is logged and rethrown as SecSignerException carrying the
      // cause's message.
      this.selectDfQes();
    } catch(Exception ex) {
      Logger.logException(ex);
      throw new SecSignerException("Could not select DF.QES to set a new PIN.QES: " + ex.getMessage());
    }

    // ISO-8859-1 maps each byte to exactly one char, so the PIN bytes pass to the PACE password
    // unchanged.
    this.secureMessaging.establish(new PinTerminal(new String(oldPin, StandardCharsets.ISO_8859_1)));

    final SignaturePin sigPin = new SignaturePin(new String(newPin, StandardCharsets.ISO_8859_1));
    try {
      this.selectDfQes();
      this.setNewPin(sigPin);
    } catch(Exception e) {
      Logger.logException(e);
      throw new SecSignerException("Setting a new PIN.QES failed: " + e.getMessage());
    }
  }

  @Override
  public void finishUpdate(final byte[] oldPin, final byte[] newPin) throws SecSignerException {
    // This mirrors beginUpdate, but it selects the application and sets PIN.AUT with the old PIN
    // used for PACE authentication.
    checkPinLengths(oldPin, newPin);

    try {
      this.selectApplication();
    } catch(Exception ex) {
      Logger.logException(ex);
      throw new SecSignerException("Could not select DF.eSign to set a new PIN.AUT: " + ex.getMessage());
    }

    this.secureMessaging.establish(new PinTermAuthentication(new String(oldPin, StandardCharsets.ISO_8859_1)));

    final AuthPin authPin = new AuthPin(new String(newPin, StandardCharsets.ISO_8859_1));
    try {
      this.selectApplication();
      this.setNewPin(authPin);
    } catch(Exception e) {
      Logger.logException(e);
      throw new SecSignerException("Setting a new PIN.AUT failed: " + e.getMessage());
    }
  }

  /**
   * Checks if the lengths of the Transport PIN and the PIN are supported
   * by this type of cards.
   * @param transportPin Transport PIN
   * @param newPin new PIN
   * @throws SecSignerException if a given length is not supported.
   */
  private final void checkPinLengths(final byte[] transportPin, final byte[] newPin)
  throws SecSignerException {
   // The transport PIN bounds come from min/maxTransportPinLength. The new PIN is bounded below by
   // getKeyLength and above by getHashLength. Only an overlong new PIN uses code 1035.
   if(transportPin.length < this.minTransportPinLength()) {
     throw new SecSignerException(1034, "Minimal Transport PIN length: " + this.minTransportPinLength());
   }
   if(transportPin.length > this.maxTransportPinLength()) {
     throw new SecSignerException(1034, "Maximal transport PIN length: " + this.maxTransportPinLength());
   }
   if(newPin.length < this.getKeyLength()) {
     throw new SecSignerException(1034, "minimal PIN length: " + this.getKeyLength());
   }
   if(newPin.length > this.getHashLength()) {
     throw new SecSignerException(1035, "maximal PIN length: " + this.getHashLength());
   }
  }

  @Override
  public void setSecret(final byte[] pin) throws CardStatusException, SecSignerException {
    // PACE is established before delegating, so the inherited PIN command runs over the secure
    // channel.
    this.startPace();
    super.setSecret(pin);
  }

  @Override
  public void feed(final byte[] pin) throws CardStatusException, SecSignerException {
    // As in setSecret, PACE must exist before the inherited feed sends anything.
    this.startPace();
    super.feed(pin);
  }

  @Override
  protected void sendChangePin(final PinInfo pinRef, final byte[] oldPin, final byte[] newPin) throws CardStatusException, SecSignerException {
    byte[] op = oldPin;
    byte[] np = newPin;

    // encode PIN
    if(pinRef.isFormat2()) {
      op = buildLengthPrefix(oldPin);
      np = buildLengthPrefix(newPin);
    }

    // set PIN lengths
    int len = op.length;
    int nlen = np.length;
    // For a padded PIN both lengths become the stored length. The whole data field is filled with
    // the pad byte first, and then the PIN bytes overwrite it from the start. With a stored length
    // of 8 and a 6-byte PIN, bytes 5 to 10 hold the PIN and bytes 11 and 12 hold the pad.
    if(pinRef.isPadded()) {
      nlen = pinRef.getStoredLength();
      len = nlen;
    }

    // VERIFY this PIN
    byte[] cmd = new byte[5 + len];
    cmd[0] = (byte) 0x00; // Class
    cmd[1] = (byte) 0x20; // Instruction
    cmd[2] = (byte) 0x00; // P1
    cmd[3] = pinRef.getP2();  // P2: PIN reference
    // Lc is a single byte here, unlike the extended length used in setNewPin.
    cmd[4] = (byte) len; // Old password Length

    int pos = 5;
    if(pinRef.isPadded()) {
      for(int i = pos; i < len + pos; i++) {
        cmd[i] = pinRef.getPadByte();
      }
    }

    for(int c = 0; c < op.length; c++, pos++) {
      cmd[pos] = op[c];
    }

    byte[] ret = this.encrypt(cmd);

    // The new PIN is sent only after VERIFY of the old PIN has succeeded, so a wrong old PIN never
    // reaches CHANGE REFERENCE DATA.
    if(ret[ret.length - 2] == (byte) 0x90 && ret[ret.length - 1] == (byte) 0x00) {
      // CHANGE REFERENCE DATA
      cmd = new byte[5 + nlen];
      cmd[0] = (byte) 0x00; // Class
      cmd[1] = (byte) 0x24; // Instruction
      cmd[2] = (byte) 0x01; // P1
      cmd[3] = pinRef.getP2();  // P2: PIN reference
      cmd[4] = (byte) nlen; // New password Length

      pos = 5;
      if(pinRef.isPadded()) {
        for(int i = pos; i < nlen + pos; i++) {
          cmd[i] = pinRef.getPadByte();
        }
      }

      for(int c = 0; c < np.length; c++, pos++) {
        cmd[pos] = np[c];
      }

      ret = this.encrypt(cmd);
      if(ret[ret.length - 2] == (byte) 0x90 && ret[ret.length - 1] == (byte) 0x00) {
        return;
      } else if(0x63 == ret[ret.length - 2] && (byte) 0xC0 == (byte) (ret[ret.length - 1] & 0xF0)) {
        int retryCount = ret[ret.length - 1] & 0x0F;
        throw new SecSignerException(603, getMessageWithArg(13000017, "" + retryCount), retryCount);
      } else {
        throw new CardStatusException(ret[ret.length - 2], ret[ret.length - 1], getMessage(13000018));
      }
    } else if(0x63 == ret[ret.length - 2] && (byte) 0xC0 == (byte) (ret[ret.length - 1] & 0xF0)) {
      int retryCount = ret[ret.length - 1] & 0x0F;
      throw new SecSignerException(603, getMessageWithArg(13000017, "" + retryCount), retryCount);
    } else {
      throw new CardStatusException(ret[ret.length - 2], ret[ret.length - 1], getMessage(13000018));
    }
  }

  @Override
  public boolean isCardPresent() {
    // The result is true only for a PC/SC reader that reports PACE generic mapping; every other
    // reader gives false.
    SmartCardReader o = this.getCardInfo();
    if(o instanceof PcscCard) {
      return ((PcscCard) o).isPaceGenericMapping();
    } else {
      return false;
    }
  }

  @Override
  public int getLength() {
    // This returns the minimum transport PIN length, and getStatus returns the maximum.
    return this.minTransportPinLength();
  }

  @Override
  public int getStatus() {
    return this.maxTransportPinLength();
  }

  /**
   * Starts PACE.
   * @throws SecSignerException if PACE could not be established.
   */
  private final void startPace() throws SecSignerException {
    // If establishing PACE fails, the error is logged, pinKey.putValue is called with the card id,
    // and the error is rethrown as SecSignerException. Every caller therefore sees PACE failures
    // as that type.
    final String pinb1 = this.pinKey.getValue(this.cardId);

    try {
      this.secureMessaging.establish(new CanPassword(pinb1));
    } catch(Exception e) {
      Logger.logException(e);

      this.pinKey.putValue(this.cardId);
      throw new SecSignerException("Could not start PACE: " + e.getMessage());
    }
  }


}
