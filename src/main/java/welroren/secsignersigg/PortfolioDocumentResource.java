/*
 * Handles REST requests on the documents of workflow portfolios: listing, page and detail views,
 * and downloads of content, signature or verification report. It also handles signature
 * verification, upload, exchange, template update and deletion. Each HTTP method dispatches on
 * path segments and parameters to one private handler, and GET first runs processExternSignature
 * and checkDocumentAccess. The download and verification paths take the portfolio from a
 * document's orgId, look up the caller's step with findPortfolioStep and filter the requested IDs
 * through getVisibleDocumentIds before loading content. Results go into the inherited result field
 * as nested maps. The protected helpers at the end build report locale data, verification calls
 * and attribute maps.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.forms.bo.FormInstance;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflRevsnDoc;

public class PortfolioDocumentResource extends WorkflowPortfolioBase
{

	@Override
	protected Set<Integer> allowedMethods()
	{
		return methodsGetPostPutDelete;
	}

	@Override
	protected void doGet(RequestContext ctx, Connection con) throws SQLException, SecSignerException, SecResultException
	{
		// Both checks run on every GET, including the Verify and Download actions, before any path
		// segment is inspected.
		processExternSignature(ctx, con);		
		
		checkDocumentAccess(ctx, con);
		
		// A Verify, Download or DownloadReport segment switches to executeAction. Otherwise the
		// Portfolio, WorkflowStep, SPWorkflowDocument and Page path parameters choose between
		// listing and a single document.
		String action = restPath.findFirstSegment("Verify", "Download", "DownloadReport");
		if (!StringUtil.isNullOrEmpty(action))
		{
			result = executeAction(action, ctx, con);
		}
		else 
		{
			Long portfolioId = getPathParamLong("Portfolio");
			Long workflPfStepId = getPathParamLong("WorkflowStep");
			Long documentId = getPathParamLong("SPWorkflowDocument");
			
			Long pageNo = getPathParamLong("Page");
			Float scaleFactor = null; 
			
			
			//check if scale factor is passed, if yes try to parse it into a Float
			String strScaleFactor = getFirstParamValue("scale");
			// An unparsable scale is only logged, so scale=abc reaches downloadDocument with a
			// null scale factor, just like a request without scale.
			if (StringUtil.isNotEmpty(strScaleFactor))
			{
				try
				{
					scaleFactor = Float.valueOf(strScaleFactor);
				}
				catch (NumberFormatException e)
				{
					Logger.logError("Cannot parse scale factor '"+strScaleFactor+"'.");
				}
			}
			// Missing flags, or flags with any value other than true, parse as false.
			boolean globalKeywordInfo = Boolean.parseBoolean(getFirstParamValue("globalKeywordInfo"));
			boolean pageDataOnly = Boolean.parseBoolean(getFirstParamValue("pageDataOnly"));
			
			// Without a document ID the portfolio's documents are listed, filtered by step when
			// one is given. With a document ID and no step, downloadDocument derives the caller's
			// step itself.
			if (documentId == null) 
			{
				result = listPortfolioDocuments(portfolioId, workflPfStepId, ctx, con);
			}
			else if (workflPfStepId == null)
			{
				result = downloadDocument(documentId, null, pageNo, scaleFactor, globalKeywordInfo, pageDataOnly, ctx, con);
			}
			else
			{
				result = downloadDocument(documentId, workflPfStepId, pageNo, scaleFactor, globalKeywordInfo, pageDataOnly, ctx, con);
			}
		}
				
	}

	@Override
	protected void doPost(RequestContext ctx, Connection con) throws SQLException, SecSignerException, SecResultException
	{
		// The order matters: Verify wins over Exchange, and any other path parameter means an
		// update of the template document named by the first path parameter. Only a bare POST
		// creates documents from the uploads.
		if (hasPathParam("Verify"))
		{
			result = executeAction("Verify", ctx, con);
		}
		else if (hasPathParam("Exchange")) 
		{
			Long documentId = getPathParamLong(0);
			exchangeDocument(documentId, ctx, con);
		}
		else if ((getPathParamCount() > 0))
		{
			Long documentId = getPathParamLong(0);
			result = updateTemplateDocument(documentId, ctx, con);
		}
		else
		{
			result = createWorkflowDocument(ctx, con);
		}
	}

	@Override
	protected void doDelete(RequestContext ctx, Connection con) throws SQLException, SecSignerException, SecResultException
	{
		if ((getPathParamCount() > 0))
		{
			// The first path parameter may carry several IDs. A null array is answered with 400
			// before anything is deleted.
			Long[] documentIds = getPathParamLongs(0);
			if (documentIds == null)
			{
				throw new RestException("Could not get IDs from url parameter in REST url '"+getFullPath()+"'.", 400);
			}
			List<Long> docIds = Arrays.asList(documentIds);
			deleteWorkflowDocuments(docIds, ctx, con);
		}
		else
		{
			throw unknownParameter();
		}
	}
	
	
	private final Map<String, Object> executeAction(String action, RequestContext ctx, Connection con) throws SecResultException, SQLException, SecSignerException
	{
		switch (action)
		{
			case "Verify":
				// With one path parameter the documents come from the upload. With two, the first
				// carries the IDs of stored documents to verify.
				if (getPathParamCount() != 1 && getPathParamCount() != 2)
				{
					throw unknownParameter();
				}

				if(getPathParamCount() == 1)
				{
					// verifyonly=true checks the uploads without storing them. Otherwise they are
					// stored as new workflow documents first, and the IDs returned under docids
					// are verified.
					boolean verifyOnly = hasParameter("verifyonly") && Boolean.parseBoolean(String.valueOf(getFirstParamValue("verifyonly")));
					//check if verifyonly= true is submitted -> use the uploaded or attached document to the request only for
					//  verification only and do not create a new document to be updated.
					if (verifyOnly)
					{
						String requiredAdmissionProfessionOId = getFirstParamValue("requiredadmissionprofessionoid");
						boolean ignoreOcspResponse = hasParameter("ignoreocspresponseinsig") && Boolean.parseBoolean(String.valueOf(getFirstParamValue("ignoreocspresponseinsig")));
						return verifyUploadedDocuments(requiredAdmissionProfessionOId, ignoreOcspResponse, ctx, con);
					}
					else
					{
						Map<String, Object> createResults = createWorkflowDocument(ctx, con);
						List<Long> workflowDocumentIds = MapHelper.getLongList(createResults, "docids");
						return updateModifiedFields(workflowDocumentIds, ctx, con);
					}
				}
				else
				{
					Long[] docIdArray = getPathParamLongs(0);
					List<Long> docIds = Arrays.asList(docIdArray);
					return updateModifiedFields(docIds, ctx, con);
				}
			
			case "Download":
			case "DownloadReport":
				Long docId = Long.valueOf(getPathParam("SPWorkflowDocument"));
				String portfolioIdStr = getPathParam("Portfolio");
				//get portfolio and check if we have an index
				if (portfolioIdStr != null && docId.intValue() < 100)
				{
					// this is actually not a document id, but the position in a portfolio
					Long portfolioId  = Long.valueOf(portfolioIdStr);
					//load the portfolio
					@SuppressWarnings("unused")
					WorkflPortfolio port = getPortfolio(portfolioId, ctx, con);
					
					int index = docId.intValue();
					List<? extends DocumentTemplate> docs = new WorkflDocumentDao(ctx, getIdentityProvider()).findByPortfolio(portfolioId, false, con);
					if (CollectionUtils.isEmpty(docs))
					{
						throw new RestException("Cannot get the document with index '"+index+"' as there are no document in the portfolio.", 500);
					}
					if (docs.size() <= index)
					{
						throw new RestException("Cannot get the document with index '"+index+"' as there are only "+docs.size()+" documents in the portfolio.", 500);
						
					}
					docId = docs.get(index).getDocumentId();
				}
				
				// No step, page or scale is passed, so downloadDocument derives the step itself
				// and writes no document-check log entry.
				return downloadDocument(docId, (Long)null, null, null, false, false, ctx, con);
			default:
				throw unknownParameter();
		}
	}

	/**
	 * Verifies the given workflow documents that are visible to the current user.
	 */
	private final Map<String, Object> updateModifiedFields(List<Long> workflowDocumentIds, RequestContext ctx, Connection con) throws SecResultException, SecSignerException, SQLException
	{
		// check if the document list is empty
		if (CollectionUtils.isEmpty(workflowDocumentIds))
		{
			// Check access for the action
			requireRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentVerificationDetails", ctx, con);
			// An empty list must still pass the verification right above, and it returns without
			// loading any portfolio.
			return Collections.emptyMap();
		}
		
		// Sessions without a PIN need the verification right. With a PIN, access is decided by the
		// visibility filter below.
		if (!session.hasPin())
		{
			requireRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentVerificationDetails", ctx, con);
		}
		
		// the portfolio of the first document
		Long orgId = getDocument(workflowDocumentIds.get(0), false, ctx, con).getOrgId();
		// The portfolio of the first document decides the step and the visibility for every ID in
		// the list.
		WorkflPortfolio pfl = getPortfolio(orgId, ctx, con);
		
		// get the step ID for the current user on the workflow 
		Long stepId = null;
		
		// new state portfolios has no steps
		if (!WorkflPortfolioJob.isNewState(pfl) && pfl.getWorkflPfStepId() != null)
		{
			WorkflPfStep step = findPortfolioStep(pfl, getEffectiveUserId(), ctx, con);
			stepId = step != null ? step.getId() : null;
		}
		
		// check if the user has permission
		List<Long> allowedDocumentIds = getVisibleDocumentIds(pfl, stepId, workflowDocumentIds, "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentVerificationDetails", true, true, ctx, con);
		
		Map<String, Object> results = new HashMap<String, Object>();
		// Only the IDs returned by getVisibleDocumentIds are verified; the others get no entry in
		// the result.
		for (Long workflowDocumentId : allowedDocumentIds)
		{
			// get document 
			WorkflDocument workflowDocument = getDocument(workflowDocumentId, true, ctx, con);
			
			Logger.logTrace("Verify workflow document '"+workflowDocument.getDocumentName()+"'.");

			List<Map<String, Object>> verificationResults = getSignedDocumentDetails(CollectionUtils.listOf(workflowDocument), ctx, con);
			if (!CollectionUtils.isEmpty(verificationResults))
			{
				// Each result is put under the same document ID, so if several come back only the
				// last one remains.
				for (Map<String, Object> docVerification : verificationResults)
				{
					results.put(workflowDocumentId.toString(), docVerification);
				}
			}
		}
		
		return results;
	}



	/**
	 * Returns the details of a document, or its content, signature or verification report for download.
	 */
	private final Map<String, Object> downloadDocument(Long documentId, Long workflowPfStepId, Number pageNo, Float scaleFactor, boolean globalKeywordInfo, boolean pageDataOnly, RequestContext ctx, Connection con) throws SQLException, SecSignerException, SecResultException
	{
		// the portfolio of the document
		Long orgId = getDocument(documentId, false, ctx, con).getOrgId();
		// The document's orgId serves as the portfolio ID. For portfolios past the new state with
		// no step given, the caller's own step is looked up, and it may stay null.
		WorkflPortfolio pfl = getPortfolio(orgId, ctx, con);
		// new state portfolios has no steps
		if (!WorkflPortfolioJob.isNewState(pfl) && workflowPfStepId == null)
		{
			WorkflPfStep pfstep = findPortfolioStep(pfl, getEffectiveUserId(), ctx, con);
			workflowPfStepId = pfstep != null ? pfstep.getId() : null;
		}
		
		List<Long> ids = Collections.singletonList(documentId);
		List<Long> docIds = getVisibleDocumentIds(pfl, workflowPfStepId, ids, "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentDetails", true, true, ctx, con);
		// Exactly one visible ID must come back; any other count is answered with 403.
		if (CollectionUtils.size(docIds) != 1)
		{
			throw new RestException("The workflow document with ID '"+documentId+"' is not visible and accessible.", 403);
		}
		Long workflowDocumentId = docIds.get(0);

		boolean docFixed = true;
		WorkflDocument workflowDocument;
		// If the full load fails, the document is loaded again with false, marked invalidated and
		// passed on with docFixed false, so its details can still be returned.
		try
		{
			//get the workflow document
			workflowDocument = getDocument(workflowDocumentId, true, ctx, con);
		}
		catch (Exception e)
		{
			Logger.logException(e);
			workflowDocument = getDocument(workflowDocumentId, false, ctx, con);
			workflowDocument.setInvalidated(true);
			docFixed = false;
		}
		
		Map<String, Object> documentInfoMap = toDocumentMap(workflowDocument, ctx, con);
			
		// Three kinds of response follow. Page and detail info is returned when isDownloadStep()
		// is false and neither Download nor DownloadReport is in the path. A single artifact
		// (signature, prepared document or report) is chosen by query parameters, and raw content
		// is returned for Download or download-doc-or-sig.
		boolean downloadPortfolio = hasPathParam("Download");
		boolean downloadVerificationReport = hasPathParam("DownloadReport");
		if (!isDownloadStep() && !downloadPortfolio && !downloadVerificationReport)
		{
			// With isNeedApprovalDoc, the page info comes from the first review document recorded
			// for this document ID, and nothing is added when there is none.
			if (hasParameter("isNeedApprovalDoc"))
			{
				RevsnDocDao revsnDocDao = new RevsnDocDao(ctx, getIdentityProvider());
				WorkflRevsnDoc revsnDoc = new WorkflRevsnDoc();
				revsnDoc.setWorkflDocumentId(documentId);
				List<?> revsnDocList = revsnDocDao.findByExample(revsnDoc, con);
				
				if (!revsnDocList.isEmpty()) 
				{
					// only the first entry is used
					Map<String, Object> documentInfo = getDocumentInfo((DocumentTemplate) revsnDocList.get(0), pageNo, scaleFactor, docFixed, globalKeywordInfo, pageDataOnly, ctx, con);
					documentInfoMap.putAll(documentInfo);
				}
			}
			else 
			{
				Map<String, Object> documentInfo = getDocumentInfo(workflowDocument, pageNo, scaleFactor, docFixed, globalKeywordInfo, pageDataOnly, ctx, con);
				documentInfoMap.putAll(documentInfo);
			}
		}
		else if (!downloadPortfolio && !hasParameter("download-doc-or-sig"))
		{
			if (hasParameter("download-sig"))
			{
				if (workflowDocument.getSignature() != null)
				{
					DocumentContent downloadedDoc = new DocumentContent(workflowDocument.getSignature(), workflowDocument.getName());
					documentInfoMap.put("download-sig", downloadedDoc);
					
				}
				else
				{
					throw new RestException("Cannot download signature of document '"+workflowDocumentId+"' as it was not signed.", 400);
				}
			}
			else if (!downloadVerificationReport && !hasParameter("download-report"))
			{
				// Reaching this point without a download parameter is refused with 400, pointing
				// the client to the portfolio endpoint.
				if (!hasParameter("download"))
				{
					throw new RestException("Cannot download portfolio as this is just a single document. Use /rest/signatureportal/v1/SPPortfolio/<portfolioid>", 400);
				}
				documentInfoMap.put("download", ctx.getService(DocumentPreparer.class).prepare(workflowDocument));
			}
			else
			{
				if (workflowDocument.getSignature() != null)
				{
					DocumentContent origDoc = null;
					// if the signed document is a PDF, the original document is not needed for the verification report
					if (!StringUtil.isPdf(workflowDocument.getSignature()))
					{
						//in the case of documents which are not signed as pdf, we add the original document (as non pdf to the report)
						origDoc = new DocumentContent(workflowDocument.getDocumentData(), workflowDocument.getDocumentName());
					}
					DocumentContent sigDoc = new DocumentContent(workflowDocument.getSignature(), workflowDocument.getName());
					// Of the verification result, only the report bytes under verificationreport
					// are kept.
					Map<String,? extends Object> reportPdfmap = (Map<String,? extends Object>) createVerificationReport(null, origDoc, sigDoc, (byte[][]) null, true, null, false, getReportLocaleData(getLocale(), ctx, con), con);
					
					byte[] verificationReportBytes = (byte[]) reportPdfmap.get("verificationreport");
					DocumentContent verificationReportDoc = new DocumentContent(verificationReportBytes, workflowDocument.getName()+"-report.pdf");

					documentInfoMap.put("download-report", verificationReportDoc);
				}
				else
				{
					throw new RestException("Cannot download signature verification report of document '"+workflowDocumentId+"' as it was not signed.", 400);
				}
			}
		}
		else
		{
			DocumentContent downloadedDoc;
			// The signed content is preferred and the document data is the fallback. A document
			// with neither fails with 500.
			if (workflowDocument.getSignature() != null)
			{
				downloadedDoc = new DocumentContent(workflowDocument.getSignature(), workflowDocument.getName());
			}
			else if (workflowDocument.getDocumentData() != null)
			{
				downloadedDoc = new DocumentContent(workflowDocument.getDocumentData(), workflowDocument.getDocumentName());
			}
			else 
			{
				throw new RestException("Cannot download signature of document '"+workflowDocumentId+"' (or document) as it does not have content.", 500);
			}
			documentInfoMap.put("download", downloadedDoc);
		}
		
		// Only page views with pageNo set are logged as document checks. The external user's
		// e-mail address is added when the session is an ExternalSession, and a logging failure
		// turns the response into a 500.
		if (pageNo != null)
		{
			//no page number specified is a download document -> no logging
			WorkflPfDocChLogDao wflPfDocChLogDao = new WorkflPfDocChLogDao(ctx, getIdentityProvider());
			try
			{
				String username = null;
				if (session instanceof ExternalSession)
				{	
					username = ((ExternalSession) session).getEmailAddress();
				}
				wflPfDocChLogDao.logDocCheck(workflowDocument.getId(), workflowPfStepId, getEffectiveUserId(), username, con);
			}
			catch (SQLException | BoException | ServiceException e)
			{
				Logger.logException(e);
				throw new RestException("Error while checking/creating log entry for document check requests", 500);
			}
		}
		return documentInfoMap;
	}

	private final Map<String, Object> listPortfolioDocuments(Long portfolioId, Long workflowPfStepId, RequestContext ctx, Connection con) throws SQLException, SecSignerException, RestException
	{
		WorkflPortfolio pfl = getPortfolio(portfolioId, ctx, con);
		
		// The list right is checked for the portfolio and step before any document is loaded.
		checkPortfolioAccess(pfl, workflowPfStepId, "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentList", true, true, ctx, con);
		
		List<? extends DocumentTemplate> documents = new WorkflDocumentDao(ctx, getIdentityProvider()).findByPortfolio(portfolioId, false, con);
		
		// if a workflow step is given, return only the documents
		// that are also in the signer document list.
		if (workflowPfStepId != null)
		{
			List<WflPfStepSigner> pfStepList = new WorkflowPfStepSignerDao(ctx, DaoConfig.create()).findByStepAndSigner(portfolioId, workflowPfStepId, con);
			WflPfStepSigner pfStep = pfStepList.get(0);
			
			// get visible document IDs for the signer document list ID
			List<Long> docIds = PortfolioDownloads.filterDocumentIds(pfl, pfStep.getWorkflPfStepId(), documents.stream().map(DocumentTemplate::getId).collect(Collectors.toList()), true, false, session, ctx, con);
			documents = documents.stream().filter(doc -> docIds.contains(doc.getId())).collect(Collectors.toList());
		}
		return toDocumentMaps(documents, ctx, con);
	}

	private final Map<String, Object> createWorkflowDocument(RequestContext ctx, Connection con) 	throws SQLException, SecSignerException, SecResultException
	{
		List<DocumentContent> newClientFiles = ctx.getRequestData().getRequest().getAllFiles();
		// At least one uploaded file is required. The template ID is read from workflowid or
		// templateid, and the other IDs and the pattern map come from the request parameters.
		if (newClientFiles == null || newClientFiles.isEmpty()) 
		{
			throw new ServiceException("Error while creating workflow document. No documents uploaded.");
		}
		else 
		{
			Long templateId = getParamLong("workflowid", "templateid");
			Long portfolioId = getParamLong("portfolioid");
			Long documentTypeId = getDocumentTypeId(ctx, con);
			Long documentPatternId = getParamLong("docpatternid");
			
			String clientIdentifier = getClientIdentifier(ctx, con);
			@SuppressWarnings("rawtypes")
			Map requestParams = getParams();
			Map<String, String> documentPatterns = MapHelper.getStringMap(requestParams, "documentPatterns");
			
			return createDocuments(templateId, portfolioId, clientIdentifier, documentTypeId, documentPatternId, newClientFiles, documentPatterns, ctx, con);
		}
	}

	private final void exchangeDocument(@NotNull Long documentId, RequestContext ctx, Connection con) throws SQLException, SecSignerException, RestException
	{
		Objects.requireNonNull(documentId, "Given ID of the document to be exchanged must not be null.");
		WorkflDocumentDao documentDao = new WorkflDocumentDao(ctx, getIdentityProvider());
		// The stored document is loaded before the access check, because the check needs the
		// portfolio taken from its orgId.
		WorkflDocument documentToExchange = documentDao.findDocument(documentId, true, con);
		
		WorkflPortfolio pfl = getPortfolio(documentToExchange.getOrgId(), ctx, con);
		checkPortfolioAccess(pfl, null,  "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.updateWorkflowPortfolioDocument", false, true, ctx, con);
			
		// The replacement starts without a signed document, invalidation date or stored file
		// names. Only the new upload's content and names are set below.
		WorkflDocument newDocument = new WorkflDocument();
		newDocument.setSignedDocument((byte[])null); // the signed document is reset
		newDocument.setDateInvalidated(null);
		newDocument.setOrigDocStoredFile(null);
		newDocument.setDocStoredFileName(null);
		newDocument.setUpdateNullAttributes("signature", "signatureSize", "signatureName", "sigStoredFileName");
		
		List<DocumentContent> newClientFiles = ctx.getRequestData().getRequest().getAllFiles();
		if (newClientFiles == null || newClientFiles.isEmpty()) 
		{
			throw new ServiceException("Error while creating workflow document. No documents uploaded.");
		}
		// Only the first uploaded file is used; any extra files are logged and ignored.
		if (newClientFiles.size() > 1)
		{
			Logger.logWarning("More than one document uploaded. Only the first one will be used for the exchange.");
		}
		
		newDocument.setPortfolioId(documentToExchange.getOrgId());
		newDocument.setOrigDocName(newClientFiles.get(0).getName());
		newDocument.setDocument(newClientFiles.get(0).getContent());
		newDocument.setDocumentName(newClientFiles.get(0).getName());
		newDocument.setOrigDocument(newClientFiles.get(0).getContent());
		// The version is the content length in bytes, so a 2048-byte upload gets version 2048.
		newDocument.setVersion(newClientFiles.get(0).getContent().length);
		
		try
		{
			documentDao.updateDocumentFiles(documentToExchange, newDocument, con);
		}
		catch (IOException e)
		{
			throw new ServiceException("Error while exchanging document: ", e);
		}
		// The number of access entries for the old document is returned as changedEntries, and
		// documentChanged runs only after the files were updated.
		int changedProzessesDocumentAccess = updateForExchangedDocument(pfl, documentToExchange, newDocument, ctx, con);
		
		result = new HashMap<String, Object>();
		result.put("changedEntries", (long)changedProzessesDocumentAccess);
		
		documentChanged(pfl, documentToExchange.getId(), ctx, con);
	}

	private final Map<String, Object> verifyUploadedDocuments(String requiredAdmissionProfessionOId, boolean ignoreOcspResponseInSig, RequestContext ctx, Connection con) throws SQLException, SecSignerException, SecResultException
	{
		requireRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentVerificationDetails", ctx, con);
		
		List<DocumentContent> clientDocuments = ctx.getRequestData().getRequest().getAllFiles();
		if (clientDocuments == null || clientDocuments.isEmpty()) 
		{
			throw new RestException("Cannot verify documents. No documents uploaded.", 400);
		}
		
		Map<String, Object> results = new HashMap<String, Object>();
		for (DocumentContent clientDoc : clientDocuments)
		{
			Logger.logTrace("Verify uploaded document '"+clientDoc.getName()+"'.");

			WorkflDocument dummyWorkflDoc = new WorkflDocument();
			//create an id for the dummy workflow documents which is a negative number (to ensure that is not colliding with an id from the database)
			dummyWorkflDoc.setId(-1L*Math.abs(RequestContext.getRandom().nextLong()));
			dummyWorkflDoc.setOrigDocStoredFile(clientDoc.getName());
			dummyWorkflDoc.setSignedDocument(clientDoc.getContent());

			Map<String, Object> docVerification = verifyDocument(dummyWorkflDoc, true, requiredAdmissionProfessionOId, ignoreOcspResponseInSig, ctx, con);
			// Results are keyed by file name, so two uploads with the same name leave only the
			// later verification.
			results.put(clientDoc.getName(), docVerification);
		}
		return results;
	}

	private final Map<String, Object> updateTemplateDocument(Long documentId, RequestContext ctx, Connection con) throws SQLException, SecSignerException, RestException
	{
		// No portfolio or step is passed to this access check; only the update right is named.
		checkPortfolioAccess(null, null,  "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.updateWorkflowPortfolioDocument", false, true, ctx, con);
		
		WorkflDocument newDocument = new WorkflDocument();
		// The target ID comes from the URL only, because the posted attributes are read without an
		// ID.
		newDocument.setId(documentId);
		
		// document data sent by the REST client
		WorkflDocument documentToExchange = readDocumentFromRequest(null, true, ctx, con);

		WorkflDocumentDao documentDao = new WorkflDocumentDao(ctx, getIdentityProvider());
		try
		{
			documentDao.update(documentToExchange, newDocument, con);
		}
		catch (BoException e)
		{
			throw internalError("Cannot update workflow template document", e);
		}
		
		// The response is the attribute map of the ID-only object merged with the posted
		// attributes, not a reload from the database.
		return toAttributeMap(BaseDao.mergeBo(newDocument, documentToExchange, true));
	}

	// maps each document by its document ID
	protected Map<String, Object> toDocumentMaps(List<? extends DocumentTemplate> docs, RequestContext ctx, Connection con)
	{
		// The LinkedHashMap keeps the input order. A null list gives an empty map, and documents
		// with the same document ID overwrite each other.
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		if (docs != null)
		{
			for (DocumentTemplate doc : docs)
			{
				result.put(String.valueOf(doc.getDocumentId()), toDocumentMap(doc, ctx, con));
			}
		}
		return result;
	}
	
	private final Map<String, Object> toDocumentMap(DocumentTemplate doc, RequestContext ctx, Connection con)
	{
		Map<String, Object> map = toAttributeMap(doc);
		// These puts come after toAttributeMap, so id and contextid replace any attributes with
		// the same names.
		map.put("id", doc.getDocumentId());
		map.put("contextid", doc.getWorkflowId());
		map.put("errorloading", doc.isDeletable());
		
		// For workflow documents, the modifier ID is looked up as a form instance. When one is
		// found, the form definition and instance data are added; lookup errors are only logged
		// and the map is still returned.
		if (doc instanceof WorkflDocument && doc.getModifierId() != null)
		{
			try
			{
				FormInstanceService formInstanceService = new FormInstanceService(ctx, getIdentityProvider());
				FormInstance formInstance = formInstanceService.getFormInstance(doc.getModifierId(), con);
				if (formInstance != null)
				{
					Map<String, Object> formMap = new FormDao(ctx, getIdentityProvider()).toMap(formInstance.getFormId(), this, getSessionOrgId(), con);
					map.put("form", formMap);
					map.put("formInstance", formInstanceService.buildInstanceMap(formInstance, con));
				}
			}
			catch (SQLException | SecSignerException e)
			{
				Logger.logWarning("Cannot add form and formInstance to WorkflowDocument map");
			}
		}
		return map;
	}

	@Override
	public StringBuilder createHtml()
	{
		return null;
	}

	/** The locale data of a verification report: the workflow settings, the organization and the language of the report. */
	protected static final class ReportLocaleData
	{
		/**
		 * The fields are fixed at construction and are read directly by createVerificationReport
		 * in the enclosing class.
		 */
		private final WorkflowConf conf;
		private final Long orgId;
		private final String language;

		ReportLocaleData(WorkflowConf conf, Long orgId, String language)
		{
			this.conf = conf;
			this.orgId = orgId;
			this.language = language;
		}
	}

	protected ReportLocaleData getReportLocaleData(Locale locale, RequestContext ctx, Connection con) throws SecSignerException, SQLException, SecResultException
	{
		// Both the workflow settings and the organization come from the session's organization,
		// and a null locale gives a null language.
		return new ReportLocaleData(loadWorkflowConf(getSessionOrgId(), ctx, con), getSessionOrgId(), locale != null ? locale.getLanguage() : null);
	}

	// verifies the signature (and the detached document) and creates the report in the given locale
	protected Map<String, Object> createVerificationReport(SignatureDocument document, DocumentContent origDoc, DocumentContent sigDoc, byte[][] ocspResponses, boolean generateReport, String requiredAdmissionProfessionOId, boolean ignoreOcspResponseInSig, ReportLocaleData localeData, Connection con) throws ServiceException
	{
		// The orgId of the locale data is passed for two arguments of verifySignature.
		return PortfolioDownloads.verifySignature(document, origDoc, sigDoc, ocspResponses, generateReport, requiredAdmissionProfessionOId, ignoreOcspResponseInSig, localeData.conf, localeData.orgId, localeData.orgId, localeData.language, con);
	}

	protected Map<String, Object> verifyDocument(WorkflDocument document, boolean generateReport, String requiredAdmissionProfessionOId, boolean ignoreOcspResponseInSig, RequestContext ctx, Connection con) throws SecSignerException, SQLException, SecResultException
	{
		// Only the signature content, labelled with the document label, is verified: no document
		// data, no OCSP responses, and the report is in the request locale.
		DocumentContent sigDoc = new DocumentContent(document.getSignature(), document.getLabel());
		return createVerificationReport(null, null, sigDoc, (byte[][]) null, generateReport, requiredAdmissionProfessionOId, ignoreOcspResponseInSig, getReportLocaleData(getLocale(), ctx, con), con);
	}

	// the document attributes posted by the client; without ID, as the ID is the one of the URL
	protected WorkflDocument readDocumentFromRequest(WorkflDocument document, boolean withoutId, RequestContext ctx, Connection con) throws RestException
	{
		try
		{
			// Request parameters fill the given document, or a new one when null. An unknown
			// attribute becomes a 400.
			WorkflDocument read = BaseDao.fillBoFromMap(getParams(), document != null ? document : new WorkflDocument());
			if (withoutId)
			{
				// Clearing the ID keeps a posted id from overriding the one in the URL.
				read.setId(null);
			}
			return read;
		}
		catch (AttributeNotFoundException e)
		{
			throw new RestException("Cannot read the workflow document from the request: " + e.getMessage(), 400);
		}
	}

	protected Long getDocumentTypeId(RequestContext ctx, Connection con)
	{
		return getParamLong("documenttypeid", "typeid");
	}

	// the address of the client that uploads the documents
	protected String getClientIdentifier(RequestContext ctx, Connection con)
	{
		InetAddress clientAddress = getClientAddress();
		// Returns the textual IP address, or null when the client address is unknown.
		return clientAddress != null ? clientAddress.getHostAddress() : null;
	}

	protected Map<String, Object> createDocuments(Long workflowId, Long portfolioId, String clientIdentifier, Long documentTypeId, Long documentPatternId, List<DocumentContent> files, Map<String, String> documentPatterns, RequestContext ctx, Connection con) throws SecResultException, SecSignerException, SQLException
	{
		// clientIdentifier and documentPatternId appear only in this log line, and the documents
		// are created with null for two of the portfolio arguments.
		Logger.logInfo("Create " + files.size() + " workflow documents (document pattern " + documentPatternId + ") uploaded by '" + clientIdentifier + "'.");
		return createDocumentsForPortfolio(workflowId, portfolioId, null, null, documentTypeId, files, documentPatterns, ctx, con);
	}

	// the access entries of the steps to the exchanged document now stand for its new content
	protected int updateForExchangedDocument(WorkflPortfolio pfl, WorkflDocument oldDocument, WorkflDocument newDocument, RequestContext ctx, Connection con) throws SQLException, SecSignerException
	{
		WorkflPfDocAccess example = new WorkflPfDocAccess();
		example.setWorkflPortfolioId(pfl.getId());
		example.setWorkflDocumentId(oldDocument.getId());
		// Only counts the access entries of the portfolio that point to the old document ID;
		// nothing is changed here.
		return new WorkflPfDocAccessDao(ctx, getIdentityProvider()).findByExample(example, con).size();
	}

	protected void documentChanged(WorkflPortfolio pfl, Long documentId, RequestContext ctx, Connection con)
	{
		// Only logs the exchange; subclasses can override this to react to it.
		Logger.logInfo("The document with ID '" + documentId + "' of the portfolio with ID '" + pfl.getId() + "' was exchanged.");
	}

	protected Map<String, Object> toAttributeMap(DocumentTemplate doc)
	{
		// The document is cast to BusinessObject, so every DocumentTemplate passed here must also
		// be one.
		return BaseDao.toMap((BusinessObject) doc, false, true);
	}
}
