package welroren.secsignersigg;

/**
 * Reports that portal data could not be stored.
 */
public class StorageException extends Exception {

	private static final long serialVersionUID = 3304720151806349571L;

	public StorageException(final String msg) {
		super(msg);
	}
}
