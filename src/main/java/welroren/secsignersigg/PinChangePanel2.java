/*
 * Implements one panel for both changing a PIN and unblocking it with the PUK, chosen by the
 * constructor flag. onOpen places the components with fixed default texts. onShow then reads the
 * card index, names and length limits from the SmartCardDialogBase controller and rewrites the
 * texts and visibility for this card. The submit button runs changePin, which validates the
 * fields, asks for confirmation of a non-numeric PIN, calls controller.updatePin and, on success,
 * moves to the next process. onShow must run before changePin, because it sets controller,
 * cardIndex, pinRequired and the length limits.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;

/**
 * Applet panel for changing the PIN or unlocking the PIN or PUK.
 */
public class PinChangePanel2 extends AbstractDialogPanel
{
	// ==========================================================================
	// members

	/** The card index. */
	private int cardIndex = -1;

	/** The name of the PIN. */
	private String pinName = "Signatur-PIN";

	/** The minimum PIN length. */
	private int minPinLength = 4;

	/** The maximum PIN length. */
	private int maxPinLength = 16;

	/** The co-controller. */
	private SmartCardDialogBase controller;

	/** True if the user can unblock a locked PIN using the PUK. */
	private boolean unblocking;

	/** True if a new PIN has to be entered. */
	private boolean pinRequired;

	/** The name of the PUK. */
	private String pukName = "PUK";
	private WrappedLabel headerLabel = new WrappedLabel();
	private WrappedLabel oldPinLabel = new WrappedLabel();
	private WrappedLabel newPinLabel = new WrappedLabel();
	private WrappedLabel repeatPinLabel = new WrappedLabel();
	private WrappedLabel warningLabel = new WrappedLabel();
	private JPasswordField oldPinField = new JPasswordField();
	private JPasswordField newPinField = new JPasswordField();
	private JPasswordField repeatPinField = new JPasswordField();
	private IconButton signLinkButton = new IconButton();
	private JRadioButton pkcs8Radio = new JRadioButton();
	private JRadioButton pkcs12Radio = new JRadioButton();
	private ButtonGroup radioGroup = new ButtonGroup();

	/**
	 * Applet panel for changing the PIN or unlocking the PIN or PUK.
	 */
	public PinChangePanel2(boolean unblocking)
	{
		this.unblocking = unblocking;
	}

	@Override
	public void onOpen()
	{
		super.onOpen();
		
		// A null layout means each component below is placed by its explicit bounds inside the
		// 514x460 area.
		setLayout(null);
		setBackground(Color.white);
		setSize(514,460);
		headerLabel.setLayout(null);
		add(headerLabel);
		headerLabel.setBounds(16, 75, 484, 64);
		// These texts are only defaults; onShow replaces them with localized ones.
		oldPinLabel.setText("Wie lautet Ihre bisherige Signatur-PIN?");
		oldPinLabel.setAlignment(2);
		oldPinLabel.setLayout(null);
		add(oldPinLabel);
		oldPinLabel.setBounds(15, 150, 375, 24);
		newPinLabel.setText("Bitte geben Sie jetzt Ihre neue Signatur-PIN ein (4-8 Stellen):");
		newPinLabel.setAlignment(2);
		newPinLabel.setLayout(null);
		
		add(newPinLabel);
		newPinLabel.setBounds(15, 240, 375, 40);
		repeatPinLabel.setText("Bitte wiederholen Sie zur Sicherheit Ihre neue Signatur-PIN:");
		repeatPinLabel.setAlignment(2);
		repeatPinLabel.setLayout(null);
		add(repeatPinLabel);
		repeatPinLabel.setBounds(15, 285, 375, 40);
		warningLabel.setText("Bitte vergewissern Sie sich, daß Sie die richtige Signatur-PIN zu Ihrer SmartCard eingeben, da die Karte nach dreimaliger Falscheingabe unbrauchbar wird.");
		warningLabel.setLayout(null);
		add(warningLabel);
		warningLabel.setForeground(Color.red);
		warningLabel.setFont(new java.awt.Font("Dialog", 1, 12));
		warningLabel.setBounds(15, 185, 484, 60);
		add(oldPinField);
		oldPinField.setBounds(400, 150, 100, 24);
		add(newPinField);
		newPinField.setBounds(400, 240, 100, 24);
		add(repeatPinField);
		repeatPinField.setBounds(400, 285, 100, 24);
		getProcessMgr().getSignerContext().getHandler().applyTextButton(signLinkButton, localize(92000110), 101);
		signLinkButton.setBounds(339, 340, 161, 16);
		add(signLinkButton);
		// Both radio buttons start hidden, and onShow shows them only for interface cards; the
		// ButtonGroup keeps at most one of them selected.
		pkcs12Radio.setText("PKCS#12: Schlüssel und Zertifikat(e) werden in einer gemeinsamen Datei gespeichert.");
		add(pkcs12Radio);
		pkcs12Radio.setFont(new java.awt.Font("Dialog", 1, 12));
		pkcs12Radio.setBounds(13, 140, 500, 20);
		pkcs12Radio.setBackground(this.getBackground());
		pkcs12Radio.setVisible(false);
		radioGroup.add(pkcs12Radio);
		pkcs8Radio.setText("PKCS#8: Schlüssel und Zertifikat werden in getrennten Dateien gespeichert.");
		add(pkcs8Radio);
		pkcs8Radio.setFont(new java.awt.Font("Dialog", 1, 12));
		pkcs8Radio.setBounds(13, 165, 500, 20);
		pkcs8Radio.setBackground(this.getBackground());
		pkcs8Radio.setVisible(false);
		radioGroup.add(pkcs8Radio);

		SubmitListener submitListener = new SubmitListener();
		signLinkButton.addActionListener(submitListener);
	}

	@Override
	public void onShow()
	{
		// The cast requires the process manager to be a SmartCardDialogBase; the controller is
		// kept for later use in changePin.
		this.controller = (SmartCardDialogBase)this.getProcessMgr();
		this.cardIndex = controller.getMode();
		this.pinName = controller.getStringValue(cardIndex);
		this.minPinLength = controller.getPinCounter(cardIndex);
		this.maxPinLength = controller.getRetryCounter(cardIndex);

		boolean interfaceCard = controller.isInterfaceCard();
		try
		{
			// A failure while getting the card or its PUK name keeps the default PUK name.
			this.pukName = controller.getSmartCardManager().getCard().getPukName();
		}
		catch(Exception e)
		{
			// Keep the default PUK name.
		}
		// A new PIN is required when changing, or when unblocking on a card for which
		// hasFeature(cardIndex) is true; otherwise unblocking only takes the old-PIN field.
		this.pinRequired =  (!this.unblocking || controller.hasFeature(cardIndex));

		// Set the text of the header label.
		headerLabel.setText((interfaceCard ? localize(92001400)
			: localizeWith(92001401, unblocking ? localizeWith(92001402, pukName) : localizeWith(92001403, pinName)) + " ")
			+ (pinRequired ? localize(92001404) : ""));

		// Interface cards get no old-PIN field or warning, but do get a choice of storage format,
		// preselected as PKCS#12.
		if(interfaceCard)
		{
			oldPinLabel.setVisible(false);
			warningLabel.setVisible(false);
			oldPinField.setVisible(false);
			pkcs8Radio.setVisible(true);
			pkcs12Radio.setVisible(true);
			pkcs12Radio.setSelected(true);
		}

		// Set the text of the old PIN label.
		oldPinLabel.setText(localize(92001405) + " "
			+ (unblocking ? pukName + " "
			+ localizeWith(92001406, pinName)
			: localizeWith(92001407, pinName))
			+ "?");

		// Set the text of the new PIN label and the visibility of the PIN fields.
		if(this.pinRequired)
		{
			// The PIN name and both length limits are passed as message arguments, e.g. 4 and 16
			// with the field defaults.
			newPinLabel.setText(localizeWithArgs(92001408,
				new String[] { pinName, "" + minPinLength, "" + maxPinLength }));
			repeatPinLabel.setText(localizeWith(92001409, pinName));
		}
		else
		{
			newPinLabel.setText(localizeWith(92001410, pukName));
			// Without a new PIN, the new and repeat fields are hidden, so the old-PIN field alone
			// is submitted.
			repeatPinLabel.setVisible(false);
			newPinField.setVisible(false);
			repeatPinField.setVisible(false);
		}

		// Set the text of the warning label.
		warningLabel.setText(localizeWith(92001411,
			unblocking ? pukName + " " + localizeWith(92001406, pinName) : pinName));

		
		// Set focus.
		this.setButtonsEnabled(true);
		oldPinField.requestFocus();
	}

	final void changePin(ActionEvent e)
	{
		boolean success = false;

		String oldPin = oldPinField.getText();
		String newPin = newPinField.getText();

		boolean interfaceCard = controller.isInterfaceCard();
		// Interface cards skip the old-PIN checks because that field is hidden for them.
		if(!interfaceCard)
		{
			// Validate the old PIN.
			if(!checkNotEmpty(oldPin,
				localizeWith(92001403, this.pinName)))
			{
				return;
			}
		}

		// Validate the repeated new PIN.
		if(this.pinRequired)
		{
			// Because of short-circuit evaluation, the repeat field is checked only when the new
			// PIN passed its check.
			if(!checkNotEmpty(newPin,
				localizeWith(92000406, this.pinName))
				|| !checkNotEmpty(repeatPinField.getText(), localizeWith(92000407, this.pinName)))
			{
				return;
			}

			if(!newPin.equals(repeatPinField.getText()))
			{
				new MessageDialog((Frame)getWindow(),
					localizeWith(92001414, this.pinName)).setVisible(true);
				return;
			}
		}

		if(!interfaceCard)
		{
			// Validate the old PIN length.
			int length = oldPin.length();
			// Example with limits 4 and 16: a 3-character entry is rejected and 4 to 16 characters
			// pass; the new PIN is held to the same range below.
			if(length < minPinLength || length > maxPinLength)
			{
				new MessageDialog((Frame)getWindow(),
					localizeWithArgs(92000809,
					new String[] { "" + minPinLength, "" + maxPinLength })).setVisible(true);
				return;
			}
		}

		// Validate the new PIN length.
		if(this.pinRequired)
		{
			int length = newPin.length();
			if(length < minPinLength || length > maxPinLength)
			{
				new MessageDialog((Frame)getWindow(),
					localizeWithArgs(92000809,
					new String[] { "" + minPinLength, "" + maxPinLength })).setVisible(true);
				return;
			}
		}

		// Show a confirmation dialog if the new PIN is not numeric.
		if(!interfaceCard && (!unblocking || controller.hasFeature(cardIndex)))
		{
			try
			{
				Long.parseLong(newPin);
			}
			catch(NumberFormatException ex)
			{
				MessageDialog confirmDialog =
					new MessageDialog((Frame)getWindow(),
						localize(92000409), localize(92001416), null, null, true);
				confirmDialog.setVisible(true);

				if(!confirmDialog.isConfirmed())
				{
					return;
				}
			}
		}

		// Change or unblock the PIN.
		try
		{
			// The last argument passes whether PKCS#12 is selected; success stays false after any
			// exception, so the panel stays where it is.
			success = controller.updatePin(cardIndex, oldPin, newPin, unblocking, pkcs12Radio.isSelected());
		}
		catch(SecSignerException e1)
		{
			new MessageDialog((Frame)getWindow(), localize(92000218) + ": " + e1.getMessage()).setVisible(true);
			Logger.logError(localizeWith(92000219, localize(interfaceCard ? 92000223 : 92000222)) + ": " + e1);
			Logger.logException(e1);
		}
		catch (CardStatusException e2)
		{
			new MessageDialog((Frame)getWindow(), localize(92000218) + ": " + e2.getMessage()).setVisible(true);
			Logger.logError(localizeWith(92000219, localize(interfaceCard ? 92000223 : 92000222)) + ": " + e2);
			Logger.logException(e2);
		}
		catch(Exception e3)
		{
			// Other exceptions are only logged, and the user sees no dialog.
			Logger.logError(e3.toString());
			Logger.logException(e3);
		}

		if(success)
		{
			// A different success text is used when unblocking without setting a new PIN.
			new MessageDialog((Frame)getWindow(),
				localizeWith((this.unblocking && !controller.hasFeature(cardIndex)) ? 92000432 : 92000411, this.pinName)).setVisible(true);
						
			// For a Gematik card, return to the welcome page.
			String returnPage = this.nextAction; 
			// An error while checking the card type keeps nextAction as the target.
			try
			{
				if (controller.getSmartCardManager().getCard() instanceof GematikCard)
				{
					returnPage = "Welcome";
				}
			}
			catch(Exception ex)
			{
				// Keep the default return page.
			}			
			selectProcess(returnPage);
		}
	}

	@Override
	public void smartCardRemoved()
	{
		// Return to the parent page.
		selectProcess(this.nextAction);
	}
	
	/**
	 * An action listener for the submit buttons.
	 */
	class SubmitListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Only the submit button is handled; events from any other source are ignored.
			if(e.getSource() == signLinkButton)
			{
				changePin(e);
			}
		}
	}
}
