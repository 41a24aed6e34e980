package welroren.secsignersigg;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener fuer den Button zur Startung der Hash Baumsuche
 * 
 */
class SearchListener
implements ActionListener {
	
	VerificationPanel panel;
	
	/**
	 * @param verifier - Panel, in dem gesucht wird.
	 */
	SearchListener(VerificationPanel verifier) {
		this.panel = verifier;
	}
	
	/**
	 * Ruft die Methode search des VerificationPanel auf, um den Hashbaum zu
	 * finden.
	 */
	@Override
	public void actionPerformed(ActionEvent ae) {
		panel.search(ae);
	}
	
}
