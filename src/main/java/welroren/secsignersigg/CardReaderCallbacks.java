package welroren.secsignersigg;

/**
 *  Callbacks for the slots of the card readers.
 */
public interface CardReaderCallbacks {

  /**
   *  Gets the card handle for the given slot.
   *
   * @param slotNo the index of the smart card reader slot
   * @return the card handle
   */
  SignerStatusCallback getCardHandle(int slotNo);


  /**
   *  Returns the listener for changes of the card in the given slot.
   *
   * @param slotNo the index of the smart card reader slot
   * @return the listener or null
   */
  SignUnitChangeListener getCardListener(int slotNo);

  /** Sets the PIN for the given slot. */
  void setCardPin(int slotNo, String pin);

  /**
   *  Is called when a card is inserted.
   *
   * @param slotNo the index of the smart card reader slot
   */
  void onCardInserted(int slotNo);

  /** Is called when a card is removed. */
  void onCardRemoved(int slotNo);
}
