package welroren.secsignersigg;

/**
 * SecSignerException thrown if any error occurs
 */
public class SecSignerException extends Exception {
	private static final long serialVersionUID = 20210803001L;
	// -1 means that no status was given
	private int status = -1;
	/**
	 * Null unless the three-argument code constructor was used.
	 */
	private Integer code;
	
	/**
	 * Constructor
	 * 
	 * @param message
	 */
	public SecSignerException(String message) {
		super(message);
	}
	/**
	 * Constructor
	 * 
	 * @param message
	 * @param throwable
	 */
	public SecSignerException(String message, Throwable throwable) {
		super(message, throwable);
	}

	/**
	 * Use this constructor if you want to pass on status information
	 * from the signer. 
	 * @param status
	 * @param message
	 * @param throwable
	 */
	public SecSignerException(int status, String message, Throwable throwable) {
		super(message, throwable);
		this.status = status;
	}

	/**
	 * Use this constructor if you want to pass on status information
	 * from the signer.
	 * @param status
	 * @param message
	 */
	public SecSignerException(int status, String message) {
		super(message);
		this.status = status;
	}

    /**
     * Constructor with an additional error code.
     * @param status
     * @param message
     * @param code
     */
	public SecSignerException(int status, String message, int code) {
		super(message);
		this.status = status;
		this.code = Integer.valueOf(code);
	}

	/**
	 * Returns the signer status if available. Otherwise it returns -1.
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}
	
	public Integer getCode() { return code; }
	
	/**
	 * Returns the exception's message, followed by the status if one was given.
	 * @return
	 */
	@Override
	public String toString() {
        String result = getLocalizedMessage();
        // Example: message "Card error" with status 5 gives "Card error Status 5"; with no status
        // only the message is returned.
        if (status != -1) {
            result += " Status " + status;
        }
       	return result;
	}
}
