package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Font;

/**
 * Face panel for signer application.
 */
@SuppressWarnings("serial")
public class SignatureStatusPanel extends SignerStartPanel {
	ImageLabel statusButton = new ImageLabel();

	/** Default constructor. */
	public SignatureStatusPanel() {
	}

	/**
	 * Is called, when the panel is shown.
	 */
	@Override
	public void onOpen() {
		super.onOpen();

		setLayout(null);
		setSize(206, 460);

		statusButton.setBackground(new Color(0x00, 0x33, 0x99));
		statusButton.setForeground(Color.white);
		statusButton.setFont(new Font("Dialog", Font.BOLD, 14));
		statusButton.setBounds(0, 0, 151, 64);
		menuPanel.add(statusButton);

		statusButton.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
		statusButton.setNormalIconPath("gfx/n_signatur_0_off.gif");
		statusButton.setSelectedIconPath("gfx/n_signatur_0_off.gif");

		// onShow is called directly so the first display gets the same repaint and sync as later
		// ones.
		onShow();
	}

	/**
	 * Is called, when the panel is shown.
	 */
	@Override
	public void onShow() {
		super.onShow();

		// Schedule a repaint and flush the toolkit so the panel gets drawn
		repaint(100);
		// Flushes pending drawing so the panel appears before any following long-running work.
		getToolkit().sync();
	}
}
