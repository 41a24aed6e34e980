/*
 * A wizard page that looks up stored evidence records by the hash of a signature, a signed
 * document or a timestamp, each given by loading a file or by typing hex. Each of the three load
 * methods first clears every input, so at most one loaded file is in effect, and then hashes the
 * file. search turns typed hex into hashes for inputs that have no loaded data and hands off to
 * HashTreeSearchThread. That thread queries the AdminPageProvider, keeps the results in
 * evidenceRecords and shows the first one's verified hash tree. NavigationListener pages through
 * evidenceRecords by currentIndex, and saveEvidenceRecord writes the record at that index.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The Swing listeners and the search thread share state through the fields below. The load methods
 * and search write the hash and data fields, and the thread writes evidenceRecords, recordCount
 * and currentIndex.
 */
public class VerificationPanel extends WizardPanel {

	/**
	 * buildLayout replaces the buttons created here for search, save and the three loads with
	 * factory-made ones, and only those replacements carry listeners and bounds.
	 */
	private IconButton searchButton = new IconButton();
	private JLabel signatureFileLabel = new JLabel();
	private JLabel signatureHashLabel = new JLabel();
	/**
	 * NavigationListener tells this arrow from nextButton3 by comparing the event source by
	 * reference.
	 */
	private IconButton previousButton = new IconButton();
	private IconButton nextButton3 = new IconButton();
	private JLabel pageNumberLabel = new JLabel();
	private JLabel ofLabel = new JLabel();
	private JLabel totalPagesLabel = new JLabel();
	private JLabel evidenceLabel = new JLabel();
	private IconButton saveButton = new IconButton();
	private IconButton loadDocumentButton = new IconButton();
	private IconButton loadTimestampButton = new IconButton();
	private IconButton loadSignatureButton = new IconButton();
	private JTextField signatureHashField = new JTextField();
	private JTextField documentHashField = new JTextField();
	private JTextField timestampHashField = new JTextField();
	private JTree hashTree = new JTree();
	private JTextArea detailsArea = new JTextArea();
	private JScrollPane treeScrollPane = new JScrollPane();

	private WrappedLabel infoText = new WrappedLabel();
	private JLabel resultLabel = new JLabel();
	/**
	 * Encoded evidence records from the last search, in result order. It is null before any search
	 * and when the query returns null. Each entry is parsed again with EvidenceRecord whenever it
	 * is shown.
	 */
	private byte[][] evidenceRecords;
	/**
	 * Zero-based index of the record shown; the page label shows currentIndex + 1. Each search
	 * resets it to 0, and NavigationListener keeps it within 0..recordCount-1.
	 */
	private int currentIndex;
	/**
	 * Length of evidenceRecords, or 0 when it is null; it bounds paging.
	 */
	private int recordCount;
	private JLabel timestampHashLabel = new JLabel();
	private JLabel loadTimestampLabel = new JLabel();
	private JLabel documentHashLabel = new JLabel();
	private JLabel loadDocumentLabel = new JLabel();
	private JRadioButton documentSha1Button = new JRadioButton();
	private JRadioButton documentSha256Button = new JRadioButton();

	private JRadioButton signatureSha1Button = new JRadioButton();
	private JRadioButton signatureSha256Button = new JRadioButton();
	private ButtonGroup documentHashGroup = new ButtonGroup();
	private ButtonGroup signatureHashGroup = new ButtonGroup();

	/**
	 * Hash over the encoded security object of the last signature in a loaded PDF. Only
	 * loadSignature sets it, and only for PDF input; it is passed as the second search key.
	 */
	private byte[] pdfSignatureHash;
	/**
	 * signatureHash, documentHash and timestampHash are the search keys. Each comes from a loaded
	 * file, or search parses it from its hex field when the matching data field is null.
	 */
	private byte[] signatureHash;
	private byte[] documentHash;
	private byte[] timestampHash;
	/**
	 * Raw bytes of loaded files. A non-null value makes search keep the file's hash instead of
	 * parsing the text field, and showHashTree passes these bytes to EvidenceRecord.verify.
	 */
	private byte[] signatureData;
	private byte[] documentData;
	private byte[] timestampData;

	/**
	 * Non-null only after loadSignature read an XML file. It makes the search thread hash each
	 * signature inside the document as the key.
	 */
	private PdfSignatureData signedXmlDocument;

	/**
	 * Created on first use by getVerifier and reused for every later verification.
	 */
	private CertificateChainValidator verifier;

	private ComponentFactory buttonFactory;

	public VerificationPanel() {}

	/**
	 * buildLayout installs the factory-made saveButton, so onShow disables the button that is
	 * actually shown only if this has run first.
	 */
	@Override
	public void onOpen() {
		super.onOpen();
		buildLayout();
	}

// ------------------------------------------------------------------------
// Benutzungsoberflaeche
// ------------------------------------------------------------------------

	/**
	 * Erzeugt die Benutzungsoberflaeche fuer dieses Frame.
	 */
	private final void buildLayout() {
		// The handler builds the five action buttons. Each createButtonWithFallback result
		// replaces the field's initial button, so cursor, listener and bounds are set on the new
		// instance after it is created.
		buttonFactory = this.getProcessMgr().getSignerContext().getHandler();
		Cursor cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

		resultLabel.setText("Ergebnis:");
		resultLabel.setToolTipText("");

		// Beschreibungstext
		infoText.setToolTipText("");
		infoText.setVerifyInputWhenFocusTarget(true);
		infoText.setBounds(41, 20, 517, 53);
		infoText.setText("Bitte nutzen Sie als Suchkriterium bevorzugt den Hash über die Signatur. Der Hash über das Dokument oder den Zeitstempel sind in der Datenbank nicht indiziert.");

		// Button 'Suche'
		searchButton = buttonFactory.createButtonWithFallback(null, null, "Suchen", 155); //$NON-NLS-1$
		searchButton.setCursor(cursor);
		searchButton.setBounds(404, 343, 155, 18);
		searchButton.addActionListener(new SearchListener(this));

		// With no layout manager, each component sits where its own setBounds call puts it.
		setLayout(null);
		setBackground(new Color(241, 245, 245));
		setSize(630, 507);

		signatureFileLabel.setToolTipText("");
		signatureFileLabel.setText("Signaturdatei laden:");
		signatureFileLabel.setBounds(41, 73, 180, 20);
		signatureHashLabel.setText("oder Signaturhash eingeben:");
		signatureHashLabel.setToolTipText("");
		signatureHashLabel.setBounds(41, 94, 180, 20);

		// Pfeil Buttons
		ResourceJar resourceJar = this.getProcessMgr().getSecPkiClient().getResources();
		// One listener instance serves both arrows. The arrows and paging labels start hidden, and
		// only a search with more than one result makes them visible.
		NavigationListener nList = new NavigationListener();
		previousButton.setVisible(false);
		previousButton.setResolver(resourceJar);
		previousButton.setIconKey("gfx/b_pfeile_links_off.gif"); //$NON-NLS-1$
		previousButton.setRolloverKey("gfx/b_pfeile_links_on.gif"); //$NON-NLS-1$
		previousButton.addActionListener(nList);
		previousButton.setBounds(41, 355, 32, 18);
		evidenceLabel.setVisible(false);
		evidenceLabel.setText("Beweisdokument");
		evidenceLabel.setBounds(79, 353, 100, 20);
		pageNumberLabel.setVisible(false);
		pageNumberLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		pageNumberLabel.setText("1");
		pageNumberLabel.setBounds(179, 353, 20, 20);
		ofLabel.setVisible(false);
		ofLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		ofLabel.setText("von");
		ofLabel.setBounds(199, 353, 30, 20);
		totalPagesLabel.setVisible(false);
		totalPagesLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		totalPagesLabel.setBounds(229, 353, 20, 20);
		nextButton3.setVisible(false);
		nextButton3.setResolver(resourceJar);
		nextButton3.setIconKey("gfx/b_pfeile_rechts_off.gif"); //$NON-NLS-1$
		nextButton3.setRolloverKey("gfx/b_pfeile_rechts_on.gif"); //$NON-NLS-1$
		nextButton3.addActionListener(nList);
		nextButton3.setBounds(249, 355, 32, 18);

		// Button 'Speichern'
		saveButton = buttonFactory.createButtonWithFallback(null, null, "Speichern", 155); //$NON-NLS-1$
		saveButton.setCursor(cursor);
		saveButton.addActionListener(new SaveEvidenceListener(this));
		// The save button sits at y 615, the same height at which onShow places the back button.
		saveButton.setBounds(404, 615, 155, 18);

		// Button 'Dokument laden ...'
		loadDocumentButton = buttonFactory.createButtonWithFallback(null, null, "Dokument laden", 155); //$NON-NLS-1$
		loadDocumentButton.setCursor(cursor);
		loadDocumentButton.addActionListener(new LoadDocumentListener(this));
		loadDocumentButton.setBounds(404, 143, 155, 18);

		// Button 'Zeitstempel laden ...'
		loadTimestampButton = buttonFactory.createButtonWithFallback(null, null, "Zeitstempel laden", 155); //$NON-NLS-1$
		loadTimestampButton.setCursor(cursor);
		loadTimestampButton.addActionListener(new LoadTimestampListener(this));
		loadTimestampButton.setBounds(404, 214, 155, 18);

		// Signatur Button
		loadSignatureButton = buttonFactory.createButtonWithFallback(null, null, "Signatur laden", 155); //$NON-NLS-1$
		loadSignatureButton.setCursor(cursor);
		loadSignatureButton.addActionListener(new LoadSignatureListener(this));
		loadSignatureButton.setBounds(404, 73, 155, 18);

		// Felder mit Hashwerten.
		signatureHashField.setToolTipText("");
		signatureHashField.setText("");
		signatureHashField.setHorizontalAlignment(SwingConstants.RIGHT);
		signatureHashField.setBounds(222, 94, 337, 20);
		signatureSha1Button.setText("SHA-1");
		signatureSha1Button.setBounds(222, 69, 80, 25);
		signatureSha256Button.setText("SHA-256");
		signatureSha256Button.setBounds(307, 69, 90, 25);

		documentHashField.setToolTipText("");
		documentHashField.setText("");
		documentHashField.setHorizontalAlignment(SwingConstants.RIGHT);
		documentHashField.setBounds(222, 164, 337, 20);
		timestampHashField.setBounds(222, 235, 337, 20);
		timestampHashField.setToolTipText("");
		timestampHashField.setText("");
		timestampHashField.setHorizontalAlignment(SwingConstants.RIGHT);

		// Seite (ein Dokument ist im Verzeichnisbaum abgebildet)
		treeScrollPane.setBounds(41, 375, 518, 235);

		detailsArea.setText("");

		timestampHashLabel.setToolTipText("");
		timestampHashLabel.setText("oder Zeitstempelhash eingeben:");
		timestampHashLabel.setBounds(41, 235, 190, 20);
		loadTimestampLabel.setToolTipText("");
		loadTimestampLabel.setText("Zeitstempel für Signatur laden:");
		loadTimestampLabel.setBounds(41, 213, 325, 20);
		documentHashLabel.setToolTipText("");
		documentHashLabel.setText("oder Dokumenthash eingeben:");
		documentHashLabel.setBounds(41, 164, 180, 20);
		loadDocumentLabel.setToolTipText("");
		loadDocumentLabel.setText("Signiertes Dokument laden:");
		loadDocumentLabel.setBounds(41, 142, 179, 20);
		documentSha1Button.setText("SHA-1");
		documentSha1Button.setBounds(222, 139, 80, 25);
		documentSha256Button.setText("SHA-256");
		documentSha256Button.setBounds(307, 139, 90, 25);
		this.add(signatureSha1Button);
		this.add(signatureSha256Button);
		this.add(infoText, null);
		this.add(resultLabel, null);
		this.add(signatureHashField, null);
		this.add(signatureHashLabel, null);
		this.add(loadSignatureButton, null);
		this.add(signatureFileLabel, null);
		this.add(saveButton, null);
		this.add(previousButton, null);
		this.add(pageNumberLabel, null);
		this.add(ofLabel, null);
		this.add(totalPagesLabel, null);
		this.add(evidenceLabel, null);
		this.add(nextButton3, null);
		this.add(treeScrollPane, null);
		this.add(documentHashField, null);
		this.add(loadDocumentButton, null);
		this.add(documentHashLabel);
		this.add(loadDocumentLabel);
		this.add(documentSha1Button);
		this.add(documentSha256Button);
		this.add(timestampHashField, null);
		this.add(timestampHashLabel);
		this.add(loadTimestampLabel);
		this.add(loadTimestampButton, null);
		this.add(searchButton, null);
		// The tree sits in the scroll pane's viewport, and the pane stays hidden until
		// showHashTree has a tree to display.
		hashTree.setCellRenderer(new ArchiveTreeCellRenderer());
		treeScrollPane.getViewport().add(hashTree, null);
		treeScrollPane.setVisible(false);

		// Position des Fensters anpassen
		Point location = getWindow().getLocation();
		// Keeps the window's horizontal position and moves it to vertical position 635.
		getWindow().setLocation( (int)location.getX(), 635);
	}

	@Override
	public void onShow() {
		// Saving stays off until a search finds at least one record.
		saveButton.setEnabled(false);

		// Grouping makes each radio pair mutually exclusive. SHA-256 is preselected for both
		// pairs, so the load methods use Sha256Digest unless the SHA-1 button is chosen, which
		// selects DigestCalculator.
		documentHashGroup.add(documentSha1Button);
		documentHashGroup.add(documentSha256Button);
		documentSha256Button.setSelected(true);
		signatureHashGroup.add(signatureSha1Button);
		signatureHashGroup.add(signatureSha256Button);
		signatureSha256Button.setSelected(true);

		getBackButton().setBounds(38, 615, 80, 18);

		onResize();
	}

	/**
	 * Casts the process manager to AdminPageProvider, so a process manager of another type raises
	 * ClassCastException. The search thread calls getOverSignatures through it.
	 */
	public AdminPageProvider getMainContext() {
		return (AdminPageProvider)super.getProcessMgr();
	}

	/**
	 * Only the first call loads the CA certificate store from the client's resources; the
	 * validator built from it is kept and returned on later calls.
	 */
	private final CertificateChainValidator getVerifier() {
		if (null == verifier) { // Lazy instantiation
			ResourceJar resourceJar = this.getProcessMgr().getSecPkiClient().getResources();
			CaCertStore caCertStore = new CertStackLoader(resourceJar).loadCaCertStore();
			verifier = new CertificateChainValidator(caCertStore);
		}
		return verifier;
	}

	/**
	 * Zeigt den Verzeichnisbaum fuer den HashTree an.
	 *
	 * @throws ParseException
	 */
	private final void showHashTree(EvidenceRecord evidenceRecord)
	throws ParseException {
		// Verifies the record against the loaded signature, document and timestamp bytes and
		// signatureHash, with no archive time, phase 0 and an empty CRL list. A data argument is
		// null when its file was not loaded. Exceptions from verify propagate to the caller, which
		// reports them.
		byte[] archiveZeroTime = null;
		ArrayList crlStore = new ArrayList<>();
		int currentPhase = 0;
		SignerInfo signerInfo = evidenceRecord.verify(signatureData, 0, signatureHash, documentData, archiveZeroTime, timestampData, this.getVerifier(), currentPhase, crlStore);
		// When this root is null, the pane is hidden so the previous record's tree does not stay
		// visible.
		HashTreeNode shownTree = signerInfo.getSignatureCheck();
		if (null != shownTree) {
			DefaultTreeModel model = new DefaultTreeModel(shownTree);
			hashTree.setModel(model);
			hashTree.clearSelection();
			treeScrollPane.setVisible(true);

			// Finde "stop at" node
			TreePath stopAt = signerInfo.getPath();
			// Expanding and scrolling to the path from SignerInfo brings the marked node into
			// view.
			if (null != stopAt) {
				hashTree.expandPath(stopAt);
				hashTree.scrollPathToVisible(stopAt);
			}
		}
		else {
			treeScrollPane.setVisible(false);
		}
	}


// ------------------------------------------------------------------------
// Aktionen bei Button Typ und Daten laden
// ------------------------------------------------------------------------

	/**
	 * Liest ein PDF- oder XML-Dokument mit einer oder mehreren Signaturen und
	 * liest die Signaturdaten fuer die Suche in die Datenbank aus.
	 */
	final void loadSignature(ActionEvent event) {
		// Clearing every input first, including the document and timestamp fields, leaves the
		// loaded signature as the only file-based key. Typed document or timestamp hashes are
		// dropped as well.
		signedXmlDocument = null;
		pdfSignatureHash = null;
		signatureHash = null;
		signatureData = null;
		signatureHashField.setText("");
		documentHash = null;
		documentData = null;
		documentHashField.setText("");
		timestampHash = null;
		timestampData = null;
		timestampHashField.setText("");

		// With no selection, or one that lacks a directory or file name, every input stays cleared
		// and the method returns without a message.
		FileSelection fileSelection = this.getProcessMgr().getSecPkiClient().getDefaultResult();
		if (null != fileSelection) {
			String directory = fileSelection.getDirectory();
			String fileName = fileSelection.getFileName();
			if (null == directory || null == fileName) {
				return;
			}


			// The signature radio group picks the digest. Because signatureData is set, search
			// later keeps this hash instead of parsing the field.
			HashAlgorithm digest;
			if (signatureSha256Button.isSelected()) {
				digest = new Sha256Digest();
			}
			else {
				digest = new DigestCalculator();
			}
			try {
				
				signatureData = FileUtil.readFileBytes(directory + fileName);
				digest.update(signatureData);
				signatureHash = digest.doFinal();
				signatureHashField.setText(HexUtil.toHex(signatureHash));
				
				// For a PDF the signature index is getSignatureCount() - 1, so a file with three
				// signatures uses index 2. A failure here is only logged, which leaves
				// pdfSignatureHash null while the whole-file hash stays set.
				if (StringUtil.isPdf(signatureData)) {
					try {
						// Immer die letzte Signatur im PDF.
						SignablePdf pdf= new SignablePdf(signatureData);
						byte[] encodedObject = pdf.getDocumentSecurity(pdf.getSignatureCount() - 1).getEncoded();
						
						HashAlgorithm d;
						if (signatureSha256Button.isSelected()) {
							d = new Sha256Digest();
						}
						else {
							d = new DigestCalculator();
						}
						// Uses the same algorithm choice as the file hash, but over the encoded
						// security object instead of the whole file.
						d.update(encodedObject);
						pdfSignatureHash = d.doFinal();
					}
					catch (Exception ex) {
						Logger.logError("Could not compute hash over PDF signature object: " + ex);
					}
				}
				else if (StringUtil.isXml(signatureData, null)) {
					// The parsed XML is kept so that the search thread can replace signatureHash
					// with the hash of each embedded signature.
					signedXmlDocument = new PdfSignatureData(signatureData);
				}
			}
			catch (Exception ex) {
				// Read and parse errors are logged and shown; values set before the failure are
				// left as they are.
				Logger.logException(ex);
				new MessageDialog((Frame)getWindow(), "Fehler beim Laden: " + ex).setVisible(true);
			}
		}
	}

	/**
	 * Daten laden und Hash berechnen
	 */
	final void loadDocument() {
		
		// As in the other load methods, every input is cleared first, so a signature loaded
		// earlier does not survive loading a document.
		signedXmlDocument = null;
		pdfSignatureHash = null;
		signatureHash = null;
		signatureData = null;
		signatureHashField.setText("");
		documentHash = null;
		documentData = null;
		documentHashField.setText("");
		timestampHash = null;
		timestampData = null;
		timestampHashField.setText("");

		// startSearch is true only when signatureHash is non-null. Otherwise the user must confirm
		// the slower document-hash search, and declining leaves every input cleared.
		boolean startSearch = null != signatureHash;

		if (!startSearch) {
			// Benutzer informieren, dass Dokumenthash nicht indiziert ist.
			MessageDialog alert = new MessageDialog((Frame)getWindow(), "Dokument laden", "Möchten Sie wirklich nach dem Dokument suchen? Der Dokument-Hash ist in der Datenbank nicht indiziert und die Suche nach der zugehörigen Signatur ist wesentlich performanter.", null, null, true);
			alert.setVisible(true);
			startSearch = alert.isConfirmed();
		}

		if (startSearch) {
			FileSelection fileSelection = this.getProcessMgr().getSecPkiClient().getDefaultResult();
			if (null != fileSelection) {
				String directory = fileSelection.getDirectory();
				String fileName = fileSelection.getFileName();
				if (null == directory || null == fileName) {
					return;
				}
				
				// The document radio group picks the digest: Sha256Digest for SHA-256, otherwise
				// DigestCalculator.
				HashAlgorithm digest;
				if (documentSha256Button.isSelected()) {
					digest = new Sha256Digest();
				}
				else {
					digest = new DigestCalculator();
				}
				try {
					
					documentData = FileUtil.readFileBytes(directory + fileName);
					digest.update(documentData);
					documentHash = digest.doFinal();
					documentHashField.setText(HexUtil.toHex(documentHash));
					

				}
				catch (Exception ex) {
					Logger.logException(ex);
					new MessageDialog((Frame)getWindow(), "Fehler beim Laden: " + ex).setVisible(true);
				}
			}
		}

	}

	/**
	 * Zeitstempel laden und Hash bilden.
	 */
	final void loadTimestamp() {
		// Every input is cleared here too, so a loaded timestamp is the only file-based key.
		signedXmlDocument = null;
		pdfSignatureHash = null;
		signatureHash = null;
		signatureData = null;
		signatureHashField.setText("");
		documentHash = null;
		documentData = null;
		documentHashField.setText("");
		timestampHash = null;
		timestampData = null;
		timestampHashField.setText("");

		FileSelection fileSelection = this.getProcessMgr().getSecPkiClient().getDefaultResult();
		if (null != fileSelection) {
			String directory = fileSelection.getDirectory();
			String fileName = fileSelection.getFileName();
			if (null == directory || null == fileName) {
				return;
			}
			
			try {
				timestampData = FileUtil.readFileBytes(directory + fileName);
				// Timestamps are hashed with SHA-256 whatever the radio buttons show, since no
				// group applies to them.
				Sha256Digest sha256 = new Sha256Digest();
				sha256.update(timestampData);
				timestampHash = sha256.doFinal();
				timestampHashField.setText(HexUtil.toHex(timestampHash));
			}
			catch (Exception ex) {
				Logger.logException(ex);
				new MessageDialog((Frame)getWindow(), "Fehler beim Laden: " + ex).setVisible(true);
			}
		}
	}

// ------------------------------------------------------------------------
// Suche durch Klick auf Button
// ------------------------------------------------------------------------

	/**
	 * Startet die Datenbankanfrage.
	 */
	@SuppressWarnings("unused")
	final void search(ActionEvent e) {
		// The previous result's tree is hidden before validation, so it stays hidden when a hex
		// field is rejected.
		treeScrollPane.setVisible(false);

		// Typed hex is only used for a hash whose file was not loaded; a loaded file's hash wins
		// over the field text. An empty field clears the hash.
		if (null == signatureData) {
			String tempSignatureHash = signatureHashField.getText().trim();
			signatureHash = null;
			if (!tempSignatureHash.isEmpty()) {
				try {
					signatureHash = HexUtil.fromHex(tempSignatureHash);
				}
				catch (Exception ex) {
					Logger.logException(ex);
					new MessageDialog((Frame)getWindow(), "Der Signatur-Hash enthält ungültige Zeichen: " + ex).setVisible(true);
					return;
				}
			}
		}
		// The document hash follows the same rule as the signature hash: it is parsed only when no
		// file was loaded and cleared on empty text. Invalid hex stops the search before the
		// thread starts.
		if (null == documentData) {
			String tempDocumentHash = documentHashField.getText().trim();
			documentHash = null;
			if (!tempDocumentHash.isEmpty()) {
				try {
					documentHash = HexUtil.fromHex(tempDocumentHash);
				}
				catch (Exception ex) {
					Logger.logException(ex);
					new MessageDialog((Frame)getWindow(), "Der Dokument-Hash enthält ungültige Zeichen: " + ex).setVisible(true);
					return;
				}
			}
		}

		// The timestamp hash follows the same rule; an invalid value also returns before the
		// thread is created.
		if (null == timestampData) {
			String tempTimestampHash = timestampHashField.getText().trim();
			timestampHash = null;
			if (!tempTimestampHash.isEmpty()) {
				try {
					timestampHash = HexUtil.fromHex(tempTimestampHash);
				}
				catch (Exception ex) {
					Logger.logException(ex);
					new MessageDialog((Frame)getWindow(), "Der Zeitstempel-Hash enthält ungültige Zeichen: " + ex).setVisible(true);
					return;
				}
			}
		}

		// The query and the display of its result run on this separate thread, after the event
		// handler has returned.
		new HashTreeSearchThread().start();
	}

	/**
	 * Speichert das aktuell angezeigte Beweisdokument.
	 */
	final void saveEvidenceRecord(ActionEvent event) {
		// The save button is disabled at the start of each search and enabled only when a record
		// was found, and currentIndex stays within range, so a click here writes the record being
		// shown. saveBytes gets a dialog title and the *.ers filter, and errors are logged and
		// shown.
		try {
			this.getProcessMgr().getSecPkiClient().saveBytes(evidenceRecords[currentIndex], "Beweisdokument speichern unter", "*.ers");
		}
		catch (Exception ex) {
			Logger.logException(ex);
			new MessageDialog((Frame)getWindow(), "Fehler beim Schreiben des Evidence Records: " + ex).setVisible(true);
		}
	}

// ------------------------------------------------------------------------
// Thread Klasse fuer Hashbaumsuche
// ------------------------------------------------------------------------

	/**
	 * Datenbankanfrage zur Findung des zugehoerigen Hashbaums zum Hash.
	 */
	class HashTreeSearchThread
	extends Thread {

		/**
		 * Turns saving off and shows a wait cursor for the query. The old cursor is restored after
		 * the catch, so it also comes back when an Exception ends the search.
		 */
		@Override
		public void run() {
			saveButton.setEnabled(false);
			Cursor oldCursor = getCursor();
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			try {
				// For an XML signature file, each embedded signature is hashed with the algorithm
				// of the signature radio group and used as the key, with no PDF hash. The document
				// and timestamp keys are passed unchanged.
				if (null != signedXmlDocument) {
					boolean useSha256 = signatureSha256Button.isSelected();
					int signatureCount = signedXmlDocument.getSignatureCount();
                    Logger.logTrace("Das XML-Dokument enthält " + signatureCount + " Signatur" + (signatureCount == 1 ? "." : "en."));
					// A document without signatures raises an exception, which the catch below
					// reports in a message.
					if (signatureCount == 0){
						throw new Exception("Data contains no signature.");
					}
					else if (signatureCount == 1) {
						byte[] sig = signedXmlDocument.getSignatureBytes(0);
						HashAlgorithm digest = useSha256 ? new Sha256Digest() : null;
						if (null == digest) {
							digest = new DigestCalculator();
						}
						digest.update(sig);
						signatureHash = digest.doFinal();
						evidenceRecords = getMainContext().getOverSignatures(signatureHash, null, documentHash, timestampHash);
					}
					else {
						// With several signatures, the results of all queries are merged without
						// duplicates, with record bytes compared by Arrays.equals. For example,
						// [A,B] and [B,C] give [A,B,C]. evidenceRecords is rebuilt from finds
						// after each signature.
						List<byte[]> finds = new ArrayList<>();
						for (int i = 0; i < signatureCount; i++) {
							byte[] sig = signedXmlDocument.getSignatureBytes(i);

							HashAlgorithm digest = useSha256 ? new Sha256Digest() : null;
							if (null == digest) {
								digest = new DigestCalculator();
							}
							digest.update(sig);
							signatureHash = digest.doFinal();
							byte[][] erArray = getMainContext().getOverSignatures(signatureHash, null, documentHash, timestampHash);
							// A null query result counts as no records.
							int len = null == erArray ? 0 : erArray.length;
							for (int j = 0; j < len; j++) {
								boolean legit = true;
								for (byte[] b : finds) {
									if (Arrays.equals(erArray[j], b)) {
										legit = false;
										break;
									}
								}
								if (legit) {
									finds.add(erArray[j]);
								}
							}
							int l = finds.size();
							evidenceRecords = new byte[l][];
							for (int k = 0; k < l; k++) {
								evidenceRecords[k] = finds.get(k);
							}
						}
					}
					// After the loop, signatureHash and its field hold the hash of the last
					// signature processed.
					signatureHashField.setText(HexUtil.toHex(signatureHash));
				}
				else {
					// Otherwise the four keys go to the query as collected, and any of them may be
					// null.
					evidenceRecords = getMainContext().getOverSignatures(signatureHash, pdfSignatureHash, documentHash, timestampHash);
				}

				// recordCount is 0 when the query returned null, which skips the first-record
				// display and paging.
				recordCount = (null == evidenceRecords) ? 0 : evidenceRecords.length;
				// A new search starts again at the first record.
				currentIndex = 0;
				pageNumberLabel.setText("1");
				if (recordCount > 0) {
					// Only the first record is parsed here; NavigationListener parses the others
					// when it reaches them.
					EvidenceRecord evidenceRecord = new EvidenceRecord(new ByteArrayInputStream(evidenceRecords[0]));
					detailsArea.setText(evidenceRecord.toString());
					showHashTree(evidenceRecord);
					saveButton.setEnabled(true);

					// Pfeil Buttons aktiv.
					if (recordCount > 1) {
						// Paging controls appear only for two or more records. For three records,
						// the labels show 1 of 3.
						previousButton.setVisible(true);
						nextButton3.setVisible(true);
						pageNumberLabel.setVisible(true);
						ofLabel.setVisible(true);
						totalPagesLabel.setText("" + recordCount);
						totalPagesLabel.setVisible(true);
						evidenceLabel.setVisible(true);
					}
				}
			}
			catch (Exception ex) {
				// Errors from the query, from parsing and from verification in showHashTree all
				// end up in this message.
				Logger.logException(ex);
				new MessageDialog((Frame)getWindow(), "Der gefundene Hashbaum kann nicht gelesen werden: " + ex).setVisible(true);
			}
			setCursor(oldCursor);
		}

	}

// ------------------------------------------------------------------------
// Weitere Listener Klassen
// ------------------------------------------------------------------------

	/**
	 * Dieser Listener ist fuer die Beweisdokument spezifischen Aktionsbuttons
	 * verantwortlich. Diese sind Links- und Rechts-Pfeil.
	 *
	 */
	class NavigationListener
	implements ActionListener {

		public NavigationListener() {
		}

		/**
		 * Moves one record back or forward within 0..recordCount-1 and updates the 1-based page
		 * label before showing the record; a click at either end changes nothing. With recordCount
		 * 3 and currentIndex 2, next tests 3 < 3 and does nothing.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			boolean willShow = false;
			if (e.getSource() == previousButton) {
				if (currentIndex > 0) {
					currentIndex --;
					pageNumberLabel.setText("" + (currentIndex + 1));
					willShow = true;
				}
			}

			else if (e.getSource() == nextButton3) {
				if (currentIndex + 1 < recordCount) {
					currentIndex ++;
					pageNumberLabel.setText("" + (currentIndex + 1));
					willShow = true;
				}
			}

			// The record is parsed again from its bytes and verified anew on every move. On
			// failure the index and page label have already moved, the details text is cleared and
			// a message is shown.
			if (willShow) {
				EvidenceRecord evidenceRecord;
				try {
					evidenceRecord = new EvidenceRecord(new ByteArrayInputStream(evidenceRecords[currentIndex]));
					detailsArea.setText(evidenceRecord.toString());
					showHashTree(evidenceRecord);
				}
				catch (Exception ex) {
					detailsArea.setText("");
					Logger.logException(ex);
					new MessageDialog((Frame)getWindow(), "Der gefundene Hashbaum kann nicht gelesen werden: " + ex).setVisible(true);
				}
			}
		}

	}
}
