/*
 * Forwards every action event to controller.showHashtreeTab; controller must be assigned before
 * the first event.
 */
package welroren.secsignersigg;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ShowHashtreeTabAction implements ActionListener {
	SignatureVerificationPanel controller;

	public void actionPerformed(ActionEvent ev) {
		controller.showHashtreeTab();
	}

}
