/*
 * Forwards a button click to the panel's reset; the panel field must be assigned before the first
 * click.
 */
package welroren.secsignersigg;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ResetListener implements ActionListener
{
    SignatureVerificationPanel panel;

	@Override
    public void actionPerformed(ActionEvent actionEvent)
    	{
        this.panel.reset();
    	}
}
