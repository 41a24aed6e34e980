package welroren.secsignersigg;

import java.awt.Frame;
import java.awt.Window;

import welroren.http.TCPHostPort;

/**
 * Creates the dialogs the signer shows, so callers can supply their own look while keeping the
 * same dialog types.
 */
public interface DialogFactory {

	/**
	 * Create a message dialog with the default title.
	 * @param parentWindow
	 * @param message
	 * @return
	 */
	public MessageDialog createMessageDialog(Window parentWindow, String message);
	/**
	 * Create a message dialog.
	 * @param parentWindow
	 * @param title
	 * @param message
	 * @return
	 */
	public MessageDialog createMessageDialog(Window parentWindow, String title, String message);
	/**
	 * Create a password dialog.
	 * @param parentWindow
	 * @param title
	 * @param message
	 * @return
	 */
	public MessageDialog createPasswordDialog(Window parentWindow, String title, String message);
	/**
	 * Create the default password dialog.
	 * @param parentWindow
	 * @param message
	 * @return
	 */
	public MessageDialog createDefaultPasswordDialog(Window parentWindow, String message);
	/**
	 * Create a confirm dialog.
	 * @param parentWindow
	 * @param title
	 * @param message
	 * @return
	 */
	public MessageDialog createConfirmDialog(Window parentWindow, String title, String message);
	/**
	 * Create the default confirm dialog.
	 * @param parentWindow
	 * @param message
	 * @return
	 */
	public MessageDialog createDefaultConfirmDialog(Window parentWindow, String message);
	/**
	 * Create a PIN dialog.
	 * @param parent
	 * @param names
	 * @param minLengthObj
	 * @param maxLengthObj
	 * @param title
	 * @param allowPINOption
	 * @param showHexOption
	 * @param biometric
	 */
	public PinDialog createPinDialog(Window parent, LabeledStrings names, Integer minLengthObj,
			Integer maxLengthObj, String title, boolean allowPINOption, boolean showHexOption, boolean biometric);
	/**
	 * Create a connection dialog.
	 * @param parentWindow
	 * @param hostAndPort
	 * @param message
	 * @return
	 */
	public ProxyAuthDialog createConnectionDialog(Window parentWindow, TCPHostPort hostAndPort,
			String message);

	/**
	 * Create a miscellaneous progress dialog.
	 * @param frame
	 * @param message
	 * @return
	 */
	public SelectionDialog createProgressDialog(Frame frame, String message);

	/**
	 * Set the configuration object.
	 * @param config
	 */
	public void setConfig(SignerContext config);
	
	/**
	 * Create a message dialog.
	 * @param frame
	 * @param message
	 * @param dialogType
	 * @param titleObj
	 * @return
	 */
	public SecFileChooser createMessageDialog(Window frame, String message, int dialogType, String titleObj);
	
	/**
	 * Create a message dialog with a message type and a dialog type.
	 * @param frame
	 * @param message
	 * @param messageType
	 * @param dialogType
	 * @param titleObj
	 * @return
	 */
	public SecFileChooser createMessageDialogWithType(Window frame, String message, int messageType, int dialogType, String titleObj);
}
