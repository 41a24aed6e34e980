/*
 * Serves GET requests for one workflow revision document: its attributes and document info, and in
 * a download step its content or signature. With one path parameter the revision is looked up by
 * that id. With two, the second id is used, and the revision's workflow document is first checked
 * for visibility. POST and DELETE are always refused, and every GET first passes
 * checkDocumentAccess.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflRevsnDoc;

/**
 * Resource for a workflow revision document, including the download of its content or signature.
 */
public class RevisionDocumentHandler extends PortfolioDocumentResource {

	@Override
	protected Set<Integer> allowedMethods() {
		return getOnlyMethods;
	}

	@Override
	protected void doGet(RequestContext rcontext, Connection dbc) throws SQLException, SecSignerException, SecResultException {
		// Access is checked before the path is parsed, so the parameter count is validated only
		// after the access check.
		checkDocumentAccess(rcontext, dbc);
		if (getPathParamCount() == 1) {
			Long revgid = getPathParamLong(0);
			result = buildRevisionResult(revgid, null, null, rcontext, dbc);
		}
		else if (getPathParamCount() == 2) {
			Long revgid = getPathParamLong(1);
			result = exchangeDocument(revgid, rcontext, dbc);
		}
		else
			throw wrongParameterCount();
	}

	@Override
	protected void doPost(RequestContext rcontext, Connection dbc) throws SecResultException {
		throw methodNotAllowed();
	}

	@Override
	protected void doDelete(RequestContext rcontext, Connection dbc) throws SecResultException {
		throw methodNotAllowed();
	}

	/**
	 * height and scaleFactor are passed through to getDocumentInfo; a null height also sets its
	 * sixth flag to false, which is what the one caller does.
	 */
	private final Map<String,Object> buildRevisionResult(Long revisionDocGuid, Number height, Float scaleFactor, RequestContext rcontext, Connection dbc) throws SQLException, SecSignerException, SecResultException {
		RevsnDocDao revdocdao = new RevsnDocDao(rcontext, getIdentityProvider());
		WorkflRevsnDoc entry = revdocdao.getRevisionDoc(revisionDocGuid, true, dbc);
		if (entry == null)
			throw notFound("workflow revision document", revisionDocGuid);

		Map<String,Object> result = toAttributeMap(entry);
		Map<String,Object> addresult = getDocumentInfo(entry, height, scaleFactor, true, false, height != null, rcontext, dbc);
		result.putAll(addresult);

		// In a download step one of download-sig or download must be given. download-sig wins when
		// both are, and neither is a 400 error.
		if (isDownloadStep()) {
			if (hasParameter("download-sig")) {
				// A revision counts as signed when it has either a signature or a code.
				if (entry.getSignature() != null || entry.getCode() != null) {
					byte[] sigbytes;
					try {
						// A prefix length of Integer.MAX_VALUE asks for the whole signature data
						// at once.
						sigbytes = WorkflDocumentDao.readSignatureDataPrefix(entry, Integer.MAX_VALUE);
					} catch (Exception e) {
						Logger.logException(e);
						throw new SecSignerException("Could not read the workflow revision signature with ID " + entry.getId() + " to download it: " + e.getMessage());
					}
					DocumentContent docContent = new DocumentContent(sigbytes, entry.getSignatureFileName());
					result.put("download-sig", docContent);
				}
				else
					throw new SecResultException("Cannot download signature of revision document '" + revisionDocGuid + "' as it was not signed.", 400);
			}
			else if (hasParameter("download")) {
				byte[] documentdata;
				try {
					documentdata = WorkflDocumentDao.readDocumentDataPrefix(entry, Integer.MAX_VALUE);
				} catch (Exception e) {
					Logger.logException(e);
					throw new SecSignerException("Could not read the workflow revision document with ID " + entry.getId() + " to download it: " + e.getMessage());
				}
				DocumentContent docContent = new DocumentContent(documentdata, entry.getDocumentName());
				result.put("download", docContent);
			}
			else
				throw new SecResultException("Cannot download portfolio as this is just a single document. Use /rest/signatureportal/v1/SPPortfolio/<portfolioid>", 400);
		}

		return result;
	}

	/**
	 * The revision is loaded once for the access check and again here; a missing revision has
	 * already failed in ensureRevisionAccess.
	 */
	private final Map<String,Object> exchangeDocument(Long revisiongid, RequestContext rcontext, Connection dbc) throws SQLException, SecSignerException, SecResultException {
		ensureRevisionAccess(revisiongid, rcontext, dbc);

		RevsnDocDao revdocDao = new RevsnDocDao(rcontext, getIdentityProvider());
		WorkflRevsnDoc ftsdoc = revdocDao.getRevisionDoc(revisiongid, false, dbc);
		return getDocumentResult(ftsdoc, rcontext, dbc);
	}

	// the revision document belongs to a workflow document that the user may see
	private final void ensureRevisionAccess(Long revisionDocId, RequestContext rcontext, Connection dbc) throws SQLException, SecSignerException, SecResultException {
		WorkflRevsnDoc revision = new RevsnDocDao(rcontext, getIdentityProvider()).getRevisionDoc(revisionDocId, false, dbc);
		if (revision == null)
			throw notFound("workflow revision document", revisionDocId);
		WorkflPortfolio pfl = getPortfolio(getDocument(revision.getWorkflDocumentId(), false, rcontext, dbc).getOrgId(), rcontext, dbc);
		// The returned list of visible ids is ignored here.
		getVisibleDocumentIds(pfl, null, Collections.singletonList(revision.getWorkflDocumentId()), "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentDetails", true, true, rcontext, dbc);
	}

	/**
	 * Same attribute and document-info map as the one-parameter case, but without height, scale or
	 * download handling.
	 */
	private final Map<String,Object> getDocumentResult(WorkflRevsnDoc revision, RequestContext rcontext, Connection dbc) throws SQLException, SecSignerException, SecResultException {
		Map<String,Object> result = toAttributeMap(revision);
		result.putAll(getDocumentInfo(revision, null, null, true, false, false, rcontext, dbc));
		return result;
	}
}
