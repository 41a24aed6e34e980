package welroren.secsignersigg;

/**
 * Base of the exceptions raised by business objects and the business logic that stores them.
 * It can name the business object that caused it and an error type (see
 * {@link welroren.bo.BoErrorType}).
 *
 * @see LengthLimitException
 */
public class BoException extends Exception {

    /**
     * bo is transient, so after deserialization it is null: getBo returns null and getDetail an
     * empty string.
     */
    private static final long serialVersionUID = 100001L;

    /** The business object that caused the exception, or null. */
    protected transient BusinessObject bo;

    /** One of the ids of {@link welroren.bo.BoErrorType}, or null. */
    protected Long errorTypeId;

    public BoException() {
        super();
    }

    public BoException(String message) {
        super(message);
    }

    public BoException(BusinessObject bo, String message) {
        // Leaves the error type null.
        this(bo, message, null);
    }

    public BoException(BusinessObject bo, String message, Long errorTypeId) {
        super(message);
        this.bo = bo;
        this.errorTypeId = errorTypeId;
    }

    public BusinessObject getBo() {
        return bo;
    }

    public Long getErrorTypeId() {
        return errorTypeId;
    }

    /**
     * The text shown to the user; subclasses give the error type a text.
     */
    public String getErrorMessage() {
        return getMessage();
    }

    /**
     * The business object's state, for the log.
     */
    public String getDetail() {
        // An empty string rather than null, so log text can be joined without checks.
        return bo == null ? "" : bo.toDebugString();
    }

    @Override
    public String toString() {
        String s = super.toString();
        // Adds only the simple class name; the object's state is given by getDetail.
        return bo == null ? s : s + " [" + bo.getClass().getSimpleName() + "]";
    }
}
