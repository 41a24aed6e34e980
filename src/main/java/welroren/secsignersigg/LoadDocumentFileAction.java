package welroren.secsignersigg;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards every action event to controller.loadDocumentFile; controller must be assigned before
 * the first event.
 */
class LoadDocumentFileAction implements ActionListener {
	SignatureVerificationPanel controller;

	public void actionPerformed(ActionEvent ev) {
		controller.loadDocumentFile();
	}
	
}
