/*
 * Sets a smart card's PIN for the first time, optionally together with a new PUK, or unblocks the
 * card, depending on the card's state. onOpen reads the owner name, the mode and the PIN and PUK
 * length bounds from the controller and card, then calls buildLayout to place every widget.
 * onResize chooses between PIN mode and PUK (unblock) mode, fills the messages and may prefill a
 * transport PIN read from the card. A submit click runs either verifyAndChangePin or
 * unblockWithTransportPin through onSubmit, and moves to the "TransportPin" process on success.
 * The fields set in onOpen are shared state that every later step reads.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.charset.StandardCharsets;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The panel that asks for the transport (or previously changed) PIN and the new PIN,
 * or unblocks the card, depending on the smart card state.
 */
public class TransportPinPanel extends AbstractDialogPanel
{
	/**
	 * See {@link AbstractDialogPanel#onOpen}.
	 */
	@Override
	public void onOpen()
	{
		super.onOpen();
		SmartCardDialogBase controller = (SmartCardDialogBase) getProcessMgr();

		// Mode 1 selects utility mode; the same mode value is passed to getStringValue to get the
		// owner name used in labels and messages.
		int mode = controller.getMode(); // 1 = utilities
		ownerName = controller.getStringValue(mode);
		utilityMode = (mode == 1);

		AbstractCard sc;
		try
		{
			sc = controller.getSmartCardManager().getCard();
		}
		catch (Exception e)
		{
			Logger.logException(e);
			Logger.logInfo("Cannot get sc: " + e);
			// Returning here skips buildLayout, so the panel gets no widgets and no submit
			// listener.
			return;
		}
		if (utilityMode)
		{
			// In utility mode the bounds come from the card cast to SigningStateMachine, so such a
			// card must implement it or the cast throws ClassCastException; otherwise the key and
			// hash length getters supply them.
			minPinLength = ((SigningStateMachine) sc).getProgress();
			maxPinLength = ((SigningStateMachine) sc).getRetries();
		}
		else
		{
			minPinLength = sc.getKeyLength();
			maxPinLength = sc.getHashLength();
		}

		// cards with a transport PIN also get a new PUK
		if (sc instanceof AbstractSigGPinCard)
		{
			AbstractSigGPinCard npa = (AbstractSigGPinCard) sc;
			if (npa.hasTransportPin())
			{
				boolean sameAsTransportPin = npa.hasTransportPin();
				// Setting pukLabel here is what later makes buildLayout label the PUK fields,
				// updateVisibility show them and verifyAndChangePin validate the PUK; it stays
				// null unless this branch runs.
				pukLabel = "PUK" + (sameAsTransportPin ? "" : " " + localize(92000405) + " " + ownerName);
				Logger.logInfo("Will also set " + pukLabel + " for " + ownerName);

				minPukLength = utilityMode ? npa.getPukMinLength()
						: npa.getPukMinLength();
				maxPukLength = utilityMode ? npa.getPukMaxLength()
						: npa.getPukMaxLength();
			}
		}

		buildLayout();
	}

	/**
	 * Lays out the panel
	 */
	private final void buildLayout()
	{
		setLayout(null);
		setBackground(Color.white);
		setSize(514, 460);

		ComponentFactory buttonFactory = getProcessMgr().getSignerContext().getHandler();
		submitButton = buttonFactory.createButtonWithFallback(
				"gfx/b_pin_aendern_lang_off.gif",
				"gfx/b_pin_aendern_lang_on.gif", localize(92000110), 161);

		Font widgetFont = buttonFactory.derivePlainFont(new Font("Dialog", Font.BOLD, 12));

		messageLabel3.setLayout(null);
		add(messageLabel3);
		messageLabel3.setBounds(15, 75, 484, 117);
		messageLabel3.setVerticalAlignment(SwingConstants.TOP);

		pinLabel.setText(localize(92000400));
		pinLabel.setLayout(null);
		add(pinLabel);
		pinLabel.setFont(widgetFont);
		pinLabel.setBounds(15, 198, 375, 24);

		errorMessageLabel.setLayout(null);
		add(errorMessageLabel);
		errorMessageLabel.setForeground(Color.red);
		errorMessageLabel.setFont(widgetFont);
		errorMessageLabel.setBounds(15, 228, 484, 52);

		String hint = "";
		// Example: min 6 and max 8 give " (min. 6, max. 8 X)", min 0 and max 8 give " (max. 8 X)",
		// and min 6 and max 0 give " (min. 6 X)", where X is the localized unit text; with both
		// bounds at 0 or less the hint stays empty.
		if (minPinLength > 0 || maxPinLength > 0)
		{
			hint = " " + (minPinLength > 0 ? "(min. " + minPinLength + (maxPinLength > 0
					? ", " : "") : "(")
					+ (maxPinLength > 0 ? "max. " + maxPinLength : "") + " "
					+ localize(92000404) + ")";
		}

		newPinLabel.setText(localizeWith(92000401, ownerName) + hint + ":");
		newPinLabel.setLayout(null);
		newPinLabel.setFont(widgetFont);
		newPinLabel.setBounds(15, 285, 375, 20);

		confirmPinLabel.setText(localizeWith(92000402, ownerName) + hint + ":");
		confirmPinLabel.setLayout(null);
		confirmPinLabel.setFont(widgetFont);
		confirmPinLabel.setBounds(15, 308, 375, 20);

		// The PUK labels get text and bounds only when pukLabel is set; they are still added
		// below, and updateVisibility hides them otherwise.
		if (null != pukLabel)
		{
			hint = "";
			if (minPukLength > 0 || maxPukLength > 0)
			{
				hint = " " + (minPukLength > 0 ? "(min. " + minPukLength + (maxPukLength > 0
						? ", " : "") : "(")
						+ (maxPukLength > 0 ? "max. " + maxPukLength : "") + " "
						+ localize(92000404) + ")";
			}
			pukNewLabel.setText(localizeWith(92000401, pukLabel) + hint + ":");
			pukNewLabel.setLayout(null);
			pukNewLabel.setFont(widgetFont);
			pukNewLabel.setBounds(15, 335, 375, 20);

			pukConfirmLabel.setText(localizeWith(92000402, pukLabel) + hint + ":");
			pukConfirmLabel.setLayout(null);
			pukConfirmLabel.setFont(widgetFont);
			pukConfirmLabel.setBounds(15, 358, 375, 20);
		}

		pukInfoLabel.setLayout(null);
		add(pukInfoLabel);
		pukInfoLabel.setBounds(16, 280, 485, 73);

		submitButton.setBounds(339, 396, 161, 16);

		add(pinField);
		pinField.setBounds(400, 198, 100, 24);

		newPinField.setBounds(400, 285, 100, 20);
		confirmPinField.setBounds(400, 308, 100, 20);
		pukField.setBounds(400, 335, 100, 20);
		pukConfirmField.setBounds(400, 358, 100, 20);

		add(buttonArrow);
		add(confirmPinLabel);
		add(newPinField);
		add(confirmPinField);
		add(pukField);
		add(pukConfirmField);
		add(newPinLabel);
		add(submitButton);
		add(pukNewLabel);
		add(pukConfirmLabel);
		buttonArrow.setBounds(0, 78, 13, 11);

		pukInfoLabel.setText(localize(92001202));

		buttonArrow.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
		buttonArrow.setNormalIconPath("gfx/pfeil.gif");

		// set the button's event listener
		TransportPinListener listener = new TransportPinListener();
		// The listener is attached only here, so a panel whose onOpen returned early never reacts
		// to the button.
		submitButton.addActionListener(listener);

	}

	@Override
	public void onResize()
	{
		Signer signer = (Signer) getProcessMgr().getSecPkiClient();
		AbstractCard scwrapper;

		try
		{
			scwrapper = signer.getCard();

			// PUK mode (unblocking) is chosen only when no new PUK is needed, a pinpad is in use
			// and the card reports itself available. pinChangeRequired only adds a sentence to the
			// message further down.
			pukMode = (pukLabel == null)
					&& ((SmartCardDialogBase) getProcessMgr()).isUsePinpad()
					&& scwrapper.isAvailable();
			pinChangeRequired = scwrapper.isCardPresent();
			if (pukLabel != null && ((SmartCardDialogBase) getProcessMgr()).isUsePinpad())
			{
				// With a PUK to set and a pinpad in use, the notice dialog is queued with
				// invokeLater, so it opens after onResize returns instead of blocking it.
				SwingUtilities.invokeLater(() -> {
					MessageDialog md = new MessageDialog((Frame) getWindow(), localize(92000418));
					md.setVisible(true);
				});
			}
			// updateVisibility must run before the transport-PIN check, because the else branch
			// below hides pinField and pinLabel afterwards; calling it later would show them again
			// in PIN mode.
			updateVisibility();
			if (!pukMode)
				pinField.requestFocus();
			else
				submitButton.requestFocus();

			String msg2 = null;
			String msg3 = null;
			if (signer.hasTransportPin())
			{
				msg2 = localize(92001205);
				msg3 = localize(92001208);

				if (scwrapper instanceof AbstractSigGPinCard)
				{
					// A transport PIN readable from the card is decoded as UTF-8 and appended to
					// the message inside a red font tag. It is also put into pinField, which is
					// then disabled, so the user need not type it.
					byte[] tpin = ((AbstractSigGPinCard) scwrapper).readTransportPin();
					if (null != tpin)
					{
						String transportPIN = new String(tpin, StandardCharsets.UTF_8);
						msg3 += "<font color=\"#FF0000\" size=\"+1\">" + transportPIN + "</font> ";
						pinField.setText(transportPIN);
						pinField.setEnabled(false);
					}
				}

				msg3 += localize(92001209);
			}
			else
			{
				// Without a transport PIN no current PIN is asked for, and verifyAndChangePin
				// skips its emptiness and length checks for it.
				pinField.setVisible(false);
				pinLabel.setVisible(false);
				newPinField.requestFocus();

				msg2 = localize(92001203);
				if (pinChangeRequired)
					msg2 += " " + localize(92001204);
				msg3 = localize(92001206);
			}

			errorMessageLabel.setText(msg2);
			messageLabel3.setText(msg3);
		}
		catch (Exception e)
		{
			// Any failure, including in getCard, is only logged; the message labels may stay
			// unset, yet setWorkflowActive below still runs.
			Logger.logInfo("init: " + e.getMessage());
		}

		this.setWorkflowActive(true);
	}

	/**
	 * This method adapts the visibility of the fields.
	 */
	public void updateVisibility()
	{
		// Two independent switches: pukMode toggles between the PIN entry widgets and the unblock
		// info label, while pukLabel alone decides whether the four PUK widgets show. In PIN mode
		// with a PUK, both groups are visible.
		pinLabel.setVisible(!pukMode);
		pinField.setVisible(!pukMode);
		newPinLabel.setVisible(!pukMode);
		newPinField.setVisible(!pukMode);
		confirmPinLabel.setVisible(!pukMode);
		confirmPinField.setVisible(!pukMode);
		pukInfoLabel.setVisible(pukMode);
		pukNewLabel.setVisible(pukLabel != null);
		pukConfirmLabel.setVisible(pukLabel != null);
		pukField.setVisible(pukLabel != null);
		pukConfirmField.setVisible(pukLabel != null);
	}

	/**
	 * Submit button
	 */
	final void onSubmit()
	{
		AbstractCard c;
		try
		{
			// If the card cannot be fetched, the failure is only logged and the panel stays as it
			// is.
			c = getProcessMgr().getSecPkiClient().getCard();
		}
		catch (Exception e)
		{
			Logger.logException(e);
			Logger.logInfo("Cannot get sc: " + e);
			return;
		}
		boolean success;
		// The pukMode chosen in onResize decides the action; the switch to "TransportPin" happens
		// only when that action reports success.
		if (pukMode)
		{
			success = unblockWithTransportPin(c);
		}
		else
		{
			success = verifyAndChangePin(c);
		}
		if (success)
			selectProcess("TransportPin");
	}

	/**
	 * Validates the new PIN and performs the replacement ("verify transport PIN"
	 * command followed by "change reference data" command using the new PIN).
	 */
	private final boolean verifyAndChangePin(AbstractCard c)
	{
		String pin = pinField.getText();
		String newPin = newPinField.getText();

		// the transport PIN must not be empty
		if (((Signer) getProcessMgr().getSecPkiClient()).hasTransportPin())
		{
			// The current PIN is required only when the signer reports a transport PIN; otherwise
			// the text of the hidden pinField is passed on unchecked.
			if (!checkNotEmpty(pin, localize(92000419)))
				return false;
		}
		int minLength;
		int maxLength;
		if (((Signer) getProcessMgr().getSecPkiClient()).hasTransportPin())
		{
			if (!(c instanceof CardChannel))
			{
				throw new RuntimeException("smartcard class not FirstPIN, but " + c.getClass().getName());
			}
			else
			{
				// Unlike validatePin, both bounds are enforced here; with min 5 and max 5, only a
				// PIN of exactly 5 characters passes.
				minLength = utilityMode ? ((CardChannel) c).getLength() : ((CardChannel) c).getBlockSize();
				maxLength = utilityMode ? ((CardChannel) c).getStatus() : ((CardChannel) c).getOffset();

				if (pin.length() < minLength || pin.length() > maxLength)
				{
					new MessageDialog((Frame) getWindow(),
							localizeWithArgs(92000417, new String[] { minLength + "", maxLength + "" })).setVisible(true);
					return false;
				}
			}
		}

		// validate the new PIN
		if (!validatePin(newPin, confirmPinField, ownerName, minPinLength, maxPinLength))
			return false;

		// The PUK is checked against its own bounds and confirmation field only when pukLabel is
		// set; otherwise its text is read but never checked.
		String puk = pukField.getText();
		if (pukLabel != null && !validatePin(puk, pukConfirmField, pukLabel, minPukLength,
				maxPukLength))
		{
			return false;
		}

		// The button stays disabled for the whole card operation; the finally block re-enables it
		// on every exit, including each return inside the catch blocks.
		submitButton.setEnabled(false);
		try
		{
			if (utilityMode)
			{
				// In utility mode, a card that is not an AbstractSigGPinCard is cast to
				// CardChannel. If that cast fails, the ClassCastException reaches the generic
				// catch below and is only logged.
				if (c instanceof AbstractSigGPinCard)
					((AbstractSigGPinCard) c).setFirstCardPinAndPuk(
							pin.getBytes(StandardCharsets.UTF_8),
							newPin.getBytes(StandardCharsets.UTF_8),
							pukLabel != null ? puk.getBytes(StandardCharsets.UTF_8) : null);
				else
					((CardChannel) c).finishUpdate(pin.getBytes(StandardCharsets.UTF_8),
							newPin.getBytes(StandardCharsets.UTF_8));
			}
			else
			{
				if (c instanceof AbstractSigGPinCard)
				{
					AbstractSigGPinCard npa = (AbstractSigGPinCard) c;

					byte[] newPUK = null;
					// The new PUK is passed only if the card still reports a transport PIN at this
					// point; otherwise null is passed, even when pukField holds text.
					if (npa.hasTransportPin())
					{
						newPUK = puk.getBytes(StandardCharsets.UTF_8);
					}

					npa.setFirstSigPinAndPuk(
							pin.getBytes(StandardCharsets.UTF_8),
							newPin.getBytes(StandardCharsets.UTF_8), newPUK);
				} // generic smartcard
				else
				{
					((Signer) getProcessMgr().getSecPkiClient()).setTransportPin(pin, newPin);
				}
			}

			new MessageDialog((Frame) getWindow(), localizeWith(92000411, ownerName)).setVisible(true);

			return true;
		}
		catch (ServiceException e)
		{
			Logger.logException(e);
			new MessageDialog((Frame) getWindow(), localize(92000218) + ": " + e.getMessage()).setVisible(true);
			Logger.logError("Fehler beim Zugriff auf die Signaturkarte: " + e);
			return false;
		}
		catch (CardStatusException e)
		{
			// Status word 0x6983 switches to the "TransportPINBlocked" process without a dialog;
			// any other card status shows the error text.
			if (e.getStatusWord() == 0x6983)
			{
				selectProcess("TransportPINBlocked");
				return false;
			}
			new MessageDialog((Frame) getWindow(), localize(92000218) + ": " + e.getMessage()).setVisible(true);
			Logger.logInfo("Fehler beim Zugriff auf die Signaturkarte: " + e);
			return false;
		}
		catch (Exception e)
		{
			// Any other exception is only logged; the user sees no dialog and stays on the panel.
			Logger.logInfo(e.toString());
			return false;
		}
		finally
		{
			submitButton.setEnabled(true);
		}
	}

	/**
	 * Checks if a given PIN is valid, and asks the user if they really want
	 * to use a PIN that is not a number.
	 *
	 * @return <code>true</code> if the PIN is acceptable.
	 */
	private final boolean validatePin(String pin, JPasswordField confirmPinField, String pinName, int minPinLength,
									  int maxPinLength)
	{
		// validate the new PIN
		int len = pin.length();
		// A max of 0 or less means no upper limit: with min 6 and max 0, "12345" fails and any
		// length of 6 or more passes. The length check runs before the emptiness checks, so an
		// empty PIN with a positive minimum gets the length message.
		if (len < minPinLength || (maxPinLength > 0 && len > maxPinLength))
		{
			new MessageDialog((Frame) getWindow(),
					localizeWithArgs(92000412, new String[] { pinName, minPinLength + "", maxPinLength + "" }))
					.setVisible(true);
			return false;
		}

		if (!checkNotEmpty(pin, localizeWith(92000406, pinName)))
			return false;
		if (!checkNotEmpty(confirmPinField.getText(), localizeWith(92000407, pinName)))
			return false;
		if (!pin.equals(confirmPinField.getText()))
		{
			new MessageDialog((Frame) getWindow(), localizeWith(92000408, pinName)).setVisible(true);
			return false;
		}

		// Long.parseLong also accepts a leading sign and rejects digit strings beyond the long
		// range. So "+1234" passes silently, while a 20-digit PIN opens the confirmation dialog;
		// declining that dialog rejects the PIN.
		try
		{
			// will throw a NumberFormatException, if no number
			Long.parseLong(pin);
		}
		catch (NumberFormatException e)
		{
			MessageDialog md = new MessageDialog((Frame) getWindow(), localize(92000409),
					localize(92000410), null, null, true);
			md.setVisible(true);
			if (!md.isConfirmed())
				return false;
		}

		return true;
	}

	/**
	 * Unblocks the card.
	 */
	private final boolean unblockWithTransportPin(AbstractCard c)
	{
		try
		{
			// In utility mode only a CardChannel can be unblocked; other cards get a
			// ServiceException.
			if (utilityMode)
			{
				if (c instanceof CardChannel)
					((CardChannel) c).stop();
				else
					throw new ServiceException("This smart card does not have a " + "utility transport PIN");
			}
			else
				((Signer) getProcessMgr().getSecPkiClient()).resetSigning();
			new MessageDialog((Frame) getWindow(), localizeWith(92000411, ownerName)).setVisible(true);
			return true;
		}
		catch (SecSignerException e)
		{
			new MessageDialog((Frame) getWindow(), localize(92000218) + ": " +
					e.getMessage()).setVisible(true);
			Logger.logError("Fehler beim Zugriff auf die Signaturkarte: " + e);
			return false;
		}
		catch (CardStatusException e)
		{
			// Status word 0x6401 gets its own message and is not logged; other status words show
			// the generic error and are logged.
			if (e.getStatusWord() == 0x6401)
			{
				new MessageDialog((Frame) getWindow(), localize(92000220)).setVisible(true);
			}
			else
			{
				new MessageDialog((Frame) getWindow(), localize(92000218) + ": " +
						e.getMessage()).setVisible(true);
				Logger.logError("Fehler beim Zugriff auf die Signaturkarte: " + e);
			}
			return false;
		}
	}

	/**
	 * This class contains the listener methods for the buttons in the
	 * transport PIN panel.
	 */
	class TransportPinListener implements ActionListener
	{
		/**
		 * See {@link ActionListener#actionPerformed}
		 */
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Only submitButton events are handled; the comparison relies on buildLayout having
			// created the button before the listener was attached.
			if (e.getSource() == submitButton)
				TransportPinPanel.this.onSubmit();
		}
	}

	/**
	 * Navigates to the panel to show when the card is removed.
	 */
	@Override
	public void smartCardRemoved()
	{
		// Removing the card always leaves this panel for the process named by nextAction, whatever
		// was typed so far.
		selectProcess(nextAction);
	}

	// ==== Members ====================================================================================================

	private boolean pukMode; // unblock the card instead of changing the PIN
	/**
	 * Set in onResize from isCardPresent; it only adds a sentence to the message when there is no
	 * transport PIN.
	 */
	private boolean pinChangeRequired;
	private String ownerName;
	private int minPinLength;
	private int maxPinLength;
	/**
	 * Null unless the card needs a new PUK; it switches the PUK widgets and the PUK validation on
	 * and off.
	 */
	private String pukLabel;
	/**
	 * -1 means no bound: the hint ignores values of 0 or less, and validatePin's checks never fire
	 * for -1.
	 */
	private int minPukLength = -1;
	private int maxPukLength = -1;
	/**
	 * Package-visible; set from mode 1 in onOpen, it selects the utility-mode card calls in every
	 * card operation.
	 */
	boolean utilityMode;

	// widgets
	private JLabel messageLabel3 = new JLabel();
	private WrappedLabel pinLabel = new WrappedLabel();
	private WrappedLabel errorMessageLabel = new WrappedLabel();
	private WrappedLabel newPinLabel = new WrappedLabel();
	private WrappedLabel confirmPinLabel = new WrappedLabel();
	private WrappedLabel pukNewLabel = new WrappedLabel();
	private WrappedLabel pukConfirmLabel = new WrappedLabel();
	private WrappedLabel pukInfoLabel = new WrappedLabel();
	/**
	 * Created in buildLayout rather than here, so it is null until onOpen has run.
	 */
	private IconButton submitButton;

	private JPasswordField pinField = new JPasswordField();
	private JPasswordField newPinField = new JPasswordField();
	private JPasswordField confirmPinField = new JPasswordField();
	private JPasswordField pukField = new JPasswordField();
	private JPasswordField pukConfirmField = new JPasswordField();

	private ImageLabel buttonArrow = new ImageLabel();
}
