package welroren.secsignersigg;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Helper class that listens for the load certificate button
 */
class CertButtonListener implements ActionListener {
	private AttributeCertPanel panel;
	CertButtonListener(final AttributeCertPanel cp){
		this.panel = cp;
	}
	@Override
	public void actionPerformed(ActionEvent ev) {
		this.panel.chooseAttributeCert(ev);
	}
}
