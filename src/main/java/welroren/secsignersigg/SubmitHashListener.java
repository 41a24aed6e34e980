/*
 * Forwards a button click to the panel's submitHash; callers must assign the panel field first.
 */
package welroren.secsignersigg;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SubmitHashListener implements ActionListener
{
	SignatureVerificationPanel panel;

	@Override
	public void actionPerformed(ActionEvent event)
	{
		this.panel.submitHash();
	}
}
