/*
 * Builds and drives a login page with three routes: a user ID confirmed through a polled remote
 * session, a card-read certificate unlocked with a PIN, and a software key file unlocked with a
 * password. `build` lays out every control at fixed pixel positions and routes all button and
 * field actions through one `ActionDispatcher` into `dispatchAction`. `onEnter` must run after
 * `build`: it registers the page as listener, restores any stored software key and may start card
 * reading at once. The background threads `LoginThread` and `AuthSessionStateThread` and the
 * button handlers share page fields. Those fields are `certOk`, `certIsSoft`, `pinpadEntry`, the
 * key and certificate bytes, and `authenticatedUserName`, which `closeDialog` receives when a
 * route succeeds.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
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
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import welroren.cryptolib.SoftKey;

/**
 * Implements `SignUnitChangeListener` so that `onEnter` can register the page with the controller
 * and receive `smartCardRemoved` callbacks.
 */
public class SecSignLoginPanel extends DialogPage implements SignUnitChangeListener
{
	/**
	 * Step one and two controls of the ID route; the whole panel is shown only when the options
	 * allow that route.
	 */
	private JPanel secSignIdPanel = new JPanel();
	private JTextField secSignIdField = new JTextField();
	private WrappedLabel statusLabel2 = new WrappedLabel();
	private JLabel stepOneLabel = new JLabel();
	private JLabel stepTwoLabel = new JLabel();

	private JLabel secSignIdLabel = new JLabel();
	private JLabel secSignIdHintLabel = new JLabel();
	private IconButton secSignIdLoginButton;
	/**
	 * Receives the session icon image after `startSecSignIdLogin` gets a session and is emptied
	 * again when polling ends.
	 */
	private JLabel passIconLabel = new JLabel();

	/**
	 * Holds the card reader labels, the PIN field and `loginButton` under the step three marker.
	 */
	private JPanel softKeyPanel = new JPanel();

	private JLabel stepThreeLabel = new JLabel();
	private WrappedLabel certNameLabel = new WrappedLabel();
	private WrappedLabel cardReaderInfoLabel = new WrappedLabel();
	private WrappedLabel cardReaderIdLabel = new WrappedLabel();
	private IconButton loginButton;
	private JPasswordField pinField = new JPasswordField();

	/**
	 * Holds the software key controls; `openSoftKeyButton` and `softKeyLoadedButton` sit at the
	 * same spot and only one of them is made visible.
	 */
	private JPanel cardPanel = new JPanel();
	private JLabel cardStepLabel = new JLabel();
	private WrappedLabel cardInfoLabel = new WrappedLabel();
	private IconButton openSoftKeyButton;
	private IconButton softKeyLoadedButton;
	/**
	 * Becomes false once a key is read from a file or from stored data; `showKeyState` uses it to
	 * pick which of the two file buttons to show.
	 */
	private boolean softKeyNotLoaded = true;
	private IconButton confirmPasswordButton;
	private JPasswordField softKeyPasswordField = new JPasswordField();
	private WrappedLabel softKeyNameLabel = new WrappedLabel();

	private IconButton cancelButton;

	/**
	 * True only after `checkCertificate` accepted a non-expired certificate that passed the
	 * pseudonym rule; it decides whether authentication may go ahead or must first read the card.
	 */
	private boolean certOk;
	/**
	 * Set by `refreshCertInfo` only when the pinpad option is on and the card reports itself
	 * present; in that case the PIN field stays hidden.
	 */
	private boolean pinpadEntry; // Entering PIN on reader specific pinpad?
	/**
	 * Placeholder shown in the PIN field; `validatePin` and `PinFocusHandler` compare the field
	 * text with it to tell an untouched field from a typed PIN.
	 */
	private String pinHint;
	private boolean certIsSoft;
	/**
	 * Raw key file contents and optional certificate; both null means no software key is loaded.
	 */
	private byte[] softKeyBytes;
	private byte[] certBytes;
	private String certSubject;
	/**
	 * Null means no password was entered; the placeholder text is never kept here.
	 */
	private String softKeyPassword;
	private String softKeyFileName;
	private String defaultPasswordHint;
	/**
	 * Path of the stored key data in the configuration directory, read by `loadSoftKeyData` and
	 * written by `tryLoadSoftKey` when saving.
	 */
	private String softKeyDataFile;
	private String defaultUserIdHint;
	/**
	 * Absolute expiry time in milliseconds, computed from the session response.
	 */
	private long loginExpiryTime;
	private String secSignIdRealm;
	private Integer secSignIdKeyIndex;
	private String secSignIdUserName;
	/**
	 * Set only by `AuthSessionStateThread` when the remote session reports success; it is passed
	 * to `closeDialog` by both authentication routes.
	 */
	private String authenticatedUserName;

	@Override
	public void build()
	{
		// Runs the base page setup first, because the fonts, colours and `backButton` used below
		// are inherited fields.
		super.build();
		SecRouterLogin login = getPageManager().getLogin();
		SecSignOptions options = login.getSettings();

		// Swing config
		Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		Font hugeFont = new Font("Dialog", Font.BOLD, 30);

		// SecSign ID config
		secSignIdRealm = options.getSecSignIdHost();
		secSignIdKeyIndex = options.getSecSignIdPort();

		DefaultComponentFactory defaultLoginComponentFactory =
			(DefaultComponentFactory) getPageManager().getLogin().getHandler();

		// The config objects are cast to `DefaultComponentFactory`, so any other type fails here
		// with a `ClassCastException`; their font colours are set before any button is created
		// from them.
		DefaultComponentFactory yellowSecSignIdComponentFactory =
			(DefaultComponentFactory) getPageManager().getLogin().getConfig("yellow-");
		yellowSecSignIdComponentFactory.setButtonFontColor(options.getYellowFontColor());
		yellowSecSignIdComponentFactory.setButtonOverFontColor(options.getYellowOverFontColor());

		DefaultComponentFactory grey2SecSignIdComponentFactory =
			(DefaultComponentFactory) getPageManager().getLogin().getConfig("grey-");
		grey2SecSignIdComponentFactory.setButtonFontColor(options.getGreyFontColor());
		grey2SecSignIdComponentFactory.setButtonOverFontColor(options.getGreyOverFontColor());

		secSignIdLoginButton =
			yellowSecSignIdComponentFactory.createTextButton(CertificateMessages.getMessage(93070045), 71);
		loginButton =
			yellowSecSignIdComponentFactory.createTextButton(CertificateMessages.getMessage(93070031), 200);
		cancelButton = 
			defaultLoginComponentFactory.createButtonWithFallback("gfx/bAbbrOff.gif", "gfx/bAbbrOn.gif", CertificateMessages.getMessage(91000000), 71);
		openSoftKeyButton = 
			yellowSecSignIdComponentFactory.createTextButton(CertificateMessages.getMessage(92000805), 71);
		// Carries the same label as `openSoftKeyButton`; both dispatch to `loadSoftKeyFile`, and
		// the grey style marks that a key is already loaded.
		softKeyLoadedButton = 
			grey2SecSignIdComponentFactory.createTextButton(CertificateMessages.getMessage(92000805), 71);
		confirmPasswordButton = 
			defaultLoginComponentFactory.createTextButton(CertificateMessages.getMessage(93070032), 200);

		// Layout panel
		setLayout(null);
		// With the null layout manager every child must receive explicit bounds or a location,
		// otherwise it is laid out with zero size.
		setSize(550, 457);

		// SecSign ID
		secSignIdPanel.setBounds(0, 38, 539, 106);
		secSignIdPanel.setLayout(null);
		// Visibility comes from the options alone; nothing in the page shows the panel again once
		// the ID route succeeds and hides it.
		secSignIdPanel.setVisible(options.isSecSignIdAllowed());
		add(secSignIdPanel);

		stepOneLabel.setText("1.");
		stepOneLabel.setFont(hugeFont);
		stepOneLabel.setBounds(11, 0, 40, 30);
		secSignIdPanel.add(stepOneLabel);
		secSignIdLabel.setText("SecSign ID: ");
		secSignIdLabel.setFont(boldFont);
		secSignIdLabel.setBounds(50, 6, 74, 20);
		secSignIdPanel.add(secSignIdLabel);

		// The same text works as a placeholder: `startSecSignIdLogin` treats a field still equal
		// to it as no ID entered.
		defaultUserIdHint = "SecSign ID";

		// A dialog name from the controller prefills the field in normal colour; otherwise the
		// grey placeholder is shown.
		String dialogName = getSecRouterContext().getDialogName();
		if (null != dialogName)
			secSignIdField.setText(dialogName);
		else
		{
			secSignIdField.setText(defaultUserIdHint);
			secSignIdField.setForeground(Color.GRAY);
		}

		secSignIdField.setBounds(124, 6, 209, 20);
		secSignIdField.addFocusListener(new UserIdFocusHandler());
		secSignIdPanel.add(secSignIdField);

		stepTwoLabel.setText("2.");
		stepTwoLabel.setFont(hugeFont);
		stepTwoLabel.setBounds(12, 30, 40, 30);
		secSignIdPanel.add(stepTwoLabel);

		passIconLabel.setBounds(430, 0, 88, 88);
		secSignIdPanel.add(passIconLabel);

		// Waiting notice for the remote session, shown while polling and hidden again by
		// `setControlsEnabled(true)`.
		statusLabel2.setFont(boldFont);
		statusLabel2.setBounds(50, 40, 258, 20);
		statusLabel2.setText(CertificateMessages.getMessage(93130041));
		secSignIdPanel.add(statusLabel2);

		secSignIdLoginButton.setCursor(handCursor);
		secSignIdLoginButton.setLocation(340, 6);
		secSignIdPanel.add(secSignIdLoginButton);

		secSignIdHintLabel.setText(CertificateMessages.getMessage(93070038));
		secSignIdHintLabel.setFont(plainFont);
		secSignIdHintLabel.setBounds(50, 62, 370, 45);
		secSignIdPanel.add(secSignIdHintLabel);

		// Cert Name Panel
		softKeyPanel.setBounds(0, 150, 539, 137);
		softKeyPanel.setLayout(null);
		add(softKeyPanel);

		stepThreeLabel.setText("3.");
		stepThreeLabel.setFont(hugeFont);
		stepThreeLabel.setBounds(12, 4, 40, 30);
		softKeyPanel.add(stepThreeLabel);

		cardReaderInfoLabel.setFont(titleFont);
		cardReaderInfoLabel.setBounds(50, 10, 450, 20);
		cardReaderInfoLabel.setText(CertificateMessages.getMessage(93070039));
		softKeyPanel.add(cardReaderInfoLabel);

		cardReaderIdLabel.setFont(titleFont);
		cardReaderIdLabel.setBounds(50, 32, 450, 20);
		softKeyPanel.add(cardReaderIdLabel);

		certNameLabel.setFont(titleFont);
		certNameLabel.setBounds(50, 54, 450, 20);
		softKeyPanel.add(certNameLabel);

		// Starts hidden and disabled; `refreshCertInfo` shows it only for a soft certificate with
		// keyboard entry, and `setControlsEnabled(true)` enables it.
		pinField.setBounds(47, 80, 284, 20);
		pinField.setVisible(false);
		pinField.setEnabled(false);
		// Echo char zero shows the hint as readable text; `PinFocusHandler` switches to `*`
		// masking once the user focuses the field.
		pinField.setEchoChar('\0');
		pinField.setForeground(Color.GRAY);
		pinField.setFont(titleFont);
		pinField.addFocusListener(new PinFocusHandler());
		softKeyPanel.add(pinField);

		loginButton.setCursor(handCursor);
		loginButton.setFont(boldFont);
		loginButton.setLocation(128, 105);
		// Stays disabled until the first `setControlsEnabled(true)` call.
		loginButton.setEnabled(false);
		softKeyPanel.add(loginButton);

		//Cardpanel
		cardPanel.setBounds(0, 293, 539, 106);
		cardPanel.setLayout(null);
		// The software key panel depends only on its option, independent of the ID panel.
		cardPanel.setVisible(options.isSoftwareKeyAllowed());
		add(cardPanel);

		cardStepLabel.setText("3.");
		cardStepLabel.setFont(hugeFont);
		cardStepLabel.setBounds(12, 4, 40, 30);
		cardPanel.add(cardStepLabel);

		cardInfoLabel.setFont(titleFont);
		cardInfoLabel.setBounds(50, 5, 450, 20);
		cardInfoLabel.setText(CertificateMessages.getMessage(93070040));
		cardPanel.add(cardInfoLabel);

		// Both file buttons start hidden; `showKeyState` reveals exactly one of them depending on
		// `softKeyNotLoaded`.
		openSoftKeyButton.setLocation(51, 81);
		openSoftKeyButton.setVisible(false);
		openSoftKeyButton.setEnabled(false);
		cardPanel.add(openSoftKeyButton);

		softKeyLoadedButton.setLocation(51, 81);
		softKeyLoadedButton.setVisible(false);
		softKeyLoadedButton.setEnabled(false);
		cardPanel.add(softKeyLoadedButton);

		softKeyNameLabel.setFont(titleFont);
		softKeyNameLabel.setBounds(50, 31, 450, 20);
		softKeyNameLabel.setVisible(false);
		cardPanel.add(softKeyNameLabel);

		// The password placeholder is loaded before the field is configured, because the field's
		// initial text and its focus handler depend on it.
		defaultPasswordHint = CertificateMessages.getMessage(92001309);

		softKeyPasswordField.setFont(boldFont);
		softKeyPasswordField.setBounds(47, 54, 284, 20);
		softKeyPasswordField.setVisible(false);
		softKeyPasswordField.setEnabled(false);
		softKeyPasswordField.setText(defaultPasswordHint);
		softKeyPasswordField.setEchoChar('\0');
		softKeyPasswordField.setForeground(Color.GRAY);
		// This field has no action listener; the Enter key reaches `confirmSoftKeyPassword` only
		// through `EnterKeyAdapter`.
		softKeyPasswordField.addKeyListener(new EnterKeyAdapter());
		softKeyPasswordField.addFocusListener(new SoftKeyPasswordFocusHandler());
		cardPanel.add(softKeyPasswordField);

		confirmPasswordButton.setLocation(128, 81);
		confirmPasswordButton.setVisible(false);
		confirmPasswordButton.setEnabled(false);
		cardPanel.add(confirmPasswordButton);

		// cancel button
		cancelButton.setLocation(0, 403);
		cancelButton.setFont(boldFont);
		cancelButton.setCursor(handCursor);
		// Keyboard mnemonics: `A` triggers cancel and `L` triggers the card login button.
		cancelButton.setMnemonic('A');
		loginButton.setMnemonic('L');

		add(cancelButton);
		loginButton.setToolTipText(login.getMessage(93070013));
		secSignIdLoginButton.setToolTipText(login.getMessage(93070011));
		confirmPasswordButton.setToolTipText(login.getMessage(93070013));
		openSoftKeyButton.setToolTipText(login.getMessage(93130039));
		softKeyLoadedButton.setToolTipText(login.getMessage(93130039));
		cancelButton.setToolTipText(login.getMessage(91000000));

		certNameLabel.setForeground(highlightColor);
		cardReaderInfoLabel.setForeground(highlightColor);
		cardReaderIdLabel.setForeground(highlightColor);
		softKeyNameLabel.setBackground(backgroundColor);
		softKeyNameLabel.setForeground(foregroundColor);
		loginButton.setAlignment(2);
		secSignIdLoginButton.setAlignment(2);
		cancelButton.setAlignment(0);
		// One dispatcher instance serves all eight sources; `dispatchAction` tells them apart by
		// identity.
		ActionDispatcher actionDispatcher = new ActionDispatcher();
		loginButton.addActionListener(actionDispatcher);
		secSignIdLoginButton.addActionListener(actionDispatcher);
		secSignIdField.addActionListener(actionDispatcher);
		pinField.addActionListener(actionDispatcher);
		softKeyLoadedButton.addActionListener(actionDispatcher);
		openSoftKeyButton.addActionListener(actionDispatcher);
		confirmPasswordButton.addActionListener(actionDispatcher);
		cancelButton.addActionListener(actionDispatcher);
	}

	@Override
	public void onEnter()
	{
		// Enlarges the page beyond the 550 by 457 used in `build` when it is entered.
		setSize(650, 550);
		// Registration makes card removal reach `smartCardRemoved`; `tryLoadSoftKey` may detach
		// and reattach this during a key login.
		getSecRouterContext().setListener(this);

		SecRouterLogin login = getSecRouterContext().getLogin();
		loginButton.requestFocus();
		// Restores a stored software key before any card action, so the password field can take
		// focus ahead of the card controls.
		showKeyState();

		// With the auto search option, an already accepted certificate goes straight to
		// authentication and an unchecked one starts the card reading thread; without the option
		// nothing starts until the user acts.
		if (certOk)
		{
			if (login.getSettings().isSmartCardAutoSearch())
			{
				startAuthentication();
			}
		}
		else
		{
			if (login.getSettings().isSmartCardAutoSearch())
				startLoginThread();
		}
		setStatusText("");
	}

	/**
	 * The page manager is cast to `DialogController`, so this page works only under such a
	 * controller.
	 */
	public DialogController getSecRouterContext()
	{
		return (DialogController) super.getPageManager();
	}

	final void startLoginThread()
	{
		new LoginThread().start();
	}

	/**
	 * Returns true without further checks unless the certificate is a soft one and the login
	 * demands a PIN. With pinpad entry the PIN stays null and is handed to `loginWithSecSignId` as
	 * is. An empty PIN, a null hint or text still equal to the hint shows a dialog and refocuses
	 * the field. A failed login is logged and yields false, leaving the typed PIN in place.
	 */
	private final boolean validatePin()
	{
		final SecRouterLogin login = getPageManager().getLogin();

		String pin = null;
		if (certIsSoft && login.isPinRequired())
		{
			if (!pinpadEntry)
			{
				pin = pinField.getText().trim();
				// The hint is compared with the untrimmed text, while the emptiness check uses the
				// trimmed PIN.
				if (pin.isEmpty() || null == pinHint || pinHint.equals(pinField.getText()))
				{
					login.getGuiFactory().createMessageDialog(getWindow(), login.getMessage(93100017)).setVisible(true);
					pinField.requestFocus();
					return false;
				}
			}

			try
			{
				login.loginWithSecSignId(pin);
			}
			catch (Exception e)
			{
				Logger.logException(e);
				return false;
			}
			// The PIN is cleared only after a successful login.
			pinField.setText("");
		}
		return true;
	}

	/**
	 * Loads the key again without saving it and with the listener detached during the login call;
	 * on error the message is shown and the password dropped, so the user must type it again.
	 */
	private final boolean checkSoftKey()
	{
		final SecRouterLogin login = getPageManager().getLogin();
		final String tryLoadSoftKey = tryLoadSoftKey(false, false);

		if (null != tryLoadSoftKey)
		{
			login.getGuiFactory().createMessageDialog(getWindow(), tryLoadSoftKey).setVisible(true);
			softKeyPassword = null;
			return false;
		}

		return true;
	}

	/**
	 * Enter in the ID field starts the ID login like its button does, and Enter in the PIN field
	 * retries card authentication; any other source is ignored.
	 */
	private final void dispatchAction(Object source)
	{
		if (source == secSignIdLoginButton || source == secSignIdField)
		{
			startSecSignIdLogin();
		}
		else if (source == loginButton)
		{
			startAuthentication();
		}
		else if (source == pinField)
		{
			retryLogin();
		}
		else if (source == cancelButton)
		{
			cancelLogin();
		}
		else if (source == openSoftKeyButton || source == softKeyLoadedButton)
		{
			loadSoftKeyFile();
		}
		else if (source == confirmPasswordButton)
		{
			confirmSoftKeyPassword();
		}
	}

	/**
	 * Decides `certOk` for the card currently held by the login. A card of type `NpaPaceCard` is
	 * refused and its TLS closed. Otherwise the first listed signature certificate is checked: a
	 * missing one (for example an empty list, which throws) shows an error, a pseudonym can be
	 * rejected by option, and expiry is measured in days. Any exception anywhere is only logged
	 * and skips the field clearing at the end.
	 */
	private final void checkCertificate()
	{
		try
		{
			SecRouterLogin login = getSecRouterContext().getLogin();

			if (null != login)
			{
				if (login.getCertificate() instanceof NpaPaceCard)
				{
					login.closeTls();
					certOk = false;
					login.getGuiFactory().createMessageDialog(getWindow(), login.getMessage(93070026)).setVisible(true);
				}
				else
				{
					X509Cert cert = null;
					try
					{
						// An empty result or a failure here leaves `cert` null, so `certOk` stays
						// false below.
						cert = login.listSignatures()[0];
					}
					catch (Exception e)
					{
						Logger.logException(e);
						login.getGuiFactory().createMessageDialog(getWindow(), login.getMessage(93070014)).setVisible(true);
					}

					certOk = false;
					if (null != cert)
					{
						boolean pseudonymOk = true;
						if (login.getOptions().isCertAllowPseudonym() == false && cert.hasPseudonym())
						{
							pseudonymOk = false;
							login.getGuiFactory().createMessageDialog(getWindow(), login.getMessage(93070015)
								+ cert.getSubject().getCommonName() + login.getMessage(93070016)).setVisible(true);
						}

						// With a warning threshold of 30 and 10 days left, the warning dialog
						// appears and the certificate is still accepted; with -1 days left, the
						// expiry dialog shows the end date and `certOk` stays false.
						int daysValid = login.getCertificateDaysLeft();

						if (daysValid >= 0)
						{
							if (login.getOptions().getCertExpireWarnDays() > daysValid)
							{
								login.getGuiFactory().createMessageDialog(getWindow(), login.getMessage(93070023) + " " + daysValid + " "
									+ login.getMessage(93070024)).setVisible(true);
							}
							if (pseudonymOk)
							{
								certNameLabel.setText(cert.getSubject().toDisplayString());
								certNameLabel.setVisible(true);
								certOk = true;
							}
						}
						else
						{
							Logger.logInfo("cert expired since " + cert.getNotAfter());
							DateFormat df = DateFormat.getDateInstance(DateFormat.FULL);
							login.getGuiFactory().createMessageDialog(getWindow(), login.getMessage(93070025) + " "
								+ df.format(cert.getNotAfter()) + ".").setVisible(true);
						}
					}
				}
			}
			// A rejected certificate leaves no old name, reader id or status text on screen.
			if (!certOk)
			{
				clearLoginFields();
			}
		}
		catch (Exception e)
		{
			Logger.logException(e);
		}
	}

	private final void clearLoginFields()
	{
		String empty = "";
		certNameLabel.setText(empty);
		cardReaderIdLabel.setText(empty);
		setStatusText(empty);
	}

	/**
	 * Restores a key saved earlier from the options and the data file under the configuration
	 * directory. `readSoftKey` fills `fileNames` as an out parameter, and the first name becomes
	 * the key file name used when saving again. When no signer name comes back, the buttons and
	 * `softKeyNotLoaded` are left as they were.
	 */
	private final void loadSoftKeyData()
	{
		SecRouterLogin login = getSecRouterContext().getLogin();

		softKeyBytes = null;
		certBytes = null;

		softKeyDataFile = login.getConfigDir() + File.separator + "softwareKeyData.base64";

		if (null == softKeyBytes)
		{
			SecSignOptions options = login.getSettings();

			String softwareKey = options.getSoftwareKey();
			String softwareCert = options.getSoftwareCert();
			certSubject = options.getSoftwareCertHolder();
			boolean softKeyFileMustExist = options.isSoftKeyFileMustExist();

			LinkedList fileNames = new LinkedList();
			SoftKeyInfo softKeyInfo =
				SoftKeyFiles.readSoftKey(softwareKey, softwareCert, certSubject, softKeyDataFile, softKeyFileMustExist, fileNames);
			certSubject = (null == softKeyInfo) ? null : softKeyInfo.getSignerName();

			if (null != certSubject)
			{
				softKeyNameLabel.setText(certSubject);

				softKeyBytes = softKeyInfo.getEncryptedKey();
				certBytes = softKeyInfo.getCertificate();
				if (!fileNames.isEmpty())
					softKeyFileName = (String) fileNames.getFirst();

				openSoftKeyButton.setVisible(false);
				softKeyLoadedButton.setVisible(true);
				softKeyNotLoaded = false;
			}
		}
	}

	/**
	 * Reloads stored data, then shows the matching file button; with key bytes present the
	 * password field and confirm button appear and take focus.
	 */
	private final void showKeyState()
	{
		loadSoftKeyData();

		if (softKeyNotLoaded)
		{
			openSoftKeyButton.setVisible(true);
		}
		else
		{
			softKeyLoadedButton.setVisible(true);
		}

		if (softKeyBytes != null)
		{
			certNameLabel.setVisible(false);
			softKeyNameLabel.setVisible(true);
			softKeyPasswordField.setVisible(true);
			confirmPasswordButton.setVisible(true);
			softKeyPasswordField.requestFocus();
		}
	}

	/**
	 * Resets all key state and the password field before asking for a file, so a cancelled dialog
	 * leaves nothing loaded. The chosen file is read whole into `softKeyBytes`; a read error shows
	 * a dialog and keeps the bytes null. Directory and file name are joined without adding a
	 * separator.
	 */
	private final void loadSoftKeyFile()
	{
		cardReaderInfoLabel.setText("");
		certNameLabel.setText("");
		softKeyNameLabel.setVisible(false);
		softKeyPasswordField.setVisible(false);
		confirmPasswordButton.setVisible(false);

		softKeyBytes = null;
		certBytes = null;
		certSubject = null;
		softKeyPassword = null;

		softKeyPasswordField.setText(defaultPasswordHint);
		softKeyPasswordField.setEchoChar('\0');
		softKeyPasswordField.setForeground(Color.GRAY);

		// List of extensions handed to the file request, covering the formats `tryLoadSoftKey` can
		// parse.
		String fileTypes = "pkcs8; p8; pkcs12; p12; pfx";

		SecRouterLogin login = getSecRouterContext().getLogin();
		FileSelection fileSelection = login.requestResult(fileTypes, null, CertificateMessages.getMessage(91000058));
		if (null != fileSelection)
		{
			String path = fileSelection.getDirectory();
			String fileName = fileSelection.getFileName();
			if (null != path && null != fileName)
			{
				softKeyFileName = path + fileName;
				try
				{
					softKeyBytes = FileUtil.readFileBytes(softKeyFileName);
					softKeyNameLabel.setText(fileName);
					softKeyNameLabel.setVisible(true);
					openSoftKeyButton.setVisible(false);
					softKeyLoadedButton.setVisible(true);
					softKeyNotLoaded = false;
				}
				catch (IOException e)
				{
					Logger.logError("Can not read soft key file " + softKeyFileName + " : " + e);
					login.getGuiFactory().createMessageDialog(getWindow(), CertificateMessages.getMessage(93070044)).setVisible(true);
				}
			}
		}

		// Same reveal as in `showKeyState`; it runs only when the file was read.
		if (softKeyBytes != null)
		{
			certNameLabel.setVisible(false);
			softKeyNameLabel.setVisible(true);
			softKeyPasswordField.setVisible(true);
			confirmPasswordButton.setVisible(true);
			softKeyPasswordField.requestFocus();
		}

	}

	/**
	 * Reads the password, treating the untouched placeholder as none; for example, a field still
	 * showing the placeholder gives length 0 and the error dialog. Otherwise the controls hide and
	 * the key is loaded with saving on and the current listener kept. Failure restores the
	 * placeholder and redisplays the key state. Success runs `checkCertificate`, and only an
	 * accepted certificate leads to `startSoftKeyAuthentication`, which loads the key a second
	 * time.
	 */
	private final void confirmSoftKeyPassword()
	{
		softKeyPassword = softKeyPasswordField.getText().trim();
		if (null == defaultPasswordHint || defaultPasswordHint.equals(softKeyPassword))
			softKeyPassword = null;

		SecRouterLogin login = getSecRouterContext().getLogin();
		if ((null == softKeyPassword ? 0 : softKeyPassword.length()) < 1)
		{
			login.getGuiFactory().createMessageDialog(getWindow(), CertificateMessages.getMessage(93070042)).setVisible(true);
		}
		else
		{
			softKeyPasswordField.setVisible(false);
			softKeyNameLabel.setVisible(false);
			softKeyLoadedButton.setVisible(false);
			openSoftKeyButton.setVisible(false);
			confirmPasswordButton.setVisible(false);

			String error = tryLoadSoftKey(true, true);
			if (null != error)
			{
				login.getGuiFactory().createMessageDialog(getWindow(), CertificateMessages.getMessage(10020105)).setVisible(true);
				softKeyPassword = null;
				softKeyPasswordField.setText(defaultPasswordHint);
				softKeyPasswordField.setEchoChar('\0');
				softKeyPasswordField.setForeground(Color.GRAY);
			}
			else
			{
				checkCertificate();
			}
			// The confirm button returns only on success; after an error `showKeyState` shows it
			// again.
			confirmPasswordButton.setVisible(null == error);

			if (null == error && certOk)
			{
				startSoftKeyAuthentication();
			}
			else
			{
				showKeyState();
			}
		}
	}

	/**
	 * Returns null on success or an error text. The bytes are first parsed as encrypted key info;
	 * if that throws, they are opened as a PKCS#12 keystore with the same password, which drops
	 * any separate certificate and takes the subject from the first chain. Only the first form
	 * asks for a certificate file when none is known. Both parse failures are logged and reported
	 * as one message.
	 */
	private final String tryLoadSoftKey(boolean saveSoftKeyData, boolean useExistingListener)
	{
		final SecRouterLogin login = getSecRouterContext().getLogin();
		boolean tryParsePassword = false;

		try
		{
			PrivateKeyInfoCrypto.parseEncryptedKeyInfo(new ByteArrayInputStream(softKeyBytes), softKeyPassword);
			tryParsePassword = true;
		}
		catch (Exception ex)
		{
			ByteArrayInputStream stream = new ByteArrayInputStream(softKeyBytes);
			try
			{
				Pkcs12Keystore pkcs12Keystore = new Pkcs12Keystore(stream, softKeyPassword);
				certBytes = null;
				X509Cert[] cert = pkcs12Keystore.getSignatureChains();
				if (null != cert && cert.length > 0)
				{
					certSubject = cert[0].getSubject().getCommonName();
				}
			}
			catch (Exception ex2)
			{
				Logger.logException(ex);
				Logger.logException(ex2);
				return "Private key cannot be parsed: " + ex2.getMessage();
			}
		}

		// Set only when the first parse succeeded; the keystore path carries its own certificates
		// and skips this step.
		if (tryParsePassword)
		{
			if (null == certBytes)
			{
				String fileTypes = "der; cer";
				FileSelection fileSelection = login.requestResult(fileTypes, null, CertificateMessages.getMessage(91000059));
				// A cancelled certificate selection keeps `certBytes` null; the key is then passed
				// to `SoftKey` without a certificate array.
				if (null != fileSelection)
				{
					String path = fileSelection.getDirectory();
					String fileName = fileSelection.getFileName();
					if (null != path && null != fileName)
					{
						String softKeyCertFilename2 = path + fileName;
						try
						{
							certBytes = FileUtil.readFileBytes(softKeyCertFilename2);
						}
						catch (IOException e)
						{
							return "Can not read soft cert file " + softKeyCertFilename2 + " : " + e;
						}
					}
				}
			}

			try
			{
				// A parse failure is only logged, so the login below still runs with the previous
				// subject.
				certSubject = (new X509Cert(certBytes)).getSubject().toDisplayString();
			}
			catch (Exception ex)
			{
				Logger.logError("Could not parse software certificate: " + ex.getMessage());
				Logger.logException(ex);
			}
		}
		try
		{
			// When `useExistingListener` is false, the controller holds no listener during the key
			// login and gets this page back only after that call returns without throwing.
			if (!useExistingListener)
			{
				getSecRouterContext().setListener((SignUnitChangeListener) null);
			}

			login.loginWithKey(new SoftKey(softKeyBytes, null == certBytes ? null : new byte[][] { certBytes }), softKeyPassword);

			if (!useExistingListener)
			{
				getSecRouterContext().setListener(this);
			}

			softKeyNameLabel.setText(certSubject);

			// Only a confirmed password saves key, certificate, subject and file name, for
			// `loadSoftKeyData` to restore later.
			if (saveSoftKeyData)
			{
				SoftKeyFiles.writeSoftKeyFile(softKeyBytes, certBytes, certSubject, softKeyFileName, softKeyDataFile);
			}

			return null;
		}
		catch (Exception e)
		{
			return "Error: " + e;
		}
	}

	/**
	 * Sign unit changes get no reaction on this page.
	 */
	@Override
	public void onSignUnitChanged(SignUnit unit, AbstractCard card, SignerStatusCallback callback)
	{		
	}

	/**
	 * Clears the reader info, certificate name and status, and drops `certOk`, so the next
	 * authentication starts a fresh card read.
	 */
	@Override
	public void smartCardRemoved()
	{
		updateCardReaderInfo();
		clearLoginFields();
		certOk = false;
		setStatusText("");
	}

	/**
	 * The info label is emptied first, so it stays blank if reading the card throws; it then shows
	 * the serial number and the id label the card version.
	 */
	private final void updateCardReaderInfo()
	{
		try
		{
			cardReaderInfoLabel.setText("");
			SecRouterLogin login = getSecRouterContext().getLogin();
			String serial = login.getCertificate().getSerialNumber();
			cardReaderInfoLabel.setText(serial);
			String label = login.getCertificate().getCardVersion();
			cardReaderIdLabel.setText(label);
		}
		catch (Exception e)
		{
			Logger.logWarning("Could not show card reader information: " + e.getMessage());
			Logger.logException(e);
		}
	}

	/**
	 * Reads the card away from the calling thread. The steps run in order: connect, refuse a card
	 * still holding its transport PIN, reset `certOk`, show reader data, check the certificate,
	 * refresh the PIN hint, and authenticate only if the certificate passed. Each connect failure
	 * shows or logs an error and ends the thread early.
	 */
	class LoginThread extends Thread
	{
		@Override
		public void run()
		{
			final SecRouterLogin login = getSecRouterContext().getLogin();

			try
			{
				login.connect(false, null);
			}
			catch (IOException e)
			{
				Logger.logException(e);
				String errCardHandling2 = login.getMessage(93070017);
				Logger.logInfo(errCardHandling2 + e);
				login.getGuiFactory().createMessageDialog(getWindow(), errCardHandling2 + e.getMessage()).setVisible(true);
				// After an I/O failure the controller is sent to the same error text that was
				// shown in the dialog.
				getSecRouterContext().navigateTo(errCardHandling2);
				return;
			}
			catch (SecSignerException se)
			{
				Logger.logException(se);
				Logger.logInfo("initCryptoCardAdapter: " + se);
				// Each listed status has its own message; any other status gets a generic message
				// followed by the exception text.
				switch (se.getStatus())
				{
					case 600:
					{
						login.getGuiFactory().createMessageDialog(getWindow(), login.getMessage(93070018))
							.setVisible(true);
						break;
					}
					case 601:
					{
						login.getGuiFactory().createMessageDialog(getWindow(), login.getMessage(93070019) + se.getMessage())
							.setVisible(true);
						break;
					}
					case 605:
					{
						login.getGuiFactory().createMessageDialog(getWindow(), login.getMessage(93070020)).setVisible(true);
						break;
					}
					case 606:
					{
						login.getGuiFactory().createMessageDialog(getWindow(), login.getMessage(93070021)).setVisible(true);
						break;
					}
					default:
					{
						login.getGuiFactory().createMessageDialog(getWindow(), login.getMessage(93070022) + se).setVisible(true);
					}
				}
				return;
			}
			catch (Exception e)
			{
				Logger.logException(e);
				Logger.logError("Smart card reading error: " + e);
				return;
			}
			// check whether the authentication transport PIN has already been replaced by a user PIN

			try
			{
				AbstractCard card = login.getCertificate();
				if (card instanceof LockableCardChannel)
				{
					// Defaults to true, so a failed check lets the login continue rather than
					// block it.
					boolean noAuthenticationTransportPin = true;
					try
					{
						// A busy channel is taken to mean the transport PIN is still set.
						noAuthenticationTransportPin = !((LockableCardChannel) card).isBusy();
					}
					catch (Exception e)
					{
						Logger.logError("Could not check wether the authentication transport PIN has been replaced with a user PIN already: "
							+ e.getMessage());
						Logger.logException(e);
					}

					// While the transport PIN is still set, the user is told and TLS is closed.
					// The thread then ends without checking the certificate.
					if (!noAuthenticationTransportPin)
					{
						Logger.logError("No authentication PIN has been set yet");
						Logger.logError(login.getMessage(12000012));

						login.getGuiFactory().createMessageDialog(getWindow(), login.getMessage(12000012)).setVisible(true);
						login.closeTls();
						return;
					}
				}
			}
			catch (Exception e)
			{
			}

			// Reset before the check, so a certificate accepted on an earlier run cannot carry
			// over to a new card.
			certOk = false;
			updateCardReaderInfo();
			checkCertificate();
			refreshCertInfo();

			if (certOk)
				startAuthentication();
		}

		public LoginThread()
		{
		}
	}

	/**
	 * Placeholder behaviour: on focus the hint text is removed and masking starts; leaving the
	 * field empty restores the grey readable hint.
	 */
	class SoftKeyPasswordFocusHandler implements FocusListener
	{
		@Override
		public void focusGained(FocusEvent e)
		{
			if (null == defaultPasswordHint || defaultPasswordHint.equals(softKeyPasswordField.getText()))
			{
				// `setText(null)` on a Swing text component clears it.
				softKeyPasswordField.setText(null);
			}
			softKeyPasswordField.setEchoChar('*');
			softKeyPasswordField.setForeground(Color.BLACK);
		}

		@Override
		public void focusLost(FocusEvent e)
		{
			if (softKeyPasswordField.getText().isEmpty())
			{
				softKeyPasswordField.setText(defaultPasswordHint);
				softKeyPasswordField.setEchoChar('\0');
				softKeyPasswordField.setForeground(Color.GRAY);
			}
		}

	}

	/**
	 * Enter released in the password field confirms it; other keys go to the default handling.
	 */
	class EnterKeyAdapter extends KeyAdapter
	{
		@Override
		public void keyReleased(KeyEvent e)
		{
			if (e.getKeyChar() == '\n')
				confirmSoftKeyPassword();
			else
				super.keyReleased(e);
		}
	}

	/**
	 * Same placeholder pattern for the ID field without masking; unlike the password handler it
	 * assumes `defaultUserIdHint` is not null, which `build` ensures.
	 */
	class UserIdFocusHandler implements FocusListener
	{

		@Override
		public void focusGained(FocusEvent e)
		{
			if (defaultUserIdHint.equals(secSignIdField.getText()))
			{
				secSignIdField.setText(null);
			}
			secSignIdField.setForeground(Color.BLACK);
		}

		@Override
		public void focusLost(FocusEvent e)
		{
			if (secSignIdField.getText().isEmpty())
			{
				secSignIdField.setText(defaultUserIdHint);
				secSignIdField.setForeground(Color.GRAY);
			}
		}

	}

	/**
	 * Same pattern for the PIN; a null hint counts as placeholder, so focus clears the field, and
	 * on leaving an empty field it is set back to the null hint.
	 */
	class PinFocusHandler implements FocusListener
	{
		@Override
		public void focusGained(FocusEvent e)
		{
			if (null == pinHint || pinHint.equals(pinField.getText()))
			{
				pinField.setText(null);
			}
			pinField.setEchoChar('*');
			pinField.setForeground(Color.BLACK);
		}

		@Override
		public void focusLost(FocusEvent e)
		{
			if (pinField.getText().isEmpty())
			{
				pinField.setText(pinHint);
				pinField.setEchoChar('\0');
				pinField.setForeground(Color.GRAY);
			}
		}

	}
	/**
	 * Works out whether the card counts as soft (a `SignatureToken` that is not a `SoftKeyReader`)
	 * and whether the pinpad applies. It then shows or hides the PIN field, moves focus, and
	 * builds the PIN hint from the card state and its progress and retry counts. Read errors are
	 * logged and leave the soft flag at whatever it had reached.
	 */
	private final void refreshCertInfo()
	{
		final SecRouterLogin login = getPageManager().getLogin();

		pinpadEntry = false;
		certIsSoft = false;
		int progress = 0;
		int retries = 0;
		String state = null;
		boolean usePinpad = login.getOptions().isUsePinpad();
		try
		{
			AbstractCard card = login.getCertificate();
			certIsSoft = (card instanceof SignatureToken && !(card instanceof SoftKeyReader));
			if (certIsSoft)
			{
				SignatureToken certCard = (SignatureToken) card;
				progress = certCard.getProgress();
				retries = certCard.getRetries();
				state = certCard.getState();
				pinpadEntry = usePinpad && card.isCardPresent();
			}
		}
		catch (Exception e)
		{
			Logger.logException(e);
		}
		// The PIN field is visible only for an accepted soft certificate with keyboard entry;
		// otherwise focus goes to the login button.
		pinField.setVisible((certOk && certIsSoft && !pinpadEntry));
		if (certOk && certIsSoft && !pinpadEntry)
			pinField.requestFocus();
		else
			loginButton.requestFocus();
		if (certOk && certIsSoft)
		{
			String progressString = "";
			// Differing counts use the two-value message, for example 2 and 3; equal counts, for
			// example 3 and 3, use the one-value form.
			if (progress != retries)
			{
				progressString =
					CertificateMessages.formatMessage(90000301, new String[] {
						Integer.toString(progress), Integer.toString(retries)});
			}
			else
			{
				progressString = AbstractSecSigner.formatMessage(90000302, Integer.toString(progress));
			}

			// With a pinpad the hint stays empty, so the hidden field holds no text.
			pinHint = "";
			if (!pinpadEntry)
			{
				pinHint = state + " " + progressString;
				// The concatenation always contains the space, so `charAt(0)` never fails; a state
				// of `pin ok` becomes `Pin ok` plus the progress text.
				pinHint = Character.toUpperCase(pinHint.charAt(0)) + pinHint.substring(1);
			}
			pinField.setText(pinHint);
		}
		setStatusText("");
	}

	/**
	 * Toggles every input, including the inherited back button; enabling also hides the waiting
	 * notice.
	 */
	private final void setControlsEnabled(boolean enabled)
	{
		openSoftKeyButton.setEnabled(enabled);
		softKeyLoadedButton.setEnabled(enabled);
		confirmPasswordButton.setEnabled(enabled);
		loginButton.setEnabled(enabled);
		secSignIdLoginButton.setEnabled(enabled);
		backButton.setEnabled(enabled);
		cancelButton.setEnabled(enabled);
		secSignIdField.setEnabled(enabled);
		pinField.setEnabled(enabled);
		softKeyPasswordField.setEnabled(enabled);
		if (enabled)
		{
			statusLabel2.setVisible(false);
			secSignIdLoginButton.setEnabled(enabled);
		}
	}

	/**
	 * Controls are disabled for the duration. Without an accepted certificate a card reading
	 * thread starts, and it calls back here after a good check. With one, the PIN is validated and
	 * the dialog closed under `authenticatedUserName`, which is null unless the ID route succeeded
	 * first. Controls are always re-enabled at the end.
	 */
	final void startAuthentication()
	{
		setControlsEnabled(false);
		SecRouterLogin login = getSecRouterContext().getLogin();

		if (!certOk)
		{
			new LoginThread().start();
		}
		else
		{
			if (validatePin())
			{
				// The success view is shown only when `closeDialog` returns true; otherwise the
				// page stays as it was.
				boolean kicked = getSecRouterContext().closeDialog(authenticatedUserName);
				
				if (kicked)
				{
					cardReaderInfoLabel.setText(AbstractSecSigner.formatMessage(93070036, authenticatedUserName));
					cardReaderIdLabel.setText(login.getMessage(93070035));

					cardReaderInfoLabel.setVisible(true);
					certNameLabel.setVisible(false);
					loginButton.setVisible(false);
					// The page keeps a fresh, unattached password field from here on.
					pinField = new JPasswordField();
					secSignIdPanel.setVisible(false);
					cardPanel.setVisible(false);
					// A check mark replaces the step number to show completion.
					stepThreeLabel.setText("\u2713");
					backButton.requestFocus();
				}
			}
		}
		setControlsEnabled(true);
	}

	/**
	 * Mirrors `startAuthentication` for the software key: reloads the key through `checkSoftKey`
	 * and, on success, shows the result in the key panel and hides the other panels.
	 */
	final void startSoftKeyAuthentication()
	{
		setControlsEnabled(false);
		SecRouterLogin login = getSecRouterContext().getLogin();

		if (checkSoftKey())
		{
			boolean kicked = getSecRouterContext().closeDialog(authenticatedUserName);

			if (kicked)
			{
				cardInfoLabel.setText(AbstractSecSigner.formatMessage(93070034, authenticatedUserName));
				softKeyNameLabel.setText(login.getMessage(93070035));

				softKeyNameLabel.setVisible(true);
				confirmPasswordButton.setVisible(false);
				secSignIdPanel.setVisible(false);
				softKeyPanel.setVisible(false);
				cardStepLabel.setText("\u2713");
				backButton.requestFocus();
			}
		}

		setControlsEnabled(true);
	}

	/**
	 * Starts a remote ID session. A field still holding the placeholder counts as no ID and
	 * returns at once. A missing session only logs and re-enables. With a session, the icon is
	 * shown and `AuthSessionStateThread` polls, while only cancel stays enabled until polling
	 * ends.
	 */
	final void startSecSignIdLogin()
	{
		setControlsEnabled(false);
		SecRouterLogin login = getSecRouterContext().getLogin();
		authenticatedUserName = null;

		secSignIdUserName = secSignIdField.getText();
		if (defaultUserIdHint.equals(secSignIdUserName))
		{
			secSignIdUserName = null;
			Logger.logError("No SecSign ID user name entered yet.");
			setControlsEnabled(true);
			return;
		}

		SRCreateSecSignIdAuthSessionResponse srCreateSecSignIdAuthSessionResponse =
			login.startSecSignIdLogin(secSignIdUserName, secSignIdRealm, secSignIdKeyIndex);

		if (null == srCreateSecSignIdAuthSessionResponse)
		{
			Logger.logError("Did not receive a SecSign ID login session from the SecRouter. Login with SecSign ID not possible.");
			setControlsEnabled(true);
		}
		else
		{
			byte[] passIcon = srCreateSecSignIdAuthSessionResponse.getPassIconData();
			// The status is used as seconds: 120 gives now plus 120000 ms; the `1000L` literal
			// makes the product a long.
			loginExpiryTime = System.currentTimeMillis() + srCreateSecSignIdAuthSessionResponse.getStatus() * 1000L;

			String errorMessage = null;
			if (null == passIcon)
			{
				errorMessage = "Did not receive a SecSign ID pass icon from the SecRouter. Login with SecSign ID not possible.";
			}
			else
			{
				try
				{
					// A failure building the icon is caught so that an error dialog is shown and
					// controls come back.
					passIconLabel.setIcon(new ImageIcon(Toolkit.getDefaultToolkit().createImage(passIcon)));
					cancelButton.setEnabled(true);
					new AuthSessionStateThread().start();
				}
				catch (Exception ex)
				{
					errorMessage = "Received a corrupt SecSign ID pass icon from the SecRouter. Login with SecSign ID not possible.";
				}
				// The waiting notice replaces the ID button even when the icon failed.
				statusLabel2.setVisible(true);
				secSignIdLoginButton.setVisible(false);
			}
			if (null != errorMessage)
			{
				login.getGuiFactory().createMessageDialog(getWindow(), errorMessage).setVisible(true);
				setControlsEnabled(true);
			}
		}
	}

	/**
	 * Enter in the PIN field reruns the whole authentication, including a new card read when no
	 * certificate was accepted.
	 */
	final void retryLogin()
	{
		startAuthentication();
	}

	/**
	 * A running ID session, known by a non-null user name, is cancelled on the server before the
	 * page manager rebuilds its layout.
	 */
	final void cancelLogin()
	{
		if (null != secSignIdUserName)
		{
			SecRouterLogin login = getSecRouterContext().getLogin();
			Logger.logVerbose("Asking SecRouter to cancel the SecSign ID login session.");
			login.cancelLoginSession();
		}
		getPageManager().initLayout();
	}

	/**
	 * Polls the session state every 500 ms until it reaches an end state. States 1 and 7 keep
	 * waiting, 3 marks success, and every other state, or a null response, stops without success.
	 * An interrupted sleep is logged and the polling goes on. The loop has no limit beyond the
	 * states the server returns.
	 */
	class AuthSessionStateThread extends Thread
	{

		@Override
		public void run()
		{
			final SecRouterLogin login = getSecRouterContext().getLogin();
			boolean waitingFor = true;
			boolean userAuthenticated = false;

			while (waitingFor)
			{
				try
				{
					sleep(500);
				}
				catch (InterruptedException e)
				{
					Logger.logError("Interrupted while sleeping in AuthSessionStateUpdater: " + e.getMessage());
				}

				Logger.logVerbose("Asking SecRouter for the state of the SecSign ID login session.");
				SRGetSecSignIdAuthSessionStateResponse srGetAuthSessionStateResponse = login.queryLoginState(false);

				if (null == srGetAuthSessionStateResponse)
				{
					Logger.logError("getAuthSessionStateResponse is null.");
					waitingFor = false;
				}
				else
				{
					int sessionState = srGetAuthSessionStateResponse.getState();
					switch (sessionState)
					{
						case 1:
						{
							Logger.logInfo("Waiting for user to select his SecSign ID in the SecSignApp on his phone.");
							break;
						}
						case 2:
						{
							Logger.logError("Session expired.");
							waitingFor = false;
							break;
						}
						case 3:
						{
							Logger.logInfo("User has been authenticated.");
							userAuthenticated = true;
							waitingFor = false;
							break;
						}
						case 4:
						{
							Logger.logError("The user has denied login for this session.");
							waitingFor = false;
							break;
						}
						case 5:
						{
							Logger.logInfo("The server suspended this session, because another authentication request was received while this session was still pending.");
							waitingFor = false;
							break;
						}
						case 6:
						{
							Logger.logInfo("Session cancelled by this service.");
							waitingFor = false;
							break;
						}
						case 7:
						{
							Logger.logInfo("Waiting for user to select the correct icon in the SecSignApp on his phone.");
							break;
						}
						/*
						 * session error
						 */
						case 8:
						{
							Logger.logError("Invalid auth session state.");
							waitingFor = false;
							break;
						}
						default:
						{
							Logger.logError("Unkown auth session state: " + sessionState);
							waitingFor = false;
							break;
						}
					}
				}
			}

			// On success the name is kept for the next `closeDialog` call, and the ID panel is
			// hidden.
			if (userAuthenticated)
			{
				Logger.logInfo("SecSign ID  \"" + secSignIdUserName + "\" is authenticated.");
				authenticatedUserName = secSignIdUserName;
				secSignIdPanel.setVisible(false);
			}
			else
			{
				Logger.logError("SecSign ID  \"" + secSignIdUserName + "\" is NOT authenticated.");
			}

			// Both outcomes clear the icon, forget the pending user so cancel no longer contacts
			// the server, restore the placeholder and re-enable the controls.
			passIconLabel.setIcon(null);
			secSignIdUserName = null;
			secSignIdField.setText(defaultUserIdHint);
			secSignIdField.setForeground(Color.GRAY);
			setControlsEnabled(true);
		}

	}

	/**
	 * Routes every registered action event by its source object to `dispatchAction`.
	 */
	class ActionDispatcher implements ActionListener
	{
		@Override
		public void actionPerformed(final ActionEvent e)
		{
			Object source = e.getSource();
			dispatchAction(source);
		}
	}

}
