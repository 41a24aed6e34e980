/*
 * A menu panel whose two buttons switch to other dialogs. The viewer button asks the "utilities"
 * screen to display "CertViewer", and the attribute button asks the "managecerts" screen to
 * display "AttributeCert". onOpen creates and places every component at fixed coordinates and
 * registers one shared listener that dispatches on the event source. onShow relies on onOpen
 * having run, because it uses a button created there.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class CertificateMenuPanel extends AbstractDialogPanel {
	
	WrappedLabel headerLabel = new WrappedLabel();
	WrappedLabel viewerLabel = new WrappedLabel();
	WrappedLabel attributeLabel = new WrappedLabel();
	
	IconButton viewerButton;
	IconButton attributeButton;
	
	ImageLabel arrowImage = new ImageLabel();
	
	
	@Override
	public void onOpen() {
		
		super.onOpen();
		
		setLayout(null);
		setBackground(Color.white);
		setSize(514, 460);
		ComponentFactory f = getProcessMgr().getSignerContext().getHandler();
		
		// The buttons come from the factory reached through the process manager, so they are null
		// until onOpen runs.
		viewerButton = f.createButtonWithFallback("gfx/b_zertifikatviewer_off.gif",
				"gfx/b_zertifikatviewer_on.gif", localize(92000602), 161);
		
		attributeButton = f.createButtonWithFallback("gfx/b_attributzertifikat_off.gif",
				"gfx/b_attributzertifikat_on.gif", localize(92000604), 161);
		
		headerLabel.setText(localize(92000600));
		headerLabel.setLayout(null);
		headerLabel.setBounds(16, 75, 484, 57);
		add(headerLabel);
		
		viewerLabel.setText(localize(92000601));
		viewerLabel.setAlignment(2);
		viewerLabel.setLayout(null);
		viewerLabel.setBounds(16, 180, 300, 36);
		add(viewerLabel);
		
		viewerButton.setBounds(338, 180, 161, 16);
		add(viewerButton);
		
		attributeLabel.setText(localize(92000603));
		attributeLabel.setAlignment(2);
		attributeLabel.setBounds(16, 230, 300, 50);
		add(attributeLabel);
		
		attributeButton.setBounds(338, 233, 161, 16);
		add(attributeButton);
		
		//SecArrow
		add(arrowImage);
		arrowImage.setBounds(0, 76, 13, 11);
		arrowImage.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
		arrowImage.setNormalIconPath("gfx/pfeil.gif");		
		
		CertMenuListener mcl = new CertMenuListener();
		viewerButton.addActionListener(mcl);
		attributeButton.addActionListener(mcl);
	}
	
	@Override
	public void onShow() {
		super.onShow();
		viewerButton.requestFocus();
		headerLabel.setVisible(true);
		repaint();
	}
	
	
	// methods
	
	final void openCertViewer(ActionEvent e) {
		// The event argument is not used.
		getProcessMgr().getOwner().findScreen("utilities").display("CertViewer");
	}
	
	final void openAttributeCert() {
		getProcessMgr().getOwner().findScreen("managecerts").display("AttributeCert");
	}
	
	
	
	class CertMenuListener implements ActionListener {
		
		@Override 
		public void actionPerformed(ActionEvent event) {		
			
			Object src = event.getSource();
			
			if (src == viewerButton) {
				openCertViewer(event);
			}
			else if (src == attributeButton) {
				openAttributeCert();
			}
		}	
	}
}
