package welroren.secsignersigg;

/**
 * Marks a task that shows the progress of signing a list of documents.
 */
public interface SignatureProgressListener {
}
