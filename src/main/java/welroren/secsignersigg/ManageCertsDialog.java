/*
 * Certificate management page with detail and OCSP buttons for the signature, utility and
 * decryption certificates, plus one attribute-certificate button. buildLayout creates the buttons
 * through the component factory and lays them out next to their labels; one shared listener sends
 * each click to a show or perform method, chosen by which button was pressed. The show methods ask
 * the owner's "managecerts" screen to display a named view. The perform methods first pass a
 * certificate to that screen through setUtilCert and then display an OCSP view. onShow and
 * smartCardRemoved both call updateButtonStates, which reads certificate availability from the
 * process manager and shows, hides, enables or disables buttons to match.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;

public class ManageCertsDialog
extends AbstractDialogPanel {

/**
 * Static, so every instance shares the values last written by updateButtonStates.
 */
static boolean sigCertAvailable;
static boolean decryptCertAvailable;

private JLabel headerLabel = new JLabel();
WrappedLabel sigCertLabel = new WrappedLabel();
WrappedLabel utilCertLabel = new WrappedLabel();
WrappedLabel decryptCertLabel = new WrappedLabel();
WrappedLabel ocspLabel = new WrappedLabel();
IconButton sigDetailsButton;
IconButton sigOcspButton;
IconButton utilDetailsButton;
IconButton utilOcspButton;
IconButton decryptDetailsButton;
IconButton decryptOcspButton;
IconButton attributeCertButton;

ImageLabel arrowIcon = new ImageLabel();

@Override
public void onOpen() {
	super.onOpen();
	// The whole layout is rebuilt through buildLayout every time the page is opened.
	buildLayout();
	}

private final void buildLayout() {
	setLayout(null);
	setBackground(Color.white);
	setSize(514, 460);

	// Buttons
	ComponentFactory btnFactory = getProcessMgr().getSignerContext().getHandler();
	// Each button gets off and on image paths, a localized fallback text and a width: 71 pixels,
	// or 161 for the attribute button.
	sigDetailsButton = btnFactory.createButtonWithFallback("gfx/b_details_off.gif", "gfx/b_details_on.gif", localize(91000008), 71);
	sigOcspButton = btnFactory.createButtonWithFallback("gfx/b_pruefen_off.gif", "gfx/b_pruefen_on.gif", localize(92000305), 71);
	utilDetailsButton = btnFactory.createButtonWithFallback("gfx/b_details_off.gif", "gfx/b_details_on.gif", localize(91000008), 71);
	utilOcspButton = btnFactory.createButtonWithFallback("gfx/b_pruefen_off.gif", "gfx/b_pruefen_on.gif", localize(92000305), 71);
	decryptDetailsButton = btnFactory.createButtonWithFallback("gfx/b_details_off.gif", "gfx/b_details_on.gif", localize(91000008), 71);
	decryptOcspButton = btnFactory.createButtonWithFallback("gfx/b_pruefen_off.gif", "gfx/b_pruefen_on.gif", localize(92000305), 71);
	attributeCertButton = btnFactory.createButtonWithFallback("gfx/b_attributzertifikat_off.gif", "gfx/b_attributzertifikat_on.gif", localize(61000006), 161);

	// Labels
	Font largeFont = btnFactory.derivePlainFont(new Font("Dialog", Font.BOLD, 12));
	// The header label uses a bold 12-point font derived through the factory.
	headerLabel.setText(localize(92000302));
	headerLabel.setLayout(null);
	headerLabel.setFont(largeFont);
	headerLabel.setForeground(Color.BLACK);
	add(headerLabel);
	headerLabel.setBounds(16, 73, 484, 40);
	sigCertLabel.setText(localize(92000306));
	sigCertLabel.setAlignment(2);
	sigCertLabel.setLayout(null);
	add(sigCertLabel);
	sigCertLabel.setBounds(16, 122, 300, 22);
	utilCertLabel.setText(localize(92000307));
	utilCertLabel.setAlignment(2);
	utilCertLabel.setLayout(null);
	add(utilCertLabel);
	utilCertLabel.setBounds(16, 153, 300, 22);
	decryptCertLabel.setText(localize(92000311));
	decryptCertLabel.setAlignment(2);
	decryptCertLabel.setLayout(null);
	add(decryptCertLabel);
	decryptCertLabel.setBounds(16, 184, 300, 50);
	ocspLabel.setText(localize(92000309));
	ocspLabel.setAlignment(2);
	add(ocspLabel);
	ocspLabel.setBounds(16, 212, 300, 42);

	// Button texts and bounds
	sigDetailsButton.setText(localize(92000306));
	// The setText calls in this block replace the fallback texts given to the factory.
	add(sigDetailsButton);
	sigDetailsButton.setBounds(338, 125, 71, 16);
	sigOcspButton.setText("SigCert-OCSP");
	add(sigOcspButton);
	sigOcspButton.setBounds(429, 125, 71, 16);
	utilDetailsButton.setText(localize(92000307));
	utilDetailsButton.setBounds(338, 156, 71, 16);
	utilOcspButton.setText("UtilCert-OCSP");
	utilOcspButton.setBounds(429, 156, 71, 16);
	decryptDetailsButton.setText("DecryptCert");
	decryptDetailsButton.setBounds(338, 187, 71, 16);
	decryptOcspButton.setText(localize(92000311));
	decryptOcspButton.setBounds(429, 187, 71, 16);
	// The 161-pixel attribute button ends at x=499, the same right edge as the 71-pixel OCSP
	// column at x=429.
	attributeCertButton.setBounds(338, 218, 161, 16);

	// Remaining components
	add(arrowIcon);
	// Buttons not added in the block above are added here, after the arrow icon.
	add(utilDetailsButton);
	add(decryptDetailsButton);
	add(utilOcspButton);
	add(decryptOcspButton);
	add(attributeCertButton);

	// Arrow icon
	arrowIcon.setBounds(0, 80, 13, 11);
	// The arrow image is loaded from the signer client's resource jar.
	arrowIcon.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
	arrowIcon.setNormalIconPath("gfx/pfeil.gif");

	// Listeners
	CertButtonListener buttonListener = new CertButtonListener();
	// One listener instance serves all seven buttons and tells them apart by event source.
	sigDetailsButton.addActionListener(buttonListener);
	sigOcspButton.addActionListener(buttonListener);
	utilDetailsButton.addActionListener(buttonListener);
	utilOcspButton.addActionListener(buttonListener);
	decryptDetailsButton.addActionListener(buttonListener);
	decryptOcspButton.addActionListener(buttonListener);
	attributeCertButton.addActionListener(buttonListener);
	}

@Override
public void onShow() {
	// Calls the inherited onResize directly instead of onShow, then refreshes the buttons and
	// registers as a listener so card events reach this page.
	super.onResize();
	updateButtonStates();
	setWorkflowActive(true);
	repaint();
	// Gives keyboard focus to the first details button each time the page is shown.
	sigDetailsButton.requestFocus();
	}

private final void updateButtonStates() {
	// Disabled first; it is enabled again below only if the signing certificate is available.
	utilOcspButton.setEnabled(false);
	SignerDialogBase mgr = (SignerDialogBase)getProcessMgr();
	// Holding the manager's monitor means code that synchronizes on the same manager cannot run
	// between the two availability reads and the updates that follow.
	synchronized(mgr) {
		// Utility certificate:
		sigCertAvailable = mgr.isSigningCertAvailable();
		// The utility row's visibility follows isSigningCertAvailable.
		utilCertLabel.setVisible(sigCertAvailable);
		utilDetailsButton.setVisible(sigCertAvailable);
		utilDetailsButton.setEnabled(sigCertAvailable);
		utilOcspButton.setEnabled(sigCertAvailable);

		// Decryption certificate (if any):
		decryptCertAvailable = mgr.isDecryptCertAvailable();
		// The decryption row's visibility and enabled state follow isDecryptCertAvailable.
		decryptCertLabel.setVisible(decryptCertAvailable);
		decryptDetailsButton.setVisible(decryptCertAvailable);
		decryptDetailsButton.setEnabled(decryptCertAvailable);
		decryptOcspButton.setEnabled(decryptCertAvailable);
		
		// Hide the OCSP buttons of the utility and decryption certificates:
		utilOcspButton.setVisible(false);
		// The utility and decryption OCSP buttons are hidden whatever the availability flags say.
		decryptOcspButton.setVisible(false);
		// When the manager reports it is not enabled, all three OCSP buttons are also disabled and
		// hidden, including the signature one.
		if(!mgr.isEnabled()) {
			sigOcspButton.setEnabled(false);
			sigOcspButton.setVisible(false);
			utilOcspButton.setEnabled(false);
			utilOcspButton.setVisible(false);
			decryptOcspButton.setEnabled(false);
			decryptOcspButton.setVisible(false);
			}
		}
	repaint();
	}

final void showSigCert() {
	// Each show method only names the view that the "managecerts" screen should display.
	getProcessMgr().getOwner().findScreen("managecerts").display("ShowSigCert");
	}
final void performSigOcsp() {
	try {
		// setUtilCert must run before display, because the screen receives the certificate it is
		// asked to check first and only then the view name.
		SignerDialogBase mgr = (SignerDialogBase)getProcessMgr().getOwner().findScreen("managecerts");
		mgr.setUtilCert(getProcessMgr().getSecPkiClient().getCertificate());
		mgr.display("PerformSigOcsp");
		}
	catch(Exception e) {
		Logger.logException(e);
		// Any exception here is logged and its message shown after a localized prefix.
		new MessageDialog((Frame)getWindow(), localize(92000316) + ": " + e.getMessage()).setVisible(true);
		}
	}
final void showUtilCert() {
	getProcessMgr().getOwner().findScreen("managecerts").display("ShowUtilCert");
	}
final void performUtilOcsp() {
	try {
		SignerDialogBase mgr = (SignerDialogBase)getProcessMgr().getOwner().findScreen("managecerts");
		X509Cert[] cert2 = ((Signer)getProcessMgr().getSecPkiClient()).listSignatures(); 
		// Use the first certificate in the array:
		X509Cert cert = (cert2 == null) ? (null) : (cert2[0]);
		mgr.setUtilCert(cert);
		mgr.display("PerformUtilOcsp");
		}
	catch(Exception e) {
		Logger.logException(e);
		new MessageDialog((Frame)getWindow(), localize(92000316) + ": " + e.getMessage()).setVisible(true);
		}
	}
final void showDecryptCert() {
	getProcessMgr().getOwner().findScreen("managecerts").display("ShowDecryptCert");
	}
final void performDecryptOcsp() {
	try {
		SignerDialogBase mgr = (SignerDialogBase)getProcessMgr().getOwner().findScreen("managecerts");
		// For the decryption check, the signer's current sign unit is passed as the certificate to
		// check.
		mgr.setUtilCert(((Signer)getProcessMgr().getSecPkiClient()).getSignUnit());
		mgr.display("PerformDecryptOcsp");
		}
	catch(Exception e) {
		Logger.logException(e);
		new MessageDialog((Frame)getWindow(), localize(92000316) + ": " + e.getMessage()).setVisible(true);
		}
	}

final void showAttributeCert() {
	getProcessMgr().getOwner().findScreen("managecerts").display("AttributeCert");
	}

@Override
public void smartCardRemoved() {
	// Removing a card re-reads availability so the buttons reflect the new state.
	updateButtonStates();
	}

class CertButtonListener
implements ActionListener {
	@Override
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		// Sources are compared by identity; a source that matches none of the fields is ignored.
		if(src == sigDetailsButton) showSigCert();
		else if(src == sigOcspButton) performSigOcsp();
		else if(src == utilDetailsButton) showUtilCert();
		else if(src == utilOcspButton) performUtilOcsp();
		else if(src == decryptDetailsButton) showDecryptCert();
		else if(src == decryptOcspButton) performDecryptOcsp();
		else if(src == attributeCertButton) showAttributeCert();
		}
	}
}
