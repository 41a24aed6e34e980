package welroren.secsignersigg;

import welroren.smartcard.ctapi.CtApi;

/** CT-API reader base class.
 */
abstract class CtApiChannelReader extends CtApiReader
{
  private CardCommands channel;
  /**
   * Slot 1 is used unless the slot constructor gives another.
   */
  private byte slotId = 0x01;

  /** Constructor to be called by subclasses. */
  protected CtApiChannelReader( CardTransmitter transmitter,
                                CtApi ctApi, int ctNumber ) throws SecSignerException
  {
    super( transmitter, ctApi, ctNumber );
    channel = new CardCommands( transmitter, slotId );
    // Queries the channel once at construction so a channel error aborts creating the reader; the
    // result is discarded.
    isConnected();
  }

  /** Constructor to be called by subclasses. */
  protected CtApiChannelReader( CardTransmitter transmitter,
                                CtApi ctApi, int ctNumber, byte slot ) throws SecSignerException
  {
    super( transmitter, ctApi, ctNumber );
    slotId = slot;
    channel = new CardCommands( transmitter, slotId );
    isConnected();
  }

  /** Returns whether the channel is active. */
  @Override
  public synchronized boolean isConnected() throws SecSignerException {
    return channel.readRecordFlag();
  }

  /** Returns the ATR. */
  @Override
  public synchronized byte[] readAtr() throws SecSignerException {
    byte[] atr = channel.readRecordData();
    try {
      // The slot flag is written after each ATR read; a failure is only logged so the ATR is still
      // returned.
      setSlot( slotId );
    }
    catch( Exception e ) {
      Logger.logInfo( e.toString() );
    }
    return atr;
  }

  private final void setSlot( byte slot ) throws SecSignerException {
    channel.writeFlag( slot );
  }

  /** Resets the channel and closes the connection. */
  @Override
  public synchronized void connect() {
    // The channel is reset before the CT-API connection is closed by the base class.
    channel.reset();
    super.connect();
  }

  /** Transmitter using exclusive access. */
  @Override
  public synchronized byte[] transmit( byte[] req ) throws SecSignerException {
    return channel.transmit( req );
  }

  /** Sends a secure command. */
  public synchronized byte[] transmitSecure( byte[] wrappedReq, int controlByte, byte offset,
                                             int wrappedReqLen, int wrappedRespLen,
                                             SecretDialog keySpec ) throws SecSignerException
  {
      // The key spec is not used; the timeout comes from firstDigitTimeout, cast to a byte.
      return channel.sendSecureCommand( wrappedReq, controlByte, offset,
                                        wrappedReqLen, wrappedRespLen, (byte) firstDigitTimeout );
  }
  
  /** Sends a secure command with data. */
  public synchronized byte[] transmitSecureWithData( byte[] wrappedReq, int controlByte,
      int wrappedReqLen, byte[] cardResp, byte cardStatus, int maxOffset, int maxResp ) throws SecSignerException
  {
      return channel.sendSecureCommandWithData( wrappedReq, controlByte, wrappedReqLen, cardResp, cardStatus, maxOffset, maxResp);
  }


  /** Returns the card type. */
  @Override
  public synchronized String getCardType() {
    return channel.getFirmware();
  }

  /** Test if a card has a capability. */
  protected synchronized boolean isCardPresent( byte capability ) {
    return channel.hasCapability( capability );
  }

  /** Returns the card command channel. */
  protected CardCommands getChannel() {
    return channel;
  }
}
