package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.LinkedList;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import welroren.cryptolib.SoftKey;

/**
 * Login panel offering login with SecSign ID, smart card or software key.
 */
public class LoginPanel extends DialogPage implements SignUnitChangeListener {
	/** Top panel */
	private JPanel secSignIdPanel = new JPanel();
	private ImageLabel secSignIdIcon = new ImageLabel();
	private JTextField secSignIdField = new JTextField();
	private WrappedLabel errorLabel = new WrappedLabel();
	private IconButton loginButton;
	private IconButton assignButton;
	private IconButton infoButton;
	private JLabel passIconLabel = new JLabel();

	/** Smartcard panel */
	private JPanel smartcardPanel = new JPanel();
	private ImageLabel smartcardIcon = new ImageLabel();
	private WrappedLabel certNameLabel = new WrappedLabel();
	private WrappedLabel readerNameLabel = new WrappedLabel();
	private WrappedLabel cardNameLabel = new WrappedLabel();
	private IconButton pinLoginButton;
	private IconButton certLoginButton;
	private JPasswordField pinField = new JPasswordField();
	/** Smart card sessions available at the connector. */
	private JComboBox<ConnectorSession> cardComboBox = new JComboBox<ConnectorSession>();

	/** Bottom panel */
	private JPanel softKeyPanel = new JPanel();
	private ImageLabel softKeyIcon = new ImageLabel();
	private IconButton softKeyOpenButton;
	private IconButton softKeyResetButton;
	private boolean softKeyMissing = true;
	private IconButton softKeyNextButton;
	private JPasswordField softKeyPasswordField = new JPasswordField();
	private WrappedLabel softKeyNameLabel = new WrappedLabel();

	/** Cancel button */
	private IconButton cancelButton;

	/** Cert is valid. */
	private boolean certValid;

	/** We use pin pad authentication. */
	private boolean pinpadAuth;

	/** Pin hint text. */
	private String pinHint;

	/** We expect that the smart card offers a signature PIN. */
	private boolean pinProtected;

	/** PKCS8 soft key data. */
	private byte[] softKeyData;

	/** PKCS8 soft key X.509 certificate data. */
	private byte[] softKeyCertData;

	/** PKCS8 soft key certificate subject name. */
	private String certSubjectName;

	/** PKCS8 soft key password. */
	private String softKeyPassword;

	/** PKCS8 soft key path name. */
	private String softKeyPath;

	/** PKCS8 soft key password hint. */
	private String softKeyPasswordHint;

	/** File to store the soft key data in. */
	private String softKeyDataFile;

	/** SecSign ID hint text. */
	private String secSignIdHint;

	/** SecSignIDAuth login context. */
	private String loginContext;

	/** SecSignIDAuth login flags. */
	private Integer loginFlags;

	/** SecSign ID. */
	private String secSignId;

	/** Updates the smartcard list in this panel. */
	private CardListUpdater cardListThread;

	/** We are busy logging in. */
	private boolean busy;

	/** The card list updater is refilling the combo box. */
	private boolean refilling;

	/**
	 * Build the panel.
	 */
	@Override
	public void build() {
		/** Always call super.build() */
		super.build();
		SecRouterLogin login = getPageManager().getLogin();
		SecSignOptions options = login.getSettings();
		ResourceJar resourceJar = login.getResources();
		Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

		// The host and port options are stored as login context and flags for the SecSign ID
		// session.
		loginContext = options.getSecSignIdHost();
		loginFlags = options.getSecSignIdPort();

		DefaultComponentFactory factory = (DefaultComponentFactory)login.getHandler();
		DefaultComponentFactory yellowFactory = (DefaultComponentFactory)login.getConfig("yellow-");
		yellowFactory.setButtonFontColor(options.getYellowFontColor());
		yellowFactory.setButtonOverFontColor(options.getYellowOverFontColor());
		DefaultComponentFactory greyFactory = (DefaultComponentFactory)login.getConfig("grey-");
		greyFactory.setButtonFontColor(options.getGreyFontColor());
		greyFactory.setButtonOverFontColor(options.getGreyOverFontColor());
		loginButton = factory.createButtonWithFallback("gfx/bLoginOff.gif", "gfx/bLoginOn.gif", getText(93000000), 71);
		certLoginButton = yellowFactory.createTextButton(getText(93070047), 100);
		pinLoginButton = yellowFactory.createTextButton(getText(93070046), 100);
		cancelButton = factory.createButtonWithFallback("gfx/bAbbrOff.gif", "gfx/bAbbrOn.gif", getText(91000000), 71);
		softKeyOpenButton = yellowFactory.createTextButton(getText(92000805), 100);
		// Open and reset share the same text and spot; only one of them is visible at a time.
		softKeyResetButton = greyFactory.createTextButton(getText(92000805), 100);
		softKeyNextButton = factory.createButtonWithFallback("gfx/bLoginOff.gif", "gfx/bLoginOn.gif", getText(93000000), 71);
		assignButton = greyFactory.createTextButton(getText(93070030), 222);
		infoButton = greyFactory.createTextButton("?", 20);

		final int h = 13;
		int y = 0;
		setLayout(null);
		setSize(550, 457);

		// SecSign ID
		secSignIdPanel.setBounds(0, y = y + h * 2 + 12, 539, 13 * 8 + 2);
		secSignIdPanel.setLayout(null);
		// Panels for SecSign ID and soft keys appear only when the options allow them; the smart
		// card panel is always shown.
		secSignIdPanel.setVisible(options.isSecSignIdAllowed());
		add(secSignIdPanel);

		secSignIdIcon.setIconResolver(resourceJar);
		secSignIdIcon.setNormalIconPath("gfx/symbolSecSignId.png");
		secSignIdIcon.setBounds(8, h + 3, 76 * 2 + 2, 73);
		secSignIdPanel.add(secSignIdIcon);

		secSignIdHint = "SecSign ID";
		secSignIdField.setBounds(264, 19, 260, 20);
		secSignIdField.setText(secSignIdHint);
		secSignIdField.setForeground(Color.GRAY);
		secSignIdField.addFocusListener(new SecSignIdFocusListener());
		secSignIdPanel.add(secSignIdField);

		errorLabel.setVisible(false);
		errorLabel.setFont(boldFont);
		errorLabel.setBounds(266, h * 3 + 6, 129 * 2, 20);
		errorLabel.setText(getText(93130041));
		errorLabel.setForeground(Color.BLUE);
		secSignIdPanel.add(errorLabel);

		loginButton.setCursor(handCursor);
		loginButton.setLocation(19 * 2 + 412, h * 3 + 6);
		secSignIdPanel.add(loginButton);

		assignButton.setCursor(handCursor);
		assignButton.setLocation(267 + 32, h * 5 + 8);
		secSignIdPanel.add(assignButton);

		infoButton.setCursor(handCursor);
		infoButton.setLocation(267, h * 5 + 8);
		secSignIdPanel.add(infoButton);

		// pass icon (blue image for scan, animated image for wait and check mark for ok)
		passIconLabel.setBounds(85 * 2, 1 * 2, 44 * 2, 44 * 2);
		secSignIdPanel.add(passIconLabel);

		// smart card group
		smartcardPanel.setBounds(0, y = y + h * 8 + 8, 539, 137);
		smartcardPanel.setLayout(null);
		add(smartcardPanel);

		smartcardIcon.setIconResolver(resourceJar);
		smartcardIcon.setNormalIconPath("gfx/symbolSmartcard.png");
		smartcardIcon.setBounds(29 + 2, h * 2 + 7, 57 * 2, 71);
		smartcardPanel.add(smartcardIcon);

		readerNameLabel.setFont(titleFont);
		readerNameLabel.setBounds(93 * 2 + 1, 0 * h + 10, 170 * 2, 20);
		smartcardPanel.add(readerNameLabel);

		cardComboBox.setBounds(83 * 2 + 4, 0 * h + 10, 178 * 2 + 1, 20);
		smartcardPanel.add(cardComboBox);

		cardNameLabel.setFont(titleFont);
		cardNameLabel.setBounds(93 * 2 + 1, 2 * h + 6, 170 * 2, 20);
		smartcardPanel.add(cardNameLabel);

		certNameLabel.setFont(titleFont);
		certNameLabel.setBounds(93 * 2 + 1, 4 * h + 2, 170 * 2, 20);
		smartcardPanel.add(certNameLabel);

		pinField.setBounds(93 * 2 + 1, 6 * h + 2, 170 * 2, 20);
		pinField.setVisible(false);
		// Echo char 0 shows the hint text in plain characters until the field gets focus.
		pinField.setEchoChar((char)0);
		pinField.setForeground(Color.GRAY);
		pinField.setFont(titleFont);
		pinField.addFocusListener(new PinFocusListener());
		smartcardPanel.add(pinField);

		pinLoginButton.setCursor(handCursor);
		pinLoginButton.setFont(boldFont);
		pinLoginButton.setLocation(421, 8 * h + 1);
		smartcardPanel.add(pinLoginButton);

		certLoginButton.setCursor(handCursor);
		certLoginButton.setFont(boldFont);
		certLoginButton.setLocation(310, 8 * h + 1);
		smartcardPanel.add(certLoginButton);

		// soft key panel
		softKeyPanel.setBounds(0, y = y + h * 10 + 13, 539, 13 * 8 + 2);
		softKeyPanel.setLayout(null);
		softKeyPanel.setVisible(options.isSoftwareKeyAllowed());
		add(softKeyPanel);

		softKeyIcon.setIconResolver(resourceJar);
		softKeyIcon.setNormalIconPath("gfx/symbolSoftkey.png");
		softKeyIcon.setBounds(30 * 2 + 1, h * 1 + 4, 34 * 2, 72);
		softKeyPanel.add(softKeyIcon);

		softKeyOpenButton.setLocation(344, h * 4 + 10);
		softKeyOpenButton.setVisible(false);
		softKeyPanel.add(softKeyOpenButton);

		softKeyResetButton.setLocation(344, h * 4 + 10);
		softKeyResetButton.setVisible(false);
		softKeyPanel.add(softKeyResetButton);

		softKeyNameLabel.setFont(titleFont);
		softKeyNameLabel.setBounds(121 * 2 + 3, h * 1 - 1, 141 * 2, 20);
		softKeyNameLabel.setVisible(false);
		softKeyPanel.add(softKeyNameLabel);

		softKeyPasswordHint = getText(92001309);
		softKeyPasswordField.setFont(boldFont);
		softKeyPasswordField.setBounds(121 * 2, 2 * h + 9, 141 * 2, 20);
		softKeyPasswordField.setVisible(false);
		softKeyPasswordField.setText(softKeyPasswordHint);
		softKeyPasswordField.setEchoChar((char)0);
		softKeyPasswordField.setForeground(Color.GRAY);
		softKeyPasswordField.addKeyListener(new EnterKeyListener());
		softKeyPasswordField.addFocusListener(new SoftKeyPasswordFocusListener());
		softKeyPanel.add(softKeyPasswordField);

		softKeyNextButton.setLocation(450, h * 4 + 10);
		softKeyNextButton.setVisible(false);
		softKeyPanel.add(softKeyNextButton);

		// cancel button
		cancelButton.setLocation(0, h * 31);
		cancelButton.setFont(boldFont);
		cancelButton.setCursor(handCursor);
		cancelButton.setMnemonic('A');
		pinLoginButton.setMnemonic('L');
		certLoginButton.setMnemonic('K');
		add(cancelButton);

		// Set ToolTexts
		certLoginButton.setToolTipText(login.getMessage(91000075));
		pinLoginButton.setToolTipText(login.getMessage(91000074));
		loginButton.setToolTipText(login.getMessage(93070011));
		assignButton.setToolTipText(login.getMessage(93070013));
		softKeyNextButton.setToolTipText(login.getMessage(93070010));
		softKeyOpenButton.setToolTipText(login.getMessage(93130039));
		softKeyResetButton.setToolTipText(login.getMessage(93130039));
		cancelButton.setToolTipText(login.getMessage(91000000));

		// Set colors.
		certNameLabel.setForeground(highlightColor);
		readerNameLabel.setForeground(highlightColor);
		cardComboBox.setForeground(highlightColor);
		cardNameLabel.setForeground(highlightColor);

		softKeyNameLabel.setBackground(backgroundColor);
		softKeyNameLabel.setForeground(foregroundColor);

		// Set alignment of buttons.
		certLoginButton.setAlignment(2);
		pinLoginButton.setAlignment(2);
		loginButton.setAlignment(2);
		cancelButton.setAlignment(0);

		// Register button listener
		ButtonListener buttonListener = new ButtonListener();
		certLoginButton.addActionListener(buttonListener);
		pinLoginButton.addActionListener(buttonListener);
		loginButton.addActionListener(buttonListener);
		assignButton.addActionListener(buttonListener);
		infoButton.addActionListener(buttonListener);
		// Enter in the ID or PIN field fires the same listener as the buttons.
		secSignIdField.addActionListener(buttonListener);
		pinField.addActionListener(buttonListener);
		softKeyResetButton.addActionListener(buttonListener);
		softKeyOpenButton.addActionListener(buttonListener);
		softKeyNextButton.addActionListener(buttonListener);
		cancelButton.addActionListener(buttonListener);
		// A change in the combo box invalidates the certificate; refills by the updater are
		// ignored.
		cardComboBox.addActionListener(buttonListener);
	}

	/**
	 * Called when our panel becomes visible.
	 */
	@Override
	public void onEnter() {
		setSize(650, 550);
		getSessionContext().setListener((SignUnitChangeListener)this);
		SecRouterLogin login = getSessionContext().getLogin();
		// Focus goes to the button so the PIN field keeps its hint text.
		pinLoginButton.requestFocus(); // don't focus the pin.

		// Get last used SecSign ID.
		String savedId = login.loadSecSignId();
		// A stored ID replaces the hint and is shown in black like typed text.
		if (null != savedId) {
			secSignIdField.setText(savedId);
			secSignIdField.setForeground(Color.BLACK);
		}

		showSoftKeyButtons();

		// Show the card list and start its update thread only if requested by the login.
		boolean loggedIn = login.isLoggedIn();
		cardComboBox.setVisible(loggedIn);
		certLoginButton.setVisible(loggedIn);
		readerNameLabel.setVisible(!loggedIn);
		// The connector card list and its update thread exist only when the login reports being
		// logged in.
		if (loggedIn) {
			certNameLabel.setText("Frage Kartenleser am Konnektor ab.");
			certLoginButton.setEnabled(false);

			// Show list of card readers and the smartcards in the readers.
			cardListThread = new CardListUpdater(this);
			cardListThread.setPriority(Thread.MIN_PRIORITY);
			cardListThread.start();
		}
		// With auto search, a valid certificate goes straight to login, otherwise the reader is
		// searched first.
		if (certValid) {
			if (login.getSettings().isSmartCardAutoSearch()) {
				startLogin(false);
			}
		} else {
			if (login.getSettings().isSmartCardAutoSearch()) {
				startCardReader();
			}
		}
		setStatusText("");
	}

	/**
	 * Enables or disables all input controls.
	 * 
	 * @param enabled
	 *            true to enable the controls.
	 */
	private final void setButtonsEnabled(boolean enabled) {
		softKeyOpenButton.setEnabled(enabled);
		softKeyResetButton.setEnabled(enabled);
		softKeyNextButton.setEnabled(enabled);
		certLoginButton.setEnabled(enabled);
		pinLoginButton.setEnabled(enabled);
		loginButton.setEnabled(enabled);
		assignButton.setEnabled(enabled);
		infoButton.setEnabled(enabled);
		cancelButton.setEnabled(enabled);

		secSignIdField.setEnabled(enabled);
		pinField.setEnabled(enabled);
		softKeyPasswordField.setEnabled(enabled);

		// Enabling also hides the error label and brings the login button back; disabling leaves
		// them as they are.
		if (enabled) {
			errorLabel.setVisible(false);
			loginButton.setVisible(true);
		}
	}

	/**
	 * Set PIN field according to the current card.
	 */
	private final void updatePinFields() {
		SecRouterLogin login = getPageManager().getLogin();

		// Only show PIN for pinProtected cards.
		pinpadAuth = false;
		pinProtected = false;
		int progress = 0;
		int retries = 0;
		String state = null;

		boolean usePinpad = login.getOptions().isUsePinpad();

		// Check whether the current card is PIN protected.
		try {
			AbstractCard card = login.getCertificate();
			// Soft key readers also implement the signing state machine but are excluded, so only
			// real cards count as PIN protected.
			pinProtected = ((card instanceof SigningStateMachine) && (!(card instanceof SoftKeyReader)));
			if (pinProtected) {
				progress = ((SigningStateMachine)card).getProgress();
				retries = ((SigningStateMachine)card).getRetries();
				state = ((SigningStateMachine)card).getState();
				// A pin pad is used only if configured and the card is present; the PIN field is
				// then hidden.
				pinpadAuth = usePinpad && card.isCardPresent();
			}
		} catch (Exception e) {
			Logger.logException(e);
		}

		pinField.setVisible(certValid && pinProtected && !pinpadAuth);
		if (certValid && pinProtected && !pinpadAuth) {
			pinField.requestFocus();
		} else {
			pinLoginButton.requestFocus();
		}

		// Add PIN hint and extra information to the PIN field.
		if (certValid && pinProtected) {
			final String message;
			// Different texts for remaining retries versus full retries, e.g. 1 of 3 left versus
			// 3.
			if (progress != retries) {
				String[] subst = {Integer.toString(progress), Integer.toString(retries)};
				message = CertificateMessages.formatMessage(90000301, subst);
			} else {
				message = CertificateMessages.formatMessage(90000302, Integer.toString(progress));
			}
			pinHint = "";
			if (!pinpadAuth) {
				pinHint = state + ' ' + message;
				// Capitalizes the first letter of the combined state and message; this relies on
				// the hint being non-empty, which holds because a space is always inserted.
				pinHint = Character.toUpperCase(pinHint.charAt(0)) + pinHint.substring(1);
			}
			pinField.setText(pinHint);
			pinField.getAccessibleContext().setAccessibleName(pinHint);
		}

		setStatusText("");
	}

	/**
	 * @return true if pin is OK or we do not need a pin for the selected certificate.
	 */
	private final boolean validatePin() {
		SecRouterLogin login = getPageManager().getLogin();

		// Only test PIN for pinProtected cards.
		if (pinProtected && login.isPinRequired()) {
			String pin = null;
			if (!pinpadAuth) {
				// Check plausability of entered PIN.
				pin = pinField.getText().trim();
				// Rejects an empty PIN or the unchanged hint text; with a pin pad the PIN stays
				// null and entry is left to the reader.
				if (pin.isEmpty() || pinHint == null || pinHint.equals(pinField.getText())) {
					login.getGuiFactory().createMessageDialog(getWindow(), login.getMessage(93100017)).setVisible(true);
					pinField.requestFocus();
					return false;
				}
			}
			try {
				login.loginWithSecSignId(pin);
			} catch (Exception pinEx) {
				Logger.logException(pinEx);
				return false;
			}
			// The PIN text is cleared only after a successful login; a failed login returns false
			// before this.
			pinField.setText("");
		}
		return true;
	}

	/**
	 * @return true if soft key and certificate are available for selected certificate.
	 */
	private final boolean validateSoftKey() {
		SecRouterLogin login = getPageManager().getLogin();
		String errorMessage = importSoftKey(false, false);
		if (null != errorMessage) {
			login.getGuiFactory().createMessageDialog(getWindow(), errorMessage).setVisible(true);
			softKeyPassword = null;
			return false;
		}
		return true;
	}

	/**
	 * Dispatch action caused by user button click.
	 * 
	 * @param source
	 *            that caused the action, e.g. pinField or cardComboBox.
	 */
	private final void dispatchAction(Object source) {
		// Enter in the ID field is treated like the login button, and Enter in the PIN field like
		// the PIN login button.
		if (source == loginButton || source == secSignIdField) {
			loginWithSecSignId();
		} else if (source == assignButton) {
			assignSecSignId();
		} else if (source == infoButton) {
			showSecSignIdInfo();
		} else if (source == pinLoginButton) {
			startLogin(false);
		} else if (source == certLoginButton) {
			startLogin(true);
		} else if (source == pinField) {
			loginWithCard();
		} else if (source == cancelButton) {
			cancelLogin();
		} else if (source == softKeyOpenButton || source == softKeyResetButton) {
			// using file buttons
			loadSoftKeyFromFile();
		} else if (source == softKeyNextButton) {
			submitSoftKeyPassword();
		} else if (source == cardComboBox && !refilling) {
			resetCardSelection();
		}
	}

	/**
	 * Return session context.
	 */
	public DialogController getSessionContext() {
		return (DialogController)super.getPageManager();
	}

	/**
	 * Start the card reader thread without using the selected card.
	 */
	final void startCardReader() {
		new LoginThread(false).start();
	}

	/**
	 * Read the currently selected signature certificate from smart card and mark it valid if usable.
	 */
	private final void loadCertificate() {
		try {
			SecRouterLogin login = getSessionContext().getLogin();
			if (null != login) {
				// A PACE card is not accepted here: the TLS connection is closed and the
				// certificate stays invalid.
				if (login.getCertificate() instanceof NpaPaceCard) {
					login.closeTls();
					certValid = false;
					login.getGuiFactory().createMessageDialog(getWindow(), login.getMessage(93070026)).setVisible(true);
				} else {
					// Get the current certificate from card.
					X509Cert cert = null;
					try {
						// Only the first signature certificate on the card is used; an empty list
						// or failure leaves cert null.
						cert = login.listSignatures()[0];
					} catch (Exception e) {
						Logger.logException(e);
						login.getGuiFactory().createMessageDialog(getWindow(), login.getMessage(93070014)).setVisible(true);
					}

					// Reset before the checks, so only the path without pseudonym rejection and
					// with a non-negative days value sets it true.
					certValid = false;
					if (null == cert) {
						Logger.logError("No authentication certificate on the smartcard for SecAuthenticator.");
						login.getGuiFactory().createMessageDialog(getWindow(), login.getMessage(93070048)).setVisible(true);
					} else {
						boolean allowedPseudonym = true;
						if (!login.getOptions().isCertAllowPseudonym()) {
							if (cert.hasPseudonym()) {
								allowedPseudonym = false;
								String pseudonym = cert.getSubject().getCommonName();
								login.getGuiFactory().createMessageDialog(getWindow(), login.getMessage(93070015) + pseudonym + login.getMessage(93070016)).setVisible(true);
							}
						}

						int days = login.getCertificateDaysLeft();
						// A negative day count means expired; the expiry date is shown in the full
						// local date format.
						if (days < 0) {
							Logger.logInfo("cert expired since " + cert.getNotAfter());

							DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
							String expD = dateFormat.format(cert.getNotAfter());
							login.getGuiFactory().createMessageDialog(getWindow(), login.getMessage(93070025) + " " + expD + ".").setVisible(true);
						} else {
							// Warns but still accepts a certificate with fewer days left than the
							// configured threshold.
							if (login.getOptions().getCertExpireWarnDays() > days) {
								login.getGuiFactory().createMessageDialog(getWindow(), login.getMessage(93070023) + ' ' + days + ' ' + login.getMessage(93070024)).setVisible(true);
							}
							if (allowedPseudonym) {
								certNameLabel.setText(cert.getSubject().toDisplayString());
								certNameLabel.setVisible(true);
								certValid = true;
							}
						}
					}
				}
			}
			// Clears the labels whenever the certificate ended up unusable, also when no login
			// object exists.
			if (!certValid) {
				clearStatus();
			}
		} catch (Exception e1) {
			Logger.logException(e1);
		}
	}

	/**
	 * Clear status texts.
	 */
	private final void clearStatus() {
		String text = "";
		certNameLabel.setText(text);
		cardNameLabel.setText(text);
		setStatusText(text);
	}

	/**
	 * Loads the soft key and certificate from the configured files.
	 */
	private final void loadSoftKeyData() {
		SecRouterLogin login = getSessionContext().getLogin();

		softKeyData = null;
		softKeyCertData = null;
		// The soft key data file always lives in the config directory; the loaded key and
		// certificate are reset before each read.
		softKeyDataFile = login.getConfigDir() + File.separator + "softwareKeyData.base64";

		if (null == softKeyData) {
			// Load the soft key and cert from preconfigured file names.
			SecSignOptions options = login.getSettings();
			String softwareKeyFile = options.getSoftwareKey();
			String softwareCertFile = options.getSoftwareCert();
			certSubjectName = options.getSoftwareCertHolder();
			boolean softKeyFileMustExist = options.isSoftKeyFileMustExist();
			LinkedList<String> roots = new LinkedList<String>();
			SoftKeyInfo info = SoftKeyFiles.readSoftKey(softwareKeyFile, softwareCertFile, certSubjectName, 
					softKeyDataFile, softKeyFileMustExist, roots);
			// A missing subject name means no usable soft key was found, and the key data stays
			// null.
			certSubjectName = (info == null ? null : info.getSignerName());
			if (null != certSubjectName) {
				softKeyNameLabel.setText(certSubjectName);
				softKeyData = info.getEncryptedKey();
				softKeyCertData = info.getCertificate();
				// Only the first root found is kept as the soft key path.
				if (!roots.isEmpty()) {
					// Take the first possible root.
					softKeyPath = roots.getFirst();
				}
				softKeyOpenButton.setVisible(false);
				softKeyResetButton.setVisible(true);
				softKeyMissing = false;
			}
		}
	}

	/**
	 * Loads soft key data and shows the open or reset buttons and, if key data is available, the password input.
	 */
	private final void showSoftKeyButtons() {
		loadSoftKeyData();
		// softKeyMissing only ever goes from true to false, so once a key was found the reset
		// button is shown.
		if (softKeyMissing) {
			softKeyOpenButton.setVisible(true);
		} else {
			softKeyResetButton.setVisible(true);
		}
		if (softKeyData != null) {
			softKeyNameLabel.setVisible(true);
			softKeyPasswordField.setVisible(true);
			softKeyNextButton.setVisible(true);
		}
	}

	/**
	 * Lets the user select a soft key file and reads it.
	 */
	private final void loadSoftKeyFromFile() {
		readerNameLabel.setText(""); // verstecke Kartenleser
		certNameLabel.setText(""); // verstecke Zertifikatsliste
		softKeyNameLabel.setVisible(false); // verstecke x.509 Schlüsselname
		softKeyPasswordField.setVisible(false);
		softKeyNextButton.setVisible(false);
		softKeyData = null;
		softKeyCertData = null;
		certSubjectName = null;
		softKeyPassword = null;
		softKeyPasswordField.setText(softKeyPasswordHint);
		softKeyPasswordField.setEchoChar((char)0);
		softKeyPasswordField.setForeground(Color.GRAY);

		String extensions = "pkcs8; p8; pkcs12; p12; pfx";
		SecRouterLogin login = getSessionContext().getLogin();
		FileSelection fileSelection = login.requestResult(extensions, null, getText(91000058));
		if (null != fileSelection) {
			String directoryName = fileSelection.getDirectory();
			String fileName = fileSelection.getFileName();
			if (null != directoryName && null != fileName) {
				// The directory string is concatenated directly with the file name, so it must
				// already end with a separator.
				softKeyPath = directoryName + fileName;
				try {
					softKeyData = FileUtil.readFileBytes(softKeyPath);
					softKeyNameLabel.setText(fileName);
					softKeyNameLabel.setVisible(true);
					softKeyOpenButton.setVisible(false);
					softKeyResetButton.setVisible(true);
					softKeyMissing = false;
				} catch (IOException e) {
					Logger.logError("Can not read soft key file " + softKeyPath + " : " + e);
					login.getGuiFactory().createMessageDialog(getWindow(), getText(93070044)).setVisible(true);
				}
			}
		}

		// The password input appears only when file bytes were read; a cancelled dialog leaves it
		// hidden.
		if (softKeyData != null) {
			certNameLabel.setVisible(false);
			softKeyNameLabel.setVisible(true);
			softKeyPasswordField.setVisible(true);
			softKeyNextButton.setVisible(true);
		}
	}

	/**
	 * Import the given soft key and cert file from the local disk and try to login afterwards.
	 */
	private final void submitSoftKeyPassword() {
		// The hint text in the field counts as no password, so submitting the untouched hint is
		// rejected like an empty entry.
		softKeyPassword = softKeyPasswordField.getText().trim();
		if (softKeyPasswordHint == null || softKeyPasswordHint.equals(softKeyPassword)) {
			softKeyPassword = null;
		}
		SecRouterLogin login = getSessionContext().getLogin();
		if ((null == softKeyPassword ? 0 : softKeyPassword.length()) < 1) {
			login.getGuiFactory().createMessageDialog(getWindow(), getText(93070042)).setVisible(true);
		} else {
			// Hide the input fields while importing.
			softKeyPasswordField.setVisible(false);
			softKeyNameLabel.setVisible(false);
			softKeyResetButton.setVisible(false);
			softKeyOpenButton.setVisible(false);
			softKeyNextButton.setVisible(false); // verstecke Weiter-Button

			// Imports with saving and the listener attached; on success the certificate is read
			// and the soft key login runs, which imports once more without saving.
			String errorMessage = importSoftKey(true, true);
			if (null != errorMessage) {
				login.getGuiFactory().createMessageDialog(getWindow(), getText(10020105)).setVisible(true);
				softKeyPassword = null;
				softKeyPasswordField.setText(softKeyPasswordHint);
				softKeyPasswordField.setEchoChar((char)0);
				softKeyPasswordField.setForeground(Color.GRAY);
			} else {
				loadCertificate();
			}
			// The next button is shown again only on success; on failure showSoftKeyButtons
			// restores the inputs.
			softKeyNextButton.setVisible(null == errorMessage);
			if (null == errorMessage) {
				loginWithSoftKey();
			} else {
				// Add fields if we were not successful.
				showSoftKeyButtons();
			}
		}
	}

	/**
	 * @param save
	 *            if true, the key data is saved for later use.
	 * @param onEnter
	 *            if false, the listener is detached while logging in with the key.
	 * @return error message, null if success.
	 */
	private final String importSoftKey(boolean save, boolean onEnter) {
		SecRouterLogin login = getSessionContext().getLogin();
		boolean parsed = false;
		try {
			// A PKCS#8 parse is tried first; on failure the same bytes are tried as PKCS#12, and
			// an error is returned only when both fail.
			PrivateKeyInfoCrypto.parseEncryptedKeyInfo(new ByteArrayInputStream(softKeyData), softKeyPassword);
			parsed = true;
		} catch (Exception e0) {
			// Also try to import PKCS#12 in addition to PKCS#8 keys.
			ByteArrayInputStream stream = new ByteArrayInputStream(softKeyData);
			try {
				Pkcs12Keystore ks = new Pkcs12Keystore(stream, softKeyPassword);
				// A PKCS#12 file carries its certificate, so no separate certificate file is used
				// and the file dialog below is skipped because parsed stays false.
				softKeyCertData = null; // certificate included in key data file.
				X509Cert[] chains = ks.getSignatureChains();
				if (null != chains && chains.length > 0) {
					certSubjectName = chains[0].getSubject().getCommonName();
				}
			} catch (Exception e2) {
				Logger.logException(e0);
				Logger.logException(e2);
				return "Private key cannot be parsed: " + e2.getMessage();
			}
		}
		if (parsed) {
			// User has to select cert if not selected yet (because not in PKCS12).
			if (null == softKeyCertData) {
				String certPath = null;
				String certExt = "der; cer";
				FileSelection fileSelection = login.requestResult(certExt, null, getText(91000059));
				if (null != fileSelection) {
					String directoryName = fileSelection.getDirectory();
					String fileName = fileSelection.getFileName();
					if (null != directoryName && null != fileName) {
						certPath = directoryName + fileName;
						try {
							softKeyCertData = FileUtil.readFileBytes(certPath);
						} catch (IOException e) {
							return "Can not read soft cert file " + certPath + " : " + e;
						}
					}
				}
			}
			try {
				certSubjectName = new X509Cert(softKeyCertData).getSubject().toDisplayString();
			} catch (Exception cfe) {
				Logger.logError("Could not parse software certificate: " + cfe.getMessage());
				Logger.logException(cfe);
			}
		}
		try {
			// With onEnter false the sign unit listener is detached during loginWithKey and
			// reattached only on success; if loginWithKey throws, the listener stays detached.
			if (!onEnter) {
				getSessionContext().setListener((SignUnitChangeListener)null);
			}
			// A null certificate is passed as null rather than as an array holding null.
			login.loginWithKey(new SoftKey(softKeyData, (null == softKeyCertData ? null : new byte[][]{softKeyCertData})), softKeyPassword);
			if (!onEnter) {
				getSessionContext().setListener((SignUnitChangeListener)this);
			}
			softKeyNameLabel.setText(certSubjectName);
			// Only write softKeyDataFile if requested.
			if (save) {
				// Data is written only on an explicit submit; validateSoftKey calls with save
				// false so a repeated check does not rewrite the file.
				SoftKeyFiles.writeSoftKeyFile(softKeyData, softKeyCertData, certSubjectName, softKeyPath, softKeyDataFile);
			}
		} catch (Exception e) {
			// Any login failure becomes an error string; null means success.
			return "Error: " + e;
		}
		return null;
	}

	/**
	 * Nothing to do when the sign unit changes.
	 */
	@Override
	public void onSignUnitChanged(SignUnit signUnit, AbstractCard card, SignerStatusCallback dialog) {
	}

	/**
	 * Called when the current smart card has been removed.
	 */
	@Override
	public void smartCardRemoved() {
		updateReaderInfo();
		clearStatus();
		certValid = false;
		setStatusText("");
	}

	/**
	 * Shows reader and card information of the current card.
	 */
	private final void updateReaderInfo() {
		try {
			readerNameLabel.setText("");
			SecRouterLogin login = getSessionContext().getLogin();
			readerNameLabel.setText(login.getCertificate().getSerialNumber());
			cardNameLabel.setText(login.getCertificate().getCardVersion());
		} catch (Exception e) {
			Logger.logWarning("Could not show card reader information: " + e.getMessage());
			Logger.logException(e);
		}
	}

	/**
	 * Logs in with selected certificate and smartcard.
	 *
	 * @param useSelectedCard
	 *            If true with auto connect to the selected smartcard.
	 */
	final void startLogin(boolean useSelectedCard) {
		setButtonsEnabled(false);
		// Without a valid certificate the card is read on a background thread, which calls back
		// here once the certificate is valid.
		if (!certValid) {
			new LoginThread(useSelectedCard).start();
		} else {
			if (validatePin()) {
				getSessionContext().closeDialog((String)null);
			}
		}
		// Buttons are enabled again right away, even while a LoginThread started above is still
		// running.
		setButtonsEnabled(true);
	}

	/**
	 * Starts the process with the soft key (PKCS#8 and X.509).
	 */
	final void loginWithSoftKey() {
		setButtonsEnabled(false);
		if (validateSoftKey()) {
			getSessionContext().closeDialog((String)null);
		}
		setButtonsEnabled(true);
	}

	/**
	 * Starts registration at the SecSignID Authentication Server for the entered ID.
	 */
	final void loginWithSecSignId() {
		setButtonsEnabled(false);

		// Start login at server for the given secSignId.
		SecRouterLogin login = getSessionContext().getLogin();
		secSignId = secSignIdField.getText();
		// The untouched hint text means no ID was entered; the server call then gets null.
		if (secSignIdHint.equals(secSignId)) {
			secSignId = null;
		}
		SRCreateSecSignIdAuthSessionResponse authSessionResponse =
				login.startSecSignIdLogin(secSignId, loginContext, loginFlags);
		if (null == authSessionResponse) {
			Logger.logError("Did not receive a SecSign ID login session from the SecRouter. Login with SecSign ID not possible.");
			setButtonsEnabled(true);
		} else {
			byte[] passIconData = authSessionResponse.getPassIconData();
			String errorMessage = null;
			if (null == passIconData) {
				errorMessage = "Did not receive a SecSign ID pass icon from the SecRouter. Login with SecSign ID not possible.";
			} else {
				try {
					passIconLabel.setIcon(new ImageIcon(Toolkit.getDefaultToolkit().createImage(passIconData)));
					// Only cancel is enabled while the phone confirmation is pending;
					// AuthStateUpdater enables the rest when polling ends without success.
					cancelButton.setEnabled(true); // allow cancel
	
					// Start thread to poll for authentication state changes.
					new AuthStateUpdater().start();
				} catch (Exception e) {
					errorMessage = "Received a corrupt SecSign ID pass icon from the SecRouter. Login with SecSign ID not possible.";
				}
				// The error label replaces the login button once an icon was received, even if
				// decoding it failed; setButtonsEnabled(true) restores both on failure.
				errorLabel.setVisible(true);
				loginButton.setVisible(false);
			}
			if (null != errorMessage) {
				login.getGuiFactory().createMessageDialog(getWindow(), errorMessage).setVisible(true);
				setButtonsEnabled(true);
			}
		}
	}

	/**
	 * Starts certificate login with a smart card.
	 */
	final void loginWithCard() {
		startLogin(false);
	}

	/**
	 * Cancel any SecSign ID login session and rebuild the layout.
	 */
	final void cancelLogin() {
		// A server session is cancelled only when an ID login was started and not yet reset by
		// AuthStateUpdater.
		if (null != secSignId) {
			// Cancel SecSign ID login session.
			SecRouterLogin login = getSessionContext().getLogin();
			Logger.logVerbose("Asking SecRouter to cancel the SecSign ID login session.");
			login.cancelLoginSession();
		}
		getPageManager().initLayout();
	}

	/**
	 * Goto DlgAssignSecSignID page.
	 */
	private final void assignSecSignId() {
		getPageManager().getLogin().closeTls();
		String dialogName = secSignIdField.getText();
		// The hint text is passed on as no dialog name.
		if (secSignIdHint.equals(dialogName)) {
			dialogName = null;
		}
		getSessionContext().setDialogName(dialogName);
		showPage("DlgAssignSecSignID");
	}

	/**
	 * Show information about the SecSign ID pass text.
	 */
	private final void showSecSignIdInfo() {
		String infoText = getText(93130040);
		getPageManager().getLogin().getGuiFactory().createMessageDialog(getWindow(), "SecSign ID", infoText).setVisible(true);
	}

	/**
	 * Reset status messages after the card selection changed.
	 */
	private final void resetCardSelection() {
		certValid = false;
		clearStatus();
	}

	/**
	 * Update card list while not busy and no popup visible.
	 * 
	 * @param error
	 *            if connector list not valid (not filled).
	 * @param sessions
	 *            all smartcard sessions e.g. card reader and card (channel, slot).
	 */
	private final void updateCardList(String error, ConnectorSession[] sessions) {
		// Skips the refresh while a login is running or the popup is open, so the list cannot
		// change under the user's selection or under LoginThread reading it.
		if (!busy && !cardComboBox.isPopupVisible()) {
			ConnectorSession selected = (ConnectorSession)cardComboBox.getSelectedItem();
			refilling = true;
			cardComboBox.removeAllItems();
			boolean connectorFound;
			if (null != error) {
				connectorFound = false;
				certNameLabel.setText("Fehler beim Konnektorzugriff. Siehe Log-Datei.");
			} else {
				for (ConnectorSession connectorSession : sessions) {
					cardComboBox.addItem(connectorSession);
				}

				// Restore previous selection if not null.
				if (null != selected) {
					cardComboBox.setSelectedItem(selected);
				} else {
					// Restore selection for the default card handle.
					String lastHandle = getSessionContext().getLogin().getUserName();
					if (null != lastHandle) {
						for (ConnectorSession connectorSession : sessions) {
							// Selects the session whose name matches the stored user name,
							// ignoring case; with several matches the last one wins.
							if (connectorSession.getHandle().equalsIgnoreCase(lastHandle)) {
								cardComboBox.setSelectedItem(connectorSession);
							}
						}
					}
				}
				// The certificate login button is enabled only when the connector reported at
				// least one session.
				connectorFound = sessions.length > 0;
				certNameLabel.setText(connectorFound ? CertificateMessages.formatMessage(91000077, CertificateMessages.getMessage(93070047)) : CertificateMessages.getMessage(91000076));
			}
			refilling = false;
			certLoginButton.setEnabled(connectorFound);
		}
	}

	/**
	 * Updates card list for all card readers connected to the selected connector.
	 */
	class CardListUpdater extends Thread {
		private LoginPanel owner;
		private boolean running = true;
		private ConnectorSession[] sessions;
		private String error;

		/**
		 * @param owner
		 *            panel showing the card list.
		 */
		public CardListUpdater(LoginPanel owner) {
			this.owner = owner;
		}

		/**
		 * Publish our data to the GUI on the event dispatching thread.
		 */
		public synchronized void publish() {
			SwingUtilities.invokeLater(() -> {
				// Hands a clone of the array to the event thread, so the GUI never sees the array
				// that run() replaces on its next pass.
				owner.updateCardList(error, (sessions == null ? null : sessions.clone()));
			});
		}

		@Override
		public void run() {
			while (running) {
				// Cleared before each query so a failed query publishes null sessions together
				// with the error text.
				sessions = null;
				try {
					synchronized (this) {
						sessions = getSessionContext().getLogin().getCertificates();
					}
					error = null;
				} catch (SecSignerException secSignerException) {
					Logger.logException(secSignerException);
					final String message = "Could not get the list of available smart cards from the connector: " + secSignerException.getMessage();
					error = secSignerException.getMessage();
					Logger.logError(message);
				}

				publish();

				// Get card readers and smart cards in readers every second.
				try {
					// The card list is polled once per second.
					sleep(1000);
				} catch (InterruptedException e) {
					Logger.logInfo("UpdateConnectorCardsListThread interrupted during sleep(): " + e.getMessage());
				}

				// Some GUI has been closed down.
				if (!owner.isDisplayable()) {
					running = false;
				}
			}
		}
	}

	/**
	 * Show input hints.
	 */
	class SecSignIdFocusListener implements FocusListener {
		@Override
		public void focusGained(FocusEvent e) {
			// Only the hint text is removed on focus, so text the user typed is kept.
			if (secSignIdHint.equals(secSignIdField.getText())) {
				secSignIdField.setText(null);
			}
			secSignIdField.setForeground(Color.BLACK);
		}

		@Override
		public void focusLost(FocusEvent e) {
			// An empty field shows the gray hint again.
			if (secSignIdField.getText().isEmpty()) {
				secSignIdField.setText(secSignIdHint);
				secSignIdField.setForeground(Color.GRAY);
			}
		}
	}

	/**
	 * Show input hints.
	 */
	class SoftKeyPasswordFocusListener implements FocusListener {
		@Override
		public void focusGained(FocusEvent e) {
			// A null hint also clears the field, whatever it holds.
			if (softKeyPasswordHint == null || softKeyPasswordHint.equals(softKeyPasswordField.getText())) {
				softKeyPasswordField.setText(null);
			}
			softKeyPasswordField.setEchoChar('*');
			softKeyPasswordField.setForeground(Color.BLACK);
		}

		@Override
		public void focusLost(FocusEvent e) {
			if (softKeyPasswordField.getText().isEmpty()) {
				softKeyPasswordField.setText(softKeyPasswordHint);
				softKeyPasswordField.setEchoChar((char)0);
				softKeyPasswordField.setForeground(Color.GRAY);
			}
		}
	}

	/**
	 * Show input hints.
	 */
	class PinFocusListener implements FocusListener {
		@Override
		public void focusGained(FocusEvent e) {
			// With no hint yet, focus clears whatever the field shows.
			if (pinHint == null || pinHint.equals(pinField.getText())) {
				pinField.setText(null);
			}
			pinField.setEchoChar('*');
			pinField.setForeground(Color.BLACK);
		}

		@Override
		public void focusLost(FocusEvent e) {
			if (pinField.getText().isEmpty()) {
				// Restoring the hint also turns off masking so the hint is readable.
				pinField.setText(pinHint);
				pinField.setEchoChar((char)0);
				pinField.setForeground(Color.GRAY);
			}
		}
	}

	/**
	 * Import soft key if ENTER has been pressed in the soft key password field.
	 */
	class EnterKeyListener extends KeyAdapter {
		@Override
		public void keyReleased(KeyEvent e) {
			// Enter in the password field submits just like the next button.
			if (e.getKeyChar() == '\n') {
				submitSoftKeyPassword();
			} else {
				super.keyReleased(e);
			}
		}
	}

	/**
	 * Connects to the smart card, reads its certificate and logs in if the certificate is valid.
	 */
	class LoginThread extends Thread {
		boolean useSelectedCard;

		/**
		 * @param useSelectedCard
		 *            only connect to the selected card session (reader = connector and slot = card).
		 */
		public LoginThread(boolean useSelectedCard) {
			this.useSelectedCard = useSelectedCard;
		}

		/**
		 * Runs off the event dispatch thread; busy is set first so the card list updater leaves
		 * the combo box alone while connecting, and every exit path must clear it again.
		 */
		@Override
		public void run() {
			busy = true;
			String errorMessage;
			SecRouterLogin login = getSessionContext().getLogin();

			try {
				ConnectorSession selected = (ConnectorSession)cardComboBox.getSelectedItem();
				String connectorName = (useSelectedCard && selected != null ? selected.getHandle() : null);

				// Detect card type and capabilities.
				login.connect(useSelectedCard, connectorName);
			} catch (IOException e1) {
				Logger.logException(e1);
				errorMessage = login.getMessage(93070017);
				Logger.logInfo(errorMessage + e1);
				login.getGuiFactory().createMessageDialog(getWindow(), errorMessage + e1.getMessage()).setVisible(true);
				getSessionContext().navigateTo(errorMessage);
				busy = false;
				return;
			} catch (SecSignerException e1) {
				Logger.logException(e1);
				Logger.logInfo("initCryptoCardAdapter: " + e1);
				// Each known connect status gets its own message; anything else shows the generic
				// text with the exception.
				switch (e1.getStatus()) {
				case 600:
					login.getGuiFactory().createMessageDialog(getWindow(), login.getMessage(93070018)).setVisible(true);
					break;
				case 601:
					String message = login.getMessage(93070019) + e1.getMessage();
					login.getGuiFactory().createMessageDialog(getWindow(), message).setVisible(true);
					break;
				case 605:
					login.getGuiFactory().createMessageDialog(getWindow(), login.getMessage(93070020)).setVisible(true);
					break;
				case 606:
					login.getGuiFactory().createMessageDialog(getWindow(), login.getMessage(93070021)).setVisible(true);
					break;
				default:
					login.getGuiFactory().createMessageDialog(getWindow(), login.getMessage(93070022) + e1).setVisible(true);
				}
				busy = false;
				return;
			} catch (Exception e1) {
				Logger.logException(e1);
				Logger.logError("Smart card reading error: " + e1);
				busy = false;
				return;
			}

			try {
				// Warn if the authentication transport PIN has not been replaced yet.
				AbstractCard card = login.getCertificate();
				if (card instanceof LockableCardChannel) {
					// Stays true if the check fails, so an unreadable state gives no warning.
					boolean is12pin = true;
					try {
						is12pin = !((LockableCardChannel)card).isBusy();
					} catch (Exception e) {
						Logger.logError("Could not check wether the authentication transport PIN has been replaced with a user PIN already: " + e.getMessage());
						Logger.logException(e);
					}
					if (!is12pin) {
						Logger.logError("No authentication PIN has been set yet");
						Logger.logError(login.getMessage(12000012));
						login.getGuiFactory().createMessageDialog(getWindow(), login.getMessage(12000012)).setVisible(true);
						login.closeTls();
					}
				}
			} catch (Exception ee) {
				// Ignore if no card type could be detected.
			}
			// Re-evaluated from scratch after every connect: reader info, certificate, then the
			// PIN fields, which depend on certValid.
			certValid = false;
			updateReaderInfo();
			loadCertificate();
			updatePinFields();

			if (certValid) {
				// A valid certificate goes on to the PIN check and the closing of the dialog.
				startLogin(useSelectedCard);
			}
			busy = false;
		}
	}

	/**
	 * Authentication Session State Updater Thread
	 * Wait for user to confirm or deny the login
	 */
	class AuthStateUpdater extends Thread {
		@Override
		public void run() {
			SecRouterLogin login = getSessionContext().getLogin();
			boolean polling = true;
			boolean authenticated = false;

			// Poll until we know that the user either logged in or canceled/denied the login.
			while (polling) {
				// Sleep some time before polling again.
				long sleepTime = 500;

				// Sleep before first poll to avoid to early not authenticated message.
				try {
					// Sleeps before the first query as well, so the state is not read before the
					// user had a chance to act; each poll waits 500 ms.
					sleep(sleepTime);
				} catch (InterruptedException e) {
					Logger.logError("Interrupted while sleeping in AuthSessionStateUpdater: " + e.getMessage());
				}

				// Poll for login state.
				Logger.logVerbose("Asking SecRouter for the state of the SecSign ID login session.");
				SRGetSecSignIdAuthSessionStateResponse authSessionStateResponse = login.queryLoginState(true);
				// A missing response ends polling as not authenticated.
				if (null == authSessionStateResponse) {
					Logger.logError("getAuthSessionStateResponse is null.");
					polling = false;
				} else {
					int authSessionState = authSessionStateResponse.getState();
					// States 1 and 7 keep polling; 3 is the only success; every other value,
					// including unknown ones, stops polling.
					switch (authSessionState) {
						case 1:
							// The AuthSession state is pending
							Logger.logInfo("Waiting for user to select his SecSign ID in the SecSignApp on his phone.");
							break;
						case 3:
							// The user has entered the correct login information.
							Logger.logInfo("User has been authenticated.");
							authenticated = true;
							polling = false;
							break;
						case 2:
							Logger.logError("Session expired.");
							polling = false;
							break;
						case 4:
							// The user has chosen not to authenticate.
							Logger.logError("The user has denied login for this session.");
							polling = false;
							break;
						case 5:
							Logger.logInfo("The server suspended this session, because another authentication request was received while this session was still pending.");
							polling = false;
							break;
						case 6:
							Logger.logInfo("Session cancelled by this service.");
							polling = false;
							break;
						case 7:
							Logger.logInfo("Waiting for user to select the correct icon in the SecSignApp on his phone.");
							break;
						case 8:
							Logger.logError("Invalid auth session state.");
							polling = false;
							break;
						default: // Should not be reached.
							Logger.logError("Unkown auth session state: " + authSessionState);
							polling = false;
							break;
					}
				}
			}

			if (authenticated) {
				Logger.logInfo("SecSign ID  \"" + secSignId + "\" is authenticated.");
				// Success closes the dialog here, so the code below runs only when authentication
				// did not succeed.
				getSessionContext().closeDialog((String)null);
				return;
			}

			// User has entered wrong login data or the polling has been canceled.
			Logger.logError("SecSign ID  \"" + secSignId + "\" is NOT authenticated.");
			passIconLabel.setIcon(null);
			secSignId = null;
			secSignIdField.setText(secSignIdHint);
			secSignIdField.setForeground(Color.GRAY);
			setButtonsEnabled(true);
		}
	}

	/**
	 * Button listener used for all buttons in this panel.
	 */
	class ButtonListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();
			dispatchAction(source);
		}
	}
}
