/*
 * Maps a dialog ID to a newly built panel. Three IDs go to the abstract factory methods that
 * subclasses implement. "ManageCard" is handed to the "searchcard" screen. Null or any other ID
 * logs a message and returns null.
 */
package welroren.secsignersigg;

public abstract class DialogFactoryBase
extends AbstractScreen {
	
	@Override
	public SecDialogPanel createView(String id) {
		if (null == id) return null;

		switch (id) {
		case "SelectUtilites": return createSelectUtilitiesDialog(id);
		case "Utilities": return createUtilitiesDialog(id);
		case "CertViewer": return createCertViewerDialog(id);
			
		case "ManageCard":
		    return getOwner().findScreen("searchcard").createView(id);
		}
		Logger.logInfo("Dialog-ID '" + id + "' not defined in " + this);
		return null;
	}
	
	public abstract SecDialogPanel createSelectUtilitiesDialog(String id);
	public abstract SecDialogPanel createUtilitiesDialog(String id);
	public abstract SecDialogPanel createCertViewerDialog(String id);
	
}
