package welroren.secsignersigg;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.secpki.bo.RemoteSigProv;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocHistory;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowHistory;

public class PortfolioActionHandler extends WorkflowPortfolioBase {
	 
	private final static int CONFIG_IDS[] = {1, 2, 6, 7};
	
	// Deletes a pending workflow step from a portfolio
	private final void checkPortfolioAndStep(Long portfolioId, Long wfStepId, RequestContext rc, Connection con) throws SecSignerException, SQLException, SecResultException {
		WorkflPortfolio portfolio = loadPortfolio(portfolioId, rc, con);
		
		checkPortfolioAccess(portfolio, null, "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.deleteWorkflowStepPortfolio", false, true, rc, con);
		
		WorkflPfStep wpfs = loadStep(wfStepId, rc, con);

		if (SoapUtils.isTrue(wpfs.getProcessed()))
			throw new SecResultException("Cannot delete workflow steps that have been processed", 403);

		WorkflPfStepDao wpsDao = new WorkflPfStepDao(rc, getDbContext());
		boolean isCurrentStep = portfolio.getCurrentStepId().equals(wpfs.getId());
		boolean isLastStep = wpsDao.isLastPendingStep(wpfs, con);
		
		// A started portfolio must keep at least one pending step, so its current step cannot be
		// deleted when it is also the last pending one. A portfolio that has not started may lose
		// all of its steps.
		if (SoapUtils.isTrue(portfolio.getStarted()) && isCurrentStep && isLastStep)
			throw new SecResultException("Cannot delete the only pending workflow step", 403);


		WflPfStepSigner userSigner = getStepSigner(portfolio, wpfs, true, rc, con);
		
		StepSignerAssignment assignment = new StepSignerAssignment();
		assignment.setPortfolio(portfolio);
		assignment.setRemovedStep(wpfs);
		assignment.setSigner(userSigner);
		assignment.setStep(wpfs);
		
		// Signer changes are applied before the portfolio advances or the deletion event fires, so
		// both already see the step marked as removed.
		applySignerChanges(Collections.singletonList(assignment), rc, con);
		
		WorkflowTask currentTask = WorkflowTask.create(portfolio, 22);
		// Only when the deleted step is the current step of a started portfolio does the portfolio
		// move on. In every other case only the step-deleted event is raised.
		if (SoapUtils.isTrue(portfolio.getStarted()) && portfolio.getCurrentStepId().equals(wpfs.getId())) {
			advancePortfolio(ProcessedPortfolio.create(portfolio, wpfs, requestParams), assignment, null, rc, con);
		} else {
			rc.getWorkflowEvents().stepDeleted(portfolio, wpfs, assignment, currentTask, null);
		}

		try {

			// The row is deleted last, after the advance or the event, so that those still find
			// the step in the database.
			wpsDao.delete(wfStepId, con);

		} catch (DatabaseException | SQLException e) {
			Logger.error(e);
			throw new SecSignerException("Error while deleting WorkflPfStep for workflowStepId " + wfStepId + " Reason: " + e.getLocalizedMessage(), e);
		}
	}
	
	// Collects the processed steps of a portfolio with their signed and requested documents
	private final Map<String, Object> getPortfolioVerificationResults(Long portfolioId, Long wfStepId, RequestContext rc, Connection con) throws SQLException, SecResultException, SecSignerException {
		// External sessions are refused before anything is loaded.
		if (session instanceof ExternalSession)
			throw new SecResultException("Cannot get portfolio process results for external signer.", 403);
		
		Long userId = getUserId();
		if (userId == null)
			throw new SecResultException("Cannot get portfolio verification details. A user must be logged in.", 401);
		
		WorkflPortfolio portfolio = loadPortfolio(portfolioId, rc, con);
		
		checkPortfolioAccess(portfolio, wfStepId, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioVerificationResults", true, true, rc, con);

		// The caller's id is set as owner or manager on the loaded portfolio object only, so that
		// the info added below treats the caller in that role.
		if (isPortfolioOwner(portfolio, userId, rc, con)) {
			portfolio.setOwnerId(userId);
		}
		
		if (isPortfolioManager(portfolio, userId, rc, con)) {
			portfolio.setManagerId(userId);
		}
		
		Map<String, Object> ret = new LinkedHashMap<>();
		addPortfolioInfo(portfolio, ret, rc, con);
		// Verification info is added only for portfolios that were not created from a preset.
		if (SoapUtils.isNotTrue(portfolio.getFromPreset())) {
			addVerificationInfo(portfolio, ret, rc, con);
		}

		Set<Object> validDocIds = null;
		WorkflowConf conf = loadWorkflowConf(getOrgId(), rc, con);
		if (wfStepId != null) {
			WorkflPfStep wpfs = loadStep(wfStepId, rc, con);
			
			WflPfStepSigner signer = findStepSigner(portfolio, wpfs, userId, rc, con);
			if (signer == null) {
				Logger.warn("Cannot get portfolio verification details with ID '" + portfolio.getId() + "'. The user is not a signer of the workflow step with ID '" + wfStepId + "' in workflow with ID '" + portfolio.getWorkflowId() + "'.");
				// Callers who are not signers of the given step get only the portfolio info, with
				// no "steps" entry.
				return ret;
			}
			
			// When process results, signer info and signer details are all switched off,
			// participants see nothing beyond the portfolio info.
			if (SoapUtils.isNotTrue(conf.getShowProcessResults()) && SoapUtils.isNotTrue(conf.getShowSignerInfo()) && SoapUtils.isNotTrue(conf.getShowSignerDetails())) {
				Logger.warn("Cannot get portfolio verification details with ID '" + portfolio.getId() + "'. The information is switched off in the workflow config for a workflow participant.");
				return ret;
			}
			
			Long actionTypeId = new WflActionOptionDao(rc, null).getActionTypeId(wpfs.getActionOptionId(), con);
			// With signer info and signer details both off, only action types 1 and 19 may go on
			// to see step results.
			if (SoapUtils.isNotTrue(conf.getShowSignerInfo()) && SoapUtils.isNotTrue(conf.getShowSignerDetails()) && actionTypeId.intValue() != 1 && actionTypeId.intValue() != 19) {
				Logger.warn("Cannot get portfolio verification details with ID '" + portfolio.getId() + "'. The workflow action type is null in the workflow step with ID '" + wfStepId + "' in workflow with ID '" + portfolio.getWorkflowId() + "'.");
				return ret;
			}
	
			validDocIds = PortfolioDownloads.getDownloadableDocumentIds(portfolio, signer, rc, con);
		}
		else {
			// The old status is reported only when no step id is given.
			ret.put("oldstatus", new WorkflowHistoryService(rc, getDbContext()).getOldStatus(portfolio.getId(), con));
		}

		List<WorkflPfStep> steps = new WorkflPfStepDao(rc, getDbContext()).getProcessedSteps(portfolio.getId(), con);

		Map<String, Object> stepsResult = new LinkedHashMap<>();
		ret.put("steps", stepsResult);
		
		if (!steps.isEmpty()) {
			UploadDocRequestDao uplDao = new UploadDocRequestDao(rc, getDbContext());
			WorkflowHistoryService wfhService = new WorkflowHistoryService(rc, getDbContext());
			for (WorkflPfStep wpfs : steps) {
				Logger.debug("Get information for portfolio with ID '" + portfolio.getId() + "' about processed workflow step with ID '" + wpfs.getId() + "' for workflow with ID '" + wpfs.getWorkflowId() + "'.");
				Map<String, Object> stepResult = getStepInfo(wpfs, portfolio, rc, con);
				
				List<SignedDocumentTo> docList = uplDao.getUploadRequests(portfolio.getId(), wpfs.getId(), con);
				if (CollectionUtils.isNotEmpty(docList)) {
					List<Map<String, Object>> requestDocList = new ArrayList<>(docList.size());
					for (SignedDocumentTo doc : docList) {
						Map<String, Object> docData = new HashMap<>();
						docData.put("name", doc.getName());
						docData.put("required", doc.getRequired());
						requestDocList.add(docData);
					}
					stepResult.put("uploaddocuments", requestDocList);
				}
				
				List<WorkflDocHistory> history = wfhService.getDocumentHistory(portfolio, wpfs, WorkflPfStatusDao.PROCESSED, con);
				if (CollectionUtils.isNotEmpty(history)) {
					// Portfolio status and message are taken from the history record of the first
					// document history entry.
					WorkflowHistory wfsh = wfhService.getHistory(history.get(0).getHistoryId(), con);
					if (wfsh != null) {
						stepResult.put("portfoliostatus", wfsh.getStatus());
						stepResult.put("portfoliostatusmsg", wfsh.getStatusMessage());
					}
					
					List<WorkflDocHistory> filteredHistory = new ArrayList<>(history);
					// Document filtering applies only to step-scoped requests. A null set of valid
					// ids hides every document.
					if (wfStepId != null) {
						if (validDocIds == null) {
							// The signer may not see any of the documents
							filteredHistory.clear();
						}
						else {
							Iterator<WorkflDocHistory> it = filteredHistory.iterator();
							while (it.hasNext()) {
								WorkflDocHistory wfdh = it.next();
								if (!validDocIds.contains(wfdh.getDocumentId()))
									it.remove();
							}
						}
					}

					List<Map<String,Object>> signedDocs = filteredHistory.stream().map(WorkflPfStepBase::toDocumentMap).collect(Collectors.toList());
					// Template portfolios further restrict the list to documents whose
					// "documentid" is disclosed for this step.
					if (portfolio.getTemplateId() != null) {
						List<String> disclosedDocs = rc.getTemplateService().getDisclosedDocumentIds(wpfs.getId());
						List<Map<String,Object>> templateDocs = signedDocs.stream().filter(m -> disclosedDocs.contains(m.get("documentid"))).collect(Collectors.toList());
						signedDocs = templateDocs;
					}
					stepResult.put("signeddocuments", signedDocs);
				}
				else {
					// The key is always present, so clients can tell "no documents" from a missing
					// step.
					stepResult.put("signeddocuments", null);
				}
				
				// Steps are keyed by their id as a string. The LinkedHashMap keeps the order
				// returned by getProcessedSteps.
				stepsResult.put(String.valueOf(wpfs.getId()), stepResult);
			}
		}
		
		ret.put("invalidationDetails", rc.getPortfolioStatusService().getInvalidationDetails(portfolio));
		ret.put("refuseDetails", rc.getPortfolioStatusService().getRefuseDetails(portfolio));

		return ret;
	}
	
	
	
		protected Map<String, Object> startRemoteSignature(WorkflPortfolio wfpf, WorkflPfStep wpfs, int actionTypeId, boolean invited, Map<String, Object> params, RequestContext rc, Connection con) throws SecSignerException, SecResultException, SQLException {
			List<SignatureDocument> signDocs = prepareSignatureDocuments(wfpf, wpfs, null, invited, actionTypeId, params, rc, con);
			
			Map<String, Object> ret = createRemoteSignatureProcess(signDocs, params, rc, con);
			
			// The encoded step id is added to the provider result so the client can refer back to
			// the step.
			return MapHelper.with(ret, "workflowstepid", IdEncoder.encode(wpfs));
		}
	
		protected Map<String, Object> createRemoteSignatureProcess(List<SignatureDocument> signDocs, Map<String, Object> params, RequestContext rc, Connection con) throws SecSignerException, SecResultException, SQLException {
			Long orgId = getOrgId();
			boolean isExternal = session instanceof ExternalSession;
			IdProfile signer = getSignerProfile(rc, con);
			
			try {
				RemoteSigProv remSigProv = findRemoteSigProvider(params, rc, con);
				
				if (remSigProv == null) {
					throw new SecResultException("Could not find a remote signature provider.", 404);
				}
				
				RemSigProvAccnt remSigAcc = null;
				// An explicitly given account is loaded within the caller's org. Without one, or
				// if it is not found, the session's default account for the provider type is used.
				Long remSigAccId = MapHelper.getLong(params, new String[] { "remsigaccountid" });
				if (remSigAccId != null) {
					remSigAcc = new RemSigProvAccntBo(rc, getDbContext()).load(remSigAccId, orgId, con);
				}
				
				if (remSigAcc == null) {
					remSigAcc = session.getDefaultRemSigAccount(remSigProv.getProviderType().intValue());
				}
				
				WorkflowConf conf = loadWorkflowConf(getOrgId(), rc, con);
				
				// Separate processes are kept only for external sessions, and only when the
				// workflow config asks for it.
				boolean keepProcSeparate = isExternal && SoapUtils.isTrue(conf.getSeparateExternalProcesses());
				
				Map<String, Object> resultMap = requestRemoteSignatureProcess(rc, con, remSigProv.getId(), remSigAcc, keepProcSeparate, params, signDocs, signer);
				
				String remSigProcId = MapHelper.getString(resultMap, new String[] {"sigprocessid"});
				// The process id from the result must be registered in the session. Otherwise the
				// call fails with not found.
				SignatureProcessBase rsp = RemoteSignatureService.findProcess(session, remSigProcId);
				if (rsp == null)
					throw notFound("Remote signature process", remSigProcId);

				return resultMap;
				
			} catch (ConnectionException e) { 
				throw new SecResultException(e.toLocalizedMessage(getLocale()), 400, e);
			} catch (ParseException | IOException e) {
				// External callers get the generic message without the exception text.
				throw new SecResultException(isExternal ? "Could not create remote signature process" : "Could not create remote signature process: " + e.getMessage(), 400, e);
			}
		}

		protected IdProfile getSignerProfile(RequestContext rc, Connection con) throws SecSignerException, SecResultException {
			IdProfile signer = null;
			Long orgId = getOrgId();
			
			// External signers get a profile built from their session data. Logged-in users get
			// their stored identity profile.
			if (session instanceof ExternalSession) {
				ExternalSession es = (ExternalSession)session;
				Logger.info("Create remote signature process on documents for external signature creation by user with email address '" + es.getEmail() + "' in org " + rc.getOrgName(orgId,  con) + " (" + orgId + ")");
				
				signer = IdProfileDao.createProfile(es.getProfileData());
			} else {
				Long userId = getUserId();
				Logger.info("Create remote signature process on documents for user with userIdId '" + userId + "' in org " + rc.getOrgName(orgId,  con) + " (" + orgId + ")");
				
				signer = loadIdProfile(session.getIdentity(), true, rc, con);
			}
			
			return signer;
		}

		protected List<SignatureDocument> prepareSignatureDocuments(WorkflPortfolio wfpf, WorkflPfStep wpfs, WorkflowCollection collection, boolean invited, int actionTypeId, Map<String, Object> params, RequestContext rc, Connection con) throws SecSignerException, SecResultException, SQLException {
			List<SignatureDocument> result = new LinkedList<SignatureDocument>();
			
			List<WorkflDocument> wfDocs = new WorkflDocumentDao(rc, getDbContext()).getDocuments(wfpf.getId(), true, con);
			if (CollectionUtils.isEmpty(wfDocs)) {
				throw new SecResultException("Cannot create remote signature process. Portfolio with ID '" + wfpf.getId() + "' does not contain any documents.", 500);
			}
			
			// The documents to sign can be a subset of the portfolio's documents. An empty subset
			// is rejected after the count has been logged.
			List<DocumentTemplate> docs = PortfolioDownloads.getDocumentsToSign(wfDocs, wfpf, wpfs.getId(), true, true, rc, con);
			
			Logger.info("Create remote signatures for " + docs.size() + " documents and total size of " + formatTotalSize(docs) + ".");
			
			if (CollectionUtils.isEmpty(docs))
				throw new SecResultException("Could not process portfolio with ID '" + wfpf.getId() + "' in workflow step with ID '"+wpfs.getId()+"' as no document shall be signed.", 500);
			
			checkNotAlreadySigned(wfpf, wpfs, docs, actionTypeId, rc, con);

			WorkflowAction2 action = new WorkflowAction2();
			action.setPortfolio(wfpf);
			action.setStep(wpfs);
			action.setDocumentCount(docs.size());
	
			if (collection != null) {
				action.setCollectionId(collection.getId());
			}
			
			// Counter-signing starts from the invited flag. It is cleared for every document when
			// signature fields are disabled in the server config, because that setting is the same
			// for the whole loop.
			boolean doesCounterSign = invited;
			for (DocumentTemplate doc : docs) {
				Logger.debug("Add document with ID '" + doc.getDocumentId() + "' in portfolio with ID '"+wfpf.getId()+"' to be signed.");
				
				byte[] content = doc.getContent();
				SignatureDocument signDoc = new SignatureDocument(content, doc.getFileName());
				signDoc.setPortfolioId(wfpf.getId());
				signDoc.setWorkflowStepId(wpfs.getId());
				signDoc.setActionTypeId(actionTypeId);
				signDoc.setDocumentId(doc.getDocumentId());
			
				signDoc.setHasDescriptors(CollectionUtils.isNotEmpty(getSignatureDescriptors(wfpf, wpfs, doc.getDocumentId(), true, params, rc, con)));
	
				PdfSignatureField[] sigFields = null;
				
				if (rc.getServerConfig().isSignatureFieldsEnabled()) {
					if (doc instanceof WorkflDocument) {
						sigFields = createSignatureFields((WorkflDocument) doc, rc, con);
					}
				} else {
					doesCounterSign = false;
				}

				signDoc.setSignatureFields(sigFields);
				
				signDoc.setCounterSign(doesCounterSign);
				
				signDoc.setAction(action);
				
				result.add(signDoc);
			}
			
			// Portfolio documents that were not selected for signing are marked as skipped.
			markDocumentsSkipped(wfpf, rc, con, wfDocs.stream().filter(d -> !docs.contains(d)).collect(Collectors.toList()));
			
			try {
				Long processUserId = getUserId();
				// For external sessions the licence is checked against the portfolio initiator
				// rather than the session user. The check counts one unit per prepared document.
				if (session instanceof ExternalSession)
					processUserId = wfpf.getInitiatorId();
				LicenceCounters.getInstance().checkLicence(actionTypeId, result.size(), processUserId, getClientOrgId(), con);
				
			} catch (SecSignerException e) {
				Logger.error(e);
				
				throw new SecResultException("Licence is exhausted for this remote signature type. Please contact the support to increase your licence limits", 400, e);
				
			}
			
			return result;
		}
		
		// Refuses documents that this user has already signed with the same kind of action
		private final void checkNotAlreadySigned(WorkflPortfolio wfpf, WorkflPfStep wpfs, List<? extends DocumentTemplate> signDocs, int actionTypeId, RequestContext rc, Connection con) throws SecSignerException, SQLException, SecResultException {
			// The repeated-signature check runs only if the workflow config enables it for this
			// action type.
			boolean restrictPPE = WorkflowConfService.isRepeatedSignatureCheckEnabled(loadWorkflowConf(getOrgId(), rc, con), actionTypeId);
			if (!restrictPPE)
				return;
			 
			if (SoapUtils.isTrue(wfpf.getFromPreset())) {
				// Reads the signer data stored in the info dictionary of the PDF documents
				Long signerId = getUserId();
				
				for (DocumentTemplate doc : signDocs) {
					byte[] content = doc.getContent();
					
					if (!StringUtil.isPdf(content))
						continue;
					
					try {
						PdfDocument pdf = new PdfDocument(content);
						
						if (pdf.getSignatureCount() <= 0 && pdf.getTimestampCount() <= 0)
							continue;
						
						boolean foundSig = false;
						for (PdfRevision rev : pdf.getRevisions()) {
							PdfDictionary doc2 = rev.getTrailer();
	
							PdfDictionary root = (PdfDictionary)doc2.get("Root");
							if (root != null) {
								
								PdfDictionary info = (PdfDictionary)root.get("Info");
								if (info != null) {
									for (String key : info.getKeys()) {
										// Only info entries whose key starts with "SecSignSP-" are
										// signer records. Keys starting with "SecSignSP-TAN-" are
										// skipped.
										if (!key.startsWith("SecSignSP-") || key.startsWith("SecSignSP-TAN-"))
											continue;
										
										JsonObject sigSignerData = JsonParser.parse(((PdfTextString)info.getObject(key)).getText());
										
										JsonValue2 signerVal = sigSignerData.getJsonValue("signer");
										JsonValue2 wfActionType = sigSignerData.getJsonValue("wflactiontype");
										
										int[] proposalTypes = WorkflActionTypeDao.getSignatureTypes(actionTypeId);
										int[] signatureTypes = null;
										if (wfActionType != null)
											signatureTypes = WorkflActionTypeDao.getSignatureTypes(wfActionType.getValue().intValue());
										
										// An entry without a stored action type counts as the same
										// kind of signature.
										boolean equal = true;
										if(signatureTypes != null) {
											equal = Arrays.equals(signatureTypes, proposalTypes);
										}
										
										// Signing is refused only when the signature types match
										// and the stored signer equals the current user id.
										if (equal && SoapUtils.equalsNullSafe(signerVal.getValue(), signerId))
											throw new SecResultException("Could not process portfolio with ID '" + wfpf.getId() + "' in workflow step with ID '"+wpfs.getId()+"' as the document '"+doc.getName()+"' is already signed by this user.", 500);
										foundSig = true;
									}
								}
							}
						}
						
						if (!foundSig) {
							int signatures = pdf.getSignatureCount();
						}
						
					} catch (ParseException | PdfException | JsonParseException e) {
						throw internalError("Cannot parse document " + doc.getName(), e);
					}
				}
			} else {
				// Counts the signatures already stored for these documents
				long signedDocCount = countAlreadySignedDocuments(wfpf, wpfs, signDocs, WorkflActionTypeDao.getSignatureTypes(actionTypeId), rc, con);
				if (signedDocCount > 0)
					throw new SecResultException("Could not process portfolio with ID '" + wfpf.getId() + "' in workflow step with ID '"+wpfs.getId()+"' as " + signedDocCount + " document(s) are already signed by this user.", 500);
			}
		}
		
		private final Map<String, Object> checkRemoteSignProcess(String remSigProcId, RequestContext rc, Connection con) throws SQLException, SecResultException, SecSignerException {
			SignatureProcessBase spBase = RemoteSignatureService.findProcess(session, remSigProcId);
			// Only remote signature processes can be checked. Any other process type, or none, is
			// a bad request.
			if (!(spBase instanceof SignatureProcessState))
				throw badRequest("Cannot check remote signature process. The signature process is not of type remote signature process.");
			
			Map<String,Object> ret = new HashMap<>();
			ret.put("portfoliodid", spBase.getPortfolioId());
			ret.put("workflowstepid", spBase.getWorkflowStepId());
			
			// A locked process returns just the portfolio and step ids, without contacting the
			// provider.
			if (spBase.isLocked())
				return ret;
			
			Long orgId = getClientOrgId();
			
			SignatureProcessState sp = (SignatureProcessState) spBase;
			String successURL = sp.getSuccessUrl();
			List<WorkflowAction2> actions = sp.getActions();
			
			// Processes that have already finished are answered from their stored state. Failed
			// preset portfolios also get a back link to the preset editor.
			if (spBase.hasFailed()) {
				ret.put("error", spBase.getErrorMessage());
				if (CollectionUtils.isNotEmpty(actions) && SoapUtils.isTrue(actions.get(0).getPortfolio().getFromPreset()))
					ret.put("backurl", "/rest/signatureportal/v1/ui/SignatureWorkflowPresetEditor/" + actions.get(0).getPortfolio().getPresetId() + "?pid=" + IdEncoder.encode(actions.get(0).getPortfolio()));
				return ret;
			} else if (spBase.hasSucceeded()) {
				ret.put("success", Boolean.TRUE);
				if (session instanceof ExternalSession) {
					ExternalSession es = (ExternalSession)session;
					ret.put("sendredirect", ExternalSignaturePage2.buildUrl(orgId, es.getExternalId(), "Done"));
				}
				else if (successURL != null) {
					ret.put("sendredirect", SignatureStatusPage2.appendStatus(successURL, "success"));
				}
				else {
					// Without a success URL, the redirect goes to the status page of the first
					// action's portfolio and step.
					ret.put("sendredirect", SignatureStatusPage2.buildUrl(actions.get(0).getPortfolio(), IdEncoder.encode(actions.get(0).getStep()), "success"));
				}
				return ret;
			}
			
			boolean lockRemSigProc = Boolean.parseBoolean(getRequestParameter(new String[] {"locksigprocess"}));
			// The lock is taken only on request, and only if the process has not been locked
			// before.
			if (lockRemSigProc && sp.getLockedAt() == null) {
				spBase.lock();
			}
			
			try {
				Map<String, Object> checkDetails = checkRemoteSignatureStatus(remSigProcId, rc, con);
				ret.putAll(checkDetails);
			} catch (ConnectionException e) {
				throw new SecResultException(e.toLocalizedMessage(getLocale()), 400, e);
			} catch (ParseException e) {
				throw new SecResultException("Could not check signature process: " + e.getMessage(), 400, e);
			}
			
			if (isSignatureSuccessful(MapHelper.getString(ret, new String[] { "signaturestate" }))) {
				try {
					Long processUserId = getUserId();
					// Usage is counted for every action before completion. For external sessions
					// each action is charged to its portfolio initiator and the session email is
					// recorded.
					for(WorkflowAction2 action : actions) {
						int actionTypeId = action.loadActionTypeId(con);
						int docCount = action.getDocumentCount();
						
						String processUserEmail = null;
						if (session instanceof ExternalSession) {
							processUserId = action.getPortfolio().getInitiatorId();
							processUserEmail = ((ExternalSession)session).getEmail();
						}
						LicenceCounters.getInstance().countUsage(actionTypeId, docCount, processUserId, orgId, processUserEmail);
					}
					
				} catch (SecSignerException e) {
					Logger.error(e);
					
					throw new SecResultException("Licence is exhausted for this remote signature type. Please contact the support to increase your licence limits", 400, e);
					
				}
				
				try {
					// Completion happens first, then each portfolio moves to its next step, and
					// only then is the process marked succeeded. Any failure marks the process
					// failed. SecResultExceptions are rethrown unchanged, and all other exceptions
					// are wrapped as internal errors.
					completeRemoteSignature(remSigProcId, rc, con);
					
					for(WorkflowAction2 action : actions) {
						moveToNextStep(ProcessedPortfolio.create(action.getPortfolio(), action.getStep(), ret), null, rc, con);
					}
					
					spBase.setSucceeded();
					
					ret.put("success", Boolean.TRUE);
					if (session instanceof ExternalSession) {
						ExternalSession es = (ExternalSession)session;
						ret.put("sendredirect", ExternalSignaturePage2.buildUrl(orgId, es.getExternalId(), "Done"));
					}
					else if (successURL != null) {
						ret.put("sendredirect", SignatureStatusPage2.appendStatus(successURL, "success"));
					}
					else {
						ret.put("sendredirect", SignatureStatusPage2.buildUrl(actions.get(0).getPortfolio(), IdEncoder.encode(actions.get(0).getStep()), "success"));
					}
				} catch (SecResultException e) {
					spBase.setFailed(e.getMessage());
					
					throw e;
				} catch (Exception e) {
					spBase.setFailed(e.getMessage());
					
					throw internalError("Could not move portfolio to next step", e);
				}
			}
			else {
				// An unsuccessful state sends the user to an "errorRemSig" page. External signers
				// go back to the signature editor instead of the status page.
				if (session instanceof ExternalSession) {
					ExternalSession es = (ExternalSession)session;
					ret.put("sendredirect", SignatureEditorPage.buildUrl(orgId, es.getExternalId(), "errorRemSig"));
				}
				else if (successURL != null) {
					ret.put("sendredirect", SignatureStatusPage2.appendStatus(successURL, "errorRemSig"));
				}
				else {
					ret.put("sendredirect", SignatureStatusPage2.buildUrl(actions.get(0).getPortfolio(), IdEncoder.encode(actions.get(0).getStep()), "errorRemSig"));
				}
			}
			
			return ret;
		}
		
	}
