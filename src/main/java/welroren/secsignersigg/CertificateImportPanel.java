/*
 * Wizard page that gathers a user's certificates and personal data, either by reading a smart card
 * or by importing signature, authentication and decryption certificates from files, plus an
 * optional attribute certificate. File imports add certificates to the session's UserId, while a
 * card read replaces the UserId through buildUserId; in both cases subject attributes of a
 * certificate are copied into the session's Person and shown in four text fields, and onHide
 * writes the fields back. updateButtons derives from the session state which import buttons, arrow
 * and Next button are visible, and then refreshes the restriction list through
 * updateRestrictionInfo. isNextEnabled validates the fields and may ask for confirmation when the
 * signature certificate yields an empty restriction list. The card reader is initialized on its
 * own thread, which hands the reload of personal data back to the Swing event thread.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import welroren.user.bo.Person;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserId;

/**
 * Bietet die Funktion zum Einlesen von Signatur- und Attributzertifikaten aus
 * Dateien sowie Smartcards etc.
 *
 * @invariant (smartcardButton.isVisible() ? authCertButton.isVisible() &&
 *            signatureCertButton.isVisible() && decryptionCertButton.isVisible() :
 *            true)
 * @invariant (smartcardButton.isVisible() ? arrowLower.isVisible() : true)
 */
public class CertificateImportPanel extends WizardPanel
{
	/**
	 * Set by updateRestrictionInfo to true only when collectRoles returned at least one entry;
	 * isNextEnabled reads it right after calling that method.
	 */
	private boolean hasRestrictions;
	/**
	 * When true, onShow calls the session's init() before reading options and personal data.
	 */
	private boolean loadOnStart;
	/**
	 * Refreshed on every onShow from AppOptions.isContactRequired(); when true, isNextEnabled
	 * requires both names plus company and department.
	 */
	private boolean isOrganization;

	ImageLabel arrowUpper = new ImageLabel();
	ImageLabel arrowLower = new ImageLabel();
	JLabel assignmentLabel = new JLabel();
	JLabel personalDataLabel = new JLabel();
	JLabel firstNameLabel = new JLabel();
	JLabel lastNameLabel = new JLabel();
	JLabel companyLabel = new JLabel();
	JLabel departmentLabel = new JLabel();
	JTextField firstNameField = new JTextField();
	JTextField lastNameField = new JTextField();
	JTextField companyField = new JTextField();
	JTextField departmentField = new JTextField();
	WrappedLabel instructionText = new WrappedLabel();
	IconButton signatureCertButton = new IconButton();
	IconButton smartcardButton = new IconButton();
	JLabel restrictionCaptionLabel = new JLabel();
	JLabel restrictionStatusLabel = new JLabel();
	WrappedLabel restrictionTextLabel = new WrappedLabel();
	JScrollPane restrictionScrollPane = new JScrollPane();
	JList<String> restrictionList = new JList<>();
	IconButton attributeCertButton = new IconButton();
	ImageLabel arrowRestriction = new ImageLabel();
	TitledBorder titledBorder;
	IconButton authCertButton = new IconButton();
	IconButton decryptionCertButton = new IconButton();

	/**
	 * Konstruktor.
	 *
	 * @param loadOnStart			<code>true</code>, wenn die Daten schon beim
	 *                                Anzeigen des Panels eingelesen werden sollen,
	 *                                <code>false</code> sonst.
	 */
	public CertificateImportPanel(boolean loadOnStart)
	{
		this.loadOnStart = loadOnStart;
	}

	@Override
	public void onOpen()
	{
		super.onOpen();
		// All components are created and positioned here rather than in the constructor;
		// buildLayout reads image resources through getProcessMgr().
		buildLayout();
	}

	/**
	 * Erzeugt die Gui-Komponenten.
	 */
	private final void buildLayout()
	{
		titledBorder = new TitledBorder(BorderFactory.createLineBorder(new Color(153, 153, 153), 2),
			"Zertifikate aus Dateien einlesen");
		// Absolute positioning: every component below gets fixed pixel bounds inside the 630 by
		// 507 panel, so moving one element means adjusting its Rectangle by hand.
		setLayout(null);
		setBackground(new Color(241, 245, 245));
		setSize(630, 507);
		signatureCertButton.setBounds(new Rectangle(15, 98, 173, 18));
		signatureCertButton.setToolTipText("");
		signatureCertButton.setVerifyInputWhenFocusTarget(true);
		// The signature, authentication and decryption buttons each get their own listener object
		// built with this panel, while the smartcard and attribute buttons share the local
		// ButtonListener below.
		signatureCertButton.addActionListener(new ThirdButtonListener(this));
		authCertButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		authCertButton.setFocusPainted(false);
		authCertButton.setOpaque(true);
		authCertButton.setContentAreaFilled(true);
		authCertButton.setText("Authentifizierungszertifikat");
		authCertButton.addActionListener(new FirstButtonListener(this));
		authCertButton.setBounds(new Rectangle(218, 98, 173, 18));
		decryptionCertButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		decryptionCertButton.setFocusPainted(false);
		decryptionCertButton.setOpaque(true);
		decryptionCertButton.setContentAreaFilled(true);
		decryptionCertButton.setText("Entschlüsselungszertifikat");
		decryptionCertButton.addActionListener(new SecondButtonListener(this));
		decryptionCertButton.setBounds(new Rectangle(420, 98, 173, 18));
		instructionText.setOpaque(false);

		add(arrowUpper);
		arrowUpper.setBounds(0, 36, 13, 11);
		arrowLower.setBounds(new Rectangle(0, 144, 13, 11));
		assignmentLabel.setText("Zertifikatzuordnung:");
		add(assignmentLabel);
		assignmentLabel.setForeground(Color.black);
		assignmentLabel.setFont(new Font("Dialog", Font.BOLD, 12));
		assignmentLabel.setBounds(15, 30, 350, 24);
		personalDataLabel.setText("Bitte ergänzen Sie folgende persönliche Angaben:");
		personalDataLabel.setForeground(Color.black);
		personalDataLabel.setFont(new Font("Dialog", Font.BOLD, 12));
		personalDataLabel.setBounds(new Rectangle(15, 276, 432, 24));
		firstNameLabel.setHorizontalAlignment(SwingConstants.LEFT);
		firstNameLabel.setText("Vorname:");
		firstNameLabel.setForeground(Color.black);
		firstNameLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		firstNameLabel.setBounds(new Rectangle(15, 306, 70, 18));
		lastNameLabel.setHorizontalAlignment(SwingConstants.LEFT);
		lastNameLabel.setText("Nachname:");
		lastNameLabel.setForeground(Color.black);
		lastNameLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		lastNameLabel.setBounds(new Rectangle(15, 330, 70, 18));
		companyLabel.setHorizontalAlignment(SwingConstants.LEFT);
		companyLabel.setText("Firma:");
		companyLabel.setForeground(Color.black);
		companyLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		companyLabel.setBounds(new Rectangle(15, 354, 70, 18));
		departmentLabel.setHorizontalAlignment(SwingConstants.LEFT);
		departmentLabel.setText("Abteilung:");
		departmentLabel.setForeground(Color.black);
		departmentLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		departmentLabel.setBounds(new Rectangle(15, 378, 70, 18));
		firstNameField.setFont(new Font("Dialog", Font.BOLD, 12));
		firstNameField.setBounds(new Rectangle(84, 306, 330, 24));
		lastNameField.setFont(new Font("Dialog", Font.BOLD, 12));
		lastNameField.setBounds(new Rectangle(84, 330, 330, 24));
		companyField.setFont(new Font("Dialog", Font.BOLD, 12));
		companyField.setBounds(new Rectangle(84, 354, 330, 24));
		departmentField.setFont(new Font("Dialog", Font.BOLD, 12));
		departmentField.setBounds(new Rectangle(84, 378, 330, 24));
		instructionText.setText(
			"Nur wenn Sie andere Zertifikate als die auf Ihrer Smartcard verwenden wollen, lesen Sie sie bitte aus Dateien ein. "
			+ "Sie k\u00f6nnen ein bis drei Zertifikate aus Dateien einlesen:");
		instructionText.setLayout(null);
		add(instructionText);
		instructionText.setForeground(Color.black);
		instructionText.setFont(new Font("Dialog", Font.PLAIN, 12));
		instructionText.setBounds(new Rectangle(15, 58, 596, 38));
		signatureCertButton.setText("Signaturzertifikat");
		signatureCertButton.setContentAreaFilled(true);
		signatureCertButton.setOpaque(true);
		signatureCertButton.setFocusPainted(false);
		signatureCertButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		smartcardButton.setText("Smartcard einlesen");
		smartcardButton.setContentAreaFilled(true);
		smartcardButton.setOpaque(true);
		smartcardButton.setFocusPainted(false);
		smartcardButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		smartcardButton.setBounds(new Rectangle(15, 141, 173, 18));
		restrictionCaptionLabel.setText("Selbstbeschr\u00e4nkung m\u00f6glich:");
		restrictionCaptionLabel.setBackground(new Color(204, 204, 204));
		restrictionCaptionLabel.setForeground(Color.black);
		restrictionCaptionLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		restrictionCaptionLabel.setBounds(new Rectangle(12, 188, 168, 24));
		restrictionStatusLabel.setText(".");
		restrictionStatusLabel.setForeground(Color.black);
		restrictionStatusLabel.setFont(new Font("Dialog", Font.BOLD, 12));
		restrictionStatusLabel.setBounds(new Rectangle(180, 188, 98, 24));
		restrictionTextLabel.setText("Signaturzertifikat- beschr\u00e4nkung");
		restrictionTextLabel.setLayout(null);
		restrictionTextLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		restrictionTextLabel.setBounds(new Rectangle(12, 212, 160, 48));
		restrictionScrollPane.setOpaque(true);
		restrictionScrollPane.setBounds(new Rectangle(180, 212, 432, 55));
		restrictionList.setBounds(0, 0, 429, 52);
		attributeCertButton.setText("Attributzertifikat einlesen");
		attributeCertButton.setContentAreaFilled(true);
		attributeCertButton.setOpaque(true);
		attributeCertButton.setFocusPainted(false);
		attributeCertButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		attributeCertButton.setBounds(new Rectangle(218, 141, 173, 18));

		add(authCertButton);
		add(signatureCertButton);
		add(decryptionCertButton);
		add(smartcardButton);
		add(attributeCertButton);
		add(restrictionScrollPane);
		add(restrictionCaptionLabel);
		add(personalDataLabel);
		add(firstNameLabel);
		add(lastNameLabel);
		add(companyLabel);
		add(departmentLabel);
		add(firstNameField);
		add(lastNameField);
		add(companyField);
		add(departmentField);
		add(restrictionTextLabel);
		add(arrowRestriction);
		add(restrictionStatusLabel);
		add(arrowLower);
		// The list is placed in the scroll pane's viewport, so its own bounds have no effect on
		// the scroll pane's layout.
		restrictionScrollPane.getViewport().add(restrictionList);
		arrowRestriction.setBounds(new Rectangle(0, 283, 13, 11));
		Cursor hand = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		// One resource jar serves all button icons, rollover images and the three arrow images
		// assigned below.
		ResourceJar imageJar = getProcessMgr().getSecPkiClient().getResources();
		attributeCertButton.setCursor(hand);
		attributeCertButton.setResolver(imageJar);
		attributeCertButton.setIconKey("gfx/b_attribut_zert_einl_off.gif");
		attributeCertButton.setRolloverKey("gfx/b_attribut_zert_einl_on.gif");
		signatureCertButton.setCursor(hand);
		signatureCertButton.setResolver(imageJar);
		signatureCertButton.setIconKey("gfx/b_signzert_off.gif");
		signatureCertButton.setRolloverKey("gfx/b_signzert_on.gif");
		authCertButton.setCursor(hand);
		authCertButton.setResolver(imageJar);
		authCertButton.setIconKey("gfx/b_authzert_off.gif");
		authCertButton.setRolloverKey("gfx/b_authzert_on.gif");
		decryptionCertButton.setCursor(hand);
		decryptionCertButton.setResolver(imageJar);
		decryptionCertButton.setIconKey("gfx/b_decrzert_off.gif");
		decryptionCertButton.setRolloverKey("gfx/b_decrzert_on.gif");
		smartcardButton.setCursor(hand);
		smartcardButton.setResolver(imageJar);
		smartcardButton.setIconKey("gfx/b_smartcard_ein_lang_off.gif");
		smartcardButton.setRolloverKey("gfx/b_smartcard_ein_lang_on.gif");
		arrowUpper.setIconResolver(imageJar);
		arrowUpper.setNormalIconPath("gfx/pfeil.gif");
		arrowLower.setIconResolver(imageJar);
		arrowLower.setNormalIconPath("gfx/pfeil.gif");
		arrowRestriction.setIconResolver(imageJar);
		arrowRestriction.setNormalIconPath("gfx/pfeil.gif");

		// Dispatches by event source, so this single instance can serve both the smartcard and the
		// attribute certificate button.
		class ButtonListener implements ActionListener
		{
			public void actionPerformed(ActionEvent e)
			{
				Object source = e.getSource();

				if (source == smartcardButton)
				{
					onSmartcardClick(e);
				} else if (source == attributeCertButton)
				{
					onAttributeCertClick(e);
				}
			}
		}
		ButtonListener buttonListener = new ButtonListener();
		smartcardButton.addActionListener(buttonListener);
		attributeCertButton.addActionListener(buttonListener);
	}

	@Override
	public void onShow()
	{
		// Session initialization must come before loadPerson, which reads the session's Person and
		// UserId.
		if (loadOnStart)
			getSession().init();
		isOrganization = ((AppOptions) getProcessMgr().getSecPkiClient().getOptions()).isContactRequired();
		loadPerson();
	}

	/**
	 * Die Person der Session wird, falls noch kein Nachname gesetzt ist, mit
	 * Daten von der Karte gefüllt und in den Textfeldern angezeigt.
	 */
	private final void loadPerson()
	{
		Person person = getSession().getPerson();
		getSession().getUserId();

		// Card data is pulled only while the last name is null or empty, so names already typed or
		// imported are not overwritten when the page is shown again.
		if (null == person.getLastName() || person.getLastName().isEmpty())
		{
			ServiceRegistry registry = (ServiceRegistry) getProcessMgr().getSecPkiClient();
			if (registry.isReady())
			{
				try
				{
					// Replaces the session's UserId with the one built from the card; an exception
					// here or in getCertificate is only logged and the fields are still filled
					// from whatever the Person holds.
					UserId importedUser = registry.buildUserId();
					getSession().setUserId(importedUser);
					X509Cert cert = registry.getCertificate();
					if (null != cert)
						PemUtils.applySubjectAttributes(cert, person);
				} catch (Exception e)
				{
					Logger.logException(e);
				}
			}
		}

		// The fields always reflect the Person after this point, and updateButtons then adapts
		// visibility to the possibly new UserId.
		firstNameField.setText(person.getFirstName());
		lastNameField.setText(person.getLastName());
		companyField.setText(person.getOrganizationName());
		departmentField.setText(person.getOrganizationUnit());
		updateButtons();
	}

	@Override
	public void onHide()
	{
		Person person = getSession().getPerson();
		getSession().getUserId();

		// Field contents are copied back unconditionally, so edits made on this page are kept in
		// the session even when Next is refused.
		person.setFirstName(firstNameField.getText());
		person.setLastName(lastNameField.getText());
		person.setOrganizationName(companyField.getText());
		person.setOrganizationUnit(departmentField.getText());
	}

	private static boolean isBlank(JTextField field)
	{
		// Null text or text made of spaces only counts as blank; for example "   " becomes ""
		// after replaceAllOf and is reported blank.
		return ((field.getText() == null) || StringUtil.isNullOrEmpty(StringUtil.replaceAllOf(field.getText(), " ", "")));
	}

	@Override
	public boolean isNextEnabled()
	{
		// A non-organization passes with either name filled, for example first name "Anna" and
		// empty last name, and then checkNotEmpty is never called due to short-circuiting;
		// otherwise both names must pass checkNotEmpty.
		if ((!isOrganization && (!isBlank(firstNameField) || !isBlank(lastNameField)))
			|| (checkNotEmpty(firstNameField.getText(), "den Vornamen")
				&& checkNotEmpty(lastNameField.getText(), "den Nachnamen")))
		{
			// For organizations, company and department are checked only after both names passed;
			// the department check is skipped when the company check already failed.
			if (isOrganization && (!checkNotEmpty(companyField.getText(), "den Firmennamen") || !checkNotEmpty(departmentField.getText(), "die Abteilung")))
				return false;

			// Without a UserId no certificate has been loaded, so no restriction check or dialog
			// happens and Next is allowed.
			if (null != getSession().getUserId())
			{
				// The dialog appears only when collectRoles returned an empty array, that is
				// restrictions were looked up but none were found; its answer becomes the result.
				if (updateRestrictionInfo() && !hasRestrictions)
				{
					MessageDialog dialog = getProcessMgr().getSecPkiClient().getGuiFactory().createConfirmDialog(getWindow(), "Hinweis",
						"Ihr Signaturzertifikat ist haftungsbeschränkt. Es enthält jedoch keine Angaben über die Beschränkung. "
						+ "Sind Sie sicher, dass Sie fortsetzen wollen, ohne ein Attributzertifikat einzulesen?");
					dialog.setVisible(true);
					return dialog.isConfirmed();
				}
			}

			return true;
		}
		return false;
	}

	/**
	 * Liefert die Session.
	 *
	 * @return Session.
	 */
	public PkiAdminSession getSession()
	{
		// Requires the process manager of this panel to be a PkiAdminSession, otherwise the cast
		// throws ClassCastException.
		return (PkiAdminSession) super.getProcessMgr();
	}

	private final void updateButtons()
	{
		PkiAdminSession session = getSession();

		// Once the client reports ready, file import and smartcard buttons are hidden together
		// with the lower arrow, leaving only the attribute certificate button and Next.
		if (session.getSecPkiClient().isReady())
		{
			signatureCertButton.setVisible(false);
			authCertButton.setVisible(false);
			decryptionCertButton.setVisible(false);
			smartcardButton.setVisible(false);
			arrowLower.setVisible(false);
			attributeCertButton.setVisible(true);
			setNextVisible(true);
		} else
		{
			boolean hasSignatureCert = session.hasUserCertificate1();
			boolean hasAuthCert = session.hasUserCertificate2();
			boolean hasDecryptionCert = session.hasUserCertificate4();
			boolean hasAttributeCert = session.hasUserCertificate3();
			// The smartcard stays offered only while none of the certificates with usage 1, 2 or 4
			// is present; both branches keep the class invariant that a visible smartcard button
			// implies the three file buttons and the lower arrow are visible too.
			boolean allowSmartcard = !hasSignatureCert && !hasAuthCert && !hasDecryptionCert;

			smartcardButton.setVisible(allowSmartcard);
			arrowLower.setVisible(allowSmartcard);
			// Example: after importing only a signature certificate, allowSmartcard is false, so
			// the smartcard button hides, the attribute button shows if no usage 3 certificate
			// exists, Next shows, and the authentication and decryption buttons stay visible.
			attributeCertButton.setVisible(!allowSmartcard && !hasAttributeCert);
			setNextVisible(!allowSmartcard);
			signatureCertButton.setVisible(!hasSignatureCert);
			authCertButton.setVisible(!hasAuthCert);
			decryptionCertButton.setVisible(!hasDecryptionCert);
		}
		// Runs in both branches, so the restriction display always matches the certificates now in
		// the session.
		updateRestrictionInfo();
	}

	/**
	 * The usage number selects the certificate kind, as in the on...Click methods: 1 signature, 2
	 * authentication, 4 decryption.
	 */
	private final void importCertificate(int usage)
	{
		PkiAdminSession session = getSession();
		// The session's smart card value is passed as second argument; it is set below to the
		// subject of the last imported certificate.
		Object[] result = ((AppController) session.getOwner()).chooseCertificateFile(usage,
			session.getSmartCard(), null);

		// A null result leaves session, fields and buttons unchanged.
		if (null != result)
		{
			// result[0] must be a UserCertificate and result[1] an X509Cert; the session must
			// already hold a UserId here.
			getSession().getUserId().addUserCertificate((UserCertificate) result[0]);
			X509Cert cert = (X509Cert) result[1];
			Person person = getSession().getPerson();
			// Subject attributes overwrite the Person and the four fields are refreshed from it,
			// replacing anything typed before.
			PemUtils.applySubjectAttributes(cert, person);
			firstNameField.setText(person.getFirstName());
			lastNameField.setText(person.getLastName());
			companyField.setText(person.getOrganizationName());
			departmentField.setText(person.getOrganizationUnit());
			session.setSmartCard(cert.getSubject());
			updateButtons();
		}
	}

	/**
	 * Behandelt das Anklicken der Smartcard-Einlesen-Schaltfläche.
	 *
	 * @param e Das Aktions-Ereignis.
	 */
	final void onSmartcardClick(ActionEvent e)
	{
		// Card initialization runs off the event thread so the dialog stays responsive; each click
		// starts a new thread.
		CardReaderInitThread initThread = new CardReaderInitThread();
		initThread.setPriority(Thread.NORM_PRIORITY);
		initThread.start();
	}

	private final boolean updateRestrictionInfo()
	{
		boolean relevant = false;

		// All restriction output is reset first, so the panel is left hidden with the second
		// status message whenever no signature certificate exists or an exception occurs before
		// the lookup.
		hasRestrictions = false;
		restrictionScrollPane.setVisible(false);
		restrictionTextLabel.setVisible(false);
		restrictionList.removeAll();
		UserId userId = getSession().getUserId();
		if (null != userId)
		{
			try
			{
				// 3: Attributzertifikat
				UserCertificate userCert = userId.getUserCertificate(3);
				// Holds at most one parser, for the attribute certificate with usage 3; it stays
				// empty when none was imported.
				List<AltCertificateParser> attrCerts = new ArrayList<>();

				if (null != userCert)
					attrCerts.add(new AltCertificateParser(userCert.getCertificate()));
				// 1: Signaturzertifikat
				userCert = userId.getUserCertificate(1);
				if (null != userCert)
				{
					restrictionScrollPane.setVisible(false);
					restrictionTextLabel.setVisible(false);
					restrictionList.removeAll();
					// Roles are collected from the signature certificate together with the
					// attribute certificates in attrCerts.
					String[] restrictions = SignedData.collectRoles(
						new X509Cert(userCert.getCertificate()), attrCerts);

					// A null result keeps the panel hidden and relevant false, so isNextEnabled
					// shows no dialog.
					if (restrictions != null)
					{
						hasRestrictions = restrictions.length > 0;
						// An empty result is replaced by a single message entry so the list is not
						// blank, while hasRestrictions stays false.
						if (!hasRestrictions)
							restrictions = new String[] { PkiAdminSession.lookupMessage(91000011) };
						restrictionScrollPane.setVisible(true);
						restrictionTextLabel.setVisible(true);
						relevant = true;
						restrictionList.setListData(restrictions);
					}
				}
			} catch (Exception e)
			{
				Logger.logException(e);
			}
		}

		// Chooses between the two message codes according to whether a restriction lookup produced
		// a result.
		restrictionStatusLabel.setText(PkiAdminSession.lookupMessage(relevant ? 91000011 : 91000012));
		return relevant;
	}

	/**
	 * Behandelt das Anklicken der Attributzertifikat-Einlesen-Schaltfläche.
	 *
	 * @param e Das Aktions-Ereignis.
	 */
	final void onAttributeCertClick(ActionEvent e)
	{
		AppController controller = (AppController) getSession().getOwner();
		UserId userId = getSession().getUserId();
		// The signature certificate, or null if none is loaded, is passed along with usage 3; a
		// UserId must exist in the session, otherwise getUserId().getUserCertificate throws.
		Object[] result = controller.chooseCertificateFile(3, null,
			userId.getUserCertificate(1));

		if (null != result)
		{
			// Unlike importCertificate, the attribute certificate does not change the Person or
			// the text fields; only buttons and restriction info are refreshed.
			userId.addUserCertificate((UserCertificate) result[0]);
			updateButtons();
		}
	}

	final void onAuthCertClick(ActionEvent e)
	{
		importCertificate(2);
	}

	final void onDecryptionCertClick(ActionEvent e)
	{
		importCertificate(4);
	}

	final void onSignatureCertClick(ActionEvent e)
	{
		importCertificate(1);
	}

	/**
	 * Thread-Klasse zur Initialisierung des Kartenlesers und der Smartcard.
	 */
	class CardReaderInitThread extends Thread
	{
		/**
		 * Konstruktor.
		 */
		CardReaderInitThread()
		{
			super();
		}

		/**
		 * Initialisiert Kartenleser und Smartcard.
		 */
		public void run()
		{
			// The previous cursor is restored at the end on both the success and the failure path,
			// because the exception is caught inside run.
			Cursor oldCursor = getCursor();
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			try
			{
				getProcessMgr().getSecPkiClient().initialize();
				// loadPerson is handed to the event thread, so Swing components are only updated
				// there.
				SwingUtilities.invokeLater(() -> loadPerson());
			} catch (Exception e)
			{
				Logger.logException(e);
				// On failure loadPerson is not scheduled, so fields and buttons keep their
				// previous state and the smartcard button remains available for another attempt.
				new MessageDialog((Frame) getWindow(),
					"Kartenleser und SmartCard konnten nicht erfolgreich initialisiert werden.").setVisible(true);
			}

			// The cursor returns to normal once loadPerson has been queued, which can be before it
			// has actually run on the event thread.
			setCursor(oldCursor);
		}
	}
}
