package welroren.secsignersigg;

import java.io.IOException;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import welroren.forms.bo.Form;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.DocumentSigCheckResult;
import welroren.secpki.bo.RemoteSigHstry;
import welroren.secpki.bo.RemoteSigProv;
import welroren.secpki.bo.ReqSign;
import welroren.secpki.bo.ReqVerifySignature;
import welroren.secpki.bo.ResVerifySignature;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflRevsnDoc;
import welroren.workflow.bo.WorkflowConf;

/**
 * <p>Processing of signature and related files.</p>
 */
public abstract class WorkflowPortfolioBase extends WorkflowPortalBase {

	protected SignatureDataHolder createSignatures(List<DocumentSigningContext> docContexts, Long remoteSigProvId, Long sigCertUserId, boolean useSeal, boolean generateTimestamp, SignatureFormat2 sigFormat, RequestContext p_oContext, Connection p_oConn) throws SecSignerException, SecResultException, SQLException {
		return remoteSigProvId != null ? createExternalSignatures(docContexts, remoteSigProvId, sigFormat, p_oContext, p_oConn) : createInternalSignatures(docContexts, sigCertUserId, useSeal, generateTimestamp, sigFormat, p_oContext, p_oConn);
	}

	private final SignatureDataHolder createInternalSignatures(List<DocumentSigningContext> docContexts, Long sigCertUserId, boolean useSeal, boolean generateTimestamp, SignatureFormat2 sigFormat, RequestContext p_oContext, Connection p_oConn) throws SecSignerException, SecResultException, SQLException {
		if (CollectionUtils.isEmpty(docContexts)) {
			AppLogger.logTrace("Cannot sign documents internally. No workflow documents available.");
			return SignatureDataHolder.getInstance();
		}
		final List<WorkflDocument> wflDocs = toWorkflDocuments(docContexts, getOrgId());
		AppLogger.logInfo("Create internal signatures with digital seal for " + docContexts.size() + " documents and total size of " + formatTotalSize(wflDocs) + ".");
		AppLogger.logVerbose("Given sigCertUserIdId: " + sigCertUserId);

		final List<DocumentSig> docSigs = buildDocumentSigs(docContexts, sigFormat);

		final ReqSign signRequest = buildSignRequest(sigCertUserId, useSeal, generateTimestamp, docSigs);
		
		final SecSignatureService signService = new SecSignatureService(p_oContext, getUserContext());
		final SignatureResponse sigResp = signService.signDocuments(signRequest, getOrgId(), p_oConn);
		AppLogger.logTrace("Workflow protocol and documents signature creation result: SecPKIStatus=" + sigResp.getStatusCode());
		checkSignatureResponse(sigResp);
		DocumentSig[] outgoingSignatures = sigResp.getSignatures();

		// The verification request carries only the signature bytes of each created signature, not
		// the document content.
		DocumentSig[] prepVerSigsReq = new DocumentSig[outgoingSignatures.length];
		for (int i = 0; i < outgoingSignatures.length; i++) {
			prepVerSigsReq[i] = new DocumentSig();
			prepVerSigsReq[i].setSignature(outgoingSignatures[i].getSignature());
		}
		final DocumentSigCheckResult[] verifyResponses = verifyCreatedSignatures(prepVerSigsReq, signService, p_oConn);
		// The verification results are read by document index. The service must return at least
		// one result per created signature, in the same order as the request.
		outgoingSignatures = applyAugmentedSignatures(wflDocs, outgoingSignatures, verifyResponses);

		return buildSignatureData(wflDocs, docSigs, outgoingSignatures, sigFormat, p_oContext, p_oConn);
	}

	/**
	 * Contexts without a portfolio skip the organization check. A portfolio from another
	 * organization aborts the whole list before anything is signed.
	 */
	private static List<WorkflDocument> toWorkflDocuments(List<DocumentSigningContext> docContexts, Long orgId) throws SecResultException{
		final List<WorkflDocument>   wflDocs = new ArrayList<>();
		for (DocumentSigningContext context : docContexts) {
			if (context.getPortfolio() != null && !EqualsHelper.equalsNonNull(orgId, context.getPortfolio().getOrgId())) {
				throw new SecResultException("Cannot sign workflow documents of portfolio. The portfolio belongs to a different org.");
			}
			wflDocs.add(context.getDocument());
		}
		return wflDocs;
	}

	private final SignatureDataHolder createExternalSignatures(List<DocumentSigningContext> docContexts, Long remoteSigProvId, SignatureFormat2 sigFormat, RequestContext p_oContext, Connection p_oConn) throws SecSignerException, SecResultException, SQLException {
		// Sign documents and protocols
		if (CollectionUtils.isEmpty(docContexts)) {
			AppLogger.logTrace("Cannot sign documents externally. No workflow documents available.");
			return SignatureDataHolder.getInstance();
		}
		AppLogger.logVerbose("Given remoteSigProvId: " + remoteSigProvId);
		// The remote provider ID is checked only after the empty-list return, so an empty list
		// never raises this error.
		if (null == remoteSigProvId) {
			throw new SecResultException("A remote signature provider has not been configured to sign workflow documents and protocols.", 500);
		}
		final List<WorkflDocument> wflDocs = toWorkflDocuments(docContexts, getOrgId());
		AppLogger.logInfo("Create external signatures with digital seal for " + wflDocs.size() + " documents and total size of " + formatTotalSize(wflDocs) + ".");
		final ValuePair<List<DocumentRequest>, List<PdfDocument>> prep = prepareExternalSealing(docContexts, remoteSigProvId, p_oContext, sigFormat, p_oConn);
		Boolean realSealing = Boolean.TRUE;
		WorkflowAutomation wflAutomation = new WorkflowAutomation();
		List<byte[]> sealSignatures = wflAutomation.signHashesRemotely(prep.getKey(), remoteSigProvId, getOrgId(), realSealing, p_oConn);
		// prepareExternalSealing skips documents that have neither signed nor original bytes, so
		// fewer hashes than documents may be sent. A count mismatch is rejected here before any
		// index-based pairing below.
		if (wflDocs.size() != sealSignatures.size()) {
			throw new SecSignerException("The sealing processs has returned " + sealSignatures.size() + " signatures whereas the documents list has " + wflDocs.size() + " entries.");
		}
		CertificateChainValidator chainValidator = createChainValidator(p_oContext, p_oConn);
		final List<PdfDocument> preparedPdfs = prep.getValue();
		
		// verify signatures just after having obtained them
		final List<DocumentSig> docSigs = buildDocumentSigs(docContexts, sigFormat);
		byte[] sealedPdf;
		// All four lists (wflDocs, preparedPdfs, sealSignatures, docSigs) are paired by index.
		// This only holds because the size check above rules out skipped entries.
		for (int i = 0; i < wflDocs.size(); i++) {
			// Only PAdES passes the prepared PDF, so the signature goes into its reserved gap.
			// Other formats keep the raw signature as a detached result. Under PAdES, a non-PDF
			// document still has a null entry and is handled as detached.
			sealedPdf = embedSealSignature(sigFormat == SignatureFormat2.PADES ? preparedPdfs.get(i) : null,
					sealSignatures.get(i), docSigs.get(i));
			// Each seal is checked right after embedding, before any history entry is stored. The
			// first invalid seal aborts the whole batch.
			verifySealSignature(preparedPdfs.get(i), sealedPdf, sealSignatures.get(i), chainValidator, docContexts.get(i).getDocument());
		}

		List<RemoteSigHstry> historyEntries = new ArrayList<RemoteSigHstry>();
		for (DocumentSigningContext context : docContexts) {
			historyEntries.add(createRemoteSigHistory(context.getPortfolio(), context.getStepId(), wflAutomation, context.getDocument().getOrigDocument(), context.getDocument().getDocumentName(), sigFormat, p_oContext, p_oConn));
		}
		storeRemoteSigHistory(historyEntries, p_oContext, p_oConn);
		
		// docSigs is passed as the signature data because embedSealSignature wrote the sealed
		// bytes and format type into these same objects.
		return buildSignatureData(wflDocs, docSigs, docSigs.toArray(new DocumentSig[0]), sigFormat, p_oContext, p_oConn);
	}

	/**
	 * Builds the result in input order. hashes receives the signature bytes for every format. Only
	 * PAdES fills the PDF list and only detached CAdES fills the prepared documents. The
	 * timestamps list is filled with the document bytes from docSigs.
	 */
	private final SignatureDataHolder buildSignatureData(List<WorkflDocument> docContexts, List<DocumentSig> docSigs, DocumentSig[] sigData, SignatureFormat2 sigFormat, RequestContext p_oContext, Connection p_oConn) throws SecResultException, SQLException {
		try {
			SignatureDataHolder holder = new SignatureDataHolder();
			holder.setRevisionDocs(createRevisionDocs(docContexts, docSigs, p_oContext, p_oConn));
			final List<DocumentContent> preparedDocs = new ArrayList<>();
			final List<PdfDocument> pdfDocs = new ArrayList<>();
			final List<byte[]> hashes = new ArrayList<>();
			// i only advances alongside sigData and is used to look up the document name for
			// detached CAdES. This requires sigData and docContexts to be in the same order.
			int i = 0;
			for (DocumentSig docSig : sigData) {
				if (sigFormat == SignatureFormat2.PADES) {
					PdfDocument pdf = new PdfDocument(docSig.getSignature());
					pdfDocs.add(pdf);
					pdf.setFileName(docSig.getDescription());
				} 
				if (sigFormat == SignatureFormat2.CADES_DETACHED) {
					String docName = docContexts.get(i).getDocumentName();
					// The detached signature file name is the document name plus the first
					// configured file suffix.
					final String fileName = docName + p_oContext.getSettings().getFileSuffix(0);
					preparedDocs.add(new DocumentContent(docSig.getSignature(), fileName));
				}
				hashes.add(docSig.getSignature());
				++i;
			}
			holder.setPreparedDocuments(preparedDocs);
			holder.setSignatures(pdfDocs);
			holder.setHashes(hashes);
			final List<byte[]> docs = new ArrayList<>();
			for (DocumentSig docSig : docSigs) {
				docs.add(docSig.getDocument());
			}
			holder.setTimestamps(docs);
			return holder;
		} catch (ParseException | PdfException e) {
			AppLogger.logException(e);
			throw new SecResultException("Error while creating pdf list from document sig list", e);
		}
	}

	/**
	 * Each signature whose verification returned an augmented form has its bytes replaced in
	 * place. A null augmented signature keeps the original and only logs a warning. The array is
	 * indexed by document count, so it must have at least wflDocs.size() entries.
	 */
	private static DocumentSig[] applyAugmentedSignatures(List<WorkflDocument> docContexts, DocumentSig[] outgoingSignatures, DocumentSigCheckResult[] verifyResponses) {
		for (int i = 0; i < docContexts.size(); i++) {
			byte[] augSig = verifyResponses[i].getAugmentedSignature();
			if (augSig == null) {
				AppLogger.logWarning("No augmented signature for the just created signature available. Hence the signature may not be in long term validation format.");
			} else {
				AppLogger.logVerbose("Replacing the just created signature of " + outgoingSignatures[i].getSignature().length + " bytes with the augmented signature of " + augSig.length + " bytes.");
				outgoingSignatures[i].setSignature(augSig);
			}
		}
		return outgoingSignatures;
	}

	/**
	 * Rejects a null signature for any document. Without a prepared PDF, the raw signature becomes
	 * the result with format type 0. Otherwise it is inserted into the PDF and the document's
	 * bytes become the result with format type 3. These are the same two values buildDocumentSigs
	 * uses for non-PDF and PDF.
	 */
	private static byte[] embedSealSignature(PdfDocument preparedPdf, byte[] sealSignature, DocumentSig docSig) throws SecResultException {
		if (sealSignature == null) {
			throw createError("Signature is null. Did not sign the document '" + docSig.getDescription());
		}
		final byte[] sealedPdf;
		if (preparedPdf == null) {
			sealedPdf = sealSignature;
			docSig.setSignature(sealedPdf);
			docSig.setSignatureFormatType(0);
			return sealSignature;
		} else {
			try {
				((PdfDocument2)preparedPdf).insertSignature(sealSignature);
				preparedPdf.setFileName(docSig.getDescription());
				sealedPdf = preparedPdf.getDocumentBytes();
				docSig.setSignature(sealedPdf);
				docSig.setSignatureFormatType(3);
			} catch (Exception e) {
				AppLogger.logException(e);
				throw new SecResultException("Could not set the signature into prepared gap: " + e.getMessage(), 500, e);
			}
			return sealedPdf;								
		}
	}

	/**
	 * A sealed PDF is checked through its signature at index 0 against the given chain validator.
	 * A detached seal is checked against the original document bytes. Exceptions and a false
	 * result both end as SecSignerException.
	 */
	private static void verifySealSignature(PdfDocument preparedPdf, byte[] sealedPdf, byte[] sealSignature, CertificateChainValidator chainValidator, WorkflDocument wflDoc) throws SecSignerException {
		boolean valid;
		try {
			if (preparedPdf != null) {
				valid = new SignablePdf(sealedPdf).verifySignature(0, null, chainValidator, false, false, null);
			} else {
				valid = SignatureVerifier3.verify(wflDoc.getOrigDocument(), sealSignature);
			}
		} catch (Exception e) {
			AppLogger.logException(e);
			throw new SecSignerException("Sealing validation failed: " + e.getMessage());
		}
		if (!valid) {
			throw new SecSignerException("Signature check failed for the seal of the document '" + wflDoc.getDocumentName() + "'.");
		}
	}

	/**
	 * The request sets algorithm suitability and the non-repudiation flag to false and verifyAll
	 * to true. An empty result array is treated as a server error.
	 */
	private final DocumentSigCheckResult[] verifyCreatedSignatures(DocumentSig[] prepVerSigReqs, SecSignatureService p_oSignatureSrv,
			Connection p_oConn) throws SecResultException {
		DocumentSigCheckResult[] verifyResponses;
		ReqVerifySignature oReqVerifySig = new ReqVerifySignature();
		oReqVerifySig.setDocumentSig(prepVerSigReqs);
		oReqVerifySig.setEnforceAlgSuitability(false);
		oReqVerifySig.setRequireNonRepudiationFlag(false);
		oReqVerifySig.setVerifyAll(true);
		ResVerifySignature oResVeifySig;
		try {
			oResVeifySig = p_oSignatureSrv.verifyDocumentSignatures(oReqVerifySig, getOrgId(), false, p_oConn);
		} catch (Exception e) {
			throw new SecResultException("Could not verify the created signature: " + e.getMessage(), 500, e);
		}
		AppLogger.logTrace("Verification result of the created signatures: SecPKIStatus=" + oResVeifySig.getStatusCode());
		verifyResponses = oResVeifySig.getDocumentSigCheckResult();
		if (ArrayHelper.isEmpty(verifyResponses)) {
			throw new SecResultException("Verifying the created signatures doesn't return any results for signature verification.",
					500);
		}
		return verifyResponses;
	}

	/**
	 * The user ID is narrowed with intValue, so an ID outside the int range would wrap. The seal
	 * flag is only set when true, otherwise it stays at the request default.
	 */
	private static ReqSign buildSignRequest(Long sigCertUserIdId, boolean useSeal, boolean generateTimestamp, List<DocumentSig> docSigs) {
		ReqSign oReqSign = new ReqSign();
		oReqSign.setWaitForCardAndPin(false);
		if (sigCertUserIdId != null) {
			oReqSign.setUserId(sigCertUserIdId.intValue());
		}
		if(useSeal) {
			oReqSign.setUseSeal(Boolean.TRUE);
		}
		DocumentSig[] dataHashes;
		dataHashes = docSigs.toArray(new DocumentSig[0]);
		oReqSign.setDocumentSig(dataHashes);
		oReqSign.setGenerateTimestamp(generateTimestamp);
		return oReqSign;
	}

	/**
	 * <p>Documents are going to be signed externally by a remote signature provider.</p>
	 * @return the hash requests to be sealed and the prepared PDFs (null entries for non-PDF documents)
	 */
	private final ValuePair<List<DocumentRequest>, List<PdfDocument>> prepareExternalSealing(List<DocumentSigningContext> docContexts, Long remoteSigProvId, RequestContext p_oContext, SignatureFormat2 sigFormat, Connection p_oConn) throws SecSignerException, SQLException, SecResultException {
		AppLogger.logInfo("Use remote signature provider with ID '" + remoteSigProvId + "' for external signing of documents and protocols.");
		final PDFAnnotationDataItem sealPDFAnn = new PDFAnnotationDataItem();
		sealPDFAnn.setPdfDisplayAnnotation(false);// Set each seal to default not visible
		final WorkflowConf conf = getWorkflowConf(getOrgId(), p_oContext, p_oConn);
		final int pdfSignatureLen = conf.getSignaturePdfEstSigByteLen();
		final Date now = new Date();
		final List<PdfDocument> preparedPdfs = new ArrayList<>(docContexts.size());
		final List<DocumentRequest> externalSignRequests = new ArrayList<>(docContexts.size());
		for (DocumentSigningContext context : docContexts) {
			WorkflDocument wflDoc = context.getDocument();
			byte[] toBeSealedBytes;
			if (wflDoc.getSignedDocument() == null && wflDoc.getOrigDocument() == null) {
				AppLogger.logError("The workflow document in revision info does not contain a signature nor a document. Will skip this document " + wflDoc.getOrigDocName());
				continue;
			}
			
			byte[] signedDoc = wflDoc.getSignedDocument();
			byte[] docBytes = StringUtil.isPdf(signedDoc) ? signedDoc : wflDoc.getOrigDocument();

			boolean hasPermissions = shouldSetFormsReadOnly(context, conf, p_oConn, p_oContext);

			if (sigFormat == SignatureFormat2.PADES && StringUtil.isPdf(docBytes)) {
				try {
					PdfDocument pdfDoc = new PdfDocument(docBytes);
					FormFieldDataItem[] formfields = getDocumentFormFields(wflDoc, p_oContext, p_oConn);
					PDFAnnotationDataItem[] pdfAnns;
					// Documents without their own annotations get the shared invisible seal
					// annotation.
					if (CollectionUtils.isEmpty(context.getAnnotations())) {
						pdfAnns = new PDFAnnotationDataItem[] {sealPDFAnn};
					} else {
						pdfAnns = context.getAnnotations().toArray(new PDFAnnotationDataItem[0]);
					}
					// For a PDF, only the byte range returned by signDocument is hashed, with a
					// gap of the configured estimated signature length reserved. For other
					// documents, the whole document is hashed.
					toBeSealedBytes = pdfDoc.signDocument(pdfSignatureLen, now, pdfAnns, formfields, hasPermissions);
					preparedPdfs.add(pdfDoc);
				} catch (Exception e) {
					throw new SecSignerException("Could not get the parts to be signed with a seal from the PDF: " + e.getMessage(),
							e);
				}
			} else {
				toBeSealedBytes = docBytes;
				// A null entry keeps this list index-aligned with the hash requests.
				preparedPdfs.add(null);
			}

			final HashBuilder hashBuilder = new HashBuilder();
			hashBuilder.update(toBeSealedBytes);
			final DocumentRequest databaseDocument = new DatabaseDocument(hashBuilder.digest(), p_oConn);
			databaseDocument.setReason(wflDoc.getDocumentName());
			// The template is selected from the document bytes, not from the prepared PDF.
			databaseDocument.setIssuer(SignatureProfiles.selectTemplate(docBytes, sigFormat, true, true, false));
			externalSignRequests.add(databaseDocument);
		}
		return ValuePair.of(externalSignRequests, preparedPdfs);
	}

	/**
	 * Read Permissions for forms and decide if they should be set to readOnly.
	 * @param context (RevisionInfo) of the Docoment to be checked.
	 * @param conf (WorkflowConf) of the portfolio.
	 * @param connection (Connection)
	 * @return (boolean) true if forms should be set to readOnly.
	 * @throws SQLException on database errors
	 * @throws SecResultException if only one of portfolio and step ID is set
	 */
	private final boolean shouldSetFormsReadOnly(@NotNull DocumentSigningContext context, @NotNull WorkflowConf conf,
			Connection connection, RequestContext p_oContext) throws SQLException, SecResultException, SecSignerException {
		Objects.requireNonNull(context, "RevisionInfo must not be null.");
		Objects.requireNonNull(conf, "Workflow Config must noch be null.");

		if (context.getPortfolio() == null && context.getStepId() == null) {
			return p_oContext.getPermissionChecker().hasFormAccess() && conf.getAllowSecSignerCert();
		} else if (context.getPortfolio() != null && context.getStepId() != null) {
			return p_oContext.getPermissionChecker().hasFormAccess() && conf.getAllowSecSignerCert() &&
					findPortfolioStep(context.getPortfolio(), getPortfolioStep(context.getStepId(), p_oContext, connection), p_oContext, connection);
		} else {
			throw new SecResultException(
					"Portfolio or StepID must be set in RevisionInfo to check if forms should be set to readOnly.");
		}
	}

	/**
	 * The signed document is used when it is a PDF, with its description. Otherwise the original
	 * document and its name are used, with format type 3 only if that original is a PDF. Detached
	 * CAdES always forces type 0 and clears the annotations after they were set above.
	 */
	private static List<DocumentSig> buildDocumentSigs(List<DocumentSigningContext> docContexts, SignatureFormat2 sigFormat) {
		final List<DocumentSig> docSigs = new ArrayList<>();
		final PDFAnnotationDataItem sealPDFAnn = new PDFAnnotationDataItem();
		sealPDFAnn.setPdfDisplayAnnotation(false);// Set each seal to default not visible
		for (DocumentSigningContext context : docContexts) {
			WorkflDocument wflDoc = context.getDocument();
			final byte[] docBytes;
			final String desc;
			int sigFormatType;
					
			if (!StringUtil.isPdf(wflDoc.getSignedDocument())) {
				docBytes = wflDoc.getOrigDocument();
				desc = wflDoc.getDocumentName();
				sigFormatType = StringUtil.isPdf(docBytes) ? 3 : 0;
			} else {
				docBytes = wflDoc.getSignedDocument();
				desc = wflDoc.getDescription();
				sigFormatType = 3;
			}
			
			if (sigFormat == SignatureFormat2.CADES_DETACHED) {
				sigFormatType = 0;
			}

			final DocumentSig docSig = new DocumentSig();
			docSig.setDocument(docBytes);
			docSig.setSignatureFormatType(sigFormatType);
			docSig.setDescription(desc);
			if (CollectionUtils.isEmpty(context.getAnnotations())) {
				docSig.setPDFAnnotation(sealPDFAnn);
			} else {
				docSig.setPDFAnnotations(context.getAnnotations().toArray(new PDFAnnotationDataItem[0]));
			}

			if (sigFormat == SignatureFormat2.CADES_DETACHED) {
				docSig.setPDFAnnotations(null);
			}

			docSigs.add(docSig);
		}
		return docSigs;
	}

	final private CertificateChainValidator createChainValidator(RequestContext p_oContext, Connection p_oConn) throws SecSignerException {
		try {
			return p_oContext.getCertificateService(p_oConn).createValidator(getOrgId(), p_oConn);
		} catch (Exception e) {
			throw new SecSignerException("Cannot get a certificate chain validator to validate the workflow seal signer's certificate: " + e.getMessage(), e);
		}
	}

	/**
	 * History entries are handed to filterVisibleFields on the manager. Business and signer errors
	 * are rethrown with status 500.
	 */
	private final void storeRemoteSigHistory(List<RemoteSigHstry> historyEntries, RequestContext p_oContext, Connection p_oConn) throws SecResultException, SQLException {
		final RemoteSigHstryManager manager = new RemoteSigHstryManager(p_oContext, getUserContext());
		try {
			manager.filterVisibleFields(historyEntries, getOrgId(), p_oConn);
		} catch (BoException | SecSignerException e) {
			AppLogger.logException(e);
			throw new SecResultException("Cannot store remote signature history entries from sealing in database: " + e.getMessage(),
					500, e);
		}
	}

	final private RemoteSigHstry createRemoteSigHistory(WorkflPortfolio portfolio, Long digCertId,
			WorkflowAutomation wflAutomation, byte[] hash, String docName, SignatureFormat2 sigFormat,
			RequestContext p_oContext, Connection p_oConn) throws SecSignerException, SQLException {
		final InetAddress oClientAddress = getClientAddress();
		// The external user's email address is used only when the session is an ExternalSession,
		// and only if the loaded entry has no browser user agent yet.
		String externUserEmailAddr = session instanceof ExternalSession ? ((ExternalSession) session).getEmailAddress() : null;

		final RemoteSigHstryManager manager = new RemoteSigHstryManager(p_oContext, getUserContext());
		final RemoteSigHstry historyEntry = manager.loadWithOwner(getSessionUserId(), p_oConn);

		if (historyEntry.getBrowserUserAgent() == null) {
			historyEntry.setBrowserUserAgent(externUserEmailAddr);
		}
		historyEntry.setOrgId(getOrgId());
		historyEntry.setRemoteSignProcId(wflAutomation.getProcessId());
		historyEntry.setRemSigActionTypeId((Long) null);
		historyEntry.setRemSigProvTypeId(wflAutomation.getSigProvider().getRemSigProvTypeId());
		historyEntry.setDate(new Date());
		// A missing client address stores null.
		historyEntry.setLastName(oClientAddress == null ? null : oClientAddress.getHostAddress());
		historyEntry.setEmailAddress(getSignerProfile().getEmailAddress());
		historyEntry.setSequenceNumber(Integer.valueOf(17));
		if (portfolio != null) {
			historyEntry.setPortfolioId(portfolio.getId());
		}
		if (digCertId != null) {
			historyEntry.setWflActionTypeId(digCertId);
		}
		historyEntry.setDocumentName(SignatureProfiles.selectTemplate(hash, sigFormat, true, true, false));
		historyEntry.setFirstName(docName);

		return historyEntry;
	}

	/**
	 * Loads the remote signature provider whose ID is given in the request values.
	 * @param requestValues Map (requestValues)
	 * @return the remote signature provider
	 * @throws SQLException if there is a problem accessing the database
	 * @throws SecResultException if no provider ID was given or the remote signature provider was not found
	 */
	protected RemoteSigProv getRemoteSigProv(Map<String, Object> requestValues, RequestContext p_oContext, Connection p_oConn) throws SQLException, SecSignerException, SecResultException {
		Long remoteSigProviderId;
		// Either of the two request keys may carry the provider ID.
		remoteSigProviderId = MapHelper.getLong(requestValues, "remotesigprovid", "remsigproviderid");
		final RemoteSigProv remoteSigProvider;
		if(remoteSigProviderId == null) {
			throw new SecResultException("No remote signature provider specified in request data.", 400);
		}
		final RemoteSigProvManager manager = new RemoteSigProvManager(p_oContext, getUserContext());
		remoteSigProvider =	manager.getById(remoteSigProviderId, true, getOrgId(), p_oConn); 

		// A missing provider or one outside the organization ends with the same error.
		if (remoteSigProvider == null) {
			throw new SecResultException("Cannot start identity verification process. No remote signature provider specified.");
		}

		return remoteSigProvider;
	}

	/**
	 * Pairs documents and document signatures by index, so docSigs needs at least as many entries
	 * as docContexts.
	 */
	private final List<WorkflRevsnDoc> createRevisionDocs(List<WorkflDocument> docContexts, List<DocumentSig> docSigs, RequestContext p_oContext, Connection p_oConn) throws SQLException, SecResultException {
		List<WorkflRevsnDoc> revisionDocs = new ArrayList<>();
		// Build revision docs by both lists in parallel
		for (int i=0; i < docContexts.size(); i++) {
			DocumentSig docSig = docSigs.get(i);
			WorkflDocument wflDoc = docContexts.get(i);
			WorkflRevsnDoc revDoc = createRevisionDoc(wflDoc, docSig.getDescription(), docSig.getSignatureFormatType(), p_oContext, p_oConn);
			revisionDocs.add(revDoc);
		}
		return revisionDocs;
	}

	private final WorkflRevsnDoc createRevisionDoc(WorkflDocument wflDoc, String fileName, int sigFormatType, RequestContext p_oContext, Connection p_oConn) throws SQLException, SecResultException {
		WorkflRevsnDoc revisionDoc = new WorkflRevsnDoc();
		revisionDoc.setTimestamp(new Date());
		revisionDoc.setExternEmailAddr(fileName);
		revisionDoc.setDocumentName(fileName);
		revisionDoc.setNote(getSignedFileName(fileName, sigFormatType));
		revisionDoc.setPortfolioId(wflDoc.getOrigDocName());
		revisionDoc.setWorkflowDocIndex(wflDoc.getWorkflowDocIndex());
		revisionDoc.setDocStoredFileName(wflDoc.getDocStoredFileName());
		revisionDoc.setToBeVerified(Boolean.FALSE);
		// The portfolio values override those set above only when the portfolio can be loaded.
		if (wflDoc.getPortfolioId() != null) {
			WorkflPortfolio portfolio = getPortfolio(wflDoc.getPortfolioId(), p_oContext, p_oConn);
			if (portfolio != null) {
				revisionDoc.setDateCreated(portfolio.getId());
				revisionDoc.setPortfolioId(portfolio.getTransactionId());
			}
		}
		// A document without a type gets the default value 10.
		revisionDoc.setDocTypeId(wflDoc.getDocTypeId() != null ? wflDoc.getDocTypeId() : Integer.valueOf(10));
		return revisionDoc;
	}

	/**
	 * Contents with an invalid header are skipped. Only PDFs with an MSIP label are replaced in
	 * place with their decrypted bytes.
	 */
	private final void decryptDocuments(List<DocumentContent> incomingDocs, RequestContext p_oContext) throws SecResultException {
		for (DocumentContent documentContent : incomingDocs) {
			if (!documentContent.hasValidHeader()) {
				continue;
			}
			
			PdfDocument pdfDocument;
			try {
				pdfDocument = new PdfDocument(documentContent.getContent());
			} catch (ParseException | PdfException e) {
				throw new SecResultException("Error in parsing pdf", e);
			}
			
			if (PdfDocument.hasMsipLabel(pdfDocument)) {
				documentContent.setContent(decryptPdf(pdfDocument, p_oContext));
			}
		}
	}
	
	private final byte[] decryptPdf(PdfDocument pdfDocument, RequestContext p_oContext) throws SecResultException {
		// Decryption requires an external link session logged in through Microsoft online. The
		// access token is refreshed before each decryption.
		if (!(session instanceof ExternalUserLinkRequest) || !((ExternalUserLinkRequest)session ).isMicrosoftOnline()) {
			throw new SecResultException("User needs to be logged in via Azure AD to use purview encrypted documents");
		}
		
		ExternalUserLinkRequest externalLink = (ExternalUserLinkRequest)session ;
		try {
			externalLink.getGraphClient().refreshAccessToken();
			return externalLink.getGraphClient().decryptPurviewPdf(pdfDocument, externalLink.getSession().getLoginName());
		} catch (IOException | ParseException e) {
			throw new SecResultException("Error while decrypting the pdf", e);
		}
	}

	private final void validateDocumentPatterns(Map<String, String> documentPatterns, List<DocumentContent> docs, RequestContext p_oContext, Connection p_oConn) throws SecSignerException {
		// Every file name key must match an uploaded document name. An empty pattern map passes
		// and duplicate names collapse into one.
		if (!docs.stream().map(DocumentContent::getName).collect(Collectors.toSet()).containsAll(documentPatterns.keySet())) {
			throw new SecSignerException("The parameter 'documentPatterns' references a filename that does not exist in this request.");
		}
		WorkflDocPatternDao dao = new WorkflDocPatternDao(p_oContext, getUserContext());
		for (String pattern : documentPatterns.values()) {
			if (dao.findPattern(pattern, getOrgId(), p_oConn) == null) {
				throw new SecSignerException("The parameter 'documentPatterns' references the document type '" + pattern + "' which does not exist in the database for orgId '" + getOrgId() + "'.");
			}
		}
	}

	private final WorkflDocument createTemplateDocument(Long pdfFormTemplateId, Long portfolioId, DocumentContent incomingDoc, DocumentContent originalDoc, int wflDocIndex, RequestContext p_oContext, Connection p_oConn) throws SecResultException {
		// -1 marks a size as unknown. Byte or file lengths are stored only when positive, so empty
		// content leaves the fields unset.
		long dateCreated = -1L;
		long dateInvalidated = -1L;
		final byte[] incomingDocBytes;
		final String modifiedFileRef;
		if (null == incomingDoc) {
			incomingDocBytes = null;
			modifiedFileRef = null;
		} else if (incomingDoc instanceof FileDocument) {
			incomingDocBytes = null;
			FileDocument wflDocContFile = (FileDocument) incomingDoc;
			modifiedFileRef = wflDocContFile.getFile().getAbsolutePath();
			dateCreated = wflDocContFile.getFile().length();
		} else {
			incomingDocBytes = incomingDoc.getContent();
			dateCreated = incomingDocBytes.length;
			modifiedFileRef = null;
		}
		String description = incomingDoc == null ? null : incomingDoc.getName();

		final byte[] originalDocBytes;
		final String signedFileRef;
		if (null == originalDoc) {
			originalDocBytes = null;
			signedFileRef = null;
		} else if (originalDoc instanceof FileDocument) {
			originalDocBytes = null;
			FileDocument wflDocContFile = (FileDocument) originalDoc;
			signedFileRef = wflDocContFile.getFile().getAbsolutePath();
			dateInvalidated = wflDocContFile.getFile().length();
		} else {
			originalDocBytes = originalDoc.getContent();
			signedFileRef = null;
			dateInvalidated = originalDocBytes.length;
		}
		String docStoredFileName = originalDoc == null ? null : originalDoc.getName();

		// An empty name for the incoming document falls back to the name of the original document.
		if (StringUtil.isNullOrEmpty(description)) {
			description = docStoredFileName;
		}
		
		final WorkflDocument wflDoc = createWorkflowDocument(pdfFormTemplateId, false, p_oContext, p_oConn);
		wflDoc.setToBeSigned(Boolean.TRUE); 
		wflDoc.setOrigDocument(incomingDocBytes);
		wflDoc.setModifiedBy(modifiedFileRef);
		wflDoc.setDocument(incomingDocBytes);
		wflDoc.setNote(modifiedFileRef);
		if (dateCreated > 0) {
			wflDoc.setDateCreated(Long.valueOf(dateCreated));
		}
		wflDoc.setOrigDocName(description);
		wflDoc.setDocumentName(description);
		wflDoc.setWorkflowDocIndex(Integer.valueOf(wflDocIndex));
		wflDoc.setDocumentId(portfolioId);
		wflDoc.setSignedDocument(originalDocBytes);
		if (dateInvalidated > 0) {
			wflDoc.setDateInvalidated(Long.valueOf(dateInvalidated));
		}
		wflDoc.setDocStoredFileName(signedFileRef);
		wflDoc.setOrigDocStoredFile(docStoredFileName);
		
		// A form is built only when the user has form access and the incoming content has a valid
		// PDF header. Type 2 is set only when a form was saved.
		if (p_oContext.getPermissionChecker().hasFormAccess() && incomingDoc != null && incomingDoc.hasValidHeader()) {
			try {
				long start = System.currentTimeMillis();
				PdfDocument doc = new PdfDocument(incomingDoc.getContent());
				doc.setFileName(incomingDoc.getName());
				if(doc.hasFormFields()) {
					Form form = buildForm(doc, p_oContext, p_oConn);
					if(form != null) {
						form = saveFormValues(form, p_oContext, p_oConn);
						wflDoc.setFormId(form.getId());
						wflDoc.setDocTypeId(Integer.valueOf(2));
					}
				}
				AppLogger.logTrace("Creating a form for document '" + incomingDoc.getName() + " took " + (System.currentTimeMillis() - start) + "ms.");
			} catch (PdfException | ParseException | BoException | SQLException | SecSignerException e) {
				AppLogger.logException(e);
				throw createErrorWithCause("Cannot insert workflow template document", e);
			}
		}
		
		// A TrackedConnection is destroyed here, before the document is saved on the same
		// connection.
		if (p_oConn instanceof TrackedConnection) {
			((TrackedConnection)p_oConn).destroy();
		}
		try {
			final WorkflDocumentDao wflDocumentDao = new WorkflDocumentDao(p_oContext, getUserContext());
			wflDocumentDao.save(wflDoc, p_oConn);
		} catch (BoException | SQLException | SecSignerException e) {
			AppLogger.logException(e);
			throw createErrorWithCause("Cannot insert workflow template document", e);
		}

		return wflDoc;
	}

	protected WorkflDocument createWorkflowDocument(Long parentId, boolean validate, RequestContext p_oContext, Connection p_oConn) {
		WorkflDocument wflDoc = new WorkflDocument();
		wflDoc.setPortfolioId(parentId);
		wflDoc.setOwnerId(getSessionUserId());
		final List<String> missingParameters = new ArrayList<>();
		String note = getFirstParameter(new String[]{"note"});
		if (note != null) {
			wflDoc.setDescription7(note);
		} else {
			missingParameters.add("note");
		}
		String description = getFirstParameter(new String[]{"description"});
		if (description != null) {
			wflDoc.setDescription(description);
		} else {
			missingParameters.add("description");
		}
		// Missing note or description is only recorded when validate is set.
		if (validate && !missingParameters.isEmpty()) {
			wflDoc.setMissingFields(missingParameters.toArray(new String[0]));
		}
		String docTypeId = getFirstParameter(new String[]{"workflowDocumentTypeId"});
		if (docTypeId != null) {
			// A non-numeric workflowDocumentTypeId throws NumberFormatException. A missing one
			// defaults to type 1.
			wflDoc.setDocTypeId(Integer.valueOf(docTypeId));
		} else {
			AppLogger.logTrace("Param workflowDocumentTypeId not provided, assuming workflow document type");
			wflDoc.setDocTypeId(Integer.valueOf(1));
		}
		return wflDoc;
	}
}
