/*
 * Shows the smart-card menu: a fixed-layout panel whose buttons each open another screen, with
 * their visibility and enabled state derived from the current card. onOpen creates and places the
 * components once. onShow and smartCardRemoved both call refreshState, which queries the card
 * manager, decides which options apply to this card's type and lock state, and then updates the
 * widgets. All buttons share one MenuActionListener, which maps the event source to a screen
 * action.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class CardMenuPanel extends AbstractDialogPanel
{
	/**
	 * Both flags are reset at the start of every refreshState and are set only when the card is a
	 * TransportPinCard.
	 */
	boolean transportMode;
	boolean pinReplacementNeeded;
	WrappedLabel headerLabel = new WrappedLabel();
	WrappedLabel certLabel = new WrappedLabel();
	WrappedLabel pinInfoLabel = new WrappedLabel();
	WrappedLabel transportLabel = new WrappedLabel();
	ImageLabel arrowIcon = new ImageLabel();
	WrappedLabel signatureLabel = new WrappedLabel();
	WrappedLabel cardInfoLabel = new WrappedLabel();
	WrappedLabel decryptLabel = new WrappedLabel();
	IconButton certManageButton;
	IconButton transportPinButton;
	IconButton changePinButton;
	IconButton unblockPinButton;
	IconButton cardInfoButton;
	IconButton setPin2Button;

	@Override
	public void onOpen()
	{
		super.onOpen();
		this.layoutComponents();
	}

	private final void layoutComponents()
	{
		this.setLayout(null);
		this.setBackground(Color.white);
		this.setSize(514, 460);

		ComponentFactory factory = getProcessMgr().getSignerContext().getHandler();

		// Image buttons get width 161, matching the bounds set below; setPin2Button is the only
		// text-only button.
		certManageButton = factory.createButtonWithFallback(
			"gfx/b_zert-verwaltung_off.gif",
			"gfx/b_zert-verwaltung_on.gif",
			localize(92000107), 161);
		transportPinButton = factory.createButtonWithFallback(
			"gfx/b_transport-pin_aendern_off.gif",
			"gfx/b_transport-pin_aendern_on.gif",
			localize(92000109), 161);
		changePinButton = factory.createButtonWithFallback(
			"gfx/b_pin_aendern_lang_off.gif",
			"gfx/b_pin_aendern_lang_on.gif",
			localize(92000110), 161);
		unblockPinButton = factory.createButtonWithFallback(
			"gfx/b_pin_entsperren_off_161.gif",
			"gfx/b_pin_entsperren_on_161.gif",
			localize(92000111), 161);
		cardInfoButton = factory.createButtonWithFallback(
			"gfx/b_card_info_off_161.gif",
			"gfx/b_card_info_on_161.gif",
			localize(92001600), 161);
		setPin2Button = factory.createTextButton(
			localize(92000115), 161);

		// Labels stack downward at roughly 45-pixel steps from y 130 to 360, each paired with a
		// 161-wide button at x 338 on the same row.
		headerLabel.setBounds(16, 70, 484, 60);
		signatureLabel.setBounds(17, 270, 312, 47);
		signatureLabel.setText(localize(92000101));
		signatureLabel.setAlignment(2);
		unblockPinButton.setBounds(338, 270, 161, 16);
		certLabel.setText(localize(92000103));
		certLabel.setAlignment(2);
		certLabel.setBounds(16, 130, 312, 47);
		pinInfoLabel.setAlignment(2);
		pinInfoLabel.setBounds(16, 225, 312, 47);
		transportLabel.setText(localize(92000105));
		transportLabel.setAlignment(2);
		transportLabel.setBounds(16, 180, 312, 47);
		cardInfoLabel.setBounds(17, 315, 312, 47);
		cardInfoLabel.setText(localize(92001600));
		cardInfoLabel.setAlignment(2);
		cardInfoButton.setBounds(338, 315, 161, 16);
		decryptLabel.setBounds(17, 360, 312, 47);
		decryptLabel.setText(localize(92000116));
		decryptLabel.setAlignment(2);
		setPin2Button.setBounds(338, 360, 161, 16);
		certManageButton.setBounds(338, 135, 161, 16);
		changePinButton.setBounds(338, 225, 161, 16);
		transportPinButton.setBounds(338, 180, 161, 16);
		this.arrowIcon.setBounds(0, 73, 13, 11);
		this.add(this.arrowIcon);
		this.add(certLabel);
		this.add(certManageButton);
		this.add(transportLabel);
		this.add(transportPinButton);
		this.add(pinInfoLabel);
		this.add(changePinButton);
		this.add(signatureLabel);
		this.add(unblockPinButton);
		this.add(headerLabel);
		this.add(cardInfoLabel);
		this.add(cardInfoButton);
		this.add(decryptLabel);
		this.add(setPin2Button);

		this.arrowIcon.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
		this.arrowIcon.setNormalIconPath("gfx/pfeil.gif");

		MenuActionListener listener = new MenuActionListener();

		certManageButton.addActionListener(listener);
		changePinButton.addActionListener(listener);
		transportPinButton.addActionListener(listener);
		unblockPinButton.addActionListener(listener);
		cardInfoButton.addActionListener(listener);
		setPin2Button.addActionListener(listener);
	}

	@Override
	public void onShow()
	{
		// State is recomputed on every show, since the card may have changed while the panel was
		// hidden.
		this.refreshState();
		this.setButtonsEnabled(true);
	}

	/**
	 * Refresh the content of the panel.
	 */
	private final void refreshState()
	{
		// Every output starts at its most restrictive value except cardSupportsNewPin, which
		// starts true; with no card, or after a SecSignerException, these defaults drive the
		// widgets below.
		this.transportMode = false;
		this.pinReplacementNeeded = false;
		boolean unblockable = false;
		boolean unblockEnabled = false;
		int cardMode = 0;
		boolean changePinEnabled = false;
		boolean showCardInfo = false;
		boolean showSetPin2 = false;
		boolean cardSupportsNewPin = true;
		try
		{
			// The cast requires the process manager to be a SmartCardDialogBase; a
			// ClassCastException is not caught here.
			SmartCardDialogBase controller = (SmartCardDialogBase)this.getProcessMgr();

			// Get the card.
			AbstractCard card = controller.getSmartCardManager().getCard();

			// cardMode is 1 for a non-interface card and 0 for an interface card, and it picks the
			// header and PIN texts below.
			cardMode = !controller.isInterfaceCard() ? 1 : 0;

			// Check whether the PINs of the card are blocked.
			if(null != card)
			{
				boolean blocked = false;
				boolean allBlocked = false;

				// Each lock query has its own try block, so a failing check only logs and leaves
				// blocked and allBlocked at their earlier values.
				try
				{
					blocked = card.isLocked();
					allBlocked = blocked;
				}
				catch(Exception e)
				{
					Logger.logError(
						"Could not check whether the sig PIN is blocked: "
						+ e.getMessage());
					Logger.logException(e);
				}

				try
				{				
					blocked |= card.isLocked();
					// All PINs are blocked only if the auth PIN is blocked too.
					allBlocked &= card.isLocked();					
				}
				catch(Exception e)
				{
					Logger.logError(
						"Could not check whether the auth PIN is blocked: "
						+ e.getMessage());
					Logger.logException(e);
				}

				// If the card cannot report whether its transport PINs were replaced, the
				// replacement is assumed to be needed.
				if(card instanceof TransportPinCard)
				{
					// Check whether the transport PINs have been replaced.
					boolean unknown = false;
					if(card instanceof LockableCardChannel)
					{
						LockableCardChannel lockableCard = (LockableCardChannel)card;
						try
						{
							// A new PIN counts as supported only when the signature PIN is not
							// locked and the channel is not busy.
							cardSupportsNewPin = !lockableCard.isSignaturePinLocked() && !lockableCard.isBusy();
						}
						catch(Exception e)
						{
							Logger.logError(
								"Could not determine whether the transport PINs have been replaced with a user chosen PIN already: "
								+ e.getMessage());
							Logger.logException(e);
							unknown = true;
						}
					}
					else
					{
						unknown = true;
					}

					this.transportMode = true;
					// Example: with unknown false and cardSupportsNewPin true the result is false,
					// so the transport-PIN button is visible but disabled.
					this.pinReplacementNeeded = unknown || !cardSupportsNewPin;
				}

				// If the card supports a PUK (whether blocked or not), show this.
				if(card.supportsPinReset())
				{
					// Three separate checks can mark the card unblockable, and any one of them is
					// enough; in every case the unblock button is enabled only when some PIN is
					// blocked.
					unblockable = true;
					unblockEnabled = blocked;
				}

				// Check whether the card can be unblocked.
				if(card instanceof SigningStateMachine && card.supportsPinReset())
				{
					unblockable = true;
					unblockEnabled = blocked;
				}
				
				if (card instanceof PinCounterCard)
				{
					PinCounterCard unblockableCard = ((PinCounterCard)card);
					if(unblockableCard.isUnblockable())
					{
						unblockable = true;
						unblockEnabled = blocked;
					}
				}
				
				// Changing a PIN stays possible unless every PIN check reported blocked.
				changePinEnabled = ! allBlocked;
				showCardInfo = true;
				// The set-PIN-2 row applies only to PinCounterCard instances.
				showSetPin2 = card instanceof PinCounterCard;
			}
		}
		catch(SecSignerException e)
		{
			Logger.logError(e.getMessage());
		}
		this.changePinButton.setEnabled(changePinEnabled);
		this.transportPinButton.setEnabled(this.pinReplacementNeeded);
		this.transportPinButton.setVisible(this.transportMode);
		this.transportLabel.setVisible(this.transportMode);

		// cardMode chooses between two localized texts for both the header and the PIN info label.
		headerLabel.setText(localize(cardMode != 0 ? 92000100 : 92000112));
		pinInfoLabel.setText(localize(cardMode != 0 ? 92000104 : 92000113));
		
		if(cardMode == 0)
		{
			// Only interface cards get the change-PIN button relabeled as a text button.
			this.getProcessMgr().getSignerContext().getHandler().applyTextButton(
				changePinButton, localize(92000114), 161);
		}

		signatureLabel.setVisible(unblockable);
		unblockPinButton.setVisible(unblockable);
		unblockPinButton.setEnabled(unblockEnabled);
		this.changePinButton.requestFocus();

		headerLabel.setVisible(true);
		this.cardInfoLabel.setVisible(showCardInfo);
		this.cardInfoButton.setVisible(showCardInfo);
		this.decryptLabel.setVisible(showSetPin2);
		this.setPin2Button.setVisible(showSetPin2);

		// A new PIN can only be set once the transport PINs have been replaced.
		setPin2Button.setEnabled(cardSupportsNewPin);

		// repaint makes the visibility and text changes appear at once.
		repaint();
	}

	final void openCertManager()
	{
		// Each open method looks up a screen by name and displays a named action on it; all except
		// the certificate manager use the searchcard screen.
		this.getProcessMgr().getOwner().findScreen("managecerts").display("ManageCerts");
	}

	final void openChangePin()
	{
		this.getProcessMgr().getOwner().findScreen("searchcard").display("ChangePin");
	}

	final void openUnblockPin()
	{
		this.getProcessMgr().getOwner().findScreen("searchcard").display("UnblockPin");
	}

	final void openTransportPin()
	{
		this.getProcessMgr().getOwner().findScreen("searchcard").display("TransportPin");
	}
	
	final void openPinCount()
	{
		this.getProcessMgr().getOwner().findScreen("searchcard").display("PinCount");
	}
	
	final void openSetPin2()
	{
		this.getProcessMgr().getOwner().findScreen("searchcard").display("SetPin2");
	}

	@Override
	public void smartCardRemoved()
	{
		// Card removal runs the full refresh, so the menu reflects whatever card the manager
		// reports afterwards.
		this.refreshState();
	}

	/**
	 * An action listener for the main menu buttons.
	 */
	class MenuActionListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Sources are compared by identity, and each button maps to exactly one open method;
			// cardInfoButton leads to the PinCount action.
			Object source = e.getSource();

			if(source == certManageButton)
			{
				openCertManager();
			}
			else if(source == changePinButton)
			{
				openChangePin();
			}
			else if(source == unblockPinButton)
			{
				openUnblockPin();
			}
			else if(source == transportPinButton)
			{
				openTransportPin();
			}
			else if (source == cardInfoButton)
			{
				openPinCount();
			}
			else if (source == setPin2Button)
			{
				openSetPin2();
			}
		}
	}
}
