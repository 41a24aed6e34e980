package welroren.secsignersigg;

import welroren.smartcard.ctapi.CtApi;

public final class TowitokoChipdriveReader extends CtApiChannelReader {

  /**
   * Creates Towitoko Chipdrive channel.
   */
  public TowitokoChipdriveReader(final CardTransmitter transposer, final CtApi driver, final int cardNumber)
          throws SecSignerException {
    super(transposer, driver, cardNumber);
  }

  /**
   * Checks whether a card is present.
   */
  @Override
  public synchronized boolean isConnected() throws SecSignerException {
    // Connection is judged by card presence through the channel, queried with 0.
    return isCardPresent((byte) 0);
  }

  /** 
   * Returns Chipdrive product name.
   */
  @Override
  public String getReaderName() {
    // Builds a name like "CT-API Port1 Towitoko Chipdrive".
    return "CT-API Port" + getCtNumber() + " " + "Towitoko Chipdrive";
  }
}
