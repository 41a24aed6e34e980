package welroren.secsignersigg;

import welroren.smartcard.ctapi.CtApi;

public final class Omnikey8751EHealthReader extends CtApiChannelReader implements SecureChannel {

    /**
     * Creates Omnikey eHealth reader channel.
     */
    Omnikey8751EHealthReader(final CardTransmitter transposer, final CtApi driver, final int cardNumber)
            throws SecSignerException {
        super(transposer, driver, cardNumber);
    }

    /**
     * Always assumes a card is present.
     * @return always <code>true</code>
     */
    @Override
    public boolean isAvailable() {
        // Card presence is not queried for this reader, so callers must handle a missing card when
        // talking to it.
        return true;
    }

    /** 
     * Returns Omnikey eHealth product name.
     */
    @Override
    public String getReaderName() {
        // Builds a name like "CT-API Port1 Omnikey 8751 eHealth".
        return "CT-API Port" + getCtNumber() + " " + "Omnikey 8751 eHealth";
    }
}
