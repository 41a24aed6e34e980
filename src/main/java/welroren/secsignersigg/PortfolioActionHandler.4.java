package welroren.secsignersigg;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.SigAnnotation;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.workflow.bo.WfPfAnnotOptions;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflRevsnDoc;
import welroren.workflow.bo.WorkflowConf;

public class PortfolioActionHandler extends WorkflowPortfolioBase {

    // Portfolio states checked before a workflow is cancelled.
    private static final int[] CONFIG_IDS = {1, 2, 6, 7};
    // Portfolio states checked before a portfolio is deleted.
    private static final int[] SIGNER_ACTION_TYPES_WITH_PROCESS = {24, 1, 6, 7, 3};

    /**
     * Seals the documents of the given groups and adds a task for each group.
     * @param docMap the document groups.
     */
    private void storeRemoteSigHistory(List<PortfolioDocuments> docMap, RequestContext context, Connection conn) throws SecSignerException, SecResultException, SQLException {
        if (CollectionUtils.isEmpty(docMap))
            return;

        // Get the workflow configuration.
        WorkflowConf conf = loadWorkflowConf(getConfigId(), context, conn);

        // Seal the documents of all groups.
        List<WorkflRevsnDoc> sealedDocs = sealDocuments(docMap, conf.getSealStepId(), conf.getSealStepDefId(), context, conn);

        // Add a task for each document group.
        for (PortfolioDocuments map : docMap) {
            context.getWorkflowService().addTask(map.getPortfolio(), map.getStep(), null, new WorkflowItemListTask(map.getPortfolio(), sealedDocs), null);
        }
    }

    //---------------------//
    // Document Processing
    //---------------------//

    /**
     * Seals the documents of the given groups and stores them as revision documents.
     */
    protected List<WorkflRevsnDoc> sealDocuments(List<PortfolioDocuments> docGroups, Long stepId, Long signStepDefId, RequestContext context, Connection conn) throws SecSignerException, SecResultException, SQLException {
        if (CollectionUtils.isEmpty(docGroups))
            return Collections.emptyList();

        SigAnnotation pageAnnotation = getSigAnnotation(4, context, conn);
        SigAnnotation ltvAnnotation = getSigAnnotation(6, context, conn);

        PDFAnnotationDataItem noAnnotation = new PDFAnnotationDataItem();
        noAnnotation.setPdfDisplayAnnotation(false);
        boolean displayLtvAnnotation = true;
        Map<String, Boolean> options = createDefaultMap();

        List<DocumentSigningContext> docMap = new ArrayList<>();
        // Create a signing context for each document.
        for (PortfolioDocuments docGroup : docGroups) {
            List<WorkflDocument> workflowDocList = docGroup.getDocuments();
            if (CollectionUtils.isEmpty(workflowDocList))
                continue;
            for (WorkflDocument doc : workflowDocList) {
                DocumentSigningContext documentSigningContext = new DocumentSigningContext(docGroup.getPortfolio(), docGroup.getRevisionKey(), doc);
                if (StringUtil.isNotEmpty(doc.getSigPosition())) {
                    documentSigningContext.setAnnotations(createSignatureAnnotations(doc, null, null, null, displayLtvAnnotation, pageAnnotation, ltvAnnotation, options, docGroup.getAnnotationData(), context, conn));
                } else {
                    documentSigningContext.setAnnotations(Collections.singletonList(noAnnotation));
                }

                docMap.add(documentSigningContext);
            }
        }

        // Sign all documents with the seal certificate.
        SignatureDataHolder signatureDataHolder = signWorkflowDocuments(docMap, stepId, signStepDefId, true, false, SignatureFormat2.DEFAULT, context, conn);

        // Adjust revision document data.
        return storeSealedDocuments(signatureDataHolder, docMap, context, conn);
    }

    /**
     * Updates and saves the workflow revision documents after sealing. Their raw data is also stored.
     * @param holder the data holder which contains the sealed documents.
     * @param docMap the list of all documents to adjust.
     * @param context the request context.
     * @param conn a SQL connection.
     * @return the list of stored revision documents.
     */
    private List<WorkflRevsnDoc> storeSealedDocuments(SignatureDataHolder holder, List<DocumentSigningContext> docMap, RequestContext context, Connection conn) throws SecResultException {
        if (holder == null || CollectionUtils.isEmpty(holder.getRevisionDocs()))
            throw new SecResultException("Cannot store sealed documents. No documents were found.");

        RevsnDocDao dao = new RevsnDocDao(context, getConfig());

        for (int i = 0; i < holder.getRevisionDocs().size(); i++) {
            byte[] signedData = (byte[]) holder.getSignedData().get(i);
            byte[] hashData = (byte[]) holder.getHashData().get(i);
            WorkflRevsnDoc revsnDoc = (WorkflRevsnDoc) holder.getRevisionDocs().get(i);
            File binaryFile = null;
            File hashFile = null;
            RequestFileContext fileContext = (RequestFileContext) ThreadRequestHolder.getFileContext();
            if (fileContext != null) {
                try {
                    binaryFile = fileContext.createFile();
                    FileUtils.writeFile(binaryFile, signedData);
                    hashFile = fileContext.createFile();
                    FileUtils.writeFile(hashFile, hashData);
                } catch (Exception e) {
                    Logger.logException(e);
                    throw new SecResultException("Could not write the workflow end seal to a storage file: " + e.getMessage());
                }
            }
            revsnDoc.setData(binaryFile == null ? signedData : null);
            revsnDoc.setDataPath(binaryFile == null ? null : binaryFile.getAbsolutePath());
            revsnDoc.setDataLength((long) signedData.length);
            revsnDoc.setDocType(docMap.get(i).getDocument().getDocType() == null || docMap.get(i).getDocument().getDocType() == 1 ? Integer.valueOf(10) : docMap.get(i).getDocument().getDocType());
            revsnDoc.setHashData(hashFile == null ? hashData : null);
            revsnDoc.setHashDataPath(hashFile == null ? null : hashFile.getAbsolutePath());
            revsnDoc.setHashDataLength((long) hashData.length);
            WorkflPortfolio portfolio = docMap.get(i).getPortfolio();
            revsnDoc.setPortfolioBoId(BaseDao.getBoId(portfolio));
            revsnDoc.setVersion(portfolio.getVersion());
            revsnDoc.setRevisionKey(docMap.get(i).getRevisionKey());
            try {
                dao.save(revsnDoc, conn);
            } catch (Exception e) {
                Logger.logException(e);
                throw serverErrorWithCause("Cannot store document with name '" + revsnDoc.getDocumentName() + "' in revision table.", e);
            }
        }

        return holder.getRevisionDocs();
    }

    //---------------------//
    // Portfolio Management
    //---------------------//

    /**
     * Adds a deleted portfolio back and restores the status it had before the deletion.
     * @param portfolio WorkflPortfolio portfolio to add back
     * @param context The current context holder
     * @param conn current transaction
     */
    private void mapStepIds(WorkflPortfolio portfolio, RequestContext context, Connection conn) throws SecSignerException, SQLException, SecResultException {
        if (portfolio == null || portfolio.getId3() == null)
            throw serverError("Cannot add back the workflow portfolio. The ID of given portfolio is null.");

        checkPortfolioAccess(portfolio, null, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.addBackPortfolio", false, true, context, conn);

        // Get the previous status of the portfolio.
        WorkflowHistoryService historyService = new WorkflowHistoryService(context, getConfig());
        List<Integer> statuses = historyService.findOldStatuses(portfolio.getId3(), conn);

        if (CollectionUtils.isEmpty(statuses))
            throw serverError("Cannot add back the workflow portfolio. The list of all portfolio status is empty or null.");
        else if (statuses.size() == 1) {
            if (WorkflPfStatusDao.isDeleted(statuses.get(0)))
                throw serverError("Cannot add back the workflow portfolio. The portfolio has just the state of being deleted. Cannot get the status before deletion.");
            else
                throw serverError("Cannot add back the workflow portfolio. The portfolio was not deleted.");
        } else if (!WorkflPfStatusDao.isDeleted(statuses.get(0))) {
            throw serverError("Cannot add back the workflow portfolio. The portfolio was not deleted.");
        }

        // The portfolio was deleted and we have the status before the deletion, so restore it.
        Integer newStatus = statuses.get(1);
        if (newStatus == 2 || newStatus == 24 || newStatus == 7)
            newStatus = 6;
        String name = "Added back portfolio to status " + newStatus;
        PortfolioEntry task = new PortfolioEntry(portfolio, newStatus, name);

        WorkflPfStep pfStep = getPortfolioStep(portfolio.getCurrentStepId(), context, conn);
        updatePortfolioStatus(portfolio, pfStep.getId3(), task, context, conn);
        context.getWorkflowService().addTask(portfolio, pfStep, null, task, null);
        if (WorkflPfStatusDao.isAwaitingAction(WorkflPfStatusDao.toStatusCategory(newStatus))) {
            informStepSigners(portfolio, pfStep, false, context, conn);
        }
        context.getPortfolioService().changeStatus(portfolio, pfStep, task);
    }

    /**
     * Cancel or delete portfolio
     *
     * @param portfolio WorkflPortfolio portfolio for cancellation
     * @param soft true to delete the portfolio, false to cancel its workflow
     * @param context RequestContext context
     */
    private void cancelPortfolio(WorkflPortfolio portfolio, boolean soft, RequestContext context, Connection conn) throws SecSignerException, SQLException, SecResultException {

        if (portfolio == null || portfolio.getId3() == null)
            throw serverError("Cannot cancel the workflow portfolio. The ID of given portfolio is null.");

        //Verify if the operation is allowed.
        boolean isList = false;
        boolean allowFreePin = true;
        if (soft)
            checkPortfolioAccess(portfolio, null, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.deletePortfolio", isList, allowFreePin, context, conn);
        else
            checkPortfolioAccess(portfolio, null, "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.cancelWorkflow", isList, allowFreePin, context, conn);

        //Get user session ID.
        Long userId = getSessionUserId();

        //If the session user is missing and it is not an external session, throw an Exception.
        if (userId == null && !(session instanceof ExternalSession)) {
            throw serverError("Session userid is null but the session is not an SignaturePortalExternSession instance.");
        }

        if (soft) {
            checkPortfolioStateLists(portfolio, SIGNER_ACTION_TYPES_WITH_PROCESS, null);
        }
        else
            checkPortfolioStateLists(portfolio, CONFIG_IDS, null);

        //Get the current workflow portfolio step.
        WorkflPfStep pfStep = null;
        if (portfolio.getCurrentStepId() != null) {
            try {
                pfStep = getPortfolioStep(portfolio.getCurrentStepId(), context, conn);
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
        if (pfStep == null) {
            // Get the steps of the portfolio to find the current one.
            WorkflPfStepDao pfStepDao = new WorkflPfStepDao(context, getConfig());
            List<WorkflPfStep> pfStepList = pfStepDao.findAllSteps(portfolio.getId3(), conn);
            if (pfStepList.isEmpty()) {
                // If the portfolio does not have any steps, set it to deleted directly.
                Logger.logWarning("The portfolio with ID '" + portfolio.getId3() + "' shall be " + (soft ? "deleted" : "canceled") + " but does not have any steps. Will mark the portfolio as deleted directly.");
                WorkflowLabeledTask task = new WorkflowLabeledTask(portfolio, 8, "Portfolio is deleted as it does not have any steps.");
                updatePortfolioStatus(portfolio, null, task, context, conn);
                return;
            } else {
                // The last step which is not completed is taken as the current one.
                for (WorkflPfStep ele : pfStepList) {
                    if (!SoapUtils.isNotTrue(ele.getCompleted())) {
                        continue;
                    }
                    pfStep = ele;
                }
            }
        }

        //Get the declineReason to put this into the task of setStatus.
        String declineReason = getParameterValue(new String[]{"declinereasonfromsigner", "declinereasonfromstarter"});

        // Delete the portfolio or cancel its workflow.
        if (soft) {
            CancelStatusChange pfStatus = new CancelStatusChange(portfolio, 8, declineReason);
            context.getPortfolioService().updateStatus(portfolio, pfStep, pfStatus);
        } else
            context.getCancelService().cancelStep(portfolio, pfStep, false);
    }


    //---------------------------//
    // Annotation Option Storage
    //---------------------------//

    /**
     * Insert annotation options for a specific portfolio and signature annotation.
     *
     * @param annotationOptions Object with the annotation options.
     * @param portfolioId       Portfolio ID to insert the annotation options for.
     */
    private void insertAnnotationOptions(@NotNull WfPfAnnotOptions annotationOptions, @NotNull Long portfolioId, RequestContext context, Connection connection) throws SQLException, SecSignerException, SecResultException {
        Objects.requireNonNull(annotationOptions, "Given annotation options object must not be null.");
        Long signatureAnnotationId = annotationOptions.getSigAnnotationID();
        Objects.requireNonNull(portfolioId, "Portfolio ID must not be null.");
        Objects.requireNonNull(signatureAnnotationId, "Signature Annotation ID must not be null.");

        try {
            WfPfAnnotOptionsDao dao = new WfPfAnnotOptionsDao(context, getConfig());
            annotationOptions.setId((Long) null);
            dao.saveAssignment(annotationOptions, null, portfolioId, null, connection);
        } catch (BoException e) {
            throw serverErrorWithCause("Cannot insert annotation options for portfolio ID '" + portfolioId + "' and signature annotation ID '" + signatureAnnotationId + "'.", e);
        }
    }

    /**
     * Update annotation options for a specific portfolio and signature annotation.
     *
     * @return an empty map.
     */
    private Map<String, Object> updateAnnotationOptions(RequestContext context, Connection connection) throws SQLException, SecSignerException, SecResultException {
        Long portfolioId = getLongParam(1);
        Long workflowStepId = getLongParam(3);
        Long signatureAnnotationId = getLongParam(5);

        Objects.requireNonNull(portfolioId, "Portfolio ID must not be null.");
        Objects.requireNonNull(signatureAnnotationId, "Signature Annotation ID must not be null.");

        WorkflPortfolio portfolio = context.getPortfolioService().getPortfolio(portfolioId);
        SigAnnotationDao annotDao = new SigAnnotationDao(context, getConfig());
        SigAnnotation signatureAnnotation = annotDao.findById(signatureAnnotationId, connection);

        if (signatureAnnotation == null || Boolean.FALSE.equals(signatureAnnotation.getOptionsEditable())) {
            throw new SecSignerException("Cannot set annotation options for signature annotation ID '" + signatureAnnotationId + "': not allowed.");
        }

        // Check if user is allowed to set the annotation options.
        if (!context.getPermissionService().checkPermission(portfolio, workflowStepId != null ? workflowStepId : portfolio.getCurrentStepId(), "welroren.secsignid.rest.signatureportal.v1.SPSignatureAnnotation.setSigAnnotationOptionsForWorkflow", false, true)) {
            throw new SecSignerException("User doesn't have the permission to set annotation options for signature annotation ID '" + signatureAnnotationId + "'.");
        }

        WfPfAnnotOptionsDao dao = new WfPfAnnotOptionsDao(context, getConfig());

        if (getParameterValue(new String[]{"showname"}) == null) {
            // Skip update

            Logger.logTrace("Given portfolio-wide annotation settings are null.");
            Logger.logTrace("No update will be performed.");

            return new HashMap<>();
        }

        // Get the new annotation settings.
        boolean showName = Boolean.parseBoolean(getParameterValue(new String[]{"showname"}));
        boolean showDate = Boolean.parseBoolean(getParameterValue(new String[]{"showdate"}));
        boolean showReason = Boolean.parseBoolean(getParameterValue(new String[]{"showreason"}));
        String reason = getParameterValue(new String[]{"reason"});

        WfPfAnnotOptions currentAnnotationData = new WfPfAnnotOptions();
        currentAnnotationData.setSigAnnotationID(signatureAnnotationId);
        currentAnnotationData.setShowName(showName);
        currentAnnotationData.setShowDate(showDate);
        currentAnnotationData.setShowReason(showReason);
        currentAnnotationData.setReason(reason);

        try {
            // Store the new settings.
            dao.saveAssignment(currentAnnotationData, null, portfolioId, null, connection);
        } catch (BoException e) {
            throw serverErrorWithCause("Cannot update annotation options for portfolio ID '" + portfolioId + "' and signature annotation ID '" + signatureAnnotationId + "'.", e);
        }

        return new HashMap<>();
    }

    /**
     * Gets the portfolio-wide annotation options for a specific portfolio and signature annotation.
     *
     * @return the annotation options.
     */
    private Map<String, Object> getAnnotationOptions(RequestContext context, Connection connection) throws SQLException, SecSignerException, SecResultException {
        Long portfolioId = getLongParam(1);
        Long signatureAnnotationId = getLongParam(3);

        Objects.requireNonNull(portfolioId, "Portfolio ID must not be null.");
        Objects.requireNonNull(signatureAnnotationId, "Signature Annotation ID must not be null.");

        WfPfAnnotOptionsDao dao = new WfPfAnnotOptionsDao(context, getConfig());

        // Search for annotation options specific to the portfolio.
        List<WfPfAnnotOptions> fromPortfolioList = dao.getByAnyId((Long) null, (Long) null, portfolioId, connection);
        if (fromPortfolioList.isEmpty()) {
            // Search for annotation options specific to the portfolio's collection.
            WorkflPortfolio portfolio = context.getPortfolioService().getPortfolio(portfolioId);
            if (portfolio.getCollectionId() != null) {
                WfPfAnnotOptions fromCollection = dao.getFirstByAnyId(null, portfolio.getCollectionId(), null, connection);
                if (fromCollection != null) {
                    fromPortfolioList.add(fromCollection);
                    insertAnnotationOptions(fromCollection, portfolioId, context, connection);
                }
            }
        }

        if (fromPortfolioList.isEmpty()) {
            // None found? Take annotation options of signature annotation.
            SigAnnotationDao annotDao = new SigAnnotationDao(context, getConfig());
            SigAnnotation signatureAnnotation = annotDao.findById(signatureAnnotationId, connection);
            if (signatureAnnotation == null) {
                throw new SecResultException("Cannot find signature annotation with ID '" + signatureAnnotationId + "'.", 404);
            }

            Map<String, Object> portfolioData = new HashMap<>();
            portfolioData.put("showname", signatureAnnotation.getShowName());
            portfolioData.put("showdate", signatureAnnotation.getShowDate());
            portfolioData.put("showreason", signatureAnnotation.getShowReason());
            portfolioData.put("reason", signatureAnnotation.getReason());
            return portfolioData;
        } else {
            // We have found annotation options by portfolio or portfolio's collection. Filter them for the wanted signature annotation ID.
            List<WfPfAnnotOptions> foundAnnotationOpts = fromPortfolioList.stream().filter(e -> e.getSigAnnotationID().equals(signatureAnnotationId)).collect(Collectors.toList());
            if (foundAnnotationOpts.size() != 1) {
                throw new SecResultException("Expected to find one entry of annotation options for portfolio ID '" + portfolioId + "' and action ID '" + signatureAnnotationId + "', but found " + foundAnnotationOpts.size() + ".", 404);
            }

            Map<String, Object> portfolioData = new HashMap<>();
            portfolioData.put("showname", foundAnnotationOpts.get(0).getShowName());
            portfolioData.put("showdate", foundAnnotationOpts.get(0).getShowDate());
            portfolioData.put("showreason", foundAnnotationOpts.get(0).getShowReason());
            portfolioData.put("reason", foundAnnotationOpts.get(0).getReason());
            return portfolioData;
        }

    }

    /**
     * Returns detailed information about a specific workflow portfolio.
     *
     * @param portfolioId the portfolio id
     * @param workflowstepId the workflow step ID, may be null
     * @return the portfolio detailed information.
     * @throws SQLException if somethings goes wrong while processing db operations
     * @throws SecResultException in case of the user is not allowed to access portfolio details
     * @throws SecSignerException in case of unexpected service exceptions
     */
    private Map<String, Object> getPortfolioDetails(Long portfolioId, Long workflowstepId, RequestContext context, Connection conn) throws SQLException, SecResultException, SecSignerException {
        WorkflPortfolio portfolio = getPortfolio(portfolioId, context, conn);

        Long userId = getSessionUserId();
        boolean isPortfolioOwner = portfolio.isOwner(userId) || !isPortfolioMember(portfolio, userId, context, conn);

        boolean checkAccess = true;
        WorkflPfStep pfStep = null;
        if (workflowstepId != null) {
            pfStep = getPortfolioStep(workflowstepId, context, conn);
        } else if (WorkflPortfolioJob.usesFirstStep(portfolio)) {
            // Take the first step of the portfolio, without access check.
            pfStep = new WorkflPfStepDao(context, getConfig()).findFirstStep(portfolio.getId3(), conn);
            checkAccess = false;
        } else if (!isPortfolioOwner) {
            pfStep = findPortfolioStep(portfolio, userId, context, conn);
            if (pfStep != null) {
                workflowstepId = pfStep.getId3();
            }
        }

        // A portfolio member must have authenticated for the step.
        if (checkAccess && !isPortfolioOwner && !session.hasPin() && pfStep != null) {
            Logger.logTrace("Check workflow step access for portfolio with ID '" + portfolio.getId3() + "' and current process workflow step with ID '" + pfStep.getId3() + "'.");
            if (session.requiresOtpForStepAccess(portfolio, pfStep, context, conn)) {
                throw new SecResultException("User must authenticate with an OTP first.", 485);
            }
            if (session.requiresPasswordForStepAccess(portfolio, pfStep, context, conn)) {
                throw new SecResultException("User must authenticate with a password first.", 486);
            }
            if (session.requiresEidForStepAccess(portfolio, pfStep, context, conn)) {
                throw new SecResultException("User must authenticate with an eID first.", 485);
            }
        }

        String wf_action = "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails";
        boolean isList = true;
        boolean allowFreePin = true;
        checkPortfolioAccess(portfolio, workflowstepId, wf_action, isList, allowFreePin, context, conn);

        boolean download = hasParameterValue(new String[]{"Download"});
        boolean downloadProtocol = hasParameterValue(new String[]{"DownloadProtocol"});
        boolean downloadOnly = isDownloadOnlyMode();
        boolean downloadGroupAttributeMismatch = !downloadOnly && hasAnyFlag(
                "download-portfolio-extsig",
                "download-portfolio-before-revision",
                "download-portfolio-for-secsigner-webrun",
                "download-extsigned-docs"
        );
        if (downloadOnly || downloadGroupAttributeMismatch || download || downloadProtocol) {
            return createDownloadMap(portfolio, workflowstepId, context, conn, Boolean.TRUE);
        }

        WorkflDocumentDao docDao = new WorkflDocumentDao(context, getConfig());
        List<WorkflDocument> docList = docDao.findOrderedByPortfolio(portfolio.getId3(), false, true, conn);

        // Restrict the documents to those of the step.
        if (portfolio.getDocumentSelection() != null && pfStep != null) {
            List<Long> documentIds = context.getStepService().listStepDocumentIds(pfStep.getId3());
            if (CollectionUtils.isEmpty(documentIds))
                throw new SecResultException("There is no workflowdocument to be signed by the signer", 500);

            docList = docList.stream().filter(e -> documentIds.contains(e.getId3())).collect(Collectors.toList());
        }

        // Get portfolio details.
        Logger.logTrace("Get portfolio details for portfolio with ID '" + portfolio.getId3() + "'.");

        Map<String, Object> portfolioData = new LinkedHashMap<>(buildPortfolioMap(portfolio));
        buildPortfolioView(portfolio, portfolioData, context, conn);
        if (WorkflPortfolioJob.needsPortfolioData(portfolio)) {
            buildPortfolioData(portfolio, portfolioData, context, conn);
        }

        // Set the next signer.
        portfolioData.put("nextsigner", null);
        WorkflowConf conf = loadWorkflowConf(getConfigId(), context, conn);
        if (SoapUtils.isExactlyTrue(conf.getShowNextSigner()) && pfStep != null && !ServerSession.isExternalSession(session) && !portfolio.isFinished()) {
            WorkflPfStep nextPfStep = getNextStep(portfolio, pfStep, context, conn);
            if (nextPfStep != null) {
                portfolioData.put("nextsigner", portfolioStepDetails(nextPfStep, portfolio, context, conn));
            }
        }

        // Collect the documents that may be shown.
        List<PortfolioDocumentItem> permittedDocs = PortfolioDownloads.filterDocuments(docList, portfolio, workflowstepId, workflowstepId != null, false, context, conn);
        List<Map<String, Object>> docMapList = new LinkedList<>();
        if (permittedDocs != null) {
            // Check that the documents belong to the portfolio
            for (PortfolioDocumentItem doc : permittedDocs) {

                if (!portfolioId.equals(doc.getPortfolioId()))
                    throw new SecResultException("Found workflow document which does not belong to the portfolio with ID '" + portfolioId + "'.", 500);

                // Get document details
                docMapList.add(toDocumentMap(doc));
            }
        }
        portfolioData.put("docs", docMapList);

        addWorkflowDetails(portfolio, portfolioData, context, conn);

        // Get the list of all step IDs.
        List<Long> workflstepIds = new ArrayList<>();
        WorkflPfStepDao pfStepDao = new WorkflPfStepDao(context, getConfig());
        List<WorkflPfStep> pfStepList = pfStepDao.findAllSteps(portfolio.getId3(), conn);
        if (!pfStepList.isEmpty()) {
            workflstepIds = pfStepList.stream().map(BusinessObject::getId3).collect(Collectors.toList());
            if (!WorkflPortfolioJob.usesFirstStep(portfolio)) {
                Long relevantStepId = (workflowstepId != null) ? workflowstepId : portfolio.getCurrentStepId();
                if ((relevantStepId != null) && !workflstepIds.contains(relevantStepId)) {
                    throw new SecResultException("Portfolio details are requested for portfolio with ID '" + portfolio.getId3() + " and workflow portfolio step with ID '" + relevantStepId + "' which does not belong to the portfolios workflow.", 400);
                }
            }
        }
        portfolioData.put("steps", workflstepIds);

        // Add the processed steps.
        portfolioData.put("processedsteps", getPortfolioDocumentIds(portfolio, context, conn));

        if (workflowstepId == null) {
            portfolioData.put("workflowstepid", null);
            portfolioData.put("workflowstep", null);
        } else {
            pfStep = getPortfolioStep(workflowstepId, context, conn);

            if (isStepAccessible(portfolio, getSessionUserId(), pfStep, context, conn)) {
                // Check workflow step access before returning step details.
                Logger.logTrace("Check workflow step access for portfolio with ID '" + portfolioId + "' and current process workflow step with ID '" + pfStep.getId3() + "'.");
                if (session.requiresOtpForStepAccess(portfolio, pfStep, context, conn)) {
                    throw new SecResultException("User must authenticate with an OTP first.", 485);
                }
                if (session.requiresPasswordForStepAccess(portfolio, pfStep, context, conn)) {
                    throw new SecResultException("User must authenticate with a password first.", 486);
                }
                portfolio.setStep(pfStep);
            }
            if (pfStep.hasSigPosBySigner()) {
                portfolioData.put("sigposbysigner", Boolean.TRUE);
            }
            portfolioData.put("workflowstepid", pfStep.getId3());
            portfolioData.put("workflowstep", getPortfolioStepDetails(pfStep, portfolio, context, conn));

            context.getPortfolioService().refreshPortfolios(Collections.singletonList(portfolio));
        }

        // Add the collection ID to the response.
        portfolioData.put("workflowcollectionid", portfolio.getWorkflowCollectionId());
        portfolioData.put("collectionid", portfolio.getWorkflowCollectionId());

        return portfolioData;
    }

}
