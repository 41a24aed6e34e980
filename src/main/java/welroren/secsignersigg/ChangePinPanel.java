/*
 * Shows a fixed-size white panel that asks the user to change the smart card PIN. A click on its
 * only button opens the "searchcard" screen with "ChangePin". onOpen places every label, arrow
 * image and the button at absolute positions and gives them default texts. onResize then changes
 * those texts for a signer that has a transport PIN, and for an EsignCard it hides the info and
 * current-PIN labels.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * The panel that asks the user to change the smart card PIN.
 */
public class ChangePinPanel extends AbstractDialogPanel
{
	/**
	 * See {@link AbstractDialogPanel#onOpen}.
	 */
	@Override
	public void onOpen()
	{
		super.onOpen();
		// With no layout manager, the setBounds calls below alone decide every position; a layout
		// manager would recompute and override them.
		setLayout(null);
		setBackground(Color.white);
		setSize(514, 460);

		headerLabel.setText(localize(92001500) + " " + localize(92001501) + ":");
		headerLabel.setLayout(null);
		add(headerLabel);
		headerLabel.setBounds(15, 105, 480, 60);

		hintLabel.setText(localize(92001502));
		hintLabel.setLayout(null);
		add(hintLabel);
		hintLabel.setBounds(15, 170, 485, 84);

		currentPinLabel.setText(localize(92001503) + " " + localize(92001510));
		currentPinLabel.setLayout(null);
		add(currentPinLabel);
		currentPinLabel.setBounds(15, 310, 485, 96);

		errorLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		errorLabel.setHorizontalAlignment(SwingConstants.CENTER);
		errorLabel.setText(localize(92001504) + "!");
		add(errorLabel);
		errorLabel.setForeground(Color.red);
		errorLabel.setFont(new Font("Dialog", Font.BOLD, 18));
		errorLabel.setBounds(15, 75, 485, 24);

		infoLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		infoLabel.setHorizontalAlignment(SwingConstants.LEFT);
		infoLabel.setText(localize(92001508));
		add(infoLabel);
		infoLabel.setForeground(new Color(0, 51, 153));
		infoLabel.setFont(new Font("Dialog", Font.BOLD, 16));
		infoLabel.setBounds(15, 280, 60, 24);

		add(changePinButton);
		changePinButton.setBounds(339, 260, 161, 16);

		add(buttonArrow);
		buttonArrow.setBounds(0, 172, 13, 11);

		add(pinArrow);
		pinArrow.setBounds(0, 312, 13, 11);

		changePinButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
		// changePinButton.getWidth() reads the 161 set by setBounds above, so the bounds must be
		// set before the button images are applied.
		getProcessMgr().getSignerContext().getHandler().applyButtonImagesSized(
				"gfx/b_pin_aendern_lang_off.gif",
				"gfx/b_pin_aendern_lang_on.gif",
				changePinButton, localize(92000110),
				changePinButton.getWidth());

		buttonArrow.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
		buttonArrow.setNormalIconPath("gfx/pfeil.gif");

		pinArrow.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
		pinArrow.setNormalIconPath("gfx/pfeil.gif");

		ChangePinListener listener = new ChangePinListener();
		changePinButton.addActionListener(listener);
	}

	/**
	 * Both checks below can apply. For an EsignCard whose signer has a transport PIN, the second
	 * branch replaces the header set by the first, while the first branch's error, hint and
	 * current-PIN texts stay.
	 */
	@Override
	public void onResize()
	{
		Signer signer = (Signer) getProcessMgr().getSecPkiClient();
		if (signer.hasTransportPin())
		{
			errorLabel.setText(localize(92001505) + "!");
			headerLabel.setText(localize(92001501) + ":");
			hintLabel.setText(localize(92001507));
			currentPinLabel.setText(localize(92001509) + " " + localize(92001510));
		}
		try
		{
			// If getCard throws a SecSignerException it is swallowed, and the labels keep their
			// current texts and stay visible.
			if (signer.getCard() instanceof EsignCard)
			{
				headerLabel.setText(localize(92001506) + " " + localize(92001501) + ":");
				infoLabel.setVisible(false);
				currentPinLabel.setVisible(false);
			}
		}
		catch (SecSignerException ex)
		{
			// ignored
		}
	}

	/**
	 * Called when the change PIN button is clicked.
	 */
	final void onChangePinClicked(ActionEvent e)
	{
		// This panel never touches the card itself; it only switches to the "searchcard" screen,
		// passing "ChangePin" to display.
		getProcessMgr().getOwner().findScreen("searchcard").display("ChangePin");
	}

	/**
	 * The listener object for the buttons on this dialog panel.
	 */
	class ChangePinListener implements ActionListener
	{
		/**
		 * See {@link ActionListener#actionPerformed}.
		 */
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Only clicks from changePinButton are handled; events from any other source are
			// ignored.
			if (e.getSource() == changePinButton)
				onChangePinClicked(e);
		}
	}

	// ==== Members ====================================================================================================

	private WrappedLabel headerLabel = new WrappedLabel();
	private WrappedLabel hintLabel = new WrappedLabel();
	private WrappedLabel currentPinLabel = new WrappedLabel();
	private JLabel errorLabel = new JLabel();
	private JLabel infoLabel = new JLabel();
	private IconButton changePinButton = new IconButton();
	private ImageLabel buttonArrow = new ImageLabel();
	private ImageLabel pinArrow = new ImageLabel();
}
