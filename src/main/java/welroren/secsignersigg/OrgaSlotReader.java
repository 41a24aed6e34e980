package welroren.secsignersigg;

import welroren.smartcard.ctapi.CtApi;

public final class OrgaSlotReader extends CtApiChannelReader implements SecureChannel {

    private byte slot;

    /**
     * Creates Orga reader channel for a card slot.
     * @param slot card slot
     */
    OrgaSlotReader(final CardTransmitter transposer, final CtApi driver, final int cardNumber,
                          final byte slot) throws SecSignerException {
        super(transposer, driver, cardNumber, slot);
        // Kept only for the reader name; the parent receives the slot as well.
        this.slot = slot;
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
     * Returns Orga product name with slot.
     */
    @Override
    public String getReaderName() {
        // Includes the slot, e.g. "CT-API Port1 Slot2 Orga", so readers on the same port stay
        // distinct.
        return "CT-API Port" + getCtNumber() + " Slot" + slot + " " + "Orga";
    }
}
