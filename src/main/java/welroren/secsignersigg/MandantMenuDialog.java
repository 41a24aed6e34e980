/*
 * Builds the administration menu for the current Mandant and sends each button to the matching
 * screen or tool. onOpen resets the controller's admin org list and lays out ten label/button rows
 * at fixed positions, using buttons made by the client's ComponentFactory. It then attaches one
 * shared ButtonListener that dispatches by event source. Most actions only hand a screen key to
 * selectProcess, or to the factory's display for the new-Mandant screen. The file viewer and the
 * signature check run inside this class, using file choosers and dialogs. onShow sets the title
 * from the SecCom org short name and decides, from the fetched org list, whether the new-Mandant
 * row is shown.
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
import java.nio.charset.StandardCharsets;

import javax.swing.JFileChooser;
import javax.swing.JLabel;

import welroren.bo.Org;
import welroren.secpki.bo.CertificateCheckResult;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.DocumentSigCheckResult;
import welroren.secpki.bo.ReqVerifySignature;
import welroren.secpki.bo.ResVerifySignature;

public class MandantMenuDialog extends BottomButtonsLayout {

	/**
	 * The initial instances are replaced in onOpen by buttons from the ComponentFactory, so
	 * listeners can only be attached after that, as onOpen does at its end.
	 */
	private IconButton editButton = new IconButton();
	private IconButton trustcenterButton = new IconButton();
	private IconButton settingsButton = new IconButton();
	private IconButton userGroupsButton = new IconButton();
	private IconButton userDataButton = new IconButton();
	private IconButton viewFileButton = new IconButton();
	private IconButton statisticsButton = new IconButton();
	private IconButton verifySigButton = new IconButton();
	private IconButton certCheckButton = new IconButton();
	private IconButton newMandantButton = new IconButton();

	private JLabel titleLabel = new JLabel();
	
	private ImageLabel arrowIcon = new ImageLabel();
	
	private WrappedLabel trustcenterLabel = new WrappedLabel();
	private WrappedLabel settingsLabel = new WrappedLabel();
	private WrappedLabel editLabel = new WrappedLabel();
	private WrappedLabel userDataLabel = new WrappedLabel();
	private WrappedLabel statisticsLabel = new WrappedLabel();
	private WrappedLabel verifySigLabel = new WrappedLabel();
	private WrappedLabel userGroupsLabel = new WrappedLabel();
	private WrappedLabel certCheckLabel = new WrappedLabel();
	private WrappedLabel viewFileLabel = new WrappedLabel();
	private WrappedLabel newMandantLabel = new WrappedLabel();
	
	

	@Override
	public void onOpen() {
		super.onOpen(); 

		final ResourceJar resources = getProcessMgr().getSecPkiClient().getResources();
		final ComponentFactory buttonFactory = getProcessMgr().getSecPkiClient().getHandler();

		
		((AppController) getProcessMgr().getOwner()).setAdminOrgList(null);
		
		final Cursor cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		final Font fontBold = new Font("Dialog", Font.BOLD, 12);
		final Font fontPlain = new Font("Dialog", Font.PLAIN, 12);
		final java.awt.Color backColor = new java.awt.Color(241, 245, 245);
		
		setLayout(null);
		setBackground(backColor);
		setSize(630, 507);

		this.arrowIcon.setBounds(0, 36, 13, 11);
		add(this.arrowIcon);
		
		this.titleLabel.setText("Administration des Mandanten:");
		this.titleLabel.setForeground(java.awt.Color.black);
		this.titleLabel.setFont(fontBold);
		this.titleLabel.setBounds(15, 30, 350, 24);
		add(this.titleLabel);

		// Rows are 34 px apart starting at y=64 (64, 98, 132 … 336). Labels sit on the left at x
		// 12–15, and the 150 px wide buttons sit at x=348.
		this.settingsLabel.setText("Zertifikatprüfung / Nutzerzuordnung:");
		this.settingsLabel.setAlignment(2);
        this.settingsLabel.setLayout(null);
	    this.settingsLabel.setForeground(Color.black);
	    this.settingsLabel.setFont(fontPlain);
	    this.settingsLabel.setBounds(15, 64, 320, 36);
		add(this.settingsLabel);
		
		// Called with null first two arguments and a width of 150; the returned button replaces
		// the field's original instance.
		this.settingsButton = buttonFactory.createButtonWithFallback(null, null, "Einstellungen", 150);
		this.settingsButton.setCursor(cursor);		
		this.settingsButton.setBounds(348, 64, 150, 18);
		add(this.settingsButton);
		
		this.editLabel.setText("Mandanten ändern:");
		this.editLabel.setAlignment(2);
        this.editLabel.setLayout(null);
	    this.editLabel.setForeground(Color.black);
	    this.editLabel.setFont(fontPlain);
	    this.editLabel.setBounds(15, 98, 320, 36);
		add(this.editLabel);
		
		this.editButton = buttonFactory.createButtonWithFallback(null, null, "Mandant bearbeiten", 150);
		this.editButton.setCursor(cursor);		
		this.editButton.setBounds(348, 98, 150, 18);
		add(this.editButton);

		this.trustcenterLabel.setText("Trustcenter zuordnen:");
		this.trustcenterLabel.setAlignment(2);
        this.trustcenterLabel.setLayout(null);
	    this.trustcenterLabel.setForeground(Color.black);
	    this.trustcenterLabel.setFont(fontPlain);
	    this.trustcenterLabel.setBounds(15, 132, 320, 36);
		add(this.trustcenterLabel);
		
		this.trustcenterButton = buttonFactory.createButtonWithFallback(null, null, "Trustcenter zuordnen", 150);
		this.trustcenterButton.setCursor(cursor);		
		this.trustcenterButton.setBounds(348, 132, 150, 18);
		add(this.trustcenterButton);
		
		this.userDataLabel.setForeground(Color.black);
		this.userDataLabel.setFont(fontPlain);
		this.userDataLabel.setBounds(12, 166, 320, 36);
		this.userDataLabel.setText("Erhobene Nutzerdaten:");
		this.userDataLabel.setAlignment(2);
        this.userDataLabel.setLayout(null);
        add(this.userDataLabel);
		
		this.userDataButton = buttonFactory.createButtonWithFallback(null, null, "Nutzerdaten", 150);
		this.userDataButton.setCursor(cursor);		
		this.userDataButton.setBounds(348, 166, 150, 18);
		add(this.userDataButton);

		this.userGroupsLabel.setText("Verwaltung der Benutzergruppen:");
		this.userGroupsLabel.setAlignment(2);
        this.userGroupsLabel.setLayout(null);
	    this.userGroupsLabel.setForeground(Color.black);
	    this.userGroupsLabel.setFont(fontPlain);
	    this.userGroupsLabel.setBounds(12, 200, 320, 36);
		add(this.userGroupsLabel);
		
		this.userGroupsButton = buttonFactory.createButtonWithFallback(null, null, "Benutzergruppen", 150);
		this.userGroupsButton.setCursor(cursor);		
		this.userGroupsButton.setBounds(348, 200, 150, 18);
		add(this.userGroupsButton);
		
	    this.statisticsLabel.setText("Signaturstatistik:");
		this.statisticsLabel.setAlignment(2);
        this.statisticsLabel.setLayout(null);
	    this.statisticsLabel.setForeground(Color.black);
	    this.statisticsLabel.setFont(fontPlain);
	    this.statisticsLabel.setBounds(12, 234, 320, 36);
		add(this.statisticsLabel);
		
		this.statisticsButton = buttonFactory.createButtonWithFallback(null, null, "Signaturstatistik", 150);
		this.statisticsButton.setCursor(cursor);		
		this.statisticsButton.setBounds(348, 234, 150, 18);
		add(this.statisticsButton);
		
	    this.verifySigLabel.setText("Signatur aus Dateisystem prüfen:");
		this.verifySigLabel.setAlignment(2);
        this.verifySigLabel.setLayout(null);
	    this.verifySigLabel.setForeground(Color.black);
	    this.verifySigLabel.setFont(fontPlain);
	    this.verifySigLabel.setBounds(12, 268, 320, 36);
		add(this.verifySigLabel);
		
		this.verifySigButton = buttonFactory.createButtonWithFallback(null, null, "Signatur prüfen", 150);
		this.verifySigButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));		
		this.verifySigButton.setBounds(348, 268, 150, 18);
		add(this.verifySigButton);

	    this.certCheckLabel.setText("Konfiguration: Sperrung/Aktivierung/Zertifikatprüfung:");
		this.certCheckLabel.setAlignment(2);
        this.certCheckLabel.setLayout(null);
	    this.certCheckLabel.setForeground(Color.black);
	    this.certCheckLabel.setFont(fontPlain);
	    this.certCheckLabel.setBounds(12, 302, 320, 36);
		add(this.certCheckLabel);
		
		this.certCheckButton = buttonFactory.createButtonWithFallback(null, null, "Zertifikatprüfung", 150);
		this.certCheckButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));		
		this.certCheckButton.setBounds(348, 302, 150, 18);
		add(this.certCheckButton);
		
		this.viewFileLabel.setText("Datei im Trusted Viewer anzeigen:");
		this.viewFileLabel.setAlignment(2);
        this.viewFileLabel.setLayout(null);
	    this.viewFileLabel.setForeground(Color.black);
	    this.viewFileLabel.setFont(fontPlain);
	    this.viewFileLabel.setBounds(12, 336, 320, 36);
		add(this.viewFileLabel);
		
		this.viewFileButton = buttonFactory.createButtonWithFallback(null, null, "Datei anzeigen", 150);
		this.viewFileButton.setCursor(cursor);		
		this.viewFileButton.setBounds(348, 336, 150, 18);
		add(this.viewFileButton);

		
		// The new-Mandant row sits apart at y=390 and starts hidden; onShow decides its visibility
		// each time the screen appears.
		this.newMandantLabel.setText("Mandanten hinzufügen:");
		this.newMandantLabel.setAlignment(2);
	    this.newMandantLabel.setForeground(Color.black);
	    this.newMandantLabel.setFont(fontPlain);
	    this.newMandantLabel.setBounds(12, 390, 320, 36);
		add(this.newMandantLabel);
		this.newMandantLabel.setVisible(false);
		
		this.newMandantButton = buttonFactory.createButtonWithFallback(null, null, "Neuen Mandant anlegen", 150);
		this.newMandantButton.setCursor(cursor);		
		// Only the location is set; the size is whatever the factory gave the button.
		this.newMandantButton.setLocation(348, 390);
		add(this.newMandantButton);
		this.newMandantButton.setVisible(false);
		

		// Moves the back button below the last row, clear of the new-Mandant row at y=390.
		getBackButton().setLocation(15, 440);
		
        final ButtonListener buttonListener = new ButtonListener();
		this.editButton.addActionListener(buttonListener);		
		this.trustcenterButton.addActionListener(buttonListener);		
		this.settingsButton.addActionListener(buttonListener);		
		this.userGroupsButton.addActionListener(buttonListener);
		this.userDataButton.addActionListener(buttonListener);
		this.statisticsButton.addActionListener(buttonListener);
		this.verifySigButton.addActionListener(buttonListener);
		this.viewFileButton.addActionListener(buttonListener);
		this.certCheckButton.addActionListener(buttonListener);
		this.newMandantButton.addActionListener(buttonListener);
		
	}	
	
	/**
	 * called when screen is shown.
	 */
	@Override
	public void onShow() {
		
		this.titleLabel.setText("Administration des Mandanten '" + getProcessMgr().getSecPkiClient().getSecCom().getOrgShortName() + "':");
		
		// offer creating a new Mandant only while fewer than two organizations are listed
		boolean hideChangeOrg = true;	
		final AppController controller = (AppController) this.getProcessMgr().getOwner();
		final OrgListResponse response = controller.fetchAdminOrgList();
		if (null != response && 0 == response.getStatusCode()) {
			final Org[] orgs = response.getOrgs();
			hideChangeOrg = (null == orgs || orgs.length < 2);
		}
		
		this.newMandantButton.setVisible(hideChangeOrg);
		this.newMandantLabel.setVisible(hideChangeOrg);
	}
	
	/**
	 * Always true, so this screen never blocks the next step.
	 */
	@Override
	public boolean isNextEnabled() {

		return true;
	}
	
	public AdminDialogFactory getOrgDialog() {
		return (AdminDialogFactory)super.getProcessMgr();
	}
	
	/**
	 * Goes through the factory's display, whereas the other actions use selectProcess.
	 */
	final void openNewMandant() {
		getOrgDialog().display("MandantNeu");
	}
	
	final void openEdit() {
		selectProcess("MandantEdit");
	}
	
	final void openTrustcenterAccess() {
		selectProcess("MandantTrustcenterAccess");
	}
	
	final void openSecPkiAdmin() {
		selectProcess("MandantSecPKIAdmin");
	}
	
	final void openUserGroupSurvey() {
		selectProcess("UserGroupSurvey");
	}	
	
	final void openPersonData() {
		selectProcess("PersonData");
	}
	
	final void openStatistics() {
		selectProcess("MandantStatistics");
	}	

	/**
	 * A wait cursor stays set while the chooser is open, and the previous cursor is restored at
	 * the end however the chooser closes. No file filter is applied, so any file can be picked.
	 */
	final void openFileViewer() {
		final Cursor oldCursor = getCursor();
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		final JFileChooser jfc = new JFileChooser();
		jfc.setDialogTitle("PDF-Datei laden");
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);

		final int retval = jfc.showOpenDialog(getWindow());
		if (retval == JFileChooser.APPROVE_OPTION) {
			byte[] data = null;
			File file = jfc.getSelectedFile();
			try {
				data = FileUtil.readFileBytes(file);
			} catch (IOException e1) {
				new MessageDialog(
						(Frame)getWindow(), "Fehler beim Laden der Datei", 
						"Die anzuzeigende Datei konnte nicht gelsen werden: " + e1,
						null, null, true);
			}

			if (null != data) {
				// The bytes go to the viewer with null encoding, null path and flags 0.
				new ShowDocDialog((Frame)getWindow(), "Dokumentanzeige (Trusted Viewer)", new DocumentContent(data, null, null), 0).setVisible(true);
			}
		}
		
		setCursor(oldCursor);
	}
	
	/**
	 * Loads in two steps. The chosen file is sent as the signature. If StringUtil finds its bytes
	 * are neither PDF nor XML, a second chooser opened in the same folder asks for the matching
	 * document. One ReqVerifySignature is then sent through the factory. Every HTML report
	 * returned for the first document's signer certificates opens in its own ShowDocDialog.
	 */
	final void openSignatureVerifier() {
		final Cursor oldCursor = getCursor();
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		final JFileChooser jfc = new JFileChooser();
		jfc.setDialogTitle("Signatur laden");
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);

		int retval = jfc.showOpenDialog(getWindow());
		if (retval == JFileChooser.APPROVE_OPTION) {
			byte[] signature = null;
			File file = jfc.getSelectedFile();
			DocumentSig[] docSigs = null;
			String path = null;
			try {
				// If this first read throws, docSigs is still null and no request is sent.
				signature = FileUtil.readFileBytes(file);
				docSigs = new DocumentSig[1];
				docSigs[0] = new DocumentSig();
				docSigs[0].setSignature(signature);
				docSigs[0].setDescription("Signature from file '" + file.getName() + "'");
				path = file.getAbsolutePath();
				
				if (!StringUtil.isPdf(signature) && !StringUtil.isXml(signature, null)) {
					// prompt for document
					JFileChooser jfc2 = new JFileChooser();
					jfc2.setDialogTitle("Dokument laden");
					jfc2.setFileSelectionMode(JFileChooser.FILES_ONLY);
					jfc2.setCurrentDirectory(file.getParentFile());
					int retval2 = jfc2.showOpenDialog(getWindow());
					// Cancelling the second chooser leaves the document unset, and the request is
					// still sent with the signature alone.
					if (retval2 == JFileChooser.APPROVE_OPTION) {
						File file2 = jfc2.getSelectedFile();
						if (null != file2) {
							docSigs[0].setDocument(FileUtil.readFileBytes(file2));
						}
					}
					
				}
			} catch (IOException ex) {
				new MessageDialog(
						(Frame)getWindow(), "Fehler beim Laden der Datei", 
						"Die Datei konnte nicht gelsen werden: " + ex,
						null, null, true);
			}	

			
			if (null != docSigs) {
				// Settings: no signing-permission check, an existing signature is not an error,
				// verify reports are generated, and neither a qualified certificate nor the
				// non-repudiation flag is required.
				final ReqVerifySignature verificationData = new ReqVerifySignature(); 
				verificationData.setCheckPermissionToSign(false);
				verificationData.setTreatExistingSigAsError(false);
				verificationData.setGenerateVerifyReports(true);
				verificationData.setDocumentSig(docSigs);
				verificationData.setRequireQualifiedCert(false);
				verificationData.setRequireNonRepudiationFlag(false);

				final ResVerifySignature sigResponse = getOrgDialog().verifySignature(verificationData);
				// A null response shows nothing. A missing or empty result array, or a first
				// result without signer certificate results, leads to the "no result" error
				// dialog.
				if (null != sigResponse) {
					final DocumentSigCheckResult[] docCheckResults = sigResponse.getDocumentSigCheckResult();
					final CertificateCheckResult[] certs = ((null != docCheckResults) && (docCheckResults.length >= 1)) ? docCheckResults[0].getSignerCertCheckResults() : null;
					int len = (null == certs) ? 0 : certs.length;
					if (len < 1) {
						new MessageDialog(
								(Frame)getWindow(), "Fehler beim Prüfen der Signatur", 
								"Der Server hat kein Ergebnis für die Signaturprüfung übermittelt.",
								null, null, true);
					} else {
						int flags = 0;
						// Every report dialog here gets flags 2, while the plain file viewer
						// passes 0.
						flags |= 2;
						for (int i = 0; i < len; i++) {
							// Each entry is cast to CertCheckResult to reach getReportHtml;
							// entries without a report are skipped without notice.
							CertCheckResult cr = (CertCheckResult)certs[i];
							String report = cr.getReportHtml();
							if (null != report) {
								// Example: for /data/sig.p7s with two results, the titles are
								// "Prüfbericht_0" and "Prüfbericht_1" and the paths
								// /data/sig.p7s_0_report.html and /data/sig.p7s_1_report.html.
								// With one result the path is /data/sig.p7s_report.html and the
								// title has no suffix.
								String suff = (len > 1) ? ("_" + i) : "";	// one suffix per signature 
								String path2show = path + suff + "_report.html";
								new ShowDocDialog(
										(Frame)getWindow(), "Prüfbericht" + suff,
										new DocumentContent(report.getBytes(StandardCharsets.UTF_8), "UTF-8", path2show),
										flags).setVisible(true);
							}
						}
					}
				}
				
			}
		}
		
		setCursor(oldCursor);
	}
	
	final void openUserCertCheck() {
		selectProcess("UserCertCheckExpWarn");
	}
	
	/**
	 * One listener serves all ten buttons. It matches the event source by identity against the
	 * current button fields, so those fields must still hold the instances the listener was added
	 * to.
	 */
	class ButtonListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			final Object source = e.getSource();

			if (source == MandantMenuDialog.this.editButton) {
				openEdit();
			} else if (source == MandantMenuDialog.this.trustcenterButton) {
				openTrustcenterAccess();
			} else if (source == MandantMenuDialog.this.settingsButton) {
				openSecPkiAdmin();
			} else if (source == MandantMenuDialog.this.userGroupsButton) {
				openUserGroupSurvey();
			} else if (source == MandantMenuDialog.this.userDataButton) {
				openPersonData();
			} else if (source == MandantMenuDialog.this.statisticsButton) {
				openStatistics();
			} else if (source == MandantMenuDialog.this.viewFileButton) {
				// The file viewer and the signature check run directly on the event dispatch
				// thread, including the factory's verifySignature call, so the screen waits until
				// they finish.
				openFileViewer();
			} else if (source == MandantMenuDialog.this.verifySigButton) {
				openSignatureVerifier();
			} else if (source == MandantMenuDialog.this.certCheckButton) {
				openUserCertCheck();
			} else if (source == MandantMenuDialog.this.newMandantButton) {
				openNewMandant();
			}
		}
	}
}
