package welroren.secsignersigg;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WrkflSgnrPattern;

/**
 * This resource implements the REST API for CRUD (Create, Read, Update, Delete)
 * operations on workflow signer pattern.
 */

public class WorkflowSignerPatternResource extends WorkflowServiceBase {

  // PUBLIC METHODS ***********************************************************

  /**
   * {@inheritDoc}
   */
  @Override
  protected Set<Integer> allowedMethods() {
    return methodsGetPostDelete;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void doGet(RequestContext requestContext, Connection dbConnection)
    throws SQLException, SecSignerException, SecResultException {

    // The URL parameter count selects the operation. Three parameters, or more than four, are
    // rejected.
    if (getPathParamCount() == 0) {
      // the workflow signer pattern list is requested
      result = listPatterns(requestContext, dbConnection);
    } else if (getPathParamCount() == 1) {
      // details for a workflow signer pattern are requested
      result = getPatternDetails(getPathParamLong(0), requestContext, dbConnection);
    }
    // the workflow signer pattern list is scoped to a portfolio and step
    else if (getPathParamCount() == 4) {
      // With four parameters, both resource IDs must resolve, otherwise this is an
      // unknown-parameter error.
      final Long portfolioId = getPathParamLong("Portfolio");
      final Long stepId = getPathParamLong("WorkflowStep");

      if (portfolioId == null || stepId == null) {
        throw unknownParameter();
      }

      result = listPatternsForWorkflowStep(portfolioId, stepId,
        requestContext, dbConnection);
    } else {
      throw wrongParameterCount();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void doPost(RequestContext requestContext, Connection dbConnection)
    throws SQLException, SecSignerException, SecResultException {

    if (getPathParamCount() == 0) {
      // create or update of the ordering of signer patterns
      if (hasParameter("order")) {
        final List<Long> order = getParamLongs("order");
        updatePatternOrder(order, requestContext, dbConnection);
      } else {
        // a new workflow signer pattern should be created
        result = createPattern(requestContext, dbConnection);
      }
    } else if (getPathParamCount() == 1) {
      // update the workflow signer pattern with the submitted ID
      updatePattern(getPathParamLong(0), requestContext, dbConnection);
    } else {
      throw wrongParameterCount();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void doDelete(RequestContext requestContext, Connection dbConnection)
    throws SQLException, SecSignerException, SecResultException {

    if (getPathParamCount() == 1) {
      // delete one or more workflow signer pattern with the submitted IDs
      deletePatterns(getUrlParamAsLongArray(0), requestContext, dbConnection);
    } else {
      throw wrongParameterCount();
    }
  }

  // META ABSTRACT IMPLEMENTATION *********************************************

  /**
   * {@inheritDoc}
   */
  @Override
  public String getPortalKey(RequestContext requestContext, Connection cnFetch) {
    return super.getPortalKey(requestContext, cnFetch);
  }

  // HTML ABSTRACT IMPLEMENTATION *********************************************

  /**
   * {@inheritDoc}
   */
  @Override
  public StringBuilder createHtml() {
    final StringBuilder dialog = new StringBuilder(
      getPatternText("pattern/pattern_workflow_signer_pattern_create_update_dialog.html"));

    // One URL parameter means result holds a single pattern map. Otherwise it holds a map of
    // patterns keyed by ID.
    if (getPathParamCount() == 1) {
      // a form with input fields of workflow signer pattern details is built
      dialog.append(getPatternText("pattern/pattern_workflow_signer_pattern_details.html"));

      final Map<String, String> patternMap = toReplaceValues(result);
      StringUtil.replaceKeysWithFlag(dialog, patternMap, false);
    } else {
      // a list of workflow signer pattern is built
      dialog.append(PatternHtmlBuilder.renderMapListView(this, result, "workflow_signer_pattern", true));
    }

    return dialog;
  }

  // PRIVATE METHODS **********************************************************

  /**
   * Lists all workflow signer patterns or filtered by context if context
   * parameter was submitted.
   *
   * @param requestContext database context
   * @param cnClient database connection
   * @return a map with a list of all workflow signer patterns
   */
  private final Map<String, Object> listPatterns(RequestContext requestContext,
    Connection cnClient)
    throws SQLException, SecSignerException, SecResultException {
    Map<String, Object> patternMap;

    if (hasParameter("context")) {
      final String contextName = getFirstParamValue("context");

      patternMap = listPatternsByContextName(contextName, requestContext,
        cnClient);
    } else {
      patternMap = listAllPatterns(requestContext, cnClient);
    }

    return patternMap;
  }

  /**
   * Retrieves all workflow signer patterns.
   *
   * Filters out workflow signer patterns which include an action type that is
   * not allowed by the workflow config.
   *
   * @param requestContext database context
   * @param cnClient database connection
   * @return a map with a list of all workflow signer patterns
   */
  private final Map<String, Object> listAllPatterns(RequestContext requestContext,
    Connection cnClient)
    throws SQLException, SecSignerException, SecResultException {
    Logger.logTrace("Get list of signature portal signer pattern.");

    final SignerPatternDao signerPatternDao = new SignerPatternDao(
      requestContext, getIdentityProvider());
    // create a filter only by the given organisation
    final WrkflSgnrPattern filter = new WrkflSgnrPattern();
    //to sort the signer patterns properly
    filter.setOrderBy("workflowContextId, wrkflContextIndex ASC");
    filter.setOrgId(getSessionOrgId());
    final List<WrkflSgnrPattern> signerPatternList = signerPatternDao.findByExample(filter,
      cnClient);

    final Map<String, Object> patternsMap = new LinkedHashMap<>();
    if (!signerPatternList.isEmpty()) {
      final WorkflowConf workflowConf = WorkflowConfService.findConfig(getSessionOrgId(),
        cnClient);

      final String lang = getLanguage();
      for (final WrkflSgnrPattern signerPattern : signerPatternList) {
        final List<WflActionOption> options = new WflActionOptionDao(
          requestContext, null).getActionOptions(signerPattern.getWorkflowActionId(), cnClient);

        // The stream collects only the type IDs; the filtering is done by the allMatch check
        // below.
        final List<Long> optionTypes = options.stream().map(
          WflActionOption::getWflActionTypeId)
          //filter out all patterns that make use of a wflActionType which is flag false
          .collect(Collectors.toList());
        // A pattern is listed only if every action type of its options is enabled. An action with
        // no options passes, because allMatch on an empty stream is true.
        if (optionTypes.stream().allMatch(
          optionType -> workflowConf.isFlagEnabledInOther(optionType.intValue())))
          {
          final Map<String, Object> patternMap = toPatternMap(signerPattern,
            lang, requestContext, cnClient);
          patternsMap.put(signerPattern.getId().toString(), patternMap);
          }
        else{
          final String message = optionTypes.stream().map(Object::toString).collect(
            Collectors.joining(", "));

          Logger.logTrace("Filter out workflow signer pattern as it uses a " +
            "workflow action type (" + message + ") which is not allowed by " +
            "the workflow config.");
        }
      }
    }

    return patternsMap;
  }

  /**
   * Lists all workflow signer pattern by given context name.
   * returns the patterns which are used in the given context
   *
   * @param contextName context name
   * @param requestContext database context
   * @param cnClient database connection
   * @return a map with a list of all workflow signer pattern by context
   */
  private final Map<String, Object> listPatternsByContextName(String contextName,
    RequestContext requestContext, Connection cnClient)
    throws SecResultException, SQLException, SecSignerException {
    final Map<String, Object> patternMap;
    final WorkflowContext signerContext;
    final Long contextId;

    // if no context name was submitted
    if (StringUtil.isNullOrEmpty(contextName)) {
      Logger.logTrace("Get list of signature portal signer pattern which are" +
        " not connected to a context.");
      // get all signer patterns without connection to a context
      patternMap = listPatternsByContextId(null, requestContext, cnClient);
    } else {
      Logger.logTrace("Get list of signature portal signer pattern for" +
        " context " + contextName);

      // otherwise a name of a business object context was submitted
      signerContext = BlFactory.getInstance(WorkflowContextService.class).findContextByName(contextName, getUserOrgId(), cnClient);

      // if the context object is null, then the context was not found
      if (signerContext != null) {
        contextId = signerContext.getId();
        // get all patterns which use the requested context
        patternMap = listPatternsByContextId(contextId, requestContext, cnClient);
      } else {
        // then the context was not found
        throw new SecResultException("Could not find a context " +
          "with name '" + contextName + "'.", HttpURLConnection.HTTP_NOT_FOUND,
          contextName);
      }
    }

    return patternMap;
  }

  /**
   * Lists all workflow signer pattern by given context id and order by index.
   * returns the patterns which are used in the given context or the patterns
   * which are separated from specific context
   *
   * Filters out workflow signer patterns which a action type that is not allowed
   * by the workflow config.
   *
   * @param contextId context id
   * @param requestContext database context
   * @param cnClient database connection
   * @return a map with a list of all workflow signer pattern
   */
  private final Map<String, Object> listPatternsByContextId(Long contextId,
    RequestContext requestContext, Connection cnClient)
    throws SQLException, SecSignerException, SecResultException {
    Logger.logTrace("Get list of signature portal signer pattern");

    final Map<String, Object> patternsMap = new LinkedHashMap<>();
    final SignerPatternDao signerPatternDao = new SignerPatternDao(
      requestContext, getIdentityProvider());
    final WrkflSgnrPattern filter = new WrkflSgnrPattern();
    filter.setOrderBy("wrkflContextIndex ASC");
    filter.setOrgId(getSessionOrgId());

    // A null contextId selects the patterns that have no context at all, through a null filter on
    // WorkflowContextId, not all patterns.
    if (contextId == null) {
      filter.setUpdateNullAttributes(new String[]{"WorkflowContextId"});
    } else {
      filter.setWorkflowContextId(contextId);
    }
    final List<WrkflSgnrPattern> signerPatternList = signerPatternDao.findByExample(filter,
      cnClient);

    if (!signerPatternList.isEmpty()) {
      // the workflow config decides which action types are allowed
      final WorkflowConf workflowConf = WorkflowConfService.findConfig(getSessionOrgId(),
        cnClient);

      final String lang = getLanguage();
      // Each pattern is checked against the context looked up by contextId, or against null
      // for patterns without a context.
      WorkflowContext context = null;
      if (contextId != null) {
        context = BlFactory.getInstance(WorkflowContextService.class).findContextById(contextId,
          getUserOrgId(), cnClient);
      }
      for (final WrkflSgnrPattern signerPattern : signerPatternList) {
        // Only a single action type per pattern is checked here. listAllPatterns checks every
        // option type of the action. A null type ID would throw on intValue.
        final Long optionType = new WflActionOptionDao(requestContext, null)
          .getActionTypeId(signerPattern.getWorkflowActionId(), cnClient);

        if (workflowConf.isFlagEnabledFor(context, optionType.intValue())){
          final Map<String, Object> patternMap = toPatternMap(signerPattern,
            lang, requestContext, cnClient);
          patternsMap.put(signerPattern.getId().toString(), patternMap);
        } else {
          Logger.logTrace("Filter out workflow signer pattern as it uses a " +
            "workflow action type (" + optionType +
            ") which is not allowed by used context and the workflow config.");
        }
      }
    }

    return patternsMap;
  }

  /**
   * Lists all workflow signer pattern by given portfolio id and step id.
   *
   * Filters out workflow signer patterns which include an action type that is
   * not allowed.
   *
   * @param portfolioId portfolio id
   * @param stepId workflow step id
   * @param requestContext database context
   * @param cnClient database connection
   * @return a map with a list of all workflow signer pattern
   */
  private final Map<String, Object> listPatternsForWorkflowStep(Long portfolioId,
    Long stepId, RequestContext requestContext, Connection cnClient)
    throws SecResultException, SQLException, SecSignerException {
    final WorkflPortfolio portfolio = getPortfolio(portfolioId,
      requestContext, cnClient);
    checkPortfolioAccess(portfolio, stepId,
      "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.getSignaturePortalWorkflowSignerPatternList",
      true, true, requestContext, cnClient);

    return listPatternsByContextId(portfolio.getWorkflowContextId(), requestContext,
      cnClient);
  }

  /**
   * Get details of selected workflow signer pattern.
   *
   * @param patternId workflow signer pattern identifier
   * @param requestContext database context
   * @param cnClient database connection
   * @return workflow signer pattern details as map object
   */
  private final Map<String, Object> getPatternDetails(Long patternId,
    RequestContext requestContext, Connection cnClient)
    throws SecResultException, SQLException, SecSignerException {

    requireRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.getSignaturePortalWorkflowSignerPatternDetails",
      requestContext, cnClient);

    Logger.logTrace("Get details of signature portal signer pattern " +
      "with ID '" + patternId + "'");

    final SignerPatternDao signerPatternDao = new SignerPatternDao(
      requestContext, getIdentityProvider());

    WrkflSgnrPattern signerPattern;
    try {
      signerPattern = signerPatternDao.getById(patternId, cnClient);
    } catch (Exception e) {
      throw notFound("WrkflSgnrPattern", patternId, e);
    }

    // is resulting workflow signer pattern is null, an error message should be shown
    if (!belongsToOrg(signerPattern)) {
      throw notFound("WrkflSgnrPattern", patternId);
    }

    final String lang = getLanguage();
    return toPatternMap(signerPattern, lang, requestContext, cnClient);
  }

  /**
   * Create a new workflow signer pattern.
   *
   * @param requestContext database context
   * @param cnClient database connection
   * @return created workflow signer pattern as map object
   */
  private final Map<String, Object> createPattern(RequestContext requestContext,
    Connection cnClient)
    throws SecResultException, SecSignerException, SQLException {

    requireRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.createSignaturePortalWorkflowSignerPattern",
      requestContext, cnClient);

    Logger.logTrace("Create new signature portal signer pattern");

    final WrkflSgnrPattern signerPattern = buildPattern(false, null, requestContext, cnClient);

    final SignerPatternDao signerPatternDao = new SignerPatternDao(
      requestContext, getIdentityProvider());
    try {
      signerPatternDao.insert(signerPattern, cnClient);
    } catch (BoException e) {
      throw internalError("Cannot insert workflow signer pattern", e);
    }

    final String lang = getLanguage();
    return toPatternMap(signerPattern, lang, requestContext, cnClient);
  }

  /**
   * Update above selected workflow signer pattern.
   *
   * @param patternId workflow signer pattern identifier
   * @param requestContext database context
   * @param cnClient database connection
   */
  private final void updatePattern(Long patternId, RequestContext requestContext,
    Connection cnClient)
    throws SecResultException, SecSignerException, SQLException {

    requireRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.updateSignaturePortalWorkflowSignerPattern",
      requestContext, cnClient);

    Logger.logTrace("Update signature portal signer pattern with ID " +
      "'" + patternId + "'");

    final SignerPatternDao signerPatternDao = new SignerPatternDao(
      requestContext, getIdentityProvider());

    WrkflSgnrPattern oldPattern;
    try {
      oldPattern = signerPatternDao.getById(patternId, cnClient);
    } catch (Exception e) {
      throw notFound("WrkflSgnrPattern", patternId, e);
    }

    // is resulting workflow signer pattern is null, an error message should be shown
    if (!belongsToOrg(oldPattern)) {
      throw notFound("WrkflSgnrPattern", patternId);
    }

    // This object is the filter for the update, not the new values. It restricts the write to this
    // ID within the current organisation.
    final WrkflSgnrPattern pattern = new WrkflSgnrPattern();
    pattern.setId(patternId);
    pattern.setOrgId(getSessionOrgId());

    final WrkflSgnrPattern signerPattern = buildPattern(true, oldPattern, requestContext,
      cnClient);

    try {
      signerPatternDao.update(signerPattern, pattern, cnClient);
    } catch (BoException e) {
      throw internalError("Cannot update workflow signer pattern", e);
    }
  }

  /**
   * Update the order of the workflow signer patterns.
   * Get a list of IDs of workflow signer patterns and update the index of each
   * pattern according to the order of the IDs.
   *
   * @param ids list of workflow signer pattern identifier
   * @param requestContext database context
   * @param cnClient database connection
   */
  private final void updatePatternOrder(List<Long> ids, RequestContext requestContext,
    Connection cnClient)
    throws SecResultException, SecSignerException, SQLException {

    requireRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.updateSignaturePortalWorkflowSignerPattern",
    requestContext, cnClient);

    Logger.logTrace("Update signature portal signer pattern order.");

    // An empty or missing order list is a no-op, but the right is still checked before this.
    if (!CollectionUtils.isNotEmpty(ids)) {
      return;
    }

    final SignerPatternDao signerPatternDao = new SignerPatternDao(
      requestContext, getIdentityProvider());

    // update with new order-index
    long newIndex = 0;
    for (final Long id : ids) {

      // the filter selects the pattern by its ID
      final WrkflSgnrPattern filter = new WrkflSgnrPattern();
      filter.setId(id);
      filter.setOrgId(getSessionOrgId());

      // update the order-index and change only this value
      final WrkflSgnrPattern pattern = new WrkflSgnrPattern();
      pattern.setWrkflContextIndex((int) newIndex++);

      try {
        signerPatternDao.update(pattern, filter, cnClient);
      } catch (BoException e) {
        throw internalError(
          "Cannot update workflow signer pattern order", e);
      }
    }
  }

  /**
   * Delete one or multiple workflow signer pattern.
   *
   * @param patternIds array of workflow signer pattern identifier
   * @param requestContext database context
   * @param cnClient database connection
   */
  private final void deletePatterns(Long[] patternIds, RequestContext requestContext,
    Connection cnClient)
    throws SecResultException, SecSignerException, SQLException {

    requireRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.deleteSignaturePortalWorkflowSignerPattern",
      requestContext, cnClient);

    Logger.logTrace("Delete signature portal signer pattern with ID " +
      "'" + Arrays.toString(patternIds) + "'");

    final SignerPatternDao signerPatternDao = new SignerPatternDao(
      requestContext, getIdentityProvider());

    for (final Long patternId : patternIds) {
      WrkflSgnrPattern signerPattern;
      try {
        signerPattern = signerPatternDao.getById(patternId, cnClient);
      } catch (Exception e) {
        throw notFound("WrkflSgnrPattern", patternId, e);
      }
      if (!belongsToOrg(signerPattern)) {
        throw notFound("WrkflSgnrPattern", patternId);
      }
    }

    // All IDs are checked for existence and organisation in the loop above before any delete runs.
    // A single unknown or foreign ID therefore fails the whole request instead of leaving a
    // partial delete behind.
    for (final Long patternId : patternIds) {
      // delete the specific workflow signer
      signerPatternDao.deleteSignerPattern(patternId, cnClient);
    }
  }

  /**
   * Checks whether the given workflow signer pattern exists and belongs to the
   * organisation of the current request.
   *
   * @param signerPattern workflow signer pattern, may be null
   * @return true if the pattern belongs to the current organisation
   */
  private boolean belongsToOrg(WrkflSgnrPattern signerPattern) {
    return signerPattern != null
      && Objects.equals(signerPattern.getOrgId(), getSessionOrgId());
  }

  /**
   * Builds a Workflow Signer Pattern Object from the given parameters and
   * can be used for either creating a new workflow signer pattern or update
   * an existing one.
   *
   * @param update true for update workflow signer pattern and false for create
   *               a new workflow signer pattern
   * @param oldPattern when only updating, this WrkflSgnrPattern should not be
   *                   null and be filled with the value of the db
   * @param requestContext database context
   * @param cnClient database connection
   * @return Workflow Signer Pattern Object
   */
  private final WrkflSgnrPattern buildPattern(boolean update,
    WrkflSgnrPattern oldPattern, RequestContext requestContext, Connection cnClient)
    throws SecResultException, SQLException, SecSignerException {

    final WrkflSgnrPattern pattern = new WrkflSgnrPattern();
    pattern.setOrgId(getSessionOrgId());
    pattern.setActive(Boolean.TRUE);
    // The index defaults to 0 unless wrkflcontextindex is given.
    pattern.setWrkflContextIndex(0);

    final String signerPatternName = getFirstParamValue("signerpatternname");
    pattern.setName(signerPatternName);

    if (StringUtil.isNullOrEmpty(pattern.getName())) {
      throw new SecResultException("No name for signer pattern given.",
        HttpURLConnection.HTTP_BAD_REQUEST);
    }

    final List<String> requiredAttributes = new ArrayList<>();

    // the id of a workflow context
    final String workflowContextName = getFirstParamValue("workflowcontext");
    // can throw a SQLException
    if (!StringUtil.isNullOrEmpty(workflowContextName)) {
      // The workflowcontext parameter carries an ID despite its variable name. A non-numeric value
      // throws NumberFormatException, and an unknown ID leaves the context unset.
      final WorkflowContext workflowContext = BlFactory.getInstance(WorkflowContextService.class).findContextById(Long.valueOf(workflowContextName),
        getUserOrgId(), cnClient);
      if (workflowContext != null) {
        pattern.setWorkflowContextId(workflowContext.getId());
      }
    }

    // On update, a missing or unknown context must be written as an explicit null. Otherwise the
    // update would keep the old context.
    if (update && pattern.getWorkflowContextId() == null) {
      // an empty workflow context id is set explicitly on update
      requiredAttributes.add("workflowContextId");
    }

    // the custom order of the workflow signer pattern inside a workflow context
    final String wrkflContextIndex = getFirstParamValue("wrkflcontextindex");
    if (!StringUtil.isNullOrEmpty(wrkflContextIndex)) {
      pattern.setWrkflContextIndex(Integer.valueOf(wrkflContextIndex));
    }

    // the workflow signer type id
    final String wflSignerTypeId = getFirstParamValue("wflsignertype");
    if (!StringUtil.isNullOrEmpty(wflSignerTypeId)) {
      pattern.setWflSignerType(Integer.valueOf(wflSignerTypeId));
    } else if (!hasParameter("placeholder")) {
      throw new SecResultException("The workflow signer type id is null.",
        HttpURLConnection.HTTP_BAD_REQUEST);
    }

    if (hasParameter("placeholderextern")){
      pattern.setPlaceHolderExtern(Boolean.valueOf(getFirstParamValue("placeholderextern")));
    }

    // A true placeholder flag overrides any submitted signer type with type 4.
    if (hasParameter("placeholder") &&
      Boolean.parseBoolean(getFirstParamValue("placeholder"))) {
      pattern.setWflSignerType(Integer.valueOf(4));
    }

    // This unboxes the signer type. It is set either from wflsignertype or by the placeholder
    // flag. If the placeholder parameter is present but not "true" and no signer type is given,
    // this throws a NullPointerException.
    if (pattern.getWflSignerType().intValue() != 4) {
      // only a placeholder can be extern
      pattern.setPlaceHolderExtern(Boolean.FALSE);
    }

    final StepSignerResolver workflowActionDao = new StepSignerResolver(RequestContext.getInstance(), null);

    // Read the action alternatives from the signature portal request
    final Triple<List<Long>, List<Long>, List<Long>> alternativeTypes =
      readActionAlternatives();

    final List<Long> accessTypeIds = alternativeTypes.getFirst();
    final List<Long> wflActionTypeIds = alternativeTypes.getSecond();
    final List<Long> sigApprovalIds = alternativeTypes.getThird();

    final Long workflowActionId;
    try {
      // Find or create a meaningful action ID from the action alternatives
      workflowActionId = workflowActionDao.insertActions(
        accessTypeIds,
        wflActionTypeIds,
        sigApprovalIds,
        cnClient
      );
    } catch (BoException e) {
      Logger.logException(e);
      // Action creation failures are rethrown as an SQLException, so the caller handles them like
      // database errors.
      throw new SQLException("Can't create WorkflowAction: " + e.getMessage());
    }
    // On update the pattern is first pointed at the new action and only then is the old action
    // deleted, so no row ever references a deleted action. Reversing the order would break the
    // foreign key. If findOrCreateAction returned the same ID as the old action, the deleteAction
    // call here would target the action the pattern now uses.
    if (update) {
      final WrkflSgnrPattern filterNull = new WrkflSgnrPattern();
      filterNull.setId(oldPattern.getId());
      filterNull.setOrgId(getSessionOrgId());

      // Point the pattern to the new workflow action first
      // to allow for deletion of the old workflowactionid without violating database constraints
      final WrkflSgnrPattern workflowSignerPatternUpdate = new WrkflSgnrPattern();
      workflowSignerPatternUpdate.setWorkflowActionId(workflowActionId);

      final SignerPatternDao signerPatternDao = new SignerPatternDao(
        requestContext, getIdentityProvider());

      try {
        signerPatternDao.update(workflowSignerPatternUpdate,
          filterNull, cnClient);
      } catch (BoException e) {
        throw internalError(
          "Cannot update workflow signer pattern to null the fk to workflowaction", e);
      }

      // delete the old workflow action
      workflowActionDao.deleteWithOptions(oldPattern.getWorkflowActionId(), cnClient);
    }

    // Set the foreign key to the action alternatives in the pattern
    pattern.setWorkflowActionId(workflowActionId);

    // An absent parameter counts as false. Only the exact value "1"
    // counts as true.
    final boolean selectAccess = "1".equals(getFirstParamValue("signerselectaccess"));
    pattern.setSignerSelectAccess(selectAccess);

    final boolean selectAction = "1".equals(getFirstParamValue("signerselectaction"));
    pattern.setSignerSelectAction(selectAction);


    // Set the flag that access and signature approval are the same
    final boolean accessEqualsSigApp = Boolean.parseBoolean(
      getFirstParamValue("accessequalssigapp"));
    pattern.setAccessEqualsSigApp(accessEqualsSigApp);
    // If the flag is set, validate that the alternatives comply to the rule
    if (accessEqualsSigApp) {
      final int numAccess = accessTypeIds.size();
      final int numApprovals = sigApprovalIds.size();

      if (numAccess != numApprovals) {
        throw new SecResultException(
          "The access protection method should be the same as the signature " +
            "approval method, but there are " + numAccess + " access protections" +
            " and " + numApprovals + " signature approvals."
        );
      }

      for (int i = 0; i < accessTypeIds.size(); i++) {
        if (accessTypeIds.get(i).intValue() != sigApprovalIds.get(i).intValue()) {
          final Long access = accessTypeIds.get(i);
          final Long approval = sigApprovalIds.get(i);
          throw new SecResultException(
            "The access protection method should be the same as the signature " +
              "approval method, but the alternative " + (i + 1)+ " " +
              "has a access protections of type \"" + WorkflAccessTypeDao
              .typeToCode(access.intValue()) + "\" and a signature approval of" +
              " type  \"" + WorkflAccessTypeDao
              .typeToCode(approval.intValue()) + "\""
          );
        }
      }

      if (selectAccess) {
        throw new SecResultException(
          "The access protection method should be the same as the signature " +
            "approval method, but in this case the person who selects the access " +
            "protection alternative must be the starter.",
          HttpURLConnection.HTTP_BAD_REQUEST);
      }

      if (selectAction) {
        throw new SecResultException(
          "The access protection method should be the same as the signature " +
            "approval method, but in this case the person who selects the signature " +
            "approval alternative must be the starter.",
          HttpURLConnection.HTTP_BAD_REQUEST);
      }

      if (wflActionTypeIds.stream().distinct().count() != 1) {
        throw new SecResultException(
          "The access protection method should be the same as the signature " +
            "approval method, but in this case only one action type is allowed but " +
          wflActionTypeIds.stream().distinct().count() + " actions are currently " +
            "selected.",
          HttpURLConnection.HTTP_BAD_REQUEST);
      }
    }

    // Signer type 3, or type 4 with placeholderExtern, may not use action type 3. The request is
    // rejected with status 493.
    if ((pattern.getWflSignerType().intValue() == 3
      || (pattern.getWflSignerType().intValue() == 4 && Boolean.TRUE.equals(pattern.getPlaceHolderExtern())))
      && wflActionTypeIds
      .stream().anyMatch(id -> id.intValue() == 3
      // "Sign by server"
    )
    ) {
      throw new SecResultException("An external signer cannot sign locally at this server with a server certificate.",
        493);
    }

    // This checks the raw parameter, not the pattern's type, so a placeholder override to type 4
    // does not trigger the rule.
    if (wflSignerTypeId != null
      && Integer.parseInt(wflSignerTypeId) == 1
      // signer type 1 only allows access type 1
      && accessTypeIds
      .stream().anyMatch(id -> id.intValue() != 1
      )
    ) {
      throw new SecResultException(
        getMessage("71000360"),
        HttpURLConnection.HTTP_BAD_REQUEST);
    }

    pattern.setMustSetNote(Boolean.valueOf(getFirstParamValue("mustsetnote")));

    pattern.setNote(getFirstParamValue("note"));

    // On update, an empty note is nulled explicitly in the same way as the context.
    if (update && StringUtil.isNullOrEmpty(pattern.getNote())) {
      requiredAttributes.add("note");
    }
    if (update && !requiredAttributes.isEmpty()) {
      // the collected empty attributes are set explicitly on update
      pattern.setUpdateNullAttributes(requiredAttributes.toArray(new String[0]));
    }


    return pattern;
  }

  /**
   * Parse the access and action type alternatives from the signature portal rest
   * request.
   *
   * @return triple containing 3 lists for access, action and signature approval
   *         types.
   */
  private Triple<List<Long>, List<Long>, List<Long>> readActionAlternatives()
    throws SecResultException {
    final List<Long> accessTypeIds = new LinkedList<>();
    final List<Long> wflActionTypeIds = new LinkedList<>();
    final List<Long> sigApprovalIds = new LinkedList<>();

    // Read the action types and the signature approval type
    if (getFirstParamValue("wflactiontypeid") != null && getFirstParamValue("wrkflsigapprovalid") != null) {
      wflActionTypeIds.add(
        Long.valueOf(
          getFirstParamValue("wflactiontypeid")
        )
      );
      sigApprovalIds.add(
        Long.valueOf(
          getFirstParamValue("wrkflsigapprovalid")
        )
      );
    } else {
      // Indexed parameters are read from column 0 upward and stop at the first column where either
      // of the pair is missing. A gap therefore drops all later columns. The unindexed pair takes
      // precedence over this loop.
      for (int column = 0; getFirstParamValue("wflactiontypeid" + column) != null &&
        getFirstParamValue("wrkflsigapprovalid" + column) != null; column++) {
        wflActionTypeIds.add(
          Long.valueOf(
            getFirstParamValue("wflactiontypeid" + column)
          )
        );
        sigApprovalIds.add(
          Long.valueOf(
            getFirstParamValue("wrkflsigapprovalid" + column)
          )
        );
      }
    }

    // Both action types and signature approvals must be set
    if (wflActionTypeIds.isEmpty() || sigApprovalIds.isEmpty()) {
      throw new SecResultException(
        "The workflow action type id or the sig approval type id is null.",
        HttpURLConnection.HTTP_BAD_REQUEST);
    }

    // Read the access alternatives
    if (getFirstParamValue("wrkflstepaccessid") != null) {
      accessTypeIds.add(Long.valueOf(getFirstParamValue("wrkflstepaccessid")));
    } else {
      // Access alternatives are counted independently of the action columns, so their number can
      // differ from the approvals unless accessequalssigapp is set.
      for (int i = 0; getFirstParamValue("wrkflstepaccessid" + i) != null; i++) {
        accessTypeIds.add(Long.valueOf(getFirstParamValue("wrkflstepaccessid" + i)));
      }
    }

    // At least one access type id must be set
    if (accessTypeIds.isEmpty()) {
      throw new SecResultException(
        "The workflow access protection type id is null.",
        HttpURLConnection.HTTP_BAD_REQUEST);
    }

    return Triple.of(
      accessTypeIds,
      wflActionTypeIds,
      sigApprovalIds
    );
  }

  /**
   * Map a WrkflSgnrPattern BO to an api representation containing names,
   * identifiers and configuration attributes of linked objects.
   *
   * @param signerPattern The signer pattern to convert
   * @param lang The language to use for all messages
   * @param requestContext database context
   * @param connection database connection
   * @return Map of names and attributes
   */
  private Map<String, Object> toPatternMap(WrkflSgnrPattern signerPattern,
    String lang, RequestContext requestContext, Connection connection)
    throws SQLException, SecSignerException {
    // convert the signer pattern to a map
    final Map<String, Object> patternMap = boToMap(signerPattern);
    patternMap.put("name", signerPattern.getName());
    patternMap.put("signerpatternname", signerPattern.getName());

    // load names and ids of linked types
    final WflActionOptionDao wflActionOptionDao = new WflActionOptionDao(
      requestContext, null);
    final Long orgId = getSessionOrgId();
    final List<WflActionOption> actionOptions = wflActionOptionDao
      .getActionOptions(signerPattern.getWorkflowActionId(), connection);
    // Action and approval names use only the filtered options, while access names use all options
    // with duplicates removed. The lists may therefore differ in length.
    final List<WflActionOption> validActionOptions
      = WflActionOptionDao.filterByAccessType(actionOptions);

    // the workflow action type
    final String actionTypes = validActionOptions.stream()
      .map(WflActionOption::getWflActionTypeId)
      .map(id -> SignatureMessages.getWorkflowActionMessage(id.intValue(), lang, orgId))
      .collect(Collectors.joining(", "));
    // The signature approval type
    final String sigApprovals = validActionOptions.stream()
      .map(WflActionOption::getSigApprovalId)
      .map(id -> SignatureMessages.getActionMessage(id.intValue(), lang, orgId))
      .collect(Collectors.joining(", "));
    // the access protection type
    final String accessTypes = actionOptions.stream()
      .map(WflActionOption::getAccessTypeId)
      .distinct()
      .map(id -> SignatureMessages.getActionMessage(id.intValue(), lang, orgId))
      .collect(Collectors.joining(", "));
    patternMap.put("wflactiontypename", actionTypes);
    patternMap.put("wrkflsigapprovalname", sigApprovals);
    patternMap.put("wrkflstepaccessname", accessTypes);

    // The ids can be sent to the client for optimized updates
    final String actionTypeIds = validActionOptions.stream()
      .map(WflActionOption::getWflActionTypeId)
      .map(Object::toString)
      .collect(Collectors.joining(", "));
    final String sigApprovalIds = validActionOptions.stream()
      .map(WflActionOption::getSigApprovalId)
      .map(Object::toString)
      .collect(Collectors.joining(", "));
    final String accessTypeIds = actionOptions.stream()
      .map(WflActionOption::getAccessTypeId)
      .distinct()
      .map(Object::toString)
      .collect(Collectors.joining(", "));
    // These comma-joined ID strings overwrite any same-named keys produced by boToMap.
    patternMap.put("wflactiontypeid", actionTypeIds);
    patternMap.put("wrkflsigapprovalid", sigApprovalIds);
    patternMap.put("wrkflstepaccessid", accessTypeIds);

    patternMap.put("wflsignertypename", SignatureMessages.getStatusMessage(
      signerPattern.getWflSignerType(), lang, orgId
    ));

    WorkflowContext signerContext = null;

    if (signerPattern.getWorkflowContextId() != null) {
      signerContext = new WorkflowContextService(requestContext,
        getIdentityProvider()).findContextById(signerPattern.getWorkflowContextId(), orgId, connection);
    }

    if (signerContext != null) {
      patternMap.put("contextname", signerContext.getName());
      patternMap.put("contextid", signerContext.getId());
    } else {
      patternMap.put("contextname", null);
      patternMap.put("contextid", null);
    }
    return patternMap;
  }
}
