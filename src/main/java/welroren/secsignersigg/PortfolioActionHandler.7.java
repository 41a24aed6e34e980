package welroren.secsignersigg;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.SigAnnotation;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.RemoteSigHstry;
import welroren.secpki.bo.ReqSign;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;

/**
 * Contains the signature specific parts of portfolio processing.
 *
 */
public class PortfolioActionHandler extends WorkflowPortfolioBase {
    private static final int[] CONFIG_IDS = new int[]{1, 2, 6, 7};

    /**
     * Creates local signatures of documents in a portfolio basing on a workflow step.
     * @param portfolio the portfolio
     * @param step workflow step of the portfolio
     * @param actionTypeSequenceNo sequence number of the workflow action type
     * @param signUnitId id of the signature unit to use or {@code null}
     * @param withTimestamp whether a timestamp shall be requested after signature
     * @param withTimestamping whether the documents shall only be timestamped instead of signed
     * @param withAnnotation whether annotations shall be enabled on the documents
     * @param annotations request parameters used for the annotations
     * @param ctx service context
     * @param dbConn JDBC connection to the database
     * @return key-value pairs to become http response arguments
     */
    protected Map<String, Object> startLocalSignature(WorkflPortfolio portfolio, WorkflPfStep step, int actionTypeSequenceNo,
                                                      Long signUnitId, boolean withTimestamp, boolean withTimestamping, boolean withAnnotation,
                                                      Map<String, Object> annotations, RequestContext ctx, Connection dbConn)
            throws SecSignerException, SecResultException, SQLException, TokenException {
        // Local signatures need the signer's own units or keys, so an external portal session is
        // refused before any work is done.
        if (session != null && session instanceof ExternalSession) {
            throw new SecResultException("Cannot create a local signature process in an external signature portal session.",
                    491);
        }
        Objects.requireNonNull(portfolio, "Cannot create local signatures on portfolio. Portfolio is null.");
        Objects.requireNonNull(step, "Cannot create local signatures on portfolio. Portfolio workflow step is null.");

        Long userId = getUserId();
        logger.logInfo("Creating a " + (withTimestamping ? "timestamping" : "local signature") +
                " process on documents in portfolio with ID '" + portfolio.getId() + "' for userIdId '" + userId + "'");
        WorkflDocumentDao wflDocumentDao = new WorkflDocumentDao(ctx, getDbAdapter());
        List<WorkflDocument> wflDocuments = wflDocumentDao.findOrderedByPortfolio(portfolio.getId(), true,
                true, dbConn);

        // An empty portfolio and a portfolio whose documents are all filtered out for this step
        // are rejected separately, each with status 500.
        if (wflDocuments.isEmpty()) {
            throw new SecResultException("Cannot create a " + (withTimestamping ? "timestamping" : "local signature") +
                    " process. Portfolio with ID '" + portfolio.getId() + "' does not contain any documents.",
                    500);
        }

        List<DocumentTemplate> docTemplates = PortfolioDownloads.filterDocuments(wflDocuments,
                portfolio, step.getId(), true, true, ctx, dbConn);

        logger.logInfo("Creating a " + (withTimestamping ? "timestamping" : "local signature") + " process for " + docTemplates.size() +
                " documents having a total size of " + formatTotalSize(docTemplates) + ".");

        if (CollectionUtils.isEmpty(docTemplates)) {
            throw new SecResultException("Could not process portfolio with ID '" + portfolio.getId() + "' in workflow step with " +
                    "ID '" + step.getId() + "' as no document shall be " + (withTimestamping ? "timestamped" : "signed") + ".",
                    500);
        }
        // Documents are prepared for the step before any signature request is built from their
        // data.
        prepareDocuments(portfolio, step, docTemplates, actionTypeSequenceNo, ctx, dbConn);

        WorkflowAction2 entry = new WorkflowAction2();
        entry.setPortfolio(portfolio);
        entry.setStep(step);
        LinkedList<SignatureDocument> sigRequests = new LinkedList<SignatureDocument>();
        for (DocumentTemplate template : docTemplates) {
            logger.logTrace("Add document with ID '" + template.getDocumentId() + "' in portfolio with ID '" +
                    portfolio.getId() + "' to be " + (withTimestamping ? "timestamped." : "signed."));
            byte[] fileBytes = template.getDocumentData();
            FormFieldDataItem[] formFields = null;
            if (ctx.getConfig().isSignatureEnabled()) {
                if (template instanceof WorkflDocument) {
                    formFields = getDocumentFormFields((WorkflDocument)template, ctx, dbConn);
                }
            } else {
                // When signatures are disabled in the configuration, annotations are switched off
                // for every document. This overwrites the parameter for the rest of the method,
                // not just for this iteration.
                withAnnotation = false;
            }
            SignatureDocument sigReq = new SignatureDocument();
            sigReq.setFileBytes(fileBytes);
            sigReq.setFileName(template.getName15());
            sigReq.setDocumentId(template.getDocumentId());
            sigReq.setSessionId(portfolio.getId());
            sigReq.setUserId(step.getId());
            sigReq.setPageNumber(actionTypeSequenceNo);
            sigReq.setFields(formFields);
            sigReq.setEnabled(withAnnotation);
            sigReq.setEntry(entry);
            sigRequests.add(sigReq);
        }

        // Licence counters are charged only for real signatures and before any signing starts. If
        // the licence is exhausted, no signature process is started.
        if (!withTimestamping) {
            try {
                LicenceCounters.getInstance().recordRemoteIdentification(actionTypeSequenceNo, sigRequests.size(), userId,
                        getOrgIdOrDefault(), dbConn);
            } catch (SecSignerException e) {
                logger.logException(e);
                throw new SecResultException("Licence is exhausted for a local signature type. " +
                        "Please contact the support to increase your licence limits", 400, e);
            }
        }

        SignatureProcessBase sigProcReq = new SignatureProcessBase(getOrgId());
        sigProcReq.setSignerId(userId);
        sigProcReq.setDocuments(sigRequests);

        String sigProcessId = getSignatureService().startSignatureProcess(sigProcReq, getOrgId());

        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("sigprocessid", sigProcessId);
        resultMap.put("signaturestate", "NONE");
        resultMap.put("workflowstepid", step.getId());
        logger.logInfo("Processing a " + (withTimestamping ? "timestamping" : "local signature") +
                " process for signature process ID " + sigProcessId + ".");
        SecSignatureService sigService = new SecSignatureService(ctx, getDbAdapter());

        int sigLevel;
        sigLevel = WorkflActionTypeDao.getSignatureLevel(actionTypeSequenceNo);

        // The action type decides how the signing unit is chosen. A qualified signature overrides
        // any signUnitId passed by the caller with the first usable smartcard unit found. An
        // advanced signature only checks that the user has at least one local softkey and keeps
        // the passed signUnitId.
        if (WorkflActionTypeDao.isQualifiedSignature(actionTypeSequenceNo)) {
            //find signature unit for signing
            SignUnit[] signUnits = ctx.getSignUnits().getAll();
            Long qualifiedSignUnitId = null;
            if (signUnits != null) {
                for (SignUnit signUnit : signUnits) {
                    Certificate3 certificate = signUnit.getCertificate();
                    // A unit qualifies only if its smartcard is usable and its certificate is a
                    // signing certificate, is a CA certificate and is not lenient. The loop stops
                    // at the first match, so the order of the configured units decides which one
                    // is used.
                    if (signUnit.isSmartcardUsable() && certificate.isSigningCertificate() && certificate.isCaCertificate() && !signUnit.getCertificate().isLenient()) {
                        qualifiedSignUnitId = signUnit.getUnitId();
                        break;
                    }
                }
            }
            // This is also reached when no sign units are configured at all, because the loop
            // above is skipped for a null array.
            if (qualifiedSignUnitId == null) {
                throw new SecResultException("No smartcard with qualified certificate available but requested. Cannot " +
                        "sign documents in portfolio with ID '" + portfolio.getId() + "' in the workflow step with " +
                        "ID '" + step.getId() + "'", 400);
            }
            signUnitId = qualifiedSignUnitId;
        } else if (WorkflActionTypeDao.isAdvancedSignature(actionTypeSequenceNo)) {
            //check for local softkeys
            SoftSignUnitDao softSignUnitDao = new SoftSignUnitDao(ctx, getDbAdapter());
            List<SoftSignUnit> softSignUnits = softSignUnitDao.findByUserIdOrGroupId(userId, getOrgId(), dbConn);
            if (CollectionUtils.isEmpty(softSignUnits)) {
                throw new SecResultException("Cannot sign the portfolio. Workflow action type is '" + actionTypeSequenceNo +
                        "' but no local softkey for user with ID '" + userId + "' set up.",
                        412);
            }
        }

        progressValue = 0;
        // Progress runs over one unit per document plus half as many again for verifying and
        // saving, rounded up through integer division; for 5 documents this is 5 + (6 / 2) = 8.
        progressMax = sigRequests.size() + (sigRequests.size() + 1) / 2;
        boolean addAnnotation = false;

        Date now = new Date();
        SigAnnotation annotation = loadSignatureAnnotation(sigLevel, ctx, dbConn);
        // Level 6 is also loaded for the handwritten signature annotation, in addition to the
        // annotation for the actual signature level.
        SigAnnotation handwrittenSignatureAnnotation = loadSignatureAnnotation(6, ctx, dbConn);
        IdProfile idProfile =
                loadProfile(session.getUserIdentity(), true, ctx, dbConn);

        final LinkedList<DocumentSig> documentSigs = new LinkedList<DocumentSig>();
        for (SignatureDocument sigRequest : sigRequests) {
            byte[] fileBytes = sigRequest.getFileBytes();
            Long pdfPageNumber = sigRequest.getPageNumber();
            int docType = 0;
            // The type code follows the content rather than the file name. PDF is checked before
            // XML, and content that is neither keeps type 0.
            if (StringUtil.isPdf(fileBytes)) {
                docType = 3;
            } else if (StringUtil.isXml(fileBytes, null)) {
                docType = 4;
            }
            progressMessage = sigRequest.getFileName();
            progressValue++;
            // Cancellation is checked once per document, after the progress has moved forward.
            // Annotations saved for earlier documents stay stored when the process is cancelled.
            if (canceled) {
                //throw error
                throw new SecResultException("The local signature creation of " + progressMax + " document was canceled.", 422);
            }
            try {
                //apply annotation
                List<PDFAnnotationDataItem> documentAnnotations = null;
                // Timestamp-only processing adds no annotations. The document is stored with a
                // null annotation array.
                if (!withTimestamping) {
                    List<PDFAnnotationDataItem> documentAnnotationDataItems = getAnnotationItems(portfolio,
                            step, pdfPageNumber, true, annotations, ctx, dbConn);
                    if (documentAnnotationDataItems != null) {
                        documentAnnotations = new ArrayList<PDFAnnotationDataItem>(documentAnnotationDataItems.size());
                        for (PDFAnnotationDataItem documentAnnotationDataItem : documentAnnotationDataItems) {
                            PDFAnnotationDataItem documentAnnotation = applyAnnotation(documentAnnotationDataItem, annotation, handwrittenSignatureAnnotation,
                                    idProfile, addAnnotation, annotations, portfolio.getId(),
                                    ctx, dbConn);
                            saveAnnotation(portfolio, step, userId, now, documentAnnotation,
                                    false, ctx, dbConn);
                            documentAnnotations.add(documentAnnotation);
                        }
                    }
                }
                //add documentSig
                documentSigs.add(createDocumentSig(fileBytes, sigRequest.getFileName(), docType, pdfPageNumber,
                        (PDFAnnotationDataItem[]) CollectionUtils.toArray(documentAnnotations), sigRequest.getFields(),
                        SoapUtils.isExactlyTrue(sigRequest.getHashAlgorithm()), ctx));
            } catch (Exception e) {
                logger.logException(e);
                throw wrapException("Could not prepare document sig instance to sign document in portfolio with ID '" +
                        portfolio.getId() + "'", e);
            }
        } //end for all requests

        DocumentSig[] documentSigs2;
        // In timestamping mode every document is parsed as PDF, whatever docType was detected
        // above, so non-PDF content fails here with status 400.
        if (withTimestamping) {
            progressMessage = "Timestamping...";
            for (DocumentSig documentSig : documentSigs) {
                PdfDocument pdfDoc;
                try {
                    pdfDoc = new PdfDocument(documentSig.getDocument());
                } catch (Exception e) {
                    logger.logException(e);
                    throw new SecResultException("Could not parse the PDF document to be timestamped: " + e.getMessage(),
                            400);
                }
                byte[] documentBytes;
                try {
                    // A placeholder for the timestamp is reserved in the document first. The token
                    // is requested over the bytes that have been prepared this way, and is then
                    // inserted into that same placeholder, so these three steps must stay in this
                    // order.
                    documentBytes = pdfDoc.addDocumentTimestamp(8000, null, null,
                            (FormFieldDataItem[]) (Object) documentSig.getPdfFormFields(),
                            SoapUtils.isExactlyTrue(documentSig.getPdfFormFieldsReadOnly()));
                } catch (OutOfMemoryError e) {
                    String message = "Cannot prepare the PDF document for timestamp insertion due to insufficent memory: " +
                            e.getMessage();
                    logger.logExceptionWithMessage(e, message);
                    throw new SecResultException(message, 400);
                } catch (Exception e) {
                    String message = "Cannot prepare the PDF document for timestamp insertion: " + e.getMessage();
                    logger.logExceptionWithMessage(e, message);
                    throw new SecResultException(message, 400);
                }
                TimeStampToken2 timestamp;
                try {
                    timestamp = sigService.requestTimestamp(documentBytes, (byte[]) null);
                } catch (Exception e) {
                    logger.logException(e);
                    throw new SecResultException("Could not request a signature timestamp: " + e.getMessage(),
                            400);
                }
                try {
                    pdfDoc.insertSignature(timestamp.getEncoded());
                    documentSig.setSignature(pdfDoc.saveToBytes());
                } catch (Exception e) {
                    logger.logException(e);
                    throw new SecResultException("Could not insert the signature timestamp just received into the document: " + e.getMessage(),
                            400);
                }
            }
            documentSigs2 = documentSigs.toArray(new DocumentSig[]{});
        } else { //end if: timestamping only
            ReqSign sigRequest = new ReqSign();
            //create request
            sigRequest.setWaitForCardAndPin(false);
            // An explicit sign unit takes priority. Without one, action type 5 is signed with a
            // seal and carries no user ID, while every other type is bound to the requesting user.
            if (signUnitId != null) {
                sigRequest.setSignUnitId(signUnitId);
            } else if (actionTypeSequenceNo != 5) {
                sigRequest.setUserId(userId.intValue());
            }
            sigRequest.setDocumentSig(documentSigs.toArray(new DocumentSig[]{}));
            if (actionTypeSequenceNo == 5) {
                sigRequest.setUseSeal(true);
            }
            if (withTimestamp) {
                logger.logInfo("Will request a timestamp after signature.");
            }
            sigRequest.setGenerateTimestamp(withTimestamp);
            sigRequest.setRequestStartedByUserIdId(getUserId());
            //sign
            progressMessage = "Signing...";

            SignatureResponse result = sigService.signDocuments(sigRequest,
                    getOrgId(), dbConn);

            logger.logInfo("Signature creation result: SecPKIStatus=" + result.getStatusCode());

            // This must pass before the signatures returned by the service are used. After that
            // they are verified in one batch and only then saved.
            checkSignatureResult(result);
            documentSigs2 = (DocumentSig[])result.getSignatures();
        }

        progressMessage = "Verifying...";
        // Verifying and saving each add a quarter of the extra units, computed by integer
        // division; for 5 documents each adds 6 / 4 = 1, and for a single document each adds 2 / 4
        // = 0.
        progressValue += (sigRequests.size() + 1) / 4;
        verifyBatch(sigProcReq, documentSigs2, ctx, dbConn);

        progressMessage = "Saving Signatures...";
        progressValue += (sigRequests.size() + 1) / 4;

        copySignatureProcessDocuments(sigProcessId, ctx, dbConn);

        //save into DB
        Long sigProcOrgId = getOrgId();
        // A session without an organisation falls back to the portfolio's organisation for storing
        // the process and the history.
        if (sigProcOrgId == null) {
            sigProcOrgId = portfolio.getOrgId();
        }
        getSignatureService().saveSignatureProcess(sigProcessId, sigProcOrgId);

        // save the remote signature history entry
        RemoteSigHstryManager sigHstryManager = new RemoteSigHstryManager(ctx, getDbAdapter());
        List<RemoteSigHstry> sigHstryItems = new ArrayList<RemoteSigHstry>();
        // One history entry is cloned from the master per prepared document, so every entry shares
        // the same date, address and step and differs only in the document name.
        if (!CollectionUtils.isEmpty(documentSigs)) {
            final InetAddress clientAddr = getClientAddress();
            String ipAddress = (clientAddr == null) ? null : clientAddr.getHostAddress();
            final String userAgent = getRequest().getUserAgent();

            RemoteSigHstry masterItem = sigHstryManager.loadWithOwner(userId, dbConn);
            masterItem.setOrgId(sigProcOrgId);
            masterItem.setRemoteSignProcId(String.valueOf(portfolio.getId()));
            masterItem.setRemSigProvTypeId(Long.valueOf(6L));
            masterItem.setRemSigActionTypeId(null);
            masterItem.setSignatureDate(new Date());
            masterItem.setDocumentName((String)null);
            masterItem.setLastName(ipAddress);               //IP address
            masterItem.setEmailAddress(userAgent);
            masterItem.setPortfolioId(portfolio.getId());
            masterItem.setSequenceNumber(actionTypeSequenceNo);
            masterItem.setWflActionTypeId(step.getId());
            for (DocumentTemplate documentTemplate : docTemplates) {
                RemoteSigHstry sigHstry;
                try {
                    sigHstry = (RemoteSigHstry) masterItem.clone();
                } catch (CloneNotSupportedException e) {
                    throw new SecResultException(e.getMessage(), 500, e);
                }
                sigHstry.setFirstName(documentTemplate.getName15());
                sigHstryItems.add(sigHstry);
            }
        }
        try {
            sigHstryManager.filterVisibleFields(sigHstryItems, sigProcOrgId, dbConn);
        } catch (DatabaseException e) {
            logger.logException(e);
            throw new SecResultException("Cannot store remote signature history entry in database: " + e.getMessage(),
                    500, e);
        }

        // Documents that were found in the portfolio but filtered out of this step are passed on
        // for notification. This relies on WorkflDocument equality matching the filtered
        // instances.
        List<WorkflDocument> otherDocuments =
                wflDocuments.stream().filter(document -> !docTemplates.contains(document)).collect(Collectors.toList());
        notifyRemainingDocuments(portfolio, ctx, dbConn, otherDocuments);

        resultMap.put("signaturestate", "SIGNED");
        resultMap.put("success", Boolean.TRUE);
        return resultMap;
    }

    /**
     * Creates a copy of a refused portfolio for resubmission.
     * @param portfolio a portfolio to create a resubmission portfolio for
     * @param ctx a service context
     * @param dbConn JDBC connection to the database
     * @return the ID of the new portfolio
     */
    @NotNull
    protected Long resubmitPortfolio(@NotNull WorkflPortfolio portfolio, RequestContext ctx, Connection dbConn) throws SQLException, SecSignerException, SecResultException, DatabaseException {
        Objects.requireNonNull(portfolio, "Given portfolio must not be null.");
        // Only portfolios in state 45 can be resubmitted. Any other state is refused with status
        // 403 before the copy is made.
        if (portfolio.getPortfolioState().intValue() != 45) {
            throw new SecResultException("The portfolio with ID '" + portfolio.getId() + "' is not in the correct state: " +
                    "only refused portfolios can be used for resubmission.", 403);
        }
        //make sure that the current user may use the portfolio for next steps
        if (!portfolio.isEffectiveUser(getUserId()) && !isPortfolioMember(portfolio, getUserId(), ctx, dbConn)) {
            throw new SecResultException("You don't have permission to use portfolio with ID '" + portfolio.getId() +
                    "' for resubmission.", 403);
        }
        WorkflPortfolio newPortfolio = copyPortfolio(portfolio, false, ctx, dbConn);

        final Map<String, Object> refusal = new HashMap<String, Object>();
        // The refusal is fetched into a new map before it is saved again, so a missing reason is
        // stored as null.
        refusal.putAll(ctx.getRefusalService().fetchRefusal(portfolio, true));

        ctx.getRefusalService().saveRefusal(portfolio, (String) refusal.get("refreason"));

        return newPortfolio.getId();
    }

    /**
     * Creates simple signatures for the documents in a portfolio.
     * Submitters action is specified by action type sequence number.
     *
     * @param portfolio the portfolio to use
     * @param step the workflow step of the portfolio
     * @param actionTypeSequenceNo sequence number of the chosen action type
     * @param requestParams request parameters
     * @param ctx service context
     * @param dbConnection JDBC connection to the database
     * @return key-value pairs with the signature state and the workflow step ID
     */
    protected Map<String, Object> createSimpleSignatures(WorkflPortfolio portfolio, WorkflPfStep step, int actionTypeSequenceNo,
                                                         Map<String, Object> requestParams, RequestContext ctx, Connection dbConnection)
            throws SecSignerException, SecResultException, SQLException {

        Objects.requireNonNull(portfolio, "Cannot create simple signature on portfiolio. Portfolio is null.");
        logger.logInfo("Create simple signatures on documents in portfolio with ID '" + portfolio.getId() + "' for user with userIdId '" + getUserId() + "'");

        Long userId = getUserId();
        Long orgId = getOrgId();
        if (orgId == null)
            orgId = portfolio.getOrgId();

        int level = 0; //non-zero for an external signer
        IdProfile idProfile = null;
        // External signers use a profile built from the session's signer, and level 1 marks them.
        // Non-zero level switches licence accounting to the portfolio's effective user.
        if (session instanceof ExternalSession) {
            idProfile = IdProfileDao.fromExternalUser(((ExternalSession) session).getSigner());
            level = 1;
        } else {
            idProfile = loadProfile(session.getUserIdentity(), true, ctx, dbConnection);
        }

        boolean onlyNewDocs = true;
        WorkflDocumentDao documentDao = new WorkflDocumentDao(ctx, getDbAdapter());
        final List<WorkflDocument> allDocuments = documentDao.findByPortfolio(portfolio.getId(), onlyNewDocs,
                dbConnection);

        if (CollectionUtils.isEmpty(allDocuments)) {
            throw new SecResultException("Cannot create simple signatures. Portfolio with ID '" + portfolio.getId() + "' " +
                    "does not contain any documents.", 500);
        }

        Long stepId = (step == null) ? null : step.getId();
        int sigLevel;
        sigLevel = WorkflActionTypeDao.getSignatureLevel(actionTypeSequenceNo);
        if (session instanceof ExternalSession) {
            // External sessions load the annotation from a separate range offset by 1000; for
            // example level 2 becomes 1002.
            sigLevel = 1000 + sigLevel;
        }
        SigAnnotation annotation = loadSignatureAnnotation(sigLevel, ctx, dbConnection);
        SigAnnotation handwrittenSignatureAnnotation = loadSignatureAnnotation(6, ctx, dbConnection);

        boolean checkAsFilledIn = true;
        List<WorkflDocument> docs = PortfolioDownloads.filterDocuments(allDocuments,
                portfolio,stepId, checkAsFilledIn, true, ctx, dbConnection);
        // Without a workflow step an empty selection is allowed, and the method then signs nothing
        // but still records the licence and history.
        if (CollectionUtils.isEmpty(docs) && step != null) {
            //fail signature process if there are no currently selected documents
            //to sign in portfolio in case of a workflow step
            throw new SecResultException("Could not process portfolio with ID '" + portfolio.getId() + "' in workflow step with " +
                    "ID '" + step.getId() + "' as no document shall be signed.",
                    500);
        }

        // In a bulk sign process only documents whose ID appears in the step's signer ID list are
        // kept.
        if (portfolio.getBulkSignProcessId() != null && step != null) {
            //remove documents which aren't in our scope of signers to sign
            List<Long> signerIds = ctx.getStepService().getSignerIds(step.getId());
            docs = docs.stream().filter(item -> signerIds.contains(item.getId()))
                    .collect(Collectors.toList());
        }

        logger.logInfo("Create simple signatures for " + docs.size() + " documents and total size of " + formatTotalSize(docs) + ".");

        prepareDocuments(portfolio, step, docs, actionTypeSequenceNo, ctx, dbConnection);

        //check licence counters before actually signing docs
        try {
            Long luserId = getUserId();
            if (level != 0) {
                //external signer: use effective user ID
                luserId = portfolio.getEffectiveUserId();
            }
            LicenceCounters.getInstance().recordRemoteIdentification(actionTypeSequenceNo, docs.size(), luserId,
                    getOrgIdOrDefault(), dbConnection);
        } catch (SecSignerException e) {
            logger.logException(e);
            throw new SecResultException("Licence is exhausted for the simple signature type. " +
                    "Please contact the support to increase your licence limits",
                    400, e);
        }

        progressValue = 0;
        progressMax = docs.size();

        Date now = new Date();
        WorkflowConf conf = loadWorkflowConf(getOrgId(), ctx, dbConnection);
        // Annotations are persisted only for external signers, and only when document processing
        // is enabled in the workflow configuration.
        boolean persistAnnotation = level != 0 && SoapUtils.isExactlyTrue(conf.getDocProcEnabledSetting());
        String signerDisplayString = MapHelper.getString(requestParams, new String[]{"username"});
        for (DocumentTemplate doc : docs) {
            logger.logTrace("Add document with ID '" + doc.getDocumentId() + "' in portfolio with ID '" +
                    portfolio.getId() + "' to be signed.");

            byte[] pdf = doc.getDocumentData();
            // Simple signatures are embedded as PDF annotations, so a single non-PDF document
            // aborts the whole batch. Documents already processed before it stay updated.
            if (!StringUtil.isPdf(pdf)) {
                throw new SecResultException("Cannot create simple signature for document with ID '" + doc.getDocumentId() + "' " +
                        "in portfolio with ID '" + portfolio.getId() + "' as document is not a PDF document.");
            }

            progressMessage = doc.getName15();
            progressValue++;
            if (canceled) {
                //throw error
                throw new SecResultException("The simple signature creation of " + progressMax + " document was canceled.", 422);
            }
            //apply annotation
            List<PDFAnnotationDataItem> documentAnnotations = getAnnotationItems(portfolio, step,
                    doc.getDocumentId(), true, requestParams, ctx, dbConnection);
            // When the profile has no display string, the user name from the request is used as
            // the contact info of the signature instead.
            if ((idProfile == null || StringUtil.isNullOrEmpty(idProfile.getDisplayString()))
                    && documentAnnotations != null) {
                for (PDFAnnotationDataItem documentAnnotation : documentAnnotations) {
                    documentAnnotation.setPdfSigContactInfo(signerDisplayString);
                }
            }
            List<PDFAnnotationDataItem> documentAnnotations2 = null;
            if (documentAnnotations != null) {
                documentAnnotations2 = new ArrayList<PDFAnnotationDataItem>(documentAnnotations.size());
                for (PDFAnnotationDataItem documentAnnotation : documentAnnotations) {
                    PDFAnnotationDataItem documentAnnotation2 = applyAnnotation(documentAnnotation, annotation, handwrittenSignatureAnnotation,
                            idProfile, persistAnnotation, requestParams, portfolio.getId(),
                            ctx, dbConnection);
                    saveAnnotation(portfolio, step, userId, now, documentAnnotation2,
                            true, ctx, dbConnection);
                    documentAnnotations2.add(documentAnnotation2);
                }
            } //end if: has annotation items
            //form fields, if any
            FormFieldDataItem[] fields = null;
            boolean useSeal = false;
            PdfDocument pdfDoc;
            try {
                pdfDoc = new PdfDocument(pdf);
                if (ctx.getConfig().isSignatureEnabled()) {
                    if (doc instanceof WorkflDocument) {
                        fields = getDocumentFormFields((WorkflDocument)doc, ctx, dbConnection);
                    }
                    // A seal is used only when the configuration allows it, a step exists and no
                    // further signer follows in the portfolio.
                    useSeal = SoapUtils.isExactlyTrue(conf.getAllowSecSignerCert()) && step != null &&
                            hasNoNextSigner(portfolio, step, ctx, dbConnection);
                }
            } catch (ParseException | PdfException e) {
                throw wrapException("Cannot parse document with ID '" + doc.getDocumentId() + "' " +
                        "and name '" + doc.getName15() + "'", e);
            }
            try {
                pdf = pdfDoc.addAnnotations(now, (PDFAnnotationDataItem[])CollectionUtils.toArray(documentAnnotations2),
                        fields, useSeal);
            } catch (ParseException | IOException | PdfException e) {
                throw wrapException("Cannot simple sign document with ID '" + doc.getDocumentId() + "' " +
                        "and name '" + doc.getName15() + "'", e);
            }
            // An empty result is rejected here so that an empty document never replaces the stored
            // one.
            if (pdf == null || pdf.length < 1) {
                throw serverError("Cannot simple sign document with ID '" + doc.getDocumentId() + "' " +
                        "and name '" + doc.getName15() + "'. Signed content is empty.");
            }

            //save the result in DB or storage files
            WorkflDocument oldDoc = new WorkflDocument();
            oldDoc.setDocumentId(doc.getDocumentId());
            WorkflDocument newDoc = new WorkflDocument();
            newDoc.setOrigDocStoredFile(truncateName(doc.getName15(), 3));
            if (portfolio.getBulkSignProcessId() != null) {
                setDocumentSignerName(doc, idProfile, newDoc);
            }
            newDoc.setDateInvalidated((long)pdf.length); //to store file size
            TempUploadHandler uploadHandler = (TempUploadHandler)requestHolder.getUploadHandler();
            // With an upload handler the result goes to a temporary file. Without one, the bytes
            // are stored directly in the database.
            if (null != uploadHandler) {
                //save the simple signature result as a non-related temporary storage file
                File file;
                try {
                    file = uploadHandler.createTempFile();
                    logger.logTrace("Writing the simple signature in workflow document " + doc.getDocumentId() + " " +
                            "to the storage file " + file.getAbsolutePath() + ".");
                    FileUtils.writeFile(file, pdf);
                } catch (Exception e) {
                    logger.logException(e);
                    throw new SecSignerException("Could not write the simple signature in workflow document " + doc.getDocumentId() +
                            " to a storage file: " + e.getMessage());
                }
                newDoc.setDocStoredFileName(file.getAbsolutePath());
                newDoc.setUpdatedFields(new String[]{"signature"});
            } else {
                //store the simple signature in DB
                logger.logTrace("Writing the simple signature in workflow document " + doc.getDocumentId() + " " +
                        "to the database.");
                newDoc.setSignedDocument(pdf);
                newDoc.setUpdatedFields(new String[]{"sigStoredFileName"});
            }
            //remove the old signature storage file
            final String basisStorageFile = doc.getCode();
            if (null != basisStorageFile) {
                logger.logTrace("Deleting the old signature storage file after a new simple signature was created " + basisStorageFile);
                (new File(basisStorageFile)).delete();
            }
            if (dbConnection instanceof PooledConnection) {
                ((PooledConnection)dbConnection).destroy();
            }
            try {
                final long update = documentDao.updateDocumentFiles(newDoc, oldDoc, dbConnection);
                // Exactly one row must change. Zero or several updated rows abort the method with
                // a server error.
                if (update != 1) {
                    throw serverError("Could not update workflow document with ID '" + oldDoc.getId() + "'. " +
                            update + " documents have been updated in database.");
                }
            } catch (DatabaseException e) {
                throw wrapException("Cannot update workflow document with ID '" + oldDoc.getId() + "'", e);
            }
        }

        try {
            Long luserId = getUserId();
            String sigPartnerId = null;
            if (level != 0) {
                //external signer: use effective user ID
                luserId = portfolio.getEffectiveUserId();
                sigPartnerId = ((ExternalSession)session).getEmailAddress();
            }
            LicenceCounters.getInstance().recordSimpleSignature(actionTypeSequenceNo, docs.size(), luserId,
                    getOrgIdOrDefault(), sigPartnerId);
        } catch (SecSignerException e) {
            logger.logException(e);
            throw new SecResultException("Licence is exhausted for the simple signature type. " +
                    "Please contact the support to increase your licence limits",
                    400, e);
        }

        // save the remote signature history entry
        RemoteSigHstryManager sigHstryManager = new RemoteSigHstryManager(ctx, getDbAdapter());
        List<RemoteSigHstry> sigHstryItems = new ArrayList<RemoteSigHstry>();
        boolean isExternalUser = session instanceof ExternalSession;
        if (CollectionUtils.isNotEmpty(docs)) {
            RemoteSigHstry masterItem = sigHstryManager.loadWithOwner(userId, dbConnection);
            // An external signer without a stored user agent gets the session e-mail address in
            // that field.
            if (isExternalUser && masterItem.getBrowserUserAgent() == null) {
                //external signer without user agent: store the e-mail address
                masterItem.setBrowserUserAgent(((ExternalSession) session).getEmailAddress());
            }
            masterItem.setOrgId(orgId);
            masterItem.setRemoteSignProcId(String.valueOf(portfolio.getId()));
            masterItem.setRemSigProvTypeId(Long.valueOf(6L));
            masterItem.setRemSigActionTypeId(null);
            masterItem.setSignatureDate(new Date());
            masterItem.setDocumentName((String)null);
            masterItem.setPortfolioId(portfolio.getId());
            masterItem.setSequenceNumber(actionTypeSequenceNo);
            if (step != null) {
                masterItem.setWflActionTypeId(step.getId());
            }
            final InetAddress clientAddr = getClientAddress();
            String ipAddress = (clientAddr == null) ? null : clientAddr.getHostAddress();
            final String userAgent = getRequest().getUserAgent();
            masterItem.setLastName(ipAddress);               //IP address
            masterItem.setEmailAddress(userAgent);            //user agent
            for (DocumentTemplate documentTemplate : docs) {
                RemoteSigHstry sigHstry;
                try {
                    sigHstry = (RemoteSigHstry) masterItem.clone();
                } catch (CloneNotSupportedException e) {
                    throw new SecResultException(e.getMessage(), 500, e);
                }
                sigHstry.setFirstName(documentTemplate.getName15());
                sigHstryItems.add(sigHstry);
            }
        } //end if: has signed docs
        try {
            sigHstryManager.filterVisibleFields(sigHstryItems, orgId, dbConnection);
        } catch (DatabaseException e) {
            logger.logException(e);
            throw new SecResultException("Cannot store remote signature history entry in database: " + e.getMessage(),
                    500, e);
        }
        final List<WorkflDocument> signedDocs = docs;
        List<WorkflDocument> otherDocuments = allDocuments.stream()
                .filter(document -> !signedDocs.contains(document)).collect(Collectors.toList());
        notifyRemainingDocuments(portfolio, ctx, dbConnection, otherDocuments);

        Map<String, Object> map = new HashMap<>();
        map.put("signaturestate", "SIGNED");
        map.put("workflowstepid", stepId);
        return map;
    }

    /**
     * Sets the document signer name.
     * @param doc the document to sign
     * @param idProfile identity profile used to create the signature
     * @param newDoc document properties copy which shall be updated with the actual signer name
     */
    private static void setDocumentSignerName(DocumentTemplate doc, IdProfile idProfile, WorkflDocument newDoc) {
        // The SecSign ID is preferred over first and last name, and no profile leaves the name
        // empty; "a.pdf" with ID 42 becomes "a-42".
        String signerName = "";
        if (idProfile != null) {
            signerName = ((idProfile.getSecSignId() != null) ? (idProfile.getSecSignId().toString()) :
                    (idProfile.getFirstName() + ' ' + idProfile.getLastName()));
        }
        String oldDocName = doc.getName15();
        // Only a trailing ".pdf" is removed, in any case, so the signer name is placed before it
        // and the extension is not kept.
        if (oldDocName.toLowerCase().endsWith(".pdf"))
            oldDocName = oldDocName.substring(0, oldDocName.length() - 4);
        newDoc.setOrigDocStoredFile(truncateName(oldDocName + '-' + signerName,
                3));
    }
}
