package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflRevsnDoc;

/**
 * Resource for a workflow revision document, including the download of its content or signature.
 */
public class RevisionDocumentHandler extends PortfolioDocumentResource {

	@Override
	protected Set<Integer> allowedMethods() {
		return readMethodSet;
	}

	@Override
	protected void doGet(RequestContext rcontext, Connection dbc) throws SQLException, SecSignerException, SecResultException {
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

	private final Map<String,Object> buildRevisionResult(Long revisionDocGuid, Number height, Float scaleFactor, RequestContext rcontext, Connection dbc) throws SQLException, SecSignerException, SecResultException {
		RevsnDocDao revdocdao = new RevsnDocDao(rcontext, getIdentityProvider());
		WorkflRevsnDoc entry = revdocdao.getRevisionDoc(revisionDocGuid, true, dbc);
		if (entry == null)
			throw notFound("workflow revision document", revisionDocGuid);

		Map<String,Object> result = documentToMap(entry);
		Map<String,Object> addresult = getDocumentInfo(entry, height, scaleFactor, true, false, height != null, rcontext, dbc);
		result.putAll(addresult);

		if (isDownloadRequest()) {
			if (hasQueryParam("download-sig")) {
				if (entry.getSignatureBytes() != null || entry.getSignatureValue() != null) {
					byte[] sigbytes;
					try {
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
			else if (hasQueryParam("download")) {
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

	private final Map<String,Object> exchangeDocument(Long revisiongid, RequestContext rcontext, Connection dbc) throws SQLException, SecSignerException, SecResultException {
		ensureRevisionAccess(revisiongid, rcontext, dbc);

		RevsnDocDao revdocDao = new RevsnDocDao(rcontext, getIdentityProvider());
		WorkflRevsnDoc ftsdoc = revdocDao.loadRevisionDoc(revisiongid, false, false, dbc);
		return getDocumentResult(ftsdoc, rcontext, dbc);
	}
}
