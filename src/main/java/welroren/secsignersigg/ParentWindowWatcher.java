package welroren.secsignersigg;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Handles the closing of the parent window of the authenticator.
 */
public class ParentWindowWatcher
{
	// ========================================================================
	// members
	
	/** The configuration of the authenticator. */
	private AuthenticatorConfig authenticator;

	// ========================================================================
	// methods

	/**
	 * Creates an interactive authenticator configuration.
	 */
	public final void startAuthenticator()
	{
		this.authenticator = new AuthenticatorConfig(true);
	}

	// ========================================================================
	// inner classes

	/**
	 * a window listener to handle the closing of the parent window.
	 */
	class WindowCloseHandler extends WindowAdapter
	{
		@Override
		public void windowClosing(WindowEvent e)
		{
			// Closing and closed may both fire, so cancelAuthentication can run twice for one
			// window.
			this.cancelAuthentication();
		}
		
		@Override
		public void windowClosed(WindowEvent e)
		{
			this.cancelAuthentication();
		}
		
		/**
		 * abort the authentication
		 */
		private final void cancelAuthentication()
		{
			Logger.logInfo(
				"SecAuthenticator canceled, because the parent window is closing.");
			// Drops the configuration that startAuthenticator created.
			ParentWindowWatcher.this.authenticator = null;
		}
	}
}
