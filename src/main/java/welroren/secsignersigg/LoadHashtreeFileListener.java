/*
 * Forwards a button click to the panel's loadHashtreeFile; the panel field must be assigned before
 * the first click.
 */
package welroren.secsignersigg;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class LoadHashtreeFileListener implements ActionListener
{
	SignatureVerificationPanel panel;

	@Override
	public void actionPerformed(ActionEvent event)
	{
		this.panel.loadHashtreeFile();
	}
}
