/*
 * Shared mapping helpers for the data item and data process resources turn business objects into
 * string-keyed maps for the REST result. The two build methods read the optional usergroup request
 * parameter. They then either resolve that group in the session organisation or load every object,
 * and key each entry by its id as a string, with the object's label added under dotname. Static
 * helpers convert IP ranges and external user groups into maps in the same style.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.mobile.bo.ExtUserGroup;
import welroren.user.bo.UserGroup;
import welroren.workflow.bo.DataItem;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.UserGroupIpRange;

abstract class AbstractResourceMapper extends RestRequest {
    /**
     * With usergroup set, the group's id is looked up by name in the session organisation and the
     * items are the key set of that group's data item map; otherwise all data items are read.
     * Example: items with ids 7 and 12 give the keys "7" and "12".
     */
    protected Map<String, Object> buildDataItemMap(RequestContext context, Connection connection) throws SQLException, SecSignerException {
        Map<String, Object> resultMap = new HashMap<>();
        final String userGroupName = getFirstParamValue("usergroup");

        final DataItemService dataItemService = new DataItemService(context, getIdentityProvider());
        List<DataItem> dataItems;

        if (userGroupName != null) {
            final UserGroupDao userGroupDao = new UserGroupDao(context, getIdentityProvider());
            final Long userGroupId = userGroupDao.findIdByName(userGroupName, getSessionOrgId(), connection);
            final UserGroup existingUserGroup = userGroupDao.findByIdAndOrgWithOptions(userGroupId, getSessionOrgId(), false,
                    true, connection);
            dataItems = new ArrayList<>(existingUserGroup.getDataItems().keySet());
        } else {
            dataItems = dataItemService.readAllBos(connection);
        }

        if (dataItems != null) {
            for (DataItem d : dataItems) {
                resultMap.put(String.valueOf(d.getId()), describeItem(d));
            }
        }

        return resultMap;
    }

    /**
     * Follows the same flow as buildDataItemMap, but in the group case the service is asked for
     * the processes of the group id directly instead of loading the group.
     */
    protected Map<String, Object> buildDataProcessMap(RequestContext context, Connection connection) throws SQLException, SecSignerException {
        Map<String, Object> resultMap = new HashMap<>();
        final String userGroupName = getFirstParamValue("usergroup");
        final DataProcessService dataProcessService = new DataProcessService(context, getIdentityProvider());
        List<DataProcess> dataProcesses;

        if (userGroupName != null) {
            final UserGroupDao userGroupDao = new UserGroupDao(context, getIdentityProvider());
            final Long userGroupId = userGroupDao.findIdByName(userGroupName, getSessionOrgId(), connection);
            dataProcesses = dataProcessService.getDataProcesses(userGroupId, connection);
        } else {
            dataProcesses = dataProcessService.getAllDataProcesses(connection, true);
        }
        for (DataProcess d : dataProcesses) {
            resultMap.put(String.valueOf(d.getId()), describeItem(d));
        }
        return resultMap;
    }

    /**
     * Adds the label under dotname on top of the field map returned by toMap.
     */
    private static Map<String, Object> describeItem(BusinessObject bo) {
        Map<String, Object> itemMap = toMap(bo);
        itemMap.put("dotname", bo.getLabel());
        return itemMap;
    }

    protected static Map<String, Object> ipRangeToMap(UserGroupIpRange ipRange) {
        return toMap(ipRange);
    }

    protected static Map<String, Object> extUserGroupToMap(ExtUserGroup result, ExtUserGroupService extSrv, Connection conn) {
        final Map<String, Object> map = new HashMap<>();
        map.put("id", result.getId());
        map.put("extusergrouptypeid", result.getExtUserGroupTypeId());
        map.put("extusergrouptypename", ExtUserGroupTypeService.typeName(result.getExtUserGroupTypeId().intValue()));
        map.put("name", result.getName());
        // The group name is written under both name and extusergroupname.
        map.put("extusergroupname", result.getName());
        map.put("usergroupids", result.getMemberIds());
        map.put("firstusergroupid", CollectionUtils.first((Collection) result.getMemberIds()));
        ExtUserGroupProvider provider = null;
        // A failing provider lookup is only logged and the map is still returned, with
        // extusergroupprovname null while extusergroupprovid keeps the id stored on the group.
        try {
            provider = extSrv.getGroupProvider(result, conn);
        } catch (Exception ignore) {
            Logger.logException(ignore);
        }
        map.put("extusergroupprovid", result.getExtUserGroupProvId());
        if (provider == null) {
            map.put("extusergroupprovname", null);
        } else {
            map.put("extusergroupprovname", provider.getDisplayName());
        }
        return map;
    }
}
