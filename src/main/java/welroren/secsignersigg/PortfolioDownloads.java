/*
 * Builds the downloadable contents of signature-workflow portfolios and writes them into in-memory
 * ZIP archives, besides a few helpers for names and signature checks. The filter methods cut a
 * portfolio's documents down to those a workflow step may see or sign, using per-step access rows
 * and, for steps with an external signer, the document pattern flags. createZipFromDocumentList
 * and createDocumentAndReportList load the portfolio and its configuration, filter, then hand the
 * documents to buildDownloadEntries, which collects signatures, originals, reports, protocols and
 * uploads into one map. That map is then either returned as one file, split into a list, or
 * written through addZipEntry or writeGroupedEntries, which rename entries so that no name
 * repeats. Each of these callers also adds (document ID, file name, kind) triples to the caller's
 * portfoliosDocuments set, so that set collects everything that was handed out.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.archive.bo.ArchDocument;
import welroren.archive.bo.ArchPortfolio;
import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.CertificateCheckResult;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.DocumentSigCheckResult;
import welroren.secpki.bo.ReqVerifySignature;
import welroren.secpki.bo.ResVerifySignature;
import welroren.user.bo.IdProfile;
import welroren.user.bo.Person;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocPattern;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflProtConf;
import welroren.workflow.bo.WorkflRevsnDoc;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;

/**
 * Only static methods and nested types live here. The shared state is the compiled patterns and a
 * per-thread cache that buildDownloadEntries uses for verification reports.
 */
public final class PortfolioDownloads {

    /**
     * Matches reserved or unsafe characters in file names.
     */
    private static final Pattern SPECIAL_CHARS = Pattern.compile("([!?=:+,;&%$])");

    /**
     * Matches characters that are not safe in ZIP file entry names.
     */
    private static final Pattern UNSAFE_FILENAME_CHARS = Pattern.compile("[/#%\u00a7&{}\\\\<>*?$!'\":+`\u00b4^|=@ ]");

    /**
     * The portfolio name could contain path separators, which do not make sense for a ZIP file.
     */
    private static final Pattern PATH_SEPARATORS = Pattern.compile("[/\\\\]");

    /**
     * Matches the PDF file name extension.
     */
    private static final Pattern PDF_EXTENSION = Pattern.compile(".pdf", Pattern.LITERAL);

    /**
     * Returns the IDs of the portfolio documents that the step may access.
     */
    private static List<Long> findAllowedDocIds(Long portfolioId, Long portfolioStepId, RequestContext sc, Connection conn) throws SQLException, SecSignerException {
        // Reads the access rows for this portfolio and step and keeps only rows whose access flag
        // is exactly TRUE, so a null flag counts as no access. The result holds workflow document
        // IDs in row order and may hold duplicates. It is empty when the step has no rows, and
        // callers treat that case as "nothing allowed".
        return new WorkflPfDocAccessDao(sc, null).findByPortfolioAndStep(portfolioId, portfolioStepId, conn).stream()
                .filter(access -> Boolean.TRUE.equals(access.getWorkflowDocAccess()))
                .map(WorkflPfDocAccess::getWorkflDocumentId).collect(Collectors.toList());
    }

    /**
     * Calls filterDocumentsForStep with the external-pattern check enabled. A ServiceException is
     * caught first and rethrown unchanged, so it is not wrapped twice. Any other
     * SecSignerException is wrapped into a ServiceException that names the portfolio ID.
     */
    public static List<? extends DocumentTemplate> filterDocuments(List<? extends DocumentTemplate> documents, WorkflPortfolio portfolio, Long portfolioStepId, boolean filterDocumentsOnVisibility, boolean sendDocDirectlyIfOnlyOneDoc, RequestContext sc, Connection conn) throws SQLException, ServiceException {
        try {
            return filterDocumentsForStep(documents, portfolio, portfolioStepId, filterDocumentsOnVisibility, sendDocDirectlyIfOnlyOneDoc, true, sc, conn);
        } catch (ServiceException e) {
            throw e;
        } catch (SecSignerException e) {
            throw new ServiceException("Cannot filter the documents of the portfolio with ID " + portfolio.getId() + ": " + e.getMessage(), e);
        }
    }

    public static List<? extends DocumentTemplate> filterDocumentsForStep(List<? extends DocumentTemplate> documents, WorkflPortfolio portfolio, Long portfolioStepId, boolean filterDocumentsOnVisibility, boolean sendDocDirectlyIfOnlyOneDoc, boolean filterExtNotVisibleDocs, RequestContext sc, Connection conn) throws SQLException, SecSignerException {
        // A null or empty input gives an immutable empty list, so callers must not add to the
        // result in that case.
        if (documents == null || documents.isEmpty()) {
            return Collections.emptyList();
        }

        Logger.logTrace("Filter " + documents.size() + " documents in portfolio with ID " + portfolio.getId() + " and workflow portfolio step with ID " + portfolioStepId + " for visibleOnly=" + filterDocumentsOnVisibility + " and signableOnly=" + sendDocDirectlyIfOnlyOneDoc);

        // With both flags off, the input list itself is returned, not a copy. A caller that
        // changes the result therefore also changes its own input.
        if (!filterDocumentsOnVisibility && !sendDocDirectlyIfOnlyOneDoc) {
            return documents;
        }

        WorkflDocPatternDao patternDao = new WorkflDocPatternDao(sc, null);

        // Pattern flags only matter when the caller asks for them, a step is given, and that step
        // has an external signer. Otherwise documents are judged only by their signed flag and the
        // step's access row.
        boolean filterExtNotVisible = filterExtNotVisibleDocs && portfolioStepId != null && requiresStepFilter(portfolio, portfolioStepId, sc, conn);

        List<DocumentTemplate> result = new ArrayList<>();

        // Per-call cache of document patterns, so each pattern is read from the database once even
        // when many documents share it. Entries are stored under the loaded pattern's ID and
        // looked up by the document's workflow ID, which are expected to be the same value.
        Map<Long, WorkflDocPattern> patterns = new HashMap<>();
        for (DocumentTemplate doc : documents) {
            if (doc == null) continue;

            // In signable-only mode, documents whose signed flag is FALSE are dropped here, before
            // the log line and any pattern lookup, so they cost no database read.
            if (sendDocDirectlyIfOnlyOneDoc && Boolean.FALSE.equals(doc.isSigned())) {
                continue;
            }

            Logger.logTrace("Check document '" + doc.getName() + "' in portfolio with ID " + portfolio.getId() + " and workflow portfolio step with ID " + portfolioStepId);

            // Only documents that carry a workflow (pattern) ID are checked against a pattern.
            // Documents without one skip the pattern rules and go straight to the access checks.
            if (filterExtNotVisible && doc.getWorkflowId() != null) {
                WorkflDocPattern pattern = patterns.get(doc.getWorkflowId());
                if (pattern == null) {
                    pattern = patternDao.getById(doc.getWorkflowId(), conn);
                    patterns.put(pattern.getId(), pattern);
                }

                // Signable-only mode drops documents whose pattern does not allow external
                // signing. Visible-only mode, on the next check, drops those whose pattern does
                // not allow external access.
                if (sendDocDirectlyIfOnlyOneDoc && !pattern.getExternDocSign()) {
                    continue;
                }

                if (filterDocumentsOnVisibility && !pattern.getExternDocAccess()) {
                    continue;
                }
            }

            if (sendDocDirectlyIfOnlyOneDoc && !doc.isSigned()) {
                continue;
            }

            // The step's access row is applied only when its document ID matches this document's
            // document ID. With no row, or a row for another document, the document has no step
            // restriction and stays in.
            WorkflPfDocAccess docAccess = doc.getAccess(portfolioStepId);
            if (docAccess != null && docAccess.getWorkflDocumentId() != null && docAccess.getWorkflDocumentId().equals(doc.getDocumentId())) {

                // Visible-only mode keeps a document if the step may either open it or sign it.
                // For example, access=false and sign=true keeps the document, while both false
                // drops it.
                if (filterDocumentsOnVisibility && (!docAccess.getWorkflowDocAccess() && !docAccess.getWorkflowDocSign())) {
                    continue;
                }

                // Signable-only mode needs the step's sign right, whatever the access right says.
                if (sendDocDirectlyIfOnlyOneDoc && !docAccess.getWorkflowDocSign()) {
                    continue;
                }
            }

            // Kept documents stay in input order. Null entries never reach this point.
            result.add(doc);
        }

        return result;
    }

    /**
     * Applies the same rules as filterDocumentsForStep to a list of database IDs. The result holds
     * the matching documents' document IDs, not the IDs that were passed in. A null list gives an
     * empty list, and with both flags off the input list is returned as it is.
     */
    public static List<Long> filterDocumentIds(WorkflPortfolio portfolio, Long portfolioStepId, List<Long> downloadDocIds, boolean filterDocumentsOnVisibility, boolean sendDocDirectlyIfOnlyOneDoc, ServerSession bs, RequestContext sc, Connection conn) throws SQLException, RestException, ServiceException {
        if (downloadDocIds == null) {
            return Collections.emptyList();
        }

        Logger.logTrace("Filter " + downloadDocIds.size() + " documents in portfolio with ID " + portfolio.getId() + " and workflow portfolio step with ID " + portfolioStepId + " for visibleOnly=" + filterDocumentsOnVisibility + " and signableOnly=" + sendDocDirectlyIfOnlyOneDoc);

        if (!filterDocumentsOnVisibility && !sendDocDirectlyIfOnlyOneDoc) {
            return downloadDocIds;
        }

        WorkflDocumentDao docDao = new WorkflDocumentDao(sc, null);
        boolean filterExtNotVisibleDocs;
        List<DocumentTemplate> documents;
        try {
            // Whether the step has an external signer is checked here unconditionally.
            // requiresStepFilter answers false for a null step without reading the database.
            filterExtNotVisibleDocs = requiresStepFilter(portfolio, portfolioStepId, sc, conn);
            // Documents are read with the false flag of findByPortfolio and copied into a mutable
            // list for the checks below.
            documents = new ArrayList<>(docDao.findByPortfolio(portfolio.getId(), false, conn));
        } catch (ServiceException e) {
            throw e;
        } catch (SecSignerException e) {
            throw new ServiceException("Cannot read the documents of the portfolio with ID " + portfolio.getId() + ": " + e.getMessage(), e);
        }

        // A missing session or an external session always gets the pattern checks, even when the
        // step itself has no external signer.
        if (bs == null || bs instanceof ExternalSession) {
            filterExtNotVisibleDocs = true;
        }

        WorkflDocPatternDao patternDao = new WorkflDocPatternDao(sc, null);

        // A portfolio without documents is reported as a server error (500) before any ID is
        // examined.
        if (CollectionUtils.isEmpty(documents)) throw new RestException("The portfolio with the ID '" + portfolio.getId() + "' dows not have any documents.", 500);

        // Keyed by database ID so each requested ID can be looked up directly. Collectors.toMap
        // throws IllegalStateException if two documents share an ID.
        Map<Long, DocumentTemplate> documentsMap = documents.stream().collect(Collectors.toMap(DocumentTemplate::getId, Function.identity()));

        List<Long> result = new ArrayList<>();

        Map<Long, WorkflDocPattern> patterns = new HashMap<>();
        for (Long docDbId : downloadDocIds) {
            // One ID that is not in the portfolio aborts the whole call with 403, so the caller
            // never gets a partial result.
            if (!documentsMap.containsKey(docDbId)) throw new RestException("Filtered a document with ID '" + docDbId + "' which does not belong to the portfolio with ID '" + portfolio.getId() + "'.", 403);
            DocumentTemplate doc = documentsMap.get(docDbId);

            Logger.logTrace("Check document '" + doc.getName() + "' (docId " + docDbId + ") in portfolio with ID " + portfolio.getId() + " and workflow portfolio step with ID " + portfolioStepId);

            if (filterExtNotVisibleDocs && doc.getWorkflowId() != null) {
                WorkflDocPattern pattern = patterns.get(doc.getWorkflowId());
                if (pattern == null) {
                    pattern = patternDao.getById(doc.getWorkflowId(), conn);
                    patterns.put(pattern.getId(), pattern);
                }

                if (sendDocDirectlyIfOnlyOneDoc && !pattern.getExternDocSign()) {
                    continue;
                }

                if (filterDocumentsOnVisibility && !pattern.getExternDocAccess()) {
                    continue;
                }
            }

            if (sendDocDirectlyIfOnlyOneDoc && !doc.isSigned()) {
                continue;
            }

            WorkflPfDocAccess docAccess = doc.getAccess(portfolioStepId);
            if (docAccess != null && docAccess.getWorkflDocumentId() != null && docAccess.getWorkflDocumentId().equals(doc.getDocumentId())) {

                if (filterDocumentsOnVisibility && (!docAccess.getWorkflowDocAccess() && !docAccess.getWorkflowDocSign())) {
                    continue;
                }

                if (sendDocDirectlyIfOnlyOneDoc && !docAccess.getWorkflowDocSign()) {
                    continue;
                }
            }

            // The document ID is added, not the requested database ID. For example, requested ID
            // 10 whose document ID is 77 gives 77 in the result.
            result.add(doc.getDocumentId());
        }

        return result;
    }

    /**
     * The visibility check is always on here, and visibleOnly is passed in the signable-only
     * position of filterDocuments. Each step that belongs to the same signer is applied to the
     * output of the one before. The result is therefore the documents that pass the checks of
     * every such step.
     */
    private static List<? extends DocumentTemplate> filterBySigners(WorkflPortfolio portfolio, List<? extends DocumentTemplate> documents, WflPfStepSigner signer, List<WflPfStepSigner> signers, boolean visibleOnly, RequestContext sc, Connection conn) throws SQLException, ServiceException {
        if (signer != null && signers != null && !signers.isEmpty()) {

            // Apply the filter of every step signer that is the same signer as the given one.
            List<? extends DocumentTemplate> filterDoc = new ArrayList<>(documents);

            for (WflPfStepSigner s : signers) {
                if (signer.isSameSigner(s)) {
                    filterDoc = filterDocuments(filterDoc, portfolio, s.getWorkflPfStepId(), true, visibleOnly, sc, conn);
                }
            }

            return filterDoc;
        }

        // Without a signer or without any step signers, the documents come back unfiltered.
        return documents;
    }

    /**
     * Loads all documents and keeps those the step may both see and sign, without the pattern
     * checks. Bulk-sign portfolios are then narrowed further to the step's allowed IDs. The result
     * is a set of document IDs, so duplicates collapse.
     */
    static Set<Long> collectDocumentIds(WorkflPortfolio portfolio, Long portfolioStepId, RequestContext sc, Connection conn) throws SQLException, RestException, SecSignerException {
        WorkflDocumentDao docDao = new WorkflDocumentDao(sc, null);
        List<? extends DocumentTemplate> documents = docDao.findByPortfolio(portfolio.getId(), true, conn);

        boolean filterDocumentsOnVisibility = true;
        boolean sendDocDirectlyIfOnlyOneDoc = true;
        boolean filterExtNotVisibleDocs = false;
        documents = filterDocumentsForStep(documents, portfolio, portfolioStepId, filterDocumentsOnVisibility, sendDocDirectlyIfOnlyOneDoc, filterExtNotVisibleDocs, sc, conn);

        if (portfolio.getBulkSignProcessId() != null) {
            List<Long> allowedDocIds = findAllowedDocIds(portfolio.getId(), portfolioStepId, sc, conn);
            // Membership is matched on the database ID. allowedDocIds is a list, so each lookup
            // scans it in full.
            documents = documents.stream().filter(d -> allowedDocIds.contains(d.getId())).collect(Collectors.toList());
        }

        return documents.stream().map(DocumentTemplate::getDocumentId).collect(Collectors.toSet());
    }

    public static Set<Long> collectSignerDocumentIds(WorkflPortfolio portfolio, WflPfStepSigner signer, RequestContext sc, Connection conn) throws SQLException, SecSignerException {
        // Passes false for visibleOnly, so the signer's documents need to be visible in each of
        // the signer's steps but not signable.
        return collectSignerDocumentIdsFiltered(portfolio, signer, false, sc, conn);
    }

    private static Set<Long> collectSignerDocumentIdsFiltered(WorkflPortfolio portfolio, WflPfStepSigner signer, boolean visibleOnly, RequestContext sc, Connection conn) throws SQLException, SecSignerException {
        WorkflowPfStepSignerDao signerDao = new WorkflowPfStepSignerDao(sc, null);
        // Loads the step signers via findByStep with the portfolio's ID, then narrows all
        // portfolio documents to those every step of this signer passes.
        List<WflPfStepSigner> signers = signerDao.findByStep(portfolio.getId(), conn);
        WorkflDocumentDao docDao = new WorkflDocumentDao(sc, null);
        List<? extends DocumentTemplate> documents = docDao.findByPortfolio(portfolio.getId(), true, conn);
        documents = filterBySigners(portfolio, documents, signer, signers, visibleOnly, sc, conn);
        if (documents != null) {
            // Null entries are skipped. If no documents are left, the result is an empty mutable
            // set rather than null.
            return documents.stream().filter(Objects::nonNull).map(DocumentTemplate::getDocumentId).collect(Collectors.toSet());
        }
        return new HashSet<>();
    }

    private static boolean requiresStepFilter(WorkflPortfolio portfolio, Long stepId, RequestContext sc, Connection conn) throws SQLException, SecSignerException {
        WorkflowPfStepSignerDao signerDao = new WorkflowPfStepSignerDao(sc, null);
        // A null step gives false without reading the database. Otherwise the answer is whether
        // the step has an external signer in this portfolio.
        return stepId != null && signerDao.hasExternalSigner(stepId, portfolio.getId(), conn);
    }

    @Nullable
    public static List<String> getDocumentNames(List<? extends DocumentTemplate> documents) {
        // A null list gives null and null entries are skipped, so the result can be shorter than
        // the input. Each name is the document name, or the plain name when the document name is
        // null or empty.
        if (documents == null) return null;
        List<String> documentNames = new ArrayList<>(documents.size());
        for (DocumentTemplate doc : documents) {
            if (doc == null) continue;
            if (StringUtil.isNullOrEmpty(doc.getDocumentName())) {
                documentNames.add(doc.getName());
            } else {
                documentNames.add(doc.getDocumentName());
            }
        }
        return documentNames;
    }

    /**
     * A null ID returns a marker text instead of throwing, while an unknown ID throws
     * RestException with status 500. The kind of name shown depends on the user ID type: for type
     * 4 it is a PIN account name, for type 17 a profile name, and for all others the name of the
     * linked person.
     */
    public static String describeUser(Long userIdId, RequestContext sc, Connection conn) throws SQLException, RestException, SecSignerException {
        if (userIdId == null) return "(userIdId is null)";

        UserIdService userIdDao = new UserIdService(sc, null);
        UserId userId = userIdDao.getById(userIdId, conn);
        if (userId == null) throw new RestException("No userId found for ID '" + userIdId + "'.", 500);

        StringBuilder sb = new StringBuilder();
        if (userId.getUserIdTypeId().intValue() == 4) {
            // The PIN account is loaded only when the user ID does not already hold one, and it is
            // then stored on the user ID so later reads reuse it.
            if (userId.getPin() == null) {
                PinAccountService pinDao = new PinAccountService(sc, null);
                userId.setPin(pinDao.findPinByUserIdAndOrg(userId.getId(), userId.getOrgId(), conn));
            }
            sb.append(userId.getPin().getExtAccountName());
        } else if (userId.getUserIdTypeId().intValue() == 17) {
            SecSignIdBL secSignIdDao = new SecSignIdBL(sc, null);
            SecSignID secSignId = secSignIdDao.getSecSignIdForUserIdId(userIdId, conn);
            if (secSignId != null) {
                IdProfileDao idProfileDao = new IdProfileDao(sc, null);
                IdProfile idProfile = idProfileDao.findByUserIdId(userIdId, conn);
                // Title, first name and last name are joined with single spaces. A space is added
                // only when something is already in the builder, so there is no leading space. For
                // example, an empty title with "Ann" and "Lee" gives "Ann Lee".
                if (StringUtil.isNotEmpty(idProfile.getTitle())) {
                    sb.append(idProfile.getTitle());
                }
                if (StringUtil.isNotEmpty(idProfile.getFirstName())) {
                    if (sb.length() > 0) sb.append(' ');
                    sb.append(idProfile.getFirstName());
                }
                if (StringUtil.isNotEmpty(idProfile.getLastName())) {
                    if (sb.length() > 0) sb.append(' ');
                    sb.append(idProfile.getLastName());
                }
                // When no name part is set, the account's user name is used instead.
                if (sb.length() < 1) sb.append(secSignId.getUserName());
            } else {
                // Without an account record, the user ID's toString text is used.
                sb.append(userId);
            }
        } else {
            PersonDao pDao = new PersonDao(sc, null);
            Person person = pDao.getPerson(userId.getPersonId(), conn);
            // Stores the loaded person on the user ID object, so the caller's instance holds it
            // too.
            userId.setPerson(person);
            if (StringUtil.isNotEmpty(person.getTitle())) {
                sb.append(person.getTitle());
            }
            if (StringUtil.isNotEmpty(person.getFirstName())) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(person.getFirstName());
            }
            if (StringUtil.isNotEmpty(person.getLastName())) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(person.getLastName());
            }
            // With no name parts, the user ID's toString text is the fallback.
            if (sb.length() < 1) sb.append(userId);
        }
        return sb.toString();
    }

    public static String describeSigner(WorkflStepSigner signer, RequestContext sc, Connection conn) {
        // A null signer returns a marker text instead of throwing.
        if (signer == null) return "(workflStepSigner is null)";

        StringBuilder sb = new StringBuilder();
        // Name parts are joined the same way as in describeUser. The email address is used only
        // when the builder is still empty after title, first name and last name, and the signer's
        // toString text is the last fallback.
        if (StringUtil.isNotEmpty(signer.getSignerTitle())) {
            sb.append(signer.getSignerTitle());
        }
        if (StringUtil.isNotEmpty(signer.getSignerFirstName())) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(signer.getSignerFirstName());
        }
        if (StringUtil.isNotEmpty(signer.getSignerLastName())) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(signer.getSignerLastName());
        }
        if (sb.length() < 1 && StringUtil.isNotEmpty(signer.getEmailAddress())) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(signer.getEmailAddress());
        }
        if (sb.length() < 1) sb.append(signer);
        return sb.toString();
    }

    /**
     * A null name throws ServiceException rather than returning null. Each matched character
     * becomes one underscore, so the length stays the same. For example, "my file?.pdf" becomes
     * "my_file_.pdf".
     */
    static String escapeDocumentName(String fileName) throws ServiceException {
        if (fileName == null) {
            String message = "Cannot escape characters in document name. Document name is null.";
            throw new ServiceException(message);
        }

        // The content of a file name must not contain characters that need to be escaped like blanks.
        String newFileName = fileName;

        Matcher m = UNSAFE_FILENAME_CHARS.matcher(newFileName);
        newFileName = m.replaceAll("_");
        return newFileName;
    }

    /**
     * Only slash and backslash are replaced, so names that are otherwise unescaped cannot create
     * folders inside the ZIP. For example, "a/b\c.pdf" becomes "a_b_c.pdf".
     */
    private static String escapePathSeparators(String fileName) throws ServiceException {
        if (fileName == null) {
            String message = "Cannot escape path separators in document name. Document name is null.";
            throw new ServiceException(message);
        }

        String newFileName = fileName;

        Matcher m = PATH_SEPARATORS.matcher(newFileName);
        newFileName = m.replaceAll("_");
        return newFileName;
    }

    public static DocumentContent createPortfolioZip(Long portfolioId, Long portfolioStepId, WflPfStepSigner signer, ExportOptions exportOptions, boolean filterDocumentsOnVisibility, boolean sendDocDirectlyIfOnlyOneDoc, Set<Triple<Long, String, DocumentKind>> portfoliosDocuments, boolean directionForward, boolean alreadyFiltered, RequestContext sc, Connection conn) throws SecSignerException, SecResultException {
        // Delegates with true for the extra option of createPortfolioZipWithOptions.
        return createPortfolioZipWithOptions(portfolioId, portfolioStepId, signer, exportOptions, filterDocumentsOnVisibility, sendDocDirectlyIfOnlyOneDoc, portfoliosDocuments, directionForward, alreadyFiltered, true, sc, conn);
    }

    public static DocumentContent createPortfolioZipWithOptions(Long portfolioId, Long portfolioStepId, WflPfStepSigner signer, ExportOptions exportOptions, boolean filterDocumentsOnVisibility, boolean sendDocDirectlyIfOnlyOneDoc, Set<Triple<Long, String, DocumentKind>> portfoliosDocuments, boolean directionForward, boolean alreadyFiltered, boolean removeProtocolMessages, RequestContext sc, Connection conn) throws SecSignerException, SecResultException {
        try {
            Logger.logTrace("Create zip from portfolio with ID '" + portfolioId + "' with settings: filterDocumentsOnVisibility=" + filterDocumentsOnVisibility + ", sendDocDirectlyIfOnlyOneDoc=" + sendDocDirectlyIfOnlyOneDoc + ", portfolioDownloadConfig=" + exportOptions);

            // Uses collectDownloadDocuments, so a portfolio with revision documents is exported
            // through its revisions. When directionForward is false, documents that carry a
            // revision are left out.
            List<? extends DocumentTemplate> documents = collectDownloadDocuments(portfolioId, directionForward, sc, conn);

            return createZipFromDocumentList(portfolioId, portfolioStepId, signer, documents, exportOptions, filterDocumentsOnVisibility, sendDocDirectlyIfOnlyOneDoc, portfoliosDocuments, alreadyFiltered, sc, conn);
        } catch (ServiceException | SQLException e) {
            Logger.logException(e);
            throw new RestException("Cannot create zip from the portfolio with ID '" + portfolioId + '\'', e);
        }
    }

    public static DocumentContent createPortfolioZipFromWorkflow(Long portfolioId, Long portfolioStepId, WflPfStepSigner signer, ExportOptions exportOptions, boolean filterDocumentsOnVisibility, boolean sendDocDirectlyIfOnlyOneDoc, Set<Triple<Long, String, DocumentKind>> portfoliosDocuments, RequestContext sc, Connection conn) throws SecSignerException, SecResultException {
        try {

            Logger.logTrace("Create zip from portfolio with ID '" + portfolioId + "' with settings: filterDocumentsOnVisibility=" + filterDocumentsOnVisibility + ", sendDocDirectlyIfOnlyOneDoc=" + sendDocDirectlyIfOnlyOneDoc + ", portfolioDownloadConfig=" + exportOptions);

            WorkflDocumentDao docDao = new WorkflDocumentDao(sc, null);
            // Reads the plain workflow documents with no revision handling. The list is copied so
            // its type fits createZipFromDocumentList, which gets alreadyFiltered=false.
            List<DocumentTemplate> documents = new ArrayList<>(docDao.findByPortfolio(portfolioId, true, conn));
            if (CollectionUtils.isEmpty(documents)) throw new RestException("Cannot create zip from portfolio with ID '" + portfolioId + "'. The portfolio does not have any workflow documents.");

            return createZipFromDocumentList(portfolioId, portfolioStepId, signer, documents, exportOptions, filterDocumentsOnVisibility, sendDocDirectlyIfOnlyOneDoc, portfoliosDocuments, false, sc, conn);
        } catch (ServiceException | SQLException e) {
            Logger.logException(e);
            throw new RestException("Cannot create zip from the portfolio with ID '" + portfolioId + '\'', e);
        }
    }

    /**
     * Produces a flat ZIP of the filtered documents' data. Unlike createZipFromDocumentList, no
     * reports, protocols or uploads are added here. The filterDocumentsOnVisibility argument only
     * chooses how entry names are escaped in addZipEntry.
     */
    public static DocumentContent createZipFromDocuments(Long portfolioId, Long portfolioStepId, List<? extends DocumentTemplate> documents, boolean filterDocumentsOnVisibility, Set<Triple<Long, String, DocumentKind>> portfoliosDocuments, RequestContext sc, Connection conn) throws SecSignerException, SecResultException {
        try {
            WorkflPortfolio portfolio = loadWorkflowPortfolio(portfolioId, sc, conn);

            boolean documentsOnly = true;
            boolean sendDocDirectlyIfOnlyOneDoc = true;
            // Both checks are on: only documents the step may see and sign remain.
            documents = filterDocuments(documents, portfolio, portfolioStepId, documentsOnly, sendDocDirectlyIfOnlyOneDoc, sc, conn);
            // Sessions that are not external also lose invalidated documents at this point.
            if (!ServerSession.isExternalSession(sc.getAttribute(ServerSession.class))) {
                documents = sc.getInvalidationService().filterItems(documents);
            }

            List<DocumentTemplate> extendedDocList = new ArrayList<>(documents);
            // When signing is enabled, invalidated items from the invalidation service are
            // appended. Each one is also recorded in portfoliosDocuments as an invalidation report
            // with a null ID.
            if (sc.getInvalidationService().isSigningEnabled()) {
                List<DocumentTemplate> invalidated = sc.getInvalidationService().resolveItems(documents);
                extendedDocList.addAll(invalidated);
                for (final DocumentTemplate doc : invalidated) {
                    if (doc != null) {
                        portfoliosDocuments.add(new Triple<>(null, doc.getName(), DocumentKind.INVALIDATION_REPORT));
                    }
                }
            }

            // The error is thrown inside the try, so the RestException catch below wraps it in a
            // second RestException.
            if (extendedDocList.isEmpty()) throw new RestException("Download does not contain any documents. All documents are invalidated and no invalidated documents shall be added to the download.");

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ZipOutputStream zos = new ZipOutputStream(baos);

            Set<String> allZipEntries = new HashSet<>();

            // Holds the suffix number returned by the previous addZipEntry call, and is passed to
            // the next call. For example, "a.pdf", "a.pdf", "b.pdf" with escaping on give "a.pdf",
            // then "a_(1).pdf" (which returns 1), then "b_(1).pdf" (which returns null again).
            Integer fileNo = null;
            for (DocumentTemplate doc : extendedDocList) {
                if (doc == null) continue;

                String fileName;
                if (StringUtil.isNullOrEmpty(doc.getDocumentName())) {
                    fileName = doc.getName();
                } else {
                    fileName = doc.getDocumentName();
                }

                byte[] document = doc.getDocumentData();
                // Documents without data produce no entry and are not recorded.
                if (document != null) {
                    fileNo = addZipEntry(zos, fileName, document, fileNo, allZipEntries, filterDocumentsOnVisibility);
                    // The triple records the name before escaping and suffixing, not the entry
                    // name actually written.
                    portfoliosDocuments.add(new Triple<>(doc.getId(), fileName, DocumentKind.SIGNATURE));
                }
            }

            // finish writes the ZIP central directory, so the buffer is read only after it and
            // close.
            zos.flush();
            zos.finish();
            zos.close();
            byte[] zip = baos.toByteArray();
            baos.close();

            String filename;
            WorkflowConf conf = WorkflowConfService.findConfig(portfolio.getOrgId(), conn);
            // When the organisation requires workflow names, the portfolio name plus ".zip" is
            // escaped and used. Otherwise the name is built from the portfolio ID.
            if (conf.getMustSetWorkflowName()) {
                filename = portfolio.getName() + ".zip";
                filename = escapeDocumentName(filename);
            } else {
                filename = "signatureportal-portfolio-" + portfolioId + ".zip";
            }

            return new DocumentContent(zip, filename);
        } catch (IOException e) {
            throw new RestException("An I/O error occurred while processing the workflow documents.", e);
        } catch (SQLException e) {
            throw new RestException("A database error occurred while retrieving workflow documents from the database.", e);
        } catch (ServiceException e) {
            throw new RestException("A communication error occurred while processing the workflow documents.", e);
        } catch (RestException e) {
            // RestExceptions raised above, such as the empty-download error, are wrapped again
            // with a general message, and the original is kept as the cause.
            throw new RestException("A security-related error occurred while processing the workflow documents.", e);
        } catch (RuntimeException e) {
            Logger.logException(e);
            throw new RestException("An unexpected error occurred while creating the zip from the workflow document list of portfolio with ID '" + portfolioId + '\'', e);
        }
    }

    /**
     * Returns each download entry as its own DocumentContent instead of a ZIP. The list follows
     * the entry map's HashMap iteration, so its order is not fixed. Documents with a revision are
     * dropped before filtering, because collectDownloadDocuments gets directionForward=false.
     */
    public static List<DocumentContent> createDocumentAndReportList(Long portfolioId, Long portfolioStepId, WflPfStepSigner signer, ExportOptions portfolioDownloadConfig, boolean filterDocumentsOnVisibility, Set<Triple<Long, String, DocumentKind>> portfoliosDocuments, RequestContext sc, Connection conn) throws SecSignerException, SecResultException {
        try {
            Logger.logTrace("Create document and report list from portfolio with ID '" + portfolioId + "' with settings: filterDocumentsOnVisibility=" + filterDocumentsOnVisibility + ", portfolioDownloadConfig=" + portfolioDownloadConfig);

            List<? extends DocumentTemplate> documents = collectDownloadDocuments(portfolioId, false, sc, conn);
            WorkflPortfolio portfolio = loadWorkflowPortfolio(portfolioId, sc, conn);
            WorkflowConf workflowConf = WorkflowConfService.findConfig(portfolio.getOrgId(), conn);
            WorkflProtConf protConf = WorkflProtConfService.getProtConf(portfolio.getOrgId(), conn);

            final List<? extends DocumentTemplate> documentsForCurrentStep;
            if (filterDocumentsOnVisibility) {
                // Only the visibility check runs here, with pattern checks enabled.
                documentsForCurrentStep = filterDocuments(documents, portfolio, portfolioStepId, true, false, sc, conn);
            } else {
                documentsForCurrentStep = documents;
            }

            boolean alreadyFiltered = false;
            // alreadyFiltered=false reaches buildDownloadEntries as its revision flag, which is
            // used only for the complete protocol.
            Map<ZipEntryKey, Long> fileContents = buildDownloadEntries(documentsForCurrentStep, portfolio, signer, portfolioStepId, portfolioDownloadConfig, filterDocumentsOnVisibility, workflowConf, protConf, alreadyFiltered, sc, conn);

            final List<DocumentContent> uploadResponses = new ArrayList<>(fileContents.size());

            // Each entry becomes one returned file and one triple. Protocols and uploads are
            // recorded with a null document ID.
            fileContents.forEach((zipEntryKey, documentId) -> {
                uploadResponses.add(new DocumentContent(zipEntryKey.getContent(), zipEntryKey.getFileName()));
                portfoliosDocuments.add(new Triple<>(documentId, zipEntryKey.getFileName(), zipEntryKey.getType()));
            });

            return uploadResponses;
        } catch (ServiceException | SQLException e) {
            Logger.logException(e);
            throw new RestException("Cannot create document and report list from the portfolio with ID '" + portfolioId + '\'', e);
        }
    }

    /**
     * Loads the revision documents and the plain documents of the portfolio. When there are no
     * revisions, the plain documents are returned. Otherwise only the revisions are returned, each
     * linked to its plain document.
     */
    private static List<? extends DocumentTemplate> collectDownloadDocuments(Long portfolioId, boolean directionForward, RequestContext sc, Connection conn) throws SQLException, RestException, SecSignerException {
        boolean revisionsOnly = true;
        boolean documentsOnly = true;

        RevsnDocDao revsnDocDao = new RevsnDocDao(sc, null);
        WorkflDocumentDao docDao = new WorkflDocumentDao(sc, null);

        List<? extends DocumentTemplate> revisions = revsnDocDao.getRevisionDocs(portfolioId, revisionsOnly, documentsOnly, conn);

        List<? extends DocumentTemplate> documents = docDao.findByPortfolio(portfolioId, true, conn);
        if (!directionForward) {
            // In backward direction, only documents without a revision remain. For example, of two
            // documents with revisions null and 3, only the first is kept.
            documents = documents.stream().filter(s -> (s.getRevision() == null)).collect(Collectors.toList());
        }

        // Checked after the direction filter, so a backward call on a portfolio whose documents
        // all carry revisions fails here.
        if (CollectionUtils.isEmpty(documents)) throw new RestException("Cannot create zip from portfolio with ID '" + portfolioId + "'. The portfolio does not have any workflow documents.");

        if (revisions.isEmpty()) {
            return documents;
        } else {
            Map<Long, Long> revsnDocumentAndDocumentId = new HashMap<>();

            Map<Long, DocumentTemplate> document = new HashMap<>();

            for (DocumentTemplate s : documents) {
                if (s == null) continue;
                if (s.getWorkflowId() != null) {
                    // Only documents with a workflow ID go into the ID map. Every non-null
                    // document goes into the lookup by document ID.
                    revsnDocumentAndDocumentId.put(s.getDocumentId(), s.getWorkflowId());
                }
                document.put(s.getDocumentId(), s);
            }

            // Revisions take the workflow ID and the parent of the document they belong to.
            for (DocumentTemplate rev : revisions) {
                if (rev == null) continue;
                // A revision takes the workflow ID of the plain document with the same document
                // ID. Its own workflow ID is kept when no such document has one.
                Long workflId = revsnDocumentAndDocumentId.get(rev.getDocumentId());
                if (workflId != null) {
                    rev.setWorkflowId(workflId);
                }
                // Later steps read the parent of every entry (signed flag, content, name), which
                // is why each revision gets the matching plain document set here.
                rev.setParent(document.get(rev.getDocumentId()));
            }

            return revisions;
        }
    }

    /**
     * Order of work: input checks, loading the portfolio and both configurations, an optional
     * visibility filter, a bulk-sign restriction, and buildDownloadEntries. The entries are then
     * sent as a single file or as a ZIP. Bulk-sign portfolios get one folder per document kind;
     * all others get a flat ZIP with escaped, numbered names.
     */
    public static DocumentContent createZipFromDocumentList(Long portfolioId, Long portfolioStepId, WflPfStepSigner signer, List<? extends DocumentTemplate> documents, ExportOptions portfolioDownloadConfig, boolean filterDocumentsOnVisibility, boolean sendDocDirectlyIfOnlyOneDoc, Set<Triple<Long, String, DocumentKind>> portfoliosDocuments, boolean alreadyFiltered, RequestContext sc, Connection conn) throws SecSignerException, SecResultException {
        if (CollectionUtils.isEmpty(documents)) {
            throw new RestException("Cannot create zip from portfolio with ID '" + portfolioId + "'. The portfolio does not have any workflow documents.");
        }

        // A request with no export option at all is rejected before any database access.
        if (!portfolioDownloadConfig.hasAnyExport()) {
            throw new RestException("Cannot create zip from portfolio with ID '" + portfolioId + "'. No documents and reports are requested.");
        }

        try {
            WorkflPortfolio portfolio = loadWorkflowPortfolio(portfolioId, sc, conn);
            WorkflowConf workflProtConf = WorkflowConfService.findConfig(portfolio.getOrgId(), conn);
            WorkflProtConf conf = WorkflProtConfService.getProtConf(portfolio.getOrgId(), conn);

            List<? extends DocumentTemplate> documentsForCurrentStep = documents;
            if (filterDocumentsOnVisibility) {
                documentsForCurrentStep = filterDocuments(documents, portfolio, portfolioStepId, true, false, sc, conn);
            }

            // Applies only to bulk-sign portfolios with a known signer, and uses the signer's own
            // step rather than portfolioStepId.
            if (portfolio.getBulkSignProcessId() != null && signer != null) {
                List<Long> allowedDocIds = findAllowedDocIds(portfolio.getId(), signer.getWorkflPfStepId(), sc, conn);
                // Keep the documents the step may access and the documents without a revision.
                documentsForCurrentStep = documentsForCurrentStep.stream().filter(d -> {
                    if (d instanceof WorkflRevsnDoc) {
                        // The casts expect only WorkflRevsnDoc or WorkflDocument entries. Any
                        // other type raises ClassCastException, which the RuntimeException catch
                        // turns into a RestException.
                        WorkflDocument parent = (WorkflDocument) d.getParent();
                        return allowedDocIds.contains(((WorkflRevsnDoc) d).getWorkflDocumentId()) || parent.getRevision() == null;
                    }
                    WorkflDocument workflDocument = (WorkflDocument) d;
                    return allowedDocIds.contains(d.getId()) || workflDocument.getRevision() == null;
                }).collect(Collectors.toList());
            }

            Map<ZipEntryKey, Long> fileContents = buildDownloadEntries(documentsForCurrentStep, portfolio, signer, portfolioStepId, portfolioDownloadConfig, filterDocumentsOnVisibility, workflProtConf, conf, alreadyFiltered, sc, conn);

            // Reached, for example, when every requested part is empty or skipped for bulk-sign
            // access.
            if (fileContents.isEmpty()) {
                throw new RestException("Cannot create zip from portfolio with ID '" + portfolioId + "'. No documents and reports are requested.");
            }

            // If there is only one file to download then send it as a single file, not wrapped in a ZIP file.
            if (fileContents.size() == 1 && sendDocDirectlyIfOnlyOneDoc) {
                // The single entry is returned without ZIP packing. Its recorded ID is null when
                // that entry is a protocol or an upload.
                ZipEntryKey entryKey = fileContents.keySet().iterator().next();
                portfoliosDocuments.add(new Triple<>(fileContents.get(entryKey), entryKey.getFileName(), entryKey.getType()));
                return new DocumentContent(entryKey.getContent(), entryKey.getFileName());
            }

            int size = fileContents.size();
            Logger.logInfo("Create zipped portfolio with " + size + " documents.");

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ZipOutputStream zos = new ZipOutputStream(baos);
            Set<String> allZipEntries = new HashSet<>();
            // Suffix number per document ID, so that after a name collision the document's
            // following entries get the same number. For example, if doc 7's second "a.pdf"
            // becomes "a_(1).pdf", its next entry "r.pdf" is passed 1 and becomes "r_(1).pdf".
            // Which entry collides first depends on HashMap order.
            Map<Long, Integer> fileNo = new HashMap<>();

            // Bulk sign portfolios get one folder per document kind.
            if (portfolio.getBulkSignProcessId() != null) {
                Map<DocumentKind, List<Map<ZipEntryKey, Long>>> documentKinds = groupByType(fileContents);

                // When alreadyFiltered is set, only the signature and workflow protocol folders
                // are written.
                if (alreadyFiltered) {
                    keepSignatureAndProtocol(documentKinds);
                }

                // Grouped entries use their own name set. The allZipEntries set and the escape
                // option are not applied to them.
                writeGroupedEntries(portfoliosDocuments, documentKinds, fileNo, zos);

            } else {
                for (Map.Entry<ZipEntryKey, Long> entry : fileContents.entrySet()) {
                    Integer fileNoSucc = null;
                    if (entry.getValue() != null && fileNo.get(entry.getValue()) != null) {
                        fileNoSucc = fileNo.get(entry.getValue());
                    }

                    // The escape mode comes from the export options. When it is off, only path
                    // separators are replaced, and a given suffix is joined with a space instead
                    // of an underscore.
                    Integer fileNoAfter = addZipEntry(zos,
                            entry.getKey().getFileName(),
                            entry.getKey().getContent(),
                            fileNoSucc, allZipEntries,
                            portfolioDownloadConfig.isReplaceUnsafeFilenameChars());

                    portfoliosDocuments.add(new Triple<>(entry.getValue(), entry.getKey().getFileName(), entry.getKey().getType()));

                    // Stores the returned number when it differs from the stored one, and this
                    // includes storing null after an entry that did not collide.
                    if (entry.getValue() != null && !Objects.equals(fileNo.get(entry.getValue()), fileNoAfter)) {
                        fileNo.put(entry.getValue(), fileNoAfter);
                    }
                }
            }

            zos.flush();
            zos.finish();
            zos.close();
            byte[] zip = baos.toByteArray();
            baos.close();

            String filename;
            // Same naming rule as in createZipFromDocuments: the escaped portfolio name when
            // workflow names are required, otherwise a name built from the ID.
            if (workflProtConf.getMustSetWorkflowName()) {
                filename = portfolio.getName() + ".zip";
                filename = escapeDocumentName(filename);
            } else {
                filename = "signatureportal-portfolio-" + portfolioId + ".zip";
            }

            return new DocumentContent(zip, filename);
        } catch (IOException e) {
            throw new RestException("An I/O error occurred while processing the workflow document list.", e);
        } catch (SQLException e) {
            throw new RestException("A database error occurred while accessing the workflow documents.", e);
        } catch (ServiceException e) {
            throw new RestException("A communication error occurred while processing the workflow documents.", e);
        } catch (RestException e) {
            // RestExceptions from inside, such as the empty-entry error, are wrapped again. The
            // original is kept as the cause.
            throw new RestException("A security-related error occurred while processing the workflow documents.", e);
        } catch (RuntimeException e) {
            Logger.logException(e);
            throw new RestException("An unexpected error occurred while creating the zip for the workflow document list of portfolio with ID '" + portfolioId + '\'', e);
        }
    }

    private static void keepSignatureAndProtocol(Map<DocumentKind, List<Map<ZipEntryKey, Long>>> documentKinds) {
        // Removes all other kinds from the caller's map in place.
        documentKinds.entrySet().removeIf(v -> (v.getKey() != DocumentKind.SIGNATURE) && (v.getKey() != DocumentKind.WORKFLOW_PROTOCOL));
    }

    @NotNull
    private static Map<DocumentKind, List<Map<ZipEntryKey, Long>>> groupByType(Map<ZipEntryKey, Long> fileContents) {
        // EnumMap iterates in the enum's declaration order, so the folders are written in that
        // order. Within a kind, entries follow the source HashMap's order.
        Map<DocumentKind, List<Map<ZipEntryKey, Long>>> documentKinds = new EnumMap<>(DocumentKind.class);

        fileContents.forEach((entry, documentId) ->
                documentKinds.computeIfAbsent(entry.getType(), k -> new ArrayList<>())
                        .add(Collections.singletonMap(entry, documentId))
        );
        return documentKinds;
    }

    private static void writeGroupedEntries(Set<Triple<Long, String, DocumentKind>> portfoliosDocuments, Map<DocumentKind, List<Map<ZipEntryKey, Long>>> documentKinds, Map<Long, Integer> fileNo, ZipOutputStream zos) throws IOException {
        Set<String> usedNames = new HashSet<>();
        for (Map.Entry<DocumentKind, List<Map<ZipEntryKey, Long>>> entry : documentKinds.entrySet()) {
            DocumentKind kind = entry.getKey();
            List<Map<ZipEntryKey, Long>> value = entry.getValue();
            String folderName = kind.name();

            for (Map<ZipEntryKey, Long> item : value) {
                for (Map.Entry<ZipEntryKey, Long> next : item.entrySet()) {
                    ZipEntryKey key = next.getKey();
                    Long val = next.getValue();

                    Integer fileNoSucc = null;
                    if (val != null && fileNo.get(val) != null) {
                        fileNoSucc = fileNo.get(val);
                    }

                    // These names skip addZipEntry, so they are not escaped. A name already
                    // written gets the first free "_(n)" suffix before its extension.
                    String s = folderName + '/' + key.getFileName();
                    for (int i = 1; !usedNames.add(s); i++) {
                        // Counting restarts at 1 for each clash and keeps going while the
                        // candidate is taken. For example, a third "SIGNATURE/a.pdf" ends up as
                        // "SIGNATURE/a_(2).pdf". A null extension becomes an empty string.
                        s = folderName + '/' + EnvPathUtils.stripExtension(key.getFileName()) + "_(" + i + ')' + Objects.toString(EnvPathUtils.getExtensionWithDot(key.getFileName()), "");
                    }
                    zos.putNextEntry(new ZipEntry(s));
                    // An entry without content is still written, as an empty file.
                    if (key.getContent() != null) {
                        zos.write(key.getContent());
                    }
                    zos.closeEntry();

                    // The triple records the bare file name, without folder or suffix.
                    portfoliosDocuments.add(new Triple<>(val, key.getFileName(), key.getType()));

                    if (val != null && !Objects.equals(fileNo.get(val), fileNoSucc)) {
                        fileNo.put(val, fileNoSucc);
                    }
                }
            }
        }
    }

    /**
     * Collects every requested part for the documents into one map from entry to document ID,
     * where the ID is null for protocols and uploads. ZipEntryKey defines no equals or hashCode,
     * so each put adds a separate entry, even when name and content repeat. The revision argument
     * is used only for the complete protocol.
     */
    private static Map<ZipEntryKey, Long> buildDownloadEntries(List<? extends DocumentTemplate> documents, WorkflPortfolio portfolio, WflPfStepSigner signer, Long portfolioStepId, ExportOptions portfolioDownloadConfig, boolean filterDocumentsOnVisibility, WorkflowConf workflProtConf, WorkflProtConf protConf, boolean revision, RequestContext sc, Connection conn) throws SQLException, SecSignerException, SecResultException {
        // Invalidated documents are removed unless the export asks to include them, and an empty
        // list after that is an error.
        if (!portfolioDownloadConfig.isAddInvalidatedDocuments()) {
            documents = sc.getInvalidationService().filterItems(documents);
        }

        if (documents.isEmpty()) throw new RestException("Download does not contain any documents. All documents are invalidated and no invalidated documents shall be added to the download.");

        Map<ZipEntryKey, Long> fileContents = new HashMap<>();

        for (DocumentTemplate doc : documents) {
            Long revisionId = doc.getRevision();
            // For a revision, the ID checked against bulk-sign access is its parent's ID when the
            // parent is a WorkflDocument, and otherwise the revision's workflow document ID.
            Long orgDocToMarkAsProcessed = doc.getId();
            if (doc instanceof WorkflRevsnDoc) {
                orgDocToMarkAsProcessed = doc.getParent() instanceof WorkflDocument ? ((WorkflDocument) doc.getParent()).getId() : ((WorkflRevsnDoc) doc).getWorkflDocumentId();
            }

            // A report is produced only when the parent document is signed.
            if (portfolioDownloadConfig.isAddVerificationReport() && doc.getParent().isSigned()) {
                // The cache belongs to the current thread and maps document ID to report, so
                // repeated downloads in the same thread skip the verification call. Only reports
                // with content are stored in it.
                Cache cache = CacheManager.getInstance().getThreadCache(PortfolioDownloads.class, Long.class, DocumentContent.class);
                if (cache.containsKey(doc.getDocumentId())) {
                    fileContents.put(new ZipEntryKey(((DocumentContent) cache.get(doc.getDocumentId())).getContent(), ((DocumentContent) cache.get(doc.getDocumentId())).getName(), DocumentKind.VERIFICATION_REPORT), doc.getDocumentId());
                } else {
                    DocumentContent response = WorkflowProtocolBuilder.verifySignatureReport(doc.getSignature(), doc, workflProtConf, protConf, conn);
                    if (response != null && response.getContent() != null) {
                        cache.put(doc.getDocumentId(), response);
                        fileContents.put(new ZipEntryKey(response.getContent(), response.getName(), DocumentKind.VERIFICATION_REPORT), doc.getDocumentId());
                    }
                }
            }

            // An invalidation note is added only when signing is enabled, the document's enabled
            // flag is TRUE and a note exists.
            if (sc.getInvalidationService().isSigningEnabled() && Boolean.TRUE.equals(doc.isEnabled())) {
                WorkflRevsnDoc invalidatedDoc = BlFactory.getInstance(RevsnDocDao.class).findInvalidationNote(doc.getDocumentId(), conn);
                if (invalidatedDoc != null) {
                    fileContents.put(new ZipEntryKey(invalidatedDoc.getDocumentData(), invalidatedDoc.getName(), DocumentKind.INVALIDATION_REPORT), doc.getDocumentId());
                }
            }

            // Originals are added only for entries without a revision. The parent's content and
            // name are preferred, and the entry's own data and name are used when the parent has
            // no content. Documents with neither are skipped.
            if (portfolioDownloadConfig.isAddDocumentsToZip() && revisionId == null) {
                byte[] documentContent = doc.getParent().getDocumentContent();
                String documentName = doc.getParent().getDocumentName();

                if (documentContent == null) {
                    documentContent = doc.getDocumentData();
                    documentName = doc.getName();
                }

                if (documentContent != null) {
                    fileContents.put(new ZipEntryKey(documentContent, documentName, DocumentKind.ORIGINAL_DOCUMENT, null), doc.getDocumentId());
                }
            }

            if (portfolioDownloadConfig.isAddSignaturesToZip()) {
                byte[] signature = doc.getSignature();
                String signatureName = doc.getLabel();
                // Without a signature, the document itself is added as a DOCUMENT entry. In
                // bulk-sign portfolios, revision entries without a signature are skipped
                // altogether.
                if (signature == null) {
                    // Without a signature the document itself is added, unless documents are added anyway.
                    if (!portfolioDownloadConfig.isAddDocumentsToZip()) {
                        if (portfolio.getBulkSignProcessId() != null && revisionId != null) {
                            continue;
                        }
                        fileContents.put(new ZipEntryKey(doc.getDocumentData(), doc.getName(), DocumentKind.DOCUMENT, revisionId), doc.getDocumentId());
                    }
                } else {
                    // In bulk-sign portfolios, a revision object whose revision ID is null adds no
                    // signature.
                    if (portfolio.getBulkSignProcessId() != null && doc instanceof WorkflRevsnDoc && revisionId == null) {
                        continue;
                    }
                    if (portfolio.getBulkSignProcessId() != null && signer != null) {
                        // The allowed list is read from the database again for each signed
                        // document. An empty list, or one without this document's ID, skips the
                        // signature.
                        List<Long> allowedDocIds = findAllowedDocIds(portfolio.getId(), signer.getWorkflPfStepId(), sc, conn);
                        if (CollectionUtils.isEmpty(allowedDocIds) || !allowedDocIds.contains(orgDocToMarkAsProcessed)) {
                            continue;
                        }
                    }

                    fileContents.put(new ZipEntryKey(signature, signatureName, DocumentKind.SIGNATURE, revisionId), doc.getDocumentId());

                    // A signature that is neither PDF nor XML gets its document beside it, unless documents are added anyway.
                    if (!StringUtil.isPdf(signature) && !StringUtil.isXml(signature, null) && !portfolioDownloadConfig.isAddDocumentsToZip()) {
                        fileContents.put(new ZipEntryKey(doc.getDocumentData(), StringUtil.isNullOrEmpty(doc.getDocumentName()) ? doc.getName() : doc.getDocumentName(), DocumentKind.DOCUMENT, revisionId), doc.getDocumentId());
                    }
                }
            }
        }

        if (portfolioDownloadConfig.isAddWorkflowProtocol()) {
            // In visibility mode, only a signer protocol is built, and only when a signer is
            // given.
            if (filterDocumentsOnVisibility) {
                if (signer != null) {
                    PortfolioStepDao stepDao = new PortfolioStepDao(sc, null);
                    List<WorkflPfStep> steps = stepDao.findByPortfolio(portfolio.getId(), conn);

                    // A protocol is added only when the current step is the first step the DAO
                    // returns, and that step's processed flag is TRUE (not null and not FALSE).
                    // Otherwise it would be empty, as the log message says.
                    if (!steps.isEmpty() && steps.get(0).getId().equals(portfolioStepId)) {
                        if (!Boolean.FALSE.equals(steps.get(0).getProcessed()) && steps.get(0).getProcessed() != null) {
                            boolean reSign = true;
                            // Built with reSign=true.
                            DocumentContent response = WorkflowProtocolBuilder.generateSignerProtocol(portfolio, signer, workflProtConf, protConf, reSign, sc, conn);
                            fileContents.put(new ZipEntryKey(response.getContent(), response.getName(), DocumentKind.WORKFLOW_PROTOCOL), null);
                        } else {
                            Logger.logInfo("No protocol will be added, because the protocol will be empty. No step processed yet.");
                        }
                    }

                } else {
                    Logger.logTrace("A protocol shall be generated but no workflow step signer is provided. Cannot create a protocol.");
                }
            } else {
                // Outside visibility mode, the complete portfolio protocol is always added, and it
                // receives the revision flag.
                DocumentContent response = WorkflowProtocolBuilder.generateCompleteProtocol(portfolio, workflProtConf, protConf, true, revision, sc, conn);
                fileContents.put(new ZipEntryKey(response.getContent(), response.getName(), DocumentKind.WORKFLOW_PROTOCOL), null);
            }
        }

        // Uploaded documents
        UploadDocRequestDao uploadDocDao = BlFactory.getInstance(UploadDocRequestDao.class);
        // Signed documents uploaded for this step of this portfolio. Every attachment becomes an
        // UPLOAD_DOC entry with a null document ID, and results without attachments are skipped.
        final List<SignedDocumentTo> uploaded = uploadDocDao.findSignedDocuments(portfolioStepId, portfolio.getId(), conn);

        if (CollectionUtils.isNotEmpty(uploaded)) {
            for (SignedDocumentTo to : uploaded) {
                if (to.getAttachments() == null) continue;
                for (AttachmentTo attachmentTo : to.getAttachments()) {
                    DocumentContent uploadResponse = attachmentTo.toFile();
                    fileContents.put(new ZipEntryKey(uploadResponse.getContent(), uploadResponse.getName(), DocumentKind.UPLOAD_DOC), null);
                }
            }
        }
        return fileContents;
    }

    /**
     * Writes each archived document and, where present, its validation report into a flat ZIP
     * named from the archive ID. No suffix number is passed, so names change only on collision. An
     * archive without documents gives a ZIP with no entries.
     */
    public static DocumentContent createArchivedPortfolioZip(ArchPortfolio archPortfolio, boolean isReplaceUnsafeFilenameChars, RequestContext sc, Connection conn) throws RestException {
        try {
            ArchDocumentDao archDocDao = new ArchDocumentDao(sc, null);
            List<ArchDocument> documents = archDocDao.findDocuments(archPortfolio.getId(), true, true, conn);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ZipOutputStream zos = new ZipOutputStream(baos);
            Set<String> allZipEntries = new HashSet<>();

            for (ArchDocument doc : documents) {
                byte[] document = doc.getDocument();
                byte[] verificationReport = doc.getValidationRepDoc();

                addZipEntry(zos, doc.getDocumentName(), document, null, allZipEntries, isReplaceUnsafeFilenameChars);

                if (verificationReport != null) {
                    // The report is named after the document's stem, for example "contract.pdf"
                    // gives "contract-verification-report.pdf".
                    String name = EnvPathUtils.stripExtension(doc.getDocumentName()) + "-verification-report.pdf";
                    addZipEntry(zos, name, verificationReport, null, allZipEntries, isReplaceUnsafeFilenameChars);
                }
            }

            zos.flush();
            zos.finish();
            zos.close();

            byte[] zip = baos.toByteArray();
            baos.close();

            String filename = "archived-portfolio-" + archPortfolio.getId() + ".zip";

            return new DocumentContent(zip, filename);
        } catch (IOException e) {
            Logger.logException(e);
            throw new RestException("I/O error occurred while processing the archived portfolio with ID '" + archPortfolio.getId() + '\'', e);
        } catch (SQLException e) {
            Logger.logException(e);
            throw new RestException("Database error occurred while retrieving archived documents for the portfolio with ID '" + archPortfolio.getId() + '\'', e);
        } catch (ServiceException e) {
            Logger.logException(e);
            throw new RestException("Communication error occurred while processing the archived portfolio with ID '" + archPortfolio.getId() + '\'', e);
        } catch (RuntimeException e) {
            Logger.logException(e);
            throw new RestException("Unexpected error occurred while creating the ZIP for the archived portfolio with ID '" + archPortfolio.getId() + '\'', e);
        }
    }

    /**
     * For PADES, each signed PDF gets the suffix "sealed". For example, "x.pdf" becomes
     * "x_(sealed).pdf" with escaping on, or "x (sealed).pdf" with it off. For CADES_DETACHED, the
     * prepared documents are added under their own names and the ZIP name changes. Any other
     * format gives an empty "sealed-documents.zip".
     */
    public static DocumentContent createSealedDocumentsZip(final SignatureDataHolder prepareDataObject, boolean replaceInvalidCharsInFileNames, SignatureFormat signatureFormat) throws RestException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ZipOutputStream zos = new ZipOutputStream(baos);
            Set<String> allZipEntries = new HashSet<>();

            if (signatureFormat == SignatureFormat.PADES) {
                for (PdfDocument pdf : prepareDataObject.getSignatures()) {
                    addZipEntry(zos, pdf.getFileName(), pdf.getDocumentBytes(), "sealed", allZipEntries, replaceInvalidCharsInFileNames);
                }
            }

            String zipFileName = "sealed-documents.zip";
            if (signatureFormat == SignatureFormat.CADES_DETACHED) {
                zipFileName = "sealed-signatures.zip";
                for (DocumentContent preparedDocument : prepareDataObject.getPreparedDocuments()) {
                    addZipEntry(zos, preparedDocument.getName(), preparedDocument.getContent(), null, allZipEntries, replaceInvalidCharsInFileNames);
                }
            }

            zos.flush();
            zos.finish();
            zos.close();

            byte[] zip = baos.toByteArray();
            baos.close();

            return new DocumentContent(zip, zipFileName);
        } catch (ServiceException | IOException e) {
            Logger.logException(e);
            // The error message lists the file names of the signed PDFs, whichever format was
            // requested.
            throw new RestException("Error while sealing multiple documents " + prepareDataObject.getSignatures().stream().map(PdfDocument::getFileName).collect(Collectors.joining(", ")), 500, e);
        }
    }

    /**
     * <p>
     * Writes a file to a ZIP file. Before writing, a file name suffix is added, if the file name exists already in the ZIP file.
     * </p>
     *
     * @param zos                          the ZIP output stream to write the file to.
     * @param filename                     the name (without path) of the file to ZIP.
     * @param content                      the content of the file to ZIP.
     * @param fileNo                       a suffix to append to the file name in parentheses, or null.
     * @param allZipEntries                the names of all entries in the ZIP file so far.
     * @param replaceInvalidCharsInZipName to avoid that UNSAFE_FILENAME_CHARS show in zip filename
     * @return the number appended to make the name unique, or null if none was needed.
     * @throws java.io.IOException
     */
    public static Integer addZipEntry(ZipOutputStream zos, String filename, byte[] content, Object fileNo, Collection<String> allZipEntries, boolean replaceInvalidCharsInZipName) throws IOException, ServiceException {
        // Escaping comes first, so any suffix is added to the escaped name. When escaping is off,
        // only path separators are replaced.
        String newFileName;
        if (replaceInvalidCharsInZipName) {
            newFileName = escapeDocumentName(filename);
        } else {
            newFileName = escapePathSeparators(filename);
        }

        // A given suffix goes between the stem and the extension. For example, "a.pdf" with 2
        // gives "a_(2).pdf" when escaping, or "a (2).pdf" when not.
        if (fileNo != null) {
            String extension = EnvPathUtils.getExtensionWithDot(newFileName);
            String base = EnvPathUtils.stripExtension(newFileName);
            newFileName = base + (replaceInvalidCharsInZipName ? "_" : " ") + '(' + fileNo + ')' + extension;
        }

        Integer newFileNo = null; // the value of fileNo to return
        // ZipOutputStream throws ZipException on a repeated entry name, so clashes are solved
        // first. The clash suffix always uses an underscore. For example, if "a.pdf" and
        // "a_(1).pdf" already exist, the name becomes "a_(2).pdf" and 2 is returned.
        if (allZipEntries.contains(newFileName)) {
            String extension = EnvPathUtils.getExtensionWithDot(newFileName);
            String base = EnvPathUtils.stripExtension(newFileName);
            int i = 1;
            newFileName = base + "_(" + i + ')' + extension;
            while (allZipEntries.contains(newFileName)) {
                i++;
                newFileName = base + "_(" + i + ')' + extension;
            }
            newFileNo = i;
        }

        zos.putNextEntry(new ZipEntry(newFileName));
        // content must not be null. The entry is opened before this write, and it is closed only
        // if the write succeeds.
        zos.write(content);
        zos.flush();
        zos.closeEntry();

        // The final name is recorded only after a successful write. Callers pass the same
        // collection for every entry of one ZIP so that later calls see it.
        allZipEntries.add(newFileName);

        return newFileNo;
    }

    /**
     * @throws RestException if the workflow portfolio does not exist.
     */
    private static WorkflPortfolio loadWorkflowPortfolio(Long portfolioId, RequestContext sc, Connection conn) throws RestException {
        // A null ID is a client error (400). Database and service errors are wrapped, and a
        // runtime error from the DAO is reported as "not found".
        if (portfolioId == null) throw new RestException("Cannot get workflow portfolio. Workflow portfolio ID is null.", 400);

        WorkflPortfolioJob pfDao = new WorkflPortfolioJob(sc, null);
        WorkflPortfolio portfolio;

        try {
            portfolio = pfDao.getById(portfolioId, conn);
        } catch (SQLException | ServiceException e) {
            throw new RestException("Error while fetching portfolio from database", e);
        } catch (RuntimeException e) {
            throw new RestException("Workflow portfolio with ID '" + portfolioId + "' not found: " + e.getMessage(), e);
        }

        // A missing portfolio throws rather than returning null, so callers can use the result
        // without checks.
        if (portfolio == null) throw new RestException("Workflow portfolio with ID '" + portfolioId + "' not found.");
        return portfolio;
    }

    /**
     * Verifies a signature and collects the results in a map.
     * <p>
     * If a signature document is given, the augmented signature is stored in it; otherwise it is returned
     * under the "augmentedSig" key.
     *
     * @param document                 optional holder that receives the augmented signature
     * @param document2                optional signed document
     * @param signature                the signature to verify
     * @param reqOcspResp              OCSP responses to validate certificates (may be null)
     * @param generateReport           true if verification reports shall be generated
     * @param inRequiredAdmOid         Admission-OID for the professional identification
     * @param inIgnoreEmbeddedOCSPResp true if embedded OCSP response shall be ignored
     * @param workflProtConf           workflow configuration
     * @param orgId                    not used
     * @param portfolioOrgId           organization ID used for the verification
     * @param language                 message language
     * @param conn                     database connection
     * @return Map with verification result fields
     * @throws ServiceException on error
     */
    public static Map<String, Object> verifySignature(SignatureDocument document, DocumentContent document2, DocumentContent signature, byte[][] reqOcspResp, boolean generateReport, String inRequiredAdmOid, boolean inIgnoreEmbeddedOCSPResp, WorkflowConf workflProtConf, Long orgId, Long portfolioOrgId, String language, Connection conn) throws ServiceException {

        // Builds one verification request for a single signature, sends it to the signature
        // service, and turns the result into a map with string keys. On failure the map carries an
        // "error" text and whatever fields were already set, instead of the method throwing.
        Logger.logInfo("Verify given signature: " + ((signature == null) ? "null" : signature.getName()));

        Map<String, Object> verifySigReqResultMap = new HashMap<>();

        // A missing or empty signature gives a map with only the error message, and no request is
        // sent.
        if (signature == null || signature.getLength() < 1) {
            verifySigReqResultMap.put("error", CertificateMessages.getMessageForLanguage(language, 56900001));
            return verifySigReqResultMap;
        }

        verifySigReqResultMap.put("sigfilename", signature.getName());

        // Verify the signature.
        DocumentSig docSig = new DocumentSig();
        docSig.setSignatureFileName(signature.getName());
        docSig.setSignature(signature.getContent());
        // OCSP responses and the signed document are optional. Without the document, the signature
        // alone is sent for checking.
        if (reqOcspResp != null) docSig.setOcspResponses(reqOcspResp);

        if (document2 != null) docSig.setDocument(document2.getContent());
        int remoteSignatureTimeAdjust;
        try {
            // The time adjustment is read before the request is built. A failure here is the one
            // error path that throws instead of being put into the map.
            remoteSignatureTimeAdjust = workflProtConf.getRemoteSignatureTimeAdjust();
        } catch (SecSignerException e) {
            throw new ServiceException("Cannot read the remote signature time adjustment of the workflow configuration: " + e.getMessage(), e);
        }
        ReqVerifySignature verifySigReq = new ReqVerifySignature();
        verifySigReq.setDocumentSig(new DocumentSig[]{docSig});
        verifySigReq.setEnableSignatureEvidencePreservation(true);
        verifySigReq.setEnforceAlgSuitability(false);
        verifySigReq.setGenerateVerifyReportsPDF(generateReport);
        verifySigReq.setGenerateOverallVerifyReportPDF(generateReport);
        verifySigReq.setVerifyReportLanguage(language);
        verifySigReq.setRequireNonRepudiationFlag(false);
        verifySigReq.setVerifyAll(true);
        verifySigReq.setRequiredAdmissionProfessionOid(inRequiredAdmOid);
        verifySigReq.setIgnoreOcspResponseEmbeddedInSig(inIgnoreEmbeddedOCSPResp);

        // A future-age tolerance is set only when the adjustment is positive, so zero or negative
        // values leave the service default.
        if (remoteSignatureTimeAdjust > 0) {
            verifySigReq.setSignatureFutureAgeTolerance(remoteSignatureTimeAdjust);
        }

        // The request context comes from the current instance, not from the caller.
        RequestContext sc = RequestContext.getInstance();
        SecSignatureService sigDoa = new SecSignatureService(sc, null);

        try {
            // One configuration setting controls both the qualified-certificate rule and the
            // qualified-device rule.
            boolean b = workflProtConf.getBooleanSetting("verifyacceptqualsigonly");
            verifySigReq.setRequireQualifiedCert(b);
            verifySigReq.setRequirePrivKeyInQualifiedSignatureCreationDevice(b);
            verifySigReq.setRequireTrustedCA(workflProtConf.getBooleanSetting("untrustedissuercerterror"));
            verifySigReq.setRequireKnownCA(workflProtConf.getBooleanSetting("unknownissuercerterror"));
            final ResVerifySignature verifySigRes = sigDoa.verifyDocumentSignatures(verifySigReq, portfolioOrgId, false, conn);

            Logger.logInfo("Signature verification result: SecPKIStatus=" + verifySigRes.getStatusCode());

            // A non-zero status does not stop processing. Only status 2005 marks the signature as
            // missing, with a message chosen by whether the signature bytes are a PDF.
            if (verifySigRes.getStatusCode() != 0) {
                if (verifySigRes.getStatusCode() == 2005) {
                    verifySigReqResultMap.put("sigexists", false);
                    if (StringUtil.isPdf(docSig.getSignature())) {
                        verifySigReqResultMap.put("error", CertificateMessages.getMessageForLanguage(language, 50004036));
                    } else {
                        verifySigReqResultMap.put("error", CertificateMessages.getMessageForLanguage(language, 50004028));
                    }
                }
            }

            DocumentSigCheckResult[] docSigCheckResults = verifySigRes.getDocumentSigCheckResult();

            // This RestException is caught by the general catch below, which turns it into an
            // error entry in the map.
            if (docSigCheckResults == null || docSigCheckResults.length < 1) {
                throw new RestException("Verified signature but did not get any results for signature verification.", 500);
            }

            byte[] augmentedSignature = docSigCheckResults[0].getAugmentedSignature();
            if (null == augmentedSignature) {
                Logger.logWarning("No augmented signature available. Hence the signature may not be in long term validation format.");
            } else {
                Logger.logVerbose("Replacing the signature of " + signature.getContent().length + " bytes with the augmented signature of " + augmentedSignature.length + " bytes.");

                // The augmented signature goes into the given holder when there is one, and
                // otherwise into the map under "augmentedSig".
                if (null != document) {
                    document.setContentBytes(augmentedSignature);
                } else {
                    verifySigReqResultMap.put("augmentedSig", augmentedSignature);
                }
            }

            // The "all" flags start false and are set true only when signer results exist, then
            // each signer can clear them. With no results, all of them stay false. For example,
            // two signers where only one is a seal give allsigsseal=false.
            boolean allSigsQual = false;
            boolean allSigsUseQualCert = false;
            boolean allSigsSeal = false;
            boolean allSigsLtvEnabled = false;
            boolean allSigCertsEidasTrusted = false;
            List<Map<String, Object>> signersList = new ArrayList<>();
            CertificateCheckResult[] signerCertCheckResults = docSigCheckResults[0].getSignerCertCheckResults();
            if (null != signerCertCheckResults) {
                allSigsQual = true;
                allSigsUseQualCert = true;
                allSigsSeal = true;
                allSigsLtvEnabled = true;
                allSigCertsEidasTrusted = true;
                // Null results are skipped, but the index k still counts them. Report names
                // therefore follow array positions, not the number of signers added.
                for (int k = 0; k < signerCertCheckResults.length; k++) {
                    final CertificateCheckResult signerCertResult = signerCertCheckResults[k];
                    if (null != signerCertResult) {
                        Map<String, Object> signerCertResultMap = new HashMap<>();

                        signerCertResultMap.put("issignature", true);
                        signerCertResultMap.put("sigexists", true);

                        signerCertResultMap.put("signer", signerCertResult.getSigner());
                        signerCertResultMap.put("signingtime", signerCertResult.getSigningTime());
                        signerCertResultMap.put("pageindex", signerCertResult.getPageIndex());
                        signerCertResultMap.put("signaturerect", signerCertResult.getSignatureRect());
                        signerCertResultMap.put("signingtimebasedontimestamp", signerCertResult.getSigningTimeBasedOnTimestamp());
                        signerCertResultMap.put("signaturecontainstimestamp", signerCertResult.getSignatureContainsTimestamp());
                        signerCertResultMap.put("isqualifiedcert", signerCertResult.isQualifiedCert());
                        signerCertResultMap.put("privkeyinqualifiedsignaturecreationdevice", signerCertResult.isPrivKeyInQualifiedSignatureCreationDevice());
                        // A null qualified-cert flag counts as not qualified.
                        allSigsUseQualCert = allSigsUseQualCert && SoapUtils.isExactlyTrue(signerCertResult.isQualifiedCert());

                        // A signature counts as qualified only with a qualified certificate and
                        // the key in a qualified creation device.
                        if (SoapUtils.isExactlyTrue(signerCertResult.isQualifiedCert()) && signerCertResult.isPrivKeyInQualifiedSignatureCreationDevice()) {
                            signerCertResultMap.put("isqualifiedsig", true);
                        } else {
                            signerCertResultMap.put("isqualifiedsig", false);
                            allSigsQual = false;
                        }

                        signerCertResultMap.put("isseal", signerCertResult.isSeal());
                        allSigsSeal = allSigsSeal && signerCertResult.isSeal();
                        signerCertResultMap.put("timestamponly", signerCertResult.isTimestampOnly());

                        signerCertResultMap.put("eidastrustedlistused", signerCertResult.isEidasTrustedListUsed());
                        allSigCertsEidasTrusted = allSigCertsEidasTrusted && signerCertResult.isEidasTrustedListUsed();
                        signerCertResultMap.put("ocsprespfromsigused", signerCertResult.isOcspRespFromSigUsed());

                        signerCertResultMap.put("certchainfoundinsig", signerCertResult.isCertChainFoundInSig());
                        // Long-term validation needs both an OCSP response taken from the
                        // signature and a certificate chain found in it.
                        boolean ltvEnabled = signerCertResult.isOcspRespFromSigUsed() && signerCertResult.isCertChainFoundInSig();
                        signerCertResultMap.put("isltvenabled", ltvEnabled);
                        allSigsLtvEnabled = allSigsLtvEnabled && ltvEnabled;

                        signerCertResultMap.put("referstoalldocversions", signerCertResult.refersToAllDocVersions());
                        signerCertResultMap.put("visiblecontentchanged", signerCertResult.isVisibleContentChanged());
                        signerCertResultMap.put("pdfdocumentversion", signerCertResult.getPdfDocumentVersion());
                        signerCertResultMap.put("dochashmatchessig", signerCertResult.isDocHashMatchesSig());

                        signerCertResultMap.put("sigcertstatus", signerCertResult.getSigCertStatus());
                        signerCertResultMap.put("sigcertcheckerrormsg", signerCertResult.getSigCertCheckErrorMsg());

                        String sigcerterrorcheckmsg = localizeVerifyError(signerCertResult.getSigCertStatus(), language);
                        signerCertResultMap.put("localizedsigcerterrorcheckmsg", sigcerterrorcheckmsg);
                        signerCertResultMap.put("sigcertcheckmsg", signerCertResult.getSigCertCheckMsg());
                        // True only when the overall service status was 0.
                        signerCertResultMap.put("ltaentryexists", verifySigRes.getStatusCode() == 0);
                        signerCertResultMap.put("ltaorgid", portfolioOrgId);

                        byte[] bytes = signerCertResult.getCertificate();

                        // The issuer comes from the parsed certificate when its bytes are present.
                        // Otherwise the issuer text in the result is used, and no organisation is
                        // set.
                        if (bytes != null) {
                            CertificateBase cert = new X509Cert(bytes);

                            if (cert.getIssuer() == null) {
                                signerCertResultMap.put("issuer", null);
                                signerCertResultMap.put("issuerorg", null);
                            } else if (cert.getIssuer().getOrganization() == null) {
                                signerCertResultMap.put("issuer", cert.getIssuer().toLongString(true));
                                signerCertResultMap.put("issuerorg", null);
                            } else {
                                signerCertResultMap.put("issuer", cert.getIssuer().toLongString(true));
                                signerCertResultMap.put("issuerorg", cert.getIssuer().getOrganization());
                            }
                        } else {
                            signerCertResultMap.put("issuer", signerCertResult.getIssuer());
                            signerCertResultMap.put("issuerorg", null);
                        }

                        if (generateReport) {
                            byte[] signerVerifyReportPdf = signerCertResult.getReportPdf();
                            signerCertResultMap.put("report", signerVerifyReportPdf);
                            // The name is built from the signature name and the index. For
                            // example, "a.pdf" at index 0 gives "a.pdf-0-verification-report.pdf".
                            signerCertResultMap.put("reportname", signature.getName() + '-' + k + "-verification-report.pdf");
                            signerCertResultMap.put("reportsize", signerVerifyReportPdf.length);
                        }
                        signersList.add(signerCertResultMap);
                    }
                }
            }

            if (generateReport) {
                byte[] verificationReportPdf = docSigCheckResults[0].getOverAllVverificationReportPdf();
                verifySigReqResultMap.put("verificationreport", verificationReportPdf);
            }
            // Both keys hold the validity of the first check result.
            verifySigReqResultMap.put("sigcheckresult", docSigCheckResults[0].isValid());
            verifySigReqResultMap.put("allsigsvalid", docSigCheckResults[0].isValid());
            verifySigReqResultMap.put("allsigsqual", allSigsQual);
            verifySigReqResultMap.put("allsigsusequalcert", allSigsUseQualCert);
            verifySigReqResultMap.put("allsigsseal", allSigsSeal);
            verifySigReqResultMap.put("allsigsltvenabled", allSigsLtvEnabled);
            verifySigReqResultMap.put("allsigcertsineidastrustedlist", allSigCertsEidasTrusted);
            verifySigReqResultMap.put("numberofsigs", signersList.size());

            // Defaults to 0, and only a PDF signature gets its embedded signature count.
            verifySigReqResultMap.put("numberofsimplesigs", 0);
            if (StringUtil.isPdf(docSig.getSignature())) {
                final PdfDocument pd = new PdfDocument(docSig.getSignature());
                verifySigReqResultMap.put("numberofsimplesigs", pd.getSignatureCount());
            }

            verifySigReqResultMap.put("signerslist", signersList);
        } catch (Exception ex) {
            Logger.logExceptionWithMessage(ex, "Could not verify signature: " + ex.getMessage());
            verifySigReqResultMap.put("error", CertificateMessages.formatMessageForLanguage(language, 13000099, new String[]{CertificateMessages.getMessageForLanguage(language, 24020003)}));
            if (ex instanceof ServiceException) {
                int status = ((ServiceException) ex).getStatus();
                if ((status == 4043) || (status == 4047) || (status == 301)) {
                    verifySigReqResultMap.put("sigcheckresult", false);
                }
            }
        }
        return verifySigReqResultMap;
    }

    /**
     * Only four certificate status codes have a localized message. Every other code gives null,
     * which is what ends up stored in the map.
     */
    private static String localizeVerifyError(int statusCode, String language) {
        switch (statusCode) {
            case 304:
                return CertificateMessages.getMessageForLanguage(language, 50004029);
            case 311:
                return CertificateMessages.getMessageForLanguage(language, 50004034);
            case 316:
                return CertificateMessages.getMessageForLanguage(language, 50004033);
            case 325:
                return CertificateMessages.getMessageForLanguage(language, 60005012);
            default:
                return null;
        }
    }

    /**
     * Content, file name and kind of one download entry.
     */
    public static class ZipEntryKey {
        /**
         * No equals or hashCode is defined, so as a HashMap key each instance is distinct by
         * identity.
         */
        private final byte[] content;
        private final String fileName;
        private final DocumentKind type;

        private Long parentId;

        /**
         * Sets the final fields through the three-argument constructor first, then stores the
         * parent ID.
         */
        ZipEntryKey(byte[] content, String fileName, DocumentKind type, Long parentId) {
            this(content, fileName, type);
            this.parentId = parentId;
        }

        public ZipEntryKey(byte[] content, String fileName, DocumentKind type) {
            this.content = content;
            this.fileName = fileName;
            this.type = type;
        }

        public byte[] getContent() {
            return content;
        }

        public String getFileName() {
            return fileName;
        }

        public DocumentKind getType() {
            return type;
        }
    }

    public enum SignerRole {
        SIGNER, EXTERNAL, OBSERVER, MANAGER, STARTER;

        /**
         * Checked in priority order: external, then starter, then observer, then manager. For
         * example, isObserver and isManager both true give OBSERVER, and all false give SIGNER.
         */
        public static SignerRole resolveRole(boolean isExternal, boolean isObserver, boolean isManager, boolean isStarter) {
            if (isExternal) {
                return EXTERNAL;
            } else if (isStarter) {
                return STARTER;
            } else {
                if (isObserver) {
                    return OBSERVER;
                } else if (isManager) {
                    return MANAGER;
                } else {
                    return SIGNER;
                }
            }
        }
    }

    public enum ProcessStatus {
        REGULAR, CANCEL, ERROR;

        /**
         * Maps the listed codes to CANCEL or ERROR. Every other value, unknown ones included,
         * gives REGULAR.
         */
        public static ProcessStatus fromStatusCode(int statusCode) {
            switch (statusCode) {
                case 4:
                case 19:
                case 33:
                    return CANCEL;
                case 5:
                case 8:
                case 9:
                case 25:
                case 41:
                    return ERROR;
                default:
                    return REGULAR;
            }
        }
    }
}
