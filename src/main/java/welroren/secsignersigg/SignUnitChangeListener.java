package welroren.secsignersigg;

import java.beans.PropertyVetoException;

import welroren.smartcard.SmartCardRemovalListener;

/**
 *  A listener for changes of a sign unit.
 */
public interface SignUnitChangeListener extends SmartCardRemovalListener {

  /**
   *  Is called when the card of the given {@link SignUnit} changes.
   *
   * @param unit        the sign unit
   * @param signerCard  the card
   * @param cardHandle  the card handle
   * @throws PropertyVetoException if the listener vetoes the change
   */
  void onSignUnitChanged(SignUnit unit, AbstractCard signerCard, SignerStatusCallback cardHandle)
            throws PropertyVetoException;
}
