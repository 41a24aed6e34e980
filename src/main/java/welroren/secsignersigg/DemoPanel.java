/*
 * Adds one image label to the menu panel inherited from SignerStartPanel, with white bold text on
 * blue, after the base panel has laid out its frame; the label's icon is resolved through the
 * client's resources.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Font;

/**
 * Face panel for signer application.
 */
@SuppressWarnings("serial")
public class DemoPanel extends SignerStartPanel {
	ImageLabel demoButton = new ImageLabel();

	/** Default constructor. */
	public DemoPanel() {
	}

	/**
	 * Is called, when the panel is shown.
	 */
	@Override
	public void onOpen() {
		super.onOpen();

		setLayout(null);
		setSize(206, 460);

		demoButton.setBackground(new Color(0x00, 0x33, 0x99));
		demoButton.setForeground(Color.white);
		demoButton.setFont(new Font("Dialog", Font.BOLD, 14));
		demoButton.setBounds(0, 0, 151, 55);
		// The label is 151 pixels wide, the width SignerStartPanel gives menuPanel, so it spans
		// the whole menu.
		menuPanel.add(demoButton);

		demoButton.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
		demoButton.setNormalIconPath("gfx/n_demo_1_on.gif");
	}
}
