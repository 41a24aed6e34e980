package welroren.secsignersigg;

import java.beans.PropertyVetoException;
import java.sql.Connection;

import welroren.smartcard.SmartCardRemovalListener;

/**
 * Called on signing card availability and removal.
 */
public interface CardReadyListener extends SmartCardRemovalListener {

    /**
     * Called when a signing card is ready.
     */
    void onCardReady(final AbstractCard card, final SignerStatusCallback pages, final Connection controlDocuments)
            throws PropertyVetoException, SecSignerException;

}
