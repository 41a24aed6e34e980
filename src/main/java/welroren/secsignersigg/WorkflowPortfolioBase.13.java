package welroren.secsignersigg;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import welroren.forms.bo.FormInstance;
import welroren.forms.bo.FormWorkflPfStep;
import welroren.forms.bo.FormWorkflowStep;
import welroren.workflow.bo.WflDocSigAnnot;
import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocAccess;
import welroren.workflow.bo.WorkflDocTmplt;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfDocCheck;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPfUpldDoc;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowManager;
import welroren.workflow.bo.WorkflowStep;

public abstract class WorkflowPortfolioBase extends WorkflowPortalBase {

    /**
     * With a temporary upload handler on the thread, the template goes into a new temp file and
     * the returned byte array is null. Without one, the bytes are returned and the path is null.
     * Exactly one side of the pair is set.
     */
    private final Pair<byte[], String> prepareTemplateDocument(WorkflDocTmplt tmplt, RequestContext requestContext, Connection connection) throws SecSignerException {
        byte[] document;
        File storeFile;
        TempUploadHandler tempUploadHandler = (TempUploadHandler) ThreadRequestHolder.current();
        if (tempUploadHandler != null) {
            document = null;
            try {
                storeFile = tempUploadHandler.createTempFile();
                String existingFile = tmplt.getStoredFileName();
                // A template stored as a file is copied file to file. Otherwise its in-memory
                // bytes are written out.
                if (existingFile != null) {
                    Logger.logTrace("Copying the template document " + tmplt.getDocumentName() + " from the storage file " + existingFile + " to the storage file " + storeFile.getAbsolutePath() + " to use it in the new workflow.");
                    Files.copy(
                            new File(existingFile).toPath(),
                            storeFile.toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                } else {
                    Logger.logTrace("Writing the the template document " + tmplt.getDocumentName() + " to the storage file " + storeFile.getAbsolutePath() + " to use it in the new workflow.");
                    FileUtils.writeFile(storeFile, tmplt.getDocument());
                }
            } catch (Exception e) {
                Logger.logException(e);
                throw new SecSignerException("Could not write the template document " + tmplt.getDocumentName() + " to a storage file to use it in the new workflow: " + e.getMessage());
            }
        } else {
            storeFile = null;
            try {
                String storedFileName = tmplt.getStoredFileName();
                if (storedFileName != null) {
                    Logger.logTrace("Copying the workflow document " + tmplt.getDocumentName() + " from the storage file " + storedFileName + " to the database use it in the new workflow.");
                    document = FileUtil.readBytes(storedFileName);
                } else {
                    Logger.logTrace("Copying the template document " + tmplt.getDocumentName() + " from the database to the database use it in the new workflow.");
                    document = tmplt.getDocument();
                }
            } catch (Exception e) {
                Logger.logException(e);
                throw new SecSignerException("Could not read the template document " + tmplt.getDocumentName() + " from a storage file to use it in the new workflow: " + e.getMessage());
            }
        }
        // The path is absolute so it still resolves regardless of the working directory.
        return Pair.of(document, storeFile == null ? null : storeFile.getAbsolutePath());
    }


    /**
     * Copies workflow steps to portfolio steps.
     *
     * @param portfolio         Portfolio where steps should be added.
     * @param steps             List of steps to be added to portfolio.
     * @param documentIds       List of documents added to portfolio.
     * @param documentIdsByName Document IDs by document name.
     * @param templates         List of templates added to portfolio.
     * @param stepDefinitions   List of all step definitions provided by user.
     * @param documentForms     Links of workflow documents to forms.
     * @return The portfolio steps by the IDs of their workflow steps.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private final Map<Long, WorkflPfStep> copyWorkflowStepsToPortfolio(
            WorkflPortfolio portfolio,
            List<WorkflowStep> steps,
            List<Long> documentIds,
            Map<String, Long> documentIdsByName,
            List<WorkflDocTmplt> templates,
            List<Map<String, Object>> stepDefinitions,
            List<Map<String, Object>> documentForms,
            CardRequest cardRequest,
            final RequestContext requestContext, Connection connection)
            throws SecSignerException, SecResultException {
        try {
            StepSignerDao stepSignerDao = new StepSignerDao(requestContext, getDbAdapter());
            WorkflowPfStepSignerDao workflowPfStepSignerDao = new WorkflowPfStepSignerDao(
                    requestContext, getDbAdapter());
            WflDocSigAnnotDao wflDocSigAnnotDao = new WflDocSigAnnotDao(requestContext, getDbAdapter());
            WorkflowPfDocSigAnnotDao workflowPfDocSigAnnotDao = new WorkflowPfDocSigAnnotDao(
                    requestContext, getDbAdapter());
            FormWorkflowStepService formWorkflowStepService = new FormWorkflowStepService(
                    requestContext, getDbAdapter());
            FormWorkflPfStepService formWorkflPfStepService = new FormWorkflPfStepService(
                    requestContext, getDbAdapter());
            FormInstanceService formInstanceService = new FormInstanceService(requestContext,
                    getDbAdapter());
            FormComponentDao formComponentDao = new FormComponentDao(requestContext, getDbAdapter());
            FieldDao fieldDao = new FieldDao(requestContext, getDbAdapter());
            final Map<Long, Long> workflowStepIdByFormId = new HashMap<>();

            WorkflPfStepDao workflPfStepDao = new WorkflPfStepDao(requestContext, getDbAdapter());
            Map<Long, WorkflPfStep> pfStepsById = new LinkedHashMap<>();
            // Copies each step to a portfolio step
            for (WorkflowStep workflowStep : steps) {
                // indexOf returns the first match, so if the same step object appears twice in the
                // list, both copies use the first one's index and its step definition.
                int stepIndex = steps.indexOf(workflowStep);

                Map<String, Object> stepDefinition = null;

                // The request may define fewer steps than the workflow has
                if (CollectionUtils.isNotEmpty(stepDefinitions) && stepIndex < stepDefinitions.size()) {
                    stepDefinition = stepDefinitions.get(stepIndex);
                }


                WorkflPfStep workflPfStep = WorkflPfStepDao.createDefault();

                BaseDao.copyBoFieldsExcept(workflowStep, workflPfStep, new String[]{"isWorkflowStep",
                        "getWorkflPfSigApprov"});

                if (stepDefinition != null) {


                    // A note that is absent or empty clears the copied note. Welcome and upload
                    // notes, by contrast, keep the copied value unless a non-empty one is given.
                    if (stepDefinition.get("note") != null) {
                        String note = (String) stepDefinition.get("note");
                        if (StringUtil.isNotEmpty(note)) {
                            workflPfStep.setNote(note);
                        } else {
                            workflPfStep.setNote((String) null);
                        }
                    } else {
                        workflPfStep.setNote((String) null);
                    }
                    if (stepDefinition.get("welcomenote") != null) {
                        String welcomenote = (String) stepDefinition.get("welcomenote");
                        if (StringUtil.isNotEmpty(welcomenote)) {
                            workflPfStep.setWelcomeNote(welcomenote);
                        }
                    }
                    if (stepDefinition.get("uploadnote") != null) {
                        String uploadnote = (String) stepDefinition.get("uploadnote");
                        if (StringUtil.isNotEmpty(uploadnote)) {
                            workflPfStep.setUploadNote(uploadnote);
                        }
                    }
                }
                workflPfStep.setPortfolioId(portfolio.getId());


                WorkflowActionDao workflowActionDao = new WorkflowActionDao(RequestContext.getCurrent(), null);


                Long approvalSigner = null;
                // Approval and access methods override the copied action only when the definition
                // has a "signers" key. Otherwise null is passed for both.
                if (stepDefinition != null && stepDefinition.containsKey("signers")) {
                    approvalSigner = getSigApprovalMethod(stepDefinition);
                }
                Long accessSigner = null;
                if (stepDefinition != null && stepDefinition.containsKey("signers")) {
                    accessSigner = getStepAccessMethod(stepDefinition);
                }


                workflPfStep.setWorkflowActionId(workflowActionDao.copyAction(workflowStep.getWorkflowActionId(), approvalSigner, null, accessSigner, connection));

                // The step must be saved first so that its ID exists for the signers, annotations,
                // form links and upload records created below.
                workflPfStepDao.saveEntry(workflPfStep, connection);
                pfStepsById.put(workflowStep.getId(), workflPfStep);
                WorkflStepSigner filter = new WorkflStepSigner();
                filter.setWorkflowStepId(workflowStep.getId());
                List<WorkflStepSigner> signerList = stepSignerDao.findByExample(filter, connection);
                if (!signerList.isEmpty()) {
                    List<WflPfStepSigner> signers = new ArrayList<>();
                    for (WorkflStepSigner signer : signerList) {
                        WflPfStepSigner wflPfStepSigner = new WflPfStepSigner();
                        BaseDao.copyBoFieldsExcept(signer, wflPfStepSigner, new String[]{"getWorkflowStepSignerName", "isWorkflow", "getUniqueIdentifier"});
                        wflPfStepSigner.setWorkflPfStepId(workflPfStep.getId());
                        wflPfStepSigner.setPortfolioId(portfolio.getId());
                        wflPfStepSigner.setActive(Boolean.TRUE);
                        // Every external signer gets a fresh secret. A permalink signer's secret
                        // may be replaced below.
                        if (SignerType.isExternalSigner(signer)) {
                            wflPfStepSigner.setSecret(ExternalSession.generateSecret());
                        }
                        if (SignerType.isPermalinkSigner(signer)) {
                            // Only the first step of a portfolio with signature positions by
                            // signer turns off delegation for permalink signers. Later steps and
                            // other portfolios keep the copied value.
                            boolean isFirstStepWithSequentialPlaceholder = stepIndex == 0 && portfolio.getSigPosBySigner();
                            if (isFirstStepWithSequentialPlaceholder) {
                                wflPfStepSigner.setDelegateEnabled(Boolean.FALSE);
                            }
                            workflowPfStepSignerDao.applyStepSigner(wflPfStepSigner, cardRequest);
                            // The card request is shared across all steps and signers. Only its
                            // first reference is kept, but each pending permalink signer still
                            // gets its own secret as computed here.
                            if (cardRequest.isPending()) {
                                String reference = null;
                                // In the first step with signature positions by signer, the card
                                // request's label becomes the signer secret and the request is
                                // marked revoked. In every other case a fresh secret is generated.
                                if (stepIndex == 0 && portfolio.getSigPosBySigner()) {
                                    reference = cardRequest.getLabel();
                                    cardRequest.setRevoked(true);
                                } else {
                                    reference = ExternalSession.generateSecret();
                                }

                                if (cardRequest.getReference() == null) {
                                    cardRequest.setReference(reference);
                                }
                                wflPfStepSigner.setSecret(reference);
                            }
                        }
                        if (stepDefinition != null) {
                            // A procuration short name takes precedence over "procurationid". An
                            // empty name sets neither.
                            if (stepDefinition.get("procuration") != null) {
                                String procuration = (String) stepDefinition.get("procuration");
                                if (StringUtil.isNotEmpty(procuration)) {
                                    Long procuratorId = new ProcurePatternDao(requestContext, getDbAdapter())
                                            .findByShortName(procuration, getOrgId2(), connection).getId();
                                    wflPfStepSigner.setProcurementId(procuratorId);
                                }
                            } else if (stepDefinition.get("procurationid") != null) {
                                Long procurationId = MapHelper.getLong(stepDefinition, new String[]{"procurationid"});
                                new ProcurePatternDao(requestContext, getDbAdapter()).exists(procurationId, getOrgId2(), connection);
                                wflPfStepSigner.setProcurementId(procurationId);
                            }
                        }


                        signers.add(wflPfStepSigner);
                        Logger.logTrace("Portfolio " + portfolio.getName() + "(" + portfolio.getId() + ") has signer " + wflPfStepSigner);
                    }
                    workflowPfStepSignerDao.saveSigners(signers, connection);
                }
                WflDocSigAnnot filterAnnots = new WflDocSigAnnot();
                filterAnnots.setWorkflowStepId(workflowStep.getId());
                filterAnnots.setSearchFields(new String[]{"WorkflDocTmpltId"});
                List<WflDocSigAnnot> sigAnnotsList = wflDocSigAnnotDao.findByExample(filterAnnots, connection);
                if (!sigAnnotsList.isEmpty()) {
                    List<WflPfDocSigAnnot> sigAnnots = new ArrayList<>();
                    for (WflDocSigAnnot wflDocSigAnnot : sigAnnotsList) {
                        WflPfDocSigAnnot wflPfDocSigAnnot = new WflPfDocSigAnnot();
                        BaseDao.copyBoFieldsExcept(wflDocSigAnnot, wflPfDocSigAnnot, new String[]{"isWorkflowDocSigAnnot",
                                "getWorkflStepId"});
                        wflPfDocSigAnnot.setWorkflPfStepId(workflPfStep.getId());
                        wflPfDocSigAnnot.setWorkflPortfolioId(portfolio.getId());
                        Long wflDocTmpltId = wflDocSigAnnot.getWorkflDocTmpltId();
                        // Templates and documentIds are matched by position. The annotation takes
                        // the document ID at the same index as its template. If documentIds is
                        // shorter, the annotation keeps no document ID.
                        if (wflDocTmpltId != null && templates != null) {
                            int idx = 0;
                            for (WorkflDocTmplt tmplt : templates) {
                                if (tmplt.getId().equals(wflDocTmpltId)) {
                                    if (documentIds.size() > idx) {
                                        wflPfDocSigAnnot.setWorkflDocumentId(documentIds.get(idx));
                                    }
                                    break;
                                }
                                idx++;
                            }
                        }
                        sigAnnots.add(wflPfDocSigAnnot);
                    }
                    workflowPfDocSigAnnotDao.saveAll(sigAnnots, connection);
                }

                FormWorkflowStep filterFormWorkflowStep = new FormWorkflowStep();
                filterFormWorkflowStep.setWorkflowStepId(workflowStep.getId());
                List<FormWorkflowStep> formWorkflStepList = formWorkflowStepService
                        .findByExample(filterFormWorkflowStep, connection);
                if (!formWorkflStepList.isEmpty()) {
                    List<FormWorkflPfStep> formWorkflPfStepList = new ArrayList<>();
                    for (FormWorkflowStep formWorkflowStep : formWorkflStepList) {
                        FormWorkflPfStep formWorkflPfStep = FormWorkflPfStepService.createDefault();
                        BaseDao.copyBoFieldsExcept(formWorkflowStep, formWorkflPfStep,
                                new String[]{"getWorkflowStepId"});
                        final Long formId = formWorkflowStep.getFormId();
                        // Each form ID maps to one form instance for the whole call, so later
                        // steps that use the same form share the instance chosen or created here.
                        if (!workflowStepIdByFormId.containsKey(formId)) {
                            FormInstance formInstance = null;
                            // The loop takes the first document whose form instance belongs to
                            // this form. If none matches, formInstance may still hold the last
                            // instance it looked at, which then gets reused. A new instance is
                            // created only when no document has a form instance at all.
                            for (Long documentId : documentIds) {
                                WorkflDocument document = getWorkflowDocument(documentId, false, requestContext, connection);
                                if (document != null && document.getFormInstanceId() != null) {
                                    formInstance = formInstanceService.getFormInstance(document.getFormInstanceId(), connection);
                                    if (formInstance != null && formInstance.getFormId().equals(formId)) {
                                        break;
                                    }
                                }
                            }
                            if (formInstance == null) {
                                Logger.logTrace("Creating new form instance for formId " + formId);
                                formInstance = formInstanceService.createFormInstance(formId, connection);
                            }
                            workflowStepIdByFormId.put(formId, formInstance.getId());
                        }

                        formWorkflPfStep.setFormInstanceId(workflowStepIdByFormId.get(formId));
                        formWorkflPfStep.setWorkflowPfStepId(workflPfStep.getId());
                        formWorkflPfStepList.add(formWorkflPfStep);
                    }
                    formWorkflPfStepService.saveAll(formWorkflPfStepList, connection);
                    // Document-to-form links are reprocessed for every step that has form links.
                    // Each pass relinks with the instances known so far, and a form not yet seen
                    // yields a null instance ID.
                    if (CollectionUtils.isNotEmpty(documentForms)) {
                        WorkflDocumentDao docDao = new WorkflDocumentDao(requestContext, getDbAdapter());
                        for (Map<String, Object> documentForm : documentForms) {
                            Object documentId = documentForm.get("workflowdocumentid");
                            Object formId = documentForm.get("formid");
                            if (documentId != null && formId != null) {
                                Long wfDocumentId = Long.valueOf(documentId.toString());
                                Long newFormInstanceId = workflowStepIdByFormId.get(Long.valueOf(formId.toString()));
                                docDao.relinkToPortfolio(wfDocumentId, newFormInstanceId, connection);
                                // Only type-3 documents have their stored data replaced with a PDF
                                // rendered from the current form instance values.
                                if (WorkflDocTypeDao.isType3(docDao.findById(wfDocumentId, connection))) {
                                    /*
                                     * fill in the values from the form instance
                                     */
                                    FormInstance formInstance = formInstanceService.getFormInstance(newFormInstanceId,
                                            connection);
                                    FieldGroup rootFieldGroup = formInstanceService.buildFormData(formInstance, this, getLocale(),
                                            formComponentDao, fieldDao, connection);
                                    try {
                                        byte[] formData = FormInstanceService.toPdfDocument(rootFieldGroup).getBytes();
                                        docDao.updateDocumentData(wfDocumentId, formData, connection);
                                    } catch (SecSignerException | ParseException | PdfException | IOException e) {
                                        Logger.logException(e);
                                        throw new SecSignerException(
                                                "Error creating PDF from form instance " + newFormInstanceId
                                                        + " Reason: " + e.getLocalizedMessage(),
                                                e);
                                    }
                                }
                            }
                        }
                    }
                }
                if (stepDefinition != null) {
                    if (stepDefinition.get("uploaddocuments") != null) {
                        boolean canUpload = true;
                        // A step without signers allows uploads. Otherwise every signer must be
                        // external, or a non-empty upload list is rejected with status 400.
                        if (!signerList.isEmpty()) {
                            canUpload = signerList.stream().allMatch(WorkflStepSigner::getIsExtern);
                        }
                        List<Map<String, Object>> uploadList = MapHelper.getMapList(stepDefinition,
                                "uploaddocuments");
                        if (CollectionUtils.isNotEmpty(uploadList) && !canUpload) {
                            throw new SecResultException(
                                    "Upload requests are currently only available for external workflow participants",
                                    400);
                        }
                        if (CollectionUtils.isNotEmpty(uploadList)) {
                            int idx = 0;
                            for (Map<String, Object> documentUpload : uploadList) {
                                UploadDocRequestDao dao = new UploadDocRequestDao(
                                        requestContext, getDbAdapter());
                                WorkflPfUpldDoc workflPfUpldDoc = new WorkflPfUpldDoc();
                                String docname = String
                                        .valueOf(documentUpload.get("name"));
                                Boolean required = Boolean.valueOf(
                                        String.valueOf(documentUpload.get("required")));
                                workflPfUpldDoc.setWorkflPortfolioId(workflPfStep.getPortfolioId());
                                workflPfUpldDoc.setWorkflPfStepId(workflPfStep.getId());
                                workflPfUpldDoc.setDocumentName(docname);
                                // The upload index counts from 0 within this step, in list order.
                                workflPfUpldDoc.setDocumentIndex(Long.valueOf(idx++));
                                workflPfUpldDoc.setUploadRequired(required);
                                dao.saveEntry(workflPfUpldDoc, connection);
                            }
                        }
                    }
                    if (stepDefinition.get("checkdocuments") != null) {
                        List<Map<String, Object>> checkDocsList = MapHelper.getMapList(stepDefinition,
                                "checkdocuments");
                        if (CollectionUtils.isNotEmpty(checkDocsList)) {
                            for (Map<String, Object> checkDoc : checkDocsList) {
                                WorkflPfDocCheckDao dao = new WorkflPfDocCheckDao(requestContext,
                                        getDbAdapter());
                                WorkflPfDocCheck workflPfDocCheck = new WorkflPfDocCheck();
                                String docname = String.valueOf(checkDoc.get("docname"));
                                Long docId = documentIdsByName.get(docname);
                                // Check documents are found by exact name among the portfolio
                                // documents. An unknown name aborts the copy.
                                if (docId == null) {
                                    throw new SecResultException("Document with name '" + docname
                                            + "' could not be found while processing the list 'checkdocuments'");
                                }
                                workflPfDocCheck.setWorkflPortfolioId(workflPfStep.getPortfolioId());
                                workflPfDocCheck.setWorkflPfStepId(workflPfStep.getId());
                                workflPfDocCheck.setWorkflDocumentId(docId);
                                dao.saveEntry(workflPfDocCheck, connection);
                            }
                        }
                    }
                }
            }

            // Portfolio managers are taken from the request parameters after all steps are copied,
            // then passed along with the portfolio's IDs to
            // WorkflowPortfolioCopier.copyToPortfolios.
            List<WorkflowManager> managers = toWorkflowManagers(
                    MapHelper.getMapList(getRequestParams(), "portfoliomanagers"));
            managers = buildAccessEntries(managers, () -> {
                WorkflowManager workflowManager = new WorkflowManager();
                workflowManager.setWorkflowId(portfolio.getWorkflowId());
                return workflowManager;
            }, requestContext, connection);

            WorkflowPortfolioCopier.copyToPortfolios(portfolio.getWorkflowId(), portfolio.getId(), managers, connection);

            return pfStepsById;
        } catch (SQLException | BoException e) {
            throw new SecResultException("Error while copying workflow steps to portfolio steps: " + e.getMessage(),
                    500, e);
        }
    }

    /**
     * Returns all workflow document templates flagged and marked explicitly for workflow use with document access or with document signing.
     * Found templates without signature or document access are added if the workflow has a sequential signature.
     *
     * @param workflow       The workflow used for processing.
     * @param requestContext The request context.
     * @param connection     A connection to the database.
     * @return List of found workflow templates with at least one of the use or sign flags set.
     */
    private final List<WorkflDocTmplt> getUsableTemplateDocuments(Workflow workflow, RequestContext requestContext, Connection connection)
            throws SQLException, SecResultException {
        WorkflDocTmpltDao templateDao = new WorkflDocTmpltDao(requestContext, getDbAdapter());
        List<WorkflDocTmplt> templates = templateDao.findTemplates(workflow.getId(),
                true, connection);
        List<WorkflDocTmplt> usableTemplates = new ArrayList<>();
        for (WorkflDocTmplt tmplt : templates) {
            // A template with neither bytes nor a stored file is skipped, because there is nothing
            // to copy.
            if (tmplt.getDocument() == null && tmplt.getStoredFileName() == null) {
                Logger.logTrace("Found workflow template document with ID '" + tmplt.getId()
                        + "' which does not have a document. Will not add it into the workflow.");
            } else if (!tmplt.getUseInWorkflow() && !tmplt.getSignInWorkflow()) {
                Logger.logTrace("Found workflow template document with ID '" + tmplt.getId()
                        + "' which shall not be used or signed in workflow. Will not add it into the workflow.");

            } else {
                // Apply the document access entry of the template, if any
                WorkflDocAccess docAccess = getDocAccessEntry(tmplt.getId(), requestContext, connection);
                if (docAccess != null) {
                    // Without sequential signing, skip templates that are neither accessible nor signable
                    if (SoapUtils.isNotTrue(workflow.getSigPosBySigner()) && !docAccess.getWorkflowDocAccess() && !docAccess.getWorkflowDocSign()) {
                        Logger.logTrace("Found workflow template document with ID '" + tmplt.getId()
                                + "' which shall not be used or signed in workflow. Will not add it into the workflow.");
                        continue;
                    }
                    // Keep the access entry based on the template for further checks
                    tmplt.setDocAccess(docAccess);
                }
                usableTemplates.add(tmplt);
            }
        }
        return usableTemplates;
    }


    /**
     * Inserts the placeholders from the step definitions into the workflow steps, checks that
     * all placeholders are set to a signer and saves the signers in their configured roles.
     *
     * @param portfolioId     The ID of the portfolio.
     * @param stepDefinitions The step definitions.
     * @param workflowSteps   The workflow steps belonging to the portfolio.
     */
    protected void prepareWorkflowSigners(Long portfolioId, List<Map<String, Object>> stepDefinitions,
                                          List<WorkflPfStep> workflowSteps, RequestContext requestContext, Connection connection) throws SecResultException, SQLException, SecSignerException {
        setPlaceholderSigners(portfolioId, stepDefinitions, workflowSteps, requestContext, connection);
        WorkflowPfStepSignerDao workflowStepSignerDao = new WorkflowPfStepSignerDao(
                requestContext, getDbAdapter());
        WorkflowConf workflowConf = getWorkflowConf(getOrgId2(), requestContext, connection);
        if (workflowConf.getVisibleWorkflowAction()) {
            // Placeholder check runs only when the workflow action is visible. A placeholder
            // counts as resolved when a flagged signer that is not of type 4 points to it through
            // getUserGroupId2.
            List<Object> withPlaceholders = workflowStepSignerDao.findCompletedByStep(portfolioId, connection);
            if (!withPlaceholders.isEmpty()) {
                Map<Long, WflPfStepSigner> placeholders = new HashMap<>();
                // Collect the placeholder signers
                for (WflPfStepSigner signer : ((List<WflPfStepSigner>) (List) withPlaceholders)) {
                    placeholders.put(signer.getId(), signer);
                }
                // Remove the placeholders which are set to a signer
                List<WflPfStepSigner> flaggedSigners = workflowStepSignerDao.findFlaggedByStep(portfolioId, connection);
                for (WflPfStepSigner signer : flaggedSigners) {
                    if (signer.getSignerTypeId().intValue() != 4) {
                        if (signer.getUserGroupId2() != null) {
                            placeholders.remove(signer.getUserGroupId2());
                        }
                    }
                }
                if (!placeholders.isEmpty()) {
                    // The error names only the first unresolved placeholder that the HashMap
                    // yields, which is arbitrary.
                    String name = placeholders.values().iterator().next().getSignerName();
                    throw new SecResultException("Cannot start workflow as there are placeholder which are not set to a signer: " + name, 412);
                }
            }
        }
        if (workflowConf.isSignerRoleWorkflowManager() || workflowConf.isSignerRoleWorkflowObserver()) {
            List<Object> signerList = workflowStepSignerDao.findByStep(portfolioId, connection);
            if (CollectionUtils.isNotEmpty(signerList)) {
                @SuppressWarnings("unchecked")
                List<WflPfStepSigner> signers =
                        (List<WflPfStepSigner>) (List) signerList.stream()
                                .filter(SoapUtils.distinctBy(WorkflStepSigner::describeKeyFields))
                                .collect(Collectors.toList());
                for (WflPfStepSigner signer : signers) {
                    // When both roles are configured, the manager role wins.
                    if (workflowConf.isSignerRoleWorkflowManager()) {
                        saveSigner(signer, portfolioId, requestContext, connection);
                    } else {
                        saveSignerForPortfolio(signer, portfolioId, requestContext, connection);
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    final void setPlaceholderSigners(Long portfolioId, List<Map<String, Object>> stepDefinitions, List<WorkflPfStep> workflowSteps, RequestContext requestContext, Connection connection) throws SecResultException, SQLException, SecSignerException {
        // Checks whether signer definitions have been provided
        if (!CollectionUtils.isEmpty(stepDefinitions)) {
            // Step definitions are matched to workflow steps by position. A definition beyond the
            // last step that has placeholders causes an IndexOutOfBoundsException.
            int currentStepIndex = 0;
            for (Map<String, Object> stepDefinition : stepDefinitions) {
                // Check whether the placeholders shall be used
                List<Map<String, Object>> placeholders = MapHelper.getMapList(stepDefinition,
                        "placeholder");
                if (!CollectionUtils.isEmpty(placeholders)) {
                    String extMxSender = MapHelper.getString(stepDefinition,
                            new String[]{"mailsender"});
                    String extMxSubject = MapHelper.getString(stepDefinition,
                            new String[]{"mailsubject"});
                    String extMxText = MapHelper.getString(stepDefinition, new String[]{"mailtext"});
                    // Iterate through placeholders of step
                    for (Map<String, Object> placeholder : placeholders) {
                        WorkflowStep workflowStep = workflowSteps.get(currentStepIndex);
                        String signerType = (String) placeholder.get("signer_type");
                        String placeholderName = (String) placeholder.get("name");
                        String firstName = (String) placeholder.get("firstname");
                        String lastName = (String) placeholder.get("lastname");
                        String title = (String) placeholder.get("title");
                        String tempPhoneNumber = getPhoneNumber(placeholder);

                        String tempSignerUserID = getEmailAddress(placeholder);
                        // For external signers, use the placeholder name as email when no other email is available
                        if (signerType.equalsIgnoreCase("external") && StringUtil.isNullOrEmpty(tempSignerUserID)) {
                            tempSignerUserID = placeholderName;
                        }
                        // Check the step access of the workflow step against the placeholder definition
                        validateStepAccess(workflowStep, placeholder, requestContext, connection);
                        String reference = (String) placeholder.get("placeholder_name");
                        TextFields fields = new TextFields();
                        fields.setText1(reference);
                        fields.setText2(placeholderName);
                        fields.setText3(signerType);
                        fields.setText6(title);
                        fields.setText4(firstName);
                        fields.setText5(lastName);
                        fields.setText8(tempSignerUserID);
                        fields.setText9(tempPhoneNumber);
                        fields.setText11(extMxSender);
                        fields.setText10(extMxSubject);
                        fields.setText12(extMxText);
                        createPlaceholderSigner(workflowStep, portfolioId, fields, requestContext, connection);
                    }
                } else {
                    Logger.logTrace("No placeholder to set in workflow step " + currentStepIndex);
                }
                currentStepIndex++;
            }
        }
    }


    /**
     * Inserts the signature positions provided with the step definitions into the
     * given steps.
     *
     * @param portfolioId         The portfolio ID where the steps belong to.
     * @param stepDefinitions     The step definitions holding the signature
     *                            positions.
     * @param workflowSteps       The workflow steps provided with the workflow
     *                            template.
     * @param templateIdsToDocIds Maps IDs of document templates to document IDs
     *                            already copied into the workflow.
     */
    final private void insertStepSignaturePositions(Long portfolioId, List<Map<String, Object>> stepDefinitions,
                                                    List<WorkflPfStep> workflowSteps, Map<Long, Long> templateIdsToDocIds,
                                                    List<Map<String, Object>> documentForm, boolean pfsavepdf,
                                                    Map<String, Object> pdfparams2, RequestContext requestContext, Connection connection)
            throws SecResultException, SecSignerException, SQLException {
        Logger.logInfo("Insert portfolio step signature positions for portfolio width ID '" + portfolioId + "'.");
        if (CollectionUtils.isEmpty(stepDefinitions)) {
            return;
        }
        // Gets the form values of the portfolio documents
        Map metaDatas = new WorkflDocumentDao(requestContext, getDbAdapter()).getFormValues(portfolioId,
                connection);
        WorkflPortfolio portfolio = getPortfolio(portfolioId, requestContext, connection);

        int matchingStep = 0;
        for (Map<String, Object> stepDefinition : stepDefinitions) {
            // Check whether more steps were defined than the workflow has
            if (matchingStep > workflowSteps.size() - 1) {
                throw new SecSignerException(
                        "Error while starting workflow. Reason: More steps were defined in the request than are configured in the workflow template."
                );
            }
            // This flag is always false, so annotations are saved as if a document preview exists.
            boolean noDocPreviewStep = false;


            WorkflPfStep workflowStep = workflowSteps.get(matchingStep);

            // Save signature annotations
            List<WflPfDocSigAnnot> annotations = savePortfolioSignatureAnnotations(
                    workflowStep, portfolioId, stepDefinition, metaDatas,
                    templateIdsToDocIds, noDocPreviewStep, requestContext, connection
            );

            // Save document access
            Map<Long, WorkflPfDocAccess> docAccesses = buildPfDocAccess(workflowStep, portfolioId,
                    stepDefinition, metaDatas, requestContext, connection);
            // Check whether all annotations may be set on the document
            if (!CollectionUtils.isEmpty(annotations) && !CollectionUtils.isEmpty(docAccesses)) {
                for (WflPfDocSigAnnot annotation : annotations) {
                    if (annotation.getWorkflDocumentId() != null) {
                        WorkflPfDocAccess docAccess = docAccesses.get(annotation.getWorkflDocumentId());
                        if (docAccess != null) {
                            // Only an explicit false blocks signing. A null sign flag allows it.
                            if (Boolean.FALSE.equals(docAccess.getWorkflowDocSign())) {
                                // Read the document from the database for exception meta-data
                                WorkflDocument document = getWorkflowDocument(annotation.getWorkflDocumentId(), false, requestContext, connection);
                                throw new SecResultException(
                                        "The document '" + document.getDocumentName()
                                                + "' with ID '" + annotation.getWorkflDocumentId() + "' shall be signed but is set invisible. The user cannot sign the document.",
                                        409);
                            }
                        }
                    }
                }
            }
            remapFormDocuments(workflowStep, portfolio, stepDefinition, metaDatas,
                    templateIdsToDocIds, documentForm, pdfparams2, pfsavepdf, true, false,
                    requestContext, connection);
            matchingStep++;
        }
    }


    /**
     * Extracts values from the portfolio creation request and adds them to the
     * portfolio meta-data.
     *
     * @param portfolioId    The ID of the portfolio to be stored.
     * @param requestContext The request context to read HTTP request data such as query and http parameters.
     * @param connection     The connection to the database.
     * @throws SecResultException If a redirect URL is malformed.
     * @throws SQLException       From failing interactions with the database.
     */
    protected void storePortfolioRedirectInfo(Long portfolioId, RequestContext requestContext, Connection connection) throws SecResultException, SecSignerException, SQLException {
        WflPfMetaDataDao metaDataDao = new WflPfMetaDataDao(requestContext, getDbAdapter());
        Long orgUnitId = getOrgId2();
        String partnerNumber = getParamValue(new String[]{"partnerNumber", "partnernumber"});
        if (StringUtil.isNotEmpty(partnerNumber)) {
            metaDataDao.addMetaData(portfolioId, "partnerNumber", partnerNumber, orgUnitId, connection);
        }
        String contractNumber = getParamValue(new String[]{"contractNumber", "contractnumber"});
        if (StringUtil.isNotEmpty(contractNumber)) {
            metaDataDao.addMetaData(portfolioId, "contractNumber", contractNumber, orgUnitId, connection);
        }
        String infoData = getParamValue(new String[]{"portfolioinfo"});
        if (StringUtil.isNotEmpty(infoData)) {
            metaDataDao.addMetaData(portfolioId, "infoData", infoData, orgUnitId, connection);
        }
        /*
         * Handle redirect enabling, URLs, timeout, message and name
         */
        boolean redirectEnabled = false;
        String redirectUrl = getParamValue(new String[]{"redirectUrl", "redirecturl"});
        // A parameter that is present but empty still enables redirect and is validated. The other
        // notes used empty checks instead.
        if (redirectUrl != null) {
            redirectEnabled = true;
            try {
                new Url(redirectUrl);
                metaDataDao.addMetaData(portfolioId, "redirectToApplicationAtWorkflowEnd.Url"
                        , redirectUrl, orgUnitId, connection);
            } catch (MalformedURLException e) {
                Logger.logExceptionWithMessage(e, "The redirect url is malformed");
                throw new SecResultException("The redirect url is malformed: " + e.getMessage());
            }
        }
        String redirectDeclineUrl = getParamValue(new String[]{"redirectDeclineUrl", "redirectdeclineurl"});
        if (redirectDeclineUrl != null) {
            redirectEnabled = true;
            try {
                new Url(redirectDeclineUrl);
                metaDataDao.addMetaData(portfolioId, "redirectToApplicationAtWorkflowEnd.DeclineUrl"
                        , redirectDeclineUrl, orgUnitId, connection);
            } catch (MalformedURLException e) {
                Logger.logExceptionWithMessage(e, "The redirect decline url is malformed");
                throw new SecResultException("The redirect decline url is malformed: " + e.getMessage());
            }
        }
        String redirectName = getParamValue(new String[]{"redirectName", "redirectname"});
        if (redirectName != null) {
            redirectEnabled = true;
            metaDataDao.addMetaData(portfolioId, "redirectToApplicationAtWorkflowEnd.Name"
                    , redirectName, orgUnitId, connection);
        }
        String redirectMessage = getParamValue(new String[]{"redirectMessage", "redirectmessage"});
        if (redirectMessage != null) {
            redirectEnabled = true;
            metaDataDao.addMetaData(portfolioId, "redirectToApplicationAtWorkflowEnd.Message"
                    , redirectMessage, orgUnitId, connection);
        }
        Long redirectTimeout = getLongParam("redirectTimeout", "redirecttimeout");
        if (redirectTimeout != null) {
            redirectEnabled = true;
            metaDataDao.addMetaData(portfolioId, "redirectToApplicationAtWorkflowEnd.Timeout"
                    , redirectTimeout.toString(), orgUnitId, connection);
        } else if (redirectEnabled) {
            metaDataDao.addMetaData(portfolioId, "redirectToApplicationAtWorkflowEnd.Timeout"
                    , Long.valueOf(10L).toString(), orgUnitId, connection);
        }
        if (redirectEnabled) {
            metaDataDao.addMetaData(portfolioId, "redirectToApplicationAtWorkflowEnd.Enabled"
                    , Boolean.TRUE.toString(), orgUnitId, connection);
        }
    }
}
