package welroren.smartcard;

/**
 * Is told when the signature card is removed from the card reader.
 */
public interface SmartCardRemovalListener {

	/**
	 * Called after the card has been removed.
	 */
	void smartCardRemoved();
}
