package welroren.secsignersigg;

/**
 * Carries an error code next to the message; the code can be changed after construction through
 * setCode.
 */
public class GroupNotFoundException extends Exception {

    private int code;

    /**
     * Constructs a GroupNotFoundException.
     * @param message The message
     * @param code The error code
     */
    public GroupNotFoundException(String message, int code) {
        super(message);
        setCode(code);
    }

    /**
     * @return the code
     */
    public int getCode() {
        return code;
    }

    /**
     * @param code the code to set
     */
    public void setCode(int code) {
        this.code = code;
    }
}
