package welroren.secsignersigg;

public class SignerDialogs extends SignerDialogBase {


	/**
	 * Create the select panel for the dialog workflow manage certificates.
	 *
	 * @param dialogID Identifies the dialog to create the panels for.
	 *
	 * @return Select panel for the specified certificate management dialog.
	 */
	@Override
	public SecDialogPanel createSelectManageCertsDialog(String dialogID) {
		CertSelectionDialog selectedActivityPanel = new CertSelectionDialog();
		// Unlike the other factories here, this panel gets no header label and no navigation
		// actions.
		selectedActivityPanel.setProcessMgr(this);
		selectedActivityPanel.onOpen();

		return selectedActivityPanel;
	}



	/**
	 * Create the panel for the dialog manage certificates.
	 *
	 * @param dialogID Identifies the dialog to create the panels for.
	 *
	 * @return Panel for the specified certificate management dialog.
	 */
	@Override
	public SecDialogPanel createManageCertsDialog(String dialogID) {
		ManageCertsDialog selectedActivityPanel = new ManageCertsDialog();
		selectedActivityPanel.setProcessMgr(this);
		selectedActivityPanel.onOpen();

		getSignerContext().getHandler().setLabelText(selectedActivityPanel.getHeaderIcon(),
				"gfx/h_9_zertifikatverwaltung.gif",
				lookupMessage(92000107), 500);

		WizardPanel content = selectedActivityPanel;
		content.setSecSelect("SelectManageCerts");
		content.setNextAction((String) null);
		// The back action leads to card management, which createView delegates to the searchcard
		// screen. A null next action leaves only backward navigation.
		content.setBackAction("ManageCard");

		return selectedActivityPanel;
	}


	/**
	 * Create the panel for the dialog show signature certificate.
	 *
	 * @param dialogID Identifies the dialog to create the panels for.
	 *
	 * @return Panel for the specified certificate management dialog.
	 */
	@Override
	public SecDialogPanel createShowSigCertDialog(String dialogID) {
		// getOptions must return AdminOptions here, or the cast fails.
		AdminOptions adminOptions = (AdminOptions)getSignerContext().getOptions();

		CertificateFilePanel selectedActivityPanel = new CertificateFilePanel(false);

		selectedActivityPanel.setProcessMgr(this);
		selectedActivityPanel.onOpen();

		getSignerContext().getHandler().setLabelText(selectedActivityPanel.getHeaderIcon(),
				"gfx/h_3_signatur-zertifikat.gif",
				lookupMessage(92000306), 500);

		WizardPanel content = selectedActivityPanel;
		content.setSecSelect("SelectManageCerts");
		content.setNextAction((String) null);
		content.setBackAction("ManageCerts");

		// Index 1 is used for the signature certificate both here and in
		// createPerformSigOcspDialog. The utility certificate dialogs use 2, the decryption ones
		// 3, and the attribute certificate list uses 4.
		selectedActivityPanel.setIndex(1);
		selectedActivityPanel.setFileName(adminOptions.getSigCertFileName());
		try {
			// On failure signingCert keeps its previous value, which is null after
			// smartCardRemoved, and that value is what the panel shows.
			signingCert = getSecPkiClient().getCertificate();
		} catch (Exception e) {
			Logger.logInfo("Could not get signing cert: " + e.getMessage());
			Logger.logException(e);
		}
		selectedActivityPanel.setCertificate(signingCert);

		return selectedActivityPanel;
	}

	/**
	 * Create the panel for the dialog show utility certificate.
	 *
	 * @param dialogID Identifies the dialog to create the panels for.
	 *
	 * @return Panel for the specified certificate management dialog.
	 */
	@Override
	public SecDialogPanel createShowUtilCertDialog(String dialogID) {
		AdminOptions adminOptions = (AdminOptions)getSignerContext().getOptions();

		CertificateFilePanel selectedActivityPanel = new CertificateFilePanel(false);

		selectedActivityPanel.setProcessMgr(this);
		selectedActivityPanel.onOpen();

		getSignerContext().getHandler().setLabelText(selectedActivityPanel.getHeaderIcon(),
				"gfx/h_4_verschluesselungs-zertifikat.gif",
				lookupMessage(92000307), 500);

		WizardPanel content = selectedActivityPanel;
		content.setSecSelect("SelectManageCerts");
		content.setNextAction((String) null);
		content.setBackAction("ManageCerts");

		selectedActivityPanel.setIndex(2);
		selectedActivityPanel.setFileName(adminOptions.getUtilCertFileName());
		try {
			// The first entry of listSignatures is shown as the utility certificate. Only
			// SecSignerException is caught, and on it encryptionCert keeps its previous value.
			encryptionCert = getSigner().listSignatures()[0];
		} catch (SecSignerException ex) {
			Logger.logException(ex);
		}
		selectedActivityPanel.setCertificate(encryptionCert);

		return selectedActivityPanel;
	}

	/**
	 * Create the panel for the dialog show decryption certificate.
	 *
	 * @param dialogID Identifies the dialog to create the panels for.
	 *
	 * @return Panel for the specified certificate management dialog.
	 */
	@Override
	public SecDialogPanel createShowDecryptCertDialog(String dialogID) {
		AdminOptions adminOptions = (AdminOptions)getSignerContext().getOptions();

		CertificateFilePanel selectedActivityPanel = new CertificateFilePanel(false);

		selectedActivityPanel.setProcessMgr(this);
		selectedActivityPanel.onOpen();

		getSignerContext().getHandler().setLabelText(selectedActivityPanel.getHeaderIcon(),
				"gfx/h_13_entschluesselungs-zertifikat.gif",
				lookupMessage(92000311), 500);

		WizardPanel content = selectedActivityPanel;
		content.setSecSelect("SelectManageCerts");
		content.setNextAction((String) null);
		content.setBackAction("ManageCerts");

		selectedActivityPanel.setIndex(3);
		selectedActivityPanel.setFileName(adminOptions.getDecryptCertFileName());
		try {
			// The sign unit is shown as the decryption certificate. If reading it fails, the
			// previous decryptCert, or null, is shown.
			decryptCert = getSigner().getSignUnit();
		} catch (Exception e) {
			Logger.logError("Could not read the decrypt certificate: " + e.getMessage());
			Logger.logException(e);
		}
		selectedActivityPanel.setCertificate(decryptCert);

		return selectedActivityPanel;
	}

	/**
	 * Create the panel for the dialog attribute certificate list.
	 *
	 * @param dialogID Identifies the dialog to create the panels for.
	 *
	 * @return Panel for the specified certificate management dialog.
	 */
	@Override
	public SecDialogPanel createAttributeCertDialog(String dialogID) {
		AttributeCertDialogPanel selectedActivityPanel = new AttributeCertDialogPanel();

		selectedActivityPanel.setProcessMgr(this);
		selectedActivityPanel.onOpen();

		getSignerContext().getHandler().setLabelText(selectedActivityPanel.getHeaderIcon(),
				"gfx/h_5_attributzertifikate_einlesen.gif",
				lookupMessage(92001102), 500);

		WizardPanel content = selectedActivityPanel;
		content.setSecSelect("SelectManageCerts");
		content.setNextAction((String) null);
		content.setBackAction("ManageCerts");

		selectedActivityPanel.setIndex(4);

		return selectedActivityPanel;
	}


	/**
	 * Create the panel for the dialog check signature certificate status.
	 *
	 * @param dialogID Identifies the dialog to create the panels for.
	 *
	 * @return Panel for the specified certificate management dialog.
	 */
	@Override
	public SecDialogPanel createPerformSigOcspDialog(String dialogID) {
		OcspCheckDialog selectedActivityPanel = new OcspCheckDialog();
		selectedActivityPanel.setProcessMgr(this);
		selectedActivityPanel.onOpen();

		// The title is message 92001103 formatted with the signature certificate title that
		// createShowSigCertDialog also uses. The utility and decryption OCSP dialogs follow the
		// same pattern.
		getSignerContext().getHandler().setLabelText(selectedActivityPanel.getHeaderIcon(),
				"gfx/h_6_sigzertifikat_online_ueberpruefen.gif",
				formatMessage(92001103, lookupMessage(92000306)), 500);

		WizardPanel content = selectedActivityPanel;
		content.setSecSelect("SelectManageCerts");
		content.setNextAction((String) null);
		content.setBackAction("ManageCerts");

		selectedActivityPanel.setIndex(1);

		return selectedActivityPanel;
	}


	/**
	 * Create the panel for the dialog check utility certificate status.
	 *
	 * @param dialogID Identifies the dialog to create the panels for.
	 *
	 * @return Panel for the specified certificate management dialog.
	 */
	@Override
	public SecDialogPanel createPerformUtilOcspDialog(String dialogID) {
		OcspCheckDialog selectedActivityPanel = new OcspCheckDialog();
		selectedActivityPanel.setProcessMgr(this);
		selectedActivityPanel.onOpen();

		getSignerContext().getHandler().setLabelText(selectedActivityPanel.getHeaderIcon(),
				"gfx/h_10_utilzertifikat_online_ueberpruefen.gif",
				formatMessage(92001103, lookupMessage(92000307)), 500);

		WizardPanel content = selectedActivityPanel;
		content.setSecSelect("SelectManageCerts");
		content.setNextAction((String) null);
		content.setBackAction("ManageCerts");

		selectedActivityPanel.setIndex(2);

		return selectedActivityPanel;
	}


	/**
	 * Create the panel for the dialog check decryption certificate status.
	 *
	 * @param dialogID Identifies the dialog to create the panels for.
	 *
	 * @return Panel for the specified certificate management dialog.
	 */
	@Override
	public SecDialogPanel createPerformDecryptOcspDialog(String dialogID) {
		OcspCheckDialog selectedActivityPanel = new OcspCheckDialog();
		selectedActivityPanel.setProcessMgr(this);
		selectedActivityPanel.onOpen();

		getSignerContext().getHandler().setLabelText(selectedActivityPanel.getHeaderIcon(),
				"gfx/h_14_decryptzertifikat_online_ueberpruefen.gif",
				formatMessage(92001103, lookupMessage(92000311)), 500);

		WizardPanel content = selectedActivityPanel;
		content.setSecSelect("SelectManageCerts");
		content.setNextAction((String) null);
		content.setBackAction("ManageCerts");

		selectedActivityPanel.setIndex(3);

		return selectedActivityPanel;
	}

}
