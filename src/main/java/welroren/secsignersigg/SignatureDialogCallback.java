package welroren.secsignersigg;

/**
 * Callbacks the signature dialogs use to report progress and completion to the caller.
 */
public interface SignatureDialogCallback extends SecSignerConstants {
    /**
     * Is called when the process has finished.
     */
    public void onFinished();

    /**
     * Is called when the progress value changes.
     *
     * @param percentValue Progress value
     */
    public void onProgress(final int percentValue);
}
