package welroren.secsignersigg;

/** A dialog that asks for a secret and returns the entered text as its result.
 *
 */
public interface SecretDialog {

    /**
     * Returns the entered text; ConnectorSettingsPanel calls show first, then reads it here.
     */
    public String getResult () throws SecSignerException;
    public void reset ();
    public void accept ();
    public void cancel ();
    public void validate ();
    /**
     * Comes before getResult; the result is the text entered while the dialog is shown.
     */
    void show ();
    /**
     * The PIN entry on the reader's PIN pad has started.
     */
    void startPinEntry ();
    /**
     * Dispose resources associated with this dialog.
     */
    void dispose ();

}
