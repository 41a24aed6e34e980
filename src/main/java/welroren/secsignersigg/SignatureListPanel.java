/*
 * Wizard page that verifies every signature of the session's document on a background thread and
 * lists the results. initLayout builds all widgets with absolute bounds and hides the result
 * widgets. onShow then clears the list and starts verifySignatures on a daemon thread. That thread
 * posts progress, list entries and finally a ResultUpdater with the overall status to the Swing
 * event thread through invokeLater, and it also fills reportText and valid. The stopped flag is
 * shared between the two threads: each action that leaves the page sets it, so the verification
 * loop ends early. The navigation controls change the session's current index through
 * goToSignature, and ensureSignatureSelected passes the selected entry's sort index to the session
 * before the details or document page opens.
 */
package welroren.secsignersigg;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/*
 * Dialog for batch verify of signatures
 */
public class SignatureListPanel extends WizardDialog {
	private SignerApplication application;
	
	private static final long serialVersionUID = -4235650175149419917L;
	/**
	 * When true, the default, onShow hides the continue button; changed only through setCanSign.
	 */
	private boolean canSign = true; 
	/** base signature verification result */
	private boolean valid = true;
	/**
	 * Checked once per iteration of the verification loop, so the signature currently being
	 * validated still finishes after it is set.
	 */
	private boolean stopped;
	/**
	 * signatureCount and currentIndex mirror the session's getRetryCount and getHeight as of the
	 * last refresh; goToSignature checks bounds against them.
	 */
	private int signatureCount;
	private int currentIndex;
	/** cached report every signature */
	private String reportText;
	private WrappedLabel titleLabel = new WrappedLabel();	
	private JScrollPane listScroll = new JScrollPane();
	private JList<SignatureRecordInfo> signatureList = new JList<SignatureRecordInfo>(new DefaultListModel());
	private ImageLabel arrowIcon = new ImageLabel();
	private ImageLabel waitIcon = new ImageLabel();
	private IconButton continueButton;
	private IconButton detailsButton;
	private IconButton showDocumentButton;
	private IconButton saveReportButton;
	private IconButton signButton;
	
	private WrappedLabel signatureLabel = new WrappedLabel();
	private WrappedLabel resultLabel = new WrappedLabel();
	private JLabel detailLabel = new JLabel();
	private JLabel pageLabel = new JLabel();
	private JTextField pageField = new JTextField();
	private JLabel ofLabel = new JLabel();
	private JLabel pageCountLabel = new JLabel();
	private JPanel navigationPanel = new JPanel();
	private IconButton firstButton = new IconButton();
	private IconButton prevButton = new IconButton();
	private IconButton nextButton = new IconButton();
	private IconButton lastButton = new IconButton();
	
	private JProgressBar progressBar = new JProgressBar();
		
	@Override
	public void initLayout() {
		super.initLayout();
		application = getProcessMgr().getContext();
	    ResourceJar rj = theme.getResources();
	    
		setLayout(null);
		setBackground(dialogBackgroundColor);
		setForeground(dialogForegroundColor);
		
		continueButton = theme.createOkButton(60);
		detailsButton = theme.createButtonWithFallback("gfx/b_details_off.gif", "gfx/b_details_on.gif", getString(91000008), 71); // details
		showDocumentButton = theme.createButtonWithFallback("gfx/b_signaturdokument_anzeigen_off.gif", "gfx/b_signaturdokument_anzeigen_on.gif", getString(10250002), 166); // show document
		signButton = theme.createButtonWithFallback("gfx/b_signieren_off.gif", "gfx/b_signieren_on.gif", getString(91000028), 103); // sign
		saveReportButton = theme.createButtonWithFallback("gfx/b_save_report_off.gif", "gfx/b_save_report_on.gif", getString(91000020), 166); // save report

		listScroll.setOpaque(true);
		
	    final int ICON_SIZE = 20; // navigation button size    
	    arrowIcon.setBounds(0, 78, 13, 11);
	    add(arrowIcon);
	    
	    titleLabel.setText(getString(10300001));
	    titleLabel.setLayout(null);
	    titleLabel.setFont(boldFont);
	    titleLabel.setBounds(15, 75, 270, 22);
	    titleLabel.setVisible(false);
		add(titleLabel);
 
		// navigation panel
		int x = 0;
    	// The strip is laid out left to right by advancing x: buttons are 20 wide, the page label
    	// 65, the field and the "of" label 30 each plus a 5 gap, and the count label 30, giving
    	// 20+20+65+35+35+30+20+20 = 245, which becomes the panel width.
    	firstButton.setText("|<");
    	firstButton.setResolver(rj);
    	firstButton.setIconKey("gfx/scroll_to_begin.gif");
    	firstButton.setDisabledKey("gfx/scroll_to_begin_disabled.gif");
    	firstButton.setBounds(x, 0, ICON_SIZE, ICON_SIZE);
    	x += ICON_SIZE;
    	
    	prevButton.setText("<");
    	prevButton.setResolver(rj);
    	prevButton.setIconKey("gfx/scroll_left.gif");
    	prevButton.setDisabledKey("gfx/scroll_left_disabled.gif");
    	prevButton.setBounds(x, 0, ICON_SIZE, ICON_SIZE);
    	x += ICON_SIZE;
		
		pageLabel.setText(CertificateMessages.getMessage(10400003) + ":");
		pageLabel.setBounds(x, 0, 65, ICON_SIZE);
		x += 65;
		
		pageField.setBackground(dialogBackgroundColor);
		pageField.setForeground(dialogForegroundColor);
		pageField.setFont(normalFont);		
		pageField.setBounds(x, 0, 30, ICON_SIZE);
		x += 35;
		
		ofLabel.setBackground(dialogBackgroundColor);
		ofLabel.setForeground(dialogForegroundColor);
		ofLabel.setFont(normalFont);
		ofLabel.setText(CertificateMessages.getMessage(10400004));
		ofLabel.setBounds(x, 0, 30, ICON_SIZE);
		x += 35;
		
		pageCountLabel.setBackground(dialogBackgroundColor);
		pageCountLabel.setForeground(dialogForegroundColor);
		pageCountLabel.setFont(normalFont);		
		pageCountLabel.setBounds(x, 0, 30, ICON_SIZE);
		x += 30;
		
    	nextButton.setText(">");
    	nextButton.setResolver(rj);
    	nextButton.setIconKey("gfx/scroll_right.gif");
    	nextButton.setDisabledKey("gfx/scroll_right_disabled.gif");
    	nextButton.setBounds(x, 0, ICON_SIZE, ICON_SIZE);
    	x += ICON_SIZE;
    	
    	lastButton.setText(">|");
    	lastButton.setResolver(rj);
    	lastButton.setIconKey("gfx/scroll_to_end.gif");
    	lastButton.setDisabledKey("gfx/scroll_to_end_disabled.gif");
    	lastButton.setBounds(x, 0, ICON_SIZE, ICON_SIZE);
    	x += ICON_SIZE;

		navigationPanel.setLayout(null);
		navigationPanel.setSize(x, ICON_SIZE);
		navigationPanel.add(firstButton);
		navigationPanel.add(prevButton);
		navigationPanel.add(pageLabel);
		navigationPanel.add(pageField);
		navigationPanel.add(ofLabel);
		navigationPanel.add(pageCountLabel);
		navigationPanel.add(nextButton);
		navigationPanel.add(lastButton);		
		navigationPanel.setLocation(300, 75);
		navigationPanel.setBackground(dialogBackgroundColor);
		// Stays hidden until refresh finds more than one signature.
		navigationPanel.setVisible(false);
		add(navigationPanel);		
		
		firstButton.setMnemonic('1');
		prevButton.setMnemonic('2');
		nextButton.setMnemonic('3');
		lastButton.setMnemonic('4');

    	listScroll.setBounds(15, 228, 535, 150);
    	listScroll.getViewport().add(signatureList);
    	signatureList.setBounds(0, 0, 532, 147);
    	signatureList.setFont(boldFont);
    	add(listScroll);
    	
		waitIcon.setBounds(171, 113, 16, 16);
		add(waitIcon);

		continueButton.setLocation(495, 393);
		add(continueButton);
		
		saveReportButton.setLocation(385, 143);
		saveReportButton.setVisible(false);
		add(saveReportButton);
		
		showDocumentButton.setLocation(385, 167);
		add(showDocumentButton);
		
		signatureLabel.setText(getString(10300002));
		signatureLabel.setLayout(null);
		add(signatureLabel);		
		signatureLabel.setFont(normalFont);
		signatureLabel.setBounds(15, 111, 150, 22);		
		
		resultLabel.setText("...");
		resultLabel.setLayout(null);
		resultLabel.setFont(boldFont);
		resultLabel.setBounds(204, 111, 300, 22);
		add(resultLabel);
		
		detailLabel.setText("");
		detailLabel.setLayout(null);
		add(detailLabel);
		detailLabel.setFont(normalFont);
		detailLabel.setBounds(15, 135, 360, 82);	
		
		progressBar.setBounds(15, 189, 360, 22);
		progressBar.setStringPainted(true);
		progressBar.setVisible(false);
		add(progressBar);
		
		detailsButton.setLocation(385, 191);
		add(detailsButton);
		
		signButton.setLocation(273, 393);
		add(signButton);

		arrowIcon.setIconResolver(rj);
		arrowIcon.setNormalIconPath("gfx/pfeil.gif");
		waitIcon.setIconResolver(rj);
		waitIcon.setNormalIconPath("gfx/i_waiting.gif");
		titleLabel.setForeground(dialogForegroundColor);
		signatureLabel.setForeground(dialogForegroundColor);
		resultLabel.setForeground(dialogForegroundColor);
    	// Hides the list and the result widgets until verification starts.
    	setVerifying(false);
		
	    ButtonListener bl = new ButtonListener();
	    continueButton.addActionListener(bl);
	    signButton.addActionListener(bl);
	    detailsButton.addActionListener(bl);
	    showDocumentButton.addActionListener(bl);
	    saveReportButton.addActionListener(bl);
	    firstButton.addActionListener(bl);
	    prevButton.addActionListener(bl);
	    nextButton.addActionListener(bl);
	    lastButton.addActionListener(bl);
	    // A text field fires its action event when Enter is pressed, which triggers the jump to
	    // the typed page.
	    pageField.addActionListener(bl);
	}

	@Override
	public void onShow() {
		stopped = false;
		// A fresh model discards entries from any earlier run before the new verification adds its
		// own.
		signatureList.setModel(new DefaultListModel<SignatureRecordInfo>());
		forwardButton.setEnabled(false);

		signButton.setVisible(false);
		
		// The continue button stays visible only when signing is not allowed and the settings ask
		// for a commit button during verification.
		if (canSign || !application.getSettings().isShowCommitButtonInVerify()) {
			continueButton.setVisible(false);
		}
		
		signatureList.addMouseListener(new ListClickListener());
		refresh();
                
		// Daemon thread, so an unfinished verification does not keep the JVM alive.
		Thread thread = new Thread(this::verifySignatures);
		thread.setDaemon(true);
		thread.start();
	}
	
	@Override
	public void refresh() {
		SignatureModel model = getSignatureSession();
		
		signatureCount = model.getRetryCount();
		currentIndex = model.getHeight();
		
		// The page field is 1-based: with 3 signatures and currentIndex 0 it shows "1" of "3".
		if (signatureCount > 1) {
			navigationPanel.setVisible(true);
			pageCountLabel.setText(signatureCount + "");
			pageField.setText((1 + currentIndex) + "");
		}
		
		titleLabel.setVisible(true);

		if (model.isVerified()) {
			setBackTarget("DlgInitVerifier");
		}
    	
	    continueButton.requestFocus();
	    updateAccessibleName();
	}
	
	/**
	 * Concatenates the texts of the visible labels with no separator and uses the result as the
	 * continue button's accessible name.
	 */
	private final void updateAccessibleName() {
	    StringBuilder name = new StringBuilder();
	    if (titleLabel.isVisible()) {
	    	name.append(titleLabel.getText());
	    }
	    
	    if (signatureLabel.isVisible()) {
	    	name.append(signatureLabel.getText());
	    }
	    
	    if (resultLabel.isVisible()) {
	    	name.append(resultLabel.getText());
	    }

	    if (detailLabel.isVisible()) {
	    	name.append(detailLabel.getText());
	    }
	    
	    continueButton.getAccessibleContext().setAccessibleName(name.toString());
	}

	/**
	 * Verifies signature(s). This is executed in separate thread.
	 */
	private final void verifySignatures() {
        try {
			List<SignatureRecordInfo> infoList = new ArrayList<SignatureRecordInfo>();
			SignatureModel verifier = getSignatureSession();
			SignatureContainer signedDocument = verifier.parseDocument();
			// This local count from the parsed container shadows the field; it is 0 when
			// parseDocument returns null, and the loop is then skipped.
			final int signatureCount = (null == signedDocument) ? 0 : signedDocument.getSignatureCount();
			boolean isPdf = (signedDocument instanceof SignablePdf);
			valid = false;
			String detailText = "";
			
			if (signedDocument instanceof SignablePdf) {
				detailText = getString(10280032);
			}
			
			// Read on the worker thread before the first posted task hides the button, and
			// restored when verification ends.
			final boolean continueButtonVisible = continueButton.isVisible();
			// Only batches of more than one signature collect filtered messages and show the
			// save-report button.
			final boolean batch = (signatureCount > 1);
			final List<CertEntry> batchMessages = (batch ? new ArrayList<CertEntry>() : null);
			
			SwingUtilities.invokeLater(() -> {
				setVerifying(true);
				
				if (signedDocument instanceof PdfSignatureData) {
					showDocumentButton.setVisible(false);
				}
				
				forwardButton.setEnabled(false);
				continueButton.setVisible(false);
				progressBar.setMaximum(signatureCount);
				progressBar.setVisible(true);
			});
			
			// When isCancelled is true, validate() runs once for the whole document before any
			// signature is examined.
			if (verifier.isCancelled()) {
				Logger.logInfo("Performing mandatory OCSP check for all signers of all signatures.");
				verifier.validate();
				verifier.setAlwaysOnTop(false);
			}

			// loop every signature
			SignatureContainer sd = verifier.parseDocument();
			int x, retValue = -1;
			
			// Ends after the last signature or as soon as stopped is set by a navigation action.
			for (x = 0; x < signatureCount && !stopped; x++) {
				X509Cert cert = sd.getCertificate(x);
				DistinguishedName subject = null;
				IssuerSerial signerId = null;
				
				// Signer identity comes from the certificate subject when one is present;
				// otherwise it is the issuer-serial identifier from the SignedData signer info or
				// the PDF cert path info, and both may stay null for other container types.
				if (null != cert) {
					subject = cert.getSubject();
				}
				else if (sd instanceof SignedData) {
					signerId = ((SignedData) sd).getSignerInfo(x).getSignerIdentifier();
				}
				else if (sd instanceof SignablePdf) {
					signerId = ((SignablePdf) sd).getCertPathInfo(x).getSignerIdentifier();
				}
				
				Date signingTime = sd.getSigningTime(x);
				final SignatureRecordInfo ri = new SignatureRecordInfo(subject, signerId, signingTime, x, sd.isDetached(x));
				infoList.add(ri);
				verifier.setLevel(x);
				
				// When a later signature follows this one's revision, the detail text names this
				// signer via message 10280031 and isPdf is cleared, which suppresses the closing
				// message dialog with string 10280032.
				if (sd instanceof SignablePdf && ((SignablePdf) sd).hasSignatureAfter(((SignablePdf) sd).getRevision(x).getRevision())) {
					detailText = getFormattedString(10280031, ri.toString());
					isPdf = false;
				}
					
				// Both checks are passed as false to buildVerifyOptions on every path.
				boolean preCheck = false;
				boolean postCheck = false;
				long t0 = System.currentTimeMillis();
				SignerSettings signerVerifyOptions;
				
				// PDF signature data caches the options per signature: they are built once, stored
				// with setSettings and reused on later runs.
				if (sd instanceof PdfSignatureData) {
					signerVerifyOptions = ((PdfSignatureData) sd).getSettings(x);
					if (null == signerVerifyOptions) {
						signerVerifyOptions = verifier.buildVerifyOptions(preCheck, postCheck);
						((PdfSignatureData) sd).setSettings(x, signerVerifyOptions);
					}
				}
				else {
					signerVerifyOptions = verifier.buildVerifyOptions(preCheck, postCheck);
				}
					
				int level = signerVerifyOptions.getLevel();
				Logger.logInfo("Validation of signature " + (x+1) + " / " + signatureCount + " done in " +
						(System.currentTimeMillis() - t0) + "ms with result=" + level);

				// collect the messages for the batch report
				if (batch) {
					SignatureVerifier.appendFilteredMessages(batchMessages, signerVerifyOptions.getCertList(), x, signatureCount);
				}

				// retValue starts at -1, takes the first level and keeps being replaced only while
				// it is 1, so the first non-1 level sticks; levels 1, 3, 2 give 1, then 3, then
				// stay 3. With no signatures it stays -1 and reaches the default case.
				if (retValue == 1 || retValue == -1) {
					retValue = level;
				}
				
				// show the entry in list
				final int value = x;

				SwingUtilities.invokeLater(() -> {
					progressBar.setValue(value);
					progressBar.setString((value+1) + " / " + signatureCount);
					((DefaultListModel<SignatureRecordInfo>) signatureList.getModel()).addElement(ri);
				});
			}
			
			// Local immutable copy of isPdf for lambda expression
			final boolean pdfRevisionError = isPdf;
			
			SwingUtilities.invokeLater(() -> {
				continueButton.setVisible(continueButtonVisible);
				forwardButton.setEnabled(true);
				signButton.setVisible(verifier.isEncrypted());
				showDocumentButton.setVisible(true);
				progressBar.setVisible(false);
				saveReportButton.setVisible(batch);
				
				if (pdfRevisionError) {
					application.getGuiFactory().createMessageDialog(getParentWindow(), getString(10280032)).setVisible(true);
				}
			});

			String statusText;
			
			// Only level 1 sets valid to true; every other case leaves it false, because it was
			// cleared before the loop.
			switch (retValue) {
			case -2:
				valid = false;
				statusText = getString(10250017);
				break;
			case 1:
				valid = true;
				statusText = getString(10250015);
				break;
	        case 2:
	        case 3:
				valid = false;
				statusText = getString(10250016);
				break;
	        case 4:
	        	statusText = getString(10250028);
	        	break;
		       
	        case 5:
	        	valid = false;
	        	statusText = getString(10250029);
	        	break;
				
	        case 11:
	        	statusText = getString(10250044);
	        	break;
	        case 12:
	        	valid = false;
	        	statusText = getString(10250046);
	        	break;
	        case 13:
	        	statusText = getString(10250048);
	        	break;
	        case 14:
	        	valid = false;
	        	statusText = getString(10250049);
	        	break;
	        default:
				valid = false;
				statusText = getString(10250033);
				break;
			}
			
			// The five summary entries are inserted at index 0 so they lead the report, and the
			// middle one depends on the overall result.
			if (batch) {
				//Add summary
				List<CertEntry> messages = new ArrayList<CertEntry>();
				messages.add(new CertEntry(3000));
				messages.add(new CertEntry(2006));
				messages.add(new CertEntry(valid ? 4006 : 6039));
				messages.add(new CertEntry(14));
				messages.add(new CertEntry(1009));
				
				batchMessages.addAll(0, messages);
			}
			
			// For a single signature batchMessages is null and is passed on as is.
			reportText = verifier.formatErrors(batchMessages);
			// sort the entries backwards
			Collections.sort(infoList, Collections.reverseOrder());
            // The final update runs after the progress tasks posted earlier, because invokeLater
            // keeps the order of posting.
            SwingUtilities.invokeLater(new ResultUpdater(statusText, detailText,  infoList, null, verifier));                        
        }
        catch (Exception ex) {
        	Logger.logError("Could not verify a signature: " + ex.getMessage());
        	Logger.logException(ex);
        	// Posted to the event thread; hides the result widgets after a failure.
        	SwingUtilities.invokeLater(() -> {
        		setVerifying(false);
        		progressBar.setVisible(false);
        		forwardButton.setEnabled(true);
        		application.getGuiFactory().createMessageDialog(getParentWindow(), getString(10250033) + " " + ex.getMessage()).setVisible(true);
        	});
        }
    }
	
	    /**
	     * Runs on the event thread and reads the shared valid field when it runs, not when it is
	     * created.
	     */
	    class ResultUpdater implements Runnable {
	        private String statusText;
	        private String detailText;
	        private List<SignatureRecordInfo> signatureList;
	        private SignatureRecordInfo selectedSignature;
	        private SignatureModel verifier;
	        
	        public ResultUpdater(String statusText, String detailText, List<SignatureRecordInfo> signatureList, SignatureRecordInfo selectedSignature,
	        		SignatureModel verifier) 
	        {
	            this.statusText = statusText;
	            this.detailText = detailText;
	            this.signatureList = signatureList;
	            this.selectedSignature = selectedSignature;
	            this.verifier = verifier;
	        }
	        
	        @Override
	        public void run() {
	            resultLabel.setText(statusText);
	            detailLabel.setText(detailText);
	            
	            if (valid) {
	            	waitIcon.setNormalIconPath("gfx/i_gueltig.gif");
	            }
	            else {
	            	waitIcon.setNormalIconPath("gfx/i_nicht_gueltig.gif");
	            }
	            
	            // setListData replaces the model, so the entries added one by one during the loop
	            // are replaced by the sorted list.
	            SignatureListPanel.this.signatureList.setListData(signatureList.toArray(new SignatureRecordInfo[0]));
	            
	            if (selectedSignature != null) {
	            	SignatureListPanel.this.signatureList.setSelectedValue(selectedSignature, true);
	            }
	        }
	    }
	    
	    /**
	     * true shows the list and result widgets and the in-progress title; false hides them and
	     * switches to title 10300003.
	     */
	    private final void setVerifying(boolean verifying) {
	    	titleLabel.setText(verifying ? getString(10300001) : getString(10300003)); 
	    	waitIcon.setVisible(verifying);
	    	listScroll.setVisible(verifying);
	    	showDocumentButton.setVisible(verifying);
	    	signatureLabel.setVisible(verifying);
	    	resultLabel.setVisible(verifying);
	    	detailLabel.setVisible(verifying);
	    	detailsButton.setVisible(verifying);
	    }
	    
	    /**
	     * Example with 3 signatures and currentIndex 0: index 3 or -1 only resets the field to
	     * "1"; index 2 sets currentIndex to 2, calls setTimeout(2) on the session and refreshes,
	     * which shows "3"; index 0 just rewrites "1".
	     */
	    private final void goToSignature(int signatureIndex) {
	    	if ((0 > signatureIndex) || (signatureCount <= signatureIndex)) {
	    		pageField.setText((1 + currentIndex) + "");
	    	}
	    	else if (signatureIndex != currentIndex) {
	    		currentIndex = signatureIndex;
	    		getSignatureSession().setTimeout(currentIndex);
	    		refresh();
	    	}
	    	else {
	    		pageField.setText((1 + currentIndex) + "");
	    	}
	    }
	    
	    class ButtonListener implements ActionListener {
	        
	        @Override
	        public void actionPerformed(ActionEvent ae) {
	            Object source = ae.getSource();

	            if (source == continueButton) {
	                continueToNextStep();
	            }
	            else if (source == detailsButton) {
	                verifySelectedSignature();
	            }
	            else if (source == showDocumentButton) {
	                openSelectSignerDialog();
	            }
	            else if (source == saveReportButton) {
	                saveReport();
	            }
	            else if (source == signButton) {
	                signDocument();
	            }
	            else if (source == firstButton) {
	            	goToSignature(0);
	            }
	            else if (source == prevButton) {
	            	goToSignature(currentIndex - 1);
	            }
	            else if (source == nextButton) {
	            	goToSignature(currentIndex + 1);
	            }
	            else if (source == lastButton) {
	            	goToSignature(signatureCount - 1);
	            }
	            else if (source == pageField) {
	            	try {
		            	// Non-numeric text throws and resets the field, and "0" becomes -1, which
		            	// the range check in goToSignature rejects.
		            	int index = Integer.valueOf(pageField.getText()) - 1;
		            	goToSignature(index);
	            	}
	            	catch (Exception ex) {
	            		pageField.setText((1 + currentIndex) + "");
	            	}
	            }
	        }
	    }
	    
	    private final void openSelectSignerDialog() {
	    	if (ensureSignatureSelected(true)) {
	    		// Stops the verification loop before leaving for the document page.
	    		stopped = true;
	            showPage("DlgShowDokumentSelectSigner");
	        }
	    }
	    
	    /**
	     * Save the verification report to a file.
	     */
	    private final void saveReport() {
	    	if (null != reportText) {
		        try {
		        	SignatureModel model = getSignatureSession();
		        	SignatureRecord[] records = model.getSignatureRecords();
		        	byte[] report = reportText.getBytes(StandardCharsets.UTF_8);
		        	// The report is named after the record at the session's getHeight index.
		        	application.saveBytes(report, null, getDefaultFileName(records[model.getHeight()]));
		        }
		        catch (IOException ex) {
		        	Logger.logException(ex);
		        	application.getGuiFactory().createMessageDialog(getParentWindow(), getString(90000059) + ex.getMessage()).setVisible(true);
		        }
	    	}
	    }
	    
	    /**
	     * Name fallback: signature URL, document URL, signature file name, then document file
	     * name. The extension is cut only when a dot follows the first character, so ".p7s" stays
	     * whole and "a/report.p7s" becomes "a/report". Message 61000015 is appended, and when a
	     * report directory is set the result goes inside it, reduced by EnvPathUtils.getFileName.
	     */
	    private final String getDefaultFileName(SignatureRecord record) {
	    	String fileName = null;
	    	
	    	if (null != record) {
	    		fileName = record.getSignatureUrl();
	    		if (null == fileName) {
	    			fileName = record.getDocumentUrl();
	    		}
	    		if (null == fileName) {
	    			fileName = record.getSignatureFileName();
	    		}
	    		if (null == fileName) {
	    			fileName = record.getDocumentFileName();
	    		}
	    		
	    		if (null != fileName) {
	    			int index = fileName.lastIndexOf('.');
	    			if (0 < index) {
	    				fileName = fileName.substring(0, index);
	    			}
	    		}
	    	} 
	    	
	    	if (null == fileName) {
	    		fileName = "document";
	    	}
	    	
	    	String name = fileName + CertificateMessages.getMessage(61000015);
	    	String dir = application.getSettings().getReportDir();
	    	return (null == dir) ? name : dir + File.separator + EnvPathUtils.getFileName(name);
	    }
	    
	    /**
	     * Hide the navigation buttons and load the next step in a background thread.
	     */
	    private final void continueToNextStep() {
	    	ensureSignatureSelected(false);
	    	stopped = true;
	    	continueButton.setVisible(false);
	    	getBackButton().setVisible(false);
	    	cancelButton.setVisible(false);
	    	// An indeterminate bar takes the continue button's place while LoadThread resets the
	    	// session.
	    	JProgressBar bar = new JProgressBar();
	    	bar.setIndeterminate(true);
	    	bar.setBounds(continueButton.getBounds());
	    	add(bar);
	    	new LoadThread().start();
	    }
	    
	    @Override
	    protected void onCancel() {
	    	// Each exit path sets stopped first, so the worker stops adding entries for a page
	    	// that is being left.
	    	stopped = true;
	    	super.onCancel();
	    }
	    
	    @Override
	    protected void onForwardClicked() {
	    	stopped = true;
	    	super.onForwardClicked();
	    }

	    @Override
	    protected void onBackClicked() {
	    	stopped = true;
	    	super.onBackClicked();
	    }
	    
	    class LoadThread extends Thread {
	    	@Override
	    	public void run() {
	    		getSignatureSession().reset();
	    	}
	    }
	    
	    /**
	     * Sign the document
	     */
	    private final void signDocument() {
	    	// Stops the verification loop before confirming; any failure is logged and shown with
	    	// message 90000022.
	    	stopped = true;
	    	
	    	try {
	    		((SignatureWindow) getProcessMgr()).confirm(false);
	        }
	        catch (Exception ex) {
	        	Logger.logException(ex);
	        	application.getGuiFactory().createMessageDialog(getParentWindow(), getString(90000022) + ex.getMessage()).setVisible(true);
	        }
	    }
	    
	    
	    /**
	     * Show signature/certificate details of the selected signature in the list.
	     */
	    private final void verifySelectedSignature() {
	    	if (ensureSignatureSelected(true)) {
	    		stopped = true;
	            showPage("DlgVerifySignature");
	        }
	    }
	    
	    /**
	     * With showError false it returns true without touching the session. With true it uses the
	     * selection, or the only entry when exactly one exists; otherwise it shows message
	     * 90000027 and returns false. A resolved entry's sort index is passed to setLevel.
	     */
	    public boolean ensureSignatureSelected(boolean showError) {
	    	if (showError) {
		    	SignatureRecordInfo ri = signatureList.getSelectedValue();

		    	if (ri == null) {
		    		// if only one signature is available, no need to select it.
	    			if (signatureList.getModel().getSize() != 1) {
			    		application.getGuiFactory().createMessageDialog(getParentWindow(), getString(90000027)).setVisible(true);
			    		return false;
	    			}
	    			else {
	    				ri = signatureList.getModel().getElementAt(0);
	    			}
		    	}

		    	getSignatureSession().setLevel(ri.getSortIndex());
	    	}
	    	
	    	return true;
	    }
	    
	    /**
	     * The session is the process manager itself, cast to SignatureModel; the cast throws if it
	     * is not one.
	     */
	    private final SignatureModel getSignatureSession() {
	    	return (SignatureModel) getSecSignerProcessMgr();
	    }
		
	    class ListClickListener extends MouseAdapter {
	        
	        @Override
	        public void mouseClicked(MouseEvent me) {
				// A double-click opens the details page for the selected signature, just as the
				// details button does.
				if (me.getClickCount() > 1) {
				    verifySelectedSignature();
				}
	        }
	    }
	    
	    /**
	     * Read only in onShow, so a change takes effect the next time the page is shown.
	     */
	    public void setCanSign(boolean flag) {
	    	canSign = flag;
	    }
}
