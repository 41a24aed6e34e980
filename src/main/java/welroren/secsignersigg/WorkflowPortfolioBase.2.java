package welroren.secsignersigg;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import welroren.forms.bo.Form;
import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.GenericUserGroup;
import welroren.workflow.bo.WflDocSigAnnot;
import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WorkflAccess;
import welroren.workflow.bo.WorkflAdmin;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfClosure;
import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflPfObserver;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowManager;
import welroren.workflow.bo.WorkflowObserver;
import welroren.workflow.bo.WorkflowStep;

/**
 * Base class for persisting workflow templates and portfolios: their closures, steps, forms,
 * accessors, managers, observers and signature annotations. Every save method writes through the
 * given connection, so the caller decides the transaction boundaries.
 */
public abstract class WorkflowPortfolioBase extends WorkflowPortalBase{

	protected void saveClosures(final Long portfolioId, final List<Map<String, Object>> closureList, boolean deleteOldData, final RequestContext rc, final Connection con) throws SecSignerException, SQLException, SecResultException {
		if( portfolioId == null ) {
			throw new SecResultException("Cannot insert or update workflow portfolio closures. Portfolio ID is null.", 400);
		}
		Logger.logTrace("Insert or update workflow portfolio closures for portfolio with ID '" + portfolioId + "'");
		final WorkflPfClosureDao closureDao = new WorkflPfClosureDao(rc, getDaoSession());
		if( deleteOldData ) {
			closureDao.deleteByPortfolioId(portfolioId, con);
		}
		// A null list after deleteOldData removes all closures. An empty list has the same effect.
		if( closureList == null ) {
			return; // nothing more to do
		}
		for( Map<String, Object> dataMap : closureList ) {
			// One closure row is written per address in the semicolon-separated list. Blank
			// entries are skipped and the rest are trimmed. Example: "a@x; ;b@y" gives two rows,
			// for "a@x" and "b@y".
			String[] emails = StringUtil.splitOnChar(MapHelper.getString(dataMap, "emailaddress"), ';');
			if (emails != null) {
			for (String emailaddress : emails) {
			if( StringUtil.isNullOrEmpty(emailaddress) ) {
				continue;
			}
			emailaddress=emailaddress.trim();
			final String mailSubject = StringUtil.nonNullOrEmpty(MapHelper.getString(dataMap, "mailsubject"));
			final String mailSender = StringUtil.nonNullOrEmpty(MapHelper.getString(dataMap, "mailsender"));
			final String mailContent = StringUtil.nonNullOrEmpty(MapHelper.getString(dataMap, "mailtext"));
			final WorkflPfClosure closure = new WorkflPfClosure();
			closure.setPortfolioId(portfolioId);
			closure.setEmailAddress(emailaddress);
			closure.setMailSubject(mailSubject);
			closure.setMailSender(mailSender);
			closure.setMailText(mailContent);
			closure.setSendWhenRejected(getFlag("sendwhenrejected", dataMap));
			closure.setSendWhenError(getFlag("sendwhenerror", dataMap));
			closure.setSendDoc(getFlag("senddoc", dataMap));
			closure.setSendSignedDoc(getFlag("sendsigneddoc", dataMap));
			closure.setSendReport(getFlag("sendreport", dataMap));
			closure.setSendPubProtocol(getFlag("sendpubprotocol", dataMap));
			closure.setSendCompltProtocol(getFlag("sendcompltprotocol", dataMap));
			try {
				closureDao.saveEntry(closure, con);
			} catch( BoException e ) {
				throw toServiceException("Cannot insert portfolio closure", e);
			}
			}
			}

		}
	}
	
	protected void saveWorkflowSteps(final Long workflowDocTemplateId, final List<Map<String, Object>> wflSteps, final List<Map<String, Object>> signers, final Map<String, Object> requestData, boolean deleteOldData, boolean createPortfolio, final RequestContext rc, final Connection con) throws SecSignerException, SQLException, SecResultException {
		Logger.logTrace("Insert or update workflow steps and workflow signers for workflow with ID '" + workflowDocTemplateId + "'.");
		if( CollectionUtils.isEmpty(wflSteps) ) {
			return;
		}
		
		if( deleteOldData ) {
			final WorkflowStepDao stepDao = new WorkflowStepDao(rc, getDaoSession());
			stepDao.deleteByWorkflowId(workflowDocTemplateId, con);
		}
		boolean isOrdered = true;
	
		int order = 0;
		WorkflowStep newStep;
		final Map<String, Object> filledForms = MapHelper.getString(requestData, "filledForms");
		boolean signersAreOrdered = true;
		for( Map<String, Object> stepMap : wflSteps ) {
			// Steps are numbered 0, 1, 2 in list order. Both ordering flags are always true on
			// this path.
			newStep = createWorkflowStep(workflowDocTemplateId, stepMap, order, isOrdered, signersAreOrdered, rc, con);
			Map<String, Object> wflPfStepMap = Collections.emptyMap();
			updateForms(newStep, null, stepMap, wflPfStepMap, signers, filledForms, signersAreOrdered, deleteOldData, false, false, rc, con);
			order++;
		}
		// Filled form values are written once, after all steps, so every step's forms exist first.
		updateFilledFormValues(null, false, false, false, true, filledForms, rc, con);
	}
	
	protected void savePortfolioSteps(final Long portfolioId, final List<Map<String, Object>> wflSteps, final List<Map<String, Object>> signers, final Map<String, Object> requestData , Map<String, Object> wflPfUploads, boolean deleteOldData, boolean createPortfolio, final RequestContext rc, final Connection con) throws SecSignerException, SQLException, SecResultException {
		Objects.requireNonNull(portfolioId, "Cannot insert workflow portfolio steps and signer. PortfiolioID is null.");
		Logger.logTrace("Insert or update workflow portfolio steps and workflow portfolio signers for portfolio with ID '" + portfolioId + "'.");
		if( CollectionUtils.isEmpty(wflSteps) ) {
			return;
		}
		
		if( deleteOldData ) {
			final WorkflPfStepDao stepDao = new WorkflPfStepDao(rc, getDaoSession());
			stepDao.deleteByPortfolio(portfolioId, false, con);

		}

		final WorkflDocumentDao wflDocDao = new WorkflDocumentDao(rc, getDaoSession());
		// Document names are resolved to portfolio document IDs once, and the same map is used for
		// every step.
		Map<String, Long> docNamePfDocumentIds = wflDocDao.findNamesByPortfolio(portfolioId, con);

		int order = 0;
		WorkflPortfolio wflPf = getPortfolio(portfolioId, rc, con);
		for( Map<String, Object> stepMap : wflSteps ) {

			// Keep old data.
			if( !isSaveable(deleteOldData, stepMap) ) {
				continue;
			}
			
			createPortfolioStep(wflPf, stepMap, order, docNamePfDocumentIds, requestData, signers, wflPfUploads, createPortfolio, rc, con);

			order++;
		}
		// signersAreOrdered counts as true only when the portfolio exists and its flag is exactly
		// TRUE. Null counts as false.
		updateFilledFormValues(wflPf, createPortfolio, wflPf != null && SoapUtils.isExactlyTrue(wflPf.getSignerAreOrdered()), false, false, wflPfUploads, rc, con);
	}
	
	private final boolean isSaveable(boolean deleteOldSettings, Map<String, Object> stepData) {
		if( deleteOldSettings ) {
			return true;
		}
		return true;
	}

	
	protected void saveForms(final List<Map<String, Object>> wflPfFormRequestList, Map<String, Object> uploads, final RequestContext rc, final Connection con) throws SecResultException, SecSignerException {
		if( CollectionUtils.isEmpty(wflPfFormRequestList) ) {
			return;
		}
		
		try {
			final List<Map<String, Object>> steps = MapHelper.getMapList(uploads, "steps");
			// No documents are available here, so added forms never update any document status.
			final List<WorkflDocument> workflDocuments = Collections.emptyList();
			for( Map<String, Object> wflPfFormRequest : wflPfFormRequestList ) {
				saveForm(wflPfFormRequest, steps, workflDocuments, uploads, rc, con);
			}
		} catch( BoException | SecSignerException | SQLException e ) {
			throw new SecSignerException("Error while inserting form and fields from request data", e);
		}
	}
	
	protected void savePortfolioForms(final Long portfolioId, final List<Map<String, Object>> formList, final List<Map<String, Object>> stepList, final Map<String, Object> uploads, final RequestContext rc, final Connection con) throws SecResultException, SecSignerException {
		Objects.requireNonNull(portfolioId, "Cannot insert or update portfolio forms. PortFolio ID is null.");
		if( CollectionUtils.isEmpty(stepList) ) {
			return;
		}
		
		try {
			final WorkflPortfolio wpf = getPortfolio(portfolioId, rc, con);
			// Throws NullPointerException if getPortfolio finds no portfolio for portfolioId.
			final List<WorkflDocument> workflDocuments = new WorkflDocumentDao(rc, getDaoSession()).findByPortfolio(wpf.getId3(), false, con);
			// Each entry of stepList is handled as a form request, and formList serves as the
			// steps whose forms are rewritten. Nothing happens when stepList is empty, even if
			// formList is not.
			for( Map<String, Object> form : stepList ) {
				saveForm(form, formList, workflDocuments, uploads, rc, con);
			}
		} catch( BoException | SecSignerException | SQLException e ) {
			throw new SecSignerException("Error while inserting form and fields from request data", e);
		}
	}
	
	protected void saveForm(final Map<String, Object> formRequestData, final List<Map<String, Object>> steps, final List<WorkflDocument> workflDocuments, final Map<String, Object> uploads, final RequestContext rc, final Connection con) throws SecResultException, SecSignerException, SQLException, BoException {
		final FormDao formDao = new FormDao(rc, getDaoSession());
		final WorkflDocumentDao worflDocumentDao = new WorkflDocumentDao(rc, getDaoSession());
		final Object formIdRefObj = formRequestData.get("formidref");
		String formIdRef = null;
		Long formId = null;
		if( formIdRefObj != null ) {
			formIdRef = String.valueOf(formIdRefObj);
			// Throws NumberFormatException if "formidref" is not numeric. The string form is kept
			// as well, because step forms are compared by string.
			Long formIdRefAsLong = Long.valueOf(formIdRef);
			// For an added form, the new form is persisted and its ID is written back into the
			// request map as "formid".
			if( MapHelper.isTrue(formRequestData, "added") ) {
				Form newForm = formDao.fromMap(formRequestData, getOrgId2(), con);
				formRequestData.put("formid", newForm.getId3());
				if( formRequestData.get("docname") != null ) {
					// Only the first document with a matching "docname" is considered. Its derived
					// documents (sourceDocumentId equal to its ID) are set to status 2.
					Optional<WorkflDocument> workflDocument = workflDocuments.stream().filter(e -> { return formRequestData.get("docname").equals(e.getDocumentName()); }).findFirst();
					if( workflDocument.isPresent() ) {
						final WorkflDocument existingDoc = workflDocument.get();
						final WorkflDocument docExample = new WorkflDocument();
						docExample.setSourceDocumentId(existingDoc.getId3());
						final WorkflDocument newDoc = new WorkflDocument();
						newDoc.setDocumentStatus(Integer.valueOf(2));
						worflDocumentDao.updateDocumentFiles(newDoc, docExample, con);
					}
				}
				formId = newForm.getId3();
			} else if( formIdRefAsLong < 100000000 ) {
				Logger.logTrace("Won't create form, since it already exists: formIdRef was " + formIdRef);
				formId = formIdRefAsLong;
			}
		}
		// Jetz steht die formId in dem Request. Jetzt noch in den Steps das Verwendungsformular herausbekommen bzw. das Formular und die Form Id tauschen
		for( Map<String, Object> step : steps ) {
			List<Map> forms = MapHelper.getMapList(step, "forms");
			if( forms != null ) {
				for( Map form : forms ) {
					if( 
						(
							form.get("formid") != null && form.get("formid").toString().equals(formIdRef) || 
							form.get("formidref") != null && form.get("formidref").toString().equals(formIdRef)
						)
						||
						(
							form.get("formid") != null && form.get("formid").toString().equals("" + formId) || 
							form.get("formidref") != null && form.get("formidref").toString().equals("" + formId)
						)
					) {
						form.put("formid", formId);
					}
				}
			}
		}
		
		
	}
	
	protected WorkflStepSigner getDefaultSigner(final RequestContext rc, Connection con) throws SecSignerException, SecResultException {
		return findStepSigner(AttributeNotFoundException.getDefaultSignerName(), rc, con);
	}
	
	protected WorkflStepSigner findStepSigner(String signerID, final RequestContext rc, Connection con) throws SecSignerException, SecResultException {
		return rc.getDaoSession().findByName(signerID, getOrgId2());
	}
	
	protected void saveAccessors(final Long workflowId, List<Map<String ,String>> accList, boolean deleteOldData, final RequestContext rc, final Connection con)throws SecResultException, SecSignerException, SQLException {
		Logger.logTrace("Insert or update workflow template accessor/users for workflow with ID '" + workflowId + "': " + accList);
		if( deleteOldData ) {
			deleteSignatureEdits(workflowId, rc, con);
		}
		if( CollectionUtils.isNotEmpty(accList) ) {
			final WorkflAccessDao accessDao = new WorkflAccessDao(rc, getDaoSession());
			WorkflAccess newEntry;
			String username;
			String usertype;
			// Duplicate names are skipped even if their user_type differs. Only the first entry
			// for a name is inserted.
			final Set<String> insertedUsernames = new HashSet<>();
			for (Map<String,String> map : accList) {
				usertype = map.get("user_type");
				username = map.get("name");
				if( insertedUsernames.contains(username) ) {
					continue;
				}
				insertedUsernames.add(username);
				newEntry = fillAccessor(new WorkflAccess(), workflowId, username, usertype, rc, con);
				
				try {
					accessDao.insert(newEntry, con);
				} catch( BoException e ) {
					throw toServiceException("Cannot save workflAccess", e);
				}
			}
		}
	}
	
	private final <T extends WorkflowIdHandler> T fillAccessor(final T wflAcc, Long workflowId, String username, String signerType, final RequestContext rc, final Connection con) throws SecResultException, SecSignerException, SQLException {
		if (wflAcc == null) {
			return null;
		}
		wflAcc.setTemplateId(workflowId);
		
		Long id = null;
		// A user's ID goes into setOrgId. A local group's ID goes into setUserId. An external or
		// remote group's ID goes into setPortfolioId. These setters are reused as slots for the
		// accessor's principal.
		if( "user".equals(signerType) ) {
			id = getUserByName(username, true, rc, con).getUserId();
			wflAcc.setOrgId(id);
		} else if ("group".equals(signerType)) {
			id = getUserGroupId(username, true, rc, con);
			if( id == null ) {
				DirectoryUserGroup dug = findExternalUserGroup(username, rc, con);
				if (dug != null){
					wflAcc.setPortfolioId(dug.getUserGroupId(con));
				}else {
					ExtUserGroup extug =  new ExtUserGroupService(rc, getDaoSession()).findByName(username, getOrgId2(), con);
					if (extug !=null) {
						// The lookup is for an ext group with type 2.
						GenericUserGroup guug = new GenericUserGroupRepository(rc, getDaoSession()).lookupGroup(Long.valueOf(2L), extug.getId3(), getOrgId2(), con);
						if (guug !=null) {
							wflAcc.setPortfolioId(guug.getId3());
						}else {
							throw new SecResultException("Did not find a remote usergroup for usergroup name '" + username +  "' to add as template editor or admin", 404, username);
						}
					}
				}
			} else {
				wflAcc.setUserId(id);
			}
		} else  {
			throw new SecResultException("Cannot insert or update template editor or admin with unknown user_type '" +  signerType  + "'.", 400);
		}
		return wflAcc;
	}
	protected void saveEditors(final Long workflowId,List<Map<String ,String>> editorList, boolean deleteOldData, final RequestContext rc, final Connection con) throws SecResultException, SecSignerException, SQLException {
		Logger.logTrace("Insert or update workflow template editors for workflow with ID '" + workflowId + "': " + editorList);
		if( deleteOldData ) {
			deleteSignRequests(workflowId, rc, con);
		}
		if( CollectionUtils.isNotEmpty(editorList) ) {
		final WorkflAdminDao editorDao = new WorkflAdminDao(rc, getDaoSession());
		WorkflAdmin newEntry;
		String username;
		String usertype;
		final Set<String> insertedUsernames = new HashSet<>();
		for (Map<String,String> map : editorList) {
			usertype =map.get("user_type");
			username = map.get("name");
			if( insertedUsernames.contains(username) ) {
				continue;
			}
			insertedUsernames.add(username);
			newEntry = fillAccessor(new WorkflAdmin(), workflowId, username, usertype, rc, con);
			try {
				editorDao.insert(newEntry, con);
			} catch( BoException e ) {
				throw toServiceException("Cannot save workflAdmin", e);
			}
		}
		}
	}
	
	protected void saveWorkflowManagers(final Long workflowId, final List<Map<String, String>> dataList, final boolean deleteOldData, final RequestContext rc, final Connection con) throws SecSignerException, SQLException, SecResultException {
		Logger.logTrace("Insert or update workflow/portfolio manager workflow with ID '" + workflowId + "': " + dataList);
		if( deleteOldData ) {
			deleteUploadDocuments(workflowId, rc, con);
		}
		if( CollectionUtils.isNotEmpty(dataList) ) {
			final WorkflowManagerService workflowManagerService = new WorkflowManagerService(rc, getDaoSession());
			// distinct() relies on the entity's equals. With default identity equality, no
			// duplicates are removed.
			final List<WorkflowManager> workflowManagerToSave = buildAccessEntries(dataList, () -> { final WorkflowManager wm = new WorkflowManager(); wm.setWorkflowId(workflowId); return wm; }, rc, con).stream().distinct().collect(Collectors.toList());
			for( WorkflowManager manager : workflowManagerToSave ) {
				try {
					workflowManagerService.insert(manager, con);
				} catch( BoException e ) {
					throw toServiceException("Cannot save workflowManager", e);
				}
			}
		}
	}
	
	protected void savePortfolioManagers(final Long portfolioId, final List<Map<String, String>> dataList, final boolean deleteOldData, final RequestContext rc, final Connection con) throws SecSignerException, SQLException, SecResultException {
		Logger.logTrace("Insert or update portfolio manager for Portfolio ID '" + portfolioId + "': " + dataList);
		if( deleteOldData ) {
			deleteDocumentAccess(portfolioId, rc, con);

		}
		if( CollectionUtils.isNotEmpty(dataList) ) {
			final WorkflPfManagerDao workflPfManagerDao = new WorkflPfManagerDao(rc, getDaoSession());
			final List<WorkflPfManager> workflPfManagerToInsert = buildAccessEntries(dataList, () -> { final WorkflPfManager wpm = new WorkflPfManager(); wpm.setPortfolioId2(portfolioId); return wpm; }, rc, con).stream().distinct().collect(Collectors.toList());
			for( WorkflPfManager manager : workflPfManagerToInsert ) {
				try {
					workflPfManagerDao.saveEntry(manager, con);
				} catch( BoException e ) {
					throw toServiceException("Cannot save workflowPortfolioManager", e);
				}
			}
		}
	}
	
	protected void savePortfolioObservers(final Long portfolioId, final List<Map<String, String>> dataList, final boolean deleteOldData, final RequestContext rc, final Connection con) throws SecSignerException, SQLException, SecResultException {
		Logger.logTrace("Insert or update portfolio observer for Portfolio ID '" + portfolioId + "': " + dataList);
		if( deleteOldData ) {
			deleteStepAssignments(portfolioId, rc, con);

		}
		if( CollectionUtils.isNotEmpty(dataList) ) {
			final WorkflPfObserverDao workflPfObserverDao = new WorkflPfObserverDao(rc, getDaoSession());
			final List<WorkflPfObserver> workflPfObserverToInsert = buildAccessEntries(dataList, () -> { final WorkflPfObserver wpm = new WorkflPfObserver(); wpm.setPortfolioId3(portfolioId); return wpm; }, rc, con).stream().distinct().collect(Collectors.toList());
			for( WorkflPfObserver observer : workflPfObserverToInsert ) {
				try {
					workflPfObserverDao.saveEntry(observer, con);
				} catch( BoException e ) {
					throw toServiceException("Cannot save workflowPortfolioObserver", e);
				}
			}
		}
	}
	
	protected void saveObservers(final Long workflowId, final List<Map<String, String>> dataList, final boolean deleteObserversFirst, final RequestContext rc, final Connection con) throws SecSignerException, SQLException, SecResultException {
		WorkflowObserverService workflowObsService = new WorkflowObserverService(rc, getDaoSession());
		
		if( deleteObserversFirst ) {
			Logger.logTrace("Observer information for workflow with ID '" + workflowId + "' will be deleted.");
			workflowObsService.deleteByWorkflowId(workflowId, con);;

		}
		if( CollectionUtils.isNotEmpty(dataList) ) {
			Logger.logTrace("Database table WorkflowObserver for workflow with ID '" + workflowId + "' will be filled with: " + dataList);
			// Observers are not de-duplicated. Repeated entries are inserted repeatedly.
			for( Map<String, String> observer : dataList ) {
				WorkflowObserver wfo = createObserver(observer.get("name"), observer.get("user_type"), rc, con);
				wfo.setWorkflowId(workflowId);
				workflowObsService.saveObserver(wfo, con);
			}
		}
	}
	
	protected WorkflowObserver createObserver(String name, String usertype, final RequestContext rc, final Connection con) throws SecResultException, SQLException, SecSignerException {
		WorkflowObserver observer = new WorkflowObserver();
		// A null usertype throws NullPointerException here, not the 400 result below.
		if( usertype.equals("user") ) {
			observer.setUserId(getUserByName(name, true, rc, con).getUserId());
		} else if ( usertype.equals("group") ) {
			Long groupId = getUserGroupId(name, true, rc, con);
			if( groupId == null) {
				DirectoryUserGroup eug = findExternalUserGroup(name, rc, con);
				if( eug == null ) {
					throw new SecResultException("Couldn't find remote usergroup for usergroup name '" + name + "'", 404, name);
				} else {
				observer.setExternalUserGroupId(eug.getUserGroupId(con));
				}
			} else {
				observer.setUserGroupId(groupId);
			}
		} else {
			throw new SecResultException("Generating entry for WorkflowObserver failed due to unknown user_type '" + usertype, 400);
		}
	
		return observer;
	}
	
	/**
	 * Builds a list of {@link ScopeKey} entries from the given user and group data.
	 * @param dataList Maps holding the entries "name" and "user_type".
	 * @param insertScopeKeyFn A Function returning an empty object of {@link WorkflowManager}, {@link WorkflPfManager} or {@link WorkflPfObserver}, which gets filled here.
	 * @param rc The request context.
	 */
	protected <T extends ScopeKey> List<T> buildAccessEntries(final List<Map<String, String>> dataList, final Supplier<T> insertScopeKeyFn, final RequestContext rc, final Connection con) throws SecResultException, SQLException, SecSignerException {
		final List<T> baseAccesses = new ArrayList<>();
		// A null or empty input gives an empty, mutable list.
		if( CollectionUtils.isEmpty(dataList) ) {
			return baseAccesses;
		}
		for( Map<String, String> managerMap : dataList ) {
			final T toInsert = insertScopeKeyFn.get();
			// T of WorkflowManager, WorkflPfManager, WorkflPfObserver, ...
			final String name = managerMap.get("name");
			final String userType = managerMap.get("user_type");
			// A user's ID goes to setUserId. A directory group's ID goes to setOrgId. A local
			// group's ID goes to setPortfolioId. The setter names on ScopeKey act only as slots.
			if( "user".equals(userType) ) {
				toInsert.setUserId(getUserByName(name, true, rc, con).getUserId());
			} else if ("group".equals(userType)) {
				Long groupId = getUserGroupId(name, true, rc, con);
				if( groupId == null )  {
					final DirectoryUserGroup dug = findExternalUserGroup(name, rc, con);
					if( dug == null ) {
						throw new SecResultException("Did not find a remote usergroup for usergroup name '" + name + "'", 404, name);
					} else {
						toInsert.setOrgId(dug.getUserGroupId(con));
					}
				} else {
					toInsert.setPortfolioId(groupId);
				}
			}  else {
				throw new SecResultException("Cannot insert or update workflow/portfolio manager with unknown user_type '" + userType  +  "'.", 400);
			}
			baseAccesses.add(toInsert);
		}
		return baseAccesses;
	}
		
	
	/**
	 * Load the data from the confInfo map and store them into the database for this specific workflow step.
	 */
	protected List<WflDocSigAnnot> saveSignatureAnnotations(final WorkflowStep sigStep, final Map<String, Object> confInfo, final RequestContext rc, final Connection con) throws SecSignerException, SecResultException, SQLException {
		final List<WflDocSigAnnot> savedAnnotations = new ArrayList<WflDocSigAnnot>();
		final List<Map> sigPositions = MapHelper.getMapList(confInfo, "sigpos");
		if( !CollectionUtils.isEmpty(sigPositions) ) {
			final Long workflowStepId = getLongValue("workflowstepid", confInfo);
			// A mismatching "workflowstepid" is only logged. The annotations are always attached
			// to sigStep.
			if( workflowStepId != null && !workflowStepId.equals(sigStep.getId3()) ) {
				Logger.logWarning("Caller send workflow step id '" + workflowStepId + "' which does not match id of given workflow step (id: " + sigStep.getId3() + ")");
			}
			final SigAnnotationTo parentSigAnnotation = buildSigAnnotationEdit(confInfo, (Long)null, rc, con);
			int visibleCounter = 0;
			WflDocSigAnnot wflDocSigAnnot;
			final WorkflDocSigAnnotDao wflDocSigAnnotDao = new WorkflDocSigAnnotDao(rc, getDaoSession());
			for( Map sigPositionInfo : sigPositions ) {
				if( CollectionUtils.isEmpty(sigPositionInfo) ) {
					// Empty position entry. Skip this.
					continue;
				}
				final SettingsTo settings = buildSigAnnotation(parentSigAnnotation, sigPositionInfo, null, null, true, rc, con);
				final boolean inSignatureStack = SoapUtils.isExactlyTrue(settings.getEmbedded());
				final boolean isEndorsement = SoapUtils.isExactlyTrue(settings.getSignVisible());
				final boolean initials = SoapUtils.isExactlyTrue(settings.getTimestamped());
				// A position with no label from buildSigAnnotation is skipped, not rejected, so
				// the returned list can be shorter than "sigpos".
				if( settings.getLabel() == null ) {
					Logger.logTrace("Could not get a signature pdf annotation data item for signature position map: " + sigPositionInfo);
					continue;
				}
				wflDocSigAnnot = new WflDocSigAnnot();
				wflDocSigAnnot.setEndorsement(Boolean.valueOf(isEndorsement));
				wflDocSigAnnot.setInitials(Boolean.valueOf(initials));
				wflDocSigAnnot.setSignInStack(Boolean.valueOf(inSignatureStack));
				wflDocSigAnnot.setWorkflowStepId(sigStep.getId3());
				if( settings.getMinSize() != null) {
					wflDocSigAnnot.setWorkflDocTmpltId(settings.getMinSize());
				} else {
					Logger.logTrace("Given template docid " + settings.getMinSize() + " cannot be used to insert signature annotation position for workflowstep " + sigStep.getId3());
				}
				// We do not need a document id for signature in the stack, but if we have a document id, we can save it
				if( !inSignatureStack && settings.getMinSize() == null && settings.getMaxSize() == null ) {
					throw new SecResultException("Signature annotation needs to have a document reference.", 400);
				}
				// Once a position with inSignatureStack is seen, the counter becomes 1 and stays 1
				// for the rest of the loop. Example: positions not-in-stack, in-stack,
				// not-in-stack give counter values 0, 1, 1.
				visibleCounter = visibleCounter == 0 && inSignatureStack == false ? 0 : 1;
				wflDocSigAnnot.setSigAnnotation(settings.getLabel());
				wflDocSigAnnot.setSigAnnotationEdit(parentSigAnnotation.getVisible());
				savedAnnotations.add(wflDocSigAnnot);
				try {
					wflDocSigAnnotDao.saveEntry(wflDocSigAnnot, con);
					Logger.logTrace("Inserted workflow doc sig annots for workflow step ID " + sigStep.getId3() + " and template document with ID " + settings.getMinSize());
				} catch( BoException e ) {
					throw toServiceException("Cannot save workflow document signature annotation", e);
				}
			}
		}
		return savedAnnotations;
	}



	/**
	 * Save signature annotations per portfolio step. Without a portfolio ID, the portfolio ID of the step is used.
	 */
	protected List<WflPfDocSigAnnot> savePortfolioSignatureAnnotations(final WorkflPfStep portfolioStep, Long portfolioId, final Map<String, Object> sigAnnotMap, Map<String, Long> pfdocIdsWithoutFlags, Map<Long, Long> flagFormDocIds, boolean keepAccess, final RequestContext rc, final Connection con) throws SecSignerException, SecResultException, SQLException {
		// If no portfolio ID is given, the one from the step is used. Every annotation and access
		// row written below uses this resolved ID.
		if( portfolioId == null) {
			portfolioId = portfolioStep.getPortfolioId();
		}
		final List<WflPfDocSigAnnot> savedAnnotations = new ArrayList<WflPfDocSigAnnot>();
		final List<Map> sigPositions = MapHelper.getMapList(sigAnnotMap, "sigpos");
		if( !CollectionUtils.isEmpty(sigPositions) ) {
			final SigAnnotationTo parentSigAnnotation = buildSigAnnotationEdit(sigAnnotMap, portfolioId, rc, con);
			int positionsFound = 1;
			int visibleCounter = 0;
			WflPfDocSigAnnot wflPfDocSigAnnot;
			final WorkflowPfDocSigAnnotDao wflPfDocSigAnnotDao = new WorkflowPfDocSigAnnotDao(rc, getDaoSession());
			final Set<Long> docIdsWithSigToInsert = new HashSet<>();
			final Long workflPfStepId = portfolioStep.getId3();
			for( Map sigPositionInfo : sigPositions ) {
				if( CollectionUtils.isEmpty(sigPositionInfo) ) {
					// Empty position entry. Skip this.
					continue;
				}
				final SettingsTo settings = buildSigAnnotation(parentSigAnnotation, sigPositionInfo, pfdocIdsWithoutFlags, flagFormDocIds, keepAccess, rc, con);
				final Long signatureAnnotationId = MapHelper.getLong(sigPositionInfo, "sigannotid", "id");
				final boolean inSignatureStack = SoapUtils.isExactlyTrue(settings.getEmbedded());
				final boolean isEndorsement = SoapUtils.isExactlyTrue(settings.getSignVisible());
				final boolean initials = SoapUtils.isExactlyTrue(settings.getTimestamped());
				if( settings.getLabel() == null ) {
					Logger.logTrace("Could not get a signature pdf annotation data item for signature position map: " + sigPositionInfo);
					continue;
				}
				wflPfDocSigAnnot = new WflPfDocSigAnnot();
				wflPfDocSigAnnot.setEndorsement(Boolean.valueOf(isEndorsement));
				wflPfDocSigAnnot.setInitials(Boolean.valueOf(initials));
				wflPfDocSigAnnot.setSignInStack(Boolean.valueOf(inSignatureStack));
				wflPfDocSigAnnot.setWorkflPfStepId(workflPfStepId);
				// Either we get the docid, or a template docid that is mapped to a portfolio document
				wflPfDocSigAnnot.setWorkflPortfolioId(portfolioId);
				// The explicit document id (getMaxSize) wins over a template document id
				// (getMinSize). A template id is used only when flagFormDocIds maps it to a
				// portfolio document. Otherwise the annotation is stored without a document id.
				if( settings.getMaxSize() != null ) {
					docIdsWithSigToInsert.add(settings.getMaxSize());
					wflPfDocSigAnnot.setWorkflDocumentId(settings.getMaxSize());
				} else if( settings.getMinSize() != null ) {
					// This map lookup throws NullPointerException if flagFormDocIds is null and a
					// position carries only a template document id.
					final Long wflPfDocId = flagFormDocIds.get(settings.getMinSize());
					if( wflPfDocId != null ) {
						docIdsWithSigToInsert.add(wflPfDocId);
						
						wflPfDocSigAnnot.setWorkflDocumentId(wflPfDocId);
					}
				} else {
					Logger.logTrace("Given docid " + settings.getMaxSize() + " cannot be used to insert signature annotation position for workflow portfolio step " + workflPfStepId);
				}
				// We do not need a document id for signature in the stack, but if we have a document id, we can save it
				if( !inSignatureStack && settings.getMinSize() == null && settings.getMaxSize() == null ) {
					throw new SecResultException("Signature annotation needs to have a document reference.", 400);
				}
				// Once a position with inSignatureStack is seen, the counter becomes 1 and stays
				// 1. The document access block below runs only while it is still 0, that is, when
				// no stack signature was seen in any position.
				visibleCounter = visibleCounter == 0 && inSignatureStack == false ? 0 : 1;
				wflPfDocSigAnnot.setSigAnnotation(settings.getLabel());
				wflPfDocSigAnnot.setSigAnnotationEdit(parentSigAnnotation.getVisible());
				// A position carrying "sigannotid" or "id" updates that existing row. Only newly
				// inserted annotations go into the returned list, so updated ones are left out of
				// it.
				if( signatureAnnotationId != null ) {
					final WflPfDocSigAnnot updateExample = new WflPfDocSigAnnot();
					updateExample.setId(signatureAnnotationId);
					try {
						final long updates = wflPfDocSigAnnotDao.updateEntry(wflPfDocSigAnnot, updateExample, con);
						Logger.logTrace("Updated " + updates + " portfolio doc sig annots for workflow portfolio step ID " + workflPfStepId + " and portfolio with ID " + portfolioId + " and document with ID " + settings.getMaxSize() + " and template document with ID " + settings.getMinSize());
					} catch( BoException e ) {
						throw toServiceException("Cannot save workflow document signature annotation", e);
					}
				} else {
					savedAnnotations.add(wflPfDocSigAnnot);
					try {
						wflPfDocSigAnnotDao.saveEntry(wflPfDocSigAnnot, con);
						Logger.logTrace("Inserted portfolio doc sig annots for workflow portfolio step ID " + workflPfStepId + " and portfolio with ID " + portfolioId + " and document with ID " + settings.getMaxSize());
					} catch( BoException e ) {
						throw toServiceException("Cannot save workflow document signature annotation", e);
					}
				}
			}
			// Positions were set for this step.
			// Now it's is time to allow the signer of this step to access the document if certain requirements are met
			if( !keepAccess ) {
				// positionsFound starts at 1 and is never changed, so this condition depends on
				// visibleCounter alone. Access is granted only when no position was in the
				// signature stack.
				if( positionsFound != 0 && visibleCounter == 0 ) {
					// Signature annotation exists, but not in stack signature.
					// Set the document access of this signer for the portfolio documents without own annotation
					final WorkflDocumentDao pfDocumentDao = new WorkflDocumentDao(rc, getDaoSession());
					final WorkflPfDocAccessDao pfDocAccessDao = new WorkflPfDocAccessDao(rc, getDaoSession());
					final List<WorkflDocument> docs = pfDocumentDao.findByPortfolio(portfolioId, false, con);
					if( !CollectionUtils.isEmpty(docs) ) {
						for( WorkflDocument doc : docs ) {
							// Documents that received an annotation in this call keep their
							// current access. Every other portfolio document becomes accessible to
							// this step's signer.
							if( docIdsWithSigToInsert.contains(doc.getId3()) ) {
								// There is an annotation for this document, nothing to set here
							} else {
								// No signature annotation exists for this document
								pfDocAccessDao.setDocAccess(portfolioId, workflPfStepId, doc.getId3(), Boolean.TRUE, Boolean.FALSE, false, con);
							}
						}
					}
				}
			}
		}
		return savedAnnotations;
	}
	
}
