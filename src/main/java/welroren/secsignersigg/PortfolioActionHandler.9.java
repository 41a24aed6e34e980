package welroren.secsignersigg;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import welroren.secpki.bo.CertificateCheckResult;
import welroren.secpki.bo.DocumentSigCheckResult;
import welroren.secpki.bo.ResVerifySignature;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflApprovData;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfApproval;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflRevsnDoc;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;
import welroren.workflow.bo.WorkflowStep;

public class PortfolioActionHandler extends WorkflowPortfolioBase {

	private static final int[] CONFIG_IDS = { 1, 2, 6, 7 };

	private static final int[] DELEGATION_ACTION_TYPES = new int[] { 0x0001, 0x0006};

	@Override
	public StringBuilder describe()
	{ return null; }

	private final boolean checkSignatureLevel(@NotNull Long documentId, @NotNull List<WorkflDocument> documents,
											  byte[] uploadedDocumentBytes, int actionTypeId,
											  Map<String, CertCheckResult> valueObjects, boolean sessionAvailable,
											  Connection connection, RequestContext context) throws SQLException, SecResultException, SecSignerException
	{
		Objects.requireNonNull(documentId, "Given document ID must not be null.");
		Objects.requireNonNull(documents, "Given document list must not be null.");

		// Fetch workflow configuration
		final int[] confIds = getConfigIds();
		final WorkflowConf conf = loadConfig(confIds, context, connection);
		// the configuration may defer the signature level check to the approval
		if (conf.getUseWorkflowNameAsFile()) {
			Logger.logInfo("Signature niveau check will be performed at approval.");
			return true;
		}

		// The document must be present in the given list; an unknown ID is an error rather than a
		// silent pass.
		final WorkflDocument document = documents.stream().filter(wflDoc -> documentId.equals(wflDoc.getId3())).findFirst()
			.orElseThrow(() -> new SecResultException("Given document list does not contain document with ID: " + documentId));

		// Only PDF uploads are accepted, because the signature offset is counted from a PDF
		// structure.
		if (!StringUtil.isPdf(uploadedDocumentBytes)) {
			throw new SecResultException("Uploaded document is not a PDF document.");
		}

		// Signatures already contained in the stored document are skipped when checking the upload.
		final byte[] documentBytes = document.getSignedDocument() == null ? document.getDocument() : document.getSignedDocument();

		try {
			// The signature count of the stored version is the number of leading signatures to
			// ignore. For example, 2 stored signatures and 3 in the upload means only the third,
			// newest signature decides the level.
			int offset = new PdfDocument(documentBytes).getSignatureCount();
			// Check that the new signatures meet the level required by the action type.
			return checkSignatureRequirements(uploadedDocumentBytes, actionTypeId, offset, valueObjects, sessionAvailable, connection, context);
		} catch (PdfException | ParseException | IOException e) {
			throw new SecResultException("Could not parse PDF document: " + e.getMessage());
		}
	}

	/**
	 * Verifies all signatures of the uploaded document and checks that the signatures from the
	 * given index on meet the signature level required by the action type.
	 */
	@SuppressWarnings("ConstantConditions")
	private final boolean checkSignatureRequirements(byte[] uploadedDocumentBytes, int actionTypeId, int startSignatureIdx,
													 Map<String, CertCheckResult> valueObjects, boolean sessionAvailable,
													 Connection connection, RequestContext context) throws ParseException, SecResultException, IOException
	{
		boolean containsAdvancedSig = false, containsQualifiedSig = false, containsSeal = false;

		final CertCheckResult[] checkResults = verifyDocumentSignatures(uploadedDocumentBytes, valueObjects, sessionAvailable, connection, context);
		// Signatures are ordered by signing time so the index from the stored document skips
		// exactly the signatures it already held and only later ones are judged. If the upload
		// holds fewer signatures than the stored copy, the loop body never runs and every flag
		// stays false.
		Arrays.sort(checkResults, Comparator.comparing(CertCheckResult::getSigningTime));

		for (int i = startSignatureIdx; i < checkResults.length; i++) {
			final CertCheckResult result = checkResults[i];
			// Ensure signature exists.
			if (result == null) {
				throw new SecResultException("Could not retrieve certificate from uploaded signature.");
			}

			// Any verified signature counts as at least advanced, so this flag is true as soon as
			// one new signature exists.
			containsAdvancedSig = containsAdvancedSig || true;
			containsQualifiedSig = containsQualifiedSig || (result.isQualifiedCertificate());
			containsSeal = containsSeal || result.isSealCertificate();
		}

		// checking certificate level.

		final boolean isOk = (!WorkflActionTypeDao.isSealType(actionTypeId) || containsSeal) &&
			(!WorkflActionTypeDao.isQualifiedType(actionTypeId) || containsQualifiedSig) &&
			(!WorkflActionTypeDao.isAdvancedType(actionTypeId) || containsAdvancedSig);

		if (!isOk) {
			// Only the first unmet requirement is logged, checked in the order seal, qualified,
			// advanced.
			if(WorkflActionTypeDao.isSealType(actionTypeId) && !containsSeal){
				Logger.logInfo("Uploaded document does not contain a digital seal, but a digital seal was required.");
			} else if (WorkflActionTypeDao.isQualifiedType(actionTypeId) && !containsQualifiedSig) {
				Logger.logInfo("Uploaded document does not contain a qualified signature, but a qualified signature was required.");
			}else if (WorkflActionTypeDao.isAdvancedType(actionTypeId) && !containsAdvancedSig){
				Logger.logInfo("Uploaded document does not contain an advanced signature, but an advanced signature was required.");
			}
			return false;
		}
		return true;
	}

	@NotNull
	private final CertCheckResult[] verifyDocumentSignatures(byte[] documentBytes,
															 Map<String, CertCheckResult> valueObjectStorage,
															 boolean sessionAvailable,
															 Connection connection, RequestContext context)
		throws SecResultException
	{
		// An empty document is rejected with status 400 before verification is attempted.
		if (documentBytes.length == 0) {
			throw new SecResultException("Given document must not be empty.", 400);
		}

		final ResVerifySignature res = verifySignature(null, documentBytes, true, context, connection);

		// A non-zero status code means verification itself failed, which is a different case from
		// a signature that verified as invalid.
		if (res.getStatusCode() != 0) {
			throw new SecResultException("Could not verify signature: " + res.getStatusMsg(),
				400);
		}
		// One invalid signature rejects the whole document, whatever its level.
		if (!res.getValid()) {
			throw new SecResultException("At least one signature in the given document is not valid.");
		}

		final DocumentSigCheckResult[] documentSigCheckResult = res.getDocumentSigCheckResult();
		if (documentSigCheckResult == null || documentSigCheckResult.length == 0) {
			throw new SecResultException("Could not retrieve signer from given signature.");
		}

		// Only the signer certificate results of the first document signature result are returned
		// and later sorted. An empty array is an error here, so callers never receive an empty
		// result.
		final CertificateCheckResult[] certificateCheckResults = documentSigCheckResult[0].getSignerCertCheckResults();
		if (certificateCheckResults == null || certificateCheckResults.length == 0) {
			throw new SecResultException("Could not retrieve certificate from given signature.");
		}

		// Store the signer's certificate check result under its certificate key.
		if (sessionAvailable) {
			Logger.logInfo("Document was signed by SecSigner. Assigning certificates to user.");
			valueObjectStorage.put(certificateCheckResults[0].getCertificateId(), certificateCheckResults[0]);
		}

		return certificateCheckResults;
	}

	private final void completeDirectSigning(Long portfolioId, RequestContext context, Connection connection)
		throws SQLException, SecResultException, SecSignerException
	{
		final WorkflPortfolio portfolio = getPortfolio(portfolioId, context, connection);
		// The portfolio must be in one of the delegation action states before the step is
		// completed.
		checkPortfolioStateLists(portfolio, DELEGATION_ACTION_TYPES, null);
		final WorkflPfStep step = getPortfolioStep(portfolio.getWorkflPfStepId(), context, connection);

		// External signatures are imported before the status changes and before the move to the
		// next step, so the next step sees the signed documents.
		importExternalSignatures(portfolio, step, context, connection);

		final WorkflowTask task = WorkflowTask.create(portfolio, 15);

		updatePortfolioStatus(portfolio, step.getId3(), task, context, connection);
		context.getStatusInformer().notifyStatus(portfolio, step, task);

		moveToNextStep(ProcessedPortfolio.createList(portfolio, step, processingOptions), (Integer) null, context, connection);

		// Revision entries are removed last, after the signatures were copied out of them.
		// Deleting them earlier would lose the external signatures.
		deleteRevisionEntries(portfolio, step, context, connection);
	}

	private final void completeDelegateSigning(Long portfolioId, RequestContext context, Connection connection)
		throws SQLException, SecResultException, SecSignerException
	{
		final WorkflPortfolio portfolio = getPortfolio(portfolioId, context, connection);
		checkPortfolioStateLists(portfolio, DELEGATION_ACTION_TYPES, null);
		final WorkflPfStep step = getPortfolioStep(portfolio.getWorkflPfStepId(), context, connection);

		// Task 16 is also created by deleteSignatureEdits, so delegation and discarding edits
		// report the same status; the revision entries are removed only here.
		final WorkflowTask task = WorkflowTask.create(portfolio, 16, null);

		updatePortfolioStatus(portfolio, step.getId3(), task, context, connection);
		context.getStatusInformer().notifyStatus(portfolio, step, task);
		informStepSigners(portfolio, step, false, context, connection);

		deleteRevisionEntries(portfolio, step, context, connection);
	}

	/**
	 * Copies the externally signed revision documents of the given step into the matching workflow documents.
	 */
	private final void importExternalSignatures(WorkflPortfolio portfolio, WorkflowStep step, RequestContext context, Connection connection)
		throws SQLException, SecResultException, SecSignerException
	{
		final WorkflRevsnDoc revisionDoc = new WorkflRevsnDoc();
		{
			// These fields form a query-by-example and must match those used in
			// deleteRevisionEntries so that the same rows are found and later deleted. Only
			// entries still marked to be verified are taken.
			revisionDoc.setDateCreated(portfolio.getId3());
			revisionDoc.setPortfolioId(portfolio.getTransactionId());
			revisionDoc.setWorkflPfStepId(step.getId3());
			revisionDoc.setToBeVerified(TRUE);
		}
		final RevsnDocDao rdDao = new RevsnDocDao(context, getDbAdapter());
		final List<WorkflRevsnDoc> revisionDocs = rdDao.findByExample(revisionDoc, connection);

		// Completing direct signing without any revision document is an error, not a no-op.
		if (revisionDocs.isEmpty()) {
			throw createError("Did not find any revision documents in WorkflRevsnDoc"
				+ " for portfolio with ID '" + portfolio.getId3()
				+ "' and workflow step ID '" + step + "'.");
		}

		final boolean DOCUMENT_STORED_IN_DB = true;
		final WorkflDocumentDao docDao = new WorkflDocumentDao(context, getDbAdapter());
		final List<WorkflDocument> wfdocs = docDao.findByPortfolio(portfolio.getId3(), DOCUMENT_STORED_IN_DB, connection);

		if (CollectionUtils.isEmpty(wfdocs)) throw new SecResultException("Cannot verify externally signed documents. " +
				"Portfolio with ID '" + portfolio.getId3() + "' does not contain any documents to verify against.", 500);

		if (connection instanceof PooledConnection) ((PooledConnection) connection).destroy();

		for (WorkflRevsnDoc rdoc : revisionDocs) {
			final String rdocStoredFileName = rdoc.getSignatureFileName();

			// Get revision document content as byte array. Content may be stored either in database or in document storage.
			final byte[] rdocContent;
			if (null != rdocStoredFileName) {
				try {
					rdocContent = FileLoader.readFileBytes(rdocStoredFileName);
				} catch (IOException ioe) {
					Logger.logException(ioe);
					throw new SecSignerException("Could not read the externally signed document (workflow revision signature with ID " + rdoc.getId3() + ") "
						+ "from " + rdocStoredFileName + ": " + ioe.getMessage());
				}
			} else {
				rdocContent = rdoc.getSignature();
			}

			// A revision entry with no content from either source is skipped quietly.
			if (rdocContent == null) {
				continue;
			}

			Long relatedDocumentId = null;

			for (WorkflDocument candidateDoc : wfdocs) {
				{
					// The constant is true, so document bytes always come from the database row
					// here.
					byte[] documentBytes = DOCUMENT_STORED_IN_DB ? candidateDoc.getDocument() : readDocumentBytes(candidateDoc, context);

					// A PDF document matches an identical upload; other documents match a valid detached signature.
					if (StringUtil.isPdf(documentBytes)) {
						if (ArrayUtils.areEqual(rdocContent, documentBytes)) {
							relatedDocumentId = candidateDoc.getId3();
							break;
						}
					} else if (StringUtil.isPdf(rdocContent)) {
						continue;
					} else {
						try {
							if (isSignatureValid(documentBytes, rdocContent, context, connection)) {
								relatedDocumentId = candidateDoc.getId3();
								break;
							}
						} catch (Exception e) {
							Logger.logException(e);
						}
					}
				}
			}

			// A revision document that matches nothing is only logged; the remaining revision
			// documents are still processed.
			if (relatedDocumentId == null) {
				Logger.logWarning("Did not find a corresponding workflow "
					+ "document for revision document '" + rdoc.getStoredFileName() + "'.");
			} else {
				try {
					storeExternalSignature(relatedDocumentId, rdoc.getStoredFileName(), rdocContent, docDao, connection);
				} catch (Exception e) {
					Logger.logException(e);
					throw wrapError("Could not write the external signature in workflow document " + relatedDocumentId + " to a storage file", e);
				}
			}
		}
	}


	// ############ Methods for external session
	private final void acceptPostalRequest(Long portfolioId, RequestContext context, Connection connection)
		throws SQLException, SecResultException, SecSignerException
	{
		final WorkflPortfolio portfolio = getPortfolio(portfolioId, context, connection);
		if (portfolio == null){
			// A missing portfolio and a finished or canceled one are both refused with status 403.
			throw new SecResultException("The portfolio doesn't exist.", 403);
		}
		if(PortfolioStates.isFinished(portfolio.getPortfolioState())){
			throw new SecResultException("The portfolio with ID '" + portfolioId + "' is already finished or canceled.", 403);
		}

		// Only an external session may accept, and only for the portfolio that the session is
		// bound to.
		if(!(session instanceof ExternalSession)) {
			throw new SecResultException("Session is not an external session.", 403);
		}
		final ExternalSession ES = (ExternalSession)session;
		if(!ES.getPortfolioId().equals(portfolioId)) {
			throw new SecResultException("External user is not allowed to access portfolio "+portfolioId, 403);
		}
		final WorkflPfStep currentStep = ES.getWorkflowStep();
		final Long stepId = currentStep.getId3();

		final WorkflPfApproval approval = new WorkflPfApproval();
		approval.setPortfolioId(portfolioId);
		approval.setWorkflPfStepId(stepId);
		// Approval type 3 marks a postal request; delegateSigner writes type 2 and
		// deleteRevisionEntries removes type 1.
		approval.setWorkflApprTypeId(Long.valueOf(3L));
		final ApprovalDao approvalDao = new ApprovalDao(context, getDbAdapter());
		try {
			approvalDao.save((BusinessObject) approval, connection);
		} catch (BoException e) {
			throw wrapError("Cannot insert workflow approval for postal request.", e);
		}
		final WorkflowConf conf = loadConfig(getConfigIds(), context, connection);
		// inform about the approval
		final WorkflowMailer mailer = new WorkflowMailer(conf, session);
		mailer.informStarterAboutApproval(portfolio, approval, context, connection);

		final WorkflowTask task = WorkflowTask.create(portfolio, 43);

		updatePortfolioStatus(portfolio, stepId, task, context, connection);
		context.getStatusInformer().notifyStatus(portfolio, currentStep, task);
	}

	private final void delegateSigner(Long portfolioId, Long workflowPresetId, DelegationInfo d, RequestContext context, Connection connection)
		throws SQLException, SecResultException, SecSignerException
	{
		final WorkflPortfolio portfolio = getPortfolio(portfolioId, context, connection);
		if (portfolio == null) {
			throw new SecResultException("The portfolio doesn't exist.", 403);
		}
		if (PortfolioStates.isFinished(portfolio.getPortfolioState())) {
			throw new SecResultException("The portfolio with ID '" + portfolioId + "' is already finished or canceled.", 403);
		}

		if (!(session instanceof ExternalSession)) {
			throw new SecResultException("Session is not an external session.", 403);
		}
		final ExternalSession ES = (ExternalSession) session;
		if (!ES.getPortfolioId().equals(portfolioId)) {
			throw new SecResultException("External user is not allowed to access portfolio " + portfolioId, 403);
		}
		final WorkflPfStep currentStep = ES.getWorkflowStep();
		final Long stepId = currentStep.getId3();

		final WorkflPfApproval approval = new WorkflPfApproval();
		approval.setPortfolioId(portfolioId);
		approval.setWorkflPfStepId(stepId);
		approval.setWorkflApprTypeId(Long.valueOf(2L));
		final ApprovalDao approvalDao = new ApprovalDao(context, getDbAdapter());
		try {
			approvalDao.save((BusinessObject) approval, connection);
		} catch (BoException e) {
			throw wrapError("Cannot insert workflow approval for signer delegate request.", e);
		}

		// approval data
		final WorkflApprovData approvalData = new WorkflApprovData();
		approvalData.setPortfolioId(portfolioId);
		approvalData.setWorkflPfStepId(stepId);
		// The approval must be saved first so that its generated ID can link the approval data to
		// it.
		approvalData.setWorkflPfApprovalId(approval.getId3());

		// delegate's data
		approvalData.setEmailAddress(d.getDelegateCompany());
		// A phone number is stored only when both values it is parsed from are present.
		if (StringUtil.isNotEmpty(d.getDelegateStreet()) && StringUtil.isNotEmpty(d.getDelegateTitle())) {
			approvalData.setMobilePhoneNr(PhoneNumberParser.parse(d.getDelegateStreet(), d.getDelegateTitle()).getNumber());
		}
		approvalData.setSignerFirstName(d.getDelegateName());
		approvalData.setSignerLastName(d.getDelegateEmail());
		approvalData.setSignerTitle(d.getDelegatePhone());

		// The delegation mode must map to a known delegation type.
		approvalData.setDelegationTypeId(WorkflApprovDataDao.DelegationType.fromScenarioName(d.getDelegationMode()).getTypeId());
		final WorkflApprovDataDao approvalDataDao = new WorkflApprovDataDao(context, getDbAdapter());
		try {
			approvalDataDao.insert(approvalData, connection);
		} catch (BoException e) {
			throw wrapError("Cannot insert workflow approval data for signer delegate request.", e);
		}

		final WorkflowConf conf = loadConfig(getConfigIds(), context, connection);
		// inform about the approval
		final WorkflowMailer mailer = new WorkflowMailer(conf, session);
		mailer.informStarterAboutApproval(portfolio, approval, context, connection);

		final WorkflowTask task = WorkflowTask.create(portfolio, 44);

		updatePortfolioStatus(portfolio, stepId, task, context, connection);
		context.getStatusInformer().notifyStatus(portfolio, currentStep, task);
	}

	private final void deleteSignatureEdits(Long portfolioId, RequestContext context, Connection connection)
		throws SQLException, SecResultException, SecSignerException
	{
		final WorkflPortfolio portfolio = getPortfolio(portfolioId, context, connection);
		checkPortfolioStateLists(portfolio, DELEGATION_ACTION_TYPES, null);
		final WorkflPfStep step = getPortfolioStep(portfolio.getWorkflPfStepId(), context, connection);

		final WorkflowTask task = WorkflowTask.create(portfolio, 16, null);

		updatePortfolioStatus(portfolio, step.getId3(), task, context, connection);
		context.getStatusInformer().notifyStatus(portfolio, step, task);
		informStepSigners(portfolio, step, false, context, connection);
	}


	// ############ Static methods

	private static void storeExternalSignature(Long targetDocId, String doc_stored_filename, byte[] signature, WorkflDocumentDao dao, Connection conn)
		throws IOException, BoException, SecSignerException, SQLException, SecResultException
	{
		WorkflDocument where = new WorkflDocument();
		where.setId(targetDocId);

		WorkflDocument record = new WorkflDocument();
		record.setOrigDocStoredFile(doc_stored_filename);
		// The signature length is recorded on the target row together with the file name.
		record.setDateInvalidated((long) signature.length);

		TempUploadHandler transfsfer_handler = (TempUploadHandler) MimePart.getPartFactory();
		// When a temporary upload handler is available the signature goes to a storage file;
		// otherwise it is written to the database row.
		if (null != transfsfer_handler) {
			// Store external signature in a storage file.
			File the_siganture_file = transfsfer_handler.createTempFile();
			Logger.logTrace("Writing the externally created signature to the storage file " + the_siganture_file.getAbsolutePath() + ".");
			FileUtil.writeFile(the_siganture_file, signature);

			record.setDocStoredFileName(the_siganture_file.getAbsolutePath());
			record.setSelectedAttributes(new String[] { "signature" });
		} else {
			// Store external signature directly in the database.
			Logger.logTrace("Writing the externally created signature to the database.");

			record.setSignedDocument(signature);
			record.setSelectedAttributes(new String[] { "sigStoredFileName" });
		}

		final long affectedrecords = dao.updateDocumentFiles((BusinessObject) record, (BusinessObject) where, conn);

		// Exactly one row must change. Zero means the target document was not found, and more than
		// one means the key was not unique; both are errors.
		if (affectedrecords != 1) {
			throw createError("Could not copy revision document to WorkflDocument"
				+ ". " + affectedrecords + " documents have been updated in database.");
		}
	}

	private static byte[] readDocumentBytes(WorkflDocument wf_doc, RequestContext ctx) throws SecSignerException
	{
		try {
			// Integer.MAX_VALUE as the prefix length asks for the whole document.
			return WorkflDocumentDao.readDocumentDataPrefix(wf_doc, Integer.MAX_VALUE);
		} catch (Exception e) {
			Logger.logException(e);
			throw new SecSignerException("Could not read the document from document store. "
				+ "Workflow document ID " + wf_doc.getId3() + ": " + e.getMessage());
		}
	}

	private final void deleteRevisionEntries(WorkflPortfolio portfolio, WorkflowStep step, RequestContext context, Connection conn)
		throws SecSignerException, SQLException
	{
		final WorkflRevsnDoc revisionDoc = new WorkflRevsnDoc();
		{
			// These fields must stay identical to the example in importExternalSignatures so that
			// exactly the entries read there are deleted.
			revisionDoc.setDateCreated(portfolio.getId3());
			revisionDoc.setPortfolioId(portfolio.getTransactionId());
			revisionDoc.setWorkflPfStepId(step.getId3());
			revisionDoc.setToBeVerified(TRUE);
		}
		long affected = new RevsnDocDao(context,getDbAdapter()).deleteByExample(revisionDoc, conn);
		Logger.logTrace("Deleted " + affected + " entries from table WorkflRevsnDoc"
			+ " for portfolio with ID '" + portfolio.getId3()
			+ "' and workflow step ID '" + step + "'.");

		final WorkflPfApproval record = new WorkflPfApproval();
		{
			record.setPortfolioId(portfolio.getId3());
			record.setWorkflowId(portfolio.getWorkflowId());
			record.setWorkflPfStepId(step.getId3());
			// Only approvals of type 1 for this step are removed; postal (3) and delegation (2)
			// approvals stay in place.
			record.setWorkflApprTypeId(Long.valueOf(1L));
		}
		affected = new ApprovalDao(context, getDbAdapter()).deleteByExample(record, conn);
		Logger.logTrace("Deleted " + affected + " entries from table WorkflApproval"
			+ " for portfolio with ID '" + portfolio.getId3()
			+ "' and workflow step ID '" + step + "'.");
	}

	/**
	 * Creates a workflow with a single signing step for the given portfolio from the given preset.
	 */
	private final Workflow createWorkflow(WorkflPortfolio p, WorkflowPreset preset, Long workflowActionTypeId , WorkflowConf conf, RequestContext context, Connection connection)
		throws SecSignerException, SQLException, SecResultException
	{
		final WorkflowService wfService = new WorkflowService(context, getDbAdapter());
		final WorkflowPfStepSignerDao signerDao = new WorkflowPfStepSignerDao(context, getDbAdapter());
		final WorkflPfStepDao stepDao = new WorkflPfStepDao(context, getDbAdapter());
		final WorkflPortfolioJob portfolioJob = new WorkflPortfolioJob(context, getDbAdapter());

		// create workflow
		final Workflow workflow = WorkflowService.createWorkflow(p.getWorkflowIndex(), p.getOrgId());
		workflow.setUserCreated(TRUE);
		workflow.setDeleteWhenProc(Boolean.TRUE);
		workflow.setSigPosBySigner(TRUE);
		workflow.setWorkflowPresetId(preset.getId3());
		workflow.setWorkflowPresetName(preset.getPresetName());
		workflow.setInformWlfStrtAtEnd(preset.getDirectSignature());

		String workflowName = defaultWorkflowName(p.getId3(), context, connection);
		workflow.setWorkflowName(workflowName);
		try {
			wfService.save(workflow, connection);
		} catch (BoException e) {
			throw wrapError("Cannot insert workflow", e);
		}

		final WorkflPfStep wflStep = new WorkflPfStep();
		wflStep.setPortfolioId(p.getId3());
		wflStep.setWorkflowId(workflow.getId3());
		wflStep.setWorkflowIndex2(p.getWorkflowIndex());
		wflStep.setProcessed(FALSE);
		wflStep.setDeleted(FALSE);
		wflStep.setFinished(FALSE);
		// The single step has step number 0.
		wflStep.setStepNumber(0L);

		// Find seal approval
		Long sealApproval = 1L;
		if (WorkflActionTypeDao.isSealType(workflowActionTypeId.intValue()) && conf.isSigApprovalForSealNotOne()) {
			if (conf.isSigApprovalForSealTwo()) {
				sealApproval = 2L;
			} else if (conf.isSigApprovalForSealThree()) {
				sealApproval = 3L;
			} else if (conf.isSigApprovalForSealFive()) {
				sealApproval = 5L;
			}
		}

		// create workflow action
		final Long wflActionId;
		try {
			wflActionId = new WorkflowActionDao(context, null).insertAction(workflowActionTypeId, sealApproval, connection);
		} catch (BoException ex) {
			throw wrapError("Cannot insert WorkflowAction", ex);
		}
		wflStep.setWorkflowActionId(wflActionId);
		try {
			stepDao.save((BusinessObject) wflStep, connection);
		} catch (BoException ex) {
			throw wrapError("Cannot insert workflow portfolio step", ex);
		}

		// add signer
		final WflPfStepSigner signer = new WflPfStepSigner();
		signer.setWorkflPfStepId(wflStep.getId3());
		signer.setPortfolioId(p.getId3());
		signer.setWorkflSignerTypeId(Long.valueOf(1L));
		signer.setSignerName(session.getUserIdentity());
		signer.setUserIdId(getSessionUserId());
		signer.setIsExtern(FALSE);
		signer.setIsSubstitute(FALSE);
		signer.setIsDelegate(FALSE);
		signer.setIsPlaceholder(FALSE);
		signer.setInformSignerToSign(FALSE);
		signer.setInformSignerAtEnd(FALSE);
		signer.setActive(TRUE);
		try {
			signerDao.save(signer, connection);
		} catch (BoException ex) {
			throw wrapError("Cannot insert workflow portfolio step signer", ex);
		}

		// update portfolio
		p.setWorkflowId(workflow.getId3());
		p.setWorkflPfStepId(wflStep.getId3());
		p.setWorkflowPresetId(preset.getId3());
		p.setWorkflowPresetName(preset.getPresetName());
		p.setSignerAreOrdered(preset.getDirectSignature());
		p.setWorkflowName(workflowName);
		p.setPdfOnly(TRUE);
		try {
			portfolioJob.deletePortfolioDependents(p, connection);
		} catch (BoException ex) {
			throw wrapError("Cannot update workflow portfolio ", ex);
		}

		final Map paramsMap = newParamMap();
		savePortfolioSignatureAnnotations(wflStep, p.getId3(), paramsMap, null, null, false, context, connection);

		final long lockTimeout = conf.getPortfolioLockDuration() == null ? WorkflowConfService.defaultDelayCount : conf.getPortfolioLockDuration();
		// A positive lock duration starts the portfolio in task 24 until the virus scan has
		// finished. Zero or less goes straight to task 2.
		WorkflowTask task = WorkflowTask.create(p, 0L < lockTimeout ? 24 : 2);

		updatePortfolioStatus(p, wflStep.getId3(), task, context, connection);
		context.getStatusInformer().notifyStatus(p, wflStep, task);

		// wait for the virus scan of the portfolio documents
		if (0L < lockTimeout) {
			final WorkflDocumentDao documentDao = new WorkflDocumentDao(context, getDbAdapter());
			final List<WorkflDocument> wflDocs = documentDao.findOrderedByPortfolio(p.getId3(), false, false, connection);

			// A portfolio without documents cannot be direct signed, so it is rejected before
			// waiting for the scan.
			if (wflDocs.isEmpty()) {
				throw createError("Cannot direct sign a portfolio without any documents");
			}

			try {
				waitForVirusScan(lockTimeout, wflDocs);
			} catch (InterruptedException e) {
				throw new SecResultException("The request was interruped.", e);
			}

			// If the scanner removed any document, cancellation is announced and the request
			// fails, so signing never runs on an incomplete portfolio.
			if (checkRemovedDocumentFiles(p.getId3(), context, connection)) {
				Logger.logInfo("The workflow portfolio " + p.getId3() + " will be deleted since at least one of its documents "
					+ "has apparently been removed by the virus scanner.");

				WorkflowDisabledTask event = new WorkflowDisabledTask(p, 25, "The external virus scan has deleted documents of the portfolio.");
				context.getCancelNotifier().notifyCancellation(p, wflStep, event);

				throw new SecResultException(localize("80000877"));
			}

			// After a clean scan the portfolio moves to the same task 2 that is used when no lock
			// is configured.
			final WorkflowTask t = WorkflowTask.create(p, 2);
			updatePortfolioStatus(p, wflStep.getId3(), t, context, connection);
			context.getStatusInformer().notifyStatus(p, wflStep, t);
		}

		// The workflow is loaded again so the returned object reflects the stored step, signer and
		// status.
		return loadWorkflow(workflow.getId3(), context, connection);
	}
}
