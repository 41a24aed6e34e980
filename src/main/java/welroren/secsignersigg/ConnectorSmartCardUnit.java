/*
 * Builds a sign unit for a smart card reached through a connector session. The superclass is set
 * up first from the given options, then a ConnectorCard is opened on the session and handed to
 * onCardReady together with the status callback. A failure in either of those two steps is logged
 * and rethrown as a SignerException, so no unit is returned.
 */
package welroren.secsignersigg;

public class ConnectorSmartCardUnit extends SoftSignUnit2 {

    protected ConnectorSmartCardUnit(
        CardSearchState searchState,
        final ConnectorSession conSession,
        String readerName,
        int ocspTimeout,
        String crlUrl,
        ReaderOptionsProvider drivers,
        boolean validateKey1,
        int timeout,
        int ocspTier1Timeout,
        boolean pulseSensor,
        boolean binaryCardKeys,
        SignUnitCallback lookupSettings,
        boolean pcsc,
        boolean parallel,
        boolean initOnCardConnect,
        boolean loadSignerCAs,
        SignatureFactory signatureFactory,
        KeyValueStore parameters,
        SigningNotifier notifier,
        SignUnitFactoryBase factory,
        SignerStatusCallback callback,
        CardReaderCallbacks impl,
        SignUnitChangeListener[] listeners,
        SmartCardInsertionCertListener certListener,
        CaLoader caLoader
        ) throws SignerException {

        // the same timeout value is passed twice
        super(searchState, readerName, ocspTimeout, ocspTimeout, crlUrl, drivers, validateKey1,
              timeout, ocspTier1Timeout, pulseSensor, binaryCardKeys, lookupSettings,
              pcsc, parallel, initOnCardConnect, loadSignerCAs, signatureFactory, parameters,
              notifier, factory, callback, impl, listeners, certListener, caLoader, null);

        ConnectorCard card;
        try {
            // Opening the card is the step that can fail with SecSignerException; its localized
            // message goes into the new SignerException so the reason reaches the caller.
            card = new ConnectorCard(conSession);
        } catch (SecSignerException sex) {
            Logger.exception(sex);
            throw new SignerException(false, "Could not initialize a card reader connected to the connector: " + sex.getLocalizedMessage());
        }

        try {
            // Runs only once the card exists. Any exception from onCardReady counts as a listener
            // veto and aborts construction.
            this.onCardReady(card, callback, null);
        } catch (Exception veto) {
            Logger.error("Listener vetoed at smartcard at connector: " + veto.getMessage());
            Logger.exception(veto);
            throw new SignerException(false, veto.getMessage());
        }
    }
}
