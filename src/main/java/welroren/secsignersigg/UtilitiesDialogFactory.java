package welroren.secsignersigg;

public class UtilitiesDialogFactory
extends DialogFactoryBase {
	
	@Override
	public SecDialogPanel createSelectUtilitiesDialog(String id) {
		UtilityMenuPanel qp = new UtilityMenuPanel();
		qp.attach(this);
		// attach must come before init, because init reaches the screen through v().
		qp.init();
		return qp;
	}
	
	@Override
	public SecDialogPanel createUtilitiesDialog(String id) {
		CertificateMenuPanel qs = new CertificateMenuPanel();
		qs.attach(this);
		qs.init();
		ap().t().addComponent(qs.getPanel(),
				"gfx/h_11_utility-funktionen.gif",
				lookupMessage(92000011), 500);
		// Both dialogs go back to "SelectUtilites"; the ID keeps that spelling and must match the
		// case label in DialogFactoryBase.
		qs.setSecSelect("SelectUtilites");
		qs.setMessage((String)null);
		qs.setNextDialog("ManageCard");
		return qs;
	}
	
	@Override
	public SecDialogPanel createCertViewerDialog(String id) {
		CertificateFilePanel cfp = new CertificateFilePanel();
		cfp.attach(this);
		cfp.init();
		ap().t().addComponent(cfp.getPanel(),
				"gfx/h_12_zertifikat_detailansicht.gif",
				lookupMessage(92001105), 500);
		cfp.setSecSelect("SelectUtilites");
		cfp.setMessage((String)null);
		cfp.setNextDialog("Utilities");
		// Index 1 matches the utility menu entry registered with a(1, ...).
		cfp.setIndex(1);
		return cfp;
	}
	
}
