/*
 * Checks a certificate's chain and OCSP status in the background and shows the result. onOpen lays
 * out a title, chain and status labels, a status icon that starts as a waiting image, a hidden
 * scroll pane with a read-only HTML editor, and details and save buttons. Each onShow starts a new
 * ValidationThread. The thread takes the certificate from getCertManager().getUtilCert(),
 * validates its chain against the CA store in the signer's resources and, if the chain holds, runs
 * an OCSP check against the issuing CA. It builds an HTML log, keeps the raw OCSP response in
 * ocspResponse, updates the status label, icon and title, and then shows the log. The details
 * button toggles the log pane and the save button, and save writes the stored response through the
 * signer.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

public class OcspCheckDialog
extends AbstractDialogPanel {

/**
 * A new thread is created on each onShow, and the reference is replaced each time.
 */
private Thread validationThread;
/**
 * Set by the validation thread to the OCSP response bytes, or to an empty array when the chain
 * failed; saveResponse writes whatever it holds.
 */
private byte[] ocspResponse;

WrappedLabel titleLabel = new WrappedLabel();
JLabel chainLabel = new JLabel();
JLabel statusLabel = new JLabel();
IconButton detailsButton;
IconButton saveButton;
JScrollPane responseScrollPane = new JScrollPane();
JEditorPane responseEditor = new JEditorPane();
ImageLabel arrowIcon = new ImageLabel();
ImageLabel statusIcon = new ImageLabel();

@Override
public void onOpen() {
	super.onOpen();
	setLayout(null);
	setBackground(Color.white);
	setSize(514, 460);

	// Buttons
	ComponentFactory btnFactory = getProcessMgr().getSignerContext().getHandler();
	// Both buttons are 96 pixels wide before they are positioned below.
	detailsButton = btnFactory.createButtonWithFallback("gfx/b_details_off.gif", "gfx/b_details_on.gif", localize(91000008), 96);
	saveButton = btnFactory.createButtonWithFallback("gfx/b_speichern_off.gif", "gfx/b_speichern_on.gif", localize(91000009), 96);
	
	titleLabel.setText(localize(92001000));
	titleLabel.setLayout(null);
	add(titleLabel);
	titleLabel.setFont(new Font("Dialog", Font.BOLD, 12));
	titleLabel.setBounds(15, 74, 491, 48);
	chainLabel.setText(localize(92001001) + ":");
	add(chainLabel);
	chainLabel.setForeground(Color.black);
	chainLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
	chainLabel.setBounds(15, 120, 230, 24);
	statusLabel.setHorizontalAlignment(SwingConstants.RIGHT);
	statusLabel.setText(localize(92001002));
	add(statusLabel);
	statusLabel.setForeground(Color.black);
	statusLabel.setFont(new Font("Dialog", Font.BOLD, 12));
	statusLabel.setBounds(232, 120, 250, 24);
	detailsButton.setBounds(410, 144, 96, 24);
	add(detailsButton);
	saveButton.setBounds(180, 396, 156, 24);
	add(saveButton);
	
	responseScrollPane.setOpaque(true);
	add(responseScrollPane);
	responseScrollPane.setBounds(15, 168, 491, 216);
	// The log pane starts hidden; the details button toggles it.
	responseScrollPane.setVisible(false);
	
	responseScrollPane.getViewport().add(responseEditor);
	responseEditor.setBounds(0, 0, 488, 213);
	// The editor shows the HTML log that the validation thread builds.
	responseEditor.setEditorKit(new HtmlEditorKit(false));
	responseEditor.setEditable(false);

	add(arrowIcon);
	arrowIcon.setBounds(0, 75, 13, 11);
	
	add(statusIcon);
	statusIcon.setBounds(486, 124, 16, 16);

	// Arrow icon
	arrowIcon.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
	arrowIcon.setNormalIconPath("gfx/pfeil.gif");
	// Status icon with "working" signal:
	statusIcon.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
	// The waiting image stays until the validation thread sets a valid or invalid icon.
	statusIcon.setNormalIconPath("gfx/i_waiting.gif");
	
	// Listeners
	ResultButtonListener buttonListener = new ResultButtonListener();
	detailsButton.addActionListener(buttonListener);
	saveButton.addActionListener(buttonListener);
	}

/** Starts the certificate chain and OCSP check in a background thread.
 */
@Override
public void onShow() {
	// Running the check on its own thread means onShow returns straight away while the chain and
	// OCSP work continues.
	validationThread = new ValidationThread();
	validationThread.start();
	}

public SignerDialogBase getCertManager() {
	// The validation thread reads the certificate to check from this process manager.
	return (SignerDialogBase)getProcessMgr();
	}

final void toggleResponse(ActionEvent e) {
	// The save button's visibility follows the log pane, so responses can be saved only while the
	// pane is open.
	responseScrollPane.setVisible(!responseScrollPane.isVisible());
	saveButton.setVisible(responseScrollPane.isVisible());
	}
	
final void saveResponse(ActionEvent e) {
	Signer signer = (Signer)getProcessMgr().getSecPkiClient();
	try {
		// The default file name comes from the signer options and is passed to saveBytes along
		// with the dialog title.
		String filename = signer.getOptions().getFilenamePresetOcspResponse();
		signer.saveBytes(ocspResponse,
			"OCSP Antwort speichern unter",
			filename);
		}
	catch(Exception savingEx) {
		new MessageDialog((Frame)getWindow(),
			localize(90000006) + ": " + savingEx.getMessage()
			).setVisible(true);
		}
	}

static String getMessageText(int key) {
	// A static route to localize, used by the inner thread class.
	return localize(key);
	}

private class ValidationThread
extends Thread {
@Override
public void run() {
	// The back button stays hidden while the check runs and is shown again at the end of run.
	OcspCheckDialog.this.setBackVisible(false);
	Signer signer = (Signer)OcspCheckDialog.this.getProcessMgr().getSecPkiClient();
	X509Cert sigCert = OcspCheckDialog.this.getCertManager().getUtilCert();
	
	StringBuilder logText = new StringBuilder();
	logText.append("<html>");
	try {
		CertStackLoader store =
			new CertStackLoader(signer.getResources());
		CertificateChainValidator validator =
			new CertificateChainValidator(store.loadCaCertStore());

		// Calculate certificate chain:
		boolean validateResult = false;
		// The validator fills messages, trustedCerts and certs; certs is later read as the chain.
		List messages = new ArrayList();
		ArrayList trustedCerts = new ArrayList();
		List certs = new ArrayList();
		Date timeOfInterest = new Date(); // = now
		// Only a return value of 1 counts as a valid chain, checked at the current time; any other
		// value leads to the chain-failure status.
		if (1 == validator.validate(sigCert,
			timeOfInterest,
			messages,
			trustedCerts,
			certs,
			null,
			true,
			true,
			false,
			false)
			) {
			// Certificate chain could be calculated:
			Logger.logInfo("cert chain ok");
			validateResult = true;
			}
		else Logger.logError("cert chain could not be validated");

		// List certificate chain messages:
		logText.append("<b>" + localize(92001003) + ":</b><br>");
		// Chain messages are added to the log whether or not validation succeeded.
		for(Iterator msgIt = messages.iterator(); msgIt.hasNext(); )
			logText.append(msgIt.next() + "<br>");

		// Perform the OCSP check:
		OcspResult validationResult = null;
		if (validateResult) {
			// Index 1 of the chain is used as the issuing CA, so a chain with fewer than two
			// entries throws and the catch below handles it.
			if (certs.size() <= 1)
				throw new SecSignerException("no CACert->no OCSP");
			X509Cert caCert = (X509Cert) certs.get(1);
			OcspChecker checker = new OcspChecker(
				store.getCaNames(),
				signer.getSessionCache(),
				signer.getMinVersion(),
				signer.getMaxVersion(),
				signer.getOptions()
				);
			validationResult = new OcspResult();
			checker.checkCertificate(
				sigCert,
				caCert,
				true,
				validationResult,
				null,
				false,
				validator
				);
			logText.append("<br><b>" + localize(92001004) + ":</b><br>");
			for(String n : validationResult.getNotes()) logText.append(n + "<br>");
			// The raw response is kept so the save button can write it later.
			ocspResponse = validationResult.getResponseBytes();
			}
		else ocspResponse = new byte[0]; // cannot perform the OCSP check

		// Set status message in the dialog:
		if (validateResult && validationResult.getStatus() == 0) { // Certificate chain and OCSP status were good
			// Status 0 after a valid chain is the only case that gets the valid text and icon.
			OcspCheckDialog.this.statusLabel.setText(
				localize(92001005)
				);
			OcspCheckDialog.this.statusIcon.setNormalIconPath("gfx/i_gueltig.gif");
			}
		else { // The check failed!
			OcspCheckDialog.this.statusIcon.setNormalIconPath("gfx/i_nicht_gueltig.gif");
			OcspCheckDialog.this.statusLabel.setForeground(Color.red);
			// A status of 1 gets its own message; any other status, for example 2, shows a generic
			// text and appends status=2 to the log.
			if (validateResult) {
				if (validationResult.getStatus() == 1)
					OcspCheckDialog.this.statusLabel.setText(
						localize(92001006)
						);
				else {
					OcspCheckDialog.this.statusLabel.setText(
						localize(10210009)
						);
					logText.append(
						getMessageText(90000013)
						+ "status=" + validationResult.getStatus() + "<br>"
						);
					}
				}
			else { // Failed checking the certificate chain
				OcspCheckDialog.this.statusLabel.setText(
					localize(92001008)
					);
				}
			}
		} // try
	catch (SecSignerException ssEx) {
		// The exception text goes into the log, the status label and a message dialog, and the
		// icon switches to invalid.
		logText.append(ssEx.getMessage());
		OcspCheckDialog.this.statusLabel.setText(
			localize(90000013)
			);
		// Draw user's attention to the message:
		MessageDialog msg = new MessageDialog((Frame)OcspCheckDialog.this.getWindow(),
			localize(90000013) +
			": " +
			ssEx.getMessage());
		msg.setVisible(true);
		OcspCheckDialog.this.statusIcon.setNormalIconPath("gfx/i_nicht_gueltig.gif");
		} // catch
	finally {
		// The title is switched to its final text in every outcome, including after an exception.
		OcspCheckDialog.this.titleLabel.setText(
			localize(92001009)
			);
		} // finally

	// Close the HTML and show the messages in the editor:
	logText.append("</html>");
	// The closing tag is added after the try block, and the finished log is placed in the editor
	// before details and back are shown.
	OcspCheckDialog.this.responseEditor.setText(logText.toString());
	OcspCheckDialog.this.detailsButton.setVisible(true);
	OcspCheckDialog.this.setBackVisible(true);
	}
} // ValidationThread

class ResultButtonListener
implements ActionListener {
@Override
public void actionPerformed(ActionEvent e) {
	Object src = e.getSource();
	// Dispatches by event source to toggle the log pane or save the response.
	if(src == OcspCheckDialog.this.detailsButton) OcspCheckDialog.this.toggleResponse(e);
	else if(src == OcspCheckDialog.this.saveButton) OcspCheckDialog.this.saveResponse(e);
	}
}
}
