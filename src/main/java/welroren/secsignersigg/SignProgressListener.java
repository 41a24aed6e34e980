package welroren.secsignersigg;

/**
 * Is told the progress while a sign unit signs a batch of documents.
 */
public interface SignProgressListener {

	/**
	 * Called when the sign unit starts signing.
	 */
	void onSignUnitStart(SignUnit unit);

	/**
	 * Lets the user choose one of several signature keys; the choice is handed back through
	 * {@link SignerCallback#handleResult(SignatureKeyInfo)} of the sign unit.
	 */
	void selectKeyInfo(SignatureKeyInfo[] keys);

	/**
	 * @param waiting whether the sign unit waits, e.g. for the PIN entry
	 */
	void setWaiting(boolean waiting);

	/**
	 * @param step the number of the document being signed, from 1
	 */
	void setStep(int step);
}
