/*
 * Builds a 206x460 sidebar panel with a menu area, a footer and decorative arc images in a
 * 40-pixel strip at the right edge. onOpen draws a dark top line only when the inherited
 * summitPanel is null, and takes the bottom line colour and the top image height from the admin
 * options. setWorkflowActive registers with the owning process manager in the same way as the
 * dialog pages do. goToWelcome ends the workflow successfully and then closes the signer's sign
 * units.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

public class AbstractPanel
extends SidebarPanelBase
implements SignUnitChangeListener {

/**
 * True only while this panel is registered as a listener through setWorkflowActive.
 */
protected boolean active;

protected ImageLabel topImage = new ImageLabel();
protected ImageLabel bottomImage = new ImageLabel();
protected JPanel topAccentPanel = new JPanel();
protected JPanel bottomAccentPanel = new JPanel();

@Override
public void onOpen() {
	super.onOpen();
	AdminOptions options = (AdminOptions)getProcessMgr().getSignerContext().getOptions();
	setLayout(null);
	setBackground(Color.white);
	setSize(206, 460);

	getProcessMgr().getSignerContext().getHandler();

	// Top
	add(topImage);
	topImage.setForeground(Color.white);
	int imageHeight = options.getSelectLineTopHeight();
	// The arc images sit at x=166 with width 40, filling the panel's full 206-pixel width; only
	// the top image's height is configurable.
	topImage.setBounds(166, 0, 40, imageHeight);
	add(bottomImage);
	bottomImage.setForeground(Color.white);
	bottomImage.setBounds(166, 422, 40, 27);
	// The top accent strip is drawn only when no summit panel exists.
	if (null == summitPanel) {
		topAccentPanel.setLayout(null);
		add(topAccentPanel);
		// A fixed colour here, whereas the bottom line takes its colour from the options.
		Color bgColor = new Color(0, 51, 102);
		topAccentPanel.setBackground(bgColor);
		topAccentPanel.setBounds(0, 0, 166, 5);
		}
	bottomAccentPanel.setLayout(null);
	add(bottomAccentPanel);
	Color pnlBackgroundColor = options.getSelectLineColor();
	bottomAccentPanel.setBackground(pnlBackgroundColor);
	bottomAccentPanel.setBounds(0, 446, 166, 2);

	// Menu area
	menuPanel.setBounds(15, 77, 151, 277);

	// Bottom
	footerPanel.setBounds(0, 420, 166, 17);

	// Final:
	logoPanel.setNormalIconPath("gfx/logo.gif");
	// Both arc images load their icons from the signer client's resource jar.
	topImage.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
	topImage.setNormalIconPath("gfx/d_bogen_oben.gif");
	bottomImage.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
	bottomImage.setNormalIconPath("gfx/d_bogen_linie_unten.gif");
	}

public void setWorkflowActive(boolean flag) {
	// Same pattern as the dialog pages: a missing owner is logged and leaves the panel inactive.
	AbstractProcessManager pm = (AbstractProcessManager)getProcessMgr().getOwner();
	if(null == pm) {
		Logger.logInfo("WorkflowMgr not initialized!");
		this.active = false;
		return;
		}
	if(flag) pm.addListener(this); else pm.removeListener(this);
	this.active = flag;
	}

@Override
public void onSignUnitChanged(SignUnit card1, 
							  AbstractCard card2,
							  SignerStatusCallback callback) {
	}
@Override
public void smartCardRemoved() {
	}

@Override
protected void goToWelcome(MouseEvent e) {
	AbstractProcessManager pm = (AbstractProcessManager)getProcessMgr().getOwner();
	// finishOk runs first, so the workflow is finished even if closing the sign units fails below.
	pm.finishOk();
	// Close the smart cards:
	try { ((Signer)pm.getSecPkiClient()).closeSignUnits(); }
	catch(SignerException ex) {
		// A failure to close is logged but not rethrown, so the click still completes.
		Logger.logException(ex);
		Logger.logError("Could not close the smartcards after cancel-click: " + ex.getMessage());
		}
	}
}
