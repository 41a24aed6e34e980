/*
 * Exposes archive portfolios over GET and POST: listing, detail views, ZIP downloads, a list of an
 * organization's root portfolios, creating an archive from a workflow portfolio, recording a
 * processed status, and making an archive available again. doGet and doPost route on path and
 * query parameters to private builders. These builders load ArchPortfolio and ArchDocument records
 * through their DAOs on the shared connection. Each builder that reads one stored portfolio first
 * calls checkPortfolioAccess, which hides other organizations' portfolios as not found and
 * requires the archive right for non-owners. The processed-status and make-available paths end by
 * returning buildPortfolioDetails, whose map createHtml renders with a template.
 */
package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.archive.bo.ArchDocument;
import welroren.archive.bo.ArchPortfolio;
import welroren.workflow.bo.WorkflowConf;

public class ArchivePortfolioResource extends BaseRestResource {

    @Override
    protected Set<Integer> allowedMethods() {
        return methodsGetPost;
    }

    @Override
    protected void doGet(RequestContext serviceCtx, Connection conn) throws SQLException, SecSignerException, RestException {
        // With no path parameter, the listing's scope depends on the caller's rights; see
        // listPortfolios.
        if (getPathParamCount() == 0) { // No parameter
            result = listPortfolios(serviceCtx, conn);
        } else if (getPathParamCount() == 1 && !hasPathParam(new String[]{"Download"}) && !hasPathParam(new String[]{"Unfetched"})) { // /{portfolioId}
            Long portfolioId = getPathParamLong(0);
            try {
                result = buildPortfolioDetails(portfolioId, serviceCtx, conn);
            } catch (JsonParseException ex) {
                throw internalError("Cannot parse signatures JSON of ArchPortfolio with ID " + portfolioId);
            }
        } else if (hasPathParam(new String[]{"Download"})) { // /Download/{portfolioId}
            if (getPathParamCount() == 2) {
                result = prepareDownload(getPathParamLong(1), serviceCtx, conn);
            } else {
                throw wrongParameterCount();
            }
        } else { // All other calls need the Organization right
            // The right is required before the path is examined, so a caller without it gets a
            // permission error even when the path is malformed.
            requireRight("welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.getPortfolioArchive", serviceCtx, conn);
            if (hasPathParam(new String[]{"Unfetched"})) { // /Unfetched
                try {
                    result = buildUnfetchedPortfolios(serviceCtx, conn);
                } catch (JsonParseException ex) {
                    throw internalError("Cannot parse signatures JSON of ArchPortfolio");
                }

            } else {
                throw wrongParameterCount();
            }
        }
    }

    @Override
    protected void doPost(RequestContext serviceCtx, Connection conn) throws SQLException, SecSignerException, RestException {
        // Creation is selected by query parameters rather than the path and is tested first. Any
        // POST carrying portfolioId and fileId therefore creates an archive. Here portfolioId
        // names the workflow portfolio, not an archive.
        if (hasParameter("portfolioId") && hasParameter("fileId")) {
            requireRight("welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.createPortfolioArchive", serviceCtx, conn);
            Long portfolioId = getParamLong("portfolioId");
            Long archivePortfolioId =  createArchive(getFirstParamValue(new String[]{"fileId"}), portfolioId, serviceCtx, conn);
            // The new archive's ID is added to the existing result map instead of replacing it.
            result.put("archivePortfolioId", archivePortfolioId);

        }  else if (getPathParamCount() == 2 && hasPathParam(new String[]{"ProcessedStatus"})) { // /{portfolioId}/ProcessedStatus
            requireRight("welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.updatePortfolioArchiveProcessedStatus", serviceCtx, conn);
            Long portfolioId = getPathParamLong(0);
            try {
                result = buildProcessedStatusResult(portfolioId, serviceCtx, conn);
            } catch (JsonParseException ex) {
                throw internalError("Cannot parse signatures JSON of ArchPortfolio with ID " + portfolioId);
            }
        } else if (getPathParamCount() == 2 && hasPathParam(new String[]{"MakeAvailable"})) { // /{portfolioId}/MakeAvailable
            requireRight("welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.makePortfolioArchiveAvailable", serviceCtx, conn);
            Long portfolioId = getPathParamLong(0);
            String fileId = getFirstParamValue(new String[]{"fileId"});
            try {
                result = makeAvailable(portfolioId, fileId, serviceCtx, conn);
            } catch (JsonParseException ex) {
                throw internalError("Cannot parse signatures JSON of ArchPortfolio with ID " + portfolioId);
            }
        } else {
            // Every unmatched POST, including one with a wrong path, ends in this internal error
            // that names the creation parameters.
            throw internalError("The parameters 'portfolioId' and 'fileId' need to be provided.");
        }
    }

    @Override
    protected void doDelete(RequestContext serviceCtx, Connection conn) throws RestException {
        throw methodNotAllowed();
    }

    @Override
    public StringBuilder createHtml() {
        StringBuilder sb = new StringBuilder();
        // A single path parameter means a detail result. Its documents list gets its own JSON
        // rendering for the %documents% placeholder, and every other result goes through the
        // generic list view.
        if (getPathParamCount() == 1) { // GET portfolio detail
            sb.append(getPatternText("pattern/pattern_archive_portfolio_details.html"));
            Map repl = toReplacementMap(result);
            repl.put("%documents%", Json.toJson((Collection) result.get("documents")));
            StringUtil.replaceKeysWithFlag(sb, repl, false);
        } else {
            sb.append(renderMapListView(result, "archive_portfolio", true));
        }
        return sb;
    }

    private Long createArchive(String fileId, Long portfolioId, RequestContext serviceCtx, Connection conn) throws RestException, SecSignerException, SQLException {
        // The organization's workflow configuration is loaded once and passed to each signature
        // check in the loop.
        WorkflowConf workflowConf = WorkflowConfService.findConfig(getSessionOrgId(), conn);

        WorkflDocumentDao documentDao = new WorkflDocumentDao(serviceCtx, getIdentityProvider());

        try {
            List<? extends DocumentTemplate> documentTemplates = documentDao.findByPortfolio(portfolioId, true, conn);

            List<ArchDocument> archDocuments = new ArrayList<>();

            ArchDocument archDocument;

            for (DocumentTemplate documentTemplate : documentTemplates) {
                archDocument = new ArchDocument();
                archDocument.setWorkflDocumentId(documentTemplate.getDocumentId());

                byte[] document;
                String documentName;
                // A document with signature bytes is archived as those bytes under its label.
                // Otherwise its plain data is stored under its document name, or under its
                // template name when the document name is empty.
                if (documentTemplate.getSignature() != null) { // Has signature
                    document = documentTemplate.getSignature();
                    documentName = documentTemplate.getLabel();
                } else { // Has no signature
                    document = documentTemplate.getDocumentData();
                    if (StringUtil.isNotEmpty(documentTemplate.getDocumentName())) {
                        documentName = documentTemplate.getDocumentName();
                    } else {
                        documentName = documentTemplate.getName();
                    }
                }

                archDocument.setDocumentName(documentName);
                archDocument.setDocument(document);
                DocumentContent httpResponse = null;
                // Only PDFs carrying a signature marker are verified. For every other document,
                // hasSignature, signaturesValid and signatures are not set here.
                if (!StringUtil.isPdf(document) || !PdfSignature.containsSignatureMarker(document)) {
                    // no signature check if the document is not a PDF or the PDF has no signatures
                } else {
                    httpResponse = new DocumentContent(document, documentName);
                }

                if (httpResponse != null) {
                    Map<String, Object> signatures = checkSignatures(
                            null,
                            null,
                            httpResponse,
                            (byte[][]) null,
                            true,
                            null,
                            false,
                            workflowConf,
                            conn);

                    // A missing sigcheckresult counts as invalid. hasSignature is set to true even
                    // when validation fails.
                    Boolean valid = (Boolean) signatures.getOrDefault("sigcheckresult", false);
                    archDocument.setHasSignature(true);
                    archDocument.setSignaturesValid(valid);
                    List signatureList;
                    if (signatures.containsKey("signerslist")) {
                        signatureList = MapHelper.getStringList(signatures, "signerslist");
                    } else {
                        signatureList = new ArrayList<>();
                    }
                    // Report bytes and the other per-check keys are removed from each signer entry
                    // so they are not stored in the JSON. The verification report is stored
                    // separately below when present.
                    for (Map signatureMap : (List<Map>) signatureList) {
                        signatureMap.remove("reportname");
                        signatureMap.remove("reportsize");
                        signatureMap.remove("report");
                        signatureMap.remove("localizedsigcerterrorcheckmsg");
                        signatureMap.remove("ltaorgid");
                        signatureMap.remove("ltaentryexists");
                    }
                    archDocument.setSignatures(Json.toJson(signatureList).getBytes(StandardCharsets.UTF_8));
                    if (signatures.containsKey("verificationreport")) {
                        archDocument.setValidationRepDoc((byte[]) signatures.get("verificationreport"));
                    }
                }

                archDocuments.add(archDocument);
            }

            ArchPortfolioManager archPortfolioDao = new ArchPortfolioManager(serviceCtx, getIdentityProvider());
            ArchDocumentDao archDocumentDao = new ArchDocumentDao(serviceCtx, getIdentityProvider());

            ArchPortfolio archPortfolio = new ArchPortfolio();
            archPortfolio.setWorkflPortfolioId(portfolioId);
            archPortfolio.setUserId(getSessionUserIdId());
            archPortfolio.setOrgId(getSessionOrgId());
            archPortfolio.setFileId(fileId);

            // The save is relied on to assign the portfolio ID. Only after that do the documents
            // receive the ID and get saved together.
            archPortfolioDao.save(archPortfolio, conn, true);

            for (ArchDocument archDoc : archDocuments) {
                archDoc.setArchPortfolioId(archPortfolio.getId());
            }
            archDocumentDao.saveAll(archDocuments, conn);

            return archPortfolio.getId();

        } catch(Exception ex) {
            Logger.error(ex);
            throw internalError("Cannot create archive for the portfolio with ID '" + portfolioId + "'", ex);
        }
    }

    private Map<String, Object> buildProcessedStatusResult(Long portfolioId, RequestContext serviceCtx, Connection conn) throws JsonParseException, SecSignerException, SQLException, RestException {
        ArchPortfolioManager archPortfolioDao = new ArchPortfolioManager(serviceCtx, getIdentityProvider());
        ArchPortfolio archPortfolio = archPortfolioDao.findById(portfolioId, conn);
        if (archPortfolio == null) {
            throw notFound("ArchPortfolio", portfolioId);
        } else {
            // The access check runs before the success parameter is validated, so an inaccessible
            // portfolio answers not found even when the parameter is bad.
            checkPortfolioAccess(archPortfolio, serviceCtx, conn);
            Boolean success = getBoolParam(new String[]{"success"});
            String message = getFirstParamValue(new String[]{"message"});
            // success is mandatory. When getBoolParam gives null, the request fails before
            // anything is changed.
            if (success == null) {
                throw unparsableParameter("success");
            }
            archPortfolio.setModifiedBy(getSessionUserIdId());
            archPortfolio.setProcessedStatus(success);
            archPortfolio.setProcessedStatusMsg(message);
            Boolean updateFetchCount = getBoolParam(new String[]{"forceFetched"});
            // forceFetched marks a never-fetched portfolio as fetched once: a count of 0 becomes
            // 1, and any higher count is left alone.
            if (Boolean.TRUE.equals(updateFetchCount) && SoapUtils.equalsLong(archPortfolio.getFetchCount(), 0L)) {
                archPortfolio.setFetchCount(1L);
            }
            try {
                // A failed update is only logged. The response is then rebuilt from the stored
                // portfolio, so it shows the previous status.
                archPortfolioDao.update(archPortfolio, conn);
            } catch (DatabaseException | ServiceException | SQLException ex) {
                Logger.error(ex, "Cannot set processed status of archive portfolio with ID " + archPortfolio.getId());
            }
            return buildPortfolioDetails(portfolioId, serviceCtx, conn);
        }
    }

    private Map<String, Object> prepareDownload(Long portfolioId, RequestContext serviceCtx, Connection conn) throws RestException, SQLException {
        Map<String, Object> resultMap = new HashMap<>();
        ArchPortfolioManager archPortfolioDao = new ArchPortfolioManager(serviceCtx, getIdentityProvider());
        ArchPortfolio archPortfolio = null;
        try {
            // A ServiceException is logged and treated like a missing portfolio, so the caller
            // gets not found.
            archPortfolio = archPortfolioDao.getById(portfolioId, conn);
        } catch (ServiceException ex) {
            Logger.error(ex, "Cannot get ArchPortfolio with ID " + portfolioId);
        }
        if (archPortfolio == null) {
            throw notFound("ArchPortfolio", portfolioId);
        }

        checkPortfolioAccess(archPortfolio, serviceCtx, conn);

        // Unsafe characters are replaced by default. A path parameter takes precedence over a
        // query parameter, and Boolean.parseBoolean turns any value other than "true", in any
        // letter case, into false.
        boolean replaceUnsafeFilenameChars = true;
        if (hasPathParam(new String[]{"ReplaceUnsafeFilenameChars"})) {
            replaceUnsafeFilenameChars = Boolean.parseBoolean(getFirstParamValue("ReplaceUnsafeFilenameChars"));
        } else if (hasParameter("ReplaceUnsafeFilenameChars")) {
            replaceUnsafeFilenameChars = Boolean.parseBoolean(getFirstParamValue(new String[]{"ReplaceUnsafeFilenameChars"}));
        }

        // The ZIP is built before the fetch count changes, so an exception while building it
        // leaves the count untouched.
        DocumentContent httpResponse = PortfolioDownloads.createArchivedPortfolioZip(archPortfolio, replaceUnsafeFilenameChars, serviceCtx, conn);        Boolean updateFetchCount = getBoolParam(new String[]{"updateFetchCount"});

        // The fetch count advances only when updateFetchCount is absent or true and the caller
        // holds the archive right. A failed update is only logged, and the ZIP is still returned.
        if ((updateFetchCount == null || updateFetchCount)
                && permissionChecker.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.getPortfolioArchive", serviceCtx, conn)) {

            archPortfolio.setModifiedBy(getSessionUserIdId());
            archPortfolio.setFetchCount(SoapUtils.nextLong(archPortfolio.getFetchCount()));

            try {
                archPortfolioDao.update(archPortfolio, conn);
            } catch (DatabaseException | ServiceException | SQLException ex) {
                Logger.error(ex, "Cannot update fetch count of ArchPortfolio with ID " + archPortfolio.getId());
            }
        }
        resultMap.put("download", httpResponse);
        return resultMap;
    }

    private Map<String, Object> buildPortfolioDetails(Long portfolioId, RequestContext serviceCtx, Connection conn) throws SQLException, RestException, SecSignerException, JsonParseException {
        ArchPortfolioManager archPortfolioDao = new ArchPortfolioManager(serviceCtx, getIdentityProvider());
        ArchDocumentDao archDocumentDao = new ArchDocumentDao(serviceCtx, getIdentityProvider());
        UserIdService userIdDao = new UserIdService(serviceCtx, getIdentityProvider());
        ArchPortfolio archPortfolio = archPortfolioDao.getById(portfolioId, conn);
        if (archPortfolio == null) {
            throw notFound("ArchPortfolio", portfolioId);
        }

        checkPortfolioAccess(archPortfolio, serviceCtx, conn);

        // fetchcount becomes 0 when the stored count is null. The owner ID under useridid is
        // replaced by a user map holding the id and login email.
        Map<String, Object> results = toMap(archPortfolio);
        results.put("fetchcount", SoapUtils.valueOrDefault(archPortfolio.getFetchCount(), 0L));
        Long userId = Long.valueOf(results.get("useridid").toString());
        results.remove("useridid");
        Map<String, Object> userMap = new HashMap<>();
        userMap.put("id", userId);
        // If the email lookup fails, a warning is logged and the user map carries only the id.
        try {
            userMap.put("email", userIdDao.getLoginEmail(userId, conn));
        } catch (SecSignerException ex) {
            Logger.warn("Cannot get email of UserId with ID " + userId + ": " + ex.getMessage());
        }

        results.put("user", userMap);
        List<Map<String, Object>> documents = new ArrayList<>();
        List<ArchDocument> archDocuments = archDocumentDao.findDocuments(archPortfolio.getId(), false, true, conn);

        for (ArchDocument archDocument : archDocuments) {
            Map<String, Object> docMap = toMap(archDocument);
            // hassignature is always stored as a plain boolean, which the comparison with false
            // further down relies on.
            boolean hasSignature = SoapUtils.isExactlyTrue(archDocument.getHasSignature());
            docMap.put("hassignature", hasSignature);
            if (hasSignature) {
                // The stored signatures are a top-level JSON array, read back through the "array"
                // entry of the parsed map.
                List signatures = (List) JsonParser.parse(archDocument.getSignatures()).toMap().get("array");
                if (signatures != null) {
                    // Remove signatures marked as INTERNAL
                    signatures.removeIf(
                            sig -> (sig instanceof Map) && ((Map) sig).get("INTERNAL") != null ? true : false);
                }
                // A null list from the parse is stored as null. Removing INTERNAL entries affects
                // only this response, not the stored JSON.
                docMap.put("signatures", signatures);
            }
            // archportfolioid repeats the enclosing portfolio's ID and is dropped. signaturesvalid
            // is shown only for signed documents.
            docMap.remove("archportfolioid");
            if (docMap.get("hassignature").equals(false)) {
                docMap.remove("signaturesvalid");
            }
            documents.add(docMap);
        }

        results.put("documents", documents);
        return results;
    }

    private Map<String, Object> buildUnfetchedPortfolios(RequestContext serviceCtx, Connection conn) throws SQLException, SecSignerException, RestException, JsonParseException {
        ArchPortfolioManager archPortfolioDao = new ArchPortfolioManager(serviceCtx, getIdentityProvider());

        // Lists every root portfolio of the session's organization. Each one is reloaded and
        // access-checked again by buildPortfolioDetails, which costs a portfolio, document and
        // email lookup per entry.
        List<ArchPortfolio> archPortfolios = archPortfolioDao.listRootPortfolios(getSessionOrgId(), conn);
        List<Map<String, Object>> results = new ArrayList<>();

        for (ArchPortfolio archPortfolio : archPortfolios) {
            results.add(buildPortfolioDetails(archPortfolio.getId(), serviceCtx, conn));
        }

        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("unfetched", results);
        return resultMap;
    }


    private Map<String, Object> listPortfolios(RequestContext serviceCtx, Connection conn) throws SQLException, SecSignerException {
        ArchPortfolioManager archPortfolioDao = new ArchPortfolioManager(serviceCtx, getIdentityProvider());
        List<ArchPortfolio> portfolios;
        // Holders of the archive right see every portfolio of their organization; everyone else
        // sees only their own.
        if (permissionChecker.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.getPortfolioArchive", serviceCtx, conn)) {
            portfolios = archPortfolioDao.listByOrgId(getSessionOrgId(), conn);
        } else {
            portfolios = archPortfolioDao.listByUserId(permissionChecker.getCurrentUser().getId(), conn);
        }
        // LinkedHashMap keeps the DAO's order. Keys are portfolio IDs as strings, for example
        // "42".
        Map<String, Object> resultMap = new LinkedHashMap<>();
        for (ArchPortfolio portfolio : portfolios) {
            resultMap.put(portfolio.getId().toString(), portfolio);
        }
        return resultMap;
    }

    private Map<String, Object> makeAvailable(Long portfolioId, String fileId, RequestContext serviceCtx, Connection conn) throws JsonParseException, RestException, SecSignerException, SQLException {
        ArchPortfolioManager archPortfolioDao = new ArchPortfolioManager(serviceCtx, getIdentityProvider());
        ArchDocumentDao archDocumentDao = new ArchDocumentDao(serviceCtx, getIdentityProvider());
        ArchPortfolio archPortfolio = archPortfolioDao.findById(portfolioId, conn);
        if (archPortfolio == null) {
            throw notFound("ArchPortfolio", portfolioId);
        }

        checkPortfolioAccess(archPortfolio, serviceCtx, conn);

        // fileId is checked after the access check, so a missing ID on an inaccessible portfolio
        // still answers not found.
        if (fileId == null) {
            throw new RestException("Cannot make archive portfolio available: fileId needs to be specified.");
        }
        archPortfolio.setModifiedBy(getSessionUserIdId());
        archPortfolio.setFileId(fileId);
        // Resets the portfolio to an unfetched state: a new fileId, a fetch count of 0 and no
        // processed status. The two status fields cleared to null are also named through
        // setSelectedAttributes.
        archPortfolio.setFetchCount(0L);
        archPortfolio.setProcessedStatus(null);
        archPortfolio.setProcessedStatusMsg(null);
        archPortfolio.setSelectedAttributes(new String[]{"processedStatus", "processedStatusMsg"});
        try {
            archPortfolioDao.update(archPortfolio, conn);
        } catch (DatabaseException ex) {
            // Only a DatabaseException is wrapped here; other exceptions propagate unchanged.
            throw internalError("Cannot update archive portfolio with ID '" + archPortfolio.getId() + "'", ex);
        }
        List<ArchDocument> archDocuments = archDocumentDao.findDocuments(portfolioId, false, false, conn);
        for (ArchDocument archDocument : archDocuments) {
            try {
                // Each document's download count is reset to 0, so each document can again pass
                // the once-only check of the document download endpoint.
                archDocumentDao.updateDocument(archDocument, 0L, conn);
            } catch (LengthLimitException ex) {
                throw internalError("Cannot update archive document with ID '" + archDocument.getId() + "'", ex);
            }
        }
        return buildPortfolioDetails(portfolioId, serviceCtx, conn);
    }

    private void checkPortfolioAccess(ArchPortfolio archPortfolio, RequestContext serviceCtx, Connection conn) throws RestException {
        // A portfolio with no organization, or one other than the session's, is reported as not
        // found before ownership is tested.
        if (archPortfolio.getOrgId() == null || !archPortfolio.getOrgId().equals(getSessionOrgId())) {
            throw notFound("ArchPortfolio", archPortfolio.getId());
        }
        // The creator needs no extra right; any other user must hold the organization archive
        // right.
        if (archPortfolio.getUserId().longValue() != permissionChecker.getCurrentUser().getId().longValue()) { // The archive was created by another user
            requireRight("welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.getPortfolioArchive", serviceCtx, conn);
        }
    }

}
