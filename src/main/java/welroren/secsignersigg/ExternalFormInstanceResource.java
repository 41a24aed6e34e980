/*
 * Serves an external-session REST endpoint for reading and editing one form instance that belongs
 * to the session's workflow step. GET checks the REST parameter layout, the session type and the
 * includeformfieldvalues parameter. It then loads the instance and returns its map only if the
 * instance id is among the step's instances. POST with the FormFieldValues path segment repeats
 * the step membership check and saves incoming field values by sequence. It then refills the form
 * fields of each document found for the instance and writes back incremental PDF results. Both
 * handlers run checkExternalSession before the session is cast to ExternalSession.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.forms.bo.Form;
import welroren.forms.bo.FormFieldValue;
import welroren.forms.bo.FormInstance;
import welroren.workflow.bo.WorkflDocument;

/**
 * REST resource for external form instances.
 * 
 * This API allows external users to load and update formdata of a specific
 * workflow step.
 */
public class ExternalFormInstanceResource extends WorkflowPortfolioBase {

  @Override
  protected Set<Integer> allowedMethods() {
    return methodsGetPostDelete;
  }

  @Override
  public boolean isAuthenticated() {
    // An external session counts as authenticated without any login; any other session must be
    // non-null and logged in.
    if (session instanceof ExternalSession) {
      return true;
    }
    return session != null && session.isLoggedIn();
  }

  @Override
  protected void doGet(final RequestContext requestContext, final Connection connection) throws SQLException, SecSignerException, SecResultException {
    // The request must match the REST default parameter layout before any session check runs.
    if (!isUsingRestDefaults()) {
      throw wrongParameterCount();
    }
    // This must come before the load, which casts session to ExternalSession.
    checkExternalSession();
    // GET is served only when includeformfieldvalues is present; without it an
    // IllegalStateException is thrown rather than a SecSignerException.
    if (!hasParameter("includeformfieldvalues")) {
      throw new IllegalStateException();
    }
    // Path parameter 0 is the form instance id, and the returned map becomes the response result.
    result = loadFormInstanceForSession(getPathParamLong(0), requestContext, connection);
  }

  /**
   * Guards every cast of session to ExternalSession; a session of another type yields a
   * SecSignerException naming its class.
   */
  private final void checkExternalSession() throws SecSignerException {
    if (!(session instanceof ExternalSession)) {
      throw new SecSignerException("Error, expected a SignaturePortalExternSession, but got " + session.getClass());
    }
  }

  /**
   * Check if the user has requested a form instance that belongs to the workflow step of the session
   * 
   * @param formInstanceId id of a formInstance
   * @param requestContext
   * @param connection 
   * @return map with formInstance and formFieldValues
   * @throws SQLException
   */
  private Map<String, Object> loadFormInstanceForSession(final Long formInstanceId, final RequestContext requestContext,
    final Connection connection) throws SQLException, SecSignerException {
    FormInstanceService formInstanceService = new FormInstanceService(requestContext, getIdentityProvider());
    FormInstance formInstance = formInstanceService.getById(formInstanceId, connection);
    // The workflow step bound to the external session defines which form instances this session
    // may reach.
    Long workflStepId = ((ExternalSession) session).getWorkflowStepId();
    try {
      List<FormInstance> formInstances = formInstanceService.findInstancesByWorkflowStep(workflStepId, connection);
      // Collecting the ids lets the check compare by id: with step instances 10 and 12, a request
      // for 12 passes and a request for 11 is rejected.
      List<Long> formIds = formInstances.stream().map(BusinessObject::getId).collect(Collectors.toList());
      if (formIds.contains(formInstanceId)) {
        return formInstanceService.buildInstanceMap(formInstance, connection);
      } else {
        throw new SecSignerException("Access to form instance " + formInstanceId + " is not allowed, because it's not part of this external session");
      }
    } catch (SQLException | BoException | ConfigException e) {
      // Only lookup, Bo and config failures are wrapped here; the access-denied SecSignerException
      // above is not in the multi-catch and leaves unchanged.
      throw new SecSignerException("Error while retrieving form instance details", e);
    }

  }

  @Override
  protected void doPost(final RequestContext requestContext, final Connection connection) throws SecSignerException, SecResultException {
    if (!isUsingRestDefaults()) {
      throw wrongParameterCount();
    }
    checkExternalSession();
    // Only the FormFieldValues path segment routes to the update, and path parameter 0 still
    // carries the instance id.
    if (hasPathParam(new String[]{"FormFieldValues"})){
    // Update form field values and documents of the given form instance
    updateDocuments(getPathParamLong(0), requestContext, connection);
    }
    else{
      throw internalError("Only POST with url parameter FormFieldValues is supported");
    }
  }

  /**
   * Update document file with incoming form field values from FE
   * There must be at least one web form document for the requested formInstanceId
   *
   * @param formInstanceId id of a form instance
   * @param requestContext
   * @param connection
   * @throws SecSignerException
   * @throws SecResultException 
   */
  private final void updateDocuments(final Long formInstanceId, final RequestContext requestContext,
    final Connection connection) throws SecSignerException, SecResultException {
    // The local variable shadows the field with its ExternalSession view; checkExternalSession has
    // already ensured the type.
    ExternalSession session = (ExternalSession) this.session;
    try {
      FormInstanceService formInstanceService = new FormInstanceService(requestContext, null);
      List<FormInstance> formInstances = formInstanceService.findInstancesByWorkflowStep(session.getWorkflowStepId(), connection);
      // Field values are saved only when the instance belongs to the session's step; otherwise
      // nothing is written and a SecSignerException leaves the method.
      if (formInstances.stream().anyMatch(i -> i.getId().equals(formInstanceId))) {
        updateFormFieldValues(formInstanceId, requestContext, connection);
      } else {
        throw new SecSignerException("Session is not allowed to edit this form instance");
      }
      WorkflDocumentDao workflDocumentDao = new WorkflDocumentDao(requestContext, getIdentityProvider());
      // Documents are looked up after the field values have been saved, so an empty result is
      // logged and rejected with the new values already stored.
      List<WorkflDocument> activeDocuments = workflDocumentDao.findByStatus(formInstanceId, connection);
      if (activeDocuments.isEmpty()) {
        String message = "No web form documents found for form instance " + formInstanceId;
        Logger.logError(message);
        throw new SecSignerException(message);
      }
      for (WorkflDocument workflDocument : activeDocuments) {
        // The prefix limit is Integer.MAX_VALUE, the largest int, so the read is not bounded by
        // any smaller length.
        byte[] documentFileData = WorkflDocumentDao.readDocumentDataPrefix(workflDocument, Integer.MAX_VALUE);
        // The sequenced values are read again for each document, so every PDF is filled from the
        // values just saved by updateFormFieldValues.
        PdfResult pdfResult = PdfDocument.fillFormFields(documentFileData, formInstanceService.getSequencedFormValues(formInstanceId, connection));
        // Only incremental results are written back; for any other result the stored document
        // stays unchanged.
        if (pdfResult.isIncremental()) {
          workflDocumentDao.updateDocumentData(workflDocument.getId(), pdfResult.getPdf().saveToBytes(), connection);
        }
      }
    } catch (ParseException | PdfException | IOException e) {
      // Parse, PDF and IO errors concern the documents and get their own message; both catch
      // blocks log the cause and rethrow it inside a SecSignerException.
      Logger.logException(e);
      throw new SecSignerException("Error while updating documents related to forminstance " + formInstanceId + " Reason: " + e.getLocalizedMessage(), e);
    } catch (SQLException | BoException | ConfigException e) {
      Logger.logException(e);
      throw new SecSignerException("Error while updating forminstance " + formInstanceId + " Reason: " + e.getLocalizedMessage(), e);
    }
  }

  /**
   * Method to perform the save of the transmitted form field values
   * 
   * @param formInstanceId id of a formInstance
   * @param requestContext
   * @param connection
   * @throws SecSignerException
   * @throws SecResultException 
   */
  @SuppressWarnings("unchecked")
  protected void updateFormFieldValues(final Long formInstanceId, final RequestContext requestContext, final Connection connection) throws SecSignerException, SecResultException {
    try {
      FormInstanceService formInstanceService = new FormInstanceService(requestContext, getIdentityProvider());
      FormInstance formInstance = formInstanceService.getById(formInstanceId, connection);
      // Maps each field sequence to its component id; it is used only for sequences that have no
      // stored value yet, to choose LOB or plain storage.
      Map<Integer, Long> sequenceToComponentIds = formInstanceService.getSequenceToComponentIds(formInstance, connection);
      FormDao formDao = new FormDao(requestContext, getIdentityProvider());
      Form form = formDao.getById(formInstance.getFormId(), connection);
      // Check if orgId is the same as orgId of the form of the given form instance
      if (!(form.getOrgId().equals(getSessionOrgId()))) {
        // The rejection carries status 403, and as a SecResultException it is not caught by the
        // SQL and Bo handler below.
        throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to update form field values of a form instance of another org.", 403);
      }
      // The request key formfieldvalues must hold a list of maps, each with a sequence and a
      // fieldValue; a missing or empty list is rejected.
      List<Map<String, Object>> formfieldvalues = MapHelper.getMapList(getParams(), "formfieldvalues");
      if (CollectionUtils.isEmpty(formfieldvalues)) {
        throw new SecSignerException("Expected key missing in request: formfieldvalues");
      }
      FormFieldValueDao formFieldValueDao = new FormFieldValueDao(requestContext, getIdentityProvider());
      FormFieldValue formFieldValueExampleForQuery = new FormFieldValue();
      formFieldValueExampleForQuery.setFormInstanceId(formInstanceId);
      // An example object with only formInstanceId set loads every stored value of this instance
      // in one query; the loop below matches these rows by sequence.
      List<FormFieldValue> dbValues = formFieldValueDao.findByExample(formFieldValueExampleForQuery, connection);
      // Three buckets: rows to insert, plus two lists that stay paired by index for updateBatch.
      List<FormFieldValue> updatedFormFieldValues = new ArrayList<>();
      List<FormFieldValue> updatedOldFormFieldValuesForAudit = new ArrayList<>();
      List<FormFieldValue> newFormFieldValues = new ArrayList<>();
      for (Map<String, Object> formfieldvalue : formfieldvalues) {

        // The sequence may arrive as a number or a string; both go through the string form, so 4
        // and "4" each give 4.
        Integer sequence = Integer.valueOf(String.valueOf(formfieldvalue.get("sequence")));
        Object updateValue = formfieldvalue.get("fieldValue");
        // The first stored value with an equal sequence decides between update and insert.
        Optional<FormFieldValue> first = dbValues.stream().filter(v -> SoapUtils.equalsNullSafe(v.getSequence(), sequence)).findFirst();
        if (first.isPresent()) {
          FormFieldValue formFieldValue = first.get();
          FormFieldValue newFormFieldValue = new FormFieldValue();
          // The storage kind follows the existing row: a LOB row gets the new value as UTF-8
          // bytes, any other row gets it as plain text.
          if (formFieldValue.getValueLob() != null) {
            newFormFieldValue.setValueLob(String.valueOf(updateValue).getBytes(StandardCharsets.UTF_8));
          } else {
            newFormFieldValue.setValue(String.valueOf(updateValue));
          }
          FormFieldValue oldFormFieldValue = new FormFieldValue();

          // This alias refers to the row in dbValues directly; it is not a copy.
          FormFieldValue id = formFieldValue;
          // This object carries only the key fields instance id, form id and sequence, and no
          // value.
          oldFormFieldValue.setFormInstanceId(formInstanceId);
          oldFormFieldValue.setFormId(form.getId());
          oldFormFieldValue.setSequence(sequence);
          //Getting old value of the formfieldvalue to later check and assign to volatile values bucket
          String oldValue = formFieldValue.getValue();
          // For LOB rows the comparison uses the decoded LOB text instead of the plain value.
          if (formFieldValue.getValueLob() != null) {
            oldValue = new String(formFieldValue.getValueLob(), StandardCharsets.UTF_8);
          }
          //Check if old value is not the same as new value
          if (oldValue == updateValue || (updateValue != null && updateValue.equals(oldValue)) || (oldValue != null && oldValue.equals(updateValue))) {
            // value not volatile
          } else {
            //old value is not the same as new value -> add to volatile bucket
            updatedOldFormFieldValuesForAudit.add(newFormFieldValue);
            // Both lists grow together, so entry n of each is passed as a pair to updateBatch; an
            // unchanged value, such as a stored "abc" sent again as "abc", is added to neither
            // list.
            updatedFormFieldValues.add(oldFormFieldValue);
          }
        } else {
          FormFieldValue oldFormFieldValue = new FormFieldValue();
          oldFormFieldValue.setFormInstanceId(formInstanceId);
          oldFormFieldValue.setFormId(form.getId());
          oldFormFieldValue.setSequence(sequence);
          // A sequence without a stored row takes its storage kind from the component id: the
          // multiline string type gets a LOB, any other type a plain value.
          Long componentId = sequenceToComponentIds.get(sequence);
          if (componentId.equals((long) DataTypeBl.MULTILINE_STRING_TYPE.intValue())) {
            oldFormFieldValue.setValueLob(String.valueOf(updateValue).getBytes(StandardCharsets.UTF_8));
          } else {
            oldFormFieldValue.setValue(String.valueOf(updateValue));
          }
          newFormFieldValues.add(oldFormFieldValue);
        }
      }
      // Inserts run before the batch update, and each call is skipped when its list is empty.
      if (CollectionUtils.isNotEmpty(newFormFieldValues)) {
        formFieldValueDao.saveAll(newFormFieldValues, connection);
      }
      // The key list is checked here; it is always the same size as the value list, because both
      // are filled in the same branch.
      if (CollectionUtils.isNotEmpty(updatedFormFieldValues)) {
        formFieldValueDao.updateBatch(updatedOldFormFieldValuesForAudit.iterator(), updatedFormFieldValues.iterator(), connection);
      }
    } catch (SQLException | BoException e) {
      Logger.logException(e);
      throw new SecSignerException("Error while updating form instance field values for form instance id " + formInstanceId +
        " Reason: " + e.getLocalizedMessage(), e);
    }
  }

  @Override
  protected void doDelete(final RequestContext requestContext, final Connection connection) throws SecResultException {
    // DELETE is part of allowedMethods but is always rejected here as not allowed.
    throw methodNotAllowed();
  }

  @Override
  public StringBuilder createHtml() {
    // This resource has no HTML view, so null is returned.
    return null;
  }
}
