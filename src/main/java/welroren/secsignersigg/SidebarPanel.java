/*
 * Builds the sidebar when it opens: it places the menu panel, replaces the help and cancel buttons
 * with labels from the environment's component factory, puts the footer below them, and binds
 * Escape, F1 and mouse clicks to them. Cancel finishes the current TitledWizardPanel frame with
 * code -12. Help opens the configured help file, or shows a message dialog if there is none or it
 * fails.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

/**
 * The sidebar panel with the menu area and the help and cancel buttons.
 */
public class SidebarPanel extends SidebarPanelBase {

    @Override
    public void onOpen() {
		super.onOpen();

		ArchiveProcess process = (ArchiveProcess)getProcessMgr();
		SecArchiveOptions options = (SecArchiveOptions)process.getEnvironment().getOptions();
		ComponentFactory bf = process.getEnvironment().getHandler();

		setLayout(null);
		setBackground(Color.white);
		setSize(186, 768);

		Color c = options.getDialogColor();
		menuPanel.setBounds(15, 77, 151, 525);
		menuPanel.setBackground(c);

		int expressHeight = options.getSelectButtonHeight();
		boolean restart = options.isCancelButtonReadsCancel();

		// The old button is removed before a new one is made, so each reopen swaps the button
		// rather than adding a second one.
		remove(cancelButton);
		// The cancel-button option picks one of two images and one of two message keys for this
		// label.
		cancelButton = bf.createLabel(
				restart ? "gfx/n_abbruch.gif" : "gfx/n_beenden.gif", null, null,
				4, ArchiveProcess.lookupMessage(restart ? 91000000 : 91000111), 166, expressHeight);
		// Cancel sits right under help: with a height of 34, help covers y 602 to 636 and cancel
		// 636 to 670.
		cancelButton.setBounds(0, 602 + expressHeight, 166, expressHeight);
		add(cancelButton);

		remove(helpButton);
		helpButton = bf.createLabel("gfx/n_hilfe.gif", null, null,
				4, ArchiveProcess.lookupMessage(91000010), 166, expressHeight);
		helpButton.setBounds(0, 602, 166, expressHeight);
		add(helpButton);

		// The footer moves down twice the amount the button height is over 34: at 34 it starts at
		// 670, at 40 it starts at 682.
		footerPanel.setBounds(0, 670 + 2 * (expressHeight-34), 166, 17);

		// WHEN_IN_FOCUSED_WINDOW makes Escape work wherever the focus is in the window, not only
		// on the button.
		cancelButton.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
		cancelButton.getActionMap().put("cancel", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				goToWelcome((MouseEvent)null);
			}
		});

		helpButton.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "help");
		helpButton.getActionMap().put("help", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showHelp(null);
			}
		});

		// React to mouse clicks as well
		ButtonMouseListener ml = new ButtonMouseListener();
		helpButton.addMouseListener(ml);
		cancelButton.addMouseListener(ml);
   
    }

	/**
	 * Ends the wizard through the frame now shown, which must be a TitledWizardPanel, with code
	 * -12; the event is not used.
	 */
	@Override
	protected void goToWelcome(MouseEvent e) {
        ((TitledWizardPanel)
			getProcessMgr().getContentView().getCurrentFrame()).finishWithCode(
			-12,
			CertificateMessages.getMessage(13000000));
    }

	@Override
	protected void showHelp(MouseEvent e)
	{
		SecArchiveOptions opt = (SecArchiveOptions)((ArchiveProcess)getProcessMgr()).getEnvironment().getOptions();
		String filename = opt.getHelp();

		if (null == filename)
			new MessageDialog((Dialog)getWindow(), "Keine Hilfedatei konfiguriert").setVisible(true);
		else
			try {
				// If the uploader throws an IOException, the error is logged and a dialog names
				// the file that could not be shown.
				new DocumentUploader(new File(filename), null, null);
			} catch (IOException ex) {
				Logger.logException(ex);
				new MessageDialog((Dialog)getWindow(), "Die Hilfedatei \"" + filename + "\" kann nicht angezeigt werden.").setVisible(true);
			}
	}

	public void setButtonsEnabled(boolean enable) {
		helpButton.setEnabled(enable);
		cancelButton.setEnabled(enable);
	}

	class ButtonMouseListener extends MouseAdapter {
		public ButtonMouseListener() { }

		/**
		 * Called when the user clicks the cancel or help button,
		 * if that button is enabled.
		 */
		@Override
		public void mouseClicked(MouseEvent e) {
			Object hit = e.getSource();

			// The source is compared with the current button fields, which onOpen replaces; clicks
			// on a disabled button are ignored, so setButtonsEnabled(false) blocks mouse use.
			if ((hit == cancelButton) && cancelButton.isEnabled()) {
				goToWelcome(e);
			}
			else if ((hit == helpButton) && helpButton.isEnabled()) {
				showHelp(e);
			}
		}
	}

}
