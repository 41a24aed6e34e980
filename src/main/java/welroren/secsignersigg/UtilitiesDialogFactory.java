/*
 * Builds the utility dialogs. Each factory method creates its panel, sets this factory as the
 * process manager, and calls onOpen. It then sets the header image, "SelectUtilites" as the select
 * target, and the next action.
 */
package welroren.secsignersigg;

public class UtilitiesDialogFactory
extends DialogFactoryBase {
	
	@Override
	public SecDialogPanel createSelectUtilitiesDialog(String id) {
		UtilityMenuPanel qp = new UtilityMenuPanel();
		// setProcessMgr must come before onOpen, because onOpen reaches the component factory
		// through the process manager.
		qp.setProcessMgr(this);
		qp.onOpen();
		return qp;
	}
	
	@Override
	public SecDialogPanel createUtilitiesDialog(String id) {
		CertificateMenuPanel qs = new CertificateMenuPanel();
		qs.setProcessMgr(this);
		qs.onOpen();
		getSignerContext().getHandler().setLabelText(qs.getHeaderIcon(),
				"gfx/h_11_utility-funktionen.gif",
				lookupMessage(92000011), 500);
		qs.setSecSelect("SelectUtilites");
		qs.setMessage((String)null);
		qs.setNextAction("ManageCard");
		return qs;
	}
	
	@Override
	public SecDialogPanel createCertViewerDialog(String id) {
		CertificateFilePanel cfp = new CertificateFilePanel();
		cfp.setProcessMgr(this);
		cfp.onOpen();
		getSignerContext().getHandler().setLabelText(cfp.getHeaderIcon(),
				"gfx/h_12_zertifikat_detailansicht.gif",
				lookupMessage(92001105), 500);
		cfp.setSecSelect("SelectUtilites");
		cfp.setMessage((String)null);
		cfp.setNextAction("Utilities");
		cfp.setIndex(1);
		return cfp;
	}
	
}
