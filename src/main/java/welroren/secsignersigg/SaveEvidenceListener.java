package welroren.secsignersigg;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener fuer den Button zum Speichern eines Beweisdokumentes
 * 
 */
class SaveEvidenceListener
implements ActionListener {

	private VerificationPanel panel;

	/**
	 * @param verificationPanel - Panel, dessen Beweisdokument gespeichert wird.
	 */
	SaveEvidenceListener(VerificationPanel verificationPanel) {
		this.panel = verificationPanel;
	}
	
	/**
	 * Ruft die Methode saveEvidenceRecord des VerificationPanel auf, um das
	 * aktuelle Beweisdokument zu speichern.
	 * 
	 * @param ae - das ausloesende ActionEvent des Buttons.
	 */
	@Override
	public void actionPerformed(ActionEvent ae) {
		panel.saveEvidenceRecord(ae);
	}

}
