/*
 * Shows the terms text in a read-only scroll area with a confirm button, plus a card
 * initialisation section with a sign button that appears only when the options allow it. onOpen
 * creates the buttons, loads the terms text through loadLicenceText, then lays out every component
 * at fixed positions. onShow hides the wizard's Next button, so the user leaves through the
 * confirm button, which switches to the welcome screen. isNextEnabled allows moving on only while
 * the PKI client is ready. A shared ActionHandler routes the two button events to onConfirmClicked
 * and onSignClicked.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.charset.StandardCharsets;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

/**
 * Panel of signer application.
 */
public class LicenceAgreementPanel extends TitledWizardPanel {
	//  Instance variables /////////////////////////////////////////////////////

	private String licenceText;

	/**
	 * All three markers get the same icon path in onOpen; textButton sits beside the terms heading
	 * and imageButton beside the card initialisation note.
	 */
	ImageLabel titleButton = new ImageLabel();
	ImageLabel textButton = new ImageLabel();
	ImageLabel imageButton = new ImageLabel();

	JLabel headerLabel = new JLabel();
	JLabel checkLabel = new JLabel();
	JLabel noteLabel = new JLabel();

	/**
	 * The factory creates both buttons in onOpen, so they stay null until onOpen has run, and
	 * onShow and the ActionHandler rely on that order.
	 */
	IconButton confirmButton;	// "Bestätigen"
	IconButton signButton;		// (re-)init card

	/**
	 * Read-only text pane that shows licenceText; it is wrapped in licenceScroll.
	 */
	JTextPane licenceArea = new JTextPane();
	JScrollPane licenceScroll = new JScrollPane();

	String statusText;
	JLabel statusLabel = new JLabel();
	JLabel statusNote = new JLabel();

	//  Construction ///////////////////////////////////////////////////////////

	/**
	 * Is called, when the panel is shown.
	 */
	@Override
	public void onOpen() {
		super.onOpen();

		// The card initialisation switch comes from these options, and so does the terms file name
		// read by loadLicenceText.
		SignOnOptions options = (SignOnOptions)getProcessMgr().getSignerContext().getOptions();
		ComponentFactory factory = getProcessMgr().getSignerContext().getHandler();
		confirmButton = factory.createTextButton(CertificateMessages.getMessage(91000006), 71);
		signButton = factory.createTextButton(CertificateMessages.getMessage(92000109), 130);

		// licenceText must be filled before licenceArea.setText below; after this call it holds
		// either the file content or the fallback message.
		loadLicenceText();

		setLayout(null);
		setBackground(Color.white);
		setSize(514, 460);

		//  Licence agreement
		textButton.setBounds(0, 78, 12, 13);
		add(textButton);

		checkLabel.setText(CertificateMessages.getMessage(96000021) + ":");
		checkLabel.setLayout(null);
		checkLabel.setBounds(16, 75, 484, 20);
		add(checkLabel);

		licenceArea.setFont(new Font("Dialog", Font.PLAIN, 12));
		licenceArea.setEditable(false);
		licenceArea.setText(licenceText);
		// The scroll area is 484 pixels wide, the same as checkLabel above it, and starts at y
		// 100, just below that label.
		licenceScroll.setBounds(16, 100, 484, 150);
		licenceScroll.setViewportView(licenceArea);
		add(licenceScroll);

		noteLabel.setText(CertificateMessages.getMessage(96000022));
		noteLabel.setLayout(null);
		noteLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		add(noteLabel);
		noteLabel.setBounds(16, 260, 395, 60);

		confirmButton.setText("Bestätigen");
		confirmButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		add(confirmButton);
		confirmButton.setLocation(429, 260);

		//  Card initialisation
		boolean isCardInit = options.isCardInitAllowed();

		// The marker, note, status label and sign button are added in every case and only their
		// visibility depends on isCardInit, so the layout keeps the same positions either way.
		imageButton.setBounds(0, 340, 12, 13);
		imageButton.setVisible(isCardInit);
		add(imageButton);

		statusNote.setText(CertificateMessages.getMessage(96000023));
		statusNote.setLayout(null);
		statusNote.setFont(new Font("Dialog", Font.PLAIN, 12));
		statusNote.setVisible(isCardInit);
		statusNote.setBounds(16, 337, 484, 50);
		add(statusNote);

		statusLabel.setText(CertificateMessages.getMessage(92000105));
		statusLabel.setLayout(null);
		statusLabel.setVisible(isCardInit);
		statusLabel.setBounds(16, 392, 190, 20);
		add(statusLabel);

		signButton.setText("Karte Freischalten");
		signButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		signButton.setLocation(210, 395);
		signButton.setVisible(isCardInit);
		add(signButton);

		titleButton.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
		titleButton.setNormalIconPath("gfx/pfeil.gif");

		textButton.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
		textButton.setNormalIconPath("gfx/pfeil.gif");

		imageButton.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
		imageButton.setNormalIconPath("gfx/pfeil.gif");

		statusText = getProcessMgr().lookupMessage(91000023);

		// Register action listeners
		ActionHandler al = new ActionHandler();
		// One handler instance serves both buttons and tells them apart by the event source.
		confirmButton.addActionListener(al);
		signButton.addActionListener(al);
	}

	@Override
	public void onShow() {
		super.onShow();

		confirmButton.requestFocus();
		setFocusComponent(confirmButton);

		headerLabel.setVisible(true);
		confirmButton.requestFocus();
		// With Next hidden, the user moves on through the confirm button, which displays the
		// welcome screen.
		setNextVisible(false);
		repaint();
	}

	@Override
	public boolean isNextEnabled() {
		// The client's readiness alone decides the result; while it is false, every call also
		// shows message 96000024 in a dialog owned by the panel's window.
		boolean nextEnabled = getProcessMgr().getSecPkiClient().isReady();

		if(!nextEnabled) {
			String msg = CertificateMessages.getMessage(96000024);
			Window window = getWindow();

			// The owner window may be either a dialog or a frame; MessageDialog needs the
			// matching parent type.
			if(window instanceof Dialog) {
				new MessageDialog((Dialog)window, msg).setVisible(true);
			} else {
				new MessageDialog((Frame)window, msg).setVisible(true);
			}
		}

		return nextEnabled;
	}

	// Execute operation for sign button
	final void onSignClicked(ActionEvent event) {
		// Assumes the process manager is a SignerController; any other type throws
		// ClassCastException before sign is called.
		SignerController parent = (SignerController)getProcessMgr();
		parent.sign();
	}

	// Execute operation for OK button
	final void onConfirmClicked(ActionEvent event) {
		// Looks up the screen registered as "welcome" and displays it with the argument "Sign".
		getProcessMgr().getOwner().findScreen("welcome").display("Sign");
	}

	// Load licence agreement text
	private final void loadLicenceText() {
		SignOnOptions options = (SignOnOptions)getProcessMgr().getSignerContext().getOptions();

		boolean failed = false;
		String filename = options.getConditions();

		// A name equal to "null" in any letter case counts as no file configured and goes straight
		// to the fallback text.
		if(filename.equalsIgnoreCase("null")) {
			failed = true;
			Logger.logError("Cannot read terms & conditions from file: No filename/URL specified.");
		} else {
			byte[] licenceBytes = null;
			ServiceProvider secondService = getProcessMgr().getSecPkiClient();

			// A load exception is logged and leaves licenceBytes null, so it ends in the same
			// branch below as a null result and sets failed.
			try {
				licenceBytes = secondService.loadResourceBytes(filename);
			} catch(Exception ex) {
				Logger.logException(ex);
				Logger.logInfo("Cannot read terms & conditions from '" + filename + "': " + ex);
			}

			if(null != licenceBytes) {
				// The bytes are decoded as UTF-8 in every case.
				licenceText = new String(licenceBytes, StandardCharsets.UTF_8);
			} else {
				Logger.logError("Cannot read terms & conditions from file '" + filename + "': File content corrupt.");
				failed = true;
			}
		}

		// Every failure path ends here, so on a normal return licenceText is never null: it holds
		// the file content or message 96000025.
		if(failed) {
			licenceText = CertificateMessages.getMessage(96000025);
		}
	}

	/**
	 * Receives action events to react when the user does anything.
	 */
	class ActionHandler implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Sources are compared by identity; events from any other component are ignored.
			Object source = e.getSource();

			if(source == confirmButton) {
				onConfirmClicked(e);
			} else if(source == signButton) {
				onSignClicked(e);
			}
		}
	}
}
