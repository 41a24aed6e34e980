package welroren.secsignersigg;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import welroren.bo.EMailGroup;
import welroren.bo.SigAnnotation;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowPreset;

/**
 * Base for portal handlers that build, list and start workflow portfolios. Every query and check
 * is scoped to the organisation returned by getOrgId().
 */
public abstract class WorkflowPortfolioBase extends WorkflowPortalBase {

  /**
   * Merges all rights (flag iseditor, iscreator, isuser) of rightsToAdd into the existing entry of
   * resource if both maps hold an entry with the same key. Otherwise it just adds the entry to
   * resource.
   *
   * @param resource The object at which data is copied. Must not be null.
   * @param rightsToAdd Contains the additional rights.
   */
  protected void mergeRoleFlags(Map<String, Object> resource, Map<String, Object> rightsToAdd) {
    for (Map.Entry<String, Object> entry : rightsToAdd.entrySet()) {
      if (resource.containsKey(entry.getKey())) {
        Map<String, Object> toChange = (Map<String, Object>) resource.get(entry.getKey());
        Map<String, Object> toInsert = (Map<String, Object>) entry.getValue();
        toChange.put(
            "iseditor",
            SoapUtils.or(
                MapHelper.getBoolean(toChange, "iseditor"),
                MapHelper.getBoolean(toInsert, "iseditor")));
        toChange.put(
            "iscreator",
            SoapUtils.or(
                MapHelper.getBoolean(toChange, "iscreator"),
                MapHelper.getBoolean(toInsert, "iscreator")));
        toChange.put(
            "isuser",
            SoapUtils.or(
                MapHelper.getBoolean(toChange, "isuser"),
                MapHelper.getBoolean(toInsert, "isuser")));
      } else {
        resource.put(entry.getKey(), entry.getValue());
      }
    }
  }

  /**
   * Returns the templates the user created, keyed by the text form of getId3(). Asking for another
   * user's list, or having no session user, requires the template-list right.
   */
  protected Map<String, Object> getCreatedWorkflows(
      Long userId, RequestContext requestContext, Connection con)
      throws SQLException, SecSignerException, SecResultException {
    Long sessionUserId = this.getSessionUserId();
    // The right check runs before the null check. With a null userId and a logged-in session, the
    // caller therefore needs the right before getting the 400 response.
    if (sessionUserId == null || !sessionUserId.equals(userId)) {
      this.requireRight(
          "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList",
          requestContext,
          con);
    }

    if (userId == null) {
      throw new SecResultException(
          "Cannot get list of all templates/workflows the user has created. Creator user id is null.",
          400);
    }

    Map<String, Object> workflows = new HashMap<>();
    List<Workflow> allTemplates = this.getUserCreatedTemplates(userId, requestContext, con);
    for (Workflow tmpl : allTemplates) {
      String wflIdStr = String.valueOf(tmpl.getId3());
      // A template id seen twice keeps its first converted map, so workflowToMap runs at most once
      // per id.
      Map<String, Object> wflMap = MapHelper.getValue(workflows, wflIdStr);
      if (wflMap == null) wflMap = workflowToMap(tmpl, true, requestContext, con);
      // The iscreator flag is recomputed from ownership rather than assumed from the query, so it
      // can still be false.
      boolean isCreator = WorkflowService.isOwnedBy(userId, tmpl);
      wflMap.put("iscreator", isCreator);
      workflows.put(wflIdStr, wflMap);
    }

    return workflows;
  }

  /**
   * Returns templates from getTemplatesByOthers. Each is marked iseditor=true, and iscreator comes
   * from ownership. Access follows the same rules as getCreatedWorkflows.
   */
  protected Map<String, Object> getEditableWorkflows(
      Long userId, RequestContext requestContext, Connection con)
      throws SQLException, SecSignerException, SecResultException {
    Long sessionUserId = this.getSessionUserId();
    if (sessionUserId == null || !sessionUserId.equals(userId)) {
      this.requireRight(
          "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList",
          requestContext,
          con);
    }

    if (userId == null) {
      throw new SecResultException(
          "Cannot get list of all templates/workflows the user is editor. Editor user id is null.",
          400);
    }

    Map<String, Object> workflows = new HashMap<>();
    List<Workflow> allTemplates = this.getTemplatesByOthers(userId, requestContext, con);
    for (Workflow tmpl : allTemplates) {
      String wflIdStr = String.valueOf(tmpl.getId3());

      Map<String, Object> wflMap = MapHelper.getValue(workflows, wflIdStr);
      if (wflMap == null) wflMap = workflowToMap(tmpl, true, requestContext, con);
      wflMap.put("iseditor", Boolean.TRUE);
      boolean isCreator = WorkflowService.isOwnedBy(userId, tmpl);
      wflMap.put("iscreator", isCreator);

      workflows.put(wflIdStr, wflMap);
    }

    return workflows;
  }

  /**
   * Returns templates the user may use through rights. Each is marked isuser=true, and iscreator
   * comes from ownership. The three lists are meant to be combined with mergeRoleFlags.
   */
  protected Map<String, Object> getAccessibleWorkflows(
      Long userId, RequestContext requestContext, Connection con)
      throws SQLException, SecSignerException, SecResultException {
    Long sessionUserId = this.getSessionUserId();
    if (sessionUserId == null || !sessionUserId.equals(userId)) {
      this.requireRight(
          "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList",
          requestContext,
          con);
    }

    if (userId == null) {
      throw new SecResultException(
          "Cannot get list of all templates/workflows the user is accessor/user. Accessor user id is null.",
          400);
    }

    Map<String, Object> workflows = new HashMap<>();
    List<Workflow> allTemplates = this.getTemplatesByRights(userId, requestContext, con);
    for (Workflow tmpl : allTemplates) {
      String wflIdStr = String.valueOf(tmpl.getId3());

      Map<String, Object> wflMap = MapHelper.getValue(workflows, wflIdStr);
      if (wflMap == null) wflMap = workflowToMap(tmpl, true, requestContext, con);
      wflMap.put("isuser", Boolean.TRUE);

      boolean isCreator = WorkflowService.isOwnedBy(userId, tmpl);
      wflMap.put("iscreator", isCreator);

      workflows.put(wflIdStr, wflMap);
    }

    return workflows;
  }

  /**
   * Rejects input that StringUtil does not recognise as PDF before parsing. Parse failures are
   * wrapped in a result error with the cause kept.
   */
  public static PdfDocument loadPdfDocument(byte[] document) throws SecResultException {
    if (!StringUtil.isPdf(document)) throw resultError("Workflow document does not contain a PDF");

    try {

      return new PdfDocument(document);
    } catch (ParseException | PdfException e) {
      throw resultErrorWithCause("Internal parse or PDF exception", e);
    }
  }

  /**
   * Resolves the first path argument to a template. It returns null for no argument, for "Start"
   * in any letter case, and for an unknown short name.
   */
  protected Workflow findWorkflowFromArgument(RequestContext requestContext, Connection con)
      throws SQLException, SecResultException {
    String argument = getArgument(0);
    if (argument == null) {
      return null;
    }

    if ("Start".equalsIgnoreCase(argument)) {
      return null;
    }

    Workflow template = null;

    // A numeric argument is always treated as an id, never as a short name. So a template whose
    // short name is all digits can only be found by its id.
    if (StringUtil.isInteger(argument)) {
      template = this.getWorkflow(Long.valueOf(argument), requestContext, con);
      Logger.logTrace(
          "Found workflow with shortname '"
              + template.getShortName()
              + "' and ID '"
              + template.getId3()
              + "'.");
      return template;
    }

    // Otherwise the argument is the short name of the workflow
    List<Workflow> templates = new WorkflowService(requestContext, this.getDbAdapter())
        .findTemplatesByName(argument, Boolean.TRUE, getOrgId(), con);
    // When several templates share the short name, the first one returned by the query is used.
    if (!templates.isEmpty()) {
      template = templates.get(0);
      Logger.logTrace(
          "Found workflow with shortname '"
              + template.getShortName()
              + "' and ID '"
              + template.getId3()
              + "'.");
      return template;
    }
    return null;
  }

  /**
   * Fills an already existing portfolio row from the request and prepares it for starting. The row
   * must exist: the update has to touch exactly one record, or the call fails.
   */
  protected void createAdhocWorkflow(
      Long portfolioId,
      Long emailGroupId,
      Long presetId,
      boolean deleteExisting,
      boolean importingDocument,
      RequestContext requestContext,
      Connection con)
      throws SecSignerException, SecResultException, SQLException {
    Objects.requireNonNull(portfolioId, "Cannot create adhoc workflow portfolio. Portfolio ID is null");

    WorkflPortfolio portfolio = buildPortfolioFromParams(emailGroupId, presetId, requestContext, con);

    // Unordered portfolios need the create-workflow right. Portfolios whose signer order is set to
    // true skip this check.
    if (SoapUtils.isNotTrue(portfolio.getSignerAreOrdered())) {
      this.requireRight(
          "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.createWorkflow",
          requestContext,
          con);
    }

    // A missing name is filled in before the duplicate-name check, so the generated name is
    // checked too.
    if (StringUtil.isNullOrEmpty(portfolio.getName2())) {
      String workflowName = defaultWorkflowName(portfolioId, requestContext, con);
      Logger.logTrace("Created workflow name for temporary workflow '" + workflowName + "'.");
      portfolio.setName2(workflowName);
    }

    // check if a workflow with the same name already exists
    WorkflowPortfolioJob job = new WorkflowPortfolioJob(requestContext, this.getDbAdapter());
    WorkflowConf wflConf = loadWorkflowConf(getOrgId(), requestContext, con);
    // Duplicate names are rejected only when the configuration allows workflow actions and
    // deleteExisting is false.
    if (SoapUtils.isExactlyTrue(wflConf.getAllowWorkflowAction())) {
      if (!deleteExisting && job.countPortfoliosByName(portfolio.getName2(), getOrgId(), con) > 0) {
        throw new SecResultException(
            formatMessage(
                "80000878", Collections.singletonMap("%name%", portfolio.getName2())),
            400);
      }
    }

    WorkflPortfolio idObj = new WorkflPortfolio();
    idObj.setId(portfolioId);
    long updatedPortfolios;
    try {
      updatedPortfolios = job.updatePortfolio(portfolio, idObj, con);
    } catch (BoException e) {
      throw resultErrorWithCause("Cannot update adhoc workflow portfolio", e);
    }
    if (updatedPortfolios != 1L)
      throw resultError(
          "Could not update the portfolio. Updated "
              + updatedPortfolios
              + " instances in database with ID '"
              + portfolioId
              + "'.");

    Map<String, Object> reqData = this.getRequestParams();
    savePortfolioManagers(
        portfolioId,
        toStringMapList(MapHelper.getMapList(reqData, "portfoliomanagers")),
        false,
        requestContext,
        con);
    savePortfolioObservers(
        portfolioId,
        toStringMapList(MapHelper.getMapList(reqData, "portfolioobservers")),
        false,
        requestContext,
        con);
    saveClosures(portfolioId, MapHelper.getMapList(reqData, "closures"), false, requestContext, con);

    List<Map<String, Object>> allSteps = MapHelper.getMapList(reqData, "steps");
    List<Map<String, Object>> allForms = MapHelper.getMapList(reqData, "forms");

    savePortfolioForms(portfolioId, allSteps, allForms, reqData, requestContext, con);

    Map<String, Object> allFilledForms = MapHelper.getValue(reqData, "filledForms");

    // Steps are saved after the forms, because the step data is saved together with the form list.
    // The steps are then read back from the database so that later stages see stored ids.
    savePortfolioSteps(
        portfolioId,
        allSteps,
        allForms,
        reqData,
        allFilledForms,
        deleteExisting,
        true,
        requestContext,
        con);

    List<WorkflPfStep> newlyAddedSteps =
        new WflPfStepDao(requestContext, this.getDbAdapter()).findByPortfolioId(portfolioId, con);

    // Filled form values are applied to a freshly loaded portfolio, after the steps exist.
    WorkflPortfolio filledFormPortfolio =
        getPortfolioWithFlag(portfolioId, false, requestContext, con);
    updateFilledFormValues(
        filledFormPortfolio,
        true,
        false,
        false,
        false,
        allFilledForms,
        requestContext,
        con);

    storePortfolioRedirectInfo(portfolioId, requestContext, con);

    // Meta data of the portfolio
    List<Map<String, Object>> metaData = MapHelper.getMapList(reqData, "metadata");
    requestContext.getPortfolioMetaDataService().saveMetaData(metaData, portfolioId);

    // Check if workflow portfolio starter is allowed to set the info about auto seal positions on
    // portfolio level.
    boolean starterAllowedToOverrideSealConf = false;
    // API sessions and interactive starters are governed by separate configuration switches. If
    // the matching switch is off, any autosealpos data in the request is ignored.
    if (SessionInfo.isApiSession())
      starterAllowedToOverrideSealConf =
          wflConf.getBooleanSetting("signature_portal_api_overrides_seal_config");
    else
      starterAllowedToOverrideSealConf =
          wflConf.getBooleanSetting("workflow_starter_overrides_seal_config");

    Map<String, Object> startData = null;
    if (starterAllowedToOverrideSealConf) {
      Logger.logTrace(
          "Workflow portfolio starter is allowed to override the seal config. Check for auto"
              + " seal signature positions.");
      startData = MapHelper.getValue(reqData, "autosealpos");
    } else {
      Logger.logTrace(
          "Workflow portfolio starter is not allowed to override the seal config. Do not"
              + " check auto seal signature positions.");
    }
    preparePortfolioToStart(
        portfolioId,
        newlyAddedSteps,
        allSteps,
        startData,
        reqData,
        requestContext,
        con);
  }

  /**
   * Builds an unsaved portfolio from request parameters. It does not write to the database, but it
   * throws 400 for an unknown context, email group or preset.
   */
  protected WorkflPortfolio buildPortfolioFromParams(Long emailGroupId, Long presetId, RequestContext rc, Connection c)
      throws SecResultException, SecSignerException, SQLException {
    WorkflPortfolio portfolio = new WorkflPortfolio();

    WorkflowConf wflConf = loadWorkflowConf(getOrgId(), rc, c);

    // The first parameter that is present among these names wins. For example, portfolioname beats
    // workflowname.
    String portfolioName = getFirstParamValue("portfolioname", "workflowname", "shortname");
    portfolio.setName2(portfolioName);

    // Portfolio setting startedbyname
    String startedBy = getParamValue("portfoliostartername", "startedbyname");
    if (StringUtil.isNotEmpty(startedBy)) {
      portfolio.setStartedByName(startedBy);
    }

    // An explicit context id takes precedence. In that case the emailgroup parameters are not read
    // at all.
    if (emailGroupId != null) {
      WorkflowContext context = loadWorkflowContext(emailGroupId, rc, c);
      if (context == null)
        throw new SecResultException(
            "Could not find a context with ID '" + emailGroupId + "'.", 400);
      portfolio.setWorkflowContextId(emailGroupId);
      portfolio.setWorkflowContextName(context.getShortName());
    } else {
      String emailGroupIdStr = getParamValue("emailgroup", "emailgroupid");
      String emailGroupName = getParamValue("emailgroupname");
      Long usingEmailGroupId = null;
      // An email group id must belong to the current organisation. The name is only used when no
      // id is given.
      if (emailGroupIdStr != null) {
        usingEmailGroupId = parseLongParam(emailGroupIdStr);
        EMailGroup emailGroup =
            new EMailGroupDao(rc, this.getDbAdapter()).getByIdAndOrg(usingEmailGroupId, getOrgId(), c);
        if (emailGroup == null)
          throw new SecResultException(
              "Could not find an email group with ID '" + usingEmailGroupId + "'.", 400);
      } else if (StringUtil.isNotEmpty(emailGroupName)) {
        EMailGroup eGrpt = new EMailGroupDao(rc, this.getDbAdapter())
            .findByShortName(emailGroupName, this.getOrgId(), c);
        if (eGrpt == null)
          throw new SecResultException(
              "Could not find an email group with name '" + emailGroupName + "'.", 400);
        usingEmailGroupId = eGrpt.getId3();
      }
      if (usingEmailGroupId != null) portfolio.setEMailGroupId(usingEmailGroupId);
    }

    if (presetId != null) {
      WorkflowPreset preset = findPresetById(presetId, rc, c);
      if (preset == null) {
        throw new SecResultException("Could not find a preset with ID '" + presetId + "'.", 400);
      }
      portfolio.setWorkflowPresetId(preset.getId3());
      // A preset overrides signer ordering with its direct-signature flag.
      portfolio.setSignerAreOrdered(preset.getDirectSignature());
      portfolio.setWorkflowPresetName(preset.getShortName());
    }

    String orderOfSignersStr = getParamValue("isordered", "signerareordered");
    if (orderOfSignersStr == null) {
      portfolio.setSigPosBySigner(wflConf.getAllowInitials());
    } else {
      portfolio.setSigPosBySigner(Boolean.valueOf(orderOfSignersStr));
    }

    String pdfOnlyStr = getParamValue("pdfonly");
    // The pdfonly value is kept in the deleted field. preparePortfolioToStart reads getDeleted()
    // to require .pdf document names, so both places must change together. When the parameter is
    // absent, the value comes from the configuration.
    if (pdfOnlyStr == null) portfolio.setDeleted(wflConf.getPdfOnly());
    else portfolio.setDeleted(Boolean.valueOf(pdfOnlyStr));

    String description = getParamValue("description");
    if (StringUtil.isNotEmpty(description)) portfolio.setDescription(description);

    String note = getParamValue("note");
    if (StringUtil.isNotEmpty(note)) portfolio.setNote(note);

    String noteEditableStr = getParamValue("noteedit");
    // A missing parameter yields false, because Boolean.valueOf(null) is false.
    portfolio.setNoteEdit(Boolean.valueOf(noteEditableStr));

    String department = getParamValue("department");
    if (StringUtil.isNotEmpty(department)) portfolio.setDepartment(department);

    String departmentEditableStr = getParamValue("departmentedit");
    portfolio.setDepartmentEdit(Boolean.valueOf(departmentEditableStr));

    WorkflowConf wfconf = loadWorkflowConf(this.getOrgId(), rc, c);

    // Seal settings given by the workflow starter. They are ignored if useworkflowsetting__seal
    // is false, and overriding them must be allowed in the workflow configuration.
    Boolean useWorkflowSetting__seal_bool = getBooleanParam("useworkflowsetting__seal");
    Boolean sealDocsAtEndParam = getBooleanParam("sealdocsatend");

    // An explicit useworkflowsetting__seal=false discards sealdocsatend, so the override checks
    // below are skipped. Absent or true leaves the value in effect.
    if (Boolean.FALSE.equals(useWorkflowSetting__seal_bool)) {
      sealDocsAtEndParam = null;
    }

    // Setting the value is only allowed when the configuration switch for this session type is on.
    // Otherwise the call fails with 489 rather than silently ignoring the value.
    if (hasParam("sealdocsatend") && sealDocsAtEndParam != null) {
      if (SessionInfo.isApiSession()) {
        if (wfconf.getBooleanSetting("signature_portal_api_overrides_seal_config") == false) {
          String msg =
                  "Cannot set value 'sealdocsatend' in API session. This must be allowed in the "
                  + "workflow config.";
          throw new SecResultException(msg, 489);
        }
      } else {
        // The flag is set in session of the workflow starter.
        if (wfconf.getBooleanSetting("workflow_starter_overrides_seal_config") == false) {
          String msg =
                  "Cannot set value 'sealdocsatend' by workflow starter. This must be allowed in"
                  + " the workflow config.";
          throw new SecResultException(msg, 489);
        }
      }
      portfolio.setSealDocsAtEnd(sealDocsAtEndParam);
    }

    Boolean sealDocsProtclAtEndParam = getBooleanParam("sealprotclatend");

    // Same rule as sealdocsatend, driven by the same useworkflowsetting__seal parameter.
    if (Boolean.FALSE.equals(useWorkflowSetting__seal_bool)) {
      sealDocsProtclAtEndParam = null;
    }

    if (hasParam("sealprotclatend") && sealDocsProtclAtEndParam != null) {
      if (SessionInfo.isApiSession()) {
        if (wfconf.getBooleanSetting("signature_portal_api_overrides_seal_config") == false) {
          String msg =
                  "Cannot set value 'sealprotclatend' in API session. This must be allowed in the "
                  + "workflow config.";
          throw new SecResultException(msg, 489);
        }
      } else {
        // The flag is set in session of the workflow starter.
        if (wfconf.getBooleanSetting("workflow_starter_overrides_seal_config") == false) {
          String msg =
                  "Cannot set value 'sealprotclatend' by workflow starter. This must be allowed in"
                  + " the workflow config.";
          throw new SecResultException(msg, 489);
        }
      }
      portfolio.setSealProtclAtEnd(sealDocsProtclAtEndParam);
    }

    // Workflow setting inform the workflow starter after the workflow is finished. It is ignored
    // if useworkflowsetting__wflstarter is false, and overriding it must be allowed in the
    // workflow configuration.
    Boolean useWorkflowSetting__wflstarter_bool = getBooleanParam("useworkflowsetting__wflstarter");
    Boolean informWlfStrtAtEndParam = getBooleanParam("informwlfstrtatend");

    // Controlled by useworkflowsetting__wflstarter, and checked against the mail-config switches
    // rather than the seal-config switches.
    if (Boolean.FALSE.equals(useWorkflowSetting__wflstarter_bool)) {
      informWlfStrtAtEndParam = null;
    }

    if (hasParam("informwlfstrtatend") && informWlfStrtAtEndParam != null) {
      if (SessionInfo.isApiSession()) {
        if (wfconf.getBooleanSetting("signature_portal_api_overrides_wrflstarter_mail_config") == false) {
          String msg =
                  "Cannot set value 'informwlfstrtatend' in API session. This must be allowed in "
                  + "the workflow config.";
          throw new SecResultException(msg, 489);
        }
      } else {
        // The flag is set in session of the workflow starter
        if (wfconf.getBooleanSetting("workflow_starter_overrides_wrflstarter_mail_config")
            == false) {
          String msg =
                  "Cannot set value 'informwlfstrtatend' by workflow starter. This must be allowed"
                  + " in the workflow config.";
          throw new SecResultException(msg, 489);
        }
      }
      portfolio.setInformWlfStrtAtEnd(informWlfStrtAtEndParam);
    }

    boolean sigPosBySigner = Boolean.parseBoolean(getParamValue("sigposbysigner"));
    portfolio.setPdfOnly(Boolean.valueOf(sigPosBySigner));

    // Check number of uploaded documents
    String stringValue = getParamValue("minnumofdocs");
    // A value that is not an integer raises a parameter error naming the field. An empty value
    // leaves the limit unset.
    if (!StringUtil.isNullOrEmpty(stringValue)) {
      try {
        portfolio.setMinNumOfDocs(Integer.valueOf(stringValue));
      } catch (Exception ex) {
        throw parameterError("minnumofdocs", ex);
      }
    }

    stringValue = getParamValue("maxnumofdocs");
    if (!StringUtil.isNullOrEmpty(stringValue)) {
      try {
        portfolio.setMaxNumOfDocs(Integer.valueOf(stringValue));
      } catch (Exception ex) {
        throw parameterError("maxnumofdocs", ex);
      }
    }

    return portfolio;
  }

  /**
   * Validates document counts and types, assigns document indexes and seal positions, then stores
   * steps and signers. The portfolio must pass checkPortfolioState with state 1.
   */
  final void preparePortfolioToStart(
      Long portfolioId,
      List<WorkflPfStep> newlyAddedSteps,
      List<Map<String, Object>> steps,
      Map<String, Object> startData,
      Map<String, Object> reqData,
      RequestContext requestContext,
      Connection con)
      throws SecSignerException, SQLException, SecResultException {
    if (portfolioId == null)
      throw new SecResultException(
          "Cannot prepare portfolio to be started. Portfolio ID is null.",
          400);
    // Needs at least one stored step. An empty list is a 500 error, because the steps should
    // already have been saved by the caller.
    if (CollectionUtils.isEmpty(newlyAddedSteps))
      throw new SecResultException(
          "Workflow portfolio does not have any portfolio steps.",
          500);

    Long orgId = this.getOrgId();
    WorkflPortfolio portfolio = getPortfolio(portfolioId, requestContext, con);

    loadWorkflowConf(orgId, requestContext, con);

    // Import a custom email pattern from client - if given
    if (MapHelper.hasKey(reqData, "customemailpattern")) {
      String customMailPattern = MapHelper.getValue(reqData, "customemailpattern");
      try {
        new WflPfMailPattrnDao(requestContext, this.getDbAdapter())
            .importPatterns(customMailPattern, portfolioId, con);
      } catch (BoException | SecSignerException | SQLException e) {
        Logger.logException(e);
        throw new SecResultException(
            "Failed to add the provided custom email pattern into the database!", 500);
      }
    }

    checkPortfolioState(portfolio, 1);

    // check that min/max number of docs is met
    WorkflDocumentDao wflDocDao = new WorkflDocumentDao(requestContext, getDbAdapter());
    List<WorkflDocument> list = wflDocDao.findByPortfolio(portfolio.getId3(), false, con);
    int sizeOfDocs = CollectionUtils.size(list);
    if (portfolio.getMinNumOfDocs() != null) {
      long minNumDocs = portfolio.getMinNumOfDocs();
      // Zero or negative limits mean no limit. For example, min=2 with 1 document fails, and max=3
      // with 4 documents fails.
      if (minNumDocs > 0 && minNumDocs > sizeOfDocs)
        throw new SecResultException(
            "Cannot start signature workflow. Not enough documents uploaded in the portfolio with"
                + " ID '"
                + portfolio.getId3()
                + "'. Min "
                + minNumDocs
                + " documents required.",
            400);
    }
    if (portfolio.getMaxNumOfDocs() != null) {
      long maxNumDocs = portfolio.getMaxNumOfDocs();
      if (maxNumDocs > 0 && maxNumDocs < sizeOfDocs)
        throw new SecResultException(
            "Cannot start signature workflow. To many documents in the portfolio with ID '"
                + portfolio.getId3()
                + "'. Max "
                + maxNumDocs
                + " documents allowed.",
            400);
    }

    // Check if all documents are PDF
    if (portfolio.getDeleted() && list != null) {
      for (WorkflDocument doc : list) {
        // Only the file name suffix is checked here, not the content.
        if (EnvPathUtils.endsWithAny(doc.getDocumentName(), ".pdf") == false)
          throw new SecResultException(
              "Cannot start signature workflow. Only pdf documents are allowed but portfolio"
                  + " document '"
                  + doc.getDocumentName()
                  + "' is not a pdf document.",
              400);
      }
    }

    if (con instanceof PooledConnection) {
      ((PooledConnection) con).destroy();
    }

    SigAnnotation sa = null;
    // The seal annotation template is only loaded when auto-seal positions were given.
    if (CollectionUtils.isNotEmpty(startData)) {
      sa = getSigAnnotation(4, requestContext, con);
    }

    if (!CollectionUtils.isEmpty(list)) {
      int docCount = 0;
      Map<String, Long> workflowDocNameMapping = new HashMap<>();
      List<Long> uploadedDocIds = new ArrayList<>();
      for (WorkflDocument doc : list) {
        WorkflDocument keyWflDoc = new WorkflDocument();
        keyWflDoc.setId(doc.getId3());
        WorkflDocument updateWflDoc = new WorkflDocument();
        // Indexes follow the order of findByPortfolio, starting at 0. For example, three documents
        // get 0, 1 and 2.
        updateWflDoc.setWorkflowDocIndex(Integer.valueOf(docCount));

        // Seal positions are keyed by the text form of the document id. Documents without an entry
        // get no seal annotation.
        if (startData != null && startData.containsKey(String.valueOf(doc.getId3()))) {
          Map<String, Object> tmpCopy = new HashMap<>();
          Map<String, Object> m =
              MapHelper.getValue(startData, String.valueOf(doc.getId3()));
          tmpCopy.put("top", m.get("top"));
          tmpCopy.put("left", m.get("left"));
          tmpCopy.put("width", m.get("width"));
          tmpCopy.put("height", m.get("height"));
          tmpCopy.put("page", m.get("page"));
          tmpCopy.put("sigtype", "autoseal");
          String saString = PdfAnnotationDataMapper.toEncodedString(
              createSignatureAnnotation(tmpCopy, sa, requestContext, con, doc), true);
          updateWflDoc.setSealSigAnnotation(saString);
        }

        doc.setWorkflowDocIndex(Integer.valueOf(docCount));
        uploadedDocIds.add(doc.getId3());
        workflowDocNameMapping.put(doc.getDocumentName(), doc.getId3());

        docCount++;
        try {
          // Each document update must touch exactly one row. Anything else aborts the whole start.
          long updateCount = wflDocDao.updateDocumentFiles(updateWflDoc, keyWflDoc, con);
          if (updateCount != 1) {
            throw resultError("Updated " + updateCount + " documents index. Must be exactly 1!");
          }
        } catch (BoException | SQLException | SecSignerException e) {
          Logger.logException(e);
          throw resultErrorWithCause("Cannot udpate index of workflow document", e);
        }
      }
    }

    PortfolioService portfolioService = requestContext.getPortfolioService();
    // Steps are stored once generally and once for the organisation, both with the indexed
    // document list.
    portfolioService.saveSteps(portfolioId, newlyAddedSteps, list);
    portfolioService.saveStepsForOrg(portfolioId, newlyAddedSteps, list, orgId);
    convertSigPosAnnotations(portfolio, requestContext, con);

    prepareWorkflowSigners(portfolioId, steps, newlyAddedSteps, requestContext, con);
  }

  protected List<WflPfStepSigner> getSigners(
      Long portfoliStepId, RequestContext requestContext, Connection con)
      throws SecSignerException, SQLException {
    return new WorkflowPfStepSignerDao(requestContext, this.getDbAdapter())
        .findByStep(portfoliStepId, con);
  }

  protected void insertDocument(
      WorkflDocument document, RequestContext requestContext, Connection con)
      throws BoException, SecSignerException, SQLException {
    new WorkflDocumentDao(requestContext, this.getDbAdapter()).insertDocument(document, con);
  }

  protected void updateDocument(
      WorkflDocument document, RequestContext requestContext, Connection con)
      throws SecSignerException, SQLException, LengthLimitException {
    new WorkflDocumentDao(requestContext, this.getDbAdapter()).updateDocument(document, con);
  }

  protected void setPortfolioGroup(
      Long portfolioId, Long bulkSignProcessId, RequestContext requestContext, Connection con)
      throws SecSignerException, SQLException, LengthLimitException, SecResultException {
    WorkflowPortfolioJob wflPfJ =
        new WorkflowPortfolioJob(requestContext, this.getDbAdapter());
    WorkflPortfolio portfolio = wflPfJ.getPortfolio(portfolioId, con);
    portfolio.setBulkSignProcessId(bulkSignProcessId);

    wflPfJ.deletePortfolioDependents(portfolio, con);
  }

  /**
   * Runs outside the request. It waits for the virus scanner, then either disables the portfolio
   * or starts it, using its own context and connection.
   */
  class VirusScanStartTask implements Runnable {

    private WorkflPortfolio portfolio;
    private WorkflPfStep step;
    private List<WorkflDocument> docs;
    private long waitLimitInMillis;

    VirusScanStartTask(
        WorkflPortfolio portfolio,
        WorkflPfStep step,
        List<WorkflDocument> docs,
        long waitLimitInMillis) {
      this.portfolio = portfolio;
      this.step = step;
      this.docs = docs;
      this.waitLimitInMillis = waitLimitInMillis;
    }

    @Override
    public void run() {
      try {
        // Interruption is only logged. Processing continues, so the start may happen before the
        // scan has finished.
        waitForVirusScan(waitLimitInMillis, docs);
      } catch (InterruptedException ex) {
        Logger.logError(
            "The thread to start the workflow portfolio "
                + portfolio.getId3()
                + " has been interrupted while waiting for the virus scan. Hence, the workflow"
                + " will be started too early. "
                + ex.getMessage());
      }

      // A new context is needed because this runs on another thread after the request has ended.
      RequestContext requestContext = RequestContext.createContext();
      Connection con = null;
      try {
        con = requestContext.getConnection();
        Logger.logVerbose(
            "The wait time for the virus scanner on the workflow portfolio "
                + portfolio.getId3()
                + " is up. Will check if the virus scanner has deleted any uploaded documents.");
        boolean filesRemoved =
            checkRemovedDocumentFiles(portfolio.getId3(), requestContext, con);

        // fetch current state of portfolio step
        final WorkflPfStep currentStep = getPortfolioStep(
            portfolio.getWorkflPfStepId(), requestContext, con);

        if (filesRemoved) {
          Logger.logInfo(
              "The workflow portfolio "
                  + portfolio.getId3()
                  + " will be deleted since at least one of its documents has apparently been"
                  + " removed by the virus scanner.");
          final WorkflowDisabledTask deletedPortfolio
                      = new WorkflowDisabledTask(portfolio,
                                                 25,
                                                 "The external virus scan has deleted documents of "
                                                      + "the portfolio.");

          requestContext.getPortfolioService().recordHistory(
            portfolio, currentStep, deletedPortfolio);
        } else {
          Logger.logInfo(
              "The workflow portfolio "
                  + portfolio.getId3()
                  + " will be started since the configured "
                  + (waitLimitInMillis / 1000)
                  + " seconds waiting time for the virus scanner are up and no file has been"
                  + " removed by the virus scanner.");

          // If the form update fails, the error is logged and the workflow still starts.
          try {
            updateDocumentForms(portfolio, requestContext, con);
          } catch (PdfException | ParseException | IOException | BoException ex) {
            Logger.logExceptionWithMessage(
                ex,
                "Cannot update workflow documents to current form for portfolio '"
                    + portfolio.getWorkflowId()
                    + "' before starting workflow.");
          }
          WorkflowTask task =
              WorkflowTask.create(
                  portfolio,
                  2,
                  "Started since the configured "
                      + (waitLimitInMillis / 1000)
                      + " seconds waiting time for the virus scanner are up and no file has been"
                      + " removed by the virus scanner.");

          updatePortfolioStatus(portfolio, currentStep.getId3(), task, requestContext, con);

          // Record the start in the step history
          requestContext.getStepHistoryService().recordHistory(portfolio, currentStep, task);

          // Signers are informed for the step captured at creation, while the status update uses
          // the reloaded step.
          informStepSigners(portfolio, step, true, requestContext, con);
          runPostCallbacks();
        }
        // One commit covers either branch. Any exception is passed to handleError, and the
        // connection is always released.
        requestContext.commitConnection(con);
      } catch (Exception ex) {
        Logger.logError(
            "Error in thread to inform workflow step signers after the virus scan: "
                + ex.getMessage());
        Logger.logException(ex);
        requestContext.handleError(con, ex);
        return;
      } finally {
        requestContext.releaseConnection(con);
      }
    }
  }
}
