package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import welroren.bo.SigAnnotation;
import welroren.forms.bo.FormInstance;
import welroren.forms.bo.FormWorkflPfStep;
import welroren.workflow.bo.WflDocSigAnnot;
import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WorkflClosure;
import welroren.workflow.bo.WorkflDocAccess;
import welroren.workflow.bo.WorkflDocPattern;
import welroren.workflow.bo.WorkflDocTmplt;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfClosure;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowPreset;
import welroren.workflow.bo.WorkflowStep;

public abstract class WorkflowPortfolioBase extends WorkflowPortalBase {

    /**
     * Start workflow in the given portfolio.
     * <p>
     * The method will copy the workflow template documents into the workflow portfolio.
     */
    protected void startWorkflow(Long workflowId, Long portfolioId, Long contextId, Long presetId, //NOSONAR
            List<WorkflowStep> pfSteps, List<Map<String, Object>> sigPositions,
            List<Map<String, Object>> fieldDefinitions, Map<String, Object> params, CardRequest loginRequest,
            RequestContext requestContext, Connection conn)
            throws SecSignerException, SQLException, SecResultException {
        // A portfolio must exist beforehand; documents are uploaded into it before the workflow is
        // started.
        if (portfolioId == null) {
            throw new SecResultException("Workflow with ID '" + workflowId + "' shall be started but no portfolio is "
                    + "known. Portfolio ID is null.", 400);
        }

        Workflow workflow = getWorkflow(workflowId, requestContext, conn);
        WorkflowConf conf = loadWorkflowConf(getConfigParams(), requestContext, conn);

        // Steps supplied by the caller take precedence; only a null or empty list falls back to
        // the steps stored for the workflow, and if both are empty the start fails.
        if (pfSteps == null || pfSteps.isEmpty()) {
            // load the steps of the given workflow.
            pfSteps = new WorkflowStepDao(requestContext, getDbAdapter()).findByWorkflowId(workflowId, conn);
        }
        if (CollectionUtils.isEmpty(pfSteps)) {
            throw new SecResultException("Workflow does not have any steps.", 500);
        }

        WorkflPortfolio portfolio = getPortfolio(portfolioId, requestContext, conn);
        boolean isLoggedIn = true;
        Map<String, Object> filledForms = MapHelper.getValue(params, new String[] {"filledForms" });
        // Called with the logged-in flag always true in this method; the filled forms are passed
        // so the state check can take them into account.
        checkPortfolioState(portfolio, false, false, false, isLoggedIn, filledForms, requestContext, conn);

        storePortfolioRedirectInfo(portfolioId, requestContext, conn);

        // store the custom email pattern (if given)
        if (MapHelper.hasKey(params, "customemailpattern")) {
            String customEmailPattern = MapHelper.getValue(params, new String[] {"customemailpattern" });
            try {
                WorkflPfMailPattrnDao emailDao = new WorkflPfMailPattrnDao(requestContext, getDbAdapter());
                emailDao.insertPattern(customEmailPattern, portfolioId, conn);
            } catch (BoException | SecSignerException | SQLException e) {
                Logger.error(e);
                throw new SecResultException("Failed to add the provided custom email pattern into the database!",
                        500);
            }
        }

        // Templates are loaded up front because their count is needed for the document limits and
        // the index offset below.
        List<WorkflDocTmplt> templateDocs = copyTemplateDocumentsOf(workflow, requestContext, conn);

        WorkflPortfolio updatePortfolio = new WorkflPortfolio();
        updatePortfolio.setWorkflowId(workflow.getId());
        updatePortfolio.setTenantId(workflow.getTenantId());
        updatePortfolio.setDisplayName(workflow.getDisplayName());
        // write email config of workflow into portfolio if allowed by workflow configuration
        boolean isAllowedToOverrideWflMail = permissionChecker.isSignaturePortalApi()
                ? conf.isEnabled("signature_portal_api_overrides_wrflstarter_mail_config")
                : conf.isEnabled("workflow_starter_overrides_wrflstarter_mail_config");
        if (isAllowedToOverrideWflMail) {
            updatePortfolio.setSendStarterMail(workflow.getSendStarterMail());
        } else {
            updatePortfolio.setSendStarterMail(null);
        }
        // write autoseal config into portfolio if allowed by workflow configuration
        boolean isAllowedToOverrideConfig = permissionChecker.isSignaturePortalApi()
                ? conf.isEnabled("signature_portal_api_overrides_seal_config")
                : conf.isEnabled("workflow_starter_overrides_seal_config");
        if (isAllowedToOverrideConfig) {
            updatePortfolio.setAutoSeal(workflow.getAutoSeal());
            updatePortfolio.setAutoSealTimestamp(workflow.getAutoSealTimestamp());
        } else {
            updatePortfolio.setAutoSeal(null);
            updatePortfolio.setAutoSealTimestamp(null);
        }
        updatePortfolio.setExpiryDays(workflow.getExpiryDays());
        // use the note parameter if given, else the note of the workflow
        String note = getRequestParam(new String[] {"note" });
        if (StringUtil.isNotEmpty(note)) {
            updatePortfolio.setNote(note);
        } else {
            updatePortfolio.setNote(workflow.getNote());
        }
        // set workflow starter
        if (loginRequest != null && loginRequest.isLoggedIn()) {
            updatePortfolio.setStarterUserId(UserIdService.CARD_USER_ID);
            String starterName = "";
            ProfileData loginUserProfile = loginRequest.getProfile();
            if (loginUserProfile != null) {
                starterName = StringUtil.joinNonEmpty(" ",
                        new String[] {loginUserProfile.getFirstName(), loginUserProfile.getLastName() });
            }
            updatePortfolio.setStarterName(starterName);
        }

        String startedByName = getRequestParam(new String[] {"portfoliostartername", "startedbyname" });
        if (StringUtil.isNotEmpty(startedByName)) {
            updatePortfolio.setStarterName(startedByName);
        }

        if (loginRequest != null) {
            updatePortfolio.setStarterName("Server");
        }

        String portfolioName = getRequestParam(new String[] {"portfolioname", "workflowname" });
        if (StringUtil.isNotEmpty(portfolioName)) {
            updatePortfolio.setName(portfolioName);
        } else {
            updatePortfolio.setName(workflow.getName());
        }

        // A context ID given by the caller must match the workflow's context if the workflow has
        // one; the loaded context also overrides the tenant ID taken from the workflow.
        if (contextId != null || workflow.getContextId() != null) {
            if (contextId != null && workflow.getContextId() != null //
                    && !contextId.equals(workflow.getContextId())) {
                throw new SecResultException(
                        "Cannot start signature portal workflow. The given context id does not match the workflow" //
                                + " context id.");
            }
            Long contextIdToLoad = contextId != null ? contextId : workflow.getContextId();
            WorkflowContext contextToEmbed = loadWorkflowContext(contextIdToLoad, requestContext, conn);
            if (contextToEmbed != null) {
                updatePortfolio.setContextId(contextToEmbed.getId());
                updatePortfolio.setTenantId(contextToEmbed.getTenantId());
            }
        }

        if (workflow.getContextId() != null) {
            if (contextId != null //
                    && !contextId.equals(workflow.getContextId())) {
                throw new SecResultException(
                        "Cannot start signature portal workflow. The given context id does not match the workflow" //
                                + " context id.");
            }

            Long contextIdToLoad = contextId != null ? contextId : workflow.getContextId();
            WorkflowContext contextToEmbed = loadWorkflowContext(contextIdToLoad, requestContext, conn);
            if (contextToEmbed != null) {
                updatePortfolio.setContextId(contextToEmbed.getId());
                updatePortfolio.setTenantId(contextToEmbed.getTenantId());
            }
        }

        // An explicit preset must match the workflow's preset when both are set; a found preset
        // replaces the display name taken from the workflow.
        if (presetId != null || workflow.getPresetId() != null) {
            if (presetId != null && workflow.getPresetId() != null //
                    && !presetId.equals(workflow.getPresetId())) {
                throw new SecResultException(
                        "Cannot start signature portal workflow. The given context id does not match the workflow" //
                                + " context id.");
            }
            Long presetIdToLoad = presetId != null ? presetId : workflow.getPresetId();
            WorkflowPreset presetToEmbed = loadPreset(presetIdToLoad, requestContext, conn);
            if (presetToEmbed != null) {
                updatePortfolio.setPresetId(presetToEmbed.getId());
                updatePortfolio.setPresetSettings(presetToEmbed.getSettings());
                updatePortfolio.setDisplayName(presetToEmbed.getName());
            }
        }

        // Now we can update the portfolio and its signature steps within the workflow again.
        WorkflPortfolio filter = new WorkflPortfolio();
        filter.setId(portfolio.getId());
        WorkflPortfolioJob job = new WorkflPortfolioJob(requestContext, getDbAdapter());
        long updateCount;
        try {
            updateCount = job.update(updatePortfolio, filter, conn);
        } catch (BoException boe) {
            throw wrapError("Could not update the portfolio name for portfolio with ID '" + portfolio.getId() + "'",
                    boe);
        }
        // Exactly one row must change; any other count means the ID did not single out this
        // portfolio.
        if (updateCount != 1) {
            throw newError("Could not update the portfolio name. Updated " + updateCount
                    + " instances in database with ID '" + portfolio.getId() + "'.");
        }

        // The portfolio is reloaded under a lock after the update, so the state check and document
        // counting below work on current data.
        portfolio = lockPortfolio(portfolioId, false, requestContext, conn);

        assertPortfolioState(portfolio, 1);

        WorkflDocumentDao docDao = new WorkflDocumentDao(requestContext, getDbAdapter());
        WorkflDocPatternDao patternDao = new WorkflDocPatternDao(requestContext, getDbAdapter());
        WflDocSigAnnotDao annotDao = new WflDocSigAnnotDao(requestContext, getDbAdapter());
        StepSignerDao signerDao = new StepSignerDao(requestContext, getDbAdapter());

        List<WorkflDocument> portfolioDocs = docDao.findByPortfolioId(portfolio.getId(), false, conn);
        // Zero means no limit: a null min or max in the workflow leaves the matching check off.
        int minRequiredNumberOfDocuments = 0;
        int maxNumberOfDocumentsAllowed = 0;
        if (workflow.getMinDocuments() != null) {
            minRequiredNumberOfDocuments = workflow.getMinDocuments().intValue();
        }
        if (workflow.getMaxDocuments() != null) {
            maxNumberOfDocumentsAllowed = workflow.getMaxDocuments().intValue();
        }

        // Both uploaded and template documents count, e.g. 1 upload and 2 templates against a
        // minimum of 3 pass.
        int numberOfAllDocuments = portfolioDocs.size() + templateDocs.size();
        if (minRequiredNumberOfDocuments > 0 && minRequiredNumberOfDocuments > numberOfAllDocuments) {
            throw new SecResultException("Cannot start signature workflow. Not enough documents uploaded in the"
                    + " portfolio with ID '" + portfolio.getId() + "'. Min " + minRequiredNumberOfDocuments
                    + " documents required.", 400);
        }
        if (maxNumberOfDocumentsAllowed > 0 && maxNumberOfDocumentsAllowed < numberOfAllDocuments) {
            throw new SecResultException("Cannot start signature workflow. To many documents in the portfolio with ID '"
                    + portfolio.getId() + "'. Max " + maxNumberOfDocumentsAllowed + " documents allowed.", 400);
        }

        if (workflow.isPdfOnly()) {
            for (WorkflDocument doc : portfolioDocs) {
                // Uploaded documents are checked by file extension only; template documents are
                // checked by content in verifyTemplatePdf.
                if (!EnvPathUtils.endsWithAny(doc.getFileName(), ".pdf")) {
                    throw new SecResultException("Cannot start signature workflow. Only pdf documents are allowed"
                            + " but portfolio document '" + doc.getFileName() + "' is not a pdf document.", 400);
                }
            }
        }

        // Commits the portfolio update and checks so far before the per-document and per-step work
        // starts.
        if (conn instanceof DbConnection) {
            ((DbConnection) conn).doCommit();
        }

        Map<String, Object> autoSealSigPositions = null;

        if (isAllowedToOverrideConfig) {
            Logger.info("Workflow starter is allowed to override the seal config. Check for auto seal signature positions.");
            autoSealSigPositions = MapHelper.getValue(getParams(), new String[] {"autosealpos" });
        } else {
            Logger.info("Workflow starter is not allowed to override the seal config. Do not check auto seal signature positions.");
        }

        // Handle the metadata
        List<Map<String, Object>> metadata = MapHelper.getValue(getParams(),
                "metadata");
        requestContext.getMetadataService().storeMetadata(metadata, portfolioId);

        // Get the default auto seal image.
        SigAnnotation defaultAutoSealImage = null;
        // The default seal image is loaded only when no positions were given by the request.
        if (CollectionUtils.isEmpty(autoSealSigPositions)) {
            defaultAutoSealImage = getSigAnnotation(4, requestContext, conn);
        }

        List<Long> docIds = new ArrayList<>();
        Map<String, Long> docNames = new HashMap<>();

        if (CollectionUtils.isNotEmpty(portfolioDocs)) {
            // the portfolio documents are indexed after the template documents
            int index = templateDocs.size();
            for (WorkflDocument portfolioDoc : portfolioDocs) {
                WorkflDocument filterDoc = new WorkflDocument();
                filterDoc.setId(portfolioDoc.getId());

                WorkflDocument indexUpdate = new WorkflDocument();
                indexUpdate.setIndex(Integer.valueOf(index));

                // Generate seal (if autoseal is set)
                if (autoSealSigPositions != null
                        && autoSealSigPositions.containsKey(String.valueOf(portfolioDoc.getId()))) {
                    // Get the position data and sigtype from the auto seal sig position parameters

                    Map<String, Object> autoSealSigPosition = new HashMap<>();
                    Map<String, Object> autoSealSigPositiondata = MapHelper.getValue(autoSealSigPositions,
                            new String[] {String.valueOf(portfolioDoc.getId()) });

                    // Copy position values (but leave out signature description etc.)
                    autoSealSigPosition.put("top", autoSealSigPositiondata.get("top"));
                    autoSealSigPosition.put("left", autoSealSigPositiondata.get("left"));
                    autoSealSigPosition.put("width", autoSealSigPositiondata.get("width"));
                    autoSealSigPosition.put("height", autoSealSigPositiondata.get("height"));
                    autoSealSigPosition.put("page", autoSealSigPositiondata.get("page"));
                    autoSealSigPosition.put("sigtype", "autoseal");

                    // Add the new autoseal and sign annotation to the annotations on the document
                    indexUpdate.setSigAnnotations(PdfAnnotationDataMapper.encode(createAutoSealAnnotation(
                            autoSealSigPosition, defaultAutoSealImage, requestContext, conn, portfolioDoc), true));
                }

                portfolioDoc.setIndex(Integer.valueOf(index));
                docIds.add(portfolioDoc.getId());
                docNames.put(portfolioDoc.getFileName(), portfolioDoc.getId());
                index++;
                try {
                    long updatedIndex = docDao.update(indexUpdate, filterDoc, conn);
                    // Each index update must hit exactly one document row.
                    if (updatedIndex != 1) {
                        throw newError("Updated " + updatedIndex + " documents index. Must be exactly 1!");
                    }
                } catch (BoException | SQLException | SecSignerException e) {
                    Logger.error(e);
                    throw wrapError("Cannot udpate index of workflow document", e);
                }
            }
        }

        Map<String, WorkflowStep> visibleStepsByEmailOfExternalSigners = new HashMap<>();
        Map<Long, WorkflowStep> visibleStepsByIdOfIntSigners = new HashMap<>();
        Map<Long, WorkflDocPattern> patterns = new HashMap<>();

        for (WorkflowStep pfStep : pfSteps) {
            List<WorkflStepSigner> signers = signerDao.findByStep(pfStep, conn);
            if (signers.isEmpty()) {
                throw new SecResultException(
                        "Found no signer in database for workflow step with ID '" + pfStep.getId() + "'.", 404);
            }
            WorkflStepSigner signer = signers.get(0);

            // fail workflow start if a signer was assigned who should then not be able to view or sign any of the documents
            List<WorkflDocument> documentsVisibleByStep = PortfolioDownloads.filterAccessibleDocuments(portfolioDocs,
                    portfolio, pfStep.getId(), true, false, requestContext, conn);
            // A step fails only when it sees no uploaded document and there are no template
            // documents at all; templates get access for steps later.
            if (CollectionUtils.isEmpty(documentsVisibleByStep) && CollectionUtils.isEmpty(templateDocs)) {
                throw new SecResultException("Cannot start workflow. In workflow step with ID '"
                        + pfStep.getId() + "' with signer '" + signer.getEmail() + "' no document is visible or " //
                        + "signable.", 409);
            }

            // Signer type 3 is handled as external here; the check runs for a step as soon as any
            // of its signers has that type.
            if (signers.stream().anyMatch(s -> s.getSignerType().intValue() == 3)) {
                // external signers must not get signature positions on documents restricted by a document pattern
                if (!CollectionUtils.isEmpty(portfolioDocs)) {
                    WflDocSigAnnot filterAnnotsOfTemplate = new WflDocSigAnnot();
                    // The step ID 1 on this sub filter is used as is in the annotation count.
                    filterAnnotsOfTemplate.setWorkflowStepId(Long.valueOf(1L));
                    for (WorkflDocument doc : portfolioDocs) {
                        if (doc.getDocPatternId() != null) {
                            WorkflDocPattern pattern = patterns.get(doc.getDocPatternId());
                            // Patterns are cached by ID so each is loaded once across all steps
                            // and documents.
                            if (pattern == null) {
                                pattern = patternDao.findPatternById(doc.getDocPatternId(), conn);
                                patterns.put(pattern.getId(), pattern);
                            }
                            // Documents whose pattern allows both signing and external signers
                            // need no further check.
                            if (pattern.isSignatureAllowed() && pattern.isExternalAllowed()) {
                                continue;
                            }
                            WflDocSigAnnot filterAnnotOfCurrentStep = new WflDocSigAnnot();
                            filterAnnotOfCurrentStep.setWorkflowStepId(pfStep.getId());
                            filterAnnotOfCurrentStep.setSubFilter(filterAnnotsOfTemplate);
                            long signAnnotCount = annotDao.count(filterAnnotOfCurrentStep, conn);
                            if (signAnnotCount > 0) {
                                throw new SecResultException("Cannot start workflow. Document '" + doc.getFileName()
                                + "' is restricted by document pattern. But a signature position was set for an external signer '"
                                + signer.getEmail() + "'.", 409);
                            }
                        }
                    }
                }
            }

            Long actionType = requestContext.getActionTypes().getActionTypeId(pfStep.getAction());
            // Only action types restricted by the workflow config are checked for the same signer
            // in several steps.
            if (WorkflowConfService.isMultipleAssignmentRestricted(conf, actionType.intValue())) {
                // a signer must not sign the same document for the same action in several steps
                List<WorkflDocument> signableDocs = PortfolioDownloads.filterAccessibleDocuments(portfolioDocs,
                        portfolio, pfStep.getId(), false, true, requestContext, conn);
                for (WorkflStepSigner signerToCheck : signers) {
                    SignerType signerType = new SignerType(signerToCheck.getSignerType().intValue());

                    WorkflowStep stepWithSameSigner = null;
                    // check whether the signer is assigned to another step
                    if (signerToCheck.getUserId() != null) {
                        // internal signers
                        if (visibleStepsByIdOfIntSigners.get(signerToCheck.getUserId()) != null) {
                            stepWithSameSigner = visibleStepsByIdOfIntSigners.get(signerToCheck.getUserId());
                        } else {
                            // remember the step of this signer
                            visibleStepsByIdOfIntSigners.put(signerToCheck.getUserId(), pfStep);
                        }
                    } else {
                        // external signers
                        if (signerType.isExternal()
                                && (visibleStepsByEmailOfExternalSigners.get(signerToCheck.getEmail()) != null)) {
                            stepWithSameSigner = visibleStepsByEmailOfExternalSigners.get(signerToCheck.getEmail());
                        } else {
                            // remember the step of this signer
                            if (signerType.isExternal()) {
                                visibleStepsByEmailOfExternalSigners.put(signerToCheck.getEmail(),
                                        pfStep);
                            }
                        }
                    }
                    if (stepWithSameSigner != null) {
                        Long actionTypeOfOtherStep = requestContext.getActionTypes()
                                .getActionTypeId(stepWithSameSigner.getAction());
                        // The same signer in another step is allowed when that step has a
                        // different action type.
                        if (!actionType.equals(actionTypeOfOtherStep)) {
                            continue;
                        }

                        List<WorkflDocument> otherDocsSigning = PortfolioDownloads.filterAccessibleDocuments(
                                portfolioDocs, portfolio, stepWithSameSigner.getId(), false, true, requestContext,
                                conn);
                        // Documents are compared by document ID; one shared signable document is
                        // enough to reject the start.
                        List<WorkflDocument> commonDocs = otherDocsSigning.stream().filter(
                                other -> signableDocs.stream()
                                        .anyMatch(my -> my.getDocumentId().equals(other.getDocumentId())))
                                .collect(Collectors.toList());
                        if (CollectionUtils.isNotEmpty(commonDocs)) {
                            throw new SecResultException(
                                    "The " + (signerType.isExternal() ? "external signer" : "user") + " '"
                                            + signerToCheck.getEmail() + "' for action '"
                                            + WorkflActionTypeDao.getActionTypeName(actionType.intValue())
                                            + "' was assigned as a signer for '"
                                            + WorkflActionTypeDao.getActionTypeName(actionTypeOfOtherStep.intValue())
                                            + "' in another step. This is not allowed according the workflow config.",
                                    400);
                        }
                    }
                }
            }

        }

        // Copy closure of workflow
        WorkflClosureDao workflClosureDao = new WorkflClosureDao(requestContext, getDbAdapter());
        WorkflPfClosureDao pfClosureDao = new WorkflPfClosureDao(requestContext, getDbAdapter());

        List<WorkflClosure> closures = workflClosureDao.findByWorkflowId(workflowId, conn);
        for (WorkflClosure closure : closures) {
            WorkflPfClosure pfClosure = new WorkflPfClosure();
            // All closure properties except the workflow ID are copied, and the portfolio ID is
            // set instead.
            BaseDao.copyProperties(closure, pfClosure, new String[] {"getWorkflowId" });
            pfClosure.setPortfolioId(portfolioId);

            try {
                pfClosureDao.insert(pfClosure, conn);
            } catch (BoException boEx) {
                throw wrapError("Cannot copy workflow closure into portfolio closures", boEx);
            }
        }

        // create the portfolio steps of the workflow steps.
        Map<Long, WorkflPfStep> pfStepsByStepId = createPortfolioSteps(portfolio, pfSteps, docIds, docNames,
                templateDocs, sigPositions, fieldDefinitions, loginRequest, requestContext, conn);

        List<WorkflPfStep> portfolioSteps = new ArrayList<>(pfStepsByStepId.values());
        // copyTemplateDocuments runs as an argument here, so the template documents are created
        // before the custom fields are stored.
        persistPortfolioCustomFields(portfolioId, sigPositions, portfolioSteps,
                copyTemplateDocuments(templateDocs, pfStepsByStepId, portfolio, sigPositions, filledForms,
                        requestContext, conn), fieldDefinitions, isLoggedIn,
                params, requestContext, conn);

        // The portfolio state changes only after all documents, steps and closures are in place.
        updatePortfolioState(portfolio, requestContext, conn);
        storePortfolioUserFields(portfolioId, sigPositions, portfolioSteps, requestContext, conn);
    }

    /**
     * Collects the IDs of the workflow document signature annotations referenced by the given signature positions.
     *
     * @param sigPositions The signature positions of the steps.
     *
     * @return The referenced signature annotation IDs.
     */
    private final Set<Long> collectSignAnnotationIds(List<Map<String, Object>> sigPositions) {

        // A null list yields an empty set, so no template annotation is skipped.
        if (sigPositions == null) {
            return Collections.emptySet();
        }

        Set<Long> sigAnnots = new HashSet<>();
        for (Map<String, Object> stepSigPos : sigPositions) {
            // now gather the sig annots.
            List<Map<String, Object>> sigPosList = MapHelper.getValue(stepSigPos,
                    "sigpos");
            for (Map<String, Object> sigPos : sigPosList) {
                // Only positions carrying a template annotation ID are collected; others are new
                // positions without a template counterpart.
                if (sigPos.containsKey("wfldocsigannotid")) {
                    sigAnnots.add(MapHelper.getLong(sigPos, new String[] {
                        "wfldocsigannotid" }));
                }
            }
        }
        return sigAnnots;
    }

    /**
     * For each template document create a real document into the given portfolio
     * and bind the signature steps.
     *
     * @return A map. Template doc ID to portfolio doc ID.
     */
    private final Map<Long, Long> copyTemplateDocuments(List<WorkflDocTmplt> tmplDocs,
            Map<Long, WorkflPfStep> pfSteps, WorkflPortfolio portfolio, //NOSONAR
            List<Map<String, Object>> sigPositions, Map<String, Object> filledForms,
            RequestContext requestContext, Connection conn)
            throws SecResultException, SQLException, SecSignerException {

        // The set is built once for all templates; with null sigPositions it is empty and every
        // template annotation gets copied.
        Set<Long> sigAnnots = collectSignAnnotationIds(sigPositions);

        // Create a mapping. The template doc ID to the newly created portfolio doc ID.
        Map<Long, Long> tmplIdToPfDocId = new HashMap<>();
        if (CollectionUtils.isEmpty(tmplDocs)) {
            return tmplIdToPfDocId;
        }

        WorkflDocumentDao docDao = new WorkflDocumentDao(requestContext, getDbAdapter());
        Workflow workflow = getWorkflow(portfolio.getWorkflowId(), requestContext, conn);
        // Template documents take indexes 0 to n-1 in list order, while portfolio uploads in
        // startWorkflow continue from n, e.g. 2 templates and 3 uploads give indexes 0,1 for
        // templates and 2,3,4 for uploads.
        int index = 0;
        for (WorkflDocTmplt tmpl : tmplDocs) {
            if (workflow.isPdfOnly()) {
                verifyTemplatePdf(tmpl);
            }

            Pair docAndContentInfo = loadTemplateContent(tmpl, requestContext, conn);
            WorkflDocument doc = new WorkflDocument();
            doc.setDocumentIndexDefault(getDocumentIndexDefault());
            doc.setPortfolioId(portfolio.getId());
            doc.setContent((byte[]) docAndContentInfo.getFirst());
            doc.setContentType((String) docAndContentInfo.getSecond());
            doc.setOriginalContent((byte[]) docAndContentInfo.getFirst());
            doc.setOriginalContentType((String) docAndContentInfo.getSecond());
            doc.setFileName(tmpl.getFileName());
            doc.setOriginalFileName(tmpl.getFileName());
            doc.setDocumentType(tmpl.getDocumentType());
            doc.setDocPatternId(tmpl.getDocPatternId());
            doc.setPdfState(Integer.valueOf(1));
            doc.setIndex(Integer.valueOf(index));
            index++;
            doc.setDownloadAllowed(tmpl.getDownloadAllowed());

            try {
                // The form must be filled before the insert so the form instance ID and the
                // changed PDF state are stored with the document row.
                fillTemplateDocument(tmpl, doc, pfSteps, filledForms, requestContext, conn);

                docDao.insert(doc, conn);
            } catch (BoException | SQLException | SecSignerException e) {
                Logger.error(e);
                throw wrapError("Cannot insert workflow template document", e);
            }

            // the WorkflDocument is persisted and an ID is generated.
            tmplIdToPfDocId.put(tmpl.getId(), doc.getId());

            copyDocAccess(tmpl, portfolio, doc, pfSteps, requestContext, conn);
            copySigAnnotations(tmpl, portfolio, doc, pfSteps, sigAnnots, requestContext, conn);
        }

        return tmplIdToPfDocId;
    }

    private final void verifyTemplatePdf(WorkflDocTmplt template) throws SecResultException {
        byte[] firstBytesOfTmpl;
        try {
            // Only the first 10 bytes are read, which is enough to check the file signature
            // without loading the whole template.
            firstBytesOfTmpl = WorkflDocumentDao.readFirstBytes(template, 10);
        } catch (Exception e) {
            throw new SecResultException(
                    "Could not read the workflow template document with ID " + template.getDocumentId()
                            + " to recognize its file type: " + e.getMessage(),
                    500, e);
        }
        if (!StringUtil.isPdf(firstBytesOfTmpl)) {
            // The check looks at content, so a template with a PDF name but other content is still
            // rejected with 400.
            throw new SecResultException("Cannot start signature workflow. Only PDF documents are allowed but template"
                    + " document '" + template.getFileName() + "' is not a PDF document.", 400);
        }
    }

    /**
     * Copy the signature annotations of the given template doc into the given portfolio doc.
     */
    private final void copySigAnnotations(WorkflDocTmplt tmpl, WorkflPortfolio portfolio, WorkflDocument document,
            Map<Long, WorkflPfStep> pfSteps, Set<Long> sigAnnots, RequestContext requestContext, Connection conn)
            throws SQLException, SecResultException, SecSignerException {
        // Annotations referenced by the given signature positions are skipped.
        WflDocSigAnnot filter = new WflDocSigAnnot();
        filter.setTemplateId(tmpl.getId());
        WorkflowPfDocSigAnnotDao daoPfSigAnno = new WorkflowPfDocSigAnnotDao(requestContext,
                getDbAdapter());
        WflDocSigAnnotDao daoTmplSigAnno = new WflDocSigAnnotDao(requestContext, getDbAdapter());
        List<WflDocSigAnnot> annotList = daoTmplSigAnno.find(filter, conn);
        for (WflDocSigAnnot templSigAnnot : annotList) {
            // Annotations whose IDs appear in the request's signature positions are skipped here,
            // so a position supplied by the caller replaces the template's stored one instead of
            // being copied twice.
            if (sigAnnots.contains(templSigAnnot.getId())) {
                continue;
            }
            // The template annotation points at a workflow step; it must resolve to a portfolio
            // step from createPortfolioSteps, otherwise the start fails with 500.
            WorkflPfStep portfolioStep = pfSteps.get(templSigAnnot.getWorkflowStepId());
            if (portfolioStep == null) {
                throw new SecResultException("Did not find a mapped portfolio step to workflow "
                        + "step with ID '" + templSigAnnot.getWorkflowStepId() + "'", 500);
            }

            WflPfDocSigAnnot create = new WflPfDocSigAnnot();
            create.setDocumentId(document.getId());
            create.setPosition(templSigAnnot.getPosition());
            create.setDescription(templSigAnnot.getDescription());
            create.setSigType(templSigAnnot.getSigType());
            create.setMandatory(templSigAnnot.getMandatory());
            create.setSigFieldName(templSigAnnot.getSigFieldName());
            create.setPfStepId(portfolioStep.getId());
            create.setPortfolioId(portfolio.getId());
            try {
                daoPfSigAnno.insert(create, conn);
            } catch (BoException boEx) {
                throw wrapError(
                        "Cannot update workflow portfolio doc sig annot for document with ID "
                                + document.getId() + " from template document with ID " + tmpl.getId(),
                        boEx);
            }
        }
    }

    /**
     * Copy document access from the given template into the portfolio.
     */
    private final void copyDocAccess(WorkflDocTmplt tmpl, WorkflPortfolio portfolio,
            WorkflDocument document, Map<Long, WorkflPfStep> pfSteps, RequestContext requestContext,
            Connection conn) throws SecResultException {

        WorkflPfDocAccessDao docAccessDao = new WorkflPfDocAccessDao(requestContext,
                getDbAdapter());

        if (tmpl.getDocAccess() != null) {
            // Document access information of template doc set. Identify the correct workflow step.
            WorkflDocAccess templDocAccess = tmpl.getDocAccess();
            // Template access entries refer to workflow step IDs; the map translates them to the
            // portfolio step created for that workflow step, and a missing mapping aborts the
            // start with 500.
            WorkflPfStep portfolioStep = pfSteps.get(templDocAccess.getWorkflowStepId());
            if (portfolioStep == null) {
                throw new SecResultException("Did not find a mapped portfolio step to workflow "
                        + "step with ID '" + templDocAccess.getWorkflowStepId() + "'", 500);
            }

            WorkflPfDocAccess docAccess = new WorkflPfDocAccess();
            docAccess.setPfStepId(portfolioStep.getId());
            docAccess.setPortfolioId(portfolio.getId());
            docAccess.setDocumentId(document.getId());
            docAccess.setDownloadAllowed(templDocAccess.getDownloadAllowed());
            docAccess.setPrintAllowed(templDocAccess.getPrintAllowed());
            try {
                docAccessDao.insert(docAccess, conn);
            } catch (BoException | SecSignerException | SQLException boEx) {
                Logger.error(boEx);
                throw wrapError(
                        "Cannot update workflow portfolio doc access for document with ID "
                                + document.getId() + " from template document with ID " + tmpl.getId(),
                        boEx);
            }
        } else {
            // no document access set on the template: create the doc access for all pf steps of this pf
            for (WorkflPfStep step : pfSteps.values()) {
                WorkflPfDocAccess docAccess = new WorkflPfDocAccess();
                docAccess.setPfStepId(step.getId());
                docAccess.setPortfolioId(portfolio.getId());
                docAccess.setDocumentId(document.getId());
                // Download permission is taken from the template as is, and print permission is
                // granted whenever download is, so a template that allows download but not print
                // still ends up with both allowed on every portfolio step.
                boolean templateDocDownloadAllowed = SoapUtils.isTrue(tmpl.getDownloadAllowed());
                boolean templateDocPrintAllowed = SoapUtils.isTrue(tmpl.getPrintAllowed());
                boolean downloadAllowed = templateDocDownloadAllowed;
                // Printing follows from downloading here: true || x is true, so printAllowed can
                // only be false when both template flags are false.
                boolean printAllowed = templateDocPrintAllowed || downloadAllowed;
                docAccess.setDownloadAllowed(Boolean.valueOf(downloadAllowed));
                docAccess.setPrintAllowed(Boolean.valueOf(printAllowed));
                try {
                    docAccessDao.insert(docAccess, conn);
                } catch (BoException | SecSignerException | SQLException boEx) {
                    Logger.error(boEx);
                    throw wrapError(
                            "Cannot update workflow portfolio doc access for document with ID "
                                    + document.getId() + " from template document with ID " + tmpl.getId(),
                            boEx);
                }
            }
        }
    }

    private final void fillTemplateDocument(WorkflDocTmplt tmplDoc, WorkflDocument newDoc,
            Map<Long, WorkflPfStep> pfSteps, Map<String, Object> filledForms,
            RequestContext requestContext, Connection conn) throws BoException, SecSignerException, SQLException {
        // Templates without a form are left untouched, so their PDF state stays as set by the
        // caller.
        if (tmplDoc.getFormId() == null) {
            return;
        }
        final FormInstanceService formInstanceService = new FormInstanceService(requestContext, getDbAdapter());
        if (tmplDoc.getFormId() == null) {
            FormInstance formInstance = formInstanceService.findByFormId(tmplDoc.getFormId(), conn);
            newDoc.setFormInstanceId(formInstance.getId());
        } else {
            FormWorkflPfStepService formWorkflPfStepService = new FormWorkflPfStepService(requestContext,
                    getDbAdapter());
            FormWorkflPfStep filter = new FormWorkflPfStep();
            filter.setFormId(tmplDoc.getFormId());
            // Limits the lookup to form bindings of the portfolio steps created for this start;
            // the operator code 12 is passed through as is.
            filter.addFilter("workflPfStepId", 12,
                    pfSteps.values().stream().map(BusinessObject::getId).collect(Collectors.toList()));

            List<FormWorkflPfStep> workflPfSteps = formWorkflPfStepService.find(filter, conn);
            // If a step already holds a form instance for this form, its data is merged with the
            // filled forms; otherwise a new instance is created from the template field config and
            // the filled forms.
            if (!workflPfSteps.isEmpty()) {
                Optional<Long> formInstanceId = workflPfSteps.stream().map(FormWorkflPfStep::getFormInstanceId)
                        .findAny();

                if (formInstanceId.isPresent()) {
                    FormInstance formInstance = formInstanceService.findById(formInstanceId.get(), conn);
                    newDoc.setFormInstanceId(formInstanceService.save(formInstanceService.mergeFormData(
                            tmplDoc.getFieldConfig(), filledForms, formInstance, conn), null, null, null, null, conn)
                            .getInstanceId());
                }
            } else {
                newDoc.setFormInstanceId(formInstanceService.save(formInstanceService.createFormData(
                        tmplDoc.getFieldConfig(), filledForms, conn), null, null, null, null, conn)
                        .getInstanceId());
            }
        }

        // Only documents bound to a form reach this line, so only they get PDF state 2 instead of
        // the 1 set on creation.
        newDoc.setPdfState(Integer.valueOf(2));
    }

}
