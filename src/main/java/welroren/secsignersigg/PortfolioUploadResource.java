/*
 * Serves document uploads for an external signer's portfolio step. GET and POST both require an
 * ExternalSession and a Portfolio path parameter. They take the portfolio and workflow step ids
 * from that session, not from the URL. GET lists the step's requested documents together with the
 * step's upload note. POST checks the multipart files in "upload_document", writes and scans them,
 * then stores one relation row and one data row per file.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPfUpDocDat;
import welroren.workflow.bo.WorkflowConf;

public class PortfolioUploadResource extends WorkflowPortfolioBase 
{

	@Override
	protected Set<Integer> allowedMethods() 
	{
		return methodsGetPostPut;
	}
	
	@Override
	public boolean isAuthenticated()
	{
		// External sessions count as authenticated without a login check. Any other session must
		// be non-null and logged in.
		if (this.session instanceof ExternalSession) {
			return true;
		} else {
			return this.session != null  && this.session.isLoggedIn();
		}
	}
	
	@Override
	protected void doGet(RequestContext ctx, Connection con) 
		throws SQLException, SecSignerException, SecResultException 
	{
		// The session type is checked before the path is looked at, so a non-external session
		// fails even when the URL is valid.
		checkExternalSession();
		
		if (this.hasPathParam(new String[]{"Portfolio"})) {
			this.result = getUploadDocuments(ctx, con);
		} else {
			throw wrongParameterCount();
		}
	}
	
	private final void checkExternalSession()
		throws SecSignerException 
	{
		if (this.session instanceof ExternalSession) {
			// everything is fine.
		} else {
			throw new SecSignerException("Error, expected a SignaturePortalExternSession, but got " + session.getClass());
		}
	}

	
	/**
	 * The step is loaded before the try block, so an SQLException from findById propagates
	 * unwrapped. Later SQLExceptions are logged and rethrown as SecResultException. The result map
	 * always has "uploaddocuments", which is an empty list when nothing is found. "uploadnote" is
	 * added only when the note is non-empty.
	 */
	private final Map<String, Object> getUploadDocuments(RequestContext ctx, Connection con) 
		throws SQLException, SecSignerException, SecResultException 
	{
		final ExternalSession extSess = (ExternalSession)this.session;

		final WorkflPfStepDao portfolioStepDao = new WorkflPfStepDao(ctx, getIdentityProvider());
		final WorkflPfStep ps = portfolioStepDao.findById(extSess.getWorkflowStepId() ,con );
		
		UploadDocRequestDao uploadDocDao = new UploadDocRequestDao(ctx, getIdentityProvider());
		try {
			List<SignedDocumentTo> docs = uploadDocDao.findSignedDocuments(
					extSess.getWorkflowStepId(), extSess.getPortfolioId(), con);
			
			Map<String,Object> result = new HashMap<String, Object>();
			List<Map<String,Object>> tmpList = new ArrayList<Map<String,Object>>();
			
			if(StringUtil.isNotEmpty(ps.getUploadNote())){
				result.put("uploadnote", ps.getUploadNote());
			}
			
			// The list goes into the map before it is filled. The map holds the same reference, so
			// the entries added below show up in the result.
			result.put("uploaddocuments", tmpList);
			
			if (CollectionUtils.isNotEmpty(docs)) {
				for (SignedDocumentTo signedDocumentTo : docs) {
					
					tmpList.add(toDocumentMap(signedDocumentTo,con));
					
				}
				
			}
			
			return result;
		} catch (SQLException e) {
			Logger.logException(e);
			throw new SecResultException("Error while fetching upload documents for portfolio " + extSess.getPortfolioId() +
					" Reason: " + e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * "hasdocumentdata" is true when there is at least one attachment. "documentfilename" is the
	 * first attachment's file name, or null when there are no attachments.
	 */
	public static Map<String,Object> toDocumentMap(SignedDocumentTo signedDocumentTo,Connection con){
		Map<String,Object> tmp = new HashMap<String, Object>();
		
		tmp.put("id", signedDocumentTo.getDocumentSerial());
		tmp.put("documentname", signedDocumentTo.getDocumentName());
		tmp.put("documentindex", signedDocumentTo.getTotalSize());
		tmp.put("isuploadrequired", signedDocumentTo.getComplete());
		tmp.put("hasdocumentdata", !signedDocumentTo.getAttachments().isEmpty());
		tmp.put("documentfilename", signedDocumentTo.getAttachments().isEmpty() ? null : 
			signedDocumentTo.getAttachments().get(0).getFileName());
		
		return tmp;
	
	}
	
	@Override
	protected void doPost(RequestContext ctx, Connection con) 
		throws SecSignerException, SecResultException 
	{
		if (isUsingRestDefaults()) {
			checkExternalSession();
			
			if (this.hasPathParam(new String[]{"Portfolio"})) {
				// The first path parameter value is parsed as the upload request id that every
				// stored row is linked to.
				Long uploadRequestId = getPathParamLong(0);
				uploadDocuments(uploadRequestId, ctx, con);
			} else {
				throw internalError("Only POST with url parameter Portfolio is supported");
			}
		} else throw wrongParameterCount();
	}
	
	/**
	 * The order matters: a processed step is refused first, then an empty upload, then any file
	 * with a disallowed extension. Only then are files written, scanned and stored. Every
	 * exception in the try, including the 400 SecResultExceptions, is logged and rethrown as a
	 * SecSignerException carrying its message.
	 */
	private final void uploadDocuments(Long upLoadId, RequestContext ctx, Connection con) 
		throws SecSignerException 
	{
		final ExternalSession extSess = (ExternalSession)this.session;

		try {
			final WorkflowConf workflowConf = this.getWorkflowConf(getSessionOrgId(), ctx, con);
			final WorkflPfStep ps = getPortfolioStep(extSess.getWorkflowStepId(),ctx,con);
			if(ps.getProcessed()){
				throw new SecResultException("Error while processing upload document, workflowstep was already processed", 400);
			}
			final List<DocumentContent> files = getRequest().getFiles("upload_document",false);

			if (CollectionUtils.isEmpty(files)) {
				throw new SecResultException("Error while processing upload document, no document was received", 400);
			}
	
			final List<WorkflPfUpDocDat> documents = new ArrayList<WorkflPfUpDocDat>();
	
			for (DocumentContent docContent : files) {
				String fileExt = StringUtil.nonNullOrEmpty(EnvPathUtils.getExtension(docContent.getName(), false));
				// The allowed list is read per file from the workflow setting. A blank setting
				// gives an empty list, which allows every extension. Matching goes through
				// caseInsensitiveList, so the setting "pdf, PNG" accepts a "png" file.
				List<String> allowedExt = StringUtil.splitTrimmed(workflowConf.getSetting("alloweduplfileext"), ",");
				if (CollectionUtils.isNotEmpty(allowedExt)) {
					if (!CollectionUtils.caseInsensitiveList(allowedExt).contains(fileExt)) {
						throw new SecResultException("Error while processing upload document, filetype '" + fileExt + "' " +
								"is not supported. Please change the setting " + "alloweduplfileext", 400);
					}
				}
	
				WorkflPfUpDocDat documentDat = new WorkflPfUpDocDat();
				documentDat.setDocumentData(docContent.getContent());
				documentDat.setOriginalFileExt(fileExt);
				documentDat.setWorkflPfUpldDocId(upLoadId);
				// The index is the file's position in the upload list, so the third file gets 2.
				// indexOf returns the first equal element's position.
				documentDat.setDocumentIndex(Long.valueOf(files.indexOf(docContent)));
	
				documents.add(documentDat);
			}
			
			// write and scan files
			writeAndScanUploads(files, ctx, con);
			// The relation row, which carries only the upload request id, is inserted before the
			// per-file data rows are saved.
			UploadDocDatDao uploadDao = new UploadDocDatDao(ctx, getIdentityProvider());
			WorkflPfUpDocDat relation = new WorkflPfUpDocDat();
			relation.setWorkflPfUpldDocId(upLoadId);
			uploadDao.insert(relation, con);
			uploadDao.saveAll(documents, con);

		} catch (Exception e) {
			Logger.logException(e);
			throw new SecSignerException("Error while receiving upload document related to portfolio " + extSess.getPortfolioId() +
					" Reason: " + e.getLocalizedMessage(), e);
		}
		
	}

	@Override
	protected void doDelete(RequestContext ctx, Connection con) 
		throws SecResultException 
	{
		throw methodNotAllowed();
	}

	@Override
	public StringBuilder createHtml() 
	{
		// This resource has no HTML view.
		return null;
	}


}
