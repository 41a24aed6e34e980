package welroren.secsignersigg;

import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JDialog;

/**
 * Base of the signer's dialogs: a dialog that knows the signer context for its texts,
 * images and buttons.
 */
public class SecDialog extends JDialog {
	/**
	 * The context shared by all dialogs that are created without one.
	 */
	private static SignerContext config;

	/**
	 * The signer context of this dialog, or <code>null</code> for the shared one.
	 */
	private SignerContext context;

	public SecDialog(Frame owner, SignerContext context) {
		this(owner, false, context);
	}

	public SecDialog(Dialog owner, SignerContext context) {
		this(owner, false, context);
	}

	public SecDialog(Frame owner, boolean modal, SignerContext context) {
		super(owner, modal);
		this.context = context;
	}

	public SecDialog(Dialog owner, boolean modal, SignerContext context) {
		super(owner, modal);
		this.context = context;
	}

	public SecDialog(Frame owner, String title, boolean modal, SignerContext context) {
		super(owner, title, modal);
		this.context = context;
	}

	public SecDialog(Dialog owner, String title, boolean modal, SignerContext context) {
		super(owner, title, modal);
		this.context = context;
	}

	/**
	 * Sets the context used by the dialogs that are created without one.
	 * @param context the shared signer context
	 */
	public static void setConfig(SignerContext context) {
		// Static and shared: replacing it changes the context of every dialog created without its
		// own, including dialogs already shown, because getContext reads it at each call.
		config = context;
	}

	/**
	 * Returns the signer context of this dialog, or the shared one if it was created without.
	 * @return the signer context, may be <code>null</code>
	 */
	public SignerContext getContext() {
		// A context given to the constructor always wins; null falls back to the shared one, which
		// may itself still be null.
		return null != context ? context : config;
	}

	/**
	 * Hides the dialog and releases its resources.
	 */
	public void closeDialog() {
		setVisible(false);
		dispose();
	}
}
