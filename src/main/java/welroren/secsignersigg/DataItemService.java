/*
 * Service over data items, built on the generic BaseDao. It reads items by id or through the
 * DATAITEMACCESS link of a user group, creates items through saveDataItem, decides whether a user
 * may use an item, and builds the item tree. createDataItem fills a DataItem and hands it to
 * saveDataItem, which reports problems as status codes; createDataItem turns any non-zero status
 * into an exception. checkAccess reduces the user's state to one of four numeric results, writes a
 * trace line and an audit event, and returns both the code and its text.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import welroren.user.bo.UserId;
import welroren.workflow.bo.DataItem;
import welroren.workflow.bo.DataItemAccess;

/**
 * BaseDao supplies getById, save, readAllBos and the cache used by getRootDataItem; createBo gives
 * it the concrete entity type.
 */
public class DataItemService extends BaseDao<DataItem>
{

	public DataItemService(RequestContext context, DaoConfig session)
	{
		super(context, session);
	}

	protected DataItem createBo()
	{
		return new DataItem();
	}

	public Map<DataItem, DataItemAccess> getUserGroupDataItems(Long userGroupId, Connection conn) throws SQLException, SecSignerException{
		
		// A null group id is rejected before any query is built.
		if (null == userGroupId)
		{
			throw new SecSignerException("userGroupId 'null' not allowed in getUserGroupDataItem.");
		}

		DataItem sample = new DataItem();
		DataItemAccess join = new DataItemAccess();
		
		// Each data item found maps to its DATAITEMACCESS row whose USERGROUPID equals the given
		// id; the empty sample and join objects give mapAssociatedNames the key and value types.
		Map<DataItem, DataItemAccess> dataItems = mapAssociatedNames(sample, userGroupId, null, null, "DATAITEMACCESS", "USERGROUPID", join, true, conn);
		return dataItems;
	}

	public DataItem getDataItem(Long dataItemId, Connection conn) throws SQLException, SecSignerException
	{
		return getById(dataItemId, conn);			
	}

	/**
	 * Builds a new item at revision 0 and stores it through saveDataItem, so the same validation
	 * applies. For example, a null description makes saveDataItem return 105 "missing Description
	 * in request", which is thrown here as a SecSignerException with code 105.
	 */
	public Long createDataItem(String shortName, String description, Long parentId, Long dataItemId, Connection conn) throws SQLException, SecSignerException, BoException
	{
		if (shortName == null)
		{
            throw new SecSignerException("Cannot create a new dataitem. Short name is null.");
		}

		DataItem dataItem = new DataItem();

        dataItem.setShortName(shortName);
        dataItem.setDescription(description);
        dataItem.setDataItemId(dataItemId);
        dataItem.setRevision(Long.valueOf(0L));

        if (parentId != null)
        {
        	dataItem.setParentId(parentId);
        }
        else
        {
        	// Without a parent, the item is placed under parent id 1.
        	dataItem.setParentId(1L);
        }

        DataItemRequest request = new DataItemRequest();
        request.setDataItem(dataItem);
        RevisionResponse response = saveDataItem(request, conn);

        if(response.getStatusCode() != 0) 
        {
        	throw new SecSignerException(response.getStatusCode(), response.getStatusMsg());
        }

        // On success the revision holds the item's id as read after save.
        return response.getRevision();
	}

	public TextResponse checkAccess(Connection conn, CheckDataItemAccessRequest checkDataItemAccessRequest) throws SQLException, SecSignerException
	{
        TextResponse textResponse = new TextResponse();

        String dataItem = checkDataItemAccessRequest.getDataItemId();
        Logger.logTrace("Checking access to DataItem " + dataItem);

        if(dataItem == null) 
        {
            throw new SecSignerException("missing dataItem name");
        }

        Integer userIdInt = checkDataItemAccessRequest.getUserId();

        if(userIdInt == null)
        {
            throw new SecSignerException("missing UserIdId of requestor");
        }

        // The request carries the user id as an Integer; it is widened to the Long the user
        // service expects.
        Long userId = Long.valueOf(userIdInt.longValue());
        
        UserIdService userIdService = new UserIdService(context, session);

        // 2001 is the default result and stays in place when loadUserIdWithGroups returns null, so
        // an unknown user needs no branch of its own.
        int result = 2001;

		// Any non-null answer from checkLoginAllowed counts as locked (1014), and the groups are
		// then not loaded.
		if (null != userIdService.checkLoginAllowed(conn, userId, false))
		{
			result = 1014;
		}
		else
		{
	        UserId userIdObject = userIdService.loadUserIdWithGroups(conn, userId, true);

	        if(userIdObject != null)
	        {
	            // A non-null answer from allowDataItem grants access and becomes the response
	            // text; null leads to 2000.
	            String granted = userIdObject.allowDataItem(dataItem);
	            if(granted != null) {
	                textResponse.setText(granted);
	                result = 0;
	            }
	            else
	            {
	                result = 2000;
	            }
	        }
		}

        String decision = null;

        switch(result)
        {
          case 0: // AccessOK
            decision = "access granted";
            break;

          case 2000: // AccessRefused
            decision = "access denied";
            break;

          case 2001: // UserIdDoesNotExists
            decision = "userIdId unknown";
            break;

          case 1014: // UserIdId_Locked
        	decision = "account locked";
        	break;

        default:
              break;
        }

        Logger.logTrace("Access to " + dataItem + " for UserIdId " + userId + " decision = " + decision);

        // The audit event (subtype 2302) is written for every outcome, with the user id as its
        // reference.
        getSettings().logEvent(conn, 
            		2302, // subtype
            		"Access to " + dataItem + " for UserIdId " + userId + " decision = " + decision,
                            userId, "userid", // idref
                            session.getSessionOrgId());
        
        textResponse.setStatusMsg(decision);
        textResponse.setStatusCode(result);
        return textResponse;
	}

    public RevisionResponse saveDataItem(DataItemRequest insertDataItemRequest, Connection conn) throws SQLException, SecSignerException, BoException
    {
        RevisionResponse response = new RevisionResponse();

        DataItem dataItem = insertDataItemRequest.getDataItem();

        // Checks run in order (item, short name, description) and return at the first gap with
        // status 105, so only one missing field is reported per call.
        if (null == dataItem)
        {
            response.setStatusCode(105);
            response.setStatusMsg("missing dataItem in request");
            Logger.logInfo("missing dataItem in request");
            return response;
        }

        // The item id is replaced by the session's org id before any field check, so a value set
        // by the caller never reaches save.
        dataItem.setDataItemId(session.getSessionOrgId());

        if (null == dataItem.getShortName())
        {
            response.setStatusCode(105);
            response.setStatusMsg("missing ShortName in request");
            Logger.logInfo("missing ShortName in request");
            return response;
        }

        if (null == dataItem.getDescription())
        {
            response.setStatusCode(105);
            response.setStatusMsg("missing Description in request");
            Logger.logInfo("missing Description in request");
            return response;
        }

        save(dataItem, conn);

        response.setStatusCode(0);
        response.setStatusMsg("OK");
        response.setRevision(dataItem.getId());
        return  response;
    }

    /**
     * Reads all data items and links each to its parent, the roots to an empty data item that is
     * returned.
     */
    public DataItem getRootDataItem(Connection conn) throws SQLException
    {
        DataItem dataItem = new DataItem();
        List<DataItem> dataItems = readAllBos(conn);
        if (!dataItems.isEmpty())
        {
            // The cache is cleared and reloaded only when rows exist; with an empty table the
            // cache is left as it was.
            clearCache();
            loadCache(dataItems);
            attachAll(dataItem);
        }
        return dataItem;
    }
}
