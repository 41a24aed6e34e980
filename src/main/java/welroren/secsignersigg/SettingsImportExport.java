/*
 * Exports and imports settings tables as JSON over REST: signature annotations on their own, or
 * six group and workflow-preset tables together. GET builds, for each chosen table, a "db_<table>"
 * map of rows plus a "hmac_<table>" check value, and also stores each table's rows gzipped as an
 * export record. POST with Import checks an uploaded file's db_/hmac_ pairs, stores the accepted
 * tables as a not-yet-imported record and returns its id. POST with Confirm and that id reads the
 * record back and writes each row into its table through reflective setters. Table names, DAO
 * classes and BO classes are tied together by the static name constants and createInstance.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import welroren.bo.CnfgImpExpTables;
import welroren.bo.ConfigImpExport;
import welroren.bo.SigAnnotation;
import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.GenGrpHierarchy;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.UsrGrpExtGrpMap;
import welroren.workflow.bo.WflPresetGrps;
import welroren.workflow.bo.WorkflowPreset;

public class SettingsImportExport extends RestRequest {
    /**
     * Public methods per class name, each map keyed by lowercase method name; created lazily by
     * findSetter and kept for the life of this handler instance.
     */
    private Map<String, Map<String, Method>> methodCache;
    /**
     * Qualified table names, filled once in the static block; they select the table in
     * createInstance, exportTable and the import paths, and form the suffix of the "db_"/"hmac_"
     * keys in the exchanged JSON.
     */
    private static final String sigAnnotationTable;
    private static final String extUserGroupTable;
    private static final String genericUserGroupTable;
    private static final String usrGrpExtGrpMapTable;
    private static final String genGrpHierarchyTable;
    private static final String wflPresetGrpsTable;
    private static final String workflowPresetTable;
    /**
     * Gives null, not an exception, for a table that createInstance does not map.
     */
    private static BusinessObject newBo(String bo) throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        return (BusinessObject) createInstance(bo, false);
    }
    /**
     * Builds the table's DAO or service with the current request context and a null config; null
     * for an unmapped table.
     */
    private static BaseDao<?> newBl(String bl) throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        return (BaseDao<?>) createInstance(bl, true);
    }
    /**
     * Creates the business logic or the business object for the given table.
     * @param bo the table name
     * @param createLogic if a logic object should be created, otherwise the corresponding business object will be created
     * @return the new instance, or null if the table is not supported
     */
    @SuppressWarnings("rawtypes")
    @Deprecated
    private static Object createInstance(String bo, boolean createLogic) throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        Class cls = null;
        
        // Each supported table pairs one DAO/service class with one BO class; a new table needs a
        // branch here, a constant filled in the static block and a branch in exportTable, whose
        // else case rejects unknown names.
        if (sigAnnotationTable.equals(bo)) {
            cls = (createLogic)?(SigAnnotationDao.class):(SigAnnotation.class);
        } else if (extUserGroupTable.equals(bo)) {
            cls = (createLogic)?(ExtUserGroupService.class):(ExtUserGroup.class);
        } else if (genericUserGroupTable.equals(bo)) {
            cls = (createLogic)?(GenericUserGroupRepository.class):(GenericUserGroup.class);
        } else if (usrGrpExtGrpMapTable.equals(bo)) {
            cls = (createLogic)?(UserGroupExtGroupMapDao.class):(UsrGrpExtGrpMap.class);
        } else if (genGrpHierarchyTable.equals(bo)) {
            cls = (createLogic)?(GenGrpHierarchyDao.class):(GenGrpHierarchy.class);
        } else if (wflPresetGrpsTable.equals(bo)) {
            cls = (createLogic)?(WorkflowPresetGroupDao.class):(WflPresetGrps.class);
        } else if (workflowPresetTable.equals(bo)) {
            cls = (createLogic)?(WorkflowPresetService.class):(WorkflowPreset.class);
        }
        
        // if the class is not found, return null
        if (cls != null) {
            if (createLogic) {
                // DAO classes need a public (RequestContext, DaoConfig) constructor and BOs a
                // public no-argument one; otherwise getConstructor throws NoSuchMethodException to
                // the caller.
                return cls.getConstructor(RequestContext.class, DaoConfig.class).newInstance(RequestContext.getInstance(), null);
            } else {
                return cls.getConstructor().newInstance();
            }
        } else {
            // cls == null means bo/bl is not managed/implemented
            return null;
        }
    }
    
    // No table uses a mapping key at the moment
    private static String getMappingKey(String bo) {
        // Both branches return null, so every table gets null and the Confirm import always
        // matches rows by their "id" value.
        if (sigAnnotationTable.equals(bo)) {
            return null;
        } else {
            return null;
        }
    }
    
    private static boolean hasDefAttribute(String attr, BusinessObject bo) {
        // Case-insensitive, null-tolerant match against the BO's declared attribute names; for
        // example the JSON key "orgid" matches a declared "orgId".
        return Arrays.stream(bo.defAttributes()).anyMatch(e -> StringUtil.equalsIgnoreCaseNullSafe(e, attr));
    }
    
    private static String getBase64Fields(String bo) {
        if (sigAnnotationTable.equals(bo)) {
            return "signericonimg,backgroundimg";
        } else {
            return ""; // empty string to be neutral
        }
    }
    
    private static boolean isBase64Field(String bo, String key) {
        // A substring test on the comma-joined list: for the annotation table "backgroundimg"
        // matches, while for other tables the list is empty and no non-empty key matches.
        return getBase64Fields(bo).contains(key);
    }
    
    private static void setBase64Value(String base64Value, String key, String bo, BusinessObject boObj) throws SecResultException {
        byte[] value = Base64Codec.decode(base64Value);
        // The decoded bytes go through the annotation's image setters; any other key or table
        // raises an internal error, which ends the Confirm import.
        if (sigAnnotationTable.equals(bo)) {
            SigAnnotation sigAnnot = (SigAnnotation) boObj;
            if (key.equals("signericonimg")) {
                sigAnnot.setSignerIconImg(value);
            } else if (key.equals("backgroundimg")) {
                sigAnnot.setBackgroundImg(value);
            } else {
                throw internalError("Failed to decode base64 encoded value. No such base64 encoded value name('" + key + "') for the table('" + bo + "')");
            }
        } else {
            throw internalError("Failed to decode base64 encoded value. The table('" + bo + "') is not supported");
        }
    }

    @Override
    protected Set<Integer> allowedMethods() {
        // Only GET for export and POST for import and confirm are accepted; doDelete throws in any
        // case.
        return methodsGetPost;
    }

    @Override
    protected void doGet(RequestContext ctxt, Connection conn) throws SQLException, SecSignerException, SecResultException {
        if (isUsingRestDefaults()) {
            // "SigAnnotation" exports the annotation table alone and "UserGroup" the six group and
            // workflow-preset tables; any other value, or none, raises unknownParameter.
            String requestedSettings = getFirstParamValue("Configuration");
            if ("SigAnnotation".equals(requestedSettings)) {
                // The whole map, with its "db_<table>" and "hmac_<table>" keys, becomes the
                // response result.
                result = exportTable(sigAnnotationTable, ctxt, conn);
                // Only the rows map, without the check value, is serialised and stored as a record
                // flagged as imported and tagged with the annotation table.
                String sigAnnotationsAsJson = Json.toJson((Map<String, Object>)result.get("db_" + sigAnnotationTable), true, true);
                try {
                    saveExportDiscardId(sigAnnotationsAsJson.getBytes(StandardCharsets.UTF_8), ctxt, conn, sigAnnotationTable);
                } catch (BoException e) {
                    String message = "Failed to save the process in the DB!";
                    Logger.logExceptionWithMessage(e, message + " Accessing the DB failed.");
                    // A failed write of the record is raised with code 400, after the export was
                    // already built.
                    throw new SecResultException(message, 400);
                }
            } else if ("UserGroup".equals(requestedSettings)) {
                result = exportUserGroups(ctxt, conn);
            } else {
                throw unknownParameter();
            }       
        } else {
            throw wrongParameterCount();
        }
    }

    /**
     * Exports six tables in a fixed order and merges each table's "db_"/"hmac_" pair into one map.
     * After each table, that table's rows are stored as a separate record tagged with its name. A
     * failed store ends the export at that table with code 400. Keys never clash because each
     * table name is different.
     */
    private final Map<String, Object> exportUserGroups(RequestContext ctxt, Connection conn) throws SecResultException, SecSignerException, SQLException {
        // Copied into a map owned here so that the following tables can be added to it with
        // putAll.
        Map<String, Object> ugExport = new HashMap<String, Object>(exportTable(extUserGroupTable, ctxt, conn));
        String extUserGroupAsJson = Json.toJson((Map<String, Object>)ugExport.get("db_" + extUserGroupTable), true, true);
        try {
            saveExportDiscardId(extUserGroupAsJson.getBytes(StandardCharsets.UTF_8), ctxt, conn, extUserGroupTable);
        } catch (BoException e) {
            String message = "Failed to save the process in the DB!";
            Logger.logExceptionWithMessage(e, message + " Accessing the DB failed.");
            throw new SecResultException(message, 400);
        }
        ugExport.putAll(exportTable(genericUserGroupTable, ctxt, conn));
        String genericUserGroupAsJson = Json.toJson((Map<String, Object>)ugExport.get("db_" + genericUserGroupTable), true, true);
        try {
            saveExportDiscardId(genericUserGroupAsJson.getBytes(StandardCharsets.UTF_8), ctxt, conn, genericUserGroupTable);
        } catch (BoException e) {
            String message = "Failed to save the process in the DB!";
            Logger.logExceptionWithMessage(e, message + " Accessing the DB failed.");
            throw new SecResultException(message, 400);
        }
        ugExport.putAll(exportTable(genGrpHierarchyTable, ctxt, conn));
        String genGroupHierarchyAsJson = Json.toJson((Map<String, Object>)ugExport.get("db_" + genGrpHierarchyTable), true, true);
        try {
            saveExportDiscardId(genGroupHierarchyAsJson.getBytes(StandardCharsets.UTF_8), ctxt, conn, genGrpHierarchyTable);
        } catch (BoException e) {
            String message = "Failed to save the process in the DB!";
            Logger.logExceptionWithMessage(e, message + " Accessing the DB failed.");
            throw new SecResultException(message, 400);
        }
        ugExport.putAll(exportTable(usrGrpExtGrpMapTable, ctxt, conn));
        String usrGrpExtGrpMapAsJson = Json.toJson((Map<String, Object>)ugExport.get("db_" + usrGrpExtGrpMapTable), true, true);
        try {
            saveExportDiscardId(usrGrpExtGrpMapAsJson.getBytes(StandardCharsets.UTF_8), ctxt, conn, usrGrpExtGrpMapTable);
        } catch (BoException e) {
            String message = "Failed to save the process in the DB!";
            Logger.logExceptionWithMessage(e, message + " Accessing the DB failed.");
            throw new SecResultException(message, 400);
        }
        ugExport.putAll(exportTable(wflPresetGrpsTable, ctxt, conn));
        String wflPresetGrpsAsJson = Json.toJson((Map<String, Object>)ugExport.get("db_" + wflPresetGrpsTable), true, true);
        try {
            saveExportDiscardId(wflPresetGrpsAsJson.getBytes(StandardCharsets.UTF_8), ctxt, conn, wflPresetGrpsTable);
        } catch (BoException e) {
            String message = "Failed to save the process in the DB!";
            Logger.logExceptionWithMessage(e, message + " Accessing the DB failed.");
            throw new SecResultException(message, 400);
        }
        ugExport.putAll(exportTable(workflowPresetTable, ctxt, conn));
        String workflowPresetAsJson = Json.toJson((Map<String, Object>)ugExport.get("db_" + workflowPresetTable), true, true);
        try {
            saveExportDiscardId(workflowPresetAsJson.getBytes(StandardCharsets.UTF_8), ctxt, conn, workflowPresetTable);
        } catch (BoException e) {
            String message = "Failed to save the process in the DB!";
            Logger.logExceptionWithMessage(e, message + " Accessing the DB failed.");
            throw new SecResultException(message, 400);
        }
        return ugExport;
    }

    /**
     * Builds the export pair for one table: "db_<table>" maps row keys to attribute maps, and
     * "hmac_<table>" holds the check text. Annotation rows with ids 5 and 9, for example, give
     * {"db_T": {"5": {...}, "9": {...}}, "hmac_T": "..."}, where T is the qualified table name.
     * Unknown table names and reflection failures become internal errors with the same message.
     */
    private final Map<String, Object> exportTable(String table, RequestContext ctxt, Connection conn) throws SecResultException, SQLException {
        BaseDao bl;
        BusinessObject bo;
        try {
            if (table.equals(extUserGroupTable)) {
                bl = newBl(extUserGroupTable);
                bo = newBo(extUserGroupTable);
            } else if (table.equals(genericUserGroupTable)) {
                bl = newBl(genericUserGroupTable);
                bo = newBo(genericUserGroupTable);
            } else if (table.equals(genGrpHierarchyTable)) {
                bl = newBl(genGrpHierarchyTable);
                bo = newBo(genGrpHierarchyTable);
            } else if (table.equals(usrGrpExtGrpMapTable)) {
                bl = newBl(usrGrpExtGrpMapTable);
                bo = newBo(usrGrpExtGrpMapTable);
            } else if (table.equals(wflPresetGrpsTable)) {
                bl = newBl(wflPresetGrpsTable);
                bo = newBo(wflPresetGrpsTable);
            } else if (table.equals(workflowPresetTable)) {
                bl = newBl(workflowPresetTable);
                bo = newBo(workflowPresetTable);
            } else if (table.equals(sigAnnotationTable)) {
                bl = newBl(sigAnnotationTable);
                bo = newBo(sigAnnotationTable);
            } else {
                Logger.logTrace("Unknown table name was requested for export: " + table);
                throw internalError("Failed to create the setting export!");
            }
        } catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            Logger.logExceptionWithMessage(e, "Failed to get BO and/or BL for the table:" + table);
            throw internalError("Failed to create the setting export!");
        }
        
        Map<String, Object> asJson = new HashMap<String, Object>();
        Map<String, Object> res = new HashMap<String, Object>();
        
        List entries;
        // Tables whose BO declares an orgId attribute are read by example, using a fresh BO with
        // only the session's org id set; tables without it are read whole.
        if (Arrays.stream(bo.defAttributes()).anyMatch(v -> "orgId".equalsIgnoreCase(v))) {
            BusinessObject obj = null;
            try {
                obj = newBo(table);
                
                Method setOrgId = findSetter(obj.getClass(), "setOrgId");
                setOrgId.invoke(obj, getSessionOrgId());
            } catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException
                    | InvocationTargetException e) {
                // A failure to set orgId is only logged, and the lookup goes on with the example
                // as it stands.
                Logger.logTrace("Failed to set orgId to export table: " + table);
                Logger.logException(e);
            }
            entries = bl.findByExample(obj, conn);
        } else {
            List bos = bl.readAllBos(conn);
            // A null list from readAllBos counts as empty and gives an empty "db_" map.
            entries = (bos == null)?(Collections.emptyList()):(bos);
        }
        for (Object e : entries) {
            BusinessObject o = (BusinessObject) e;
            if (table.equals(sigAnnotationTable)) {
                // Annotation rows, keyed by id, are converted by SigAnnotationConfigAction.toMap,
                // with the annotation type id turned into an Integer through its string form.
                asJson.put(o.getId().toString(), SigAnnotationConfigAction.toMap((SigAnnotation) o, Integer.valueOf(((SigAnnotation) o).getSigAnnotTypeId().toString())));
            } else if (table.equals(wflPresetGrpsTable)) {
                // Preset-group rows are keyed by preset id and group id; preset 4 with group 12
                // gives "4_12".
                WflPresetGrps wpg = (WflPresetGrps) o;
                Map<String, ? extends Object> extended = boToMap(o);
                asJson.put(wpg.getWorkflowPresetId() + "_" + wpg.getGenericUserGroupId(), extended);
            } else {
                asJson.put(rowKey(o), boToMap(o));
            }
        }
        String tableKey = "db_" + table;
        res.put(tableKey, asJson);
        
        // Build the HMAC over the text that the answer carries (without null values), as the import does
        String hmacKey = "hmac_" + table;
        // storeUploadedSettings recomputes this value the same way from the uploaded rows and
        // compares the strings, so a change here must be matched there.
        String hmac = BaseDao.quoteName(Json.toJson(asJson, true, false));
        res.put(hmacKey, hmac);
        
        return res;
    }

    /**
     * The key of an exported row: its id, or for an association without one (GenGrpHierarchy,
     * UsrGrpExtGrpMap) the ids of its key joined by '_', as the WflPresetGrps rows are keyed.
     */
    private final String rowKey(BusinessObject o) throws SecResultException {
        if (o.getId() != null) {
            return o.getId().toString();
        }
        try {
            // A row without an id whose key values are 3 and 7 gets "3_7", with the values in the
            // order the map from getPrimaryKeyValues yields them.
            return o.getPrimaryKeyValues().values().stream().map(String::valueOf).collect(Collectors.joining("_"));
        } catch (LengthLimitException e) {
            Logger.logExceptionWithMessage(e, "No key for the exported row: " + o);
            throw internalError("Failed to create the setting export!");
        }
    }

    @Override
    protected void doPost(RequestContext ctxt, Connection conn) throws SQLException, SecSignerException, SecResultException {
        if (isUsingRestDefaults()) {
            // When both are sent, "Import" is handled and "Confirm" is ignored.
            if (hasAnyParam("Import")) {
                storeUploadedSettings(ctxt, conn);
            } else if (hasAnyParam("Confirm")) {
                String idParameter = getFirstParamValue("id");
                // Without an "id" parameter the Confirm request does nothing and raises no error.
                if (idParameter != null) {
                    // The record holds gzipped JSON of the form {table: {rowKey: {attribute:
                    // value}}}, as written by storeUploadedSettings with bare table names.
                    byte[] settingsAsJson;
                    try {
                        // retrieve the settings
                        settingsAsJson = readExportBytes(ctxt, Long.valueOf(idParameter), conn);
                    } catch (IOException e) {
                        throw internalError("An error occured when reading the imported JSON.");
                    }
                    // parse the uploaded settings, if any
                    JsonObject json;
                    try {
                        json = JsonParser.parse(settingsAsJson);
                    } catch (JsonParseException ex) {
                        String message = "Failed to parse the JSON from DB!";
                        Logger.logExceptionWithMessage(ex, message);
                        throw new SecResultException(message, 400);
                    }
                    // Each top-level key is a table name without the "db_" prefix, mapped to its
                    // rows; tables are imported one after another.
                    for (Map.Entry<String, Object> table : json.toMap().entrySet()) {
                        String tableName = table.getKey();
                        Map<String, Object> elements = (Map<String, Object>) table.getValue();
                         
                        // Get the BO and BL of the current table to perform the import
                        BaseDao bl;
                        try {
                            // newBo is called only for the exceptions it may throw; the instance
                            // is discarded.
                            newBo(tableName);
                            bl = newBl(tableName);
                        } catch (Exception e) {
                            String message = "Couldn't find the affected table!";
                            Logger.logExceptionWithMessage(e, message + " Can't create the BO/BL for : " + tableName);
                            throw new SecResultException(message, 400);
                            
                        }
                        
                        // Always null (see getMappingKey), so the mapping-key branch below is not
                        // taken.
                        String mappingKey = getMappingKey(tableName);
                        
                        for (Map.Entry<String, Object> element : elements.entrySet()) {
                            String elementName = element.getKey();
                            
                            // Instantiate the BO two times for checks and updates
                            BusinessObject boCheck, boUpdate;
                            try {
                                boCheck = newBo(tableName);
                                boUpdate = newBo(tableName); 
                            } catch (Exception e) {
                                String message = "Couldn't find the affected table!";
                                Logger.logExceptionWithMessage(e, message + " Can't create the BO for : " + tableName);
                                throw new SecResultException(message, 400);
                            }
                            
                            Map<String, Object> elementMap = (Map<String, Object>) element.getValue();
                            Long elementId = null;
                            boolean boFound = false;
                            // On the mapping-key path, the element's key value is set on boCheck
                            // and looked up by example. Exactly one match marks the row as found,
                            // more than one aborts with code 500, and none leads to a new row.
                            if (StringUtil.isNotEmpty(mappingKey)) {
                                try {
                                    Object mapKey = elementMap.get(mappingKey);
                                    
                                    Method setIdenifierKey = findSetter(boUpdate.getClass(), "set" + mappingKey);
                                    if (setIdenifierKey == null) { throw new SecResultException("No setter for mappingKey found."); }
                                    
                                    Class cls = setIdenifierKey.getParameterTypes()[0];
                                    if (mapKey != null && !cls.isInstance(mapKey)) {
                                        if (Integer.class == cls) {
                                            // The JSON parser gives integers as Long, as the casts
                                            // expect, so for an Integer setter the Long is
                                            // narrowed: 7L becomes 7.
                                            mapKey = Long.valueOf((Long) mapKey).intValue();
                                        }
                                    }
                                    setIdenifierKey.invoke(boCheck, mapKey);
                                } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | SecResultException e) {
                                    Logger.logTrace("Can't import the table '" + tableName + "' as the setter for " + mappingKey + " cannot be loaded!");
                                    throw new SecResultException("Failed to import settings! Critical error! Please contact your admin!", 500);
                                }
                                List matches = bl.findByExample(boCheck, conn);
                                if (!matches.isEmpty()) {
                                    if (matches.size() == 1) {
                                        boFound = true;
                                    } else if (matches.size() > 1) {
                                        Logger.logTrace("Can't import the table '" + tableName + "' as the mappingKey '" + mappingKey + "' has duplicate entries!");
                                        throw new SecResultException("Failed to import settings! Critical error! Please contact your admin!", 500);
                                    }
                                }
                            } else {
                                // When an id is present the stored row is loaded, so attributes
                                // that the JSON leaves out keep their stored values.
                                elementId = (Long) elementMap.get("id");
                                try {
                                    // an entry without an id (an association such as WflPresetGrps) is no row's id
                                    boUpdate = elementId == null ? boUpdate : bl.getById(elementId, conn);
                                    // If getById throws SecSignerException this line is skipped
                                    // and boFound stays false, so a row whose id is not in the
                                    // table is saved as new.
                                    boFound = elementId != null;
                                } catch (SecSignerException e) {
                                    // not found: the entry will be created
                                }
                            }
                            
                            // Set the attributes of the BO that matches the Json
                            LinkedList unmentionedAttributes = new LinkedList();
                            // Image keys are decoded from Base64, declared attributes go through
                            // their setter, and keys that are not declared attributes are ignored.
                            for (Map.Entry<String, Object> attr : elementMap.entrySet()) {
                                String attrKey = attr.getKey();
                                if (isBase64Field(tableName, attrKey)) {
                                    setBase64Value((String) attr.getValue(), attrKey, tableName, boUpdate);
                                    continue;
                                }
                                if (hasDefAttribute(attrKey, boUpdate)) {
                                    Object attrValue = attr.getValue();
                                    Method setValue = findSetter(boUpdate.getClass(), "set" + attrKey);
                                    if (setValue == null) {
                                        Logger.logTrace("Can't import '" + tableName + "." + elementName + "." + attrKey + "' with the value: " + attrValue);
                                        throw new SecResultException("Failed to import settings!", 500);
                                    }
                                    // The org id in the file is never written; the session's org
                                    // id takes its place.
                                    if ("orgid".equalsIgnoreCase(attrKey)) {
                                        attrValue = getSessionOrgId();
                                    }
                                    try {
                                        Class cls = setValue.getParameterTypes()[0];
                                        // A JSON 1.5 arrives as Double and becomes 1.5f for a
                                        // Float setter; other type mismatches are passed on
                                        // unchanged and fail in invoke.
                                        if (attrValue != null && !cls.isInstance(attrValue)) {
                                            if (Integer.class == cls) {
                                                attrValue = Long.valueOf((Long) attrValue).intValue();
                                            } else if (Float.class == cls) {
                                                attrValue = Double.valueOf((Double) attrValue).floatValue();
                                            }
                                        }
                                        setValue.invoke(boUpdate, attrValue);
                                        
                                        if (attrValue == null) {
                                            unmentionedAttributes.add(attrKey);
                                        }
                                    } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                                        Logger.logTrace("Can't import '" + tableName + "." + elementName + "." + attrKey + "' with the value: " + attrValue);
                                        Logger.logException(e);
                                        // For a found row, a setter failure is only logged and
                                        // that attribute keeps its stored value; for a new row it
                                        // aborts with code 500.
                                        if (!boFound) {
                                            throw new SecResultException("Failed to import settings!", 500);
                                        }
                                    }
                                } 
                            }
                            // Only updates of found rows receive this list; a newly saved row gets
                            // none.
                            if (boFound && !unmentionedAttributes.isEmpty()) {
                                // pass the attributes that were set to null
                                boUpdate.setSelectedAttributes((String[]) unmentionedAttributes.toArray(new String[]{}));
                            }
                            
                            // Found rows are updated, with their id set again from the JSON on the
                            // id path. Other rows are saved when an id was given but not found, or
                            // when no row equal by example exists. A failure of either write
                            // aborts with code 500.
                            try {
                                if (boFound) {
                                    if(!StringUtil.isNotEmpty(mappingKey)) {
                                        boUpdate.setId(elementId);
                                        boCheck.setId(elementId);
                                    }
                                    bl.update(boUpdate, conn);
                                } else if (elementId != null || bl.findByExample(boUpdate, conn).isEmpty()) {
                                    // an entry without an id is stored unless it is there already
                                    bl.save(boUpdate, conn);
                                }
                            } catch (BoException | SecSignerException | SQLException e) {
                                Logger.logTrace("Failed to update an entry in the DB");
                                Logger.logException(e);
                                throw new SecResultException("Failed to import settings!", 500);
                            }
                        }
                        // Set after each table finishes.
                        result.put("success", true);
                    }
                }
            } else {
                throw unknownParameter();
            }
        } else {
            throw wrongParameterCount();
        }
    }

    /**
     * Looks up a public method by name, ignoring case: "setorgid" finds setOrgId. The methods are
     * collected once per class name. Among overloads that share a name, the first one that
     * getMethods returns wins, and that order is not specified. Returns null when no method
     * matches, which the callers either raise as an error or skip.
     */
    private final Method findSetter(Class<? extends Object> cls, String name) {
        if (methodCache == null) {
            methodCache = new HashMap<String, Map<String, Method>>();
        }
        Map<String, Method> setters = methodCache.get(cls.getName());;
        if (setters == null) {
            setters = Arrays.stream(cls.getMethods()).collect(Collectors.toMap(m -> m.getName().toLowerCase(), m -> m, (m1, m2) -> m1));
            methodCache.put(cls.getName(), setters);
        }
        return setters.get(name.toLowerCase());
    }

    /**
     * Reads the uploaded file "import_settings" and keeps each "db_<table>" rows map whose
     * recomputed check text equals the file's "hmac_<table>". The kept tables, keyed by bare table
     * name, are stored as a not-yet-imported record whose id is returned as "id" for the Confirm
     * step. Any exception while parsing or checking is raised with code 400.
     */
    private final void storeUploadedSettings(RequestContext ctxt, Connection conn) throws SecResultException, SecSignerException, SQLException {
        Map<String, Object> json = new HashMap<String, Object>();
        boolean hmacMismatchFound = false;
        DocumentContent uploadedSettings = getRequest().getFile("import_settings");
        
        // parse the uploaded settings, if any
        try {
            Map<String,Object> uploadJson = JsonParser.parse(uploadedSettings.getContent()).toMap();
            for (Object table : uploadJson.entrySet()) {
                String tableName = ((Map.Entry<String,Object>)table).getKey();
                // verify the correctness of the db- and hmac-pairs one at a time
                if (tableName.startsWith("db_")) {
                    // Called only for the exceptions it may throw; the result is unused.
                    newBl(tableName.replace("db_",""));
                    Map<String, Object> dbContent = (Map<String, Object>) ((Map.Entry<String,Object>)table).getValue();
                    // build the hmac from the database content;
                    String hmac = BaseDao.quoteName(Json.toJson(dbContent, true, false));
                    // {"db_T": {...}, "hmac_T": h} passes only when h equals the recomputed text
                    // exactly, and its rows are then kept under "T".
                    if (hmac.equals((String) uploadJson.get(tableName.replace("db_", "hmac_")))) {
                        json.put(tableName.replace("db_",""), dbContent);
                    } else {
                        hmacMismatchFound = true;
                        // The first mismatch ends the scan, and tables accepted before it are
                        // dropped too, because nothing is stored once the flag is set.
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            String message = "Couldn't parse the uploaded settings JSON!";
            Logger.logExceptionWithMessage(ex, message);
            throw new SecResultException(message, 400);
        }
        
        // With no "db_" entry or a mismatch, nothing is stored, result gets neither "success" nor
        // "id", and no error is raised.
        if (!json.isEmpty() && !hmacMismatchFound) {
            result.put("tables", json);
            result.put("success", true);
            try {
                // The record is tagged with the annotation table name, whatever tables the file
                // holds.
                Long exportId = saveExport(Json.toJson(json, true, true).getBytes(StandardCharsets.UTF_8), ctxt, conn, sigAnnotationTable);
                result.put("id", exportId);
            } catch (BoException e) {
                String message = "Failed to save the process in the DB!";
                Logger.logExceptionWithMessage(e, message + " Accessing the DB failed.");
                throw new SecResultException(message, 400);
            }
        }
    }
    
    /**
     * Stores the record flagged as not imported and returns its id, which the Import step hands
     * out for Confirm.
     */
    private final Long saveExport(byte[] json, RequestContext ctxt, Connection conn, String... tablesAffected) throws BoException, SecSignerException, SQLException, SecResultException {
        return saveExportFull(json, true, ctxt, conn, tablesAffected);
    }
    
    /**
     * Stores the record flagged as imported and drops its id; the GET exports use this.
     */
    private final void saveExportDiscardId(byte[] json, RequestContext ctxt, Connection conn, String... tablesAffected) throws BoException, SecSignerException, SQLException, SecResultException {
        saveExportFull(json, false, ctxt, conn, tablesAffected);
    }
    
    /**
     * Gzips the JSON into a new record stamped with the current time and the session's org id, and
     * saves it. It then saves one affected-table entry per given name, linked to the record's id,
     * and returns that id. The id is read after save, so save must fill it in.
     */
    private final Long saveExportFull(byte[] json, boolean storeUncommitted, RequestContext ctxt, Connection conn, String... tablesAffected) throws BoException, SecSignerException, SQLException, SecResultException {
        // store the gzipped json and the affected tables in the DB
        ConfigImpExport imExport = new ConfigImpExport();
        ConfigImpExportBl ciBl = new ConfigImpExportBl(ctxt, getIdentityProvider());
        imExport.setStartDate(new Date());
        imExport.setNotImported(storeUncommitted);
        imExport.setOrgId(getSessionOrgId());
        ByteArrayOutputStream byteos = new ByteArrayOutputStream();
        try {
            GZIPOutputStream gzipos = new GZIPOutputStream(byteos);
            gzipos.write(json);
            // Closing the GZIP stream writes the remaining compressed data and the trailer;
            // without it byteos would hold a truncated stream that readExportBytes cannot inflate.
            gzipos.close();
        } catch (IOException ex) {
            String message = "Failed to save the process in the DB!";
            Logger.logExceptionWithMessage(ex, message + " Zip process failed!");
            throw new SecResultException(message, 400);
        }
        imExport.setJson(byteos.toByteArray());
        ciBl.save(imExport, conn);
        
        Long ciEId = imExport.getId();
        // One CnfgImpExpTables object is reused for every save, with only its table name changed
        // each time.
        CnfgImpExpTables ciTables = new CnfgImpExpTables();
        ciTables.setConfigImpExportId(ciEId);
        CnfgImpExpTablesBl ciTblBl = new CnfgImpExpTablesBl(ctxt, getIdentityProvider());
        for (String t : tablesAffected) {
            ciTables.setAffectedTable(t);
            ciTblBl.save(ciTables, conn);
        }
        return ciEId;
    }
    
    private final byte[] readExportBytes(RequestContext ctxt, Long exportId, Connection conn) throws SQLException, SecSignerException, IOException {
        // Reverses saveExportFull: it loads the record by id and inflates its gzipped JSON.
        byte[] json = new ConfigImpExportBl(ctxt, getIdentityProvider()).getById(exportId, conn).getJson();
        ByteArrayInputStream gzipis = new ByteArrayInputStream(json);
        GZIPInputStream byteis = new GZIPInputStream(gzipis);
        ByteArrayOutputStream bytest = new ByteArrayOutputStream();
        int len = 0;
        byte[] buffer = new byte[1024];
        // Reads in 1024-byte chunks until read returns -1 at the end of the stream; a read of zero
        // bytes writes nothing and the loop goes on.
        while (len >= 0) {
            len = byteis.read(buffer, 0, buffer.length);
            if (len > 0) {
                bytest.write(buffer, 0, len);
            }
        }
        return bytest.toByteArray();
    }

    @Override
    protected void doDelete(RequestContext ctxt, Connection conn) throws SecResultException {
        // DELETE is refused whenever it reaches this handler.
        throw methodNotAllowed();
    }

    @Override
    public StringBuilder createHtml() {
        // No HTML page belongs to this handler.
        return null;
    }

    static {
        // Each name comes from the table's DAO or service, built with the current request context
        // and a null config, applied to a fresh BO; this runs once when the class is loaded.
        sigAnnotationTable      = new SigAnnotationDao(RequestContext.getInstance(), null).getQualifiedTableName(new SigAnnotation());
        extUserGroupTable       = new ExtUserGroupService(RequestContext.getInstance(), null).getQualifiedTableName(new ExtUserGroup());
        genericUserGroupTable   = new GenericUserGroupRepository(RequestContext.getInstance(), null).getQualifiedTableName(new GenericUserGroup());
        usrGrpExtGrpMapTable    = new UserGroupExtGroupMapDao(RequestContext.getInstance(), null).getQualifiedTableName(new UsrGrpExtGrpMap());
        genGrpHierarchyTable    = new GenGrpHierarchyDao(RequestContext.getInstance(), null).getQualifiedTableName(new GenGrpHierarchy());
        wflPresetGrpsTable      = new WorkflowPresetGroupDao(RequestContext.getInstance(), null).getQualifiedTableName(new WflPresetGrps());
        workflowPresetTable     = new WorkflowPresetService(RequestContext.getInstance(), null).getQualifiedTableName(new WorkflowPreset());
    }
    
}
