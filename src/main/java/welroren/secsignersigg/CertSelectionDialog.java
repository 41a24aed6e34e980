/*
 * Fills the inherited sidebar menu with five stacked labels made by the component factory: an
 * overview entry and four certificate entries. Each certificate entry gets off and on images, a
 * localized caption, and a group number from 1 to 4. onOpen finishes by calling onShow so the new
 * menu is drawn at once.
 */
package welroren.secsignersigg;

public class CertSelectionDialog
extends AbstractPanel {

/**
 * These initial labels are replaced in onOpen by the ones the factory returns.
 */
ImageLabel itemOverview = new ImageLabel();
ImageLabel itemSigCert = new ImageLabel();
ImageLabel itemUtilCert = new ImageLabel();
ImageLabel itemDecryptCert = new ImageLabel();
ImageLabel itemAttributeCert = new ImageLabel();

@Override
public void onOpen() {
	super.onOpen();

	setLayout(null);
	setSize(206, 460);

	// + Menu items
	ComponentFactory btnFactory = getProcessMgr().getSignerContext().getHandler();

	// Signature certificate overview:
	itemOverview = btnFactory.createLabel("gfx/n_zertver_0_off.gif", null, null, 0,
		CertificateMessages.getMessage(92000107), 151, 20);
	// The y offsets 0, 20, 40, 70 and 100 stack the entries without gaps: the first two are 20
	// high and the rest 30.
	itemOverview.setBounds(0, 0, 151, 20);
	// The overview entry has no on image and is not added to any group.
	menuPanel.add(itemOverview);

	// Signature certificate:
	itemSigCert = btnFactory.createLabel("gfx/n_zertver_1_off.gif", "gfx/n_zertver_1_on.gif", null, 1,
		CertificateMessages.getMessage(92000306), 151, 20);
	itemSigCert.setBounds(0, 20, 151, 20);
	menuPanel.add(itemSigCert);
	// Each certificate entry gets its own group number, 1 to 4, through the inherited addToGroup.
	addToGroup(1, itemSigCert);

	// Utility certificate:
	itemUtilCert = btnFactory.createLabel("gfx/n_zertver_2_off.gif", "gfx/n_zertver_2_on.gif", null, 1,
		CertificateMessages.getMessage(92000307), 151, 30);
	itemUtilCert.setBounds(0, 40, 151, 30);
	menuPanel.add(itemUtilCert);
	addToGroup(2, itemUtilCert);

	// Decryption certificate:
	itemDecryptCert = btnFactory.createLabel("gfx/n_zertver_3_off.gif", "gfx/n_zertver_3_on.gif", null, 1,
		CertificateMessages.getMessage(92000311), 151, 30);
	itemDecryptCert.setBounds(0, 70, 151, 30);
	menuPanel.add(itemDecryptCert);
	addToGroup(3, itemDecryptCert);

	// Attribute certificate:
	itemAttributeCert = btnFactory.createLabel("gfx/n_zertver_4_off.gif", "gfx/n_zertver_4_on.gif", null, 2,
		CertificateMessages.getMessage(92001102), 151, 30);
	itemAttributeCert.setBounds(0, 100, 151, 30);
	menuPanel.add(itemAttributeCert);
	addToGroup(4, itemAttributeCert);

	// Calling onShow here repaints the menu straight after it is built.
	onShow();
	}

@Override
public void onShow() {
	super.onShow();
	// Requests a repaint within 100 ms, then Toolkit.sync flushes pending drawing so the menu
	// appears without delay.
	repaint(100L);
	getToolkit().sync();
	}
}
