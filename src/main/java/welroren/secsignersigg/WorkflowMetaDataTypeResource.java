/*
 * Manages workflow metadata types over REST. GET lists types for a location or loads one type by
 * id; POST creates a type when no path id is given and otherwise updates the type with that id.
 * DELETE removes one or more ids. Every operation first requires a right, and lookups, updates and
 * deletes pass the session org along with the id. buildMetaDataType turns request parameters into
 * a WflMetaDataType; on update it passes the names of empty fields through
 * setUpdateNullAttributes.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WflMetaDataType;

/**
 * This API allows getting, creating, updating and deleting metadata types of the signature portal.
 *
 */
public class WorkflowMetaDataTypeResource extends WorkflowServiceBase {

  // List of the HTTP methods implemented by this class
   @Override
   protected Set<Integer> allowedMethods() {
     return methodsGetPostDelete;
   }

  @Override
  protected void doGet(final RequestContext requestContext, final Connection connection) throws SQLException, SecSignerException, SecResultException {
    // No path param lists the types; a single path param loads the metadata type with that id.
    if (getPathParamCount() == 0) {
      result = loadWorkflowMetaDataTypes(requestContext, connection);
    } else if (getPathParamCount() == 1) {
      result = loadMetaDataTypeByPortfolio(getPathParamLong(0), requestContext, connection);
     } else {
      throw wrongParameterCount();
    }
  }

  @Override
  protected void doPost(final RequestContext requestContext, final Connection connection) throws SQLException, SecSignerException, SecResultException {

    // No path param creates a new type, while one path param is the id of the type to update; the
    // stored map becomes the result in both cases.
    if (getPathParamCount() == 0) {
      result = createMetaDataType(requestContext, connection);

    } else if (getPathParamCount() == 1) {
      result = updateMetaDataType(getPathParamLong(0), requestContext, connection);

    } else {
      throw wrongParameterCount();
    }
  }
  
  @Override
  protected void doDelete(RequestContext requestContext, Connection connection) throws SQLException, SecSignerException, SecResultException {

    if (getPathParamCount() == 1) {
      // Single id or comma separated list of ids
      deleteMetaDataTypes(getPathParamLongs(0), requestContext, connection);
    } else {
      throw wrongParameterCount();
    }
  }

  private final Map<String, Object> loadWorkflowMetaDataTypes(final RequestContext requestContext,
    final Connection con) throws SecResultException, SQLException, SecSignerException {
    // 1. check rights and load portfolio
    final Long portfolioId = getParamLong(new String[]{"portfolioid"});

    final Long workflowStepId = getParamLong(new String[]{"workflowstepid"});
    // if a portfolioId is given
    if (portfolioId != null) {
      //also permission for workflow check here
      checkPortfolioAccess(getPortfolio(portfolioId, requestContext, con), workflowStepId,
        "welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.getSignaturePortalWorkflowMetaDataTypeList", true, true,
        requestContext, con);
    } else {
      requireRight("welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.getSignaturePortalWorkflowMetaDataTypeList", requestContext, con);
    }
    // Get metadata types for the requested location
    final String location = getFirstParamValue(new String[]{"location"});
    // The optional location parameter is handed to the metadata service of the request context,
    // which supplies the returned map.
    return requestContext.getMetaDataService().getMetaDataTypes(location);
  }
  
  private final Map<String, Object> loadMetaDataTypeByPortfolio(final Long metaDataTypeId,
    final RequestContext requestContext, final Connection con) throws SecResultException, SQLException,
      SecSignerException {
    requireRight("welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.getSignaturePortalWorkflowMetaDataTypeList", requestContext, con);
    WorkflowMetaDataTypeDao dao = BlFactory.getInstance(WorkflowMetaDataTypeDao.class);
    // The session org id is passed with the id, so the lookup is limited to the caller's org.
    WflMetaDataType wflMetaDataType = dao.findByIdForOrg(metaDataTypeId, getSessionOrgId(), con);
    return WorkflowMetaDataTypeDao.toDisplayMap(wflMetaDataType);

  }

  
  private final Map<String, Object> updateMetaDataType(final Long metaDataTypeId,
    final RequestContext requestContext, final Connection con) throws SecResultException, SQLException,
      SecSignerException {
    // Check permissions
    requireRight("welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.updateSignaturePortalWorkflowMetaDataType", requestContext, con);

    // An update builds a bare object holding only the request fields, while the second object
    // carries the match criteria of id and session org.
    final WflMetaDataType metaDataType = buildMetaDataType(true);
    final WflMetaDataType metaDataTypeForUpdate = new WflMetaDataType();
    metaDataTypeForUpdate.setId(metaDataTypeId);
    metaDataTypeForUpdate.setOrgId(getSessionOrgId());
    
    try {
      final long rowsUpdated = BlFactory.getInstance(WorkflowMetaDataTypeDao.class).update(metaDataType,
        metaDataTypeForUpdate, con);
      // Exactly one row must change: zero rows means no type with this id in the org and gives not
      // found, and more than one row is an internal error.
      if (rowsUpdated == 0) {
        throw notFound("WflMetaDataType", (Object) metaDataTypeId);
      } else if (rowsUpdated > 1) {
        throw internalError("Updated " + rowsUpdated + " workflow metadata entries with ID " + metaDataTypeId + ". Must be exactly 1!");
      }
    }
  catch (BoException e) {
    throw internalError("Cannot insert workflow metadata type", e);
  }
    // Reloading after the update returns the stored state instead of the partial update object.
    WorkflowMetaDataTypeDao dao = BlFactory.getInstance(WorkflowMetaDataTypeDao.class);
    WflMetaDataType wflMetaDataType = dao.findByIdForOrg(metaDataTypeId, getSessionOrgId(), con);
    return WorkflowMetaDataTypeDao.toDisplayMap(wflMetaDataType);
  }
  
  
  
  private final Map<String, Object> createMetaDataType(final RequestContext requestContext,
    final Connection con) throws SecResultException, SQLException, SecSignerException {
    // Check permissions
    requireRight("welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.createSignaturePortalWorkflowMetaDataType", requestContext, con);
    
    // A create starts from createDefault with the short name and the session org, and the request
    // fields are then applied on top.
    final WflMetaDataType metaDataType = buildMetaDataType(false);
    
    try {
      BlFactory.getInstance(WorkflowMetaDataTypeDao.class).insert(metaDataType, con);
    }
    catch (BoException e) {
      throw internalError("Cannot insert workflow metadata type", e);
    }
    // The response map is built from the inserted object itself, without reloading it.
    return WorkflowMetaDataTypeDao.toDisplayMap(metaDataType);
  }

  private final void deleteMetaDataTypes(final Long[] metaDataTypeIds, final RequestContext requestContext, 
    final Connection con) throws SecResultException, SQLException, SecSignerException {

    // Check permission
    requireRight("welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.deleteSignaturePortalWorkflowMetaDataType", requestContext, con);

    // A null or empty id array is logged at trace level and ignored without any error.
    if (ArrayUtils.isEmpty(metaDataTypeIds)) {
      Logger.logTrace("Cannot delete signature portal metadata types. Array of metadata type ids is null or empty.");
      return;
    }
    
    String metaDataTypeIdString = Arrays.toString(metaDataTypeIds);
    Logger.logTrace("Delete signature portal metadata types with ID '" + metaDataTypeIdString + "'");
    Long orgId = getSessionOrgId();
    WorkflowMetaDataTypeDao dao = BlFactory.getInstance(WorkflowMetaDataTypeDao.class);
    // Ids are deleted one at a time for the session org; a path of 3,7 deletes 3 and then 7.
    for (Long metaDataTypeId : metaDataTypeIds) {
      dao.deleteForOrg(metaDataTypeId, orgId, con);
    }
  }

  private final WflMetaDataType buildMetaDataType(final boolean isUpdate) throws SecSignerException {
    final String shortName = getFirstParamValue(new String[]{"shortname"});
    final WflMetaDataType metaDataType;
    if(isUpdate) {
      metaDataType = new WflMetaDataType();
      metaDataType.setShortName(shortName);
    } else {
      metaDataType = WorkflowMetaDataTypeDao.createDefault(shortName, getSessionOrgId());
    }
    List<String> missingFields = new ArrayList<>();
    // Value, name and note are always set, even when absent; on update an empty one is also listed
    // in missingFields.
    final String value = getFirstParamValue(new String[]{"value"});
    metaDataType.setName2(value);
    if(isUpdate && StringUtil.isNullOrEmpty(metaDataType.getName2())) {
      missingFields.add("value");
    }
    final String name = getFirstParamValue(new String[]{"name"});
    metaDataType.setName(name);
    if(isUpdate && StringUtil.isNullOrEmpty(metaDataType.getName())) {
      missingFields.add("name");
    }
    final String note = getFirstParamValue(new String[]{"note"});
    metaDataType.setNote(note);
    if(isUpdate && StringUtil.isNullOrEmpty(metaDataType.getNote())) {
      missingFields.add("note");
    }
    final String dataTypeId = getFirstParamValue(new String[]{"datatypeid"});
    // Data type id and type index are set only when present; a non-numeric string throws
    // NumberFormatException.
    if (StringUtil.isNotEmpty(dataTypeId)) {
      metaDataType.setDataTypeId(Integer.valueOf(dataTypeId));
    }
    final String inputLocationType = getFirstParamValue(new String[]{"inputlocationtype"});
    // inputlocationtype becomes the workflow context id; when empty it goes into missingFields,
    // also on create, but that list is used only on update.
    if (StringUtil.isNotEmpty(inputLocationType)) {
      metaDataType.setWorkflowContextId(Long.valueOf(inputLocationType));
    } else {
      missingFields.add("InputLocationType");
    }
    // Every built type is marked active, whether it is created or updated.
    metaDataType.setActive(Boolean.TRUE);
    final String hIsRequired = getFirstParamValue(new String[]{"isrequired"});
    // Boolean.valueOf gives true only for the text true, in any letter case, so absent flags
    // become false.
    metaDataType.setIsRequired(Boolean.valueOf(hIsRequired));
    final String hIsRequiredinAPI = getFirstParamValue(new String[]{"isrequiredinapi"});
    metaDataType.setIsRequiredInAPI(Boolean.valueOf(hIsRequiredinAPI));
    final String hIsFreeForm = getFirstParamValue(new String[]{"isfreeform"});
    metaDataType.setIsFreeForm(Boolean.valueOf(hIsFreeForm));
    final String hMetaDataTypeIndex = getFirstParamValue(new String[]{"metadatatypeindex"});
    if (StringUtil.isNotEmpty(hMetaDataTypeIndex)) {
      metaDataType.setMetaDataTypeIndex(Integer.valueOf(hMetaDataTypeIndex));
    }
    // For example, an update with an empty note and no inputlocationtype passes the names note and
    // InputLocationType.
    if (isUpdate && CollectionUtils.isNotEmpty(missingFields)) {
      metaDataType.setUpdateNullAttributes(missingFields.toArray(new String[0]));
    }
    return metaDataType;
  }

    // This method is used to build the response body
  @Override
  public StringBuilder createHtml() {
    
    // Add the metadata type create/update dialog
    StringBuilder sb = new StringBuilder(getPatternText("pattern/pattern_workflow_metadatatype_create_update_dialog.html"));
    
  // The create/update dialog pattern always comes first; one path param then adds the detail
  // pattern filled from the result, and any other count adds the list view.
  if (getPathParamCount() == 1) { // A single metadata type was requested

      sb.append(getPatternText("pattern/pattern_workflow_metadatatype_details.html"));
      final Map<String, String> detailMap = toReplaceValues(this.result);
      StringUtil.replaceKeysWithFlag(sb, detailMap, false);
  } else { // List of metadata types was requested

      sb.append(PatternHtmlBuilder.renderMapListView(this, this.result, "workflow_metadatatype", true));
  }
  
  return sb;
  
  }
  
 
}
