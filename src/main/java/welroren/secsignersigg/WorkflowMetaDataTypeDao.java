package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflMetaDataType;
import welroren.workflow.bo.WorkflPfMetaData;

/**
 * DAO for workflow metadata types; every lookup here is scoped by org ID, so a type of one org is
 * never returned for another.
 */
public class WorkflowMetaDataTypeDao extends BaseDao<WflMetaDataType> {

    /**
     * Builds an unsaved type for the given org: inactive, string-typed, index 0, not required
     * anywhere and not free-form, starting now. Rejects a null or empty name and a null org ID.
     */
    public static WflMetaDataType createDefault(String newTypeName, Long orgId) throws SecSignerException {
        if (StringUtil.isNullOrEmpty(newTypeName)) {
            throw new SecSignerException("Cannot create a default metadata type object. Shortname is null or empty.");
        }
        if (orgId == null) {
            throw new SecSignerException("Cannot create a default metadata type object. OrgId is null.");
        }
        WflMetaDataType newEntry = new WflMetaDataType();
        newEntry.setOrgId(orgId);
        newEntry.setShortName(newTypeName);
        newEntry.setStartDate(new Date()); //now
        newEntry.setMetaDataTypeIndex(0);
        newEntry.setDataTypeId(DataTypeBl.STRING_TYPE);
        newEntry.setActive(false);
        newEntry.setIsRequired(false);
        newEntry.setIsRequiredInAPI(false);
        newEntry.setIsFreeForm(false);
        return newEntry;
    }

    /**
     * Returns the business object fields plus a "datatype" display name. If the name lookup fails,
     * the error is only logged and the map is returned without that key.
     */
    public static Map<String, Object> toDisplayMap(WflMetaDataType metaDataType) {
        Map<String, Object> map = getBoAsMap(metaDataType);
        //add display fields
        try {
            String datatypeName = DataTypeBl.getDataTypeName(metaDataType.getDataTypeId());
            map.put("datatype", datatypeName);
        } catch (SecSignerException e) {
            Logger.logException(e);
        }
        return map;
    }

    public WorkflowMetaDataTypeDao(RequestContext requestContext, DaoConfig session) {
        super(requestContext, session);
    }

    @Override
    protected WflMetaDataType createBo() {
        return new WflMetaDataType();
    }

    @NotNull
    public List<WflMetaDataType> findByOrgId(Long orgId, Connection connection) throws SQLException {
        Objects.requireNonNull(orgId, "Cannot get list of metadata types. OrgId is null.");
        WflMetaDataType metadatatypePattern = new WflMetaDataType();
        metadatatypePattern.setOrgId(orgId);
        return findByExample(metadatatypePattern, connection);
    }

    /**
     * Finds the active metadata types that are found at the given location.
     *
     * @param location   descriptive name of the location of these metadata types
     * @param orgId      the organization ID
     * @param connection open SQL connection
     * @return the active metadata types found for this location and organization
     * @throws SQLException         if a database error occurs
     * @throws SecSignerException   if the location ID lookup for the given location name fails
     */
    public List<WflMetaDataType> findByLocation(String location, Long orgId, Connection connection) throws SQLException, SecSignerException {
        Objects.requireNonNull(orgId, "Cannot get list of metadata types for location. OrgId is null.");
        Objects.requireNonNull(location, "Cannot get list of metadata types for location. Location name is null.");
        // The location name is resolved to an ID first; the types are then matched on that ID as
        // their workflow context.
        Long locationId = InputLocationService.getLocationId(location);
        Objects.requireNonNull(locationId, "Cannot get list of metadata types for location. Found location ID is null.");
        WflMetaDataType metadatatypePattern = new WflMetaDataType();
        metadatatypePattern.setOrgId(orgId);
        metadatatypePattern.setActive(true);
        metadatatypePattern.setWorkflowContextId(locationId);
        return findByExample(metadatatypePattern, connection);
    }

    /**
     * Finds workflow metadata type for the given workflow metadata type ID and orgId.
     *
     * @param id            the workflow metadata type ID
     * @param orgId         the organization ID
     * @param connection    open SQL connection
     * @return the found workflow metadata type, or null if none exists
     * @throws SecSignerException   if the found metadata type belongs to a different org
     * @throws SQLException         if a database error occurs
     */
    public WflMetaDataType findByIdForOrg(Long id, Long orgId, Connection connection) throws SQLException, SecSignerException {
        Objects.requireNonNull(id, "Cannot get of metadata type for ID. ID is null.");
        // A type that exists under another org is an error, not a null result, so callers can tell
        // "missing" from "foreign". A null orgId matches only a type whose org is also null.
        WflMetaDataType metaDataType = getById(id, connection);
        if (metaDataType != null && !SoapUtils.equalsNullSafe(metaDataType.getOrgId(), orgId)) {
            throw new SecSignerException("The workflow metadata type with ID '" + id + "' belongs to a different org.");
        }
        return metaDataType;
    }

    public WflMetaDataType findByName(String name, Long orgId, Connection connection) throws SQLException {
        // The null message speaks of an ID, but the check is on the name.
        Objects.requireNonNull(name, "Cannot get of metadata type for ID. ID is null.");
        WflMetaDataType metaDataType = new WflMetaDataType();
        metaDataType.setOrgId(orgId);
        metaDataType.setShortName(name);
        // If several types of the org share this short name, only the first one returned is used.
        List<WflMetaDataType> mtList = findByExample(metaDataType, connection);
        if (mtList.isEmpty()) {
            return null;
        }
        return mtList.get(0);
    }

    /**
     * Deletes the metadata type for the given ID and given org.
     * First checks if the metadata type belongs to this org.
     * Then sets all references to this type to NULL.
     * Then deletes the metadata type.
     *
     * @param metaDataTypeId    the workflow metadata type ID
     * @param orgId             the organization ID
     * @param connection        open SQL connection
     * @throws SecSignerException if the metadata type belongs to a different org or the deletion fails
     * @throws SQLException       if a database error occurs
     */

    public void deleteForOrg(Long metaDataTypeId, Long orgId, Connection connection) throws SQLException, SecSignerException {
        // Ownership is checked before any change. A missing type is a silent no-op, while a type
        // of another org throws.
        WflMetaDataType foundMetaDataType = findByIdForOrg(metaDataTypeId, orgId, connection);
        if (foundMetaDataType == null) {
            return;
        }
        //update references
        WorkflPfMetaData wflPfMetaDataUpdate = new WorkflPfMetaData();
        // Only this one column is written, so matching rows keep their other values and the
        // reference becomes null.
        wflPfMetaDataUpdate.setSelectedAttributes(new String[]{"wflMetaDataTypeId"});

        WorkflPfMetaData wflPfMetaDataPattern = new WorkflPfMetaData();
        wflPfMetaDataPattern.setWflMetaDataTypeId(foundMetaDataType.getId());

        WorkflPfMetaDataDao workflPfMetaDataDao = new WorkflPfMetaDataDao(context, session);
        try {
            // References are cleared before the delete; with the order reversed, rows in
            // WorkflPfMetaData would still point at a deleted type.
            workflPfMetaDataDao.updateBo(wflPfMetaDataUpdate, wflPfMetaDataPattern, connection);
        } catch (DatabaseException e) {
            throw new SecSignerException("Cannot update and set references to null in WorkflPfMetaData in order to delete the workfloe metadata type with ID '" + metaDataTypeId + ".");
        }

        //delete the metadata type
        WflMetaDataType metaDataTypePattern = new WflMetaDataType();
        metaDataTypePattern.setId(metaDataTypeId);
        // The org ID is matched again in the delete pattern, so the row is deleted only if it
        // still belongs to this org.
        metaDataTypePattern.setOrgId(orgId);
        long deleted = delete(metaDataTypePattern, connection);
        // Exactly one row must go. Zero means the row vanished after the lookup, more than one
        // means the ID was not unique; either way the caller gets an exception.
        if (deleted == 0) {
            throw new SecSignerException("Deleted no entry in WorkflPfMetaData but the entry exists.");
        }
        if (deleted > 1) {
            throw new SecSignerException("Deleted " + deleted + " number of entries in WorkflPfMetaData with ID '" + metaDataTypeId + "'. Must be exactly 1!");
        }
    }

    /**
     * Returns types of the org keyed by ID. A null or empty list gives an empty map.
     */
    public Map<Long, WflMetaDataType> findMapByIds(List<Long> ids, Long orgId, Connection connection) throws SQLException, SecSignerException {
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyMap();
        }
        // A single ID goes through findByIdForOrg, so a type of another org throws here. With
        // several IDs, such types are just left out by the org filter.
        if (ids.size() == 1) {
            Long id = ids.get(0);
            WflMetaDataType wflMetaDataType = findByIdForOrg(id, orgId, connection);
            if (wflMetaDataType == null) {
                return Collections.emptyMap();
            }
            return Collections.singletonMap(wflMetaDataType.getId(), wflMetaDataType);
        }

        WflMetaDataType metaDataTypePattern = new WflMetaDataType();
        metaDataTypePattern.setOrgId(orgId);
        try {
            metaDataTypePattern.addCondition("WflMetaDataTypeId", 12, ids);
        } catch (DatabaseException e) {
            throw new SecSignerException("Cannot set QBEPattern IN for WflMetaDataType: " + e.getMessage(), e);
        }

        List<WflMetaDataType> metaDataTypes = findByExample(metaDataTypePattern, connection);
        if (metaDataTypes.isEmpty()) {
            return Collections.emptyMap();
        }
        // Collectors.toMap throws on duplicate keys; IDs are expected to be unique in the result.
        return metaDataTypes.stream().collect(Collectors.toMap(m -> m.getId(), Function.identity()));
    }
}
