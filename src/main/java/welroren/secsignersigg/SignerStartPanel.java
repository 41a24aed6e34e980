/*
 * Base sidebar panel for the signer start screens: onOpen lays out a next label, close and back
 * corner labels and two thin bars, positions the inherited menu panel and gives each label an icon
 * from the client's resources. Subclasses call super.onOpen and then add their own content to
 * menuPanel. Releasing the mouse on the next label opens the licence dialog, and goToWelcome shuts
 * the application down instead of navigating.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.charset.StandardCharsets;

import javax.swing.JPanel;

/**
 * Panel of signer application.
 */
@SuppressWarnings("serial")
public class SignerStartPanel extends SidebarPanelBase {
	/**
	 * These labels are owned by this base panel, while menuPanel, cancelButton and logoPanel are
	 * inherited from SidebarPanelBase.
	 */
	protected ImageLabel nextButton = new ImageLabel();
	protected ImageLabel closeButton = new ImageLabel();
	protected ImageLabel backButton = new ImageLabel();

	protected JPanel topBar = new JPanel();
	protected JPanel bottomBar = new JPanel();

	/** Default constructor. */
	public SignerStartPanel() {
	}

	/**
	 * Is called, when the panel is shown.
	 */
	@Override
	public void onOpen() {
		super.onOpen();

		setLayout(null);
		setBackground(Color.white);
		setSize(206, 460);

		nextButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		nextButton.setBackground(new Color(0x00, 0x33, 0x99));
		nextButton.setForeground(Color.white);
		nextButton.setFont(new Font("Dialog", Font.BOLD, 12));
		nextButton.setBounds(0, 354, 166, 22);
		add(nextButton);

		add(closeButton);
		closeButton.setForeground(Color.white);
		// closeButton and backButton fill the 40-pixel column from x 166 to the panel width of
		// 206.
		closeButton.setBounds(166, 0, 40, 29);

		add(backButton);
		backButton.setForeground(Color.white);
		backButton.setBounds(166, 422, 40, 27);

		topBar.setLayout(null);
		add(topBar);
		topBar.setBackground(new Color(0x00, 0x33, 0x66));
		topBar.setBounds(0, 0, 166, 5);

		bottomBar.setLayout(null);
		add(bottomBar);
		bottomBar.setBackground(new Color(0x00, 0x33, 0x66));
		bottomBar.setBounds(0, 446, 166, 2);

		// menuPanel runs from y 77 to 354, where nextButton begins, and is 151 pixels wide, the
		// width subclasses give their menu labels.
		menuPanel.setBounds(15, 77, 151, 277);

		nextButton.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
		nextButton.setNormalIconPath("gfx/n_licence.gif");

		cancelButton.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
		cancelButton.setNormalIconPath("gfx/n_abbruch.gif");

		logoPanel.setNormalIconPath("gfx/logo.gif");

		closeButton.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
		closeButton.setNormalIconPath("gfx/d_bogen_oben.gif");

		backButton.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
		backButton.setNormalIconPath("gfx/d_bogen_linie_unten.gif");

		// Only nextButton gets the listener; releasing the mouse on it opens the licence dialog
		// and does not move on.
		LicenceClickListener listener = new LicenceClickListener();
		nextButton.addMouseListener(listener);
	}

	@Override
	protected void goToWelcome(MouseEvent e) {
		// Assumes the screen owner is a SignOnProcessRegistry; any other owner throws ClassCastException
		// here.
		ProcessContext ctx = ((SignOnProcessRegistry)getProcessMgr().getOwner()).getContext();
		// The context is reset, then the dialog disposed, then the JVM exits with status 0, the
		// same sequence that PersonDataPanel.finish ends with.
		ctx.reset();
		ctx.disposeDialog();
		System.exit(0);
	}

	/** Display licence agreement */
	protected void showLicence(MouseEvent e) {
		try {
			// Loads the fixed resource through the client, decodes it as UTF-8 and shows it inside
			// pre tags under title message 10140001.
			AbstractSecSigner locator = getProcessMgr().getSecPkiClient();
			byte[] licenceBytes = locator.loadResourceBytes("signature/lizenz.txt");
			String licenceString = new String(licenceBytes, StandardCharsets.UTF_8);
			licenceString = "<pre>" + licenceString + "</pre>";

			// The window is cast to Frame; a failed cast, a missing resource or any other
			// exception is swallowed by the empty catch, so no dialog appears and nothing is
			// logged.
			MessageDialog dialog = new MessageDialog((Frame)getWindow(), getProcessMgr().lookupMessage(10140001), licenceString);
			dialog.setVisible(true);
		} catch(Exception ex) {
			;
		}
	}

	/**
	 * Receives left mouse click events and interprets them.
	 */
	class LicenceClickListener extends MouseAdapter {
		@Override
		public void mouseReleased(MouseEvent e) {
			// Reacts to the mouse release only, and only for nextButton.
			if(e.getSource() == nextButton) {
				showLicence(e);
			}
		}
	}
}
