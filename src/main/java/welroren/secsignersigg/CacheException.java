package welroren.secsignersigg;

/**
 * Communicates cache access errors.
 *
 */
public class CacheException extends RuntimeException {

	/**
	 * Needed because the exception is serializable; change it only on purpose.
	 */
	private static final long serialVersionUID = -3377508542364380437L;

	/**
	 * Instantiates a new cache exception.
	 */
	public CacheException() {
		super();
	}

	/**
	 * Instantiates a new cache exception.
	 *
	 * @param msg the msg
	 */
	public CacheException(final String msg) {
		super(msg);
	}

}
