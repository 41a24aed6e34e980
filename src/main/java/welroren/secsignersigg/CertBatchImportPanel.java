/*
 * Lets an operator load a signed PKCS#7 certificate batch, check its signature and signer, and
 * reconcile its trusted CA configuration and certificates with the database. Loading parses the
 * batch into CA records, certificates and CA id pairs, which are kept in fields shared by the
 * later steps. The CA records are first diffed against the current settings into an HTML view. The
 * certificates are compared and shown in two checkable tables only when that diff is empty or
 * after the changes are applied. Importing runs on its own thread, and one listener routes every
 * button click by event source.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

import welroren.secpki.bo.TrustedCA;
import welroren.secpki.bo.TrustedCACertListElement;
import welroren.secpki.bo.TrustedCACerts;

/**
 * Wizard page to import a signed certificate batch file.
 */
public class CertBatchImportPanel extends BottomButtonsLayout {
	/**
	 * Trusted CA records parsed from the last loaded batch; they are diffed against the database
	 * and passed to deleteTrustedCas when changes are applied.
	 */
	private TrustedCA[] caList;
	/**
	 * Starts as every certificate from the batch and is replaced by the server's list of
	 * certificates not yet known, so a second comparison works on the already reduced list.
	 */
	private TrustedCACerts[] newCerts;
	/**
	 * CA id pairs read from the batch; they are sent with both the certificate comparison and the
	 * configuration update.
	 */
	private Integer[][] caIdPairs;
	/**
	 * Certificates found in the database but not in the batch; reset to null on each new load
	 * until the next comparison fills it.
	 */
	private TrustedCACerts[] removedCerts;
	/**
	 * File name and raw signed bytes of the loaded batch, passed unchanged to importCaCerts
	 * together with the chosen certificates.
	 */
	private String batchFileName;
	private byte[] batchBytes;
	/**
	 * Customer CA id bounds, kept from the last load that returned them; while minCaId is null
	 * only the fixed ids count as in range.
	 */
	private Integer minCaId, maxCaId;

	private IconButton loadButton = new IconButton();
	private IconButton applyButton = new IconButton();
	private JLabel colorLegendLabel = new JLabel();
	private IconButton importButton = new IconButton();
	private JLabel titleLabel = new JLabel();
	private ImageLabel arrowIcon = new ImageLabel();
	private JLabel statusLabel = new JLabel();
	private IconButton showCertButton = new IconButton();
	private IconButton checkAllButton = new IconButton();

	private JScrollPane scrollPane = new JScrollPane();
	private JTextPane diffPane = new JTextPane();
	private StyledLabel removeCertsTable = new StyledLabel("listOfNewCertsBatch");
	private StyledLabel newCertsTable = new StyledLabel("listOfNewCertsBatch");
	private JLabel removeInfoLabel = new JLabel();
	private JLabel newCertsInfoLabel = new JLabel();

	@Override
	public void onOpen() {
		super.onOpen();
		initComponents();
	}

	/**
	 * Lays out every component with absolute coordinates. If either table fails to load its
	 * options, the error is logged and the method returns, so the later components, the icons and
	 * the button listener are never attached.
	 */
	private final void initComponents() {
		setLayout(null);
		setBackground(new Color(241, 245, 245));
		Cursor cHand = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		Font boldFont = new Font("Dialog", Font.BOLD, 12);
		Font font = new Font("Dialog", Font.PLAIN, 12);

		messageLabel.setBounds(615, 0, 200, 24);

		loadButton.setText("CA Zertifikat einlesen");
		loadButton.setContentAreaFilled(true);
		loadButton.setOpaque(true);
		loadButton.setCursor(cHand);
		add(loadButton);
		loadButton.setBounds(15, 30, 170, 16);

		colorLegendLabel
				.setText("<html>Bedeutung der Farben: <font color=\"009000\">Eintrag ist neu.</font> <font color=\"909090\"><i>Eintrag wird gel&ouml;scht.</i></font></html>");
		colorLegendLabel.setBounds(175, 28, 600, 20);
		add(colorLegendLabel);

		diffPane.setEditable(false);
		diffPane.setEditorKit(new HtmlEditorKit(false));
		diffPane.setContentType("text/html");
		scrollPane.setViewportView(diffPane);
		scrollPane.setBounds(15, 51, 890, 170);
		add(scrollPane);

		applyButton.setBounds(15, 225, 170, 16);
		applyButton.setCursor(cHand);
		add(applyButton);

		importButton.setText("Import CA Zertifikate");
		importButton.setContentAreaFilled(true);
		importButton.setOpaque(true);
		importButton.setCursor(cHand);
		importButton.setBounds(480, 715, 136, 16);
		add(importButton);

		titleLabel
				.setText("Import eines signierten Zertifikatstapels mit automatischer Zuordnung zu den Trustcentern");
		titleLabel.setForeground(Color.black);
		titleLabel.setFont(boldFont);
		titleLabel.setBounds(15, 0, 600, 24);
		add(titleLabel);

		add(arrowIcon);
		arrowIcon.setBounds(0, 6, 13, 11);

		statusLabel.setText("Es wurden noch keine Zertifikate gesucht ...");
		add(statusLabel);
		statusLabel.setBackground(new Color(204, 204, 204));
		statusLabel.setForeground(Color.black);
		statusLabel.setFont(font);
		statusLabel.setBounds(15, 684, 480, 24);

		showCertButton.setText("CA Zertifikat anzeigen");
		showCertButton.setContentAreaFilled(true);
		showCertButton.setOpaque(true);
		showCertButton.setCursor(cHand);
		add(showCertButton);
		showCertButton.setBounds(336, 715, 130, 16);

		checkAllButton.setText("Alle ausw\u00e4hlen");
		checkAllButton.setContentAreaFilled(true);
		checkAllButton.setOpaque(true);
		checkAllButton.setCursor(cHand);
		add(checkAllButton);
		checkAllButton.setBounds(120, 715, 80, 20);

		removeInfoLabel
				.setText("<html>Zertifikate, die in der Datenbank vorhanden sind, aber nicht im Zertifikatsstapel. Die <font color=\"FF0000\">rot markierten</font> werden gel&ouml;scht, die <font color=\"005000\">gr&uuml;n markierten</font> bleiben.</html>");
		removeInfoLabel.setFont(boldFont);
		removeInfoLabel.setBounds(15, 240, 890, 40);
		add(removeInfoLabel);

		removeCertsTable.setBackground(Color.white);
		removeCertsTable.setBounds(15, 275, 890, 120);
		// The table loads its column setup from the client options for TrustedCACertListElement
		// rows, which is why it must happen before rows are added.
		try {
			removeCertsTable.load(getProcessMgr().getSecPkiClient().getOptions(), TrustedCACertListElement.class,
					(Frame) getWindow(), true);
		} catch (SecSignerException ex) {
			Logger.logException(ex);
			Logger.logInfo("removeCertsTable init: " + ex.getMessage());
			return;
		}
		removeCertsTable.setCheckEnabled(true);
		add(removeCertsTable);

		newCertsInfoLabel
				.setText("<html>Neue Zertifikate aus dem Zertifikatsstapel. Die <font color=\"005000\">gr&uuml;n markierten</font> werden importiert.</html>");
		newCertsInfoLabel.setFont(boldFont);
		newCertsInfoLabel.setBounds(15, 400, 890, 20);
		add(newCertsInfoLabel);

		newCertsTable.setBackground(Color.white);
		newCertsTable.setBounds(15, 420, 890, 262);
		try {
			newCertsTable.load(getProcessMgr().getSecPkiClient().getOptions(), TrustedCACertListElement.class,
					(Frame) getWindow(), true);
		} catch (SecSignerException ex) {
			Logger.logException(ex);
			Logger.logInfo("newCertsTable init: " + ex.getMessage());
			return;
		}
		newCertsTable.setCheckEnabled(true);
		add(newCertsTable);
		
		// Button and arrow images come from the client's resource jar; each button gets a normal
		// icon and a rollover icon.
		ResourceJar resourceJar = getProcessMgr().getSecPkiClient().getResources();
		arrowIcon.setIconResolver(resourceJar);
		arrowIcon.setNormalIconPath("gfx/pfeil.gif");
		
		loadButton.setResolver(resourceJar);
		loadButton.setIconKey("gfx/b_zertifikate_einlesen_off.gif");
		loadButton.setRolloverKey("gfx/b_zertifikate_einlesen_on.gif");
		applyButton.setResolver(resourceJar);
		applyButton.setIconKey("gfx/b_aenderungen_uebernehmen_off.gif");
		applyButton.setRolloverKey("gfx/b_aenderungen_uebernehmen_on.gif");
		importButton.setResolver(resourceJar);
		importButton.setIconKey("gfx/b_zertifikate_importieren_off.gif");
		importButton.setRolloverKey("gfx/b_zertifikate_importieren_on.gif");
		showCertButton.setResolver(resourceJar);
		showCertButton.setIconKey("gfx/b_zertifikat_anzeigen_off.gif");
		showCertButton.setRolloverKey("gfx/b_zertifikat_anzeigen_on.gif");
		checkAllButton.setResolver(resourceJar);
		checkAllButton.setIconKey("gfx/b_check_all_off.gif");
		checkAllButton.setRolloverKey("gfx/b_check_all_on.gif");
		
		// A single listener instance serves all five buttons and dispatches by comparing the event
		// source.
		ButtonListener listener = new ButtonListener();
		loadButton.addActionListener(listener);
		importButton.addActionListener(listener);
		showCertButton.addActionListener(listener);
		checkAllButton.addActionListener(listener);
		applyButton.addActionListener(listener);
	}

	@Override
	public void onShow() {
		// Import stays disabled and apply stays hidden until a loaded batch has been diffed;
		// resetButtonState and buildConfigDiffHtml switch them on later.
		nextButton.setBounds(416, 715, 71, 16);
		backButton.setBounds(15, 715, 71, 16);
		importButton.setEnabled(false);
		applyButton.setVisible(false);
		getBackButton().setEnabled(true);
		loadButton.requestFocus();
	}

	@Override
	public boolean isNextEnabled() {
		return true;
	}

	/**
	 * The process manager of this page is expected to be the CA admin controller, which performs
	 * every database operation used here.
	 */
	public CaAdminPages getController() {
		return (CaAdminPages) super.getProcessMgr();
	}

	/**
	 * Clears and refills both tables and reports the count of new certificates in the status line,
	 * for example "enthält 3 neue Zertifikate" for three rows.
	 */
	private final void fillCertTables(List<TrustedCACertListElement> newCertList,
			List<TrustedCACertListElement> removeCertList) {
		newCertsTable.refresh();
		newCertsTable.addObjects(newCertList);
		if (!newCertList.isEmpty()) {
			newCertsTable.scrollToRow(0);
			statusLabel.setText("Der Zertifikatsstapel enth\u00E4lt " + newCertList.size() + " neue Zertifikate.");
		} else
			statusLabel.setText("Der Zertifikatsstapel enth\u00E4lt keine neuen Zertifikate.");

		removeCertsTable.refresh();
		removeCertsTable.addObjects(removeCertList);
		if (!removeCertList.isEmpty()) {
			removeCertsTable.scrollToRow(0);
			// Existing certificates whose trusted CA id is in the customer range or one of the
			// fixed ids are selected up front; every other row starts unselected.
			for (TrustedCACertListElement element : removeCertList) {
				Long caId = element.getRevocReasonTypeId(); // holds the trusted CA id
				if (null != caId && isInCaIdRange(caId))
					removeCertsTable.selectObject(element);
			}
		}
	}

	private final void startImportThread() {
		ImportThread thread = new ImportThread();
		thread.start();
	}

	/**
	 * Counts checked rows in the new table and unchecked rows in the removal table, since
	 * unchecked existing certificates are the ones removed. Only when both counts are zero is the
	 * import refused with a hint.
	 */
	final void confirmImport() {
		int numSelectedNew = newCertsTable.getCheckedRows().size();
		int numSelectedRemove = removeCertsTable.getUncheckedRows().size();
		if (0 >= numSelectedNew && 0 >= numSelectedRemove) {
			MessageDialog md = new MessageDialog((Frame) getWindow(),
					"Bitte markieren Sie mindestens ein Zertifikat. Danke.");
			md.setVisible(true);
		} else {
			MessageDialog md = new MessageDialog((Frame) getWindow(), "Zertifikate importieren.",
					"Sollen alle markierten Zertifikate importiert und dem jeweiligen Trustcenter zugeordnet werden?",
					null, null, true);
			md.setVisible(true);
			if (md.isConfirmed())
				startImportThread();
		}
	}

	/**
	 * Writes the batch's CA configuration through deleteTrustedCas. Only when that call reports
	 * success are the certificates compared and the import button enabled; on failure the apply
	 * button stays visible.
	 */
	final void confirmConfigChanges() {
		MessageDialog md = new MessageDialog((Frame) getWindow(), "Konfigurations\u00E4nderungen \u00FCbernehmen.",
				"Sollen die \u00C4nderungen der Trustcenter-Konfiguration in die Datenbank \u00FCbernommen werden?",
				null, null, true);
		md.setVisible(true);
		if (md.isConfirmed() && getController().deleteTrustedCas(caList, caIdPairs))
			resetButtonState();
	}

	/**
	 * Runs the certificate comparison first so the tables are filled before import becomes
	 * possible, then hides apply because the configuration now matches.
	 */
	private final void resetButtonState() {
		compareCertStack();
		importButton.setEnabled(true);
		applyButton.setVisible(false);
	}

	/**
	 * Asks the server to split the batch certificates into new ones and existing ones missing from
	 * the batch. On any error it shows a dialog and returns before newCerts or removedCerts are
	 * touched.
	 */
	private final void compareCertStack() {
		CaCertificatesPairResponse pairResponse;

		try {
			pairResponse = getController().removeKnownCaCerts(newCerts, caIdPairs);
		} catch (Exception e) {
			MessageDialog md = new MessageDialog((Frame) getWindow(),
					"Die neue Liste der Zertifikate konnte nicht mit den Zertifikaten in der Datenbank verglichen werden.");
			md.setVisible(true);
			return;
		}

		// Primary certificates are the ones SecPKI does not yet hold; secondary ones are held but
		// absent from the batch.
		newCerts = pairResponse.getPrimaryCerts();
		Logger.logInfo(newCerts.length + " certificates from the list are new to SecPKI.");

		removedCerts = pairResponse.getSecondaryCerts();
		Logger.logInfo(removedCerts.length + " certificates were found in SecPKI, but not in the certificate stack. "
				+ "They shall be removed.");

		// A non-null description means the server dropped at least one unreadable certificate; its
		// text is shown to the user.
		if (null != pairResponse.getDescription()) {
			MessageDialog dialog = new MessageDialog((Frame) getWindow(),
					"Mindestens ein Zertifikat aus dem Stapel konnte nicht gelesen werden. "
							+ "Es wurde aus der Liste entfernt: " + pairResponse.getDescription());
			dialog.show();
		}

		List<TrustedCACertListElement> newCertList = new ArrayList<TrustedCACertListElement>();
		// A certificate that cannot be parsed is logged and left out, so the table may hold fewer
		// rows than newCerts.
		for (TrustedCACerts certs : newCerts) {
			try {
				newCertList.add(toListElement(certs));
			} catch (Exception ex) {
				Logger.logException(ex);
			}
		}

		List<TrustedCACertListElement> removeCertList = new ArrayList<TrustedCACertListElement>();
		for (TrustedCACerts certs : removedCerts) {
			try {
				removeCertList.add(toListElement(certs));
			} catch (Exception ex) {
				Logger.logException(ex);
			}
		}

		fillCertTables(newCertList, removeCertList);
	}

	/**
	 * Builds a table row from the DER certificate in certs. It throws when the certificate cannot
	 * be parsed, and callers skip such entries.
	 */
	private static TrustedCACertListElement toListElement(final TrustedCACerts certs) throws ParseException, IOException {
		TrustedCACertListElement result = new TrustedCACertListElement();
		X509Cert cert = new X509Cert(certs.getCertificate());
		byte[] enc = cert.getEncoded();

		result.setSubject(cert.getSubject().toDisplayString());
		result.setIssuer(cert.getIssuer().toDisplayString());
		result.setValidFrom(cert.getNotBefore());
		result.setValidUntil(cert.getNotAfter());
		result.setSerialNumber(cert.getSerialNumber());
		// The revoked flag is set for self-signed certificates, where issuer equals subject, and
		// is not a revocation status.
		result.setRevoked(cert.getIssuer().equals(cert.getSubject()));
		result.setSignatureInfo(cert);
		result.setRevocReasonTypeId(certs.getTrustedCAId()); // holds the trusted CA id
		result.setCaCerts(certs);

		// The row's subject hash is the hex digest of the full encoded certificate, not of the
		// subject name.
		DigestCalculator dig = new DigestCalculator();
		dig.update(enc);
		result.setHashSubject(HexUtil.toHex(dig.doFinal()));

		return result;
	}

	/**
	 * Builds the HTML diff of CA configuration. Old CAs are indexed by id, and each new CA either
	 * matches an old one or is marked green as new. Old CAs left in the map afterwards are shown
	 * grey and italic as entries to be deleted.
	 */
	private final void buildConfigDiffHtml(List<TrustedCA> oldCaList, Collection<TrustedCA> newCaList) {
		HashMap<Long, TrustedCA> map = new HashMap<Long, TrustedCA>();
		if (null != oldCaList)
			for (TrustedCA value : oldCaList)
				map.put(value.getId(), value);

		StringBuilder b = new StringBuilder();
		b.append("<html>");
		boolean changesExist = false;

		for (TrustedCA newCa : newCaList) {
			Long id = newCa.getId();
			TrustedCA oldCa = map.get(id);
			if (oldCa != null) {
				StringBuilder differences = oldCa.describeDifferences(newCa);
				// Differences for CAs with ids in the customer or fixed range are not shown and do
				// not count as changes.
				if (differences.length() > 0 && !isInCaIdRange(id)) {
					b.append("<font color=\"000000\" size=\"+1\">" + oldCa.getName() + "</font> ID " + id + "<br>");
					b.append(differences).append("<br>");
					changesExist = true;
				}
				// Removing matched ids leaves only CAs that are absent from the batch for the
				// deletion loop below.
				map.remove(id);
			} else {
				b.append("<font color=\"009000\" size=\"+1\">" + newCa.getName() + "</font> ID " + id + "<br><br>");
				changesExist = true;
			}
		}

		for (Map.Entry<Long, TrustedCA> entry : map.entrySet()) {
			TrustedCA oldCa = entry.getValue();
			b.append("<i><font color=\"909090\"><font size=\"+1\">" + oldCa.getName() + "</font> ID " + entry.getKey()
					+ "</font></i><br><br>");
			changesExist = true;
		}

		// With changes the operator must apply them first. Without changes the certificate
		// comparison runs immediately and import is enabled.
		if (changesExist) {
			applyButton.setVisible(true);
			b.append("<br><font size=\"+1\">Bitte <i>&Auml;nderungen &uuml;bernehmen</i> klicken, um die "
					+ "&Auml;nderungen der Trustcenterkonfiguration zu &uuml;bernehmen.</font>");

		} else {
			b.append("<font size=\"+1\">Trustcenterkonfiguration bleibt unver&auml;ndert.<br>"
					+ "Bitte mit dem Einlesen der Zertifikate fortfahren.</font>");
			resetButtonState();
		}
		b.append("</html>");
		diffPane.setText(b.toString());
	}

	/**
	 * Disables the controls and shows a wait cursor while a batch is chosen and checked. The
	 * signature must verify and the signer must pass TrustedKeyChecker before any content is
	 * parsed. Any failure ends in a single error dialog, and the controls are restored afterwards
	 * in every case.
	 */
	private final void loadCertBatchFile() {
		Cursor cursor = getCursor();
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		showCertButton.setEnabled(false);
		loadButton.setEnabled(false);
		getNextButton().setEnabled(false);
		getBackButton().setEnabled(false);

		try {
			SecFileChooser fc = getController().getContentView().getDialogFactory()
					.createMessageDialog(getWindow(),
							"Signierte Zertifikatsliste w\u00E4hlen.", 0, "*.pkcs7");
			fc.show();

			batchFileName = fc.getFileName();
			// When the chooser returns no file name, nothing is read and the previous state is
			// kept.
			if (null != batchFileName) {
				batchBytes = FileUtil.readFileBytes(new File(fc.getDirectory(), batchFileName));

				SignedData signedData = new SignedData(batchBytes);
				X509Cert signCert = signedData.getCertificate(0);
				boolean sigValid;

				// Only the first signer's signature is checked; a false result is turned into a
				// ParseException so it reaches the common error dialog.
				sigValid = signedData.verifySignature(0, null, null, true, false, null);
				if (!sigValid)
					throw new ParseException("The signature of the certificate batch file is damaged.", 0);

				String signatureError;
				String signer = signCert.getSubject().toDisplayString();
				signatureError = "The certificate batch was not signed by an authorized Acme Software employee. "
						+ "Signer is " + signer;
				// The signer certificate itself must be in the trusted key set. A valid signature
				// from any other key is rejected, and the message names the signer's subject.
				if (!TrustedKeyChecker.isTrustedSignature(signCert)) {
					throw new ParseException(signatureError, 0);
				}

				// The batch must be embedded in the signature; a detached signature yields null
				// here and is rejected.
				byte[] batch = signedData.getContent3();
				if (null == batch) {
					throw new ParseException("The certificate batch signature does not contain the certificate batch. "
							+ "SecSigner includeTbsData=on required.", 0);
				}

				// Bounds are applied only when at least two values come back; otherwise the bounds
				// from an earlier load stay in effect.
				Integer[] limits = ((AppController) getProcessMgr().getOwner()).fetchCustomerTrustedCaIdBounds();
				if (null != limits && limits.length > 1) {
					minCaId = limits[0];
					maxCaId = limits[1];
				}

				CertBatchReader batchReader = new CertBatchReader(batch);
				caList = TrustedCAManager.toTrustedCAs(batchReader.getTrustedCas());
				removedCerts = null;
				newCerts = TrustedCAManager.toTrustedCACerts(batchReader.getCertificates());
				caIdPairs = batchReader.getMoves();

				// The diff is built only when the current settings are fetched with status 0;
				// otherwise import stays disabled because no comparison runs.
				TrustedCaListResponse oldCaList = ((AppController) getProcessMgr().getOwner()).fetchSettings(false);
				if (null != oldCaList && 0 == oldCaList.getStatusCode())
					buildConfigDiffHtml(oldCaList.getTrustedCas(), Arrays.asList(caList));
			}
		} catch (Exception ex) {
			Logger.logException(ex);
			MessageDialog dialog = new MessageDialog((Frame) getWindow(),
					"Die Liste der Zertifikate konnte nicht gelesen werden: " + ex.getMessage());
			dialog.setVisible(true);
		}

		// Controls are re-enabled after both success and failure, since the catch block does not
		// return.
		showCertButton.setEnabled(true);
		loadButton.setEnabled(true);
		getNextButton().setEnabled(true);
		getBackButton().setEnabled(true);
		setCursor(cursor);
	}

	/**
	 * The three fixed ids are always in range. Any other id must lie inclusively between the
	 * bounds: with bounds 1000 and 1999, id 1999 is in range and 2000 is not. Before bounds are
	 * known, only the fixed ids match.
	 */
	private final boolean isInCaIdRange(long id) {
		if (502 == id || 503 == id || 504 == id)
			return true;
		return null != minCaId && id >= minCaId && id <= maxCaId;
	}

	/**
	 * Details come only from the row selected in the new certificate table. A row without parsed
	 * certificate info shows nothing, and no selection shows a hint.
	 */
	final void showCertDetails() {
		TrustedCACertListElement element;
		element = (TrustedCACertListElement) newCertsTable.getSelectedObject();
		if (null != element) {
			X509Cert certInfo;
			certInfo = element.getSignatureInfo();
			if (null != certInfo) {
				MessageDialog md;
				md = new MessageDialog((Frame) getWindow(), "Detailansicht des Zertifikates",
						"<pre>" + certInfo + "</pre>");
				md.setVisible(true);
			}
		} else {
			MessageDialog md;
			md = new MessageDialog((Frame) getWindow(), "Bitte w\u00E4hlen Sie ein Zertifikat aus.");
			md.setVisible(true);
		}
	}

	final void checkAllCerts() {
		newCertsTable.checkAll();
	}

	/**
	 * Routes clicks by object identity; a source that matches no button is ignored.
	 */
	class ButtonListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();
			if (source == loadButton)
				loadCertBatchFile();
			else if (source == importButton)
				confirmImport();
			else if (source == showCertButton)
				showCertDetails();
			else if (source == checkAllButton)
				checkAllCerts();
			else if (source == applyButton)
				confirmConfigChanges();
		}
	}

	/**
	 * Runs the import off the event thread so the wait cursor and the disabled controls show while
	 * the server call runs.
	 */
	class ImportThread extends Thread {
		public ImportThread() {
		}

		@Override
		public void run() {
			Cursor cursor = getCursor();
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			showCertButton.setEnabled(false);
			importButton.setEnabled(false);
			loadButton.setEnabled(false);
			getNextButton().setEnabled(false);
			getBackButton().setEnabled(false);

			// Checked rows of the new table are the certificates to import.
			List<TrustedCACertListElement> selected = newCertsTable.getCheckedRows();
			List<TrustedCACerts> newTrustedCACerts = new ArrayList<TrustedCACerts>();
			for (TrustedCACertListElement ca : selected) {
				newTrustedCACerts.add(ca.getCaCerts());
			}

			// Unchecked rows of the removal table are the existing certificates sent for removal,
			// matching the counts in confirmImport.
			selected = removeCertsTable.getUncheckedRows();
			TrustedCACerts[] oldTrustedCACerts = new TrustedCACerts[selected.size()];
			int i = 0;
			for (TrustedCACertListElement ca : selected) {
				TrustedCACerts tmp = ca.getCaCerts();
				oldTrustedCACerts[i++] = tmp;
			}

			try {
				TrustedCaCertsFlagsResponse resp = getController().importCaCerts(newTrustedCACerts, oldTrustedCACerts,
						batchFileName, batchBytes);
				// A null response or a non-zero status shows no dialog; only thrown exceptions
				// report an error.
				if (null != resp && 0 == resp.getStatusCode()) {
					// The active flag means at least one certificate belongs to a CA not in the
					// database, and the enabled flag means some already existed. Active is checked
					// first, so it wins when both are set.
					String message;
					if (resp.isActive())
						message = "Es wurden nicht alle Zertifikate dem jeweiligen Trustcenter zugeordnet. "
								+ "Mindestens ein Zertifikat geh\u00F6rt zu einem Trustcenter, welches in der Datenbank nicht existiert.";
					else if (resp.isEnabled())
						message = "Es wurden nicht alle Zertifikate dem jeweiligen Trustcenter zugeordnet. "
								+ "Einige existieren bereits in der Datenbank.";
					else
						message = "Die Zertifikate wurden dem jeweiligen Trustcenter zugeordnet.";
					MessageDialog md = new MessageDialog((Frame) getWindow(), message);
					md.setVisible(true);
				}
			} catch (Exception ex) {
				MessageDialog md = new MessageDialog((Frame) getWindow(),
						"Die Liste der Zertifikate konnte nicht importiert werden: " + ex.getMessage());
				md.setVisible(true);
			}

			// Controls are restored after success, failure or a silent non-zero status alike.
			showCertButton.setEnabled(true);
			importButton.setEnabled(true);
			loadButton.setEnabled(true);
			getNextButton().setEnabled(true);
			getBackButton().setEnabled(true);
			setCursor(cursor);
		}
	}
}
