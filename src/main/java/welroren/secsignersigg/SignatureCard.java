package welroren.secsignersigg;

/**
 * Signature card of the Deutsche Rentenversicherung, a PKCS#15 card whose keys are chosen with an
 * ISO 7816 MANAGE SECURITY ENVIRONMENT as on the {@link SecretPinCard}.
 */
public class SignatureCard extends SecretPinCard {

    protected SignatureCard(SmartCardConnection connection) throws CardStatusException, SecSignerException {
        super(connection);
    }

    /**
     * Opens the card.
     */
    public static AbstractCard openCard(SmartCardConnection connection) throws CardStatusException, SecSignerException {
        // Only the product name differs from SecretPinCard; opening the card and choosing keys
        // work as inherited from it.
        return new SignatureCard(connection);
    }

    @Override
    public String getProductName() {
        return "Deutsche Rentenversicherung";
    }
}
