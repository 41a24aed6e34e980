/*
 * Shows the card's serial number, info and type, plus retry counters for the signature and
 * authentication PIN and PUK. onOpen builds a fixed layout in which every counter row starts
 * hidden. onShow fetches the card, fills in the texts, and shows a row only when the card
 * implements the matching interface: SignaturePinRetryCounter, CardStatusReader, CardCounter or
 * AuthPukRetryCounter. When a counter read fails, the row shows a blocked text if the card reports
 * blocked, and otherwise keeps the bracketed default and logs the error. Removing the card leaves
 * the page through nextAction.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;

/** 
 * Show PIN status.
 */
public class PinStatusPage extends AbstractDialogPanel {
	/** PIN label (left hand-side). */
	private JLabel pinLabel = new JLabel();

	/** Signature PIN label (left hand-side). */
	private JLabel sigPinLabel = new JLabel();

	/** Signature PIN count (right hand-side). */
	private JLabel sigPinCount = new JLabel();

	/** Signature PUK label (left hand-side). */
	private JLabel sigPukLabel = new JLabel();

	/** Signature PUK count (right hand-side). */
	private JLabel sigPukCount = new JLabel();

	/** Authentication PIN label (left hand-side). */
	private JLabel authPinLabel = new JLabel();

	/** Authentication PIN count (right hand-side). */
	private JLabel authPinCount = new JLabel();

	/** Authentication PUK label (left hand-side). */
	private JLabel authPukLabel = new JLabel();

	/** Authentication PUK count (right hand-side). */
	private JLabel authPukCount = new JLabel();

	/** Card info. */
	private JLabel cardInfo = new JLabel();

	/** Card serial number. */
	private JLabel cardSerial = new JLabel();
	
	/** Card type. */
	private JLabel cardType = new JLabel();

	/** Arrow picture. */
	private ImageLabel arrow = new ImageLabel();

	@Override
	public void onOpen() {
		super.onOpen();
		buildLayout();
	}

	/**
	 * Build the layout.
	 */
	private final void buildLayout() {
		// The null layout gives two columns: labels at x 15 with width 290, and counts at x 305.
		setLayout(
			null
		);
		setBackground(Color.white);
		setSize(514, 460);

		// The arrow sits beside the heading row at y 75.
		arrow.setIconResolver(getProcessMgr().getSignerContext().getResources());
		arrow.setNormalIconPath("gfx/pfeil.gif");
		arrow.setBounds(0,78,13,11);
		add(arrow);

		Font font = new Font("Dialog", Font.BOLD, 12);
		pinLabel.setText(localize(92001600) + " :"
		);
		pinLabel.setLayout(null);
		pinLabel.setFont(font);		
		pinLabel.setBounds(15, 75, 300, 24);
		pinLabel.setVerticalAlignment(JLabel.TOP);
		add(pinLabel);
		
		// The serial number stays empty until onShow has read the card.
		cardSerial.setText("");
		cardSerial.setLayout(null);
		cardSerial.setFont(font);
		cardSerial.setBounds(15, 105, 300, 24);
		add(cardSerial);

		cardInfo.setText(
				localize(92001601)
		);
		cardInfo.setLayout(null);
		cardInfo.setFont(font);
		cardInfo.setBounds(15, 135, 300, 24);
		add(cardInfo);

		// The "?" is a placeholder that onShow replaces with the actual type.
		cardType.setText(
				localize(92001602) + " ?"
		);
		cardType.setLayout(null);
		cardType.setFont(font);
		cardType.setBounds(15, 165, 300, 24);
		add(cardType);
		
		
		// Only the signature PIN label is fixed here; the other labels need the card's PUK name
		// and are set in onShow.
		sigPinLabel.setText(
			localize(92001603) + " "
				+ localizeWith(92001610, localize(92001604)) 
					+ ":"
		);
		sigPinLabel.setLayout(null);
		sigPinLabel.setFont(font);
		sigPinLabel.setBounds(15, 195, 290, 24);
		// Every counter row starts hidden and stays hidden if onShow cannot get the card.
		sigPinLabel.setVisible(false);
		add(sigPinLabel);

		// The "..." placeholder is replaced whenever onShow shows this row.
		sigPinCount.setText("...");
		sigPinCount.setLayout(null);
		sigPinCount.setFont(font);
		sigPinCount.setBounds(305, 195, 260, 24);
		sigPinCount.setVisible(false);
		add(sigPinCount);

		sigPukLabel.setFont(font);
		sigPukLabel.setBounds(15, 225, 290,20);
		sigPukLabel.setLayout(null);
		sigPukLabel.setVisible(false);
		add(sigPukLabel);

		sigPukCount.setText("...");
		sigPukCount.setFont(font);
		sigPukCount.setBounds(305, 225, 260, 20);
		sigPukCount.setLayout(null);
		sigPukCount.setVisible(false);
		add(sigPukCount);

		authPinLabel.setLayout(null);
		authPinLabel.setFont(font);
		authPinLabel.setBounds(15, 255, 290, 24);
		authPinLabel.setVisible(false);
		add(authPinLabel);

		authPinCount.setText("...");
		authPinCount.setLayout(null);
		authPinCount.setFont(font);
		authPinCount.setBounds(305, 255, 260, 24);
		authPinCount.setVisible(false);
		add(authPinCount);

		authPukLabel.setFont(font);
		authPukLabel.setBounds(15, 285, 290, 20);
		authPukLabel.setLayout(null);
		authPukLabel.setVisible(false);
		add(authPukLabel);

		authPukCount.setText("...");
		authPukCount.setFont(font);
		authPukCount.setBounds(305, 285, 260, 20);
		authPukCount.setLayout(null);
		authPukCount.setVisible(false);
		add(authPukCount);
	}

	@Override
	public void onShow() {
		AbstractCard card;
		String sigPukName;
		String sigPinText;
		String sigPukText;
		String authPinText;
		String authPukText;

		// The card is fetched on every show. On failure it is logged and the method returns,
		// leaving the previous texts and visibility unchanged.
		try {
			card = getProcessMgr().getSecPkiClient().getCard();
		}
		catch (Exception ex) {
			Logger.logException(ex);
			Logger.logInfo(
				"Cannot get sc: " + ex
			);
			return;
		}
	    // sigPukName names the PUK for both the signature and the authentication rows.
	    sigPukName = card.getPukName();

		sigPukLabel.setText(localize(92001603) + " "
			+ localizeWith(92001610, sigPukName)
			+ ":"
		);
		authPinLabel.setText(localize(92001603) + " "
				+ localizeWith(92001611, localize(92001604))
				+ ":"
		);
		authPukLabel.setText(localize(92001603) + " "
			+ localizeWith(92001611, sigPukName)
			+ ":"
		);
		
		// These bracketed defaults remain when a counter read fails and the card is not reported
		// blocked.
		sigPinText = "[" + localize(92001607) + "]";
		sigPukText = "[" + localize(92001607) + "]";
		authPinText = "[" + localize(92001607) + "]";
		authPukText = "[" + localize(92001607) + "]";
	
		cardSerial.setText(
				card.getSerialNumber()
		);
		cardInfo.setText(
				localize(92001601) + ": "
						+ card.getCardInfo()
		);
		cardType.setText(
			localize(92001602) + ": "
				+ localize((card instanceof SecureReader
						? 91000011 : 91000012 
				))
		);		

		if (card instanceof SignaturePinRetryCounter) {
			try {
				// A locked signature PIN on a LockableCardChannel shows a status text. Otherwise
				// readCount and getCachedCount fill the template, e.g. 2 left of 3 gives args "2"
				// and "3".
				if (card instanceof LockableCardChannel
						&& ((LockableCardChannel)card).isSignaturePinLocked()) {
					sigPinText =(localize(92001604)
							+ " " + localize(92001609)
					);
				}
				else {
					SignaturePinRetryCounter sc = (SignaturePinRetryCounter) card;
					int triesLeft = sc.readCount();
					int triesCount = sc.getCachedCount();
					
					sigPinText = localizeWithArgs(
						92001608, new String[] {
							""+triesLeft, ""+triesCount
						}
					);
				}
			}
			catch (Exception ex) 
			{
				// After a read failure, card.isLocked() decides between the blocked text and the
				// default; if isLocked itself throws, the PIN is treated as not blocked.
				boolean isBlocked = false;
				try {
					isBlocked = card.isLocked();
				}
				catch (Exception ex2) {
					Logger.logError("Could not check whether the sig PIN is blocked: " + ex.getMessage());
					Logger.logException(ex2);
				}

				if (isBlocked) {
					sigPinText = localizeWith(
						13000100, localize(92001604)
					);
				}
				else {
					Logger.logException(ex);
					Logger.logInfo(
						"Cannot read signature PIN error count: " + ex
					);
				}
			}
			sigPinLabel.setVisible(true);
			sigPinCount.setVisible(true);
			sigPinCount.setText(sigPinText);
		}		
		if (card instanceof CardStatusReader) {				
			try {
				CardStatusReader sc = (CardStatusReader) 
					card;
					
				// A ready card shows readStatus against getPukMaxRetries. A card that is not ready
				// shows the PUK name with a text chosen by supportsPinReset.
				if (sc.isReady()) {
					int triesLeft = sc.readStatus();
					int triesMax = sc.getPukMaxRetries();
					sigPukText = localizeWithArgs(
						92001608, new String[] {
							""+triesLeft, ""+triesMax
						}
					);
				}
				else {
					sigPukText =
						sigPukName
						+ " "
						+ (localize(card.supportsPinReset() 
							? 92001612 : 92001609
						));
				}
			}
			catch (Exception ex) 
			{
				boolean isBlocked = false;

				try {
					// The fallback asks isReady again; if that throws too, isBlocked stays false
					// and the default text remains.
					isBlocked = !((CardStatusReader)card).isReady();
				}
				catch (Exception ex2) 
				{}

				if (isBlocked) {
					sigPukText = localizeWith(
						13000100, sigPukName
						
					);
				}
				else {
					Logger.logException(ex);
					Logger.logInfo(
						"Cannot read signature PUK error count: " + ex
					);
				}
			}
			sigPukLabel.setVisible(true);
			sigPukCount.setVisible(true);
			sigPukCount.setText(sigPukText);					
		}
				
		if (card instanceof CardCounter) 
		{
			boolean authPinSet = false;
	
			try {
				// authPinSet is true only for a LockableCardChannel whose isBusy() returns true;
				// an error counts as not set.
				authPinSet = card instanceof LockableCardChannel
					&& ((LockableCardChannel)card).isBusy();
			}
			catch (Exception ex)
			{
				Logger.logError("Could not determine whether an auth PIN has been set already: " + ex.getMessage());
				Logger.logException(ex);
			}

			try {
				CardCounter sc = (CardCounter) card;
				// Both counters are read before the authPinSet test, so a throw here sends even
				// cards with authPinSet to the fallback.
				int triesLeft = sc.getRemaining();
				int triesCount = sc.getCapacity();

				if (authPinSet) {
					authPinText = localize(92001604)
						+ " "
						+ localize(92001609);
				}
				else {
					authPinText = localizeWithArgs(
						92001608, new String[] {
							""+triesLeft, ""+triesCount
						}
					);
				}
			}
			catch (Exception ex) {
				boolean isBlocked = false;
				try {
					isBlocked = card.isLocked();
				}
				catch (Exception ex2) {
					Logger.logError("Could not check whether the auth PIN is blocked: " + ex.getMessage());
					Logger.logException(ex2);
				}
				if (isBlocked) {
					authPinText = localizeWith(
						13000100, 
						localize(92001604)
					);
				}
				else {
					Logger.logError("Cannot read auth PIN error count: " + ex);
					Logger.logException(ex);
				}
			}
			authPinCount.setText(authPinText);
			authPinLabel.setVisible(true);
			authPinCount.setVisible(true);
		}

		if (card instanceof AuthPukRetryCounter) {			
			try {
				AuthPukRetryCounter sc = (AuthPukRetryCounter) card;
				// hasMore decides between showing readByte against getSize and showing the PUK
				// name with a reset-dependent status.
				if (sc.hasMore()) {
					int triesLeft = sc.readByte();
					int triesMax = sc.getSize();
					authPukText = localizeWithArgs(92001608,
						new String[] {
							""+triesLeft, ""+triesMax
						}
					) ;
				}
				else {
					authPukText = sigPukName + " "
						+ (localize(
							card.supportsPinReset() ? 92001612
							: 92001609)
					);
				}
			}
			catch (Exception ex) {
				boolean isBlocked = false;
				try {
					// If hasMore also throws in the fallback, the PUK is treated as not blocked.
					isBlocked = !((AuthPukRetryCounter)card).hasMore();
				}
				catch (Exception ex2) {}
				if (isBlocked) {
					authPukText = localizeWith(
						13000100, sigPukName
					);
				}
				else {
					Logger.logException(ex);
					Logger.logInfo(
						"Cannot read auth PUK error count: " + ex
					);
				}
			}
			authPukCount.setText(authPukText);
			authPukLabel.setVisible(true);
			authPukCount.setVisible(true);
		}
	}

	/**
	 * Called when the smart card has been removed.
	 */
	@Override
	public void smartCardRemoved() {
		// Unlike PinEntryPage, card removal leaves this page instead of refreshing it.
		selectProcess(nextAction);
	}
}
