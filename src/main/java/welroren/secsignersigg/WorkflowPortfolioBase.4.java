package welroren.secsignersigg;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import welroren.bo.DataType;
import welroren.forms.bo.Field;
import welroren.forms.bo.Form;
import welroren.forms.bo.FormComponent;
import welroren.forms.bo.FormInstance;
import welroren.forms.bo.FormWorkflPfStep;
import welroren.workflow.bo.WorkflDocTmplt;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowStep;

public abstract class WorkflowPortfolioBase extends WorkflowPortalBase {

	/**
	 * Maps the form requests of a step onto documents, form instances and component associations,
	 * then optionally fills the posted field values. Nothing happens when forms are disabled for
	 * the session.
	 */
	protected void updateStepForms(WorkflowStep step, WorkflPortfolio portfolio, Map<String, Object> documentMap,
			Map<String, Long> responseDocuments, List<Map<String, Object>> newForms,
			Map<String, Object> mappedFormFieldValues, boolean doSave, boolean setFilledValues, boolean allowMissingDocument,
			RequestContext connectionInfo, Connection connection) throws SQLException, SecSignerException, SecResultException {

		if (!connectionInfo.getSession().isFormsEnabled()) {
			return;
		}

		FormDao formDao = new FormDao(connectionInfo, getDaoFactory());
		FieldDao fieldDao = new FieldDao(connectionInfo, getDaoFactory());
		FormInstanceService formInstanceService = new FormInstanceService(connectionInfo, getDaoFactory());

		FormComponentDao formComponentDao = new FormComponentDao(connectionInfo, getDaoFactory());

		FormWorkflowStepService formWorkflowStepService = new FormWorkflowStepService(connectionInfo, getDaoFactory());
		FormWorkflPfStepService formWorkflPfStepService = new FormWorkflPfStepService(connectionInfo, getDaoFactory());
		WorkflDocumentDao workflDocumentDao = new WorkflDocumentDao(connectionInfo, getDaoFactory());

		Long portfolioId = null;
		List<WorkflDocument> portfolioDocuments = null;
		List<WorkflDocument> portfolioSignedDocuments = Collections.emptyList();
		if (portfolio != null) {
			portfolioId = portfolio.getId3();
			portfolioDocuments = workflDocumentDao.findOrderedByPortfolio(portfolioId, false, false, connection);
			portfolioSignedDocuments = portfolioDocuments.stream().filter(WorkflDocTypeDao::isType2).collect(Collectors.toList());
		}

		List<Map<String, Object>> formsParam = MapHelper.getMapList(documentMap, "forms", "form");
		// Each request carries docid (or documentid) in lastLogin, formid in userId, sequence in
		// orgId, documentname in email, fieldname in userName and required in active.
		List<SessionInfo> formRequests = buildFormRefs(formsParam);

		// For ordered signers, every signed portfolio document that already has a form instance is
		// added as a request by name, with document id 0.
		if (portfolio != null && SoapUtils.isExactlyTrue(portfolio.getSignerAreOrdered())) {
			for (WorkflDocument portfolioDoc : portfolioSignedDocuments) {
				if (portfolioDoc.getFormInstanceId() == null) {
					continue;
				}

				formRequests.add(new SessionInfo(portfolioDoc.getDocumentName(), 0L));
			}
		}

		// considerem només els que tenen seqüència
		List<SessionInfo> formRequestsBySequence = new ArrayList<>();
		// considerem només els que tenen docid
		List<SessionInfo> formRequestsByDocId = new ArrayList<>();

		// A request can land in both lists. It is resolved by document when it has a name or a
		// document id. It is associated by sequence when it has a form or name, and also a
		// sequence or field name.
		for (SessionInfo formRequest : formRequests) {
			if (formRequest.getEmail() != null || formRequest.getLastLogin() != null) {
				formRequestsByDocId.add(formRequest);
			}

			if ((formRequest.getUserId() != null || formRequest.getEmail() != null)
					&& (formRequest.getOrgId() != null || formRequest.getUserName() != null)) {
				formRequestsBySequence.add(formRequest);
			}
		}

		List<WorkflDocument> portfolioDocumentsFromRequest = null;
		if (portfolioId != null && CollectionUtils.isNotEmpty(portfolioDocuments)) {
			portfolioDocumentsFromRequest = portfolioDocuments.stream().filter(WorkflDocTypeDao::isType2)
					.collect(Collectors.toList());

			List<WorkflDocument> automaticPortfolioDocuments = portfolioDocuments.stream().filter(WorkflDocTypeDao::isType3)
					.collect(Collectors.toList());

			if (CollectionUtils.isNotEmpty(automaticPortfolioDocuments)) {

			}
		}

		for (SessionInfo formRequest : formRequestsByDocId) {
			String formRequestKey = formRequest.getEmail();
			Long targetSpecifier = formRequest.getLastLogin();

			// without a document id, resolve the document by its name
			if (targetSpecifier == null) {
				if (responseDocuments != null && !responseDocuments.isEmpty()) {
					targetSpecifier = responseDocuments.get(formRequestKey);
				} else if (portfolioId != null && portfolioDocumentsFromRequest != null) {
					Optional<WorkflDocument> docFound = portfolioDocumentsFromRequest.stream()
							.filter(currDoc -> currDoc.getDocumentName().equals(formRequestKey)).findFirst();

					if (docFound.isPresent()) {
						targetSpecifier = docFound.get().getId3();
					}
				}

			}

			// An unresolved name ends the whole method silently if no response documents were
			// given. With response documents, the same case is an error.
			if (targetSpecifier == null) {
				if (CollectionUtils.isEmpty(responseDocuments)) {
					return;
				}

				throw new SecResultException(
						"Cannot update forms for workflow step with ID " + step.getId3() + ": Cannot find document with name \""
								+ formRequestKey + "\"");
			}

			boolean allowCreate = true;
			WorkflDocBase document;
			try {
				document = workflDocumentDao.findDocument(targetSpecifier, allowCreate, connection);
			} catch (SecSignerException e) {

				// Only status 2 is rewrapped, so the message also lists the name-to-id map. Other
				// failures propagate unchanged.
				if (e.getStatus() == 2) {
					Logger.logException(e);
					StringBuilder byNameBuilder = new StringBuilder("Error while resolving document with document id ");
					byNameBuilder.append(targetSpecifier).append(".");
					if (responseDocuments != null && !responseDocuments.isEmpty()) {
						byNameBuilder.append(" Given document map: ");
						Iterator<Entry<String, Long>> iterator = responseDocuments.entrySet().iterator();
						while (iterator.hasNext()) {
							Entry<String, Long> entry = iterator.next();
							String key = entry.getKey();
							Long value = entry.getValue();
							byNameBuilder.append(value).append(" -> ").append(key);
						}
					}
					byNameBuilder.append(" Reason: ").append(e.getLocalizedMessage());
					throw new SecResultException(byNameBuilder.toString(), e);
				}

				throw e;
			}

			// There are three cases: no form instance yet but new forms posted, no instance and
			// nothing posted, or an instance already present.
			if (document.getFormInstanceId() == null && CollectionUtils.isNotEmpty(newForms)) {
				Map<Long, TrackedItems> pdfFormSpecs = new HashMap<>();
				byte[] data = WorkflDocumentDao.readSignatureData(document);

				if (data == null) {
					data = WorkflDocumentDao.readDocumentData(document);
				}
				PdfDocument pdfDocument;
				try {
					pdfDocument = new PdfDocument(data);
				} catch (ParseException | PdfException e) {
					throw wrapError("Error while parsing workflow document as pdf document", e);
				}
				for (Map<String, Object> newForm : newForms) {
					// A posted form applies when either its docid or its docname matches this
					// document.
					if (!document.getDocumentId().equals(newForm.get("docid")) && !document.getName15().equals(newForm.get("docname"))) {
						continue;
					}

					// A new form is persisted first, so its id is available to the request and to
					// the lookup by formid below.
					if (newForm.get("formid") == null) {

						try {
							Form postedForm = formDao.fromMap(newForm, MapHelper.getLong(newForm, "orgid"), connection);

							newForm.put("formid", postedForm.getId3());
						} catch (SecResultException | SecSignerException | BoException | SQLException e) {
							Logger.logException(e);
							throw new SecResultException("Error while  Reason: " + e.getLocalizedMessage(), e);
						}
					}

					formRequest.setUserId((Long) newForm.get("formid"));

					TrackedItems documentSpec = buildFormSpec(newForm,
							(List<Map<String, Object>>) newForm.get("formcomponents"));

					// Keyed by document id, so only the last matching posted form for this
					// document is kept.
					pdfFormSpecs.put(document.getDocumentId(), documentSpec);
				}

				if (pdfFormSpecs.isEmpty()) {
					continue;
				}

				for (Entry<Long, TrackedItems> pdfFormSpec : pdfFormSpecs.entrySet()) {
					if (!pdfFormSpec.getKey().equals(document.getDocumentId())) {
						continue;
					}

					try {
						TrackedItems itemsWithNewFields = pdfFormSpec.getValue();

						Long formid = itemsWithNewFields.getRecordId();

						// Every posted form must carry formid and formidref by now. Otherwise
						// toString or get() throws.
						String formidref = (String) newForms.stream()
								.filter(currMap -> currMap.get("formid").toString().equals(formid.toString()))
								.map(currMap -> currMap.get("formidref").toString()).findAny().get();

						Map<Object, Object> formFieldsFromRest = new HashMap<>();

						if (mappedFormFieldValues != null && !mappedFormFieldValues.isEmpty()) {
							List<Map<String, Object>> docVals = MapHelper.getMapList(mappedFormFieldValues, formidref);

							if (CollectionUtils.isNotEmpty(docVals)) {
								// Field values are keyed by component sequence so they can be
								// placed into the new PDF fields.
								for (Map<String, Object> mapp : docVals) {
									formFieldsFromRest.put(MapHelper.getInteger(mapp, "sequence"),
											MapHelper.getValue(mapp, "fieldValue", "fieldvalue"));
								}
							}
						}

						PdfResult fillFormResult = PdfDocument.fillFormFields(pdfDocument, AutoSignatureHelper
								.createFormFields(itemsWithNewFields, pdfDocument, formFieldsFromRest, getFormNameSuffix()));

						// The form instance and document update happen only when filling produced
						// an incremental PDF. Otherwise just a trace is logged.
						if (fillFormResult.isIncremental()) {
							PdfDocument filledPdf = fillFormResult.getPdf();
							FormInstance formInstance = formInstanceService.createFormInstance(formid, connection);

							document.setSortIndex(formInstance.getId3());
							if (doSave && document == null) {
								((WorkflDocTmplt) document).setDateCreated(formid);
							} else {
								document.setVersion(2);

								// The updated document replaces its older entry in the list, so
								// the form instance lookups further down see the new instance id.
								assert portfolioDocumentsFromRequest != null;
								// replace the listed entry of this document by the updated one
								portfolioDocumentsFromRequest = portfolioDocumentsFromRequest.stream()
										.filter(doc -> !Objects.equals(doc.getId3(), document.getDocumentId()))
										.collect(Collectors.toList());
								portfolioDocumentsFromRequest.add((WorkflDocument) document);

							}

							try {
								if (updateDocumentContent(document, filledPdf.saveToBytes())) {
									workflDocumentDao.save((BusinessObject) document, connection);
								}
							} catch (SecSignerException | ParseException | IOException | BoException | SQLException e) {
								throw new SecSignerException("Error while updating the workflow document from the pdf document", e);
							}

							if (mappedFormFieldValues != null) {
								// The loop iterates over a copy of the keys because entries are
								// re-keyed inside it. Iterating the live key set would fail on
								// modification.
								Iterator<String> iterator = new ArrayList<>(mappedFormFieldValues.keySet()).iterator();
								while (iterator.hasNext()) {
									String docId = iterator.next();
									List<Map<String, Object>> docVals = MapHelper.getMapList(mappedFormFieldValues, docId);

									// Keys must be numeric strings, since each one is parsed as a
									// Long. Keys below the threshold are left as they are.
									if (CollectionUtils.isEmpty(docVals) || Long.valueOf(docId) < 100000000L) {
										continue;
									}

									// Values posted under the form reference or form id move to
									// the new form instance id.
									if (docId.equals(formidref) || docId.equals(String.valueOf(formid))) {
										mappedFormFieldValues.put(formInstance.getId3().toString(), docVals);
										mappedFormFieldValues.remove(docId);
									}
								}

								mappedFormFieldValues.remove(formidref);
							}
						} else {
							Logger.logTrace("New form fields were not added to PDF document '" + formRequestKey + "'");
						}
					} catch (ParseException | PdfException | IOException | BoException e) {
						Logger.logException(e);
						throw new SecResultException(
								"Error while adding form fields to file " + pdfDocument.getFileName() + ". Reason: "
										+ e.getLocalizedMessage(),
								e);
					}
				}

			} else if (document.getFormInstanceId() == null && CollectionUtils.isEmpty(newForms)) {
				// Without posted forms, the id returned by getCreatorId is taken as the form to
				// instantiate.
				Long formId = document.getCreatorId();

				if (formId != null) {
					try {
						FormInstance formInstance = formInstanceService.createFormInstance(formId, connection);

						document.setSortIndex(formInstance.getId3());

						formRequest.setUserId(formId);
					} catch (BoException | SecSignerException | SQLException e) {
						Logger.logException(e);
						throw new SecResultException(
								"Error while creating form instance id for form " + formId + ". Reason: " + e.getLocalizedMessage(),
								e);
					}
				}

			} else {
				FormInstance formInstance = formInstanceService.getFormInstance(document.getFormInstanceId(), connection);
				formRequest.setUserId(formInstance.getFormId());
			}

		}

		Map<Long, List<FormComponent>> formComponentCache = new HashMap<>();
		// This runs before the association loop. It rewrites formRequestsBySequence, expanding
		// "all" requests into one request per component.
		updateRequiredState(formRequestsBySequence, formComponentCache, connectionInfo, connection);

		try {
			updateModifiedFields(newForms, connectionInfo, connection);
		} catch (SQLException | SecResultException | SecSignerException | BoException e) {
			Logger.logException(e);
			throw new SecSignerException("Error while updating posted forms.  Reason: " + e.getLocalizedMessage(), e);
		}

		if (portfolioId != null) {
			List<FormInstance> formInstances;
			// Instances are only read from documents that came from the request. Automatic
			// documents contribute none.
			if (portfolioDocumentsFromRequest == null) {
				formInstances = Collections.emptyList();
			} else {
				List<Long> formInstanceIds = portfolioDocumentsFromRequest.stream().map(WorkflDocument::getFormInstanceId)
						.filter(Objects::nonNull).collect(Collectors.toList());

				formInstances = new ArrayList<>();
				for (Long formInstanceId : formInstanceIds) {
					formInstances.add(formInstanceService.getFormInstance(formInstanceId, connection));
				}
			}

			// Entries have the form formId:sequence:stepId. They hold associations already stored
			// for this step, so they are not inserted twice.
			Set<String> ids = new HashSet<>();
			Set<Long> formIds = new HashSet<>();
			for (SessionInfo formRequest : formRequestsBySequence) {
				Long formId = formRequest.getUserId();
				String field = formRequest.getUserName();
				Long sequence = formRequest.getOrgId();

				// Existing associations are read once per form, even when several requests name
				// the same form.
				if (!formIds.contains(formId)) {
					FormWorkflPfStep sqlFormWorkflPfStep = new FormWorkflPfStep();
					sqlFormWorkflPfStep.setFormId(formId);
					sqlFormWorkflPfStep.setWorkflPfStepId(step.getId3());

					List<FormWorkflPfStep> formWorkflPfSteps = formWorkflPfStepService.findSteps(sqlFormWorkflPfStep, connection);

					for (FormWorkflPfStep workflPfStepAssociation : formWorkflPfSteps) {
						ids.add(formId + ":" + workflPfStepAssociation.getSequence() + ":" + step.getId3());
					}
					formIds.add(formId);
				}

				boolean alreadySaved = formInstances.stream().anyMatch(currInst -> currInst.getFormId().equals(formId));

				// This fails only when the portfolio has no form instances at all. A form without
				// its own instance is skipped silently below.
				if (formInstances.isEmpty() && !alreadySaved) {
					throw new SecSignerException("Form with id " + formId + " for workflow step " + step.getId3()
							+ " does not exist or is not accessible in this workflow!");
				}

				List<FormComponent> components = formComponentCache.get(formId);
				if (components == null) {
					components = formComponentDao.findByFormId(formId, connection);
					// A form without components is cached as null, so it is read again on the next
					// lookup.
					formComponentCache.put(formId, components.isEmpty() ? null : components);
				}

				List<Long> componentIds = resolveFormComponentIds(components, sequence, field, fieldDao, formRequest.getEmail(),
						connection);

				try {
					Optional<FormInstance> optFormInstance = formInstances.stream().filter(n -> n.getFormId().equals(formId))
							.findFirst();

					if (optFormInstance.isPresent()) {
						FormInstance formInstance = optFormInstance.get();
						for (Long componentId : componentIds) {
							String id = formId + ":" + componentId + ":" + step.getId3();
							if (ids.contains(id)) {
								continue;
							}

							// Portfolio steps store the association with the form instance id.
							// Other steps store it without one.
							if (step instanceof WorkflPfStep) {
								formWorkflPfStepService.insertStep(step.getId3(), formId, formInstance.getId3(), componentId.intValue(),
										connection);
								Logger.logTrace("Inserting FormWorkflPfStep for formInstanceId " + formInstance.getId3()
										+ ", formId " + formId + ", workflPfStepId " + step.getId3() + ", sequence " + componentId);
							} else {
								formWorkflowStepService.insertStep(step.getId3(), formId, componentId.intValue(), connection);
								Logger.logTrace("Inserting FormWorkflowStep for formId " + formId + ", workflPfStepId "
										+ step.getId3() + ", sequence " + componentId);
							}

							ids.add(id);
						}
					}
				} catch (BoException | SQLException e) {
					Logger.logException(e);
					throw new SecSignerException("Error while saving association for workflowStepId " + step.getId3() + " and formId "
							+ formId + " Reason: " + e.getLocalizedMessage(), e);
				}
			}

		}

		if (setFilledValues) {
			// Ordered portfolios reset the filled values before applying the new ones.
			boolean reset = portfolio != null && SoapUtils.isExactlyTrue(portfolio.getSignerAreOrdered());

			updateFilledFormValues(portfolio, allowMissingDocument, reset, false, doSave, mappedFormFieldValues, connectionInfo,
					connection);
		}
	}

	/**
	 * Turns the posted "form" entries into requests. A null or empty list gives an empty, mutable
	 * list.
	 */
	private final List<SessionInfo> buildFormRefs(List<Map<String, Object>> requestedFormRefs) {
		List<SessionInfo> result = new ArrayList<>();
		if (CollectionUtils.isNotEmpty(requestedFormRefs)) {
			for (Map<String, Object> currRequestedFormRef : requestedFormRefs) {
				SessionInfo requestedFormRef = new SessionInfo();

				if (MapHelper.getLong(currRequestedFormRef, "docid") != null) {
					requestedFormRef.setLastLogin(MapHelper.getLong(currRequestedFormRef, "docid"));
				} else {
					requestedFormRef.setLastLogin(MapHelper.getLong(currRequestedFormRef, "documentid"));
				}

				requestedFormRef.setUserId(MapHelper.getLong(currRequestedFormRef, "formid"));
				requestedFormRef.setOrgId(MapHelper.getLong(currRequestedFormRef, "sequence"));
				requestedFormRef.setEmail(MapHelper.getValue(currRequestedFormRef, "documentname"));
				requestedFormRef.setUserName(MapHelper.getValue(currRequestedFormRef, "fieldname"));
				requestedFormRef.setActive(MapHelper.getBoolean(currRequestedFormRef, "required"));

				result.add(requestedFormRef);
			}
		}
		return result;
	}

	/**
	 * Builds the fields to add to the PDF. Only components flagged "added" that have a field map
	 * are used, and only with the form-plus option.
	 */
	private final TrackedItems buildFormSpec(Map<String, Object> parentMap, List<Map<String, Object>> formComponents)
			throws SecSignerException {

		TrackedItems result = new TrackedItems();
		result.setRecordId(MapHelper.getLong(parentMap, "formid"));

		for (Map<String, Object> formComponent : formComponents) {
			if (!MapHelper.isTrue(formComponent, "added")) {
				continue;
			}

			if (!RequestContext.current().getSession().isFormPlusEnabled()) {
				Logger.logWarning("New form fields may not be added to the form without the form-plus licence option!");
				continue;
			}

			Map<String, Object> fieldMap = MapHelper.getValue(formComponent, "field");
			if (fieldMap == null) {
				continue;
			}

			FormField3 formField = buildFormField(formComponent);

			result.addItem(formField);
		}
		return result;
	}

	/**
	 * Expects a "field" map, which the caller has checked for. Label entries are copied only when
	 * present and non-empty.
	 */
	private final FormField3 buildFormField(Map<String, Object> componentMap) throws SecSignerException {

		Map<String, Object> fieldMap = MapHelper.getValue(componentMap, "field");

		FormField3 result = new FormField3();
		result.setName(MapHelper.getValue(componentMap, "name"));
		result.setSequence(MapHelper.getInteger(componentMap, "sequence"));

		DataType dataType = new DataType();
		dataType.setTypeIdFromString(MapHelper.getValue(fieldMap, "datatype"));
		result.setDataType(dataType);
		result.setPage(MapHelper.getInteger(componentMap, "page"));
		result.setPositionX(MapHelper.getInteger(componentMap, "posx"));
		result.setPositionY(MapHelper.getInteger(componentMap, "posy"));
		result.setWidth(MapHelper.getInteger(componentMap, "width"));
		result.setHeight(MapHelper.getInteger(componentMap, "height"));

		Map<String, Object> formFieldTextValues = MapHelper.getValue(fieldMap, "label");

		if (formFieldTextValues != null) {
			Map<String, String> formFieldTextMap = new HashMap<>();
			for (String key : formFieldTextValues.keySet()) {
				formFieldTextMap.put(key, MapHelper.getValue(formFieldTextValues, key));
			}
			if (!formFieldTextMap.isEmpty()) {
				result.setLabel(new StringMapTo(formFieldTextMap));
			}
		}

		return result;
	}

	/**
	 * Links a form to the template: the stored form if there is one, otherwise a form built from
	 * the PDF fields. Nothing happens for a PDF without fields and without a stored form.
	 */
	protected void createFormForTemplate(WorkflDocTmplt template, List<Map<String, Object>> formFieldValues,
			RequestContext connectionInfo, Connection connection)
			throws BoException, SecSignerException, SQLException, SecResultException, IOException, ParseException, PdfException {

		FormDao formDao = new FormDao(connectionInfo, getDaoFactory());

		long start = System.currentTimeMillis();

		PdfDocument pdfDocument = buildTemplatePdf(connectionInfo, connection, template.getId3());

		Form form = null;
		if (template.getFormId() != null) {
			form = formDao.findById(template.getFormId(), connection);
		}

		if (pdfDocument.hasFormFields() && form == null) {
			form = buildForm(pdfDocument, connectionInfo, connection);
		}

		if (form != null) {
			// create the form instance
			fillTemplateForm(form, template, pdfDocument, formFieldValues, connectionInfo, connection);
		}

		Logger.logTrace("Creating a form for document '" + template.getName() + " took " + (System.currentTimeMillis() - start)
				+ "ms.");
	}

	private final void fillTemplateForm(Form form, WorkflDocTmplt template, PdfDocument pdfDocument,
			List<Map<String, Object>> formFieldValues, RequestContext connectionInfo, Connection connection)
			throws BoException, SecSignerException, SQLException, SecResultException, IOException, ParseException, PdfException {

		FormInstanceService formInstanceService = new FormInstanceService(connectionInfo, getDaoFactory());

		WorkflDocTmpltDao workflDocTmpltDao = new WorkflDocTmpltDao(connectionInfo, getDaoFactory());

		FormInstance formInstance;
		// An existing form instance of the template is reused. Only a template without one gets a
		// new instance.
		Long formInstanceId = template.getFormInstanceId();
		if (formInstanceId == null) {
			formInstance = createFormInstanceFor(form, connectionInfo, connection);
		} else {
			formInstance = formInstanceService.findFormInstance(formInstanceId, connection);
		}

		WorkflDocTmplt sourceTmplt = new WorkflDocTmplt();
		sourceTmplt.setDateCreated(form.getId3());
		sourceTmplt.setFormInstanceId(formInstance.getId3());

		WorkflDocTmplt targetTmplt = new WorkflDocTmplt();
		targetTmplt.setTemplateId(template.getId3());

		// The source carries the new form and instance ids. The target selects the rows by
		// template id.
		workflDocTmpltDao.updateTemplateLinks(sourceTmplt, targetTmplt, connection);

		// The posted values must be stored before they are read back as a name-to-value map for
		// filling.
		updateFormFieldValues(formInstance, formFieldValues, connectionInfo, connection);

		Map<String, String> formFieldValuesMap = formInstanceService.getFormValues(formInstance.getId3(), false, connection);

		PdfResult fillFormResult = PdfDocument.fillFormFields(pdfDocument, formFieldValuesMap);

		template.setDateCreated(form.getId3());
		template.setFormInstanceId(formInstance.getId3());

		// if this succeeded, store the new pdf document as a template document
		if (fillFormResult.isIncremental()) {
			workflDocTmpltDao.updateDocumentData(template.getId3(), fillFormResult.getPdf().saveToBytes(), connection);
			template.setDocument(fillFormResult.getPdf().saveToBytes());
		} else {
			Logger.logTrace("Form of template document '" + template.getName() + "' was not updated with field values.");
		}
	}

	/**
	 * Sets the required flag of components from the requests. Only changed sequences are written,
	 * in at most two batch updates per form.
	 */
	private final void updateRequiredState(List<SessionInfo> formsBySequence, Map<Long, List<FormComponent>> formComponentCache,
			RequestContext connectionInfo, Connection connection) throws SQLException, SecResultException {

		FormComponentDao formComponentDao = new FormComponentDao(connectionInfo, getDaoFactory());

		// A sequence of 0 or less means "all components". Each form may have at most one such
		// request, because toMap throws on duplicate keys. A null form id fails the grouping.
		Map<Long, SessionInfo> formRequestsById = formsBySequence.stream().filter(currForm -> currForm.getOrgId() != null
				&& currForm.getOrgId() <= 0).collect(Collectors.toMap(SessionInfo::getUserId, Function.identity()));

		Map<Long, List<SessionInfo>> formRequestsByFormId = formsBySequence.stream()
				.collect(Collectors.groupingBy(SessionInfo::getUserId));

		// remove forms with "all" indicator
		formsBySequence.removeAll(formRequestsById.values());

		for (Entry<Long, List<SessionInfo>> entry : formRequestsByFormId.entrySet()) {
			Long formId = entry.getKey();

			List<Integer> requireSequenceList = new LinkedList<>();
			List<Integer> unrequireSequenceList = new LinkedList<>();

			// These sets hold the sequences and field names requested explicitly. The "all"
			// expansion leaves them untouched.
			Set<Long> allowedUserIds = formsBySequence.stream()
					.filter(currFormRequest -> formId.equals(currFormRequest.getUserId())).map(SessionInfo::getOrgId)
					.collect(Collectors.toSet());
			Set<String> allowedOrgIds = formsBySequence.stream().filter(currFormRequest -> formId.equals(currFormRequest.getUserId()))
					.map(SessionInfo::getUserName).collect(Collectors.toSet());

			List<FormComponent> formComponents = formComponentDao.findByFormId(formId, connection);
			formComponentCache.put(formId, CollectionUtils.isEmpty(formComponents) ? null : formComponents);

			if (CollectionUtils.isEmpty(formComponents)) {
				Logger.logTrace("Form components were not persisted in database for formId " + formId);
				continue;
			}

			List<SessionInfo> listToIterate = entry.getValue();
			for (SessionInfo formReq : listToIterate) {
				Long formReqOrgId = formReq.getOrgId();
				String formReqUserName = formReq.getUserName();

				FormComponent currentFormComponent = null;
				for (FormComponent formComponent : formComponents) {
					Long componentSequence = null;
					if (formComponent.getSequence() != null) {
						componentSequence = formComponent.getSequence().longValue();
					}
					String componentFieldName = null;
					if (formComponent.getFieldId() != null && formComponent.getFieldName() != null) {
						componentFieldName = formComponent.getFieldName();
					}

					// A component matches by field name, but only if it has a field id, or by
					// sequence.
					if ((componentFieldName != null && componentFieldName.equals(formReqUserName))
							|| (componentSequence != null && componentSequence.equals(formReqOrgId))) {
						currentFormComponent = formComponent;
						break;
					}
				}

				boolean shouldBeRequired = formReq.isActive();
				if (formReqOrgId != null && formReqOrgId <= 0L) {
					// handle all components at once
					for (FormComponent formComponent : formComponents) {
						// Components without a sequence or field name are skipped, and so are
						// components that were named explicitly.
						if (formComponent.getSequence() == null || allowedUserIds.contains(formComponent.getSequence().longValue())
								|| formComponent.getFieldName() == null || allowedOrgIds.contains(formComponent.getFieldName())) {
							continue;
						}

						formsBySequence.add(new SessionInfo(formId, formComponent.getSequence().longValue(), shouldBeRequired));

						// In the "all" case, components with an unset required flag are not
						// changed.
						boolean mustUpdate = formComponent.getIsRequired() != null && formComponent.getIsRequired() != shouldBeRequired;

						if (!mustUpdate) {
							continue;
						}

						formComponent.setIsRequired(shouldBeRequired);

						if (shouldBeRequired) {
							requireSequenceList.add(formComponent.getSequence());
						} else {
							unrequireSequenceList.add(formComponent.getSequence());
						}
					}
				} else {

					// An explicit request must match a component, since currentFormComponent is
					// dereferenced here.
					boolean mustUpdate = !Boolean.valueOf(shouldBeRequired).equals(currentFormComponent.getIsRequired());

					if (!mustUpdate) {
						continue;
					}

					currentFormComponent.setIsRequired(shouldBeRequired);

					if (shouldBeRequired) {
						requireSequenceList.add(currentFormComponent.getSequence());
					} else {
						unrequireSequenceList.add(currentFormComponent.getSequence());
					}
				}
			}

			try {
				if (!requireSequenceList.isEmpty()) {
					formComponentDao.setRequired(true, formId, requireSequenceList, connection);
				}

				if (!unrequireSequenceList.isEmpty()) {
					formComponentDao.setRequired(false, formId, unrequireSequenceList, connection);
				}
			} catch (BoException | SecSignerException | SQLException e) {
				Logger.logException(e);
				throw new SecResultException("Error while updating required state of form components Reason: " + e.getLocalizedMessage(),
						e);
			}
		}
	}

	/**
	 * Persists posted fields flagged "modified". Only a field with a fieldid is replaced in place.
	 */
	private final void updateModifiedFields(List<Map<String, Object>> forms, RequestContext connectionInfo, Connection connection)
			throws SQLException, SecResultException, SecSignerException, BoException {

		if (CollectionUtils.isEmpty(forms)) {
			return;
		}

		Long orgId = getOrgId2();

		FieldDao fieldDao = new FieldDao(connectionInfo, getDaoFactory());

		for (Map<String, Object> formData : forms) {

			MapHelper.getLong(formData, "formid");

			List<Map<String, Object>> formComponents = MapHelper.getMapList(formData, "formcomponents");

			for (Map<String, Object> formComponent : formComponents) {

				if (!MapHelper.isTrue(formComponent, "modified")) {
					continue;
				}

				Map<String, Object> fieldSpec = MapHelper.getValue(formComponent, "field");
				if (fieldSpec == null) {
					continue;
				}

				Long fieldId = MapHelper.getLong(fieldSpec, "fieldid");
				Field currentField = fieldDao.fromMap(fieldSpec, orgId, connection);

				if (fieldId != null) {
					Field updateField = new Field();
					updateField.setFieldId(fieldId);

					fieldDao.replace(currentField, updateField, connection);
				}
			}
		}
	}
}
