/*
 * Builds one timestamp request per stored signature, sends each to the configured timestamp server
 * and embeds every verified token back into its signature record. On show, requests are built from
 * a SHA-256 hash of each signature's signed bytes and a random nonce. Sending runs on a background
 * thread, after the requests are first signed with the first certificate entry if required. A
 * numeric state decides which screen section is visible: the request section, the result section,
 * or neither. initLayout must run before onShow, because it sets the session and creates the
 * components used later.
 */
package welroren.secsignersigg;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Wizard page for timestamping. The lists requests, signatureBytes and nonces run in parallel:
 * index cr in each belongs to the signature record at position cr.
 */
public class TimestampPage extends WizardDialog {
	private String tsaUrl;
	private SignerApplication session;
	/**
	 * True when the document has encryption keys or the settings ask for timestamps only; it
	 * decides what the forward button does and how it looks.
	 */
	private boolean timestampOnly;
	/**
	 * When true, requests are signed with the card before sending and the signed form is sent;
	 * otherwise the raw request bytes are sent.
	 */
	private boolean signRequests;
	private SignableDocument[] requests;
	private List<byte[]> signatureBytes;
	private List<BigInteger> nonces;
	/**
	 * Responses in request order; stays null until a send starts, and verifyTimestamps checks for
	 * that.
	 */
	private List<TimeStampResponse2> timestampResults;
	private WrappedLabel statusLabel3  = new WrappedLabel();
	private ImageLabel   arrowIcon     = new ImageLabel();
	private JLabel       signatureLabel= new JLabel();
	private JLabel       timeLabel     = new JLabel();
	private IconButton   saveButton;
	private IconButton   detailsButton;
	private IconButton   logButton;
	private JScrollPane  logScroll     = new JScrollPane();
	private JTextArea    logArea       = new JTextArea();
	private ImageLabel   statusIcon    = new ImageLabel();
	private WrappedLabel infoLabel     = new WrappedLabel();
	private ImageLabel   arrowIcon2    = new ImageLabel();
	private IconButton   signButton;
	private JLabel       pinLabel      = new JLabel();
	private JTextArea    requestArea   = new JTextArea();
	private JScrollPane  requestScroll = new JScrollPane();
	private JPasswordField pinField    = new JPasswordField();
	
	/**
	 * tsaUrl may be null; buildLayout reports that case but still builds the page.
	 */
	public TimestampPage(String tsaUrl, boolean signRequests) {
		super();
		this.tsaUrl = tsaUrl;
		this.signRequests = signRequests;
	}
	
	@Override
	public void initLayout() {
		// session and timestampOnly must be set before buildLayout, which uses both: one for the
		// error dialog, the other for the forward button images.
		session = getDocument().getOwner();
		timestampOnly = null != getDocument().getEncryptionKeys() ||
				session.getSettings().isTimestampOnly();
		super.initLayout();
		buildLayout();
	}
	
	private final void buildLayout() {
		//----- Create components.
		saveButton   = theme.createButtonWithFallback("gfx/b_dokument_speichern_off.gif",
				"gfx/b_dokument_speichern_on.gif",
				getString(91000009),
				71
		);
		detailsButton = theme.createButtonWithFallback("gfx/b_details_off.gif",
				"gfx/b_details_on.gif",
				getString(91000008),
				71
		);
		logButton = theme.createButtonWithFallback("gfx/b_details_off.gif",
				"gfx/b_details_on.gif",
				getString(91000008),
				71
		);
		signButton  = theme.createButtonWithFallback("gfx/b_zeitstempelanfrage_signieren_off.gif",
				"gfx/b_zeitstempelanfrage_signieren_on.gif",
				getString(91000036),
				189
		);
		// A missing URL only produces a message and a status text; the page is still built and the
		// null URL is kept.
		if (null == tsaUrl) {
			session.getGuiFactory().createMessageDialog (
					getParentWindow(), getString(90000003) + "no URL defined").setVisible(true);
			statusLabel3.setText(getString(90000003));
		}
		
		// Null layout, so every component below is placed with absolute pixel bounds inside the
		// 584 by 450 page.
		setLayout(null);
		setSize(584, 450);
		
		//----- Request.
		arrowIcon.setBounds(0, 43, 10, 12);
		add(arrowIcon);
		
		infoLabel.setText(getString(10050001));
		infoLabel.setFont(boldFont);
		infoLabel.setBounds(21, 41, 439, 18);
		add(infoLabel);

		detailsButton.setLocation(472, 39);
		add(detailsButton);
		
		// Request view; the text is filled by buildTimestampRequests and is read-only.
		requestScroll.setBounds(15, 62, 535, 74);
		add(requestScroll);
		requestArea.setFont(italicFont);
		requestArea.setEditable(false);
		requestScroll.getViewport().add(requestArea);
		
		statusLabel3.setLayout(null);
		statusLabel3.setFont(boldFont);
		statusLabel3.setBounds(15, 144, 535, 69);
		add(statusLabel3);

		pinLabel.setText("PIN:");
		pinLabel.setFont(boldFont);
		pinLabel.setBounds(406, 212, 36, 24);
		add(pinLabel);

		pinField.setFont(boldFont);
		pinField.setBounds(451, 213, 96, 23);
		add(pinField);

		signButton.setLabel(getString(10050002));
		signButton.setLocation(361, 242);
		add(signButton);
		
		//----- Timestamp result.
		arrowIcon2.setBounds(0, 287, 10, 12);
		add(arrowIcon2);

		signatureLabel.setBounds(15, 281, 205, 24);
		signatureLabel.setText(getString(10060007));
		add(signatureLabel);

		timeLabel.setText("...");
		timeLabel.setFont(boldFont);
		timeLabel.setBounds(221, 281, 223, 24);
		add(timeLabel);

		statusIcon.setBounds(446, 283, 16, 16);
		add(statusIcon);

		logButton.setLocation(464, 283);
		add(logButton);
		
		// Log view, filled by verifyTimestamps; setState keeps it hidden until the log button
		// toggles it.
		logScroll.setOpaque(true);
		logScroll.setBounds(12, 307, 540, 73);
		add(logScroll);
			logArea.setEditable(false);
			logArea.setFont(italicFont);
			logArea.setBounds(0, 0, 537, 237);
			logScroll.getViewport().add(logArea);
		
		//----- Adjust forward button label and icon.
		ResourceJar resolver = theme.getResources();
		
		// In timestamp-only mode the forward button gets its own images and label at width 71;
		// otherwise it becomes the standard OK button at width 60.
		if (timestampOnly) {
			theme.applyButtonImagesSized("gfx/b_weiter_off.gif",
					"gfx/b_weiter_on.gif",
					getForwardButton(),
					getString(91000032),
					71
			);
		} else {
			theme.applyOkButtonImagesSized(getForwardButton(), 60);
		}
		
		arrowIcon.setIconResolver(resolver);
		arrowIcon.setNormalIconPath("gfx/pfeil.gif");

		arrowIcon2.setIconResolver(resolver);
		arrowIcon2.setNormalIconPath("gfx/pfeil.gif");

		statusIcon.setIconResolver(resolver);
		statusIcon.setNormalIconPath("gfx/i_waiting.gif");

		statusLabel3.setForeground(dialogForegroundColor);
		signatureLabel.setForeground(dialogForegroundColor);
		timeLabel.setForeground(dialogForegroundColor);
		infoLabel.setForeground(dialogForegroundColor);
		pinLabel.setForeground(dialogForegroundColor);
		
		// A single listener serves all four buttons and dispatches by event source.
		ButtonListener listener = new ButtonListener();
		
		saveButton.addActionListener(listener);
		signButton.addActionListener(listener);
		detailsButton.addActionListener(listener);
		logButton.addActionListener(listener);
	}
	
	/**
	 * Requests are built first, and state 1 is set only if that succeeds; a failure falls back to
	 * state 0 with an error dialog.
	 */
	@Override
	public void onShow() {
		super.onShow();
		
		//----- First step: Build requests.
		setState(0);
		try {
			buildTimestampRequests();
			setState(1);
		} catch (Exception x) {
			Logger.logException(x);
			setState(0);
			session.getGuiFactory().createMessageDialog(
					getParentWindow(), getString(90000016) + x.getMessage()).setVisible(true);
		}
		
		//----- Second step: Sign.
		if (!signRequests)
			startSigning(false, null, session);
	}
	
	/**
	 * State 0 hides both sections, state 1 shows the request section only when signRequests is
	 * true, and state 2 shows the result section. Any other value hides everything. Example: state
	 * 1 with signRequests true and no pinpad card gives pinpadReady false, so the PIN label and
	 * field appear and the field gets focus.
	 */
	private final void setState(int state) {
		boolean pinpadReady   = false;
		boolean secondVisible = false;
		boolean firstVisible  = false;
		
		switch (state) {
			// pinpadReady is set true here only so the PIN controls stay hidden.
			case 0:  pinpadReady = true;
			         break;
			
			case 1:  if (signRequests) {
			        	 pinField.setText("");
			        	 secondVisible = true;
			        	 pinpadReady = isPinpadReady();
			        	 // The status text is built from one of two message ids, chosen by whether
			        	 // a pinpad is ready.
			        	 statusLabel3.setText(getFormattedString(pinpadReady ? 10050014 : 10050017, getString(10050015)));
			         }
			         
			         break;
			         
			case 2:  firstVisible = true;
			         break;
		}
		
		//----- Show the components of the current state.
		arrowIcon.setVisible(secondVisible);
		requestScroll.setVisible(secondVisible);
		detailsButton.setVisible(secondVisible);
		infoLabel.setVisible(secondVisible);
		statusLabel3.setVisible(secondVisible);
		signButton.setVisible(secondVisible);
		// The request and log views always start hidden after a state change; the details and log
		// buttons toggle them.
		requestScroll.setVisible(false);
		pinLabel.setVisible(secondVisible && !pinpadReady);
		pinField.setVisible(secondVisible && !pinpadReady);
		if (secondVisible && !pinpadReady)
			focusComponent(pinField);
		arrowIcon2.setVisible(firstVisible);
		timeLabel.setVisible(firstVisible);
		saveButton.setVisible(firstVisible);
		logButton.setVisible(firstVisible);
		signatureLabel.setVisible(firstVisible);
		statusIcon.setVisible(firstVisible);
		logScroll.setVisible(false);
	}
	
	/**
	 * Casts the process manager, so this page works only inside a MultiSignProcess.
	 */
	private final MultiSignProcess getDocument() {
		return (MultiSignProcess) getSecSignerProcessMgr();
	}
	
	/**
	 * The PIN is trimmed. If it is empty and no pinpad is ready, a message is shown, the field is
	 * refocused and nothing is sent.
	 */
	private final void signWithPin() {
		SignerApplication signerApp = getDocument().getOwner();
		String pin = pinField.getText().trim();
		boolean pinpadReady = isPinpadReady();
		
		if (!pinpadReady && pin.isEmpty()) {
			session.getGuiFactory().createMessageDialog(
					getParentWindow(),
					getString(90000017)
					).setVisible(true);
			focusComponent(pinField);
			return;
		}
		
		startSigning(pinpadReady, pin, signerApp);
	}
	
	/**
	 * True only when the settings enable the pinpad and the first certificate entry reports a
	 * card. No entries, or any exception, gives false.
	 */
	private final boolean isPinpadReady() {
		boolean pinpadReady = false;
		boolean usePinpad = session.getSettings().isUsePinpad();
		
		try {
			SignUnit[] suArray = session.getCertificateEntries();
			if (null == suArray || suArray.length <= 0)
				return false;
			
			pinpadReady = usePinpad && suArray[0].isCardPresent();
		} catch (Exception x) {
			Logger.logException(x);
			pinpadReady = false;
		}
		
		return pinpadReady;
	}
	
	/**
	 * Card signing and network calls run off the calling thread, so the dialog stays responsive.
	 */
	private final void startSigning(boolean pinpadReady, String pin, SignerApplication signerApp) {
		new SigningThread(pinpadReady, pin, signerApp).start();
	}

	//----- Build requests.
	private final void buildTimestampRequests() throws SecSignerException {
		SignatureRecord[] records = getDocument().getSignatureRecords();
		StringBuilder    reqStr = new StringBuilder();
		byte[]   signature;
		SignedData signedData;
		byte[]     sha256Bytes;
		TimeStampRequest request;
		SignableDocument signRequest;
		Sha256Digest sha256;
		BigInteger nonce;
		Random     random = new SecureRandom();
		
		try {
			requests       = new SignableDocument[records.length];
			signatureBytes = new ArrayList<>();
			nonces         = new ArrayList<>();
			
			for (int cr = 0; cr < records.length; cr++) {
				//----- Create timestamp request for signature.
				signature = records[cr].getSignature();
				
				signedData = new SignedData(signature);
				if (1 != signedData.getSignatureCount())
					throw new SecSignerException("Timestamping of multi-signatures not supported.");
				
				sha256 = new Sha256Digest();
				// The hash covers the signed bytes of signer 0, and the same hash is kept in
				// signatureBytes so the client can compare it with the response.
				sha256.update(signedData.getSignedBytes(0));
				sha256Bytes = sha256.doFinal();
				
				signatureBytes.add(sha256Bytes);
				
				try {
					// A value in 0 to 2^80-1; the nonce is kept so the response can be matched to
					// its request.
					nonce = new BigInteger(80, random);
				} catch (Exception x) {
					Logger.logInfo("nonce random error, using i instead: " + x);
					Logger.logException(x);
					// The fallback nonce is the loop index, so record 2 would get nonce 2.
					nonce = BigInteger.valueOf(cr);
				}
				nonces.add(nonce);
				
				request = new TimeStampRequest(
						sha256Bytes,
						sha256.getOid(),
						nonce
				);    						
				
				//----- Build a SignRequest from the timestamp request.
				signRequest = new SignableDocument(request.getEncoded(), (Connection) null);
				requests[cr] = signRequest;
				
				//----- Create representation.
				reqStr.append(request).append(System.getProperty("line.seperator", "\n"));
			}
		} catch (Exception x) {
			Logger.logException(x);
			throw new SecSignerException("Cannot build TS req: " + x);
		}
		
		// Caret position 0 scrolls the request view back to the top.
		requestArea.setText(reqStr.toString());
		requestArea.setCaretPosition(0);
	}
	
	//----- Send requests.
	private final void sendTimestampRequests(SignerApplication app, String pin) throws SecSignerException {
		TlsClientSessionCache tlsSessionCache;
		String     proxyHost = null;
		String     proxyPort = null;
		int proxyMinVersionMinor;
		int proxyMaxVersionMinor;
		byte[]     requestBytes;
		
		TimeStampResponse2 timestampResponse;
		TimeStampClient timestampClient;
		
		try {
			//----- Sign requests first.
			if (signRequests) {
				try {
					int requestCount = (null == requests) ? 0 : requests.length;
					for (int r = 0; r < requestCount; r++) {
						// Every request is marked card-present before the first certificate entry
						// signs them all in one call. pin is null in pinpad mode. With no entries
						// nothing is signed and no error is raised.
						requests[r].setCardPresent(true);
					}
					SignUnit[] suArray = app.getCertificateEntries();
					if (null != suArray && suArray.length > 0) {
						suArray[0].signRequests(requests, pin, null, null, false);
					}
				} catch (Exception x) {
					Logger.logException(x);
					throw new SecSignerException("Timestamp req sign failed: " + x);
				}
			} else {
				for (SignableDocument r : requests) {
					// Unsigned requests get their own data copied into the OCSP data field.
					r.setOcspData(r.getData());
				}
			}
			
			//----- Second step: Send requests.
			timestampResults = new ArrayList<TimeStampResponse2>();
			for (int r = 0; r < requests.length; r++) {
				requestBytes = signRequests ? requests[r].getTimestampData() : requests[r].getData();
				
				// Each request gets a fresh TLS session cache with its own SecureRandom source,
				// and TLS minor versions come from the settings.
				tlsSessionCache = new TlsClientSessionCache(new SecureRandomSource(new SecureRandom()));
				
				//----- Use the TLS versions from the settings.
				proxyMinVersionMinor = session.getSettings().getTlsMinVersionMinor();
				proxyMaxVersionMinor = session.getSettings().getTlsMaxVersionMinor();
				
				timestampClient = new TimeStampClient(
						tlsSessionCache,
						proxyMinVersionMinor,
						proxyMaxVersionMinor,
						session.getSettings()
				);
				
				// Passes the hash and nonce at index r along with the request, and null proxy host
				// and port.
				timestampResponse = timestampClient.requestTimeStamp(
						requestBytes,
						signatureBytes.get(r),
						nonces.get(r),
						tsaUrl,
						proxyHost,
						proxyPort
				);
				
				timestampResults.add(timestampResponse);
			}
		} catch (Exception x) {
			Logger.logException(x);
			throw new SecSignerException("Timestamp req send failed: " + x);
		}
	}
	
	/**
	 * Returns false when nothing was sent. A response counts as verified only when it has a signer
	 * certificate and validation returns 1. The overall result is the AND of all of them, so one
	 * failure makes it false, while the other verified tokens are still embedded.
	 */
	private final boolean verifyTimestamps() {
		if (null == timestampResults) {
			session.getGuiFactory().createMessageDialog (
					getParentWindow(),
					getString(90000008)
					).setVisible(true);
			return false;
		}
		
		List<String>respList = new ArrayList<>();
		CertificateChainValidator cv;
		TimeStampResponse2 timestampResponse = null;
		List<String> warnings;
		X509Cert id;
		X509Cert signerCert;
		SignatureRecord[] records;
		SignedData	signedData;
		boolean verificationStatusGlobal = true;
		boolean verificationStatus;
		
		try {
			//----- Verify and add to signatures.
			records = getDocument().getSignatureRecords();
			
			for (int t = 0; t < timestampResults.size(); t++) {
				timestampResponse = timestampResults.get(t);
				signerCert        = timestampResponse.getSignerCertificate();
				verificationStatus = false;
				
				if (null != signerCert) {
					warnings = new ArrayList<String>();
					// Heading for the certificate subject line in the validation log.
					final String SUBJECT = getString(90000076);
					
					respList.add(  SUBJECT
							+ getString(10050010)
							+ signerCert.getSubject().getRdnString()
							+ getString(10050011)
							);
					id  = signerCert;
					
					// The four check flags go to validate by position: the first two are true and
					// the last two false.
					boolean checkEa = true;
					boolean checkRe = true;
					boolean checkGe = false;
					boolean checkAc = false;
					
					cv  = session.getDefaultProvider();
					
					// Certificates carried in the token are given to the validator as CA
					// certificates, so it can build the signer's chain.
					cv.addCaCerts(timestampResponse.getTimeStampToken().getCertificates(0));
					// Validation is done at the time stated in the response, not the current time.
					int status = cv.validate(id, timestampResponse.getTime(),
							respList, warnings, checkEa, checkRe, checkGe, checkAc
					);
					
					//----- Retry if allowed by settings.
					if ((-1 == status) && session.getSettings().isRetryAllowed()) {
						status = cv.validate(id, timestampResponse.getTime(),
								respList,
								warnings,
								checkEa, checkRe, checkGe, checkAc);
					}
					
					verificationStatus = (1 == status);
				}
				verificationStatusGlobal = verificationStatusGlobal & verificationStatus;

				//----- If verified, add to signature.
				if (verificationStatus) {
					// The token is attached to signer 0 of the record at the same index t, and the
					// record is re-encoded.
					signedData = new SignedData(records[t].getSignature());

					signedData.addCrl(timestampResponse.getTimeStampToken(), 0);
					records[t].setSignature(signedData.getEncoded());
				}
			}
			
		} catch (Exception x) {
			Logger.logException(x);
			session.getGuiFactory().createMessageDialog (
					getParentWindow(),
					getString(90000003) + x.getMessage()
					).setVisible(true);
			statusLabel3.setText(getString(90000003));
		} finally {
			// Always sets the invalid icon first; the display block below swaps it to valid only
			// on status code 0.
			statusIcon.setNormalIconPath("gfx/i_nicht_gueltig.gif");
		}
		
		// Displays only the last response processed. With an empty result list this block is
		// skipped and true is returned.
		if (null != timestampResponse)
		try {
			// Status code 0 is treated as success and shows the response time.
			if (timestampResponse.getStatusCode() == 0) {
				timeLabel.setText(timestampResponse.getTime().toString());
				
				statusLabel3.setText(getString(10070012));
				
				statusIcon.setNormalIconPath("gfx/i_gueltig.gif");
			} else {
				statusLabel3.setText(getString(90000003));
			}
			
			//----- Create log.
			StringBuilder log = new StringBuilder();
			
			log.append(getString(10090008));
			for (String l : respList)
				log.append(l + '\n');
			
			log.append(getString(10070015));
			log.append(timestampResponse);
			
			logArea.setText(log.toString());
			logArea.setCaretPosition(0);
		} catch (Exception x) {
			Logger.logException(x);
			session.getGuiFactory().createMessageDialog (
					getParentWindow(), getString(90000003) + x.getMessage()
					).setVisible(true);
			statusLabel3.setText(getString(90000003));
			// A display failure returns false, even if every response verified.
			return false;
		}
		
		return verificationStatusGlobal;
	}

	/**
	 * Daemon thread, so an unfinished send does not keep the JVM alive.
	 */
	private class SigningThread extends Thread {
		private boolean              pinpadReady;
		private String               pin;
		private SignerApplication app;
		
		SigningThread(boolean pinpadReady, String pin, SignerApplication app) {
			super();
			setDaemon(true);
			this.pinpadReady = pinpadReady;
			this.pin         = pin;
			this.app         = app;
		}
		
		@Override
		public void run() {
			//----- Hide unused components.
			detailsButton.setVisible(false);
			logButton.setVisible(false);
			signButton.setVisible(false);
			forwardButton.setVisible(false);
			backButton.setVisible(false);

			String status = statusLabel3.getText();
			statusLabel3.setText(SecSignerPanel.getString(10070001));
			try {
				// In pinpad mode the typed PIN is dropped and null is passed, so the card reader
				// asks for the PIN.
				if (pinpadReady) {
					sendTimestampRequests(app, null);
				} else {
					sendTimestampRequests(app, pin);
				}
			} catch (SecSignerException x) {
				Logger.logException(x);
				setState(1);
				session.getGuiFactory().createMessageDialog (
						getParentWindow(), SecSignerPanel.getString(90000003) + ": " + x.getMessage()
						).setVisible(true);
				return;
			} catch (Exception x) {
				setState(1);
				session.getGuiFactory().createMessageDialog (
						getParentWindow(), SecSignerPanel.getString(90000011) + x.getMessage()
						).setVisible(true);
				return;
			} finally {
				detailsButton.setVisible(true);
				logButton.setVisible(true);
				signButton.setVisible(true);
				statusLabel3.setText(status);
				
				forwardButton.setVisible(true);
				backButton.setVisible(true);
			}
			
			// Success shows the result section (state 2); failure returns to the request section.
			if (!verifyTimestamps())
			{
				setState(1);
			}
			else
			{
				setState(2);
			}
		}
	}
	
	class ButtonListener implements ActionListener {
        /** Processes the click events of the page's buttons.
         *  @param event An event object. */
        @Override
        public void actionPerformed(ActionEvent event) {
            Object source = event.getSource();

            //----- Save.
            if (source == saveButton) {
            	saveDocument();

            //----- Sign.
            } else if (source == signButton) {
            	signWithPin();

            //----- Request view.
            } else if (source == detailsButton) {
            	toggleRequest();

            //----- Log view.
            } else if (source == logButton) {
            	toggleLog();
            }
        }        
	}
	
	/**
	 * The button is disabled while signatures are written, which happens on the calling thread, so
	 * repeated clicks are ignored.
	 */
	private final void saveDocument() {
		saveButton.setEnabled(false);
		getDocument().writeSignatures(getParentWindow());
		focusComponent(getForwardButton());
		saveButton.setEnabled(true);
	}
	
	private final void toggleLog() {
		logScroll.setVisible(!logScroll.isVisible());
	}
	
	//----- Go forward, or finish signing in a background thread.
	@Override
	protected void onForwardClicked() {
		if (timestampOnly)
			goForward();
		else {
			getForwardButton().setVisible(false);
			getBackButton().setVisible(false);
			cancelButton.setVisible(false);
		
			JProgressBar progress = new JProgressBar();
			progress.setIndeterminate(true);
			progress.setBounds(getForwardButton().getBounds());
			add(progress);
		
			FinishThread finishThread = new FinishThread();
			finishThread.start();
		}
	}
	
	/**
	 * Errors from finishSigning are logged and shown as a message; nothing is rethrown.
	 */
	class FinishThread extends Thread {
		@Override
		public void run() {
			try {
				getDocument().finishSigning();
			} catch (Exception x) {
				Logger.logException(x);
				session.getGuiFactory().createMessageDialog (
						getParentWindow(),
						SecSignerPanel.getString(10330003) + x.getMessage()
				).setVisible(true);
			}
		}
	}
	
	/**
	 * The request view toggles independently of state; setState hides it again on the next state
	 * change.
	 */
	private final void toggleRequest() {
		requestScroll.setVisible(!requestScroll.isVisible());
	}
}
