package welroren.secsignersigg;

import java.util.Objects;

/**
 * Thrown when a document doesn't match its batch. {@link #getBatchName()}
 * tells which batch is affected.
 */
public class BatchMismatchException extends SecSignerException {

    private String batchName;

    public BatchMismatchException(String message, String batchName) {
        super(message);

        // The batch name is required; a null name throws NullPointerException before the field is
        // set.
        Objects.requireNonNull(batchName, "The name of the batch with the mismatched document must not be null.");
        this.batchName = batchName;
    }

    public String getBatchName() {
        return batchName;
    }
}
