package welroren.secsignersigg;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener fuer den Button zum Laden der Signaturdatei
 * 
 */
class LoadSignatureListener 
implements ActionListener {

	VerificationPanel panel;
	
	/**
	 * @param verificationPanel - Panel, dessen Signatur geladen wird.
	 */
	LoadSignatureListener(VerificationPanel verificationPanel) {
		this.panel = verificationPanel;
	}

	/**
	 * Ruft die Methode loadSignature des VerificationPanel auf.
	 */
	@Override
	public void actionPerformed(ActionEvent ae) {
		panel.loadSignature(ae);
	}
	
}
