package welroren.secsignersigg;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener fuer den Button zum Laden der Zeitstempel-Datei
 * 
 */
class LoadTimestampListener 
implements ActionListener {

	private VerificationPanel panel;

	/**
	 * @param verificationPanel - Panel, dessen Zeitstempel geladen wird.
	 */
	LoadTimestampListener(VerificationPanel verificationPanel) {
		this.panel = verificationPanel;
	}
	
	/**
	 * Ruft die Methode loadTimestamp des VerificationPanel auf.
	 */
	@Override
	public void actionPerformed(ActionEvent ae) {
		panel.loadTimestamp();
	}


}
