package welroren.secsignersigg;

/**
 * Thrown when a requested operation, such as a SOAP request to the signer, cannot be carried out.
 */
public class OperationException extends Exception {

    /**
     * A fixed serial version keeps serialized instances readable across builds.
     */
    private static final long serialVersionUID = 100004L;

    public OperationException(String message) {
        super(message);
    }
}
