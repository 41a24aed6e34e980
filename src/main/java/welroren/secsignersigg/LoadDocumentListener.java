package welroren.secsignersigg;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener fuer den Button zum Laden einer Datei mit signiertem Dokument
 * 
 */
class LoadDocumentListener 
implements ActionListener {

	private VerificationPanel panel;

	/**
	 * @param verificationPanel - Panel, dessen Dokument geladen wird.
	 */
	LoadDocumentListener(VerificationPanel verificationPanel) {
		this.panel = verificationPanel;
	}
	
	/**
	 * Ruft die Methode loadDocument des VerificationPanel auf.
	 */
	@Override
	public void actionPerformed(ActionEvent ae) {
		panel.loadDocument();
	}


}
