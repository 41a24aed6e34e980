package welroren.secsignersigg;

/**
 * Thrown when a FIDO credential cannot be registered.
 */
public class FidoRegistrationException extends Exception
{
	/**
	 * Fixed serial version; change it only when the serialized form changes incompatibly.
	 */
	private static final long serialVersionUID = 20240101001L;

	public FidoRegistrationException(String msg)
	{
		super(msg);
	}
}
