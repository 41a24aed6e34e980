/*
 * Forwards a button click to the panel's loadSignatureFile; whoever creates this listener must
 * assign the panel field first.
 */
package welroren.secsignersigg;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class LoadSignatureFileListener implements ActionListener
{
    SignatureVerificationPanel panel;

    @Override
    public void actionPerformed(ActionEvent actionEvent)
    	{
        this.panel.loadSignatureFile();
    	}
	}
