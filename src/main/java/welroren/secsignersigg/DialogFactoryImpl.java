package welroren.secsignersigg;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JFrame;

import welroren.http.TCPHostPort;

public class DialogFactoryImpl implements DialogFactory {
	private SignerContext config;

	/**
	 * Create a message dialog.
	 * @param parentWindow may be a Frame, or a Dialog, or null
	 * @param title
	 * @param message
	 * @return MessageDialog
	 */
	public MessageDialog createMessageDialog(Window parentWindow, String title, String message) {
		// Same parent handling as createPasswordDialogImpl.
		if (parentWindow instanceof Frame) {
			return new MessageDialog((Frame)parentWindow, title, message, null, config);
		} else if (parentWindow instanceof JDialog) {
			return new MessageDialog((Dialog)parentWindow, title, message, null, config);
		} else {
			return new MessageDialog(new JFrame(), title, message, null, config);
		}
	}

	public MessageDialog createMessageDialog(Window parentWindow, String message) {
		return createMessageDialog(parentWindow, CertificateMessages.getMessage(91000067), message);
	}

	/**
	 * Create a password dialog.
	 * @param parentWindow may be a Frame, or a Dialog, or null
	 * @param title
	 * @param message
	 * @param message2 an alternative format for the message, or null
	 * @return MessageDialog
	 */
	public MessageDialog createPasswordDialogImpl(Window parentWindow, String title, String message,
			String message2) {
		// A null or other non-Frame, non-JDialog parent falls through to a new hidden-parent
		// JFrame.
		if (parentWindow instanceof Frame) {
			return new MessageDialog((Frame)parentWindow, title, message, message2, config);
		} else if (parentWindow instanceof JDialog) {
			return new MessageDialog((Dialog)parentWindow, title, message, message2, config);
		} else {
			// if parentWindow is not a Frame or JDialog, create a new parent Frame
			return new MessageDialog(new JFrame(), title, message, message2, config);
		}
	}

	/**
	 * Create a password dialog.
	 * @param parentWindow may be a Frame, or a Dialog, or null
	 * @param title
	 * @param message
	 * @return MessageDialog
	 */
	@Override
	public MessageDialog createPasswordDialog(Window parentWindow, String title, String message) {
		// Null selects the dialog's default message format.
		return createPasswordDialogImpl(parentWindow, title, message, null);
	}

	/**
	 * Create the default password dialog.
	 * @param parentWindow may be a Frame, or a Dialog, or null
	 * @param message
	 * @return MessageDialog
	 */
	@Override
	public MessageDialog createDefaultPasswordDialog(Window parentWindow, String message) {
		// 91000067: message ID of the dialog caption
		return createPasswordDialog(parentWindow,
				CertificateMessages.getMessage(91000067), message);
	}

	/**
	 * Create a confirm dialog.
	 * @param parentWindow a Frame or a Dialog
	 * @param title
	 * @param message
	 * @param message2 an alternative format for the message, or null
	 * @return MessageDialog
	 */
	public MessageDialog createConfirmDialogImpl(Window parentWindow, String title, String message,
			String message2) {
		// Unlike the password variant, a parent that is neither Frame nor Dialog, including null,
		// fails the cast here.
		if (parentWindow instanceof Frame) {
			// The trailing true is what makes this MessageDialog a confirm dialog rather than a
			// password dialog.
			return new MessageDialog((Frame)parentWindow, title, message, message2, config, true);
		} else {
			return new MessageDialog((Dialog)parentWindow, title, message, message2, config, true);
		}
	}

	@Override
	public MessageDialog createConfirmDialog(Window parentWindow, String title, String message) {
		return createConfirmDialogImpl(parentWindow, title, message, null);
	}


	@Override
	public MessageDialog createDefaultConfirmDialog(Window parentWindow, String message) {
		return createConfirmDialogImpl(parentWindow,
				CertificateMessages.getMessage(91000067), message, null);
	}

	/**
	 * Create a PIN dialog.
	 * @param parent
	 * @param messages
	 * @param minLengthObj
	 * @param maxLengthObj
	 * @param title
	 * @param allowPINOption
	 * @param showHexOption
	 * @param biometric
	 */
	@Override
	public PinDialog createPinDialog(Window parent, LabeledStrings messages, Integer minLengthObj,
			Integer maxLengthObj, String title, boolean allowPINOption, boolean showHexOption, boolean biometric) {
		// Tells PinDialog it owns a substitute frame and not a caller's window.
		boolean isAlone = false;
		if (null != parent) {
			// a parent that is no longer displayable is replaced by a new
			// frame so that the PIN dialog will be displayed at all.
			if (!parent.isDisplayable()) {
				parent = new JFrame("PIN dlg parent frame");
				isAlone = true;
			}
		}
		// A null parent is not a Frame, so it reaches the JDialog branch; a non-Frame, non-JDialog
		// parent throws ClassCastException.
		if (parent instanceof Frame) {
			return new PinDialog((Frame) parent, isAlone, messages, minLengthObj,
					maxLengthObj, title, allowPINOption, showHexOption, biometric, config);
		} else {
			return new PinDialog((JDialog) parent, isAlone, messages, minLengthObj,
					maxLengthObj, title, allowPINOption, showHexOption, biometric, config);
		}
	}

	/**
	 * Create a connection dialog.
	 * @param parentWindow may be a Frame, or a JDialog, or null
	 * @param hostAndPort
	 * @param message
	 * @return ProxyAuthDialog
	 */
	@Override
	public ProxyAuthDialog createConnectionDialog(Window parentWindow, TCPHostPort hostAndPort,
			String message) {
		// As with PIN dialogs, any non-Frame parent must be a JDialog or null.
		if (parentWindow instanceof Frame) {
			return new ProxyAuthDialog((Frame) parentWindow, hostAndPort, message, config);
		} else {
			return new ProxyAuthDialog((JDialog) parentWindow, hostAndPort, message, config);
		}
	}

	/**
	 * Create a miscellaneous progress dialog.
	 * @param frame
	 * @param message
	 * @return SelectionDialog
	 */
	@Override
	public SelectionDialog createProgressDialog(Frame frame, String message) {
		// The true argument marks this SelectionDialog as a progress dialog.
		return new SelectionDialog(frame, message, true);
	}

	/**
	 * Set the configuration object.
	 * @param config
	 */
	@Override
	public void setConfig(SignerContext config) {
		// The static SecDialog configuration is shared, so the last factory configured affects all
		// dialogs.
		this.config = config;
		SecDialog.setConfig(this.config);
	}

	/**
	 * Create a message dialog.
	 * 
	 * @param frame
	 *            the parent window
	 * @param message
	 *            the string message to be shown
	 * @param messageType
	 * @param titleObj
	 *            title string for the dialog, or null
	 * @return the dialog
	 */
	@Override
	public SecFileChooser createMessageDialog(Window frame, String message, int messageType, String titleObj) {
		// The third parameter is treated as the message type, although the interface calls it
		// dialogType.
		return new SecFileChooser(frame, message, messageType, titleObj);
	}

	/**
	 * Create a message dialog with a message type and a dialog type.
	 * @param frame the parent window
	 * @param message
	 * @param messageType
	 * @param dialogType
	 * @param titleObj title string for the dialog
	 */
	@Override
	public SecFileChooser createMessageDialogWithType(Window frame, String message, int messageType, int dialogType,
			String titleObj) {
		return new SecFileChooser(frame, message, messageType, dialogType, titleObj);
	}
}
