/*
 * Shows up to three rows, each an arrow, a description and a button, for PIN slots 0, 1 and 2.
 * onOpen builds the fixed layout once and wires the listeners. onShow and smartCardRemoved call
 * refresh, which reads card state through the process manager (cast to SmartCardDialogBase) and
 * decides which rows, buttons, the pinpad checkbox and the hint are visible. A click goes through
 * ButtonListener to one handler per row, which may show an instruction dialog and then calls
 * applyOperation with that row's slot number. The mode set in the constructor steers every step: 1
 * unblock, 2 transport PIN, anything else change.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

/**
 * Page to set, enter, change or unblock a PIN.
 */

public class PinEntryPage extends AbstractDialogPanel {
	
	/** Operation mode. */
	private int mode;

	/** <code>true</code>: use PUK. */
	private boolean usePuk;
	
	/** Name of the PUK, "PUK" per default. */
	private String pinName = "PUK";

	/** Title. */
	private WrappedLabel titleLabel = new WrappedLabel();

	/** First arrow. */
	private ImageLabel firstArrow = new ImageLabel();

	/** Second arrow. */
	private ImageLabel secondArrow = new ImageLabel();

	/** Third arrow. */
	private ImageLabel thirdArrow = new ImageLabel();

	/** First description. */
	private WrappedLabel firstDescription = new WrappedLabel();

	/** Third description. */
	private WrappedLabel thirdDescription = new WrappedLabel();

	/** Second description. */
	private WrappedLabel secondDescription = new WrappedLabel();

	/** Hint label. */
	private WrappedLabel hintLabel = new WrappedLabel();

	/** First button. */
	private IconButton firstButton = new IconButton();

	/** Second button. */
	private IconButton secondButton = new IconButton();

	/** Third button. */
	private IconButton thirdButton = new IconButton();

	/** Pinpad checkbox. */
	private JCheckBox confirmBox = new JCheckBox();

	/**
	 * Constructor.
	 *
	 * @param mode 1: unblock, 2: transport PIN, otherwise change PIN.
	 */
	public PinEntryPage(int mode) {
		// mode is assigned only here, so every method works out its branch from the same fixed
		// value.
		this.mode = mode;
	}

	/**
	 * Initialize.
	 */
	@Override
	public void onOpen() {
		super.onOpen();
		// The layout is built here after super.onOpen, not in the constructor, because it also
		// reads card-dependent state (usePuk, pinName) through getProcessMgr().
		buildLayout();
	}

 	/**
	 * Build the layout of this panel.
	 */
	private final void buildLayout() {
		SmartCardDialogBase context;
    	ComponentFactory factory;
    	String bGif;
    	String bonGif;
    	ButtonListener listener;
    	// switchOn is true only in unblock mode (1); it picks the unblock button images and
    	// caption.
    	boolean switchOn = (mode == 1);
    	
    	// With a null layout, every child is placed by its own setBounds inside the 514x460 panel.
    	setLayout(null);
    	setBackground(Color.white);
		setSize(514, 460);

		titleLabel.setLayout(null);
		add(titleLabel);
    	titleLabel.setBounds(16, 75, 484, 48);

    	// The three rows are spaced 60 pixels apart: arrows at y 143/203/263, descriptions at
    	// 140/200/260 and buttons at 145/205/265.
    	add(firstArrow);
		firstArrow.setBounds(0, 143, 12, 13);

		add(secondArrow);
		secondArrow.setBounds(0, 203, 12, 13);

		add(thirdArrow);
		thirdArrow.setBounds(0, 263, 12, 13);

		firstDescription.setLayout(null);
		add(firstDescription);
		firstDescription.setBounds(16, 140, 375, 48);

		// This is only the initial text; refresh replaces it with a version prefixed by the third
		// slot's name.
		thirdDescription.setText(localize(92001302));
		thirdDescription.setLayout(null);
		add(thirdDescription);
		thirdDescription.setBounds(16, 260, 375, 48);

		add(secondDescription);
		secondDescription.setBounds(16, 200, 375, 48);

		hintLabel.setText(localize(92000204));
		hintLabel.setLayout(null);
		hintLabel.setBounds(16, 320, 484, 80);
		// The hint starts hidden; refresh and CheckBoxListener switch it on and off later.
		hintLabel.setVisible(false);
		add(hintLabel);

    	confirmBox.setBackground(Color.white);
    	confirmBox.setText(localize(92001207));
    	confirmBox.setBounds(340, 400, 160, 16);
    	add(confirmBox);

   		firstButton.setBounds(399, 145, 101, 16);
    	add(firstButton);

   		secondButton.setBounds(399, 205, 101, 16);
    	add(secondButton);

   		thirdButton.setBounds(399, 265, 101, 16);
    	add(thirdButton);
    	
    	context = (SmartCardDialogBase) getProcessMgr();
    	// usePuk is the inverse of isInterfaceCard. It selects texts in refresh, the button
    	// captions below and the action text in applyOperation.
    	usePuk = ! context.isInterfaceCard();
    	// If the card lookup or getPukName throws, the exception is discarded and pinName keeps
    	// its default "PUK".
    	try {
			pinName = context.getSmartCardManager().getCard()
				.getPukName();
		}
		catch (Exception ex) {}

		// Unblock mode uses one image pair, and transport and change modes share the other.
		bGif = switchOn ? 
			"gfx/b_pin_entsperren_off_101.gif"
			: "gfx/b_pin_aendern_kurz_off.gif";
		bonGif = switchOn ? 
			"gfx/b_pin_entsperren_on_101.gif"
			: "gfx/b_pin_aendern_kurz_on.gif";

		factory = getProcessMgr().getSignerContext().getHandler();
    	// All three buttons get the same images and caption at width 101, matching their bounds;
    	// rows differ only in which slot their handler passes on.
    	factory.applyButtonImagesSized(
			bGif, 
			bonGif,
			firstButton, 
			localize(switchOn ? 92000111 : (usePuk ? 92000110 : 92000114)),
			101
		);
		factory.applyButtonImagesSized(
			bGif, 
			bonGif,
			secondButton, 
			localize(switchOn ? 92000111 : (usePuk ? 92000110 : 92000114)),
			101
		);
		factory.applyButtonImagesSized(
			bGif, 
			bonGif,
			thirdButton, 
			localize(switchOn ? 92000111 : (usePuk ? 92000110 : 92000114)),
			101
		);
		
		firstArrow.setIconResolver(getProcessMgr().getSignerContext().getResources());
		firstArrow.setNormalIconPath("gfx/pfeil.gif");
		secondArrow.setIconResolver(getProcessMgr().getSignerContext().getResources());
		secondArrow.setNormalIconPath("gfx/pfeil.gif");
		thirdArrow.setIconResolver(getProcessMgr().getSignerContext().getResources());
		thirdArrow.setNormalIconPath("gfx/pfeil.gif");

		// A single listener serves all three buttons and tells them apart by event source.
		listener = new ButtonListener();
    	firstButton.addActionListener(listener);
    	secondButton.addActionListener(listener);
    	thirdButton.addActionListener(listener);

    	confirmBox.addItemListener(
    		new CheckBoxListener()
    	);
	}

	@Override
	public void onShow() {
		// refresh runs before the buttons are enabled, so visibility already matches the current
		// card when the user can click.
		refresh();

		setButtonsEnabled(true);

		firstButton.requestFocus();
	}
	
	/**
	 * Checks whether a transport PIN is to be handled on an EsignCard.
	 *
	 * @return <code>true</code> in transport PIN mode with an EsignCard
	 */
	private final boolean hasTransPin() {
		SmartCardDialogBase ctxt;
		boolean result = false;
		// Non-transport modes return at once without touching the card.
		if (mode != 2) return false;
		ctxt = (SmartCardDialogBase) getProcessMgr();
		try {
			result = ctxt.getSmartCardManager().getCard()
				instanceof EsignCard;
		}
		catch (Exception ex) {
			// Any failure to get the card is logged, and the method then returns false.
			Logger.logException(ex);
		}
		return result;
	}

	public void refresh()
	{
		// firstAvailable starts true, so if the card lookups below throw early, the first button
		// stays visible.
		boolean firstAvailable = true;
		boolean secondIsAvailable;
		boolean isBlocked = false;
		boolean pinpadCapable = false;
		boolean switchOn = (mode == 1);
		// changePin holds mode 2, the transport PIN mode per the constructor doc; every other mode
		// takes the else branch below.
		boolean changePin = (mode == 2);
		String firstPinName;
		String secondPinName;
		String thirdPinName;
		String title;


		SmartCardDialogBase ctxt = (SmartCardDialogBase) getProcessMgr();

		// The three slot names come from the process manager's string values 0..2; thirdPinName
		// may be null, which is checked further down.
		firstPinName = ctxt.getStringValue(0);
		secondPinName = ctxt.getStringValue(1);
		thirdPinName = ctxt.getStringValue(2);

		firstDescription.setText(localizeWithArgs(92001300, new String[] {
			localize(usePuk ? 92001308 : 92001309),
			localize(usePuk ? 92001306 : 92001307),
			localize(usePuk ? 92001308 : 92001309),
			localize(usePuk ? 92001304 : 92001305)
		}));

		if (changePin) {
			secondIsAvailable = ctxt.hasFeature(1);
			try {
				AbstractCard card = ctxt.getSmartCardManager().getCard();
				if (card instanceof EsignCard) {
					// In this branch the first row is shown when isSignaturePinLocked() is true,
					// the opposite polarity to the else branch below.
					firstAvailable = ((EsignCard) card).isSignaturePinLocked();
					if (!firstAvailable) { 
						firstDescription.setText(localize(92000206));
					}
					// isBlocked is true when isBusy() is false. For EsignCard this also hides the
					// second button; for LockableCardChannel, secondIsAvailable keeps the
					// hasFeature(1) result.
					isBlocked = !((EsignCard) card).isBusy();
					secondIsAvailable = !isBlocked;
				}
				else if (card instanceof LockableCardChannel) {
					firstAvailable = ((LockableCardChannel)card).isSignaturePinLocked();
					if (!firstAvailable) {
						firstDescription.setText(localize(92000206));
					}
					isBlocked = !((LockableCardChannel)card).isBusy();
				}
				// pinpadCapable is only set in this branch and feeds the checkbox enable state; it
				// stays false if the card lookup threw.
				pinpadCapable = ctxt.isEnabledFor(0);
			}
			catch (Exception cex) {
				Logger.logException(cex);
			}
		}
		else {
			// Unblock shows the second row only if the PIN is blocked; change shows it only if the
			// PIN can be changed.
			secondIsAvailable = 
				switchOn ? ctxt.isPinBlocked() : ctxt.canChangePin();
			try {
				AbstractCard card = ctxt.getSmartCardManager().getCard();
				if (card instanceof LockableCardChannel) {
					firstAvailable = !((LockableCardChannel)card).isSignaturePinLocked();
					if (!firstAvailable) {
						firstDescription.setText(localize(92000208));
					}
				}
				pinpadCapable = ctxt.isEnabledFor(0);
			}
			catch (Exception cex) {
				Logger.logException(cex);
			}

			// Both flags also require the card's locked state to equal switchOn. Example: mode 1
			// with isLocked() false hides both buttons, and mode 3 with a locked card does too. If
			// the lookup throws, the flag is left as it was.
			try {
				firstAvailable &= (
					switchOn == ctxt.getSmartCardManager().getCard()
						.isLocked()
				);
			}
			catch (Exception cex) {
				;
			}
			try {
				secondIsAvailable &= (
					switchOn == ctxt.getSmartCardManager().getCard()
						.isLocked()
				);
			}	
			catch (Exception cex) {
				;
			}					
		}

		secondDescription.setText(localizeWithArgs(92001301, new String[] {
			localize(usePuk ? 92001306 : 92001307),
			localize(usePuk ? 92001308 : 92001309),
			localize(usePuk ? 92001304 : 92001305)
		}));

		// In unblock mode with usePuk, the title is key 92000201 with pinName plus key 92000203
		// with pinName. Without usePuk, only a single trailing space is appended.
		title = switchOn ? localizeWith(
				92000201, pinName
			)
			: localize(usePuk ? 92000200 : 92000221);

		title += " " + (usePuk 
			? (switchOn ? 
				localizeWith(92000203, pinName)
				: localize(92000202)
			)
			: ""
		);

		titleLabel.setText(title);

		firstButton.setVisible(firstAvailable);
		secondButton.setVisible(secondIsAvailable);

		// The checks run in order: secure card, then isBlocked, then the normal case. Only the
		// isBlocked branch disables the second button, and the first two branches show its arrow
		// and text even when the button is hidden.
		if (ctxt.isSecureCard()) {
			secondDescription.setText(
				secondPinName + ": " + localizeWith(92000209, firstPinName)
			);
			secondArrow.setVisible(true);
			secondDescription.setVisible(true);
		}
		else if (isBlocked)  {
			secondDescription.setText(localize(92000210));
			secondArrow.setVisible(true);
			secondDescription.setVisible(true);
			secondButton.setEnabled(false);
		}
		else {
			// The message key depends on whether a third slot name exists.
			secondDescription.setText(
				secondPinName + ": " + localizeWith(
					thirdPinName == null ? 92001303
						: 92001301,
					localize(usePuk ? 92001304 : 92001305)
				)
			);
			secondArrow.setVisible(secondIsAvailable);
			secondDescription.setVisible(secondIsAvailable);
		}

		thirdDescription.setText(
			thirdPinName + ": " + localizeWithArgs(92001302, new String[] {
				localize(usePuk ? 92001306 : 92001307),
				localize(usePuk ? 92001308 : 92001309)
			})
		);

		// The third row never appears in transport mode. Unblock needs isSecureCardLocked, other
		// modes need isSecureCardReady, and its button follows the row visibility.
		boolean showThird = !changePin && (
			switchOn ? ctxt.isSecureCardLocked() 
				: ctxt.isSecureCardReady()
		);
		thirdArrow.setVisible(showThird);
		thirdDescription.setVisible(showThird);		
		thirdButton.setVisible(showThird);

		// Transport mode reuses pinpadCapable from above, while other modes query isEnabledFor(0)
		// directly.
		confirmBox.setEnabled(changePin ? pinpadCapable
			: ctxt.isEnabledFor(0));
		
		// If the box was checked, clearing it fires CheckBoxListener, which hides the hint and
		// sets the process manager's pinpad flag to false before the test below.
		confirmBox.setSelected(false);
		confirmBox.setVisible(!switchOn);

		// Display the PIN entry hint
		if (ctxt.isUsePinpad() && ctxt.isEnabledFor(0)) {
			hintLabel.setVisible(true);
		}
		else {
			hintLabel.setVisible(false);
		}
	}

	final void onFirstButton() {
		int cPin = 0;
		SmartCardDialogBase sc = (SmartCardDialogBase) getProcessMgr();
		// The instruction dialog is skipped for a transport PIN on an EsignCard, for interface
		// cards, and in unblock mode when the slot lacks the feature; applyOperation runs in every
		// case.
		if (!hasTransPin() && !sc.isInterfaceCard() && 
			(mode != 1 || sc.hasFeature(cPin))
		)
		{
			// This local shadows the field, so the message uses this.pinName to reach the PUK
			// name.
			String pinName = sc.getStringValue(0);
			new MessageDialog(
				(Frame) getWindow(),
				localizeWith(92000211, pinName)  + ":<br>1. " + (
					mode == 1
						? localizeWith(92000224, this.pinName)
						: mode == 2
							? localizeWith(92000224, localize(92000419))
							: localize(92000215)
				)
				+ "<br>" 
				+ "2. " + localize(92000216)
				+ "<br>"
				+ "3. " + localize(92000217)
				+ " "
			).setVisible(true);
		}
		applyOperation(cPin);
	}

	final void onSecondButton() {
		int cPin = 1;
		SmartCardDialogBase sc = (SmartCardDialogBase) getProcessMgr();
		// Same flow as onFirstButton, for slot 1.
		if (!hasTransPin() && !sc.isInterfaceCard() && 
			(mode != 1 || sc.hasFeature(cPin))
		)
		{
			String pinName = sc.getStringValue(1);
			new MessageDialog(
				(Frame) getWindow(),
				localizeWith(92000211, pinName) + ":<br>1. " + (
					mode == 1
						? localizeWith(92000224, this.pinName)
						: mode == 2
							? localizeWith(92000224, localize(92000419))
							: localize(92000215)
				)
				+ "<br>" 
				+ "2. " + localize(92000216)
				+ "<br>"
				+ "3. " + localize(92000217)
				+ " "
			).setVisible(true);
		}
		applyOperation(cPin);
	}

	final void onThirdButton() {
		int cPin = 2;
		SmartCardDialogBase sc = (SmartCardDialogBase) getProcessMgr();
		// Same flow as onFirstButton, for slot 2.
		if (!hasTransPin() && !sc.isInterfaceCard() && 
			(mode != 1 || sc.hasFeature(cPin))
		)
		{
			String pinName = sc.getStringValue(2);
		new MessageDialog(
				(Frame) getWindow(),
				localizeWith(92000211, pinName) + ":<br>1. " + (
					mode == 1
						? localizeWith(92000224, this.pinName)
						: mode == 2
							? localizeWith(92000224, localize(92000419))
							: localize(92000215)
				)
				+ "<br>" 
				+ "2. " + localize(92000216)
				+ "<br>"
				+ "3. " + localize(92000217)
				+ " "
			).setVisible(true);
		}
		applyOperation(cPin);
	}

	class ButtonListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Events from any source other than the three buttons are ignored.
			Object source = e.getSource();

			if (source == firstButton) {
				onFirstButton();
			}
			else if (source == secondButton) {
				onSecondButton();
			}
			else if (source == thirdButton) {
				onThirdButton();
			}
		}
	}

	/**
	 * Listener for the pinpad checkbox.
	 */
	class CheckBoxListener implements ItemListener {
		@Override
		public void itemStateChanged(ItemEvent e) {
			// The state is read from the box rather than the event, and the same value drives both
			// the hint and the process manager's pinpad flag.
			boolean isSelected = confirmBox.isSelected();
			hintLabel.setVisible(isSelected);

			((SmartCardDialogBase) getProcessMgr()).setUsePinpad(
				isSelected
			);
		}
	}
	
	/**
     * Do the requested PIN operation.
     *
     * @param pinNr the PIN to use
     */
    public void applyOperation(int pinNr) {
        boolean success = false;
        boolean unblock = (mode == 1);
		// action is used only in the error log lines below.
		String action = localize(usePuk ? 92000222 : 92000223);
		SmartCardDialogBase sc;

		sc = (SmartCardDialogBase) getProcessMgr();

		// The slot and pinpad choice are stored on the process manager before any branch,
		// including the early return for transport mode.
		sc.setMode(pinNr);
		sc.setUsePinpad(confirmBox.isSelected());

		if (mode == 2) {
			// Transport mode hands off to the TransPinEntry process and never calls setPinEnabled
			// here.
			selectProcess("TransPinEntry");
			return;
		}
        try {
            // When isEnabledFor(pinNr) is true, the operation runs directly. Otherwise the page
            // switches to PukEntry (unblock) or PinEntry, and success stays false.
            if (sc.isEnabledFor(pinNr)) {
                success = sc.setPinEnabled(
                	pinNr,
                	unblock
                );
            } else {
                selectProcess(
                	unblock ? "PukEntry" : "PinEntry"
                );
            }
        }
        catch (SecSignerException ex) {
        	Logger.logException(ex);
        	new MessageDialog(
        		(Frame) getWindow(), 
        		localize(92000218) + ": " + ex.getMessage()
        	).setVisible(true);
			Logger.logError(
                localizeWith(
                	92000219, action
                ) + ": " + ex
            );
        }
        catch (CardStatusException ex) {
        	Logger.logException(ex);
        	// Status word 0x6401 gets its own message without exception text and without an error
        	// log; any other status shows the message and is logged.
        	if (ex.getStatusWord() == 0x6401) {
				new MessageDialog(
					(Frame) getWindow(), 
		            localize(92000220) + "."
				).setVisible(true);
	        }
	        else {
				new MessageDialog(
					(Frame) getWindow(), 
		            localize(92000218) + ": " + ex.getMessage()
				).setVisible(true);
				Logger.logError(
	                localizeWith(
	                	92000219, action
	                ) + ": " + ex
	            );
			}
        }
        catch (Exception ex) {
        	// Other exceptions are only logged; no dialog is shown.
        	Logger.logException(ex);
			Logger.logError(
                localizeWith(
                	92000219, action
                ) + ": " + ex
			);
        }
        // nextAction is selected only after setPinEnabled has returned true.
        if (success) {
            selectProcess(nextAction);
        }
    }

	@Override
	public void smartCardRemoved() {
		// Card removal re-evaluates the rows instead of leaving the page.
		refresh();
	}
}
