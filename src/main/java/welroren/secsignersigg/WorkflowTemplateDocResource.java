/*
 * Manages workflow template documents over REST. GET lists all templates or those of one workflow
 * or template, or returns details for one or more ids, with an optional page, scale and download.
 * POST with REST defaults updates an existing template's flags or its whole record. Otherwise POST
 * uploads "sig_file" files as new templates, reading page and signature counts and, when enabled,
 * building a form from PDF form fields. DELETE removes templates by id. Each operation first
 * requires its named right.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.forms.bo.Form;
import welroren.forms.bo.FormInstance;
import welroren.workflow.bo.WorkflDocAccess;
import welroren.workflow.bo.WorkflDocTmplt;

public class WorkflowTemplateDocResource extends WorkflowServiceBase 
{

	@Override
	protected Set<Integer> allowedMethods() 
	{
		return methodsGetPostPutDelete;
	}
	
	@Override
	protected void doGet(RequestContext ctx, Connection con) 
		throws SQLException, SecSignerException, SecResultException 
	{
		if (getPathParamCount() == 0) {
			// list of all template documents
			this.result = getTemplateDocumentList(ctx, con);
		} else if (getPathParamCount() == 2) {
			// With two segments the first must be Workflow or Template, in any case, and the
			// second is the id whose templates are listed.
			if ("Workflow".equalsIgnoreCase(getPathParam(0)) || "Template".equalsIgnoreCase(getPathParam(0))) {
				// list of the template documents of one workflow or template
				Long workflowId = this.getPathParamLong(1);
				this.result = getTemplateDocumentListForWorkflow(workflowId, ctx, con);
			} else {
				throw unknownParameter();
			}
		} else if (getPathParamCount() == 3 || getPathParamCount() == 1) {
			// One or three segments both carry the document ids at index 0. With three, the Page
			// value picks the page to show.
			Long[] docIds = this.getPathParamLongs(0); 
			Long pageNrToShow = this.getPathParamLong("Page");
			String strScaleFactor = this.getFirstParamValue("scale");
			Float scaleFactor = null;
			// A scale that cannot be parsed, such as "abc", is only logged. It is left null and
			// the request continues.
			if (StringUtil.isNotEmpty(strScaleFactor)) {
				try {
					scaleFactor = Float.valueOf(strScaleFactor);
				} catch (NumberFormatException nfe) {
					Logger.logError("Cannot parse scale factor '" + strScaleFactor + "'.");
				}
			}
			if (docIds.length == 1) {
				// a single document is returned as the root object, not in a map
				this.result = getTemplateDocumentDetails(docIds[0], pageNrToShow, scaleFactor, ctx, con);
			} else {
				// With several ids, each detail map is stored under its id as a string, for
				// example "7".
				for (Long docId : docIds) {
					Map<String, Object> singleDocDetails = getTemplateDocumentDetails(docId, pageNrToShow, scaleFactor, ctx, con);
					result.put(String.valueOf(docId), singleDocDetails);
				}
			}
		} else {
			throw wrongParameterCount();
		}
	}
	

	@Override
	protected void doPost(RequestContext ctx, Connection con) 
		throws SQLException, SecSignerException, SecResultException 
	{
		// Without REST defaults, a POST is an upload of new templates.
		if (isUsingRestDefaults()) {
			Long docId = this.getPathParamLong(0);
			// With one parameter, "update=DocAccess" writes only the flags; anything else updates
			// the whole record, which writes the flags as well. With two parameters, the second
			// segment must be DocAccess.
			if (this.getUrlParamCount() == 1) {
				// update the flags only or the whole document
				String updateParam = this.getFirstParamValue("update");
				if ("DocAccess".equalsIgnoreCase(updateParam)) {
					updateTemplateDocumentFlags(docId, ctx, con);
				} else {
					updateTemplateDocument(docId, ctx, con);
				}
			} else if (this.getUrlParamCount() == 2) {
				if ("DocAccess".equalsIgnoreCase(getPathParam(1))) {
					updateTemplateDocumentFlags(docId, ctx, con);
				} else {
					throw unknownParameter();
				}
			} else {
				throw wrongParameterCount();
			}
		} else {
			// upload new template documents
			this.result = createTemplateDocuments(ctx, con);
		}
	}
	
	
	/**
	 * Delete template documents.
	 */
	@Override
	protected void doDelete(RequestContext ctx, Connection con) 
		throws SQLException, SecSignerException, SecResultException 
	{
		if (isUsingRestDefaults()) {
			// The delete right is checked before the ids are parsed. A URL whose ids cannot be
			// read fails with 400.
			requireRight("welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.deleteTemplateDocument", ctx, con);
			Long[] docIds = this.getPathParamLongs(0);
			if (null != docIds) {
				WorkflDocTmpltDao docTmpltDao = new WorkflDocTmpltDao(ctx, getIdentityProvider());
				for (Long docId : docIds) {
					docTmpltDao.deleteTemplate(docId, con);
				}
			} else {
				throw new SecResultException("Could not get IDs from url parameter in REST url '" + this.getFullPath() + 
						"' to delete workflow template documents.", 400);
			}
		} else {
			throw wrongParameterCount();
		}
	}

	
	/**
	 * The "workfldocaccess" key is always present and is null when there is no access entry. The
	 * document info is merged with putAll, so its keys replace same-named keys from the template
	 * map. In the download step a "download" parameter is required, or the request fails with 400.
	 * The content is then read from the stored file path when one is set, otherwise from the
	 * stored bytes. A read failure becomes a SecSignerException.
	 */
	private final Map<String, Object> getTemplateDocumentDetails(Long docId, Number pageNrToShow, Float scaleFactor, RequestContext ctx, Connection con) 
		throws SecResultException, SQLException, SecSignerException
	{
		requireRight("welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.getTemplateDocumentDetails", ctx, con);
		
		WorkflDocTmplt docTmplt = getDocTemplate(docId, true, ctx, con);
		Map<String, Object> map = addTemplateDocumentInfo(docTmplt, ctx, con);

		WorkflDocAccess docAccess = getDocAccessEntry(docId, ctx, con);
		if (docAccess != null) {
			map.put("workfldocaccess", toMap(docAccess));
		} else {
			map.put("workfldocaccess", null);
		}
		
		Map<String, Object> docInfo = getDocumentInfo(docTmplt, pageNrToShow, scaleFactor, true, true, false, ctx, con);
		map.putAll(docInfo);
		
		if (isDownloadStep()) {
			if (!hasParameter("download")) {
				throw new SecResultException("Cannot download the signature or the portfolio template document as this is for a single workflow template doucment only.", 400);
			}
			DocumentContent content;
			String filepath = docTmplt.getStoredFileName();
			if (null != filepath) {
				try {
					content = new DocumentContent(FileUtil.readFileBytes(filepath), docTmplt.getDocumentName());
				} catch (IOException ie) {
					Logger.logException(ie);
					throw new SecSignerException("Could not read the workflow document template with ID " + docTmplt.getId() + 
							" from " + filepath + " for download: " + ie.getMessage());
				}
			} else {
				content = new DocumentContent(docTmplt.getDocumentData(), docTmplt.getDocumentName());
			}
			map.put("download", content);
		}
		
		return map;
	}

	
	/**
	 * "contextid" is the template's workflow id. Stored form fields JSON is parsed into a map; a
	 * parse error is only logged and leaves the key out, while null fields give a null value. When
	 * an owner id is set, the form map and, if present, the form instance map are added. SQL or
	 * SecSigner errors there are only logged as a warning, so those keys may be missing.
	 */
	private final Map<String, Object> addTemplateDocumentInfo(WorkflDocTmplt tpl, RequestContext ctx, Connection con) 
	{
		Map<String, Object> docTmpltMap = toMap(tpl);
		docTmpltMap.put("contextid", tpl.getWorkflowId());
		if(tpl.getFormFields()!= null){
			try {
				docTmpltMap.put("formfields", JsonParser.parse(tpl.getFormFields()).toMap());
			} catch (JsonParseException e) {
				Logger.logException(e);
			}
		}else{
			docTmpltMap.put("formfields", null);
		}
		
		if(tpl.getOwnerId() != null){
			try {
				FormDao dao = new FormDao(ctx, getIdentityProvider());
				FormInstanceService instanceDao = new FormInstanceService(ctx, getIdentityProvider());
				docTmpltMap.put("form", dao.toMap(tpl.getOwnerId(), this, getSessionOrgId(), con));
				if(tpl.getFormInstanceId()!= null){
					FormInstance fomrInstance = instanceDao.getFormInstance(tpl.getFormInstanceId(), con);
					docTmpltMap.put("formInstance", instanceDao.buildInstanceMap(fomrInstance, con));
				}
				
			} catch (SQLException | SecSignerException e) {
				Logger.logWarning("Cannot add formid and form to WorkflDocTmplt map");
			}
		}
		
		return docTmpltMap;
	}
	
	
	/**
	 * The result is keyed by template id string in a HashMap, so it has no order. A null list from
	 * the DAO gives an empty map.
	 */
	private final Map<String, Object> getTemplateDocumentList(RequestContext ctx, Connection con) 
		throws SQLException, SecResultException
	{
		requireRight("welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.getTemplateDocumentList", ctx, con);
		Map<String, Object> result = new HashMap<String, Object>();
		WorkflDocTmpltDao workflowTemplateDao = new WorkflDocTmpltDao(ctx, getIdentityProvider());
		List<WorkflDocTmplt> templates = workflowTemplateDao.readAllBos(con);
		if (templates != null) {
			for (WorkflDocTmplt tmplt : templates) {
				result.put(String.valueOf(tmplt.getId()), addTemplateDocumentInfo(tmplt, ctx, con));
			}
		}
		return result;
	}

	private final Map<String, Object> getTemplateDocumentListForWorkflow(Long workflowId, RequestContext ctx, Connection con) 
		throws SQLException, SecResultException
	{
		requireRight("welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.getTemplateDocumentList", ctx, con);
		WorkflDocTmpltDao workflowTemplateDao = new WorkflDocTmpltDao(ctx, getIdentityProvider());
		List<WorkflDocTmplt> workflowTemplates = workflowTemplateDao.findTemplates(workflowId, false, con);
		// A LinkedHashMap keeps the templates in the order findTemplates returns them.
		Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
		for (WorkflDocTmplt tmplt : workflowTemplates) {
			resultMap.put(String.valueOf(tmplt.getId()), addTemplateDocumentInfo(tmplt, ctx, con));
		}
		return resultMap;
	}

	/**
	 * Each uploaded file becomes one template built from the same request parameters, so all share
	 * the workflow id, type and description. The response lists "docids" and "docinfo" in upload
	 * order, and both are empty when no file is sent.
	 */
	private final Map<String, Object> createTemplateDocuments(RequestContext ctx, Connection con) 
		throws SQLException, SecSignerException, SecResultException
	{
		requireRight("welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.createTemplateDocument", ctx, con);
		Map<String, Object> result = new HashMap<>();
		List<DocumentContent> docs = getRequest().getFiles("sig_file", false);
		WorkflDocTmpltDao tplDao = new WorkflDocTmpltDao(ctx, getIdentityProvider());
		List<Long> documentIds = new ArrayList<>(docs.size());
		List<Map<String, Object>> documentInformations = new LinkedList<Map<String, Object>>();
		
		if (!CollectionUtils.isEmpty(docs)) {
			if (con instanceof PooledConnection) {
				((PooledConnection) con).destroy();
			}
			
			int docIdx = 0;
			// A FileDocument contributes its absolute path as the note and no bytes. Any other
			// content contributes its bytes and their length.
			for (DocumentContent content : docs) {
				WorkflDocTmplt docTmplt = buildTemplateDocument(/*update*/false);
				
				byte[] data = null;
				long fileSize = -1;
				String fileNote = null;
				if(null == content) {
					fileNote = null;
				} else if(content instanceof FileDocument) {
					fileNote = ((FileDocument)content).getFile().getAbsolutePath();
					fileSize = ((FileDocument)content).getFile().length();
				} else {
					data = content.getContent();
					fileSize = data.length;
				}
				String documentname = content == null ? null : content.getName();
				docTmplt.setDocument(data);
				if (fileSize > 0) {
					docTmplt.setFormId(fileSize);
				}
				// Post-increment gives the first file index 0 and the second index 1.
				docTmplt.setWorkflowDocIndex(docIdx++);
				docTmplt.setNote(fileNote);
				docTmplt.setDocumentName(documentname);
				
				Map<String, Object> docInfo = getDocumentInfo(docTmplt, null, null, true, true, false, ctx, con);
				docTmplt.setFormId( (Long)docInfo.get("filesize"));
				docTmplt.setNumberOfPages( (Integer)docInfo.get("numberofpages"));
				docTmplt.setNumberOfSignatures((Integer) docInfo.get("numberofsigs"));
				
				// create a form from the PDF form fields
				if(ctx.getSettings().isSignatureFieldsEnabled()) {
					try {
						byte[] currentData = WorkflDocumentDao.readDocumentData(docTmplt);
						if(StringUtil.isPdf(currentData)) {
							PdfDocument pdfDocument = new PdfDocument(currentData);
							if(pdfDocument.hasFormFields()) {
								Form newForm = buildForm(pdfDocument, ctx, con);
								if (newForm != null) {
									// link form to docTemplate
									docTmplt.setFormId(newForm.getId());
									FormInstance createFormInstance = saveFormValues(newForm, ctx, con);
									docTmplt.setFormId(newForm.getId());
									docTmplt.setFormInstanceId(createFormInstance.getId());
								}
							}
						}
					} catch(PdfException | ParseException  | BoException | SQLException | SecSignerException e) {
						Logger.logException(e);
					}
				}
				
				MapHelper.wrapFirstEntry(docInfo, "formfields");
				// The "sigformfields" entry, when non-empty, is stored on the template as JSON.
				// The "formfields" entry goes only into the response map below.
				Map<String, Object> metadataMap = MapHelper.wrapFirstEntry(docInfo, "sigformfields");
				
				if(!CollectionUtils.isEmpty(metadataMap)){
					String metadataJson = Json.toJson(metadataMap, false, false);
					docTmplt.setFormFields(metadataJson);
				}
				
				try {
					tplDao.insertTemplate(docTmplt, con);
				} catch (SecSignerException se) {
					throw internalError("Cannot insert workflow template document", se);
				}
				
				// Updating the flags also requires the update right, so an upload needs both the
				// create and update rights.
				updateTemplateDocumentFlags(docTmplt.getId(), ctx, con);
				
				Map<String, Object> docTmpltMap = toMap(docTmplt);
				if(docInfo.get("formfields") != null){
					docTmpltMap.put("formfields", docInfo.get("formfields"));
				}
				
				documentInformations.add(docTmpltMap);
				documentIds.add(docTmplt.getId());
			}
		}
		
		result.put("docids", documentIds);
		result.put("docinfo", documentInformations);
		
		return result;
	}

	
	/**
	 * Only the two flags are written, matched by id alone. Boolean.valueOf turns a missing
	 * "useinworkflow" or "signinworkflow" into false. More than one updated row is an internal
	 * error. Zero rows are only traced, for example "Updated 0 workflow template document with ID
	 * '5'".
	 */
	private final void updateTemplateDocumentFlags(Long docId, RequestContext ctx, Connection con) 
		throws SecResultException, SQLException, SecSignerException 
	{
		requireRight("welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.updateTemplateDocument", ctx, con);
		
		if (docId == null) {
			throw new SecResultException(
					"Cannot update workflow doc access for workflow template document. Workflow template document ID is null.",
					400);
		}
		Boolean useValue = Boolean.valueOf(getFirstParamValue("useinworkflow"));
		Boolean signValue = Boolean.valueOf(getFirstParamValue("signinworkflow"));
		WorkflDocTmplt docAccess = new WorkflDocTmplt();
		docAccess.setUseInWorkflow(useValue);
		docAccess.setSignInWorkflow(signValue);
		WorkflDocTmplt criteria = new WorkflDocTmplt();
		criteria.setId(docId);
		WorkflDocTmpltDao docDao = new WorkflDocTmpltDao(ctx, getIdentityProvider());
		try {
			long updateCount = docDao.update(docAccess, criteria, con);
			if (updateCount > 1) {
				throw internalError("Updated " + updateCount + " workflow template documents with ID '" + docId + "'. Must be exactly 1!");
			} else {
				Logger.logTrace("Updated " + updateCount + " workflow template document with ID '" + docId + 
						"' setting flags for usage and signing in workflow.");
			}
		} catch (BoException e) {
			throw internalError("Cannot update workflow template document flags for usage and signing in workflow", e);
		}
	}
	
	/**
	 * Update one WorkflDocTmplt. 
	 * @throws SQLException in case of database errors
	 * @throws SecSignerException in case of serious application errors
	 * @throws SecResultException in case of errors to be reported back to the user 
	 */
	private final void updateTemplateDocument(Long docId, RequestContext ctx, Connection con) 
		throws SQLException, SecSignerException, SecResultException
	{
		requireRight("welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.updateTemplateDocument", ctx, con);
		WorkflDocTmplt criteria = new WorkflDocTmplt();
		criteria.setId(docId);
		// On update, the names of missing parameters are passed to setUpdateNullAttributes.
		// Afterwards the flags are written again through updateTemplateDocumentFlags.
		WorkflDocTmplt data = buildTemplateDocument(/*update*/true);
		WorkflDocTmpltDao docDao = new WorkflDocTmpltDao(ctx, getIdentityProvider());
		try {
			docDao.update(data, criteria, con);
		} catch (BoException e) {
			throw internalError("Cannot update workflow template document", e);
		}
		// update the usage and signing flags, too
		updateTemplateDocumentFlags(docId, ctx, con);
	}

	
	/**
	 * The id comes from the first of "workflowid" or "templateid" that is present. A value that is
	 * not a number fails with 400. With neither present only a warning is logged and no workflow
	 * id is set. The description comes from "description" or "note"; when both are missing it is
	 * recorded as "note". A "sigannotation" value is only warned about.
	 */
	private final WorkflDocTmplt buildTemplateDocument(boolean isUpdate) 
		throws SecResultException 
	{
		WorkflDocTmplt template = new WorkflDocTmplt();
		Long templateId = null;
		try {
			if (hasAnyParam(new String[]{"workflowid", "templateid"})) {
				templateId = Long.valueOf(getFirstParamValue(new String[]{"workflowid", "templateid"}));
			} else {
				Logger.logWarning("No template id or workflow id was given to create or update the workflow template document.");
			}			
		} catch (Exception pe) {
			throw new SecResultException("Cannot parse template/workflow id for workflow template document: " + pe.getMessage(), 400, pe);
		}
		if (null != templateId) {
			template.setWorkflowId(templateId);
		}
		
		template.setUseInWorkflow(Boolean.valueOf(getFirstParamValue("useinworkflow")));
		template.setSignInWorkflow(Boolean.valueOf(getFirstParamValue("signinworkflow")));
		
		List<String> missingParamNames = new ArrayList<String>();
		String paramStr = getFirstParamValue("workflowdoctype");
		if (null != paramStr) {
			template.setWorkflowDocType(paramStr);
		} else {
			missingParamNames.add("workflowdoctype");
		}
		
		paramStr = getFirstParamValue("description", "note");
		if (null != paramStr) {
			template.setDescription(paramStr);
		} else {
			missingParamNames.add("note");
		}
		
		if (hasParameter("sigannotation")) {
			Logger.logWarning("Found value sigannotation in request data for workflow template document. " +
					"Must be handled in table WorkflDocSigAnnot.");
		}
		
		// On create, missing parameters are ignored. On update they are marked, for example
		// {"workflowdoctype"} when no type was sent.
		if (isUpdate && !missingParamNames.isEmpty()) {
			// missing attributes are only marked on update
			template.setUpdateNullAttributes(missingParamNames.toArray(new String[0]));
		}
		
		return template;
	}
	
	
	@Override
	public StringBuilder createHtml() 
	{
		// This resource has no HTML view.
		return null;
	}

	
	
}
