package welroren.secsignersigg;

import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JDialog;

/**
 * A modal dialog.
 */
public class ModalDialog extends SecDialog {
	/**
	 * Construct a modal dialogue.
	 * 
	 * @param owner
	 *            the dialog's owner
	 * @param context
	 *            the signer context
	 */
	public ModalDialog(Frame owner, SignerContext context) {
		// Every constructor passes true, so all instances are modal.
		super(owner, true, context);
	}

	/**
	 * Construct a modal dialogue.
	 * 
	 * @param owner
	 *            the dialog's owner
	 * @param context
	 *            the signer context
	 */
	public ModalDialog(JDialog owner, SignerContext context) {
		super(owner, true, context);
	}

	/**
	 * Construct a modal dialogue with a specific title.
	 * 
	 * @param owner
	 *            the dialog's owner
	 * @param title
	 *            the dialogue title
	 * @param context
	 *            the signer context
	 */
	public ModalDialog(Frame owner, String title, SignerContext context) {
		super(owner, title, true, context);
	}

	/**
	 * Construct a modal dialogue with a specific title.
	 * 
	 * @param owner
	 *            the dialog's owner
	 * @param title
	 *            the dialogue title
	 * @param context
	 *            the signer context
	 */
	public ModalDialog(Dialog owner, String title, SignerContext context) {
		super(owner, title, true, context);
	}
}
