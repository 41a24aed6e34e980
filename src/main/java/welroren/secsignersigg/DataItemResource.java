/*
 * REST resource for data items that allows GET, POST and DELETE. With path defaults in use, GET
 * returns one item by its path id and DELETE removes each listed id. Without them, GET lists items
 * and POST creates one from request parameters; the other combinations raise a
 * wrong-parameter-count error. Every operation first checks its own permission name and fails with
 * status 403 otherwise. The stored result is later rendered as HTML, either through a details
 * template or as a tree list view.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.DataItem;
import welroren.workflow.bo.DataItemAccess;

//The resource representing a list of data items.
public class DataItemResource extends AbstractResourceMapper {

    @Override
    protected void doGet(RequestContext requestContext, Connection connection) throws SQLException, SecSignerException, SecResultException {
        if (isUsingRestDefaults()) {
            result = getDataItemDetails(getPathId(0), requestContext, connection);
        } else {
            result = listDataItems(requestContext, connection);
        }
    }

    @Override
    protected void doPost(RequestContext requestContext, Connection connection) throws SQLException, SecSignerException, SecResultException {
        if (isUsingRestDefaults()) {
            throw wrongParameterCount();
        } else {
            result = toMap(createDataItem(requestContext, connection));
        }
    }

    @Override
    protected void doDelete(RequestContext requestContext, Connection connection) throws SQLException, SecSignerException, SecResultException {
        if (isUsingRestDefaults()) {
            // Ids come from the first path segment. For ids 3 and 5, item 3 is deleted first and
            // each call repeats the permission check; an exception stops the loop, so later ids
            // stay untouched. A null array deletes nothing.
            final Long[] dataItemIds = getPathParamLongs(0);
            if (dataItemIds != null) {
                for (final Long dataItemId : dataItemIds) {
                    deleteDataItem(dataItemId, requestContext, connection);
                }
            }
        } else {
            throw wrongParameterCount();
        }
    }

    //	Returns the list of data items.
    protected Map<String, Object> listDataItems(RequestContext ctx, Connection conn) throws SQLException, SecSignerException, SecResultException {
        if (!permissionChecker.hasPermission(
                "welroren.secsignid.rest.v1.DataItem.getDataItemList",
                ctx, conn)) {
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get list of data items.", 403);
        }
        // The list honours the optional usergroup parameter through the shared builder.
        return buildDataItemMap(ctx, conn);
    }

    //	Returns the details of a single data item.
    private final Map<String, Object> getDataItemDetails(Long dataItemId, RequestContext ctx, Connection conn) throws SQLException, SecSignerException, SecResultException {
        if (!permissionChecker.hasPermission(
                "welroren.secsignid.rest.v1.DataItem.getDataItemDetails",
                ctx, conn)) {
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get " + "details of a data item.", 403);
        }

        final DataItemService service = new DataItemService(ctx, getIdentityProvider());
        // The item is converted with plain toMap, so it lacks the dotname entry that list entries
        // get.
        final DataItem dataItem = service.getById(dataItemId, conn);
        return toMap(dataItem);
    }

//	Deletes a data item together with its access entries, unless it has children.
    private final void deleteDataItem(Long dataItemId, RequestContext ctx, Connection conn) throws SecResultException, SecSignerException, SQLException {
        if (!this.permissionChecker.hasPermission(
                "welroren.secsignid.rest.v1.DataItem.deleteDataItem",
                ctx, conn)) {
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to delete data item.", 403);
        }

        final UserGroupDataItemAccessService accessService = new UserGroupDataItemAccessService(ctx, getIdentityProvider());
        final DataItemService dataItemService = new DataItemService(ctx, getIdentityProvider());

        try {
            final DataItem filter = new DataItem();
            filter.setParentId(dataItemId);
            // Children are counted with a filter object whose only set field is parentId =
            // dataItemId. Any count above zero refuses the deletion before anything is removed.
            final long childrenCount = dataItemService.countBo(filter, conn);

            if (childrenCount > 0) {
                throw new SecResultException("Cannot delete data item because it has " + childrenCount + " children data items.");
            }

            final DataItemAccess dataItemAccess = new DataItemAccess();
            dataItemAccess.setDataItemId(dataItemId);
            // Access entries matching this item id are removed before the item itself is deleted.
            accessService.deleteByBo(dataItemAccess, conn);

            final DataItem dataItem = new DataItem();
            dataItem.setId(dataItemId);
            dataItemService.delete(dataItem, conn);
        } catch (BoException ex) {
            Logger.logException(ex);
            throw new SecResultException("Data item cannot be deleted: " + ex.getMessage(), 500, ex);
        }
    }

    // create and return the new data item from the parameters
    // dataitem, description and parentid
    private final DataItem createDataItem(RequestContext ctx, Connection conn) throws SQLException, SecSignerException, SecResultException {
        if (!this.permissionChecker.hasPermission(
                "welroren.secsignid.rest.v1.DataItem.createDataItem",
                ctx, conn)) {
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to create data item.", 403);
        }
        final String dataItemName = getFirstParamValue("dataitem");
        // Without a description the name is used untrimmed, while the stored name is trimmed
        // below.
        String dataItemDescription = getFirstParamValue("description");

        if (dataItemDescription == null) {
            dataItemDescription = dataItemName;
        }

        final String parentId = getFirstParamValue("parentid");
        Long parentIdLong = null;
        if (parentId != null) {
            // Long.valueOf throws NumberFormatException for a non-numeric parentid; omitting the
            // parameter leaves the parent null.
            parentIdLong = Long.valueOf(parentId);
        }
        final DataItemService dataItemService = new DataItemService(ctx, getIdentityProvider());

        Long newDataItemId;

        try {
            newDataItemId = dataItemService.createDataItem(dataItemName.trim(), dataItemDescription, parentIdLong, getSessionOrgId(), conn);
        } catch (BoException e) {
            throw internalError("Cannot create dataitem '" + dataItemName + "'", e);
        }
        // The new item is read back by the id the service returned, so the response shows what was
        // stored.
        final DataItem dataItem = dataItemService.getById(newDataItemId, conn);
        return dataItem;
    }

    @Override
    protected Set<Integer> allowedMethods() {
        // Matches the three handlers implemented above.
        return methodsGetPostDelete;
    }

    //	returns HTML-rendering
    //	of the data item or of the data item list.
    @Override
    public StringBuilder createHtml() {

        // This branch must match doGet: with path defaults, result holds one item's map; otherwise
        // it holds the id-keyed list.
        if (isUsingRestDefaults()) {
            final StringBuilder page = getPatternText("pattern/pattern_dataitem_details.html");
            final Map<String, String> replaceMap = toReplaceValues(result);

            // Result values are escaped as they replace their keys in the template.
            StringUtil.replaceKeysEscaped(page, replaceMap);
            return page;
        }
        return PatternHtmlBuilder.renderTreeListView(this, result, null, "dataitem", true, false);
    }
}
