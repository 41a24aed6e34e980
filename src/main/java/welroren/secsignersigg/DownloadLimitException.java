package welroren.secsignersigg;

/**
 * A generalized DownLoadLimitException extends SecResultException.
 */
public class DownloadLimitException extends SecResultException {
	private int limit;

	/**
	 * The constructor of a DownloadLimitException
	 * @param message The error message for the exception
	 * @param exceptionCode the error code for the exception
	 * @param error the download limit that was reached
	 */
	public DownloadLimitException(String message, int exceptionCode, int error) {
		super(message, exceptionCode);
		// The third argument is the limit that was reached, and it is returned by isValidCode.
		this.limit = error;
	}

	public int isValidCode() {
		return limit;
	}
}
