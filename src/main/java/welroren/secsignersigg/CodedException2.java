package welroren.secsignersigg;

/**
 * Custom exception.
 */
public class CodedException2 extends Exception {

    /**
     * Coded error value. Corresponds to a specific error type that has been
     * occurred together with the exception.
     */
    private int errorCode;

    /**
     * Constructor
     *
     * @param msg       Exception message.
     * @param errorCode Coded error value.
     */
    public CodedException2(String msg, int errorCode)
    {
        super(msg);
        // The constructor stores the code through the public setter, so a subclass that overrides
        // setErrorCode also handles the initial value.
        setErrorCode(errorCode);
    }

    /**
     * @return Coded error value, representing the error case that caused the
     *         exception.
     */
    public int getErrorCode() {
        return errorCode;
    }

	/**
	 * Public, so the code can be replaced after the exception has been created.
	 */
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
}
