/*
 * Serves GET downloads of a single archived document, or of its verification report, by document
 * ID. Both paths load the document and then its portfolio. They answer not found when the
 * portfolio is missing or belongs to an organization other than the session's, and they require
 * the archive right when the caller is not the portfolio owner. The content is returned under
 * "download". updateDownloadCounts then advances the portfolio fetch count and, for documents, the
 * per-document download count. POST and DELETE are rejected.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.archive.bo.ArchDocument;
import welroren.archive.bo.ArchPortfolio;

public class ArchiveDocumentDownloadResource extends BaseRestResource {

    // Shared by all instances to serialize document downloads
    private static final Object lock = new Object();

    @Override
    protected Set<Integer> allowedMethods() {
        return getOnlyMethods;
    }

    @Override
    protected void doGet(RequestContext serviceCtx, Connection conn) throws RestException {
        // Both literals only have to appear among the path parameters. The count check below then
        // requires exactly three, as in Download, an ID and Document.
        if (hasPathParam(new String[]{"Download"}) && hasPathParam(new String[]{"Document"})) {
            if (getPathParamCount() == 3) { // /Download/<Id>/Document
                try {
                    // Only one thread at a time can execute this
                    synchronized (lock) {
                        result = prepareDocumentDownload(getPathParamLong(0), serviceCtx, conn);
                    }
                } catch (JsonParseException ex) {
                    // A JsonParseException raised while preparing the download is reported as an
                    // internal error instead of being passed on.
                    throw internalError("Cannot parse archive document JSON.");
                }
            } else {
                throw wrongParameterCount();
            }
        } else if (hasPathParam(new String[]{"Download"}) && hasPathParam(new String[]{"Report"})) {
            if (getPathParamCount() == 3) { // /Download/<Id>/Report
                // Report downloads run outside the lock because they neither check nor raise a
                // document's download count. Only the portfolio fetch count can advance.
                result = prepareReportDownload(getPathParamLong(0), serviceCtx, conn);
            } else {
                throw wrongParameterCount();
            }
        } else {
            throw wrongParameterCount();
        }
    }

    @Override
    protected void doPost(RequestContext serviceCtx, Connection conn) throws RestException {
        throw methodNotAllowed();
    }

    @Override
    protected void doDelete(RequestContext serviceCtx, Connection conn) throws RestException {
        throw methodNotAllowed();
    }

    @Override
    public StringBuilder createHtml() {
        // Returns null because this resource renders no HTML page, only the download result.
        return null;
    }

    private Map<String, Object> prepareDocumentDownload(Long documentId, RequestContext serviceCtx, Connection conn) throws RestException, JsonParseException {
        ArchPortfolioManager archPortfolioDao = new ArchPortfolioManager(serviceCtx, getIdentityProvider());
        ArchDocumentDao archDocumentDao = new ArchDocumentDao(serviceCtx, getIdentityProvider());
        ArchDocument archDocument = archDocumentDao.findDocument(documentId, conn);
        if (archDocument == null) {
            throw notFound("ArchDocument", documentId);
        }
        ArchPortfolio archPortfolio = archPortfolioDao.findById(archDocument.getArchPortfolioId(), conn);
        // A portfolio from another organization gets the same not-found answer as a missing one,
        // so the response does not reveal that the ID exists.
        if (archPortfolio == null || !archPortfolio.getOrgId().equals(getSessionOrgId())) {
            throw notFound("ArchPortfolio", archDocument.getArchPortfolioId());
        } else {
            checkPortfolioAccess(archPortfolio, serviceCtx, conn);
            Long downloadCount = ArchDocumentDao.getDownloadCount(archDocument);
            Boolean allowRes = getBoolParam(new String[]{"alwaysAllowDownload"});
            // A stored count of 0 lets the request through. A count of 1 or more is refused with
            // 403 unless alwaysAllowDownload is true; an absent or false parameter refuses.
            if (downloadCount > 0 && (allowRes == null || !allowRes)) {
                throw new RestException("Cannot download document as it was already downloaded.", 403);
            }
            DocumentContent httpResponse = new DocumentContent(archDocument.getDocument(), archDocument.getDocumentName());
            Map resultMap = new HashMap();
            resultMap.put("download", httpResponse);
            // The counts are written after the content is built and while the caller still holds
            // the lock. When the update takes place, the next request sees the raised count.
            updateDownloadCounts(conn, serviceCtx, archPortfolioDao, archPortfolio, archDocument);
            return resultMap;
        }
    }

    private Map<String, Object> prepareReportDownload(Long documentId, RequestContext serviceCtx, Connection conn) throws RestException {
        ArchPortfolioManager archPortfolioDao = new ArchPortfolioManager(serviceCtx, getIdentityProvider());
        ArchDocumentDao archDocumentDao = new ArchDocumentDao(serviceCtx, getIdentityProvider());
        ArchDocument archDocument = archDocumentDao.findDocument(documentId, conn);
        if (archDocument == null) {
            throw notFound("ArchDocument", documentId);
        }
        ArchPortfolio archPortfolio = archPortfolioDao.findById(archDocument.getArchPortfolioId(), conn);
        if (archPortfolio == null || !archPortfolio.getOrgId().equals(getSessionOrgId())) {
            throw notFound("ArchDocument", documentId);
        }
        checkPortfolioAccess(archPortfolio, serviceCtx, conn);
        byte[] report = archDocument.getValidationRepDoc();
        if (report == null) {
            throw new RestException("Cannot download report: No report available");
        }
        // For example, if stripExtension turns "contract.pdf" into "contract", the report is named
        // "contract-verification-report.pdf".
        String filename = EnvPathUtils.stripExtension(archDocument.getDocumentName()) + "-verification-report.pdf";
        DocumentContent httpResponse = new DocumentContent(report, filename);
        Map resultMap = new HashMap();
        resultMap.put("download", httpResponse);
        // Passing null skips the per-document count, so a report can be fetched again and again
        // without hitting the once-only rule.
        updateDownloadCounts(conn, serviceCtx, archPortfolioDao, archPortfolio, null);
        return resultMap;
    }

    // If archDocument is null, only the fetch count of the portfolio is updated
    private void updateDownloadCounts(Connection conn, RequestContext serviceCtx, ArchPortfolioManager archPortfolioDao, ArchPortfolio archPortfolio, ArchDocument archDocument) throws RestException {
        // Counts change only when updateFetchCount is absent or true and the caller holds the
        // archive right. Otherwise neither count moves, and the document stays downloadable.
        Boolean updateFetchCount = getBoolParam(new String[]{"updateFetchCount"});
        if ((updateFetchCount == null || updateFetchCount)
                && permissionChecker.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.getPortfolioArchive", serviceCtx, conn)) {

            archPortfolio.setModifiedBy(getSessionUserIdId());
            archPortfolio.setFetchCount(SoapUtils.nextLong(archPortfolio.getFetchCount()));

            if (archDocument != null) {
                ArchDocumentDao archDocumentDao = new ArchDocumentDao(serviceCtx, getIdentityProvider());
                try {
                    // The new value is computed from the count loaded at the start of the request;
                    // for example, 0 becomes 1.
                    archDocumentDao.updateDocument(archDocument, ArchDocumentDao.getDownloadCount(archDocument) + 1, conn);
                } catch (SecSignerException | SQLException | JsonParseException | LengthLimitException ex) {
                    // A failure in either update is logged and turned into an internal error, so
                    // the request fails although the download content was already built.
                    Logger.error(ex, "Cannot update download count of ArchDocument with ID " + archDocument.getId());
                    throw internalError("Cannot update download count of ArchDocument with ID " + archDocument.getId(), ex);
                }
            }
            try {
                archPortfolioDao.update(archPortfolio, conn);
            } catch (DatabaseException | ServiceException | SQLException ex) {
                Logger.error(ex, "Cannot update fetch count of ArchPortfolio with ID " + archPortfolio.getId());
                throw internalError("Cannot update fetch count of ArchPortfolio with ID " + archPortfolio.getId(), ex);
            }
        }
    }

    private void checkPortfolioAccess(ArchPortfolio archPortfolio, RequestContext serviceCtx, Connection conn) throws RestException {
        // Owners pass without a rights check; everyone else needs the archive right. IDs are
        // compared by longValue, so two different Long objects holding the same ID count as equal.
        if (archPortfolio.getUserId().longValue() != permissionChecker.getCurrentUser().getId().longValue()) {
            requireRight("welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.getPortfolioArchive", serviceCtx, conn);
        }
    }
}
