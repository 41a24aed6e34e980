/*
 * Applies a batch of changes to the links between user groups and data items. Removals from the
 * request are processed first, then additions. Each one loads the data item and user group to name
 * them in an audit event.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.user.bo.UserGroup;
import welroren.workflow.bo.DataItem;
import welroren.workflow.bo.DataItemAccess;

public class UserGroupDataItemAccessService  extends AbstractEntityBl<DataItemAccess>
{

	public UserGroupDataItemAccessService(RequestContext context, DaoConfig session)
	{
		super(context, session);
	}

	protected DataItemAccess createBo()
	{
		return new DataItemAccess();
	}

	/**
	 * The response is always status 0 "OK"; any failure leaves as an exception instead, possibly
	 * after some changes have already been applied.
	 */
	public ValidationResponse applyChanges(Connection conn, UpdateDataItemAccessRequest updateDataItemAccessRequest) throws SecSignerException, SQLException, LengthLimitException
	{
		ValidationResponse response = new ValidationResponse();

        UserGroupDataItemAccessService dataItemAccess = new UserGroupDataItemAccessService(context, session);
        UserGroupDao userGroup = new UserGroupDao(context, session);
        DataItemService dataItem = new DataItemService(context, session);

		if (null != updateDataItemAccessRequest.getRemovedDataItemAccesses()) 
		{
			for (DataItemAccess dia : updateDataItemAccessRequest.getRemovedDataItemAccesses())
	        {		
				dataItemAccess.delete(dia, conn);
				// The item and group are read after the link is deleted, only to give their names
				// in the log text.
				DataItem di = dataItem.getDataItem(dia.getDataItemId(), conn);
				UserGroup ug = userGroup.getById(dia.getUserGroupId(), conn);

				String logMsg = "DataItem: '" + di.getShortName() + "' gelöscht aus Benutzergruppe '" + ug.getName() + "'";
	            // Removals are logged with subtype 2301 and additions with 2100, each referencing
	            // both the group id and the data item id.
	            getSettings().logEventFull(
	                    conn,
	                    session.getSessionOrgId(),
	                    2301, // audit subtype: data item removed from user group
	                    logMsg,
	                    dia.getUserGroupId(),
	                    "usergroupid",
	                    dia.getDataItemId(),
	                    "dataitemid"
	                    );
	        }
		}

		if (null != updateDataItemAccessRequest.getDataItemAccesses()) 
		{
			for (DataItemAccess dia : updateDataItemAccessRequest.getDataItemAccesses())
	        {	
				// Added links go through saveBoFlagged with the flag false rather than through
				// save.
				dataItemAccess.saveBoFlagged(dia, conn, false);

				DataItem di = dataItem.getDataItem(dia.getDataItemId(), conn);
				UserGroup ug = userGroup.getById(dia.getUserGroupId(), conn);

				String logMsg = "DataItem: '" + di.getShortName() + "' eingefügt in die Benutzergruppe '" + ug.getName() + "'";
	            getSettings().logEventFull(
	                    conn,
	                    session.getSessionOrgId(),
	                    2100, // audit subtype: data item added to user group
	                    logMsg,
	                    dia.getUserGroupId(),
	                    "usergroupid",
	                    dia.getDataItemId(),
	                    "dataitemid"
	                    );
	        }
		}

		response.setStatusMsg("OK");
		response.setStatusCode(0);
		return response;
	}

}
