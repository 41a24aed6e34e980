package welroren.secsignersigg;

/**
 * Receives messages during signing.
 */
public interface SigningNotifier {

    /**
     * Shows a message.
     */
    void showMessage(String busyMessage);

    /**
     * Called when done.
     */
    void onDone();

}
