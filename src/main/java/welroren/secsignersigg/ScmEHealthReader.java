package welroren.secsignersigg;

import welroren.smartcard.ctapi.CtApi;

public final class ScmEHealthReader extends CtApiChannelReader implements SecureChannel {

    /**
     * Creates SCM eHealth reader channel. 
     */
    ScmEHealthReader(final CardTransmitter transposer, final CtApi driver, final int cardNumber)
            throws SecSignerException {
        super(transposer, driver, cardNumber);
    }

    /**
     * Always assumes a card is present.
     * @return always <code>true</code>
     */
    @Override
    public boolean isAvailable() {
        // Card presence is not queried for this reader, so a missing card shows up only when
        // talking to it.
        return true;
    }

    /** 
     * Returns SCM eHealth product name.
     */
    @Override
    public String getReaderName() {
        // Builds a name like "CT-API Port1 SCM eHealth".
        return "CT-API Port" + getCtNumber() + " " + "SCM eHealth";
    }
}
