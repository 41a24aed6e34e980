package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import welroren.bo.SigAnnotation;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.PflDwnldHistory;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflClosure;
import welroren.workflow.bo.WorkflPfClosure;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflProtConf;
import welroren.workflow.bo.WorkflRevsnDoc;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

/*
 * Builds the download data for a workflow portfolio, decides which documents go
 * into each download, and records the download history.
 */
public class PortfolioActionHandler extends WorkflowPortfolioBase {

	private static final int[] CONFIG_IDS = { 1, 2, 6, 7 };

	/**
	 * This builds the map returned for a portfolio download. The keys hold the portfolio fields
	 * plus one entry per produced download ("download-portfolio", "download-protocol",
	 * "download-report" and others), insertion-ordered by the LinkedHashMap.
	 */
	private final Map<String, Object> createDownloadMap(WorkflPortfolio portfolio, Long stepId, RequestContext context,
			Connection connection, Boolean showAll) throws SecResultException, SQLException, SecSignerException {
		Map<String, Object> dataMap = new LinkedHashMap<>(portfolioToMap(portfolio));
		WorkflowConf workflowConf = loadWorkflowConf(getConfigIds(), context, connection);
		WorkflProtConf protocolConf = loadProtocolConf(getConfigIds(), context, connection);
		boolean isStarter = portfolio.isStarter(getSessionUserId());
		// A starter counts as manager and observer too, so later checks on isManager or isObserver
		// also admit the starter.
		boolean isManager = isStarter || isPortfolioMember(portfolio, getSessionUserId(), context, connection);
		boolean isObserver = isStarter || isManager
				|| isPortfolioVisible(portfolio, getSessionUserId(), context, connection);
		boolean isSigner = false;
		boolean isExternalSession = ServerSession.isExternalSession(session);
		boolean signerAreOrdered = SoapUtils.isExactlyTrue(portfolio.getSignerAreOrdered());
		Long portfolioId = portfolio.getId();
		WflPfStepSigner stepSigner = null;
		WorkflPfStep step = null;
		int actionType;
		// The action type comes from the step's workflow action when a step is given. Otherwise
		// ordered portfolios use the preset's action type, and everything else falls back to 1
		// unless the webrun setting resolves it from the workflow configuration.
		if (stepId != null) {
			step = getPortfolioStep(stepId, context, connection);
			stepSigner = findSigner(portfolio, step, true, context, connection);
			isSigner = isStepAccessible(portfolio, getSessionUserId(), step, context, connection);
			actionType = new WflActionOptionDao(context, null)
					.getActionTypeId(step.getWorkflowActionId(), connection).intValue();
		} else if (signerAreOrdered) {
			actionType = 1;
			if (portfolio.getPresetId() != null) {
				WorkflowPreset preset = findPresetById(portfolio.getPresetId(), context, connection);
				if ((preset != null) && (preset.getActionTypeId() != null)) {
					actionType = preset.getActionTypeId().intValue();
				}
			}
		} else if (isSettingEnabled("download-portfolio-for-secsigner-webrun")) {
			actionType = resolveWorkflowAction(portfolio, workflowConf);
		} else {
			actionType = 1;
		}
		boolean isProcessed = false;
		if (ExternalSession.isExternalSession(session)) {
			isProcessed = ((ExternalSession) session).isPortfolioProcessed(portfolio.getId());
		}
		boolean replaceUnsafeChars = true;
		// An explicit request parameter takes precedence over the setting. Any value other than
		// "true" (case-insensitive) disables replacement, and the default is true.
		if (hasAnyParameter(new String[] { "ReplaceUnsafeFilenameChars" })) {
			replaceUnsafeChars = Boolean.parseBoolean(getParameterValue("ReplaceUnsafeFilenameChars"));
		} else if (isSettingEnabled("ReplaceUnsafeFilenameChars")) {
			replaceUnsafeChars = Boolean.parseBoolean(getFirstParameterValue(new String[] {
					"ReplaceUnsafeFilenameChars" }));
		}
		boolean signerRole = context.getSettings().isAllowed(
				PortfolioDownloads.SignerRole.resolveRole(isExternalSession, isObserver, isManager, isStarter));
		boolean forceDownloadDocs = hasAnyParameter(new String[] { "Download" })
				|| hasAnyFlag("download-portfolio", "download-portfolio-consise", "download", "download-sig",
						"download-doc-or-sig");
		boolean forceDownloadProtocol = hasAnyParameter(new String[] { "DownloadProtocol" })
				|| isSettingEnabled("download-protocol");
		boolean forceDownloadReport = hasAnyParameter(new String[] { "DownloadSigReport" })
				|| isSettingEnabled("download-report");
		boolean hasDownloadPermission = false;
		boolean hasProtocolPermission = false;
		boolean hasReportPermission = false;
		// A set of (document ID, file name, kind) triples, so the same file reported twice by a
		// builder is recorded once.
		Set<Triple<Long, String, DocumentKind>> downloadHistory = new HashSet<>();
		// Only the branch-specific downloads below run when no explicit download parameter or flag
		// is set and the request is not a download request; exactly one of those settings applies,
		// checked in this order.
		if (!isDownloadRequest() && !forceDownloadDocs && !forceDownloadProtocol && !forceDownloadReport) {
			if (isSettingEnabled("download-portfolio-before-revision")) {
				if (!isStarter && !isManager) {
					throw new SecResultException("Cannot download documents for portfolio with ID '" + portfolio.getId()
							+ "'. The user isn't starter (or manager) of workflow with ID '" + portfolio.getWorkflowId()
							+ "'.", 403);
				}
				ExportOptions opts = new ExportOptions();
				opts.setAddDocuments(workflowConf.isOptionEnabled("adddocumentsinzip_starter"));
				opts.setAddSignatures(workflowConf.isOptionEnabled("addsignaturesinzip_starter"));
				opts.setAddReport(workflowConf.isOptionEnabled("addvrfyreportinzip_starter"));
				opts.setAddProtocol(workflowConf.isOptionEnabled("addprotocolinzip_starter"));
				opts.setSignerRole(signerRole);
				opts.setReplaceUnsafeChars(replaceUnsafeChars);
				// The configuration option is negated, so enabling "genzipforsingledoc" yields
				// false here.
				boolean createZipForSingleDoc = !workflowConf.isOptionEnabled("genzipforsingledoc_starter");
				dataMap.put("download-portfolio", PortfolioDownloads.createPortfolioZip(portfolio.getId(), stepId,
						stepSigner, opts, false, createZipForSingleDoc, downloadHistory, context, connection));
			} else if (isSettingEnabled("download-portfolio-extsig")) {
				if (!isStarter && !isManager && !isSigner) {
					throw new SecResultException("Cannot download external signed documents for portfolio with ID '"
							+ portfolio.getId()
							+ "'. The user is neither the starter (or manager) nor a signer in of workflow with ID '"
							+ portfolio.getWorkflowId() + "'.", 403);
				}
				List documents = new WorkflDocumentDao(context, null).findByPortfolio(portfolioId, true, connection);
				dataMap.put("download-portfolio-extsig", PortfolioDownloads.createExtSigZip(portfolio.getId(), stepId,
						documents, replaceUnsafeChars, downloadHistory, context, connection));
			} else if (isSettingEnabled("download-portfolio-for-secsigner-webrun")) {
				if (!isStarter && !isManager && !isSigner) {
					throw new SecResultException("Cannot download documents to sign using SecSigner for portfolio with ID '"
							+ portfolio.getId()
							+ "'. The user is neither the starter (or manager) nor a signer in of workflow with ID '"
							+ portfolio.getWorkflowId() + "'.", 403);
				}
				String externSecret = null;
				if (session instanceof ExternalSession) {
					externSecret = ((ExternalSession) session).getExternSecret();
				}
				String sessionId = session.getSessionId();
				String baseUrl = getBaseUrl();
				SigAnnotation sigAnnotation = loadSigAnnotation(WorkflowActions.getAnnotationType(actionType), context,
						connection);
				SigAnnotation defaultAnnotation = loadSigAnnotation(6, context, connection);
				List documents = new WorkflDocumentDao(context, getSchemaContext()).findByPortfolio(portfolioId, false,
						connection);
				List documentsToSign;
				// Ordered portfolios put every document into the webrun file. Unordered ones keep
				// only the documents the current step is meant to sign.
				if (signerAreOrdered) {
					documentsToSign = documents;
				} else {
					documentsToSign = PortfolioDownloads.filterDocuments(documents, portfolio, stepId, true, true, context,
							connection);
				}
				IdProfile idProfile = null;
				if (!session.isAnonymous()) {
					if (isExternalSession) {
						idProfile = IdProfileConverter.toIdProfile(((ExternalSession) session).getExternalSigner());
					} else {
						idProfile = loadIdProfile(session.getIdProfileId(), true, context, connection);
					}
				}
				// Annotations are applied to external signers only when the workflow configuration
				// enables it.
				boolean annotateExternal = isExternalSession
						&& SoapUtils.isExactlyTrue(workflowConf.getAnnotateExternalSigner());
				// A single cache is shared across all documents, so repeated lookups while
				// building annotations are done once per request.
				Map lookupCache = newLookupCache();
				List annotationData = new ArrayList<>();
				// A sorted set means the webrun file lists each URL once, in a stable order.
				TreeSet<String> downloadUrls = new TreeSet<>();
				for (DocumentTemplate document : (List<DocumentTemplate>) documentsToSign) {
					Logger.info("Workflow document '" + document.getDocumentName() + "' with ID " + document.getDocumentId()
							+ " will be put into the SecSigner webrun file.");
					String urlPrefix = baseUrl + "/rest/signatureportal/v1/SPWorkflowDocument/" + document.getDocumentId()
							+ "/Download/";
					// The download link authenticates with the external secret if there is one, else with the session ID
					String downloadUrl;
					// The external secret wins over the session ID. Without either, no download
					// URL can be built, so the request fails with 500.
					if (null != externSecret) {
						downloadUrl = urlPrefix + "ExternSecret/" + externSecret;
					} else {
						if (null == sessionId) {
							throw new SecResultException("Cannot generate a SecSigner document download URL since session ID and session external secret are both null. Portfolio ID '"
									+ portfolio.getId() + "', workflow ID '" + portfolio.getWorkflowId() + "'.", 500);
						}
						downloadUrl = urlPrefix + "SessionID/" + sessionId;
					}
					downloadUrls.add(downloadUrl);
					List annotationItems = getAnnotationItems(portfolio, step, document.getDocumentId(), true,
							lookupCache, context, connection);
					if (annotationItems != null) {
						for (PDFAnnotationDataItem item : (List<PDFAnnotationDataItem>) annotationItems) {
							annotationData.add(toAnnotationData(item, sigAnnotation, defaultAnnotation, idProfile,
									annotateExternal, lookupCache, portfolio.getId(), context, connection));
						}
					}
				}
				String verifyUrlPrefix = baseUrl + "/rest/signatureportal/v1/SPPortfolio/" + portfolio.getId()
						+ "/VerifySignedDocuments/";
				String verifyUrl;
				// No null check on sessionId is needed here, because an empty document list skips
				// the loop above.
				if (null != externSecret) {
					verifyUrl = verifyUrlPrefix + "ExternSecret/" + externSecret;
				} else {
					verifyUrl = verifyUrlPrefix + "SessionID/" + sessionId;
				}
				// The action type is appended so the verification endpoint knows which action was
				// performed.
				String verifyUrlWithAction = verifyUrl + "/WorkflowAction/" + actionType;
				boolean createTimestamp = SoapUtils.isExactlyTrue(workflowConf.getCreateTimestamp());
				// A "createtsp" request parameter overrides the workflow configuration in either
				// direction.
				String createTspParam = getFirstParameterValue(new String[] { "createtsp" });
				if (createTspParam != null) {
					createTimestamp = Boolean.parseBoolean(createTspParam);
				}
				dataMap.put("download-secsignerwr",
						createWebrunData(downloadUrls, annotationData, verifyUrlWithAction, createTimestamp));
			} else if (isSettingEnabled("download-extsigned-docs")) {
				if (!isStarter && !isManager) {
					throw new SecResultException("Cannot download external signed documents for portfolio with ID '"
							+ portfolio.getId() + "'. The user is not the starter or a manager of workflow with ID '"
							+ portfolio.getWorkflowId() + "'.", 403);
				}
				WorkflRevsnDoc doc = new WorkflRevsnDoc();
				doc.setPortfolioId(portfolio.getId());
				doc.setRevision(portfolio.getRevision());
				doc.setExternallySigned(Boolean.TRUE);
				List revisionDocs = new RevsnDocDao(context, getSchemaContext()).findByExample(doc, connection);
				// Document and signature bytes are loaded with no size limit before zipping. Any
				// read failure aborts the whole download.
				for (WorkflRevsnDoc revisionDoc : (List<WorkflRevsnDoc>) revisionDocs) {
					try {
						int maxSize = Integer.MAX_VALUE;
						revisionDoc.setDocumentData(WorkflDocumentDao.readDocument(revisionDoc, maxSize));
						revisionDoc.setSignatureData(WorkflDocumentDao.readSignature(revisionDoc, maxSize));
					} catch (Exception e) {
						Logger.error(e);
						throw new SecSignerException("Could not read the workflow revision document or signature with ID "
								+ revisionDoc.getId() + ": " + e.getMessage());
					}
				}
				boolean signatureReport = false;
				boolean createZipForSingleDoc = false;
				ExportOptions opts = new ExportOptions();
				opts.setAddSignatures(true);
				opts.setSignerRole(signerRole);
				opts.setReplaceUnsafeChars(replaceUnsafeChars);
				dataMap.put("download-extsigned-docs",
						PortfolioDownloads.createExtSignedZip(portfolio.getId(), stepId, null, revisionDocs, opts,
								signatureReport, createZipForSingleDoc, downloadHistory, false, context, connection));
			}
		} else {
			// Users without a role in the portfolio need the matching permission for the requested download
			if (!isStarter && !isManager && !isObserver && !isSigner && !isProcessed) {
				if (!forceDownloadDocs && !hasAnyFlag("download", "download-sig", "download-doc-or-sig")) {
					if (forceDownloadProtocol) {
						runPortfolioAction(
								"welroren.secsignid.rest.signatureportal.v1.SPPortfolio.downloadWorkflowPortfolioProtocol",
								context, connection);
						hasProtocolPermission = true;
					} else {
						if (!forceDownloadProtocol) {
							throw new SecResultException("Cannot download portfolio with ID '" + portfolio.getId()
									+ "'. The user is neither the starter nor a the signer of workflow.", 403);
						}
						runPortfolioAction(
								"welroren.secsignid.rest.signatureportal.v1.SPPortfolio.downloadSignatureVerificationReport",
								context, connection);
						hasReportPermission = true;
					}
				} else {
					runPortfolioAction("welroren.secsignid.rest.signatureportal.v1.SPPortfolio.downloadWorkflowPortfolio",
							context, connection);
					hasDownloadPermission = true;
				}
			}
			if (forceDownloadDocs) {
				boolean addDocuments = false;
				boolean addSignatures = true;
				boolean addReport = true;
				boolean addProtocol = false;
				boolean signatureReport = true;
				boolean createZipForSingleDoc = false;
				boolean excludeProtocol = isSettingEnabled("download-portfolio-consise");
				// For finished unordered portfolios where the same signer signs across the
				// portfolio, a protocol is generated and stored once before zipping. Signers on
				// external sessions get their own signer protocol, while starters, managers and
				// permitted users get the complete protocol. The hasExternalSignerProtocol and
				// hasCompleteProtocol checks prevent duplicates on repeated downloads.
				if (!signerAreOrdered && WorkflowConfService.isSameSignerViaPortfolio(workflowConf, portfolio)
						&& PortfolioStatusUtil.isFinished(portfolio.getStatus().intValue())) {
					RevsnDocDao revisionDocDao = new RevsnDocDao(context, null);
					if (!isStarter && !isManager && !hasDownloadPermission) {
						if (isSigner && isExternalSession
								&& !revisionDocDao.hasExternalSignerProtocol(portfolio, connection)) {
							storeRemoteSigHistory(PortfolioDocuments.create(portfolio, step,
									WorkflDocumentDao.newSignDocument(WorkflowProtocolBuilder.generateSignerProtocol(
											portfolio, stepSigner, workflowConf, protocolConf, false, context,
											connection))),
									context, connection);
						}
					} else if (!revisionDocDao.hasCompleteProtocol(portfolio, connection)) {
						storeRemoteSigHistory(PortfolioDocuments.create(portfolio, null,
								WorkflDocumentDao.newSealDocument(WorkflowProtocolBuilder.generateCompleteProtocol(
										portfolio, workflowConf, protocolConf, false, excludeProtocol, context,
										connection))),
								context, connection);
					}
				}
				// Zip contents come from the workflow configuration option set for the caller's
				// role. Ordered portfolios pick the option set by action type, where 1 selects the
				// sig-verification options and anything else the direct-sig options. Then, in
				// order, come signer (external or internal), observer, and
				// starter/manager/permitted.
				if (signerAreOrdered) {
					if (actionType == 1) {
						createZipForSingleDoc = !workflowConf.isOptionEnabled("genzipforsingledoc_sigverification");
						addReport = workflowConf.isOptionEnabled("addvrfyreportinzip_sigverification");
						addProtocol = workflowConf.isOptionEnabled("addprotocolinzip_sigverification");
						addSignatures = workflowConf.isOptionEnabled("addsignaturesinzip_sigverification");
						addDocuments = workflowConf.isOptionEnabled("adddocumentsinzip_sigverification");
					} else {
						createZipForSingleDoc = !workflowConf.isOptionEnabled("genzipforsingledoc_directsig");
						addReport = workflowConf.isOptionEnabled("addvrfyreportinzip_directsig");
						addProtocol = workflowConf.isOptionEnabled("addprotocolinzip_directsig");
						addSignatures = workflowConf.isOptionEnabled("addsignaturesinzip_directsig");
						addDocuments = workflowConf.isOptionEnabled("adddocumentsinzip_directsig");
					}
					signatureReport = false;
				} else if (isSigner) {
					if (isExternalSession) {
						createZipForSingleDoc = !workflowConf.isOptionEnabled("genzipforsingledoc_external");
						addReport = workflowConf.isOptionEnabled("addvrfyreportinzip_external");
						addProtocol = workflowConf.isOptionEnabled("addprotocolinzip_external");
						addSignatures = workflowConf.isOptionEnabled("addsignaturesinzip_external");
						addDocuments = workflowConf.isOptionEnabled("adddocumentsinzip_external");
					} else {
						createZipForSingleDoc = !workflowConf.isOptionEnabled("genzipforsingledoc_signer");
						addReport = workflowConf.isOptionEnabled("addvrfyreportinzip_signer");
						addProtocol = workflowConf.isOptionEnabled("addprotocolinzip_signer");
						addSignatures = workflowConf.isOptionEnabled("addsignaturesinzip_signer");
						addDocuments = workflowConf.isOptionEnabled("adddocumentsinzip_signer");
					}
				} else if (!isStarter && !isManager && !hasDownloadPermission) {
					if (isObserver) {
						createZipForSingleDoc = !workflowConf.isOptionEnabled("genzipforsingledoc_observer");
						addReport = workflowConf.isOptionEnabled("addvrfyreportinzip_observer");
						addProtocol = workflowConf.isOptionEnabled("addprotocolinzip_observer");
						addSignatures = workflowConf.isOptionEnabled("addsignaturesinzip_observer");
						addDocuments = workflowConf.isOptionEnabled("adddocumentsinzip_observer");
						signatureReport = false;
					}
				} else {
					createZipForSingleDoc = !workflowConf.isOptionEnabled("genzipforsingledoc_starter");
					addReport = workflowConf.isOptionEnabled("addvrfyreportinzip_starter");
					addProtocol = workflowConf.isOptionEnabled("addprotocolinzip_starter");
					addSignatures = workflowConf.isOptionEnabled("addsignaturesinzip_starter");
					addDocuments = workflowConf.isOptionEnabled("adddocumentsinzip_starter");
					signatureReport = false;
				}
				ExportOptions opts = new ExportOptions();
				opts.setAddDocuments(addDocuments);
				opts.setAddSignatures(addSignatures);
				opts.setAddReport(addReport);
				opts.setAddProtocol(addProtocol);
				opts.setSignerRole(signerRole);
				opts.setReplaceUnsafeChars(replaceUnsafeChars);
				dataMap.put("download-portfolio", PortfolioDownloads.createPortfolioZipWithOptions(portfolio.getId(),
						stepId, stepSigner, opts, signatureReport, createZipForSingleDoc, downloadHistory,
						showAll.booleanValue(), excludeProtocol, isSigner, context, connection));
			} else if (forceDownloadProtocol) {
				if (!isStarter && !isManager && !isObserver && !hasProtocolPermission) {
					throw new SecResultException("Cannot download complete protocol for portfolio with ID '"
							+ portfolio.getId()
							+ "'. The user is not the starter (or manager or observer) of workflow with ID '"
							+ portfolio.getWorkflowId() + "'.", 403);
				}
				// The complete protocol is stored into the revision history only once, for
				// finished portfolios signed remotely by the same signer. The copy returned to the
				// caller is generated separately.
				if (WorkflowConfService.isSameSignerRemoteViaPortfolio(workflowConf, portfolio)
						&& PortfolioStatusUtil.isFinished(portfolio.getStatus().intValue())
						&& !new RevsnDocDao(context, null).hasCompleteProtocol(portfolio, connection)) {
					storeRemoteSigHistory(PortfolioDocuments.create(portfolio, null,
							WorkflDocumentDao.newSealDocument(WorkflowProtocolBuilder.generateCompleteProtocol(portfolio,
									workflowConf, protocolConf, false, false, context, connection))),
							context, connection);
				}
				DocumentContent content = WorkflowProtocolBuilder.generateCompleteProtocol(portfolio, workflowConf,
						protocolConf, true, false, context, connection);
				// The protocol has no document ID, so its history entry uses null.
				downloadHistory.add(new Triple<>(null, content.getName(), DocumentKind.WORKFLOW_PROTOCOL));
				dataMap.put("download-protocol", content);
			} else {
				// With neither documents nor protocol requested, only the signature report is
				// valid; any other request is rejected with 400.
				if (!forceDownloadReport) {
					throw new SecResultException("Cannot download a single document as this is for a portfolio. Use /rest/signatureportal/v1/SPWorkflowDocument/<workflowdocumentid>",
							400);
				}
				if (!isStarter && !isManager && !isObserver && !isSigner && !hasReportPermission) {
					throw new SecResultException("Cannot download signature verification reports for portfolio with ID '"
							+ portfolio.getId()
							+ "'. The user is not the starter (or manager or observer) nor a signer of workflow with ID '"
							+ portfolio.getWorkflowId() + "'.", 403);
				}
				boolean signatureReport = true;
				boolean createZipForSingleDoc = true;
				ExportOptions opts = new ExportOptions();
				opts.setAddReport(true);
				opts.setSignerRole(signerRole);
				opts.setReplaceUnsafeChars(replaceUnsafeChars);
				dataMap.put("download-report", PortfolioDownloads.createPortfolioZip(portfolio.getId(), stepId,
						stepSigner, opts, signatureReport, createZipForSingleDoc, downloadHistory, true, false, context,
						connection));
			}
		}
		// Runs after every branch, so each entry added to downloadHistory by any of the builders
		// above is persisted in the same request. If the set is empty, nothing is written.
		saveDownloadHistory(portfolioId, portfolio.getUserId(), downloadHistory, context, connection);
		return dataMap;
	}

	private final void saveDownloadHistory(Long portfolioId, Long downloaderUserId,
			Set<Triple<Long, String, DocumentKind>> downloadHistory, RequestContext context, Connection connection)
			throws SecSignerException {
		String secSignId = null;
		String emailAddress = null;
		String externalRestKey = null;
		// Only one identity field is filled, depending on the session type. Unlisted types leave
		// all three null, and the history rows are still written.
		switch (session.getSessionType()) {
		case 1:
			secSignId = String.valueOf(session.getSecSignId());
			break;
		case 6:
		case 10:
			emailAddress = ((ExternalSession) session).getEmailAddress();
			break;
		case 19:
			externalRestKey = String.valueOf(session.getUserId().getPin().getExtAccountName());
			break;
		default:
			break;
		}
		PflDwnldHistoryService historyService = new PflDwnldHistoryService(context, null);
		Date currentDate = new Date();
		// Every entry shares one timestamp, so all files from a single download carry the same
		// download date.
		for (Triple<Long, String, DocumentKind> entry : downloadHistory) {
			PflDwnldHistory historyRecord = new PflDwnldHistory();
			historyRecord.setDownloadDate(currentDate);
			historyRecord.setFileName((String) entry.getSecond());
			historyRecord.setDocumentKind((DocumentKind) entry.getThird());
			historyRecord.setSecSignId(secSignId);
			historyRecord.setEmailAddress(emailAddress);
			historyRecord.setExtAccountName(externalRestKey);
			historyRecord.setPortfolioId(portfolioId);
			historyRecord.setUserId(downloaderUserId);
			// The first failing insert aborts the loop, so entries after it are not saved.
			try {
				historyService.saveHistory(historyRecord, connection);
			} catch (SecSignerException | SQLException | DatabaseException ex) {
				throw new SecSignerException("Cannot insert workflow portfolio download history entry.", ex);
			}
		}
	}

	private final Map<String, Object> buildPortfolioData(WorkflPortfolio portfolio, Map<String, Object> dataMap,
			RequestContext context, Connection connection) throws SQLException, SecSignerException, SecResultException {
		return context.getServerContext().addPortfolioData(portfolio, dataMap);
	}

	private final Map<String, Object> buildPortfolioView(WorkflPortfolio portfolio, Map<String, Object> dataMap,
			RequestContext context, Connection connection) throws SecSignerException, SQLException, SecResultException {
		return context.getServerContext().addPortfolioView(portfolio, dataMap);
	}

	private final void addWorkflowDetails(WorkflPortfolio portfolio, Map<String, Object> dataMap,
			RequestContext context, Connection connection) throws SQLException, SecResultException, SecSignerException {
		if (portfolio.getWorkflowId() != null) {
			Workflow workflow = getWorkflow(portfolio.getWorkflowId(), context, connection);
			if (workflow != null) {
				dataMap.put("description", workflow.getDescription());
				dataMap.put("workflowname", workflow.getName());
				dataMap.put("workflownote", workflow.getNote());
				dataMap.put("sigposbyworkfluser", workflow.getSigPosByWorkflUser());
				// The workflow note is the fallback when the portfolio has no note of its own.
				if (portfolio.getNote() == null || portfolio.getNote().isEmpty()) {
					dataMap.put("note", workflow.getNote());
				}
				// Keys already taken from the portfolio are kept, and the workflow values only
				// fill gaps.
				if (!dataMap.containsKey("signerareordered")) {
					dataMap.put("signerareordered", workflow.getSignerAreOrdered());
				}
				if (!dataMap.containsKey("sigposbysigner")) {
					dataMap.put("sigposbysigner", workflow.getSigPosBySigner());
				}
			}
			List<WorkflClosure> workflowClosures = new WorkflClosureDao(context, getSchemaContext())
					.findByWorkflowId(portfolio.getWorkflowId(), connection);
			if (!workflowClosures.isEmpty()) {
				List<Object> closureMaps = new ArrayList<>(workflowClosures.size());
				for (WorkflClosure workflowClosure : workflowClosures) {
					closureMaps.add(closureToMap(workflowClosure));
				}
				dataMap.put("workflowclosures", closureMaps);
			} else {
				dataMap.put("workflowclosures", Collections.emptyList());
			}
		}
		// The portfolio closures are written to the same "workflowclosures" key as the workflow
		// closures above. When both are present, this later value is the one kept.
		List<WorkflPfClosure> portfolioClosures = new WorkflPfClosureDao(context, getSchemaContext())
				.findByPortfolioId(portfolio.getId(), connection);
		if (portfolioClosures.isEmpty()) {
			dataMap.put("workflowclosures", Collections.emptyList());
		} else {
			List<Object> closureMaps = new ArrayList<>(portfolioClosures.size());
			for (WorkflPfClosure portfolioClosure : portfolioClosures) {
				closureMaps.add(closureToMap(portfolioClosure));
			}
			dataMap.put("workflowclosures", closureMaps);
		}
		dataMap.put("portfoliomanagers",
				portfolioManagerList(portfolio.getWorkflowId(), portfolio.getId(), context, connection));
		dataMap.put("portfolioobservers", getPortfolioObserverDetails(portfolio.getId(), context, connection));
		// The configuration is reloaded here and not passed in, so this method can run on its own.
		WorkflowConf workflowConf = loadWorkflowConf(getConfigIds(), context, connection);
		Map<String, Object> closureConfig = new HashMap<>();
		closureConfig.put("closuresallowed", workflowConf.getClosuresAllowed());
		closureConfig.put("archiveemailaddress", workflowConf.getArchiveEmailAddress());
		closureConfig.put("emailaddressonerror", workflowConf.getEmailAddressOnError());
		closureConfig.put("emailaddressoncancel", workflowConf.getEmailAddressOnCancel());
		dataMap.put("workflowclosureconfig", closureConfig);
	}

	private final List<WflPfStepSigner> findStepSigners(RequestContext context, Connection connection, Long stepId)
			throws SecSignerException, SQLException {
		return new WorkflowPfStepSignerDao(context, getSchemaContext()).findByStep(stepId, connection);
	}

	/**
	 * Keys are the lowercase names the callers' maps expect. The access map is keyed by step ID as
	 * a string, and "workfldocaccess" is present but null when the document has no access map.
	 */
	public static Map<String, Object> toDocumentMap(DocumentTemplate doc) {
		Map<String, Object> docMap = new HashMap<>();
		docMap.put("documentid", doc.getDocumentId());
		docMap.put("documentname", doc.getDocumentName());
		docMap.put("documentsize", doc.getDocumentSize());
		docMap.put("signaturename", doc.getSignatureName());
		docMap.put("signaturesize", doc.getSignatureSize());
		docMap.put("tobesigned", doc.isToBeSigned());
		docMap.put("contextid", doc.getContextId());
		docMap.put("docpatternid", doc.getContextId());
		if (doc.getAccessMap() != null) {
			Map<Long, WorkflPfDocAccess> accessMap = doc.getAccessMap();
			HashMap<String, Object> accessMapFragment = new HashMap<>();
			// Step IDs become string keys because the map is serialized as a keyed object.
			accessMap.forEach(
					(stepId, docAccess) -> accessMapFragment.put(stepId.toString(), docAccessToMap(docAccess)));
			docMap.put("workfldocaccess", accessMapFragment);
		} else {
			docMap.put("workfldocaccess", null);
		}
		return docMap;
	}

	private final Long resolveFlagId(String flagName) {
		// This returns the ID of the other flag: a name matching flag 0 yields flag 1's ID, and
		// any other name, including null, yields flag 0's ID.
		if (getFlagName(0).equalsIgnoreCase(flagName)) {
			return getFlagId(1);
		}
		return getFlagId(0);
	}

	private final void deletePortfolios(Long[] portfolioIds, boolean hardDelete, RequestContext context,
			Connection connection) throws SecSignerException, SQLException, SecResultException {
		// The permission check runs before the input check, so a caller without delete permission
		// is rejected even when the IDs are null.
		runPortfolioAction("welroren.secsignid.rest.signatureportal.v1.SPPortfolio.deletePortfolio", context,
				connection);
		if (portfolioIds == null) {
			throw new SecResultException("Could not delete portfolios. Given ids are null.", 400);
		}
		WorkflowHistoryService historyService = new WorkflowHistoryService(context, getSchemaContext());
		WorkflPortfolioJob portfolioJob = new WorkflPortfolioJob(context, getSchemaContext());
		// Each portfolio is processed in turn, so a failure stops the loop and leaves the earlier
		// portfolios already cancelled or removed.
		for (Long portfolioId : portfolioIds) {
			WorkflPortfolio portfolio = getPortfolio(portfolioId, context, connection);
			// Portfolios that are not already deleted are cancelled first. A hard delete then
			// writes a history entry before removing the portfolio, so the record exists before
			// the data goes.
			if (!PortfolioStatusUtil.isDeleted(portfolio.getStatus())) {
				cancelPortfolio(portfolio, 8, context, connection);
			}
			if (hardDelete) {
				historyService.createHistory(portfolio, 41, connection);
				portfolioJob.deletePortfolio(portfolio.getId(), connection);
			}
		}
	}

}
