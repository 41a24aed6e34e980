/*
 * Drives the rights wizard. createView turns a target name into a page, each page is built with
 * this controller as its process manager, and the pages share state through it. The controller
 * keeps the user group chosen on the selection page, plus current and removed lists of process and
 * data item accesses, which the save methods send to the server. The load methods each build a
 * request, send it through the client and return the items, or return null after logging any
 * exception. AdminMainMenu is delegated to the owning AppController.
 */
package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.List;

import welroren.secpki.api.SecPKIApiIntern;
import welroren.user.bo.UserGroup;
import welroren.workflow.bo.DataItemAccess;
import welroren.workflow.bo.ProcessAccess;

/**
 * Implementation of the rights wizard.
 */
public class RightsController extends AbstractScreen {

	private UserGroup userGroup;
	/**
	 * The lists start empty, so a save before any setter call sends empty lists. The setters
	 * replace the stored list objects.
	 */
	private List<ProcessAccess> processAccesses = new ArrayList<ProcessAccess>();
	private List<ProcessAccess> processAccessUpdates = new ArrayList<ProcessAccess>();
	private List<DataItemAccess> dataItemAccesses = new ArrayList<DataItemAccess>();
	private List<DataItemAccess> dataItemAccessUpdates = new ArrayList<DataItemAccess>();
	
	public UserGroup getUserGroup() {
		return userGroup;
	}
	public void setUserGroup(UserGroup userGroup) {
		this.userGroup = userGroup;
	}	
	
	public void setProcessAccesses(List<ProcessAccess> processAccesses) {
		this.processAccesses = processAccesses;
	}
	public void setProcessAccessUpdates(List<ProcessAccess> processAccessUpdates) {
		this.processAccessUpdates = processAccessUpdates;
	}
	public void setDataItemAccesses(List<DataItemAccess> dataItemAccesses) {
		this.dataItemAccesses = dataItemAccesses;
	}
	public void setDataItemAccessUpdates(List<DataItemAccess> dataItemAccessUpdates) {
		this.dataItemAccessUpdates = dataItemAccessUpdates;
	}

	
	/** * {@inheritDoc} 	 */
	@Override
	public SecDialogPanel createView(String target) {
		SecDialogPanel v = null;

		// A null target, or a target not listed, yields a null view. The three wizard pages all
		// get the title "rechte" and their own target name as message.
		if (null != target) switch (target) {
		case "AdminMainMenu":
				v = ((AppController) getOwner()).showMainMenu(this);
				break;
		case "PKIDataProcess" :
				v = createProcessRightsPage(target);
				v.setTitle("rechte");
				v.setMessage("PKIDataProcess");
				break;
		case "PKIDataItem":
				v = createDataItemRightsPage(target);
				v.setTitle("rechte");
				v.setMessage("PKIDataItem");
				break;
		case "PKIUserGroupSelection":
				v = createUserGroupSelectionPage(target);
				v.setTitle("rechte");
				v.setMessage("PKIUserGroupSelection");
				break;
		}

		return v;
	}
	
	/**
	 * Set process rights
	 *
	 * @param target			the requested view
	 */
	public SecDialogPanel createProcessRightsPage(String target) {
		UserGroupProcessPanel w = new UserGroupProcessPanel();
		// setProcessMgr must come before onOpen, because the pages read the client's resources and
		// options through the process manager while they are built.
		w.setProcessMgr(this);
		w.onOpen();
		w.setHeaderTitle("Processe ändern");
		w.setSecSelect("AdminMainMenu");
		w.setNextAction((String)null);
		// Both rights pages lead back to the group selection page and have no next action; the
		// selection page has neither a back nor a next action.
		w.setBackAction("PKIUserGroupSelection");
		w.setIndex(0);

		return w;
	}

	/**
	 * Set Data Item rights
	 *
	 * @param target			the requested view
	 */
	public SecDialogPanel createDataItemRightsPage(String target) {
		UserGroupDataAccessPage w = new UserGroupDataAccessPage();
		w.setProcessMgr(this);
		w.onOpen();
		w.setHeaderTitle("Dateneinträge ändern");
		w.setSecSelect("AdminMainMenu");
		w.setNextAction((String)null);
		w.setBackAction("PKIUserGroupSelection");
		w.setIndex(0);

		return w;
	}

	/**
	 * Select user group
	 *
	 * @param target			the requested view
	 */
	public SecDialogPanel createUserGroupSelectionPage(String target) {
		UserGroupSelectionPage w = new UserGroupSelectionPage();
		w.setProcessMgr(this);
		w.onOpen();
		w.setHeaderTitle("Benutzergruppe Auswählen");
		w.setSecSelect("AdminMainMenu");
		w.setBackAction((String)null);
		w.setNextAction((String)null);

		return w;
	}

	public List<ProcessAccess> loadProcessAccesses(int grpId) {
		try {
			ProcessAccessListRequest req = new ProcessAccessListRequest();
			req.setProcessId(grpId);

			// The raw reply is converted into a ProcessAccessResponse with getResponseStatic. A
			// failed send, conversion or cast is logged and yields null, so callers must handle
			// null.
			ProcessAccessResponse ulr = (ProcessAccessResponse) SecPKIApiIntern.getResponseStatic(getSecPkiClient().sendRequestToSecPKI(req, true), new ProcessAccessResponse());

			return ulr.getProcessAccesses();
		} catch (Exception e) {
			Logger.logException(e);
			return null;
		}
	}

	public List<DataItemAccess> loadDataItemAccesses(int grpId) {
		try {
			DataItemAccessListRequest req = new DataItemAccessListRequest();
			// The group id travels in the request's limit field.
			req.setLimit(grpId);

			DataItemAccessListResponse ulr = (DataItemAccessListResponse) SecPKIApiIntern.getResponseStatic(getSecPkiClient().sendRequestToSecPKI(req, true), new DataItemAccessListResponse());

			return ulr.getAccesses();
		} catch (Exception e) {
			Logger.logException(e);
			return null;
		}
	}
	
	public void saveDataItemAccesses() {
		try {
			UpdateDataItemAccessRequest req = new UpdateDataItemAccessRequest();
			// Sends both the current list and the update list in one request; errors are logged
			// and shown in an error dialog.
			req.setDataItemAccesses(dataItemAccesses);
			// The update list goes into the removed-accesses slot of the request.
			req.setRemovedDataItemAccesses(dataItemAccessUpdates);
			
			getSecPkiClient().sendRequestToSecPKI(req, true);
		} catch (Exception e) {
			Logger.logException(e);
			((AppController) this.getOwner()).showError(-1, e.getMessage(), true);
		}
	}
	
	/**
	 * Follows the same pattern as the data item save: the current list is sent as process accesses
	 * and the update list as removed ones. A failure is logged and reported through showError with
	 * code -1.
	 */
	public void saveProcessAccesses() {
		try {
			UpdateProcessAccessRequest req = new UpdateProcessAccessRequest();
			req.setProcessAccesses(processAccesses);
			req.setRemovedProcessAccesses(processAccessUpdates);
			
			getSecPkiClient().sendRequestToSecPKI(req, true);
		} catch (Exception e) {
			Logger.logException(e);
			((AppController) this.getOwner()).showError(-1, e.getMessage(), true);
		}
	}

	/**
	 * The four list loaders differ only in the request type and in which of offset and limit they
	 * fill. Each casts the reply straight to RawListResponse and returns its raw items, or returns
	 * null after logging a failure.
	 */
	public List loadListByKey(Integer processId) {
		try {
			IntRangeRequest req = new DataProcessSubTreeRequest();
			req.setOffset(processId);

			RawListResponse resp = (RawListResponse) getSecPkiClient().sendRequestToSecPKI(req, true);

			return resp.getItems();
		} catch (Exception e) {
			Logger.logException(e);
			return null;
		}
	}

	public List loadListByKeyPair(int lower, int upper) {
		try {
			// The lower bound goes into offset and the upper into limit. For example,
			// loadListByKeyPair(3, 5) sends offset 3 and limit 5.
			IntRangeRequest req = new DataProcessSubTreeWithMaxDepthLimitRequest();
			req.setOffset(lower);
			req.setLimit(upper);

			RawListResponse resp =  (RawListResponse) getSecPkiClient().sendRequestToSecPKI(req, true);

			return resp.getItems();
		} catch (Exception e) {
			Logger.logException(e);
			return null;
		}
	}

	public List loadListByIndex(int start) {
		try {
			IntRangeRequest req = new DataItemSubTreeRequest();
			req.setOffset(start);

			RawListResponse resp = (RawListResponse) getSecPkiClient().sendRequestToSecPKI(req, true);

			return resp.getItems();
		} catch (Exception e) {
			Logger.logException(e);
			return null;
		}
	}

	public List loadListByIndexPair(int start, int end) {
		try {
			IntRangeRequest req = new DataItemSubTreeWithMaxDepthLimitRequest();
			req.setOffset(start);
			req.setLimit(end);

			RawListResponse resp = (RawListResponse) getSecPkiClient().sendRequestToSecPKI(req, true);

			return resp.getItems();
		} catch (Exception e) {
			Logger.logException(e);
			return null;
		}
	}

}
