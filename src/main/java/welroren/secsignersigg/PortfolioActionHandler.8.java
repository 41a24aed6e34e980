package welroren.secsignersigg;

import java.io.File;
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
import welroren.secpki.bo.CertificateCheckResult;
import welroren.secpki.bo.DocumentSigCheckResult;
import welroren.secpki.bo.ResVerifySignature;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserCrtBelongsTo;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfApproval;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflRevsnDoc;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowStep;

/**
 * The portfolio action handler.
 */
public class PortfolioActionHandler extends WorkflowPortfolioBase {

    private static final int[] CONFIG_IDS = new int[] {1, 2, 6, 7};

    private static final int[] DELEGATION_ACTION_TYPES = new int[] {1, 6};

    /**
     * Fill forms.
     * @param workflPortfolio portfolio
     * @param workflowStep current workflow step
     * @param context scope
     * @param conn DB connection
     */
    protected void fillForms(WorkflPortfolio workflPortfolio, WorkflowStep workflowStep, RequestContext context, Connection conn)
            throws SecResultException, SecSignerException, SQLException {
        Logger.logInfo("Create filled form on documents in portfolio with ID '" + workflPortfolio.getId()
                + "' for user with userIdId '" + getUserId() + "'");

        // Form filling needs the 'form-editor' licence option, so the request is rejected with 403
        // before any document is read.
        if (!context.getPermissions().isFormEditorEnabled()) {
            throw new SecResultException("Cannot fill form in document"
                    + " because the licence option 'form-editor' is not enabled!",
                403);
        }

        List<WorkflDocument> documents = new WorkflDocumentDao(context, getDbConnection()).findByPortfolio(
            workflPortfolio.getId(), true, conn);

        // An empty or null document list is a 500 error, not a silent no-op.
        if (CollectionUtils.isEmpty(documents)) {
            throw new SecResultException("Cannot create simple signatures."
                    + " Portfolio with ID '" + workflPortfolio.getId() + "' does not contain any documents.",
                500);
        }

        List<? extends DocumentTemplate> documentList = PortfolioDownloads.getDocumentsToProcess(
            documents, workflPortfolio, workflowStep.getId(), true, true, context, conn);
        // Only the documents picked for this workflow step are filled. If none are picked, the
        // call fails rather than leaving the portfolio unchanged without notice.
        if (CollectionUtils.isEmpty(documentList)) {
            throw new SecResultException("Could not process portfolio with ID '" + workflPortfolio.getId()
                    + "' in workflow step with ID '" + workflowStep.getId() + "' as no document shall be signed.",
                500);
        }

        Logger.logInfo("Create filled form for " + documentList.size()
                + " documents and total size of " + formatTotalSize(documentList) + ".");

        // The progress counters are reset per call. progressValue counts processed documents up to
        // progressMax.
        progressValue = 0;
        progressMax = documentList.size();

        fillDocumentForms(workflPortfolio, context, conn, documentList);
    }

    /**
     * Fill forms.
     * @param workflPortfolio portfolio
     * @param conn DB connection
     */
    private final void fillDocumentForms(WorkflPortfolio workflPortfolio, RequestContext context, Connection conn,
            List<? extends DocumentTemplate> workflDocuments) throws SecSignerException, SecResultException, SQLException {
        // This guard repeats the licence check so a direct call to this method also does nothing
        // without the option.
        if (!context.getPermissions().isFormEditorEnabled()) {
            return;
        }
        WorkflDocumentDao workflDocumentDao = new WorkflDocumentDao(context, getDbConnection());

        // Fill forms on the given workflow documents.
        progressValue = 0;
        progressMax = workflDocuments.size();

        for (DocumentTemplate workflPortfolioDoc : workflDocuments) {
            Logger.logTrace("Add document with ID '" + workflPortfolioDoc.getDocumentId()
                    + "' in portfolio with ID '" + workflPortfolio.getId() + "' to be filled.");

            // Only WorkflDocument entries can be written back. Other DocumentTemplate types are
            // logged and skipped.
            if (workflPortfolioDoc instanceof WorkflDocument) {
                // A null modifier ID is taken to mean the document has no form. The document is
                // skipped before its data is read.
                if (workflPortfolioDoc.getModifierId() == null) {
                    Logger.logTrace("Skipping document with ID '" + workflPortfolioDoc.getDocumentId()
                            + "' in portfolio with ID '" + workflPortfolio.getId()
                            + "' to be filled, as no form was found.");
                    continue;
                }
                byte[] documentData = WorkflDocumentDao.readDocumentData(workflPortfolioDoc);
                // Only PDFs can be filled. A non-PDF document with a modifier aborts the whole
                // loop, and documents updated earlier in the loop stay updated.
                if (!StringUtil.isPdf(documentData)) {
                    throw new SecResultException("Cannot create filled form for document with ID '"
                            + workflPortfolioDoc.getDocumentId() + "' in portfolio with ID '"
                            + workflPortfolio.getId() + "' as document is not a PDF document.");
                }

                currentDocumentName = workflPortfolioDoc.getDocumentName();
                ++progressValue;
                // Cancellation is checked after the progress counter moves. A cancel aborts the
                // loop with 422 but keeps documents already written.
                if (cancellationRequested) {
                    throw new SecResultException("The simple signature creation of " + progressMax
                            + " document was canceled.", 422);
                }
                byte[] signedDocument = null;
                try {

                    WorkflDocument wfDocWithoutData = (WorkflDocument) workflPortfolioDoc;
                    FormFieldDataItem[] fieldData = getDocumentFormFields(wfDocWithoutData, context, conn);
                    // When there are no field values, or filling produced no incremental update,
                    // the stored document is left untouched and no database write happens.
                    if (ArrayUtils.isEmpty(fieldData)) {
                        continue;
                    }
                    PdfResult fillPdfResult =
                        PdfDocument.fillFormFields(documentData, fieldData);
                    if (!fillPdfResult.isIncremental()) {
                        continue;
                    }

                    signedDocument = fillPdfResult.getPdf().saveToBytes();

                } catch (ParseException | PdfException | IOException soapEx) {
                    throw serverErrorWithCause("Cannot parse or fill form for document with ID '"
                            + workflPortfolioDoc.getDocumentId() + "' and name '" + workflPortfolioDoc.getDocumentName() + "'",
                            soapEx);
                }

                WorkflDocument oldDocument = new WorkflDocument();
                oldDocument.setId(workflPortfolioDoc.getDocumentId());
                WorkflDocument newDocument = new WorkflDocument();
                newDocument.setOrigDocStoredFile(getFilledFileName(workflPortfolioDoc.getDocumentName()));
                newDocument.setDateInvalidated(Long.valueOf(signedDocument.length));
                
                // Get the upload handler of the current request. If there is one,
                // the filled form will be stored in a temporary storage file.
                // If not, it will be written to the database.
                TempUploadHandler tempFileHandler =
                        (TempUploadHandler) ThreadRequestHolder.getRequestFileContext();
                
                // If no temporary storage folder has been declared,
                // the filled form will be stored in the database.
                // Otherwise a new temporary storage file will be created.
                File tempDow = null;
                // The filled bytes go either to a request temp file, with the attribute
                // "signature", or inline to the database, with the attribute "sigStoredFileName".
                // They are never stored both ways.
                if (null != tempFileHandler) {
                    try {
                        tempDow = tempFileHandler.createTempFile();
                        Logger.logTrace("Writing the filled form in workflow document "
                                + workflPortfolioDoc.getDocumentId()
                                + " to the storage file " + tempDow.getAbsolutePath() + ".");
                        FileUtils.writeFile(tempDow, signedDocument);
                    } catch (Exception ex) {
                        Logger.logException(ex);
                        throw new SecSignerException("Could not write the filled form in workflow document "
                                + workflPortfolioDoc.getDocumentId() + " to a storage file: " + ex.getMessage());
                    }

                    // Set the storage file name and declare 'signature'
                    // as attribute name.
                    newDocument.setDocStoredFileName(tempDow.getAbsolutePath());
                    newDocument.setAttributeNames(new String[] {"signature"});
                } else {
                    
                    // Store the filled form in the database and declare
                    // 'sigStoredFileName' as attribute name.
                    Logger.logTrace("Writing the filled form in workflow document "
                            + workflPortfolioDoc.getDocumentId() + " to the database.");
                    newDocument.setSignedDocument(signedDocument);
                    newDocument.setAttributeNames(new String[] {"sigStoredFileName"});
                }

                if (conn instanceof PooledConnection) {
                    ((PooledConnection) conn).destroy();
                }

                try {
                    long nbUpdated = workflDocumentDao.updateDocumentFiles(newDocument, oldDocument, conn);
                    // The update is keyed by document ID, so exactly one row must change. Zero or
                    // several rows is treated as a server error.
                    if (nbUpdated != 1) {
                        throw serverError("Could not update workflow document with ID '" + oldDocument.getId()
                            + "'. " + nbUpdated + " documents have been updated in database.");
                    }
                } catch (BoException boe) {
                    throw serverErrorWithCause("Cannot update workflow document with ID '" + oldDocument.getId()
                                    + "'", boe);
                }

            } else {
                Logger.logTrace("Skipping document with ID '" + workflPortfolioDoc.getDocumentId()
                        + "' in portfolio with ID '" + workflPortfolio.getId()
                        + "' to be filled, as no form was found.");
            }
        }
    }

    /**
     * Remap the indexes of and resort a list of workflow documents.
     * @param conn DB Connection
     * @param responseMap Response map
     * @return the map of the resorted documents
     * @throws SecResultException SecResult
     */
    private final Map<String, Object> resortDocuments(Long workflPfId, Map<String, Object> responseMap, RequestContext context,
            Connection conn) throws SecResultException {

        WorkflDocumentDao workflowDocumentDao = new WorkflDocumentDao(context, getDbConnection());

        // Get the map of the document IDs with their new index.
        Map<String, Object> newOrderMap = MapHelper.getValue(responseMap, new String[] {"resortdocuments"});

        // Fill the list with the new index of the documents.
        List<BusinessObject> oldIdList = new ArrayList<>();
        List<BusinessObject> newIdList = new ArrayList<>();


        // The two lists are paired by position. Entry n of oldIdList carries the new index and
        // entry n of newIdList carries the document ID, so both must always be appended together.
        // A key that is not numeric makes Long.valueOf throw NumberFormatException.
        for (String documentId : newOrderMap.keySet()) {
            Map<String, Object> optionMap = MapHelper.getValue(newOrderMap, new String[] {documentId});
            Integer workflDocIndex = MapHelper.getInteger(optionMap, new String[] {"workflowdocindex"});

            WorkflDocument oldBusinessObject = new WorkflDocument();
            WorkflDocument newBusinessObject = new WorkflDocument();

            oldBusinessObject.setWorkflowDocIndex(workflDocIndex);
            newBusinessObject.setId(Long.valueOf(documentId));

            oldIdList.add(oldBusinessObject);
            newIdList.add(newBusinessObject);
        }

        // Update the document indexes in the database with
        // the new index values.

        try {
            workflowDocumentDao.updateDocumentIndexes(oldIdList.iterator(), newIdList.iterator(), conn);
        } catch (BoException | SecSignerException | SQLException ex) {
            Logger.logException(ex);
            throw new SecResultException("Error while updating workflow document indexes for workflowPortfolioId "
                    + workflPfId + " Reason: " + ex.getLocalizedMessage(), ex);
        }

        // This returns the same "resortdocuments" sub-map that was read as input, not data
        // reloaded from the database.
        return MapHelper.getValue(responseMap, new String[] {"resortdocuments"});
    }

    /**
     * Merge the given documents into one signable document. Add the new document to the portfolio as workflow document.
     * @param conn DB Connection
     * @param responseMap Response map
     * @return response map of the created document
     * @throws SecResultException SecResult
     * @throws SecSignerException SecSigner
     */
    private final Map<String, Object> mergeDocuments(Long workflPfId, Map<String, Object> responseMap, RequestContext context,
            Connection conn) throws SecResultException, SecSignerException {

        try {
            // Merging is refused unless the workflow config enables "allow_pdf_document_merge".
            if (!getWorkflowConf(getOrgId(), context, conn).getBooleanSetting("allow_pdf_document_merge")) {
                String noAllowedMsg = "Document merge request received but PDF document merge was not allowed in workflow config.";
                Logger.logWarning(noAllowedMsg);
                throw new SecResultException(noAllowedMsg, 500);
            }

            List<Long> mergedDocumentIds = MapHelper.getValue(responseMap, "documentids");

            // A null list, or fewer than two IDs, is rejected with 400. For example, a list
            // holding one ID fails here.
            if (CollectionUtils.isEmpty(mergedDocumentIds) || mergedDocumentIds.size() < 2) {
                throw new SecResultException("At least two documents need to be selected for merging",
                    400);
            }

            WorkflDocument templateDoc = null;
            PdfDocument mergedDoc = null;
            for (Long docId : mergedDocumentIds) {
                WorkflDocument currentDoc = getWorkflowDocument(docId, true, context, conn);
                // The first ID in the list becomes the template. Its bytes start the merged PDF,
                // and its type and name are used for the new document. Every later document must
                // have the same type ID.
                if (templateDoc == null) {
                    templateDoc = currentDoc;
                    mergedDoc = new PdfDocument(templateDoc.getDocument());
                    continue;
                }

                mergedDoc.getImageSize(currentDoc.getDocument());

                if (!Objects.equals(templateDoc.getTypeId(), currentDoc.getTypeId())) {
                    String wrongTypeMsg = "Cannot merge documents with different document types";
                    throw new SecResultException(wrongTypeMsg, 400);
                }
            }

            List<DocumentContent> mergedDocs = new ArrayList<>();

            String newFilename = templateDoc.getDocumentName();
            String newFileNameAfterMerge = (String) responseMap.get("filenameaftermerge");
            // A non-empty "filenameaftermerge" overrides the template's name. An empty string
            // keeps the template name.
            if (newFileNameAfterMerge != null && !newFileNameAfterMerge.isEmpty()) {
                newFilename = newFileNameAfterMerge;
            }

            mergedDocs.add(new DocumentContent(mergedDoc.saveToBytes(), newFilename));

            @SuppressWarnings("unchecked")
            Map<String, String> patterns = (Map<String, String>) MapHelper.getMap(responseMap, "documentPatterns");
            // Missing patterns become an empty map, so createMergedDocuments never receives null.
            patterns = (patterns != null) ? patterns : Collections.emptyMap();

            Map<String, Object> responseMaps = createMergedDocuments(null, workflPfId, null, null,
                    templateDoc.getTypeId(), mergedDocs, patterns, context, conn);

            // Remove documents which are part of the new merged document from the portfolio
            deleteWorkflowDocuments(mergedDocumentIds, context, conn);

            return responseMaps;

        } catch (SQLException | ParseException | PdfException | IOException ex) {
            Logger.logException(ex);
            throw new SecResultException("Error while merging documents for workflowPortfolioId " + workflPfId
                    + " Reason: " + ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Copy the SignatureProcessDocument objects of a signature process to the related WorkflDocument
     * objects.
     * @param sigProcessId signatureProcessId
     * @param conn DB Connection
     * @throws SecResultException if process fails
     * @throws SecSignerException if process fails
     * @throws SQLException if process fails
     */
    private final void copySignatureProcessDocuments(String sigProcessId, RequestContext context, Connection conn) throws SecResultException, SecSignerException, SQLException {

        List<SignatureProcessDocument> signatureProcessDocuments = RemoteSignatureService.getSignatureProcess(
            session, sigProcessId).getDocuments();

        SecSignatureService secSigService = new SecSignatureService(context, getDbConnection());
        WorkflDocumentDao workflowDocumentDao = new WorkflDocumentDao(context, getDbConnection());

        Map<Long, SignatureProcessDocument> mapWorkflDocumentId = new HashMap<>();

        for (SignatureProcessDocument signatureProcessDocument : signatureProcessDocuments) {
            Long workflDocumentId = signatureProcessDocument.getDocumentId();

            // Each process document must carry a workflow document ID. A null ID aborts the whole
            // copy.
            if (workflDocumentId == null) {
                throw serverError("Could not map SignatureProcessDocument to WorkflDocument"
                        + " as signature process document ID is null");
            }

            mapWorkflDocumentId.put(workflDocumentId, signatureProcessDocument);

            // Get the current signature file of this document
            // which has to be deleted after the new signature is saved to the database
            WorkflDocument workflSearchBusinessObj = new WorkflDocument();
            workflSearchBusinessObj.setId(workflDocumentId);
            List<WorkflDocument> workflDocumentList = workflowDocumentDao.findByDocument(workflSearchBusinessObj, conn);

            // Exactly one workflow document must exist per ID. Its stored file path is kept so the
            // replaced signature file can be deleted after the update.
            if (1 != workflDocumentList.size()) {
                throw serverError("Found " + workflDocumentList.size() + " workflow documents with ID '"
                        + workflDocumentId + "' instead of 1.");
            }

            String filepathExistingSignature = workflDocumentList.get(0).getCode();

            WorkflDocument oldDocument = new WorkflDocument();
            oldDocument.setId(workflDocumentId);

            WorkflDocument newDocument = new WorkflDocument();
            byte[] newSignature = null;
            byte[] content = signatureProcessDocument.getContentBytes();
            // PDF or XML content is treated as a complete signed document and replaces the stored
            // one as is. Any other content is treated as a separate signature and is merged with
            // the existing one.
            if (StringUtil.isPdf(content) || StringUtil.isXml(content, null)) {
                newDocument.setOrigDocStoredFile(signatureProcessDocument.getContentName());
                newSignature = content;
            } else {

                // Get old signature in order to merge with new.
                try {
                    WorkflDocument workflDocument = workflowDocumentDao.findById(workflDocumentId, conn);
                    final byte[] signature = workflDocument.getSignature();
                    final String fileName = workflDocument.getCode();
                    // If neither inline signature bytes nor a stored file name exist, there is
                    // nothing to merge, so the new signature is used unchanged.
                    if (signature != null || fileName != null) {
                        byte[] documentData;
                        byte[] oldOAOSignature;
                        try {
                            // Integer.MAX_VALUE means the prefix readers return the full data with
                            // no size limit.
                            int maxSizeToRead = Integer.MAX_VALUE;
                            documentData =
                                    WorkflDocumentDao.readDocumentDataPrefix(workflDocument, maxSizeToRead);
                            oldOAOSignature =
                                    WorkflDocumentDao.readSignatureDataPrefix(workflDocument, maxSizeToRead);
                        } catch (Exception ex) {
                            Logger.logException(ex);
                            throw new SecSignerException("Could not read the workflow document or signature with ID "
                                    + workflDocument.getId() + " from " + filepathExistingSignature + " to merge it with the new"
                                    + " signature: " + ex.getMessage());
                        }
                        ByteDataResponse mergeResponse = secSigService.mergeSignatures(
                                documentData, new byte[][] {oldOAOSignature, signatureProcessDocument.getContentBytes()});
                        // applySignatureResponse runs before the merged bytes are used, so the
                        // merge response is handled before its signature is taken.
                        applySignatureResponse(mergeResponse);
                        newSignature = mergeResponse.getSignature();
                    } else {
                        newSignature = signatureProcessDocument.getContentBytes();
                    }
                } catch (Exception ex) {
                    throw serverErrorWithCause("Cannot get workflow document with ID '" + workflDocumentId
                            + "' from database", ex);
                }

                // Change the filename of the workflow document to the signature process document paragraph name
                newDocument.setOrigDocStoredFile(signatureProcessDocument.getContentName()); //replace filename
            }

            // The size of the new signature or document in bytes is recorded. For example, 2048
            // bytes gives 2048L.
            newDocument.setDateCreated(Long.valueOf(newSignature.length)); //replace signature size

            // Get the upload handler of the current request. If there is one,
            // the newSignature will be stored in a temporary storage file.
            // If not, the signature will be written to the database.
            TempUploadHandler tempFileHandler =
                    (TempUploadHandler) ThreadRequestHolder.getRequestFileContext();

            // If no temporary storage folder has been declared,
            // the newSignature will be stored in the database.
            // Otherwise a new temporary storage file will be created.
            File tempDow = null;
            // The same storage rule applies as in form filling: use a temp file when the request
            // has an upload handler, otherwise store in the database.
            if (null != tempFileHandler) {
                try {
                    tempDow = tempFileHandler.createTempFile();
                    Logger.logTrace("Writing the (merged) signature to the storage file " + tempDow + ".");
                    FileUtils.writeFile(tempDow, newSignature);
                } catch (Exception ex) {
                    Logger.logException(ex);
                    throw new SecSignerException("Could not write the signature"
                            + " from the signature process in workflow document "
                            + workflDocumentId + " to a storage file: " + ex.getMessage());
                }

                // Set the storage file name of the signature file and
                // declare 'signature' as attribute name.
                newDocument.setDocStoredFileName(tempDow.getAbsolutePath());
                newDocument.setAttributeNames(new String[] {"signature"});
            } else {

                // Store the signature in the database and declare
                // 'sigStoredFileName' as attribute name.
                Logger.logTrace("Writing the (merged) signature to the database.");
                newDocument.setSignedDocument(newSignature);
                newDocument.setAttributeNames(new String[] {"sigStoredFileName"});
            }

            if (conn instanceof PooledConnection) {
                ((PooledConnection) conn).destroy();
            }

            try {
               long nbUpdated = workflowDocumentDao.updateDocumentFiles(newDocument, oldDocument, conn);
               if (nbUpdated != 1) {
                   throw serverError("Could not copy SignatureProcessDocument"
                       + " to WorkflDocument. " + nbUpdated
                       + " documents have been updated in database.");
               }
            } catch (BoException boe) {
                throw serverErrorWithCause("Cannot update workflow document"
                    + " with ID '" + oldDocument.getId() + "'", boe);
            }

            // Delete the storage file of the replaced signature.
            if (null != filepathExistingSignature) {

                Logger.logTrace("Deleting the signature storage file"
                        + " after a new signature was created " + filepathExistingSignature);

                File oldSigFile = new File(filepathExistingSignature);
                oldSigFile.delete();
            }
        }
    }

    /**
     * Verify externally signed documents of a portfolio.
     * @param workflPfId value for query condition workflPfId
     * @param context scope
     * @param conn DB connection
     * @throws SecResultException
     * @throws SQLException
     * @throws SecSignerException
     */
    private final void verifyExternalSignatures(Long workflPfId, RequestContext context, Connection conn)
            throws SecResultException, SQLException, SecSignerException {
        HttpRequest httpRequest = getRequest();
        Object fileobj = httpRequest.getParameter("sig_file");
        // A String value here means no file part was uploaded under "sig_file".
        if (fileobj instanceof String) {
            throw new SecResultException("No documents are uploaded to verify the externally signed documents.",
                400);
        }

        List<DocumentContent> docs = httpRequest.getFiles("sig_file", false);
        int i=0;
        String signatureText;
        // Signatures are read from "Signature.0", "Signature.1", and so on, until the first
        // missing index. Only index 0 falls back to a plain "Signature" parameter. For example,
        // with .0 and .1 present, i ends at 2.
        while (true) {
            signatureText = httpRequest.getStringParameter("Signature." + i);
            if (i==0 && null == signatureText) {
                signatureText = httpRequest.getStringParameter("Signature");
            }
            if (null == signatureText) {
                break;
            }
            byte[] byteValue = Base64Codec.decode(signatureText);
            String fileName = null;
            Logger.logVerbose("Received a signature having " + byteValue.length + " bytes length from SecSigner.");
            // getFiles may return null, so the list is created only when a text signature needs to
            // be added.
            if (null == docs) {
                docs = new ArrayList<>();
            }
            docs.add(new DocumentContent(byteValue, fileName));
            i++;
        }
        // At least one uploaded file or text signature is required.
        if (CollectionUtils.isEmpty(docs)) {
            throw new SecResultException("No documents are uploaded to verify the externally signed documents.",
                400);
        }
        Long userId = getUserId();
        // A missing user ID is allowed only for external sessions. Such sessions never get
        // certificates stored further below.
        if (userId == null && !(session instanceof ExternalSession)) {
            throw serverError("Session userid is null but "
                              + "the session is not an SignaturePortalExternSession instance.");
        }

        WorkflPortfolio portfolio = getPortfolio(workflPfId, context, conn);
        checkPortfolioStateLists(portfolio, DELEGATION_ACTION_TYPES, new int[] {7});

        boolean allowLocalContentReference = true;
        WorkflDocumentDao workflowDocDao = new WorkflDocumentDao(context, getDbConnection());
        List<WorkflDocument> workflowDocs = workflowDocDao.findByPortfolio(
            workflPfId, allowLocalContentReference, conn);

        if (CollectionUtils.isEmpty(workflowDocs)) {
            throw new SecResultException("Cannot verify externally signed documents."
                    + " Portfolio with ID '" + workflPfId + "' does not contain any documents to verify against.",
                500);
        }

        WorkflowConf workflowConfig = getWorkflowConf(getOrgId(), context, conn);

        // Certificates are stored only for signatures sent as "Signature" parameters (i > 0).
        // Plain file uploads never trigger certificate storage.
        boolean storeToCertificateProfile = i > 0;
        boolean retrieveCertificate = workflowConfig.isAssignUserSecSignerCertificates();

        // File uploads always need approval. Parameter-sent signatures follow the workflow config
        // setting.
        boolean requireApproval = true;
        if (storeToCertificateProfile) {
            requireApproval = workflowConfig.isSecSignerSignedDocsMustBeApproved();
        }

        String createTspParam = getSettingValue(new String[] {"createtsp"});
        boolean createTsp = SoapUtils.isExactlyTrue(workflowConfig.getCreateTsp());
        // A "createtsp" setting from the request overrides the workflow config value.
        if (createTspParam != null) {
            createTsp = Boolean.parseBoolean(createTspParam);
        }

        // Get the current step of the portfolio and its action type.
        WflActionOptionDao wDao = new WflActionOptionDao(context, null);
        WorkflPfStep workflPortfolioStep = getPortfolioStep(portfolio.getWorkflPfStepId(), context, conn);
        int typeId = wDao.getActionTypeId(workflPortfolioStep.getWorkflowActionId(), conn).intValue();

        // Create one approval request for all documents (= signatures)
        // until this approval request is approved or denied, the portfolio is not forwarded.
        List<WorkflRevsnDoc> revisionDocs = new ArrayList<>(workflowDocs.size());
        SecSignatureService secSignatureService = new SecSignatureService(context, getDbConnection());
        Map<Long, CertCheckResult> certificates = new HashMap<>();
        for (DocumentContent docContent : docs) {
            byte[] content;

            File file = null;
            if (docContent instanceof FileDocument) {
                file = ((FileDocument) docContent).getFile();
                try {
                    content = FileUtil.readBytes(file);
                } catch (Exception ex) {
                    throw serverError("Could not read the externally signed document from " + file);
                }
            } else {
                content = docContent.getContent();
            }

            // The document type codes are 0 for unrecognised content, 3 for PDF and 4 for XML. The
            // code is passed to getSignedFileName and to the timestamp request.
            int documentType = 0;
            if (StringUtil.isPdf(content)) {
                documentType = 3;
            } else if (StringUtil.isXml(content, null)) {
                documentType = 4;
            }

            Long wfDocumentId = null;
            String wfDocumentName = null;
            // An upload is matched to the first PDF workflow document whose bytes are identical.
            // Non-PDF workflow documents are never compared, so an upload without an identical PDF
            // fails below.
            for (WorkflDocument wfDocument : workflowDocs) {
                byte[] wfContent;
                if (allowLocalContentReference) {
                    wfContent = wfDocument.getDocument();
                } else {
                    wfContent = readDocumentBytes(wfDocument, context);
                }
                if (!StringUtil.isPdf(wfContent)) {
                    // only PDF workflow documents are compared
                    continue;
                }
                if (ArrayUtils.areEqual(content, wfContent)) {
                    wfDocumentId = wfDocument.getId();
                    wfDocumentName = wfDocument.getDocumentName();
                    // The workflow document's name is used only when the upload came without a
                    // name.
                    if (docContent.getName() == null) {
                        docContent.setName(wfDocument.getDocumentName());
                    }
                    break;
                }
            }
            if (wfDocumentId == null) {
                throw new SecResultException("The uploaded document does not match any document from the workflow.");
            }

            // Verify signature niveau.
            if (!checkSignatureLevel(wfDocumentId, workflowDocs, content, typeId,
                    certificates, storeToCertificateProfile && retrieveCertificate, conn, context)) {

                String signatureType = "an advanced signature";
                if (WorkflActionTypeDao.isSealType(typeId)) {
                    signatureType = "a digital seal";
                } else if (WorkflActionTypeDao.isQualifiedType(typeId)) {
                    signatureType = "a qualified signature";
                }
                throw new SecResultException("The uploaded signature niveau does not match the requested"
                        + " signature niveau: " + signatureType + ".");
           }

            // Optionally add a timestamp to the signature.
            if (createTsp) {
                SignRequest2 request = new SignRequest2(docContent.getContent(), conn);
                request.setRetryCount(documentType); // set the document type
                request.setTimestampData(content);

                SignatureResponse signResponse
                    = secSignatureService.timestampSignatures(new SignRequest2[] {request});

                if (signResponse != null && signResponse.getStatusCode() != 0) {
                    throw serverError(signResponse.getStatusMsg());
                }
                // From here on, content holds the timestamped bytes, so the stored signature and
                // certificate checks use them.
                content = request.getOcspData();

                // If original document was stored as a file, write the timestamp
                // to the original document temp-file.
                if (file != null) {
                    // The file is rewritten so that a revision document referring to it by path
                    // sees the timestamped data.
                    try {
                        FileUtils.writeFile(file, content);
                    } catch (Exception ex) {
                        throw serverError("Could not write the timestamp to the externally signed document from " + file);
                    }
                }
            }

            // If 'requireApproval' was set also a data entry for the user will
            // be created. The portfolio will not be forwarded until the signature
            // will be approved or denied.
            if (requireApproval) {
                String uploadFileName = docContent.getName();
                if (StringUtil.isNullOrEmpty(uploadFileName)) {
                    uploadFileName = wfDocumentName;
                }

                String documentName = getSignedFileName(uploadFileName, documentType);

                WorkflRevsnDoc revsnDoc = new WorkflRevsnDoc();
                revsnDoc.setPortfolioId(portfolio.getId());
                revsnDoc.setTransactionId(portfolio.getTransactionId());
                revsnDoc.setWorkflPfStepId(workflPortfolioStep.getId());
                revsnDoc.setToBeVerified(Boolean.TRUE);
                revsnDoc.setWorkflDocTypeIdValue(Integer.valueOf(10));
                revsnDoc.setExternEmailAddr(uploadFileName);
                revsnDoc.setDocumentName(uploadFileName);
                revsnDoc.setDocumentSize(Long.valueOf(docContent.getLength()));

                // Each revision document holds its data either inline or as a file path, depending
                // on whether the upload was file-backed.
                if (StringUtil.isPdf(content) || EnvPathUtils.isPkcs7File(docContent.getName())) {
                    // Store as signature document.
                    revsnDoc.setSignature(file == null ? content : null);
                    revsnDoc.setSigStoredFileName(file==null ? null : file.getAbsolutePath());
                    revsnDoc.setNote(documentName);
                    revsnDoc.setSignatureSize(Long.valueOf(docContent.getLength()));
                } else {
                    // Store as content document.
                    revsnDoc.setDocument(file == null ? content : null);
                    revsnDoc.setDocStoredFileName(file == null ? null : file.getAbsolutePath());
                    revsnDoc.setDocumentSize(Long.valueOf(content.length));
                }

                revsnDoc.setWorkflDocumentId(wfDocumentId);
                revisionDocs.add(revsnDoc);
            } else {
                // Write uploaded document as SignatureDocument to the workflow-document.
                String documentName = docContent.getName();
                if (StringUtil.isNullOrEmpty(documentName)) {
                    documentName = wfDocumentName;
                }

                documentName = getSignedFileName(documentName, documentType);

                try {
                    storeExternalSignature(wfDocumentId, documentName, content, workflowDocDao, conn);
                } catch (Exception ex) {
                    Logger.logException(ex);
                    throw serverErrorWithCause("Could not write the external signature in workflow document "
                            + wfDocumentId + " to a storage file", ex);
                }
            }

            // Find signature certificate and store in profile.
            if (certificates.isEmpty() && storeToCertificateProfile && retrieveCertificate) {
                ResVerifySignature verificationResult = verifySignature(null, content, true, context, conn);
                if (verificationResult.getStatusCode() != 0) {
                    // A failed verification aborts with 400 even though the signature level check
                    // has already passed.
                    throw new SecResultException("Could not verify externally signed uploaded signature: "
                            + verificationResult.getStatusMsg(), 400);
                }
                Logger.logTrace("Verified externally signed document with status: " + verificationResult.getStatusCode()
                        + " (" + verificationResult.getStatusMsg() + ")");

                // Extract only the first encountered signing certificate.
                Logger.logTrace("Document was signed by SecSigner."
                        + " Extract the signing certificate and store in user profiles.");
                DocumentSigCheckResult[] sigCheckResults = verificationResult.getDocumentSigCheckResult();
                if (sigCheckResults != null && sigCheckResults.length > 0) {
                    CertificateCheckResult[] certResults = sigCheckResults[0].getSignerCertCheckResults();
                    if (certResults != null && certResults.length > 0) {
                        certificates.put(((CertCheckResult) certResults[0]).getCertId(), (CertCheckResult) certResults[0]);
                    }
                }
            }
        }

        // Certificates are never stored for external sessions. They are only logged.
        if (!certificates.isEmpty()) {
            if (session instanceof ExternalSession) {
                Logger.logTrace("Cannnot save signing certificate for external user.");
            } else {
                // If the certificate is not stored for the user, insert
                // the certificate data in the database.
                // If there is already a certificate stored, check if this
                // certificate is assigned to the current user.
                UserCertificateManager certManager = new UserCertificateManager(context, getDbConnection());
                UserCrtBelongsToDao belongsDao = new UserCrtBelongsToDao(context, getDbConnection());
                for (CertCheckResult certResult : certificates.values()) {
                    if (certResult.getCertificate() == null) {
                        Logger.logWarning("Signature verification did not return certificate."
                                + " Cannot store certificate as user certificate.");
                        continue;
                    }
                    UserCertificate userCert = new UserCertificate();
                    userCert.setCertificate(certResult.getCertificate());
                    userCert.setCertificateTypeId(1L);
                    userCert.setUserCertSourceId(2L);
                    Long certId = PemUtils.computeCertificateId(userCert);

                    UserCertificate userCertBo = new UserCertificate();
                    userCertBo.setId(certId);
                    // New certificates are registered for the user. The continue skips the
                    // organisation assignment for them, which is done only for certificates that
                    // already existed.
                    boolean containsCertificate = certManager.countMatching(userCertBo, conn) > 0;
                    if (!containsCertificate) {
                        userCert.setUserIdId(userId);
                        boolean cm = RequestContext.getCurrent().getConfig().getInfrmWflStOnFinish();
                        try {
                            certManager.registerUserCertificate(userCert, cm, conn);
                            continue;
                        } catch (BoException boe) {
                            throw serverErrorWithCause("Cannot insert certificate"
                                + " for user", boe);
                        }
                    } else {
                        try {
                            certManager.updateCertificate(userCert, userCertBo, conn);
                        } catch (BoException boe) {
                            throw serverErrorWithCause("Cannot update user certificate", boe);
                        }
                    }

                    UserCrtBelongsTo userCertBelongsTo = new UserCrtBelongsTo();
                    userCertBelongsTo.setHashCertificate(certId);
                    userCertBelongsTo.setOrgId(getOrgId());
                    // The assignment is inserted only when none exists for this certificate and
                    // organisation, so repeated uploads do not duplicate it.
                    boolean existBelongsTo = belongsDao.countMatching(userCertBelongsTo, conn) > 0;
                    if (!existBelongsTo) {
                        userCertBelongsTo.setUserIdId(userId);
                        userCertBelongsTo.setInformCount(0L);

                        try {
                            belongsDao.insert(userCertBelongsTo, conn);
                        } catch (BoException boe) {
                            throw serverErrorWithCause("Cannot assign certificate to user", boe);
                        }
                    }
                }
            }
        }

        // With approval required, the uploads are stored together for review, one approval is
        // created, and the portfolio waits. Otherwise the portfolio moves on at once.
        if (requireApproval && CollectionUtils.isNotEmpty(revisionDocs)) {

            // Insert all revisionDocuments at once
            RevsnDocDao revsnDocDao = new RevsnDocDao(context, getDbConnection());
            try {
                revsnDocDao.storeDocuments(revisionDocs, conn);
            } catch (BoException boe) {
                throw serverErrorWithCause("Cannot insert document for revision/verification of externally signed document", boe);
            }

            WorkflPfApproval approval = new WorkflPfApproval();
            approval.setPortfolioId(portfolio.getId());
            approval.setWorkflPfStepId(workflPortfolioStep.getId());
            approval.setWorkflApprTypeId(Long.valueOf(1L));

            ApprovalDao workflPfApprovalDao = new ApprovalDao(context, getDbConnection());
            try {
                workflPfApprovalDao.save(approval, conn);
            } catch (BoException boe) {
                throw serverErrorWithCause("Cannot insert workflow approval"
                                + " for revision/verification of externally signed document", boe);
            }

            // Inform about the required approval.
            WorkflowMailer mailer = new WorkflowMailer(workflowConfig, session);
            mailer.informStarterAboutApproval(portfolio, approval, context, conn);

            // Update the workflow portfolio status
            WorkflowTask workflowTask =
                WorkflowTask.create(portfolio, 10);

            updatePortfolioStatus(portfolio, workflPortfolioStep.getId(), workflowTask, context, conn);

            // Inform users about status change.
            context.getPortfolioNotifier()
                .createPortfolioStatusInformer(portfolio, workflPortfolioStep, workflowTask);

        } else {
            // Forward the portfolio or finish it.
            moveToNextStep(ProcessedPortfolio.createList(
                portfolio, workflPortfolioStep, params), (Integer) null, context, conn);
        }

    }

}
