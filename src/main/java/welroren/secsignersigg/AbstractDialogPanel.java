/*
 * Builds the white 514-wide dialog page that workflow steps share, using fixed pixel positions.
 * onOpen adds a header strip, a title image, a coloured line placed by the options, two corner
 * images and the inherited navigation buttons. setWorkflowActive adds or removes the panel as a
 * listener on the owning process manager and records this in active, which onClose reads to undo
 * the registration. The sign-unit callbacks are empty for subclasses to override, showMessage
 * writes into the inherited messageLabel, and the static helpers forward message keys to
 * CertificateMessages.
 */
package welroren.secsignersigg;

import java.awt.Color;

import javax.swing.JPanel;

public class AbstractDialogPanel
extends WizardPanel
implements MessageSink,	SignUnitChangeListener {

/** Is this workflow dialog active in the workflow? */
protected boolean active;

/**
 * Title image under the header strip; onOpen gives it a blank image and setHeaderTitle later swaps
 * in the real path.
 */
ImageLabel headerImage = new ImageLabel();
JPanel headerPanel = new JPanel();
JPanel accentPanel = new JPanel();
ImageLabel cornerTopImage = new ImageLabel();
ImageLabel cornerBottomImage = new ImageLabel();

@Override
public void onOpen() {
	super.onOpen();
	// The options are cast to AdminOptions, which supply the background colour, the line colour
	// and the line offset used below.
	AdminOptions options = (AdminOptions)getProcessMgr().getSignerContext().getOptions();
	// With a null layout nothing is positioned automatically, so every child added here needs its
	// own setBounds call.
	setLayout(null);
	setBackground(Color.white);
	ResourceJar jar = getProcessMgr().getSecPkiClient().getResources();

	// Header
	add(headerImage);
	headerImage.setBounds(0, 55, 500, 11);
	
	headerPanel.setLayout(null);
	add(headerPanel);
	
	Color bgColor = options.getDialogBackgroundColor();

	// The header graphic is added only if the resource jar has bytes for it; otherwise the strip
	// shows just the background colour.
	if(null != jar.getEntryBytes("gfx/dialogheader.gif")) {
		ImageLabel iconLabel = new ImageLabel();
		iconLabel.setIconResolver(jar);
		iconLabel.setNormalIconPath("gfx/dialogheader.gif");
		iconLabel.setBounds(0, 0, 514, 29);
		headerPanel.add(iconLabel);
		}
	headerPanel.setBackground(bgColor);
	headerPanel.setBounds(0, 0, 514, 29);

	// Lower bar
	accentPanel.setLayout(null);

	Color dlgLineColor = options.getDialogLineColor();
	int dlgLineAlign = options.getDialogLineAlign();
	accentPanel.setBackground(dlgLineColor);
	// The line's height comes from the options as an offset, so an align value of 3 puts the
	// 2-pixel line at y=425.
	accentPanel.setBounds(0, 422 + dlgLineAlign, 514, 2);
	add(accentPanel);
	
	// Corner decorations
	add(cornerTopImage);
	cornerTopImage.setBounds(500, 29, 14, 12);
	add(cornerBottomImage);
	cornerBottomImage.setBounds(500, 448, 14, 12);
	cornerTopImage.setIconResolver(jar);
	cornerTopImage.setNormalIconPath("gfx/ecke_blau_oben.gif");
	cornerBottomImage.setIconResolver(jar);
	cornerBottomImage.setNormalIconPath("gfx/ecke_blau_unten.gif");
	
	// Title image, replaced by setHeaderTitle():
	headerImage.setIconResolver(jar);
	// Placeholder until setHeaderTitle supplies the real title image.
	headerImage.setNormalIconPath("gfx/h_0_blank.gif");

	// Navigation
	nextButton.setBounds(428, 396, 71, 16);
	// nextButton spans x 428 to 499, the right edge of the content area, and backButton sits at
	// the left edge on the same row.
	backButton.setBounds(0, 396, 71, 16);
	}

@Override
public void setHeaderTitle(String path) {
	// onOpen resets this label to the blank image, so a title set before onOpen runs is
	// overwritten.
	headerImage.setNormalIconPath(path);
	}

public ImageLabel getHeaderIcon() {
	return headerImage;
	}

/** Fills the panel with the current card's data each time it is shown.
 */
@Override
public void onShow() {
	// The inherited onShow is not called; showing a page only triggers a resize.
	onResize();
	}
	
public void setNavigationEnabled(boolean flag) {
	// Only the next button is affected; the back button keeps its state.
	nextButton.enable(flag);
	}

public void setWorkflowActive(boolean flag) {
	// If there is no owner, no listener is registered and active is forced to false, so onClose
	// will not try to deregister.
	AbstractProcessManager pm = (AbstractProcessManager)getProcessMgr().getOwner();
	if(null == pm) {
		Logger.logInfo("WorkflowMgr not initialized!");
		this.active = false;
		return;
		}
	// The flag is stored only after registration changes, keeping active in step with whether this
	// panel is currently a listener.
	if(flag) pm.addListener(this); else pm.removeListener(this);
	this.active = flag;
	}
	
@Override
public void onClose() {
	// Deregisters only when setWorkflowActive(true) succeeded earlier, so pages that never
	// registered skip the owner lookup.
	if(active) {
		AbstractProcessManager pm = (AbstractProcessManager)getProcessMgr().getOwner();
		pm.removeListener(this);
		}
	}

/** Does nothing by default.
 */
public void reset() {
	}

/* --- Replacement of the CardEventListener: --- */

/** Only a stub.
 */
@Override
public void onSignUnitChanged(SignUnit card1, 
							  AbstractCard card2,
							  SignerStatusCallback callback) {
	}

/** Only a stub.
 */
@Override
public void smartCardRemoved() {
	}

@Override
public void showMessage(String msg) {
	// The repaint makes the new text appear without waiting for another layout pass.
	messageLabel.setText(msg);
	messageLabel.repaint();
	}

/* --- Shortcuts for localization: --- */

protected static String localize(int key) {
	// Subclasses call these static shortcuts with numeric message keys instead of calling
	// CertificateMessages directly.
	return CertificateMessages.getMessage(key);
	}
protected static String localizeWith(int id, String arg1) {
	return CertificateMessages.formatMessage(id, arg1);
	}
protected static String localizeWithArgs(int id, String[] args) {
	return CertificateMessages.formatMessage(id, args);
	}
}
