package welroren.secsignersigg;

/**
 * Marks a task that shows the progress of signing a list of documents.
 */
public interface SignatureProgressListener {

	/** Shows the message of the sign unit that is signing. */
	void showMessage(SignerCallback callback);

	/** Sets the number of documents signed so far. */
	void updateProgress(int value);

	/** Marks the task as done or not. */
	void setDone(boolean done);

	/** Hands on the signature keys to choose from. */
	void setFiles(SignatureKeyInfo[] unit);
}
