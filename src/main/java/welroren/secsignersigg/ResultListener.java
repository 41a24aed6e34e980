package welroren.secsignersigg;

/**
 * Nimmt das Ergebnis der Smartcard Initialisierung auf.
 */
public interface ResultListener {
	/**
	 * Meldet das Ergebnis.
	 * @param result Das Ergebnis der Operation.
	 */
	public void onResult(InitResult result);
}
