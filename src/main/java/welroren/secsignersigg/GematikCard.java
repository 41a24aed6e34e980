package welroren.secsignersigg;

/**
 * Card of the telematics infrastructure (elektronische Gesundheitskarte), a PKCS#15 card whose keys
 * are chosen with an ISO 7816 MANAGE SECURITY ENVIRONMENT as on the {@link SecretPinCard}.
 */
public class GematikCard extends SecretPinCard {

    protected GematikCard(SmartCardConnection connection) throws CardStatusException, SecSignerException {
        super(connection);
    }

    /**
     * Opens the card.
     */
    public static AbstractCard openCard(SmartCardConnection connection) throws CardStatusException, SecSignerException {
        // Stands in for the protected constructor; exceptions from the SecretPinCard constructor
        // pass through unchanged.
        return new GematikCard(connection);
    }

    @Override
    public String getProductName() {
        // A fixed name, the same for every card opened by this class.
        return "elektronische Gesundheitskarte";
    }
}
