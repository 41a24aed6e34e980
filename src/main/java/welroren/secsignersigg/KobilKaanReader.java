package welroren.secsignersigg;

import welroren.smartcard.ctapi.CtApi;

public final class KobilKaanReader extends CtApiChannelReader implements SecureChannel {

    /**
     * Creates Kobil Kaan channel.
     */
    KobilKaanReader(final CardTransmitter transposer, final CtApi driver, final int cardNumber)
            throws SecSignerException {
        super(transposer, driver, cardNumber);
    }

    /**
     * Checks whether a card is present.
     */
    @Override
    public boolean isAvailable() {
        // Queries the reader for card presence, passing 0x50 like the Omnikey CardMan.
        return isCardPresent((byte) 0x50);
    }

    /** 
     * Returns Kobil Kaan product name.
     */
    @Override
    public String getReaderName() {
        // Builds a name like "CT-API Port1 Kobil Kaan".
        return "CT-API Port" + getCtNumber() + " " + "Kobil Kaan";
    }
}
