package welroren.secsignersigg;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import welroren.forms.bo.FormInstance;
import welroren.forms.bo.FormWorkflPfStep;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflDocTmplt;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowStep;

/**
 * Workflow Portfolio class base
 */
public abstract class WorkflowPortfolioBase extends WorkflowPortalBase
{
	protected static final int[] DEFAULT_STEP_TYPES = {6, 7};

	/**
	 * Update forms used in the workflow step for a portfolio.
	 *
	 * @param workflowStep The workflow step.
	 * @param workflPortfolio Workflow portfolio (can be null if it is a template).
	 * @param requestParams All request parameters of the current request.
	 * @param templateIdToDocumentIdMap Map of template ID to document ID.
	 * @param formsList Posted forms.
	 * @param forms Filled form values (can be null if not set).
	 * @param isInitiator If set, the filled form values are updated afterwards.
	 * @param requestContext Request context of the current request.
	 * @param connection Database connection.
	 */
	protected void updateForms(WorkflowStep workflowStep, WorkflPortfolio workflPortfolio, Map<String, Object> requestParams, Map<String, Long> templateIdToDocumentIdMap, 
			List<Map<String, Object>> formsList, Map<String, Object> forms, boolean checkStepViewsForms, boolean isRequestFromInitiatorOrAdmin, 
			boolean isInitiator, boolean isAdmin, RequestContext requestContext, Connection connection) throws SQLException, SecSignerException, SecResultException {
		FormDao formDao = new FormDao(requestContext, getDbAdapter());
		FormInstanceService formInstanceService = new FormInstanceService(requestContext, getDbAdapter());
		FormComponentDao formComponentDao = new FormComponentDao(requestContext, getDbAdapter());
		FieldDao fieldDao = new FieldDao(requestContext, getDbAdapter());
		FormWorkflowStepService formWorkflowStepService = new FormWorkflowStepService(requestContext, getDbAdapter());
		FormWorkflPfStepService formWorkflPfStepService = new FormWorkflPfStepService(requestContext, getDbAdapter());
		
		WorkflDocumentDao documentDao = new WorkflDocumentDao(requestContext, getDbAdapter());
		WorkflDocTmpltDao templateDao = new WorkflDocTmpltDao(requestContext, getDbAdapter());
		
		Long portfolioId= null;
		List<WorkflDocument> documents = null;
		if( workflPortfolio != null ) {
			portfolioId = workflPortfolio.getId();
			
			documents = documentDao.loadByPortfolio(portfolioId, false, false, connection);
		}
		
		List<Map<String, Object>> formsTmp = MapHelper.getValue(requestParams, "forms", "form");
		List<SessionInfo> sessionInfoList = buildFormRefs(formsTmp);
		List<SessionInfo> finalSessionInfoList = new ArrayList<>();
		
		for (SessionInfo sessionInfo : sessionInfoList) {
			// Only entries that name a form or a document and also carry a reference are kept for
			// association. Both conditions are needed to link fields to the step.
			if ( (sessionInfo.getFormId() != null || sessionInfo.getDocumentName() != null) && (sessionInfo.getDocumentRef() != null || sessionInfo.getFormIdRef() != null) ) {
				finalSessionInfoList.add(sessionInfo);
			}
		}
		
		Map formComponentsCache = new HashMap<>();
		loadFormComponents(finalSessionInfoList, formComponentsCache, requestContext, connection);
		
		List<WorkflDocument> documentsWithTmpl = null;
		List<WorkflDocTmplt> workflDocTmplts = null;
		// With a portfolio, its documents are used; otherwise the workflow's templates stand in.
		// Exactly one of the two lists is filled.
		if(portfolioId != null && CollectionUtils.isNotEmpty(documents)){
			documentsWithTmpl = documents.stream()
					.filter(WorkflDocTypeDao::isType2).collect(Collectors.toList());
			List<WorkflDocument> workflDocument = documents.stream()
					.filter(WorkflDocTypeDao::isType3).collect(Collectors.toList());
			if(CollectionUtils.isNotEmpty(workflDocument)){
			}
		} else {
			workflDocTmplts = templateDao.loadByWorkflow(workflowStep.getWorkflowId(), true, connection);
		}

		// With nothing posted, an empty list replaces a null one, so later isEmpty checks and
		// updateModifiedFields get a list.
		if( CollectionUtils.isEmpty(forms)  && CollectionUtils.isEmpty(formsList)) {
			formsList = new ArrayList<>();
		}

		try {
			// The template loop runs only when forms is empty. In that case the key loop has
			// nothing to iterate over, or throws on a null map.
			if( CollectionUtils.isEmpty(forms) ) {
				for( WorkflDocTmplt workflDocTmplt : CollectionUtils.nullToEmpty(workflDocTmplts) ) {
					for( String key : forms.keySet() ) {
						Long keyId = Long.valueOf(key);
						if( keyId.equals(workflDocTmplt.getFormId()) || keyId.equals(workflDocTmplt.getFormInstanceId()) ) {
							List<Map<String, Object>> values = MapHelper.getValue(forms, key);
							createFormForTemplate(workflDocTmplt, values, requestContext, connection);
						}
					}
				}
			}
		}
		catch( BoException | ParseException |PdfException |IOException e ) {
			Logger.error(e);
			throw new SecResultException("Error while updating form field values in template documents. Reason: " + e.getLocalizedMessage(), e);
		}
		
		// Step 1 = Assign form instance IDs to session-infos and create new form instances if needed
		List<SessionInfo> finalSessionInfoList2 = new ArrayList<>();
		
		for( SessionInfo sessionInfo : sessionInfoList) {
			if( sessionInfo.getDocumentName() != null || sessionInfo.getDocumentId() != null ) {
				finalSessionInfoList2.add(sessionInfo);
			}
		}
		
		for( SessionInfo sessionInfo : finalSessionInfoList2) {
			String documentName = sessionInfo.getDocumentName();
			Long documentId = sessionInfo.getDocumentId();
			DocumentTemplate documentTemplate = null;
			if(portfolioId != null && documentsWithTmpl != null) {
				for(WorkflDocument workflDocument : documentsWithTmpl) {
					if(!workflDocument.getName().equals(documentName) && workflDocument.getDocumentId().equals(documentId)) {
					}
				}
				// Templates are searched here; passing null as the document list makes
				// findDocument skip the portfolio's documents.
				documentTemplate = findDocument(sessionInfo.getDocumentId(), sessionInfo.getDocumentName(), null, workflDocTmplts, requestContext, connection);
			} else {
				if(workflDocTmplts != null)
					documentTemplate = findDocument(sessionInfo.getDocumentId(), sessionInfo.getDocumentName(), documentsWithTmpl, workflDocTmplts, requestContext, connection);
			}
			
			// When the configuration lists caller IDs, an unknown document ends the whole update
			// silently. No association and no filled-value update is done after that point.
			if( documentTemplate == null ) {
				List callerIds = getConfiguration().getCallerIds();
				if(callerIds != null && !callerIds.isEmpty())
					return;
				throw new SecResultException("Cannot update forms for workflow step with ID " + workflowStep.getId() +
						": Cannot find document with name \"" + documentName + "\"");
			}
			if( documentTemplate.getFormInstanceId() == null && CollectionUtils.isNotEmpty(formsList) ) {
				// Document does not have a form instance ID
				// => Check whether modified form fields are included
				Map<Long, TrackedItems> trackedItemsMap = new HashMap<>();
				
				// The current content is preferred; the original upload is used when no current
				// version exists yet.
				byte[] content = WorkflDocumentDao.loadCurrentContent(documentTemplate);
				if( content == null ) {
					content = WorkflDocumentDao.loadOriginalContent(documentTemplate);
				}
				PdfDocument pdfDocument = null;

				// Add form fields to existing form instances and to newly created form instances
				try {
					pdfDocument = new PdfDocument(content);
				}
				catch( ParseException | PdfException e ) {
					throw createException("Error while parsing workflow document as pdf document", e);
				}
				
				for( Map<String, Object> formInfo : formsList) {
					if(documentTemplate.getDocumentId().equals(formInfo.get("docid")) || documentTemplate.getName().equals(formInfo.get("docname"))) {
						// A posted form without an ID is stored first, so that every later step
						// has a real form ID to work with.
						if( formInfo.get("formid") == null ) {
							try {
								formInfo.put("formid", formDao.insertForm(formInfo, MapHelper.getLong(formInfo, "orgid"), connection).getId());
							}
							catch( SecResultException | SecSignerException | BoException | SQLException e ) {
								Logger.error(e);
								throw new SecResultException("Error while  Reason: " + e.getLocalizedMessage(), e);
							}
						}
						sessionInfo.setFormId((Long) formInfo.get("formid"));
						TrackedItems trackedItems = buildFormItems(formInfo, (List<Map<String, Object>>) formInfo.get("formcomponents"));
						// Entries are keyed by document ID, so when several posted forms match the
						// same document, only the last one is kept.
						trackedItemsMap.put(documentTemplate.getDocumentId(), trackedItems);
					}
				}
				if(!trackedItemsMap.isEmpty()) {
					for(Map.Entry<Long, TrackedItems> entry : trackedItemsMap.entrySet()) {
						if(entry.getKey().equals(documentTemplate.getDocumentId())) {
							try {
								TrackedItems formInstanceItems = entry.getValue();
								Long addedFormInstanceId = formInstanceItems.getFormId();
								// Finds the reference string posted with this form ID. get()
								// throws if no posted entry carries that ID, and toString() fails
								// on an entry without "formid" or "formidref".
								String formIdReference = formsList.stream().filter(f -> f.get("formid").toString().equals(addedFormInstanceId.toString())).map(f -> f.get("formidref").toString()).findAny().get();
								Map<Integer, Object> formFieldsSequenceValuePair = new HashMap<>();
								if(forms != null && !forms.isEmpty()) {
									List<Map<String, Object>> formFields = MapHelper.getValue(forms, formIdReference);
									
									if(CollectionUtils.isNotEmpty(formFields)) {
										for( Map<String, Object> field : formFields ) {
											// Field values are keyed by sequence, so two posted
											// fields with the same sequence keep only the last
											// value.
											Integer sequence = MapHelper.getInteger(field, "sequence");
											Object value = MapHelper.getValue(field, "fieldValue", "fieldvalue");
											formFieldsSequenceValuePair.put(sequence, value);
										}
									}
								}
								
								// New PDF fields are built from the posted form items; the field
								// values found above are used for matching sequences.
								PdfResult pdfResult = PdfDocument.addFormFields(pdfDocument, AutoSignatureHelper.createFormFields(formInstanceItems, pdfDocument, formFieldsSequenceValuePair, getPdfOptions()));
								
								if( pdfResult.isSuccess() ) {
									PdfDocument pdfDocumentNew = pdfResult.getDocument();
									// A new form instance is created only after the PDF accepted
									// the fields, so a failed merge leaves the document without an
									// instance ID.
									FormInstance newFormInstance = formInstanceService.createInstance(addedFormInstanceId, connection);
									documentTemplate.setFormInstanceId(newFormInstance.getId());
									((WorkflDocTmplt) documentTemplate).setFormId(addedFormInstanceId);

									try {
										// The document or template row is saved only when the
										// content actually changed; which DAO is used depends on
										// the runtime type.
										if( updateDocumentContent(documentTemplate, pdfDocumentNew.toByteArray()) ) {
											if( documentTemplate instanceof WorkflDocument ) {
												documentDao.update((PersistentObject) documentTemplate, connection);
											} else if( documentTemplate instanceof WorkflDocTmplt ) {
												templateDao.update((PersistentObject) documentTemplate, connection);
											}
										}
									} catch( SecSignerException | ParseException | IOException  | BoException | SQLException e ) {
										throw new SecSignerException("Error while updating the workflow document from the pdf document", e);
									}
									if(forms != null) {
										// The keys are copied first because the loop changes the
										// map while iterating over its keys.
										List<String> formInstancesKeySet = new ArrayList<>(forms.keySet());
										for( String keyToRemove : formInstancesKeySet ) {
											List<Map<String, Object>> formFields = MapHelper.getValue(forms, keyToRemove);
											// Only keys of at least 100000000 whose field list is
											// not empty are moved, and only when they match the
											// posted reference or the new form ID. The values are
											// then stored under the new instance ID so the later
											// call to updateFilledFormValues finds them.
											if(CollectionUtils.isNotEmpty(formFields) && Long.valueOf(keyToRemove) >= 100000000L && (keyToRemove.equals(formIdReference) || keyToRemove.equals(String.valueOf(addedFormInstanceId)))) {
												forms.put(newFormInstance.getId().toString(), formFields);
												forms.remove(keyToRemove);
											}
										}
										// The posted reference key is removed even if it did not
										// meet the moving conditions, so its values are not
										// written a second time.
										forms.remove(formIdReference);
									}
								} else {
									Logger.warn("New form fields were not added to PDF document '" + documentName + "'");
								}
							}
							catch( ParseException |PdfException |IOException | BoException e ) {
								Logger.error(e);
								throw new SecResultException("Error while adding form fields to file " + pdfDocument.getFileName() + ". Reason: " + e.getLocalizedMessage(), e);
							}
						}
					}
				}
			} else if( documentTemplate.getFormInstanceId() == null && CollectionUtils.isEmpty(formsList) ) {
				// Document does not have a form instance ID
				// => Check whether form fields are defined
					Long formId = documentTemplate.getFormId();
					if(formId != null) {
						try {
							FormInstance formInstance = formInstanceService.createInstance(formId, connection);
							documentTemplate.setFormInstanceId(formInstance.getId());
							sessionInfo.setFormId(formId);
						}
						catch( BoException | SecSignerException | SQLException e ) {
							Logger.error(e);
							throw new SecResultException("Error while creating form instance id for form " + formId + ". Reason: " + e.getLocalizedMessage(), e);
						}
					}
			}else {
				// Document has a form instance ID
				// => No modified form fields
				FormInstance formInstance = formInstanceService.loadInstance(documentTemplate.getFormInstanceId(), connection);
				sessionInfo.setFormId(formInstance.getFormId());
			}
			// The reference is cleared once a real form ID is assigned, so the later association
			// steps do not resolve fields by the temporary reference.
			sessionInfo.setFormIdRef((String) null);
		}
		
		// Step 3 = Update form instances
		try {
			updateModifiedFields(formsList, requestContext, connection);
		}
		catch( SQLException | SecResultException | SecSignerException | BoException e ) {
			Logger.error(e);
			throw new SecSignerException("Error while updating posted forms.  Reason: " + e.getLocalizedMessage(), e);
		}
		
		// Step 4 = Assign forms to workflow step
		if(portfolioId != null) {
			// documentsWithTmpl is only set when the portfolio has documents, so a portfolio with
			// no documents reaches this line with a null list.
			List<Long> formIds = documentsWithTmpl.stream().map(WorkflDocument::getFormInstanceId).filter(Objects::nonNull).collect(Collectors.toList()); 
			List<FormInstance> formInstances = new ArrayList<>();
			for(Long documentrequestids : formIds) {
				FormInstance formInstance = formInstanceService.loadInstance(documentrequestids, connection);
				formInstances.add(formInstance);
			}
			
			Set<String> savedAssociations = new HashSet<>();
			Set<Long> formsSaved = new HashSet<>();
			for( SessionInfo sessionInfo : finalSessionInfoList) {
				Long formInstanceId = sessionInfo.getFormId();
				String formIdReference = sessionInfo.getFormIdRef();
				Long documentId = sessionInfo.getDocumentRef();
				
				if(!formsSaved.contains(formInstanceId)) {
					FormWorkflPfStep formWorkflPfStep = new FormWorkflPfStep();
					formWorkflPfStep.setFormId(formInstanceId);
					formWorkflPfStep.setStepId(workflowStep.getId());
					List<FormWorkflPfStep> formsWfStep = CollectionUtils.nullToEmpty(formWorkflPfStepService.find(formWorkflPfStep, connection));
					// Associations already stored for this form and step are read once per form,
					// so the insert loop below adds only field links that are not yet in the
					// database.
					formsWfStep.forEach(f -> savedAssociations.add(formInstanceId+":"+f.getFieldId()+":"+workflowStep.getId()));
					formsSaved.add(formInstanceId);
				}
				
				// The check only applies when the portfolio has form instances; with none loaded,
				// the lookup below finds nothing and get() throws.
				boolean insertedformInstancesContainsCurrent = formInstances.stream().anyMatch(f -> f.getFormId().equals(formInstanceId));
				
				if(!formInstances.isEmpty()) {
					if(!insertedformInstancesContainsCurrent) {
						throw new SecSignerException("Form with id " + formInstanceId + " for workflow step " + workflowStep.getId() + 
								" does not exist or is not accessible in this workflow!");
					}
				}
				try {
					FormInstance formInstance = formInstances.stream().filter(f -> f.getFormId().equals(formInstanceId)).findFirst().get();
					
					List formComponents = (List) formComponentsCache.get(formInstanceId);
					if( formComponents == null ) {
						formComponents = formComponentDao.loadComponents(formInstanceId, connection);
						formComponentsCache.put(formInstanceId, formComponents);
					}
					List<Long> fieldIds = resolveFieldIds(formComponents, documentId, formIdReference, fieldDao, sessionInfo.getDocumentName(), connection);
					for( Long fieldId : fieldIds ) {
						// The key joins form ID, field ID and step ID with colons, the same format
						// used when preloading stored associations, so both sets can be compared
						// directly.
						String associActionPair = formInstanceId+":"+fieldId +":"+workflowStep.getId();
						if(savedAssociations.contains(associActionPair))
							continue;
						
						if(workflowStep instanceof WorkflPfStep)
							formWorkflPfStepService.insertAssociation(workflowStep.getId(), formInstanceId, formInstance.getId(), fieldId.intValue(), connection);
						else
							formWorkflowStepService.insertAssociation(workflowStep.getId(), formInstanceId, fieldId.intValue(), connection);
						savedAssociations.add(associActionPair);
					}
				}
				catch( BoException | SQLException e ) {
					Logger.error(e);
					throw new SecSignerException("Error while saving association for workflowStepId "+ workflowStep.getId() +" and formId "+ formInstanceId +" Reason: " + e.getLocalizedMessage(), e);
				}
			}
		} else {
			if(workflDocTmplts == null) {
				return;
			}
			List<Long> templateIds = workflDocTmplts.stream().map(WorkflDocTmplt::getFormId).filter(Objects::nonNull).collect(Collectors.toList());
			Set<Integer> savedAssociations = new HashSet<>();
			for( SessionInfo sessionInfo : finalSessionInfoList) {
				Long formInstanceId = sessionInfo.getFormId();
				String formIdReference = sessionInfo.getFormIdRef();
				Long documentId = sessionInfo.getDocumentRef();
				
				// Without a portfolio, every posted form must belong to one of the workflow's
				// templates, otherwise the whole update fails.
				if(!templateIds.contains(formInstanceId))
					throw new SecSignerException("Form with id " + formInstanceId + " for workflow step " + workflowStep.getId() + 
								" does not exist or is not accessible in this workflow!");
				
				// Components are cached by form ID, so a form referenced by several session
				// entries is loaded from the database once and reused for every later entry.
				List formComponents = (List) formComponentsCache.get(formInstanceId);
				if( formComponents == null ) {
					formComponents = formComponentDao.loadComponents(formInstanceId, connection);
					formComponentsCache.put(formInstanceId, formComponents);
				}
				List<Long> fieldIds = resolveFieldIds(formComponents, documentId, formIdReference, fieldDao, sessionInfo.getDocumentName(), connection);
				try {
					for( Long fieldId : fieldIds ) {
						// Portfolio steps get no association from template forms; only plain
						// workflow steps are linked here.
						if(workflowStep instanceof WorkflPfStep)
							continue;
						// The key is the hash of form ID and field ID, so a pair already inserted
						// in this call is skipped; two different pairs with equal hashes would
						// also be skipped.
						if(savedAssociations.contains(Objects.hash(formInstanceId, fieldId)))
							continue;
						formWorkflowStepService.insertAssociation(workflowStep.getId(), formInstanceId, fieldId.intValue(), connection);
						savedAssociations.add(Objects.hash(formInstanceId, fieldId));
					}
				}
				catch( BoException | SQLException e ) {
					Logger.error(e);
					throw new SecSignerException("Error while saving association for workflowStepId "+ workflowStep.getId() +" and formId "+ formInstanceId +" Reason: " + e.getLocalizedMessage(), e);
				}
			}

		}
		
		if(isInitiator) {
			// The values flag applies only with a portfolio; a template update passes false.
			updateFilledFormValues(workflPortfolio, false, workflPortfolio != null && SoapUtils.isTrue(workflPortfolio.getFormValuesFlag()), false, true, forms, requestContext, connection);
		}
	}
	
	/**
	 * A document name, when given, takes precedence over the ID for matching. The document list is
	 * searched instead of the templates whenever it is not null, even if it is empty.
	 */
	private final DocumentTemplate findDocument(Long documentId, String documentName, List<WorkflDocument> documentsList, List<WorkflDocTmplt> workflDocTmplts, RequestContext requestContext, Connection connection) throws SecSignerException, SQLException {
		if( documentsList != null) {
				Optional<WorkflDocument> workflDocumentFound = documentsList.stream().filter(f -> documentName != null ? f.getName().equals(documentName) : f.getDocumentId().equals(documentId)).findFirst();
				if(!workflDocumentFound.isPresent()) {
					return null;
				}
				return workflDocumentFound.get();

		} else if(workflDocTmplts != null){
			Optional<WorkflDocTmplt> docTmplt = workflDocTmplts.stream().filter(document -> documentName != null ? document.getName().equals(documentName) : document.getDocumentId().equals(documentId)).findFirst();
			if(docTmplt.isPresent()) {
				return docTmplt.get();
			}
		}
		return null;
	}
	
	/**
	 * Add delegate to workflow step
	 *
	 * @param portfolioId ID of the portfolio.
	 * @param workflowStepId ID of the workflow step.
	 * @param requestParameter New or updated step signer as map.
	 * @param requestContext Request context of the current request.
	 * @param connection Database connection.
	 */
	protected void addDelegate(Long portfolioId, Long workflowStepId, Map<String, Object> requestParameter,
			RequestContext requestContext, Connection connection) throws SecSignerException, SecResultException, SQLException {
		if( portfolioId == null || workflowStepId == null ) {
			throw new SecResultException("Either portfolio ID is null or the workflow step ID is null. Both are required to add a delegate. " +
					"(portfolioId="  + portfolioId + ", workflowStepId=" + workflowStepId + ").", 400);

		}

		// Fetch current portfolio and workflow step
		WorkflPortfolio portfolio = getPortfolio(portfolioId, requestContext, connection);
		WorkflPfStep workflowStep = getPortfolioStep(workflowStepId, requestContext, connection);

		// Check access and validate portfolio, workflow step, and signer data
		checkPortfolioAccess(portfolio, workflowStepId, "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.updateWorkflowStepPortfolio", true, true, requestContext, connection);
		checkPortfolioStateLists(portfolio, DEFAULT_STEP_TYPES, null);
		validateStepAccess(workflowStep, requestParameter, requestContext, connection);

		// Transform input parameter data to signer information
		Map<String, Object> signerFields = new HashMap<>();
		signerFields.put("signer_type", requestParameter.get("signer_type"));
		signerFields.put("name", requestParameter.get("name"));
		signerFields.put("emailaddress", loadMainEmail(requestParameter));
		signerFields.put("title", requestParameter.get("title"));
		signerFields.put("firstname", requestParameter.get("firstname"));
		signerFields.put("lastname", requestParameter.get("lastname"));
		signerFields.put("mobilephonenr", requestParameter.get("authphonenumber"));
		signerFields.put("mobilephonenrcountrycode", requestParameter.get("authphonenumbercountrycode"));
		signerFields.put("mobilephonenrtrailing", requestParameter.get("authphonenumbertrailing"));
		// Marks the new signer as a delegate of the current main signer, not as a replacement.
		signerFields.put("isdelegate", Boolean.TRUE);

		// Load current signers of the workflow step
		WorkflowPfStepSignerDao signerDao = new WorkflowPfStepSignerDao(requestContext, getDbAdapter());
		List<WorkflStepSigner> signers = signerDao.loadSigners(workflowStep.getId(), portfolio.getId(), connection);
		if( CollectionUtils.isEmpty(signers) ) {
			throw new SecResultException("Cannot delegate user for workflow step with ID '" + workflowStep.getId() +
					"' in portfolio with ID '" + portfolio.getId() + "'. The workflow step does not have any signer.", 500);
		}

		WorkflStepSigner mainSigner = null;
		// The last signer that is active and not delegated wins; if there is none, the first
		// signer loaded is used.
		for( WorkflStepSigner signer : signers ) {
			if( SoapUtils.isTrue(signer.getActive()) &&
					SoapUtils.isFalse(signer.getDelegated()) ) {
				mainSigner = signer;
			}
		}
		if( mainSigner == null ) {
			mainSigner = signers.get(0);
		}
		WorkflStepSigner currentSigner = mainSigner;

		// Add signer as delegate to the workflow step
		WorkflStepSigner delegateSigner = saveStepSigner(workflowStep, portfolioId, signerFields, currentSigner, requestContext, connection);
		// The step cache is refreshed right after saving, so later reads see the new signer.
		requestContext.getStepCache().update(portfolioId, workflowStep.getId(), getDbName());

		// Session or portfolio signer storage only applies to portfolio step signers; the
		// configuration decides which one is used.
		if(delegateSigner instanceof WflPfStepSigner) {
			WorkflowConf workflowConf = loadWorkflowConf(getDbName(), requestContext, connection);
			if(workflowConf.isSessionSignerStorage())
				saveSignerForSession((WflPfStepSigner)delegateSigner, portfolioId, requestContext, connection);
			else if(workflowConf.isPortfolioSignerStorage())
				saveSignerForPortfolio((WflPfStepSigner)delegateSigner, portfolioId, requestContext, connection);
		}
		
		// Add notification for workflow step delegates and current workflow step signer about workflow step delegation.
		StepSignerPair stepSignerPair = new StepSignerPair();
		// The casts assume both signers are portfolio step signers; any other type throws
		// ClassCastException.
		stepSignerPair.setOldSigner((WflPfStepSigner)currentSigner);
		stepSignerPair.setNewSigner((WflPfStepSigner)delegateSigner);

		WorkflowTask task = WorkflowTask.ofType(26);
		requestContext.getEventLog().log(portfolio, workflowStep,
				stepSignerPair, task, null);

		List tasks = new ArrayList<>();
		// Once the portfolio has started, notices go out only if the delegated step is the current
		// one. Before it starts, they are always sent.
		if( portfolio.isStarted() ) {
			if( portfolio.getCurrentStepId().equals(workflowStepId) ) {
				tasks.add(new BasicTask(delegateSigner, portfolio));
				tasks.add(new SignatureTaskWithStep(currentSigner, portfolio, stepSignerPair));
			}
		}
		else {
			tasks.add(new BasicTask(delegateSigner, portfolio));
			tasks.add(new SignatureTaskWithStep(currentSigner, portfolio, stepSignerPair));
		}
		sendNotifications(tasks, requestContext, connection);
	}

	/**
	 * Insert a new check step before the given step.
	 *
	 * @param portfolioId Portfolio id.
	 * @param workflowStepId Workflow step id.
	 * @param stepSignerInfo Step signer infos.
	 * @param requestContext Request context of the current request.
	 * @param connection Connection.
	 * @return The new workflow step id.
	 */
	protected Long insertCheckStepBefore(Long portfolioId, Long workflowStepId, DelegationInfo stepSignerInfo,
				RequestContext requestContext, Connection connection) throws SecResultException {
		try {
			WorkflPortfolio portfolio = getPortfolio(portfolioId, requestContext, connection);
			WorkflPfStep checkStep = getPortfolioStep(workflowStepId, requestContext, connection);

			Map<Long, Long> newActionsToOldActionsMap = new HashMap<>();

			List processPathsInNewPortfolio = null;
			List signers = null;
			// The new check step takes the current sequence number. Shifting from this number
			// first moves the original step behind it.
			Long nextStepId = checkStep.getSequenceNumber();

			new WorkflPfStepDao(requestContext, getDbAdapter()).shiftSequenceNumbers(portfolioId, nextStepId, connection);

			WorkflowActionDao actionDao = new WorkflowActionDao(requestContext, getDbAdapter());

			// The action is copied as view-and-check, so the inserted step only reviews and does
			// not sign.
			Long newActionId = actionDao.copyAction(checkStep.getActionId(), null, WorkflActionType.Kind.VIEW_AND_CHECK.getCode(), null, connection);
			newActionsToOldActionsMap.put(checkStep.getActionId(), newActionId);

			final WflPfStepSigner oldStepSigner = new WflPfStepSigner();
			final WflPfStepSigner newStepSigner = new WflPfStepSigner();

			WorkflPfStep newStep = copyStep(portfolio, portfolio, checkStep, newActionsToOldActionsMap,
					processPathsInNewPortfolio, signers, false, true,
					null, stepSigner -> {
						// The external ID is taken before copying into oldStepSigner and restored
						// afterwards, so the new signer keeps it unless it is external and gets a
						// fresh one.
						Long newStepSignerId = stepSigner.getExternalId();
						BaseDao.copyProperties(stepSigner, oldStepSigner);

						stepSigner.setExternalId(newStepSignerId);
						stepSigner.setEmailAddress(stepSignerInfo.getEmailAddress());
						stepSigner.setLoginName(stepSignerInfo.getEmailAddress());
						stepSigner.setTitle(stepSignerInfo.getTitle());
						stepSigner.setFirstName(stepSignerInfo.getFirstName());
						stepSigner.setLastName(stepSignerInfo.getLastName());

						if (StringUtil.isNotEmpty(stepSignerInfo.getMobilePhone())) {
							stepSigner.setMobilePhone(stepSignerInfo.getMobilePhone());
						}
						// A country code with a number overrides a plain mobile phone value set
						// just before.
						if (StringUtil.isNotEmpty(stepSignerInfo.getCountryCode()) && StringUtil.isNotEmpty(stepSignerInfo.getPhoneNumber())) {
							stepSigner.setMobilePhone(PhoneNumberParser.parse(stepSignerInfo.getCountryCode(), stepSignerInfo.getPhoneNumber()).format());
						}
						if (SignerType.isExternal(stepSigner)) {
							stepSigner.setExternalId(ExternalSession.createId());
						}

						BaseDao.copyProperties(stepSigner, newStepSigner);
					}, requestContext, connection);
			WorkflowNode workflowNode = new WorkflowNode();
			workflowNode.setStep(newStep);
			workflowNode.setSigner(newStepSigner);

			WorkflowTask task = WorkflowTask.ofPortfolio(portfolio, 29, "82040322");
			requestContext.getEventLog().log(portfolio, checkStep,
					workflowNode, task, null);
			List tasks = new ArrayList<>();
			tasks.add(new BasicTask(newStepSigner, portfolio));
			tasks.add(new SignatureTaskWithStep(oldStepSigner, portfolio, null));

			sendNotifications(tasks, requestContext, connection);
			// The new check step is activated at once, so it runs before the original step.
			new WorkflPortfolioJob(requestContext, getDbAdapter()).activateStep(portfolioId, newStep.getId(), connection);
			return newStep.getId();
		} catch (SQLException | SecResultException | BoException | SecSignerException e) {
			Logger.error(e);
			throw new SecResultException("Error while inserting new check step before current step. Reason: " + e.getLocalizedMessage(), e);
		}
	}

	protected void insertStepAfter(Long portfolioId, Long workflowStepId, DelegationInfo stepSignerInfo, RequestContext requestContext, Connection connection) throws SecResultException {
		try {
			WorkflPortfolio targetPortfolio = getPortfolio(portfolioId, requestContext, connection);
			WorkflPfStep srcStep = getPortfolioStep(workflowStepId, requestContext, connection);

			Map<Long, Long> newOldActionIdMap = mapStepIds(targetPortfolio, requestContext, connection);

			final WflPfStepSigner newStepSigner = new WflPfStepSigner();

			Consumer<WflPfStepSigner> stepSignerModifier = (Consumer<WflPfStepSigner>) s -> {
				s.setEmailAddress(stepSignerInfo.getEmailAddress());
				s.setLoginName(stepSignerInfo.getEmailAddress());
				s.setTitle(stepSignerInfo.getTitle());
				s.setFirstName(stepSignerInfo.getFirstName());
				s.setLastName(stepSignerInfo.getLastName());

				if (StringUtil.isNotEmpty(stepSignerInfo.getMobilePhone())) {
					s.setMobilePhone(stepSignerInfo.getMobilePhone());
				}
				if (StringUtil.isNotEmpty(stepSignerInfo.getCountryCode()) && StringUtil.isNotEmpty(stepSignerInfo.getPhoneNumber())) {
					s.setMobilePhone(PhoneNumberParser.parse(stepSignerInfo.getCountryCode(), stepSignerInfo.getPhoneNumber()).format());
				}
				if (SignerType.isExternal(s)) {
					s.setExternalId(ExternalSession.createId());
				}

				BaseDao.copyProperties(s, newStepSigner);
			};

			// Steps from the following position are shifted first, so the copy can take the number
			// right after the source step without a clash.
			Long nextStepId = srcStep.getSequenceNumber() + 1L;

			new WorkflPfStepDao(requestContext, getDbAdapter()).shiftSequenceNumbers(portfolioId, nextStepId, connection);

			 Consumer<WorkflPfStep> stepModifier = step -> {
				 step.setSequenceNumber(nextStepId);
			 };
			WorkflPfStep step = copyStep(targetPortfolio, targetPortfolio, srcStep, newOldActionIdMap, null, null, false,
					stepSignerInfo.isEnabled(), stepModifier, stepSignerModifier, requestContext, connection);

			WorkflowNode workflowNode = new WorkflowNode();
			workflowNode.setStep(step);
			workflowNode.setSigner(newStepSigner);

			WorkflowTask task = WorkflowTask.ofPortfolio(targetPortfolio, 29, "82040325");
			requestContext.getEventLog().log(targetPortfolio, srcStep,
					workflowNode, task, null);

			// The main database configuration decides whether signers are notified, not the one
			// from getDbName.
			WorkflowConf workflowSettings = loadWorkflowConf(getMainDbName(), requestContext, connection);
			if( !workflowSettings.notificationsDisabled) {
				informStepSigners(targetPortfolio, srcStep, false, requestContext, connection);
			}
		}
		catch( SQLException | SecResultException | BoException | SecSignerException e ) {
			Logger.error(e);
			throw new SecResultException("Error while inserting new step after current step. Reason: " + e.getLocalizedMessage(), e);
		}
	}
}
