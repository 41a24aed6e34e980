package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import welroren.secpki.bo.ResVerifyCertificate;
import welroren.user.bo.Person;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserId;

/**
 * This screen allows to load an attribute certificate.
 */
public class AttributeCertPanel extends TitledWizardPanel {
	/**
	 * Directory the file chooser opened last; reused as the start directory on the next load so
	 * the user does not have to navigate again.
	 */
	private File lastDirectory;
	/** A login shall end after this panel if autoLogin is true */
	private boolean autoLogin;
	/** whether an attribute cert is required for the signer cert */
	private boolean attributeCertRequired = true;
	/** flag that indicates if the result message from SecPKI arrived. */
	private boolean certCheckDone;
	/** flag that indicates if the signer has no account yet */
	private boolean newUser;
	/** the contents of the SIG cert for the account creation at login. */
	private X509Cert signerInfo;
	/** the sig cert for the account creation at login. */
	private byte[] sigCertificate;
	/** the auth cert for the account creation at login. */
	private byte[] authCertificate;
	/** the decrypt cert for the account creation at login. */
	private byte[] decryptCertificate;
	/** the attribute cert for the account creation at login. */
	private byte[] attributeCertificate;

	/**
	 * The autoLogin flag decides whether the "next" click ends the wizard with finishOk or moves
	 * on to the following panel.
	 */
	public AttributeCertPanel(boolean autoLogin) {
		this.autoLogin = autoLogin;
	}

	@Override
	public void onOpen() {
		buildLayout();
	}

	//---------------------- visual form -------------------------

	private JLabel signerLabel = new JLabel();
	private JLabel statusLabel = new JLabel();
	private JPanel topPanel2 = new JPanel();
	/** the border of the contents panel */
	private TitledBorder topBorder;
	/** the border of the button panel */
	private TitledBorder buttonBorder;
	/** a label that shows the result of loading the attribute cert */
	private JLabel resultLabel = new JLabel();
	private JLabel attrCertLabel = new JLabel();
	private JPanel buttonPanel = new JPanel();
	private IconButton loadButton = new IconButton();
	private JLabel infoLabel = new JLabel();

	private JTextArea certTextArea = new JTextArea();

	private JScrollPane certScrollPane = new JScrollPane();

	private JLabel progressCaptionLabel = new JLabel();
	private JPanel progressPanel = new JPanel();
	private JProgressBar progressBar = new JProgressBar();
	private JLabel progressLabel = new JLabel();
	private TitledBorder progressBorder;

	/**
	 * Builds the absolute layout. It runs on every onOpen, and the fields are created only once,
	 * so a second open adds the same components again.
	 */
	private final void buildLayout(){
		ComponentFactory buttons = getProcessMgr().getSignerContext().getHandler();
		Border border = BorderFactory.createLineBorder(Color.lightGray, 1);
		topBorder = new TitledBorder(border, CertificateMessages.getMessage(24000004));
		border = BorderFactory.createLineBorder(Color.lightGray, 1);
		progressBorder = new TitledBorder(border, CertificateMessages.getMessage(24000019));
		progressBorder.setTitleFont(new java.awt.Font("Dialog", Font.PLAIN, 14));
		topBorder.setTitleFont(new java.awt.Font("Dialog", Font.PLAIN, 14));
		border = BorderFactory.createLineBorder(Color.lightGray, 1);
		buttonBorder = new TitledBorder(border, CertificateMessages.getMessage(91000047));
		buttonBorder.setTitleFont(new java.awt.Font("Dialog", Font.PLAIN, 14));
		// The borders are created before super.onOpen() runs; the remaining components are
		// configured only after it.
		super.onOpen();
		// init the visual form
		this.setLayout(null);
		this.setBackground(Color.white);
		this.setSize(838, 768);
		signerLabel.setForeground(Color.black);
		signerLabel.setAlignmentX((float) 0.0);
		signerLabel.setRequestFocusEnabled(true);
		signerLabel.setText(CertificateMessages.getMessage(24000002));
		signerLabel.setBounds(new Rectangle(21, 34, 174, 20));
		signerLabel.setFont(new java.awt.Font("Dialog", Font.PLAIN, 14));
		statusLabel.setBounds(new Rectangle(200, 34, 579, 20));
		statusLabel.setText(CertificateMessages.getMessage(24000001));
		statusLabel.setIconTextGap(4);
		statusLabel.setRequestFocusEnabled(true);
		statusLabel.setOpaque(false);
		statusLabel.setBorder(null);
		statusLabel.setForeground(Color.black);
		statusLabel.setFont(new java.awt.Font("Dialog", Font.PLAIN, 14));
		topPanel2.setBackground(Color.WHITE);
		topPanel2.setBorder(topBorder);
		topPanel2.setBounds(new Rectangle(0, 7, 801, 520));
		topPanel2.setLayout(null);
		topPanel2.setOpaque(true);
		// add the options panel of the owner
		JPanel optionsPanel = ((ArchiveProcessRegistry)getProcessMgr().getOwner()).getPanel();
		optionsPanel.setVisible(true);
		optionsPanel.setBackground(Color.WHITE);
		optionsPanel.setBounds(new Rectangle(3, 16, 795, 500));
		optionsPanel.setLayout(null);
		this.setHeaderTitle((String) null);
		resultLabel.setForeground(Color.black);
		resultLabel.setBorder(null);
		resultLabel.setOpaque(false);
		resultLabel.setRequestFocusEnabled(true);
		resultLabel.setIconTextGap(4);
		resultLabel.setBounds(new Rectangle(125, 25, 579, 20));
		resultLabel.setFont(new java.awt.Font("Dialog", Font.PLAIN, 14));
		attrCertLabel.setBounds(new Rectangle(21, 25, 100, 20));
		attrCertLabel.setText(CertificateMessages.getMessage(24000005));
		attrCertLabel.setIconTextGap(4);
		attrCertLabel.setRequestFocusEnabled(true);
		attrCertLabel.setOpaque(false);
		attrCertLabel.setBorder(null);
		attrCertLabel.setForeground(Color.black);
		attrCertLabel.setFont(new java.awt.Font("Dialog", Font.PLAIN, 14));
		buttonPanel.setLayout(null);
		buttonPanel.setBounds(new Rectangle(0, 456, 795, 115));
		buttonPanel.setBorder(buttonBorder);
		buttonPanel.setBackground(Color.white);
		loadButton.setBounds(new Rectangle(125, 20, 200, 17));
		loadButton.setText("Attributzertifikat einlesen");
		loadButton.addActionListener(new CertButtonListener(this));
		buttons.decorateButton("gfx/b_att_zert_einlesen_off.gif",
				"gfx/b_att_zert_einlesen_on.gif", 

			loadButton, CertificateMessages.getMessage(91000100), 200);
		infoLabel.setForeground(Color.black);
		infoLabel.setBorder(null);
		infoLabel.setOpaque(false);
		infoLabel.setRequestFocusEnabled(true);
		infoLabel.setIconTextGap(4);
		infoLabel.setText(CertificateMessages.getMessage(24000006));
		infoLabel.setBounds(new Rectangle(21, 45, 100, 20));
		infoLabel.setFont(new java.awt.Font("Dialog", Font.PLAIN, 14));
		certTextArea.setText("");
		certScrollPane.setBounds(new Rectangle(122, 49, 657, 60));
		certTextArea.setFont(new java.awt.Font("Dialog", Font.PLAIN, 14));
		certTextArea.setEditable(false);
		certTextArea.setLineWrap(true);
		certTextArea.setWrapStyleWord(true);
		certScrollPane.setViewportView(certTextArea);
		progressCaptionLabel.setForeground(Color.black);
		progressCaptionLabel.setBorder(null);
		progressCaptionLabel.setOpaque(false);
		progressCaptionLabel.setRequestFocusEnabled(true);
		progressCaptionLabel.setToolTipText("");
		progressCaptionLabel.setIconTextGap(4);
		progressCaptionLabel.setText(CertificateMessages.getMessage(24020004));
		progressCaptionLabel.setBounds(new Rectangle(22, 20, 174, 20));
		progressCaptionLabel.setFont(new java.awt.Font("Dialog", Font.PLAIN, 14));
		progressPanel.setLayout(null);
		progressPanel.setBounds(new Rectangle(0, 576, 795, 75));
		progressPanel.setBackground(Color.white);
		progressPanel.setBorder(progressBorder);
		progressBar.setBounds(new Rectangle(200, 19, 278, 23));
		progressLabel.setFont(new java.awt.Font("Dialog", Font.PLAIN, 14));
		progressLabel.setForeground(Color.black);
		progressLabel.setBorder(null);
		progressLabel.setOpaque(false);
		progressLabel.setRequestFocusEnabled(true);
		progressLabel.setIconTextGap(4);
		progressLabel.setText("...");
		progressLabel.setBounds(new Rectangle(200, 44, 505, 20));
		// add the controls to the panels
		this.add(topPanel2, null);
		topPanel2.add(optionsPanel, null);
		topPanel2.add(this.signerLabel, null);
		topPanel2.add(this.statusLabel, null);
		this.add(buttonPanel, null);
		this.buttonPanel.add(this.loadButton, null);
		buttonPanel.add(this.attrCertLabel, null);
		buttonPanel.add(this.resultLabel, null);
		buttonPanel.add(this.infoLabel, null);
		buttonPanel.add(certScrollPane, null);
		this.add(progressPanel, null);
		progressPanel.add(progressLabel, null);
		progressPanel.add(progressBar, null);
		progressPanel.add(progressCaptionLabel, null);
	}

	/**
	 * Everything that depends on the signer stays hidden until SignerInitTask has read the
	 * signature unit.
	 */
	@Override
	public void onShow(){
		// hide the "next" button
		hideNextButton();
		// initially hide the components
		signerLabel.setVisible(false);
		statusLabel.setVisible(false);
		resultLabel.setVisible(false);
		buttonPanel.setVisible(false);
		progressPanel.setVisible(false);
		getProcessMgr().getSignerContext().getOptions();
		// stop the user from loading a certificate until we know the signer.
		loadButton.setEnabled(false);
		// show the signer information; signer initialisation runs on its own thread so the
		// dialog stays responsive while the signature unit is read.
		Thread th = new Thread(new SignerInitTask());
		th.start();
	}

	/**
	 * A resize only lays out the panel again; the signer is initialised in onShow.
	 */
	@Override
	public void onResize(){
	}
	
	/**
	 * Load an attribute cert.
	 * 
	 * @param attributeCert the attribute cert to load.
	 * @return true on success, else false.
	 */
	private final boolean loadAttributeCert(final AltCertificateParser attributeCert){
		// finally load the certificate by a call to the SecSigner
		try {
			SecSigner signer = ((ArchiveProcessRegistry) getProcessMgr().getOwner()).getSigner();
			// The encoded bytes are stored only after the signer accepted them.
			byte[] encoded = attributeCert.getEncoded();
			signer.addAttributeCert(encoded);
			this.attributeCertificate = encoded;
			loadButton.setVisible(false);
			certTextArea.setText(attributeCert.getDescription());
			certTextArea.setCaretPosition(0);
			// With a certificate now present, the next button can become visible here, and with
			// auto-login this can also move the wizard on.
			refreshStatus();
			resultLabel.setVisible(true);
			getNextButton().requestFocus();
		}catch(Exception x){
			Logger.logException(x);
			String message = new StringBuilder(CertificateMessages.getMessage(24000007)).append(x.getMessage()).toString();
			resultLabel.setVisible(false);
			getProcessMgr().getContentView().getDialogFactory().createMessageDialog(getWindow(), message).setVisible(true);
			loadButton.setVisible(true);
			return false;
		}
		return true;
	}
	
	/**
	 * Let the user choose a file that contains an attribute certificate.
	 */
	final void chooseAttributeCert(final ActionEvent ev){
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle(CertificateMessages.getMessage(24000008));
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setFileFilter(new ExtensionFileFilter("atz"));
		// set the initial path as the last path you selected
		if (null != lastDirectory){
			chooser.setCurrentDirectory(lastDirectory);
		}
		int returnValue = chooser.showOpenDialog(getWindow());
		// The directory is remembered even when the dialog is cancelled.
		lastDirectory =	chooser.getCurrentDirectory();
		if (returnValue == JFileChooser.APPROVE_OPTION) {
			FileInputStream in = null;
			AltCertificateParser attributeCert = null;

			try{
				in = new FileInputStream(chooser.getSelectedFile());
				attributeCert = new AltCertificateParser(in);
				if (!loadAttributeCert(attributeCert)){
					// Clearing the reference stops a certificate the signer rejected from being
					// stored in the wizard below.
					attributeCert = null;
				}else{
					resultLabel.setText(CertificateMessages.getMessage(24000009));
				}
			}catch(Exception x){
				Logger.logException(x);
				String message = new StringBuilder(chooser.getSelectedFile().getAbsolutePath()).append(CertificateMessages.getMessage(24000010)).toString();
				getProcessMgr().getContentView().getDialogFactory().createMessageDialog(getWindow(), message).setVisible(true);
			}finally{
				if (null != in){
					try{
						in.close();
					}catch(Exception x){
						Logger.logException(x);
					}
				}
			}
			// A storage failure here is only reported to the user; the certificate stays loaded in
			// the signer.
			if (null != attributeCert){
				try{
					getWizard().storeAttributeCert(attributeCert);
				}catch(Exception ex){
					Logger.logException(ex);
					String message = ex.getMessage();
					getProcessMgr().getContentView().getDialogFactory().createMessageDialog(getWindow(), message).setVisible(true);
				}
			}
		}
	}

	/**
	 * Called if result message from SecPKI has arrived or if an attribute cert was loaded.
	 */
	private final void refreshStatus(){
		boolean validStatus = false;
		if (certCheckDone){
			SecSigner signer = ((ArchiveProcessRegistry) getProcessMgr().getOwner()).getSigner();
			int attaCertCount = 0;
			try{
				attaCertCount = signer.getAttributeCertCount();
			}catch(SecSignerException x){
				Logger.logError("Could not get the attribute cert count from SecSigner: " + x.getMessage());				
			}
			
			if (attaCertCount > 0){
				validStatus = true;
			}else{
				OperationOptions opts = (OperationOptions) getProcessMgr().getSignerContext().getOptions();
				// Either flag being false waives the requirement.
				if (!opts.isAttributeCertRequired() || !attributeCertRequired){
					// show the "next" button
					validStatus = true;
				}
			}
		}
		setNextVisible(validStatus);
		if (validStatus){
			this.getNextButton().requestFocus();
			//directly go on if autologin is enabled
			OperationOptions opts = (OperationOptions) getProcessMgr().getSignerContext().getOptions();
			// With auto-login, a valid status moves the wizard on at once, without waiting for a
			// click.
			if(opts.isAutoLogin()){
				onNextClicked(null);
			}
		}
	}
	
	/**
	 * Called if the user clicked the "next" button.
	 *  
	 * @param ev
	 */
	@Override
	public void onNextClicked(ActionEvent ev){
		SecSigner signer = ((ArchiveProcessRegistry) ((ArchiveProcess) getProcessMgr()).getOwner()).getSigner();
		int attaCertCount = 0;
		try{
			attaCertCount = signer.getAttributeCertCount();
		}catch(SecSignerException x){
			Logger.logError("Could not get the attribute cert count from SecSigner: " + x.getMessage());				
		}
		
		// This only shows a message; the code below still runs.
		if (0 == attaCertCount && attributeCertRequired){
			getProcessMgr().getContentView().getDialogFactory().createMessageDialog(getWindow(), CertificateMessages.getMessage(24000016)).setVisible(true);
		}
		if(newUser) {
				UserId userId = new UserId();
				// Type ids used here: signature 1, authentication 2, attribute 3, decryption 4. A
				// certificate that is null is left out.
				userId.setUserIdTypeId(1L);
				// add the sign certificate
				if (null != sigCertificate){
					UserCertificate certificate = new UserCertificate();
					certificate.setCertificateTypeId(1L);
					certificate.setCertificate(sigCertificate);
					PemUtils.computeCertificateId(certificate);
					userId.addUserCertificate(certificate);
				}
				// add the authentication certificate
				if (null != authCertificate){
					UserCertificate certificate = new UserCertificate();
					certificate.setCertificateTypeId(2L);
					certificate.setCertificate(authCertificate);
					PemUtils.computeCertificateId(certificate);
					userId.addUserCertificate(certificate);
				}
				// add the decryption certificate
				if (null != decryptCertificate){
					UserCertificate certificate = new UserCertificate();
					certificate.setCertificateTypeId(4L);
					certificate.setCertificate(decryptCertificate);
					PemUtils.computeCertificateId(certificate);
					userId.addUserCertificate(certificate);
				}
				// add the attribute certificate
				if (null != attributeCertificate){
					UserCertificate certificate = new UserCertificate();
					certificate.setCertificateTypeId(3L);
					certificate.setCertificate(attributeCertificate);
					PemUtils.computeCertificateId(certificate);
					userId.addUserCertificate(certificate);
				}
				// add the person object for usability.
				Person person = new Person();
				PemUtils.applySubjectAttributes(this.signerInfo, person);
				userId.setPerson(person);
				// The message is set either from the exception or from the response. A status code
				// of 0 means the account was created.
				UserPinResponse pinResponse = null;
				String message = null;
				try{
					pinResponse = getWizard().createAccount(userId);
				}catch(SecPkiException x){
					Logger.logException(x);
					message = new StringBuilder(CertificateMessages.getMessage(24000025)).append(x.getMessage()).toString();
				}
				if (null != pinResponse) {
					if (0 == pinResponse.getStatusCode()) {
						message = CertificateMessages.getMessage(24000024);
					} else {
						message = new StringBuilder(CertificateMessages.getMessage(24000025)).append(pinResponse.getStatusMsg()).toString();
					}
				}
				getProcessMgr().getContentView().getDialogFactory().createMessageDialog(getWindow(), message).setVisible(true);
		}
		if(this.autoLogin){
			finishOk();
		}else{
			super.onNextClicked(ev);
		}
	}
	
	/**
	 * Helper class that carries out the certification check for the login signature.
	 */
	class CertCheckTask implements Runnable{
		private X509Cert signer;
		public CertCheckTask(final X509Cert signer){
			this.signer = signer;
		}
		/**
		 * Method to be started in an own thread that does the certificate check.
		 */
		@Override
		public void run(){
			progressBar.setMaximum(5);
			progressBar.setVisible(true);
			progressBar.setValue(1);
			progressLabel.setText(CertificateMessages.getMessage(24020005));
			try{
				ResVerifyCertificate status = getWizard().verifyCertificate(signer);
				int statusCode = status.getStatusCode();
				// handle the result message
				if (statusCode == 0){
					CertCheckResult certCheckResult = status.getCertCheckResult();
					if (null == certCheckResult){
						throw new SecPkiException("Cert check result missing in response from SecPKI.");						
					}
					// --- show the result ---
					Logger.logInfo("Login cert check result message from SecPKI: " + certCheckResult.getResultMessage());
					if (certCheckResult.getCheckType() == 0){
						progressLabel.setText(CertificateMessages.getMessage(24000021));	
					}else{
						progressLabel.setText(CertificateMessages.getMessage(24000022));
						Logger.logInfo("check type=" + certCheckResult.getCheckType());
					}
					// newUser is assigned before refreshStatus runs, so an auto-login inside
					// refreshStatus sees it.
					newUser = (certCheckResult.getUserAccount()==null);
					certCheckDone = true;
					refreshStatus();
					if(newUser) {
						Logger.logInfo("User's certificate is not known in SecPKI. Will create an account at login.");
					}
				}else{
					// Maps server status codes to wizard result codes; for example 105 becomes
					// -18. Codes not listed become -1.
					int ret = -1;// error code for result.
					switch (statusCode){
					case 105:
						ret = -18;
						break;
					case 115:
						ret = -17;
						break;
					case 301:
						ret = -21;
						break;
					case 1013:
						ret = -23;
						break;
					case 1014:
						ret = -24;
						break;
					case 1200:
						ret = -20;
						break;
					case 1201:
						ret = -19;
						break;
					case 2003:
						ret = -25;
						break;
					case 2015:
						ret = -22;
						break;
					default:
						ret = -1;
						break;
					}
					getProcessMgr().getContentView().getDialogFactory().createMessageDialog(getWindow(), CertificateMessages.getMessage(24000020) + " " + CertificateMessages.getMessage(24020015) + " " + status.getStatusMsg()).setVisible(true);					
					finishWithCode(ret, status.getStatusMsg());
				}
			}catch(SecPkiException x){
				progressLabel.setText(x.getMessage());
				Logger.logException(x);
				getProcessMgr().getContentView().getDialogFactory().createMessageDialog(getWindow(), CertificateMessages.getMessage(24000023) + " " + CertificateMessages.getMessage(24020015) + " " + x.getMessage()).setVisible(true);
				finishWithCode(x.getStatus(), x.getMessage());
			}
			// The bar is set to full even after a failure.
			progressBar.setValue(5);
		}
	}
	
	/**
	 * Helper class that initializes the SecSigner and starts the certification check.
	 */
	class SignerInitTask implements Runnable {
		@Override
		public void run() {
			final SecSigner signer = ((ArchiveProcessRegistry) AttributeCertPanel.this.getProcessMgr().getOwner()).getSigner();
			SecSignerInitResult sigSignerInit;
			try {
				sigSignerInit = signer.initSignUnits(true);
			} catch (Exception x) {
				Logger.logInfo("initSignUnits failed: " + x.getMessage());
				Logger.logException(x);
				((TitledWizardPanel) AttributeCertPanel.this.getProcessMgr().getContentView().getActivePanel()).finishWithCode(-12, CertificateMessages.getMessage(13000000));
				return;
			}
			sigCertificate = sigSignerInit.getSigCert();
			authCertificate = sigSignerInit.getAuthCert();
			decryptCertificate = sigSignerInit.getDecryptCert();
			// try to extract the subject names from the certificate and use them to show the information
			String status = CertificateMessages.getMessage(24000012);
			// If parsing fails, signerInfo stays null, attributeCertRequired keeps its previous
			// value and the status line has no name.
			signerInfo = null;
			try {
				signerInfo = new X509Cert(sigCertificate);
				status = new StringBuilder(signerInfo.getSubject().toDisplayString()).append(" ").append(status).toString();
				// determine the "AttributeCertRequired" flag from the loaded signature unit certificate 
				attributeCertRequired = signerInfo.isAttributeCertRequired();
			} catch (Exception x) {
				Logger.logException(x);
			}
			// if the attribute cert is not required in this case, we write the roles from the signer cert into the text area
			if (!attributeCertRequired) {
				final StringBuilder buff = new StringBuilder();
				final List<String> languages = Collections.emptyList();
				String[] roles = SignedData.collectRoles(signerInfo, languages);
				if (roles != null) {
					if (roles.length < 1) {
						roles = new String[1];
						roles[0] = CertificateMessages.getMessage(91000011);
					}
					for (String role : roles) {
						buff.append(role + "\r\n");
					}
				}
				certTextArea.setText(buff.toString());
				certTextArea.setCaretPosition(0);
				resultLabel.setText(CertificateMessages.getMessage(24000018));
				resultLabel.setVisible(true);
				loadButton.setVisible(false);
			}
			// --- show the contents ---
			((ArchiveProcessRegistry) AttributeCertPanel.this.getProcessMgr().getOwner()).getPanel().setVisible(false);
			signerLabel.setVisible(true);
			setHeaderTitle("Login");
			statusLabel.setText(status);
			statusLabel.setVisible(true);
			// Once the owner's panel is hidden, the content area is moved down and shrunk to make
			// room for the signer line.
			topPanel2.setBounds(new Rectangle(0, 55, 795, 400));
			progressPanel.setVisible(true);
			// start a thread that tries to contact the SecPKI server and gets the results
			if (((OperationOptions) AttributeCertPanel.this.getProcessMgr().getSignerContext().getOptions()).isCertCheckEnabled()){
				Thread th = new Thread(new CertCheckTask(signerInfo));
				th.start();
			}else{
				progressLabel.setText(CertificateMessages.getMessage(24020018));
				// With the check disabled, it counts as done, so refreshStatus can show the next
				// button straight away.
				certCheckDone = true;
			}
			AltCertificateParser attributeCertificate = null;
			try {
				attributeCertificate = getWizard().fetchAttributeCert(signerInfo);
			} catch (SecPkiException x) {
				Logger.logException(x);
				getProcessMgr().getContentView().getDialogFactory().createMessageDialog(getWindow(),
								CertificateMessages.getMessage(24000013) + x.getMessage())
						.setVisible(true);
			}
			// if a attribute cert has been returned, add it to the sig unit
			boolean statusRefreshed = false;
			if (null != attributeCertificate) {
				// A fetched certificate goes through the same path as a loaded file; a failure
				// there already shows its own message.
				if (loadAttributeCert(attributeCertificate)) {
					statusRefreshed = true;
					resultLabel.setText(CertificateMessages.getMessage(24000014));
				}
			}
			buttonPanel.setVisible(true);
			loadButton.setEnabled(true);
			// Runs while the cert check may still be going; CertCheckTask calls refreshStatus
			// again when it completes. A successful load above has already refreshed the status.
			if (!statusRefreshed) {
				refreshStatus();
			}
		}
	}
}
