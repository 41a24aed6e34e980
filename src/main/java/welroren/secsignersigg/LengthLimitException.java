package welroren.secsignersigg;

import welroren.bo.BoErrorType;

/**
 * This exception can be thrown in cases where the maximum length of a string field is exceeded (
 * <code>errorTypeId == {@link BoErrorType#TOO_LONG}</code>). It supports omitting the referenced
 * business object or the given text message or null to reduce initialization effort, e.g. when
 * determining the exception and throwing it elsewhere.<br>
 * <br>
 * The message returned by {@link #getMessage()} depends on the associated error type ID:<br>
 * <ul>
 *   <li><code>ID=1</code>: ... is non-null but was null</li>
 *   <li><code>ID=2</code>: ... exceeds maximum length</li>
 * </ul>
 *
 * @see           BoException
 */
public class LengthLimitException extends BoException {

    /** <code>serialVersionUID  = 20201116001L</code> **/
    private static final long serialVersionUID = 20201116001L;

    String message;
    int maxLength;

    // --------------------------- CONSTRUCTORS ---------------------------

    /**
     * @param witness
     * @param message
     * @param errorId
     */
    public LengthLimitException(BusinessObject witness, String message, Long errorId) {
        // A maxLength of -1 means no limit is known, and toString and getErrorMessage then leave
        // out the length suffix.
        this(witness, message, errorId, -1);
    }

    public LengthLimitException(BusinessObject witness, String message, Long errorId, int maxLength) {
        super(witness, message, errorId);
        this.message = message;
        this.maxLength = maxLength;
    }

    /**
     * @param witness
     * @param message
     */
    public LengthLimitException(BusinessObject witness, String message) {
        this(witness, message, null);
    }

    /**
     * @param witness
     */
    public LengthLimitException(BusinessObject witness) {
        this(witness, null, null);
    }

    public LengthLimitException() {
        this(null, null, null);
    }

    /**
     * @see BoException#toString()
     */
    @Override
    public String toString() {
        if (maxLength < 0) return super.toString();
        return(super.toString() + " (max len: " + maxLength + ")");
    }


    /**
     * @see BoException#getErrorMessage()
     */
    @Override
    public String getErrorMessage() {
        // The length text is shown only when a limit is set and the error type is TOO_LONG.
        // Otherwise toString() is returned, not a message.
        if (maxLength >= 0 && BoErrorType.TOO_LONG.equals(errorTypeId)) {
            return("STRING_TOO_LONG (max len: " + maxLength + ")");
        }
        return super.toString();
    }


    @Override
    public String getMessage() {
        if (errorTypeId == null) return super.getMessage();

        // Error type 1 marks a null value and type 2 a value that is too long; any other type
        // returns the plain message.
        switch(errorTypeId.intValue()) {
            case 1:
                return super.getMessage() + " is non-null but was null";
            case 2:
                return super.getMessage() + " exceeds maximum length";
            default:
                return super.getMessage();
        }

    }

}
