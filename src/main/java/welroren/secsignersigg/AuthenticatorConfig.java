package welroren.secsignersigg;

/**
 * container class for the configuration of the authenticator
 */
public class AuthenticatorConfig
{
	// ========================================================================
	// members
	
	/** Whether the authenticator runs interactively. */
	private boolean interactive;

	// ========================================================================
	// methods

	/**
	 * @param interactive whether the authenticator runs interactively
	 */
	public AuthenticatorConfig(boolean interactive)
	{
		// The flag is stored only; this class has no getter for it.
		this.interactive = interactive;
	}
}
