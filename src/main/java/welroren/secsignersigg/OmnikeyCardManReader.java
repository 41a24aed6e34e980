package welroren.secsignersigg;

import welroren.smartcard.ctapi.CtApi;

public final class OmnikeyCardManReader extends CtApiChannelReader implements SecureChannel {

    /**
     * Creates Omnikey CardMan reader channel.
     */
    OmnikeyCardManReader(final CardTransmitter transposer, final CtApi driver, final int cardNumber)
            throws SecSignerException {
        super(transposer, driver, cardNumber);
    }

    /**
     * Checks whether a card is present.
     */
    @Override
    public boolean isAvailable() {
        // Unlike several other readers, this one queries the reader for card presence, passing
        // 0x50.
        return isCardPresent((byte) 0x50);
    }

    /** 
     * Returns Omnikey CardMan product name.
     */
    @Override
    public String getReaderName() {
        // Builds a name like "CT-API Port1 Omnikey CardMan" from the CT number.
        return "CT-API Port" + getCtNumber() + " " + "Omnikey CardMan";
    }
}
