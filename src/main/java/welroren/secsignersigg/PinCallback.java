package welroren.secsignersigg;

/**
 * Asks the user for a PIN: the dialog is shown, the entered PIN is read and the dialog is
 * disposed when the card has checked it. A card hands it on as the {@link SecretDialog} of a PIN pad
 * entry.
 */
public interface PinCallback extends SecretDialog {

	/**
	 * Called before getPin; dispose follows once the card has checked the PIN.
	 */
	void show();

	/**
	 * @return the entered PIN
	 * @throws SecSignerException if the entry was canceled
	 */
	String getPin() throws SecSignerException;

	void dispose();
}
