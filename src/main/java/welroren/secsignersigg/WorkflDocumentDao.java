package welroren.secsignersigg;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.pdf.PDFAnnotationDataItem;
import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfDocChLog;
import welroren.workflow.bo.WorkflPfDocCheck;

/**
 * Data access for WorkflDocument rows, including reading and replacing the document,
 * original-document and signature data that may be held in files instead of in the row.
 */
public class WorkflDocumentDao extends BaseDao<WorkflDocument> {
    public WorkflDocumentDao(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected WorkflDocument createBo() {
        return new WorkflDocument();
    }

    /**
     * Reads the workflow document with the given ID, including its document and signature data if
     * <code>addContent</code> is set.
     *
     * @param documentId The workflow document id
     * @param addContent Should the document and signature data be read
     * @param conn       A pooled database connection to use
     * @return the workflow document, or null if none was found
     */
    public WorkflDocument findDocument(Long documentId, boolean addContent, Connection conn)
            throws SecSignerException, SQLException {
        // A null ID is rejected up front, so a null return below always means no row matched.
        if (documentId == null) {
            throw new SecSignerException("Cannot get workflow document. WorkflowDocumentId is null.");
        }
        if (addContent) {
            if (conn instanceof PooledConnection) {
                ((PooledConnection) conn).destroy();
            }
            // With content requested, the row is loaded by ID and then its file-backed data is
            // read in.
            WorkflDocument wflDoc = getById(documentId, conn);
            try {
                wflDoc.setOrigDocument(readDocumentData(wflDoc));
                wflDoc.setSignedDocument(readSignatureData(wflDoc));
            } catch (SecSignerException se) {
                Logger.logException(se);
                throw new SecSignerException(se.getStatus(),
                        "Could not read the workflow revision document or signature with ID " + wflDoc.getId() + ": " +
                                se.getMessage(), se.getCause());
            }
            return wflDoc;
        } else {
            WorkflDocument wflDoc = new WorkflDocument();
            wflDoc.setId(documentId);
            // Without content, the default document is removed from the query template before the
            // lookup.
            wflDoc.remove(createDefaultDocument());
            List<WorkflDocument> documents = findByExample(wflDoc, conn);
            // No match gives null, not an exception.
            if (documents.isEmpty()) {
                return null;
            } else if (documents.size() > 1) {
                throw new SecSignerException(115,
                        "Found " + documents.size() + " instances of WorkflDocument in database for ID '" +
                                documentId + "'. Must bve exactly 1.");
            }
            return documents.get(0);
        }
    }

    /**
     * Reads the whole data of the workflow document from either the local file or the BO attribute.
     *
     * @param wflDoc The workflow document to read the data of
     */
    public static byte[] readDocumentData(DocumentTemplate wflDoc) throws SecSignerException {
        // Integer.MAX_VALUE as the size means the whole file is read.
        return readDocumentDataPrefix(wflDoc, Integer.MAX_VALUE);
    }

    /**
     * Reads the first n bytes of the data of the workflow document from either the local file or the BO attribute.
     *
     * @param wflDoc The workflow document to read the data of
     * @param size   The number of bytes to read.
     */
    public static byte[] readDocumentDataPrefix(DocumentTemplate wflDoc, int size) throws SecSignerException {
        // The stored file name takes precedence over the in-memory document data.
        return readDataFromFile(wflDoc, wflDoc.getStoredFileName(), wflDoc.getDocumentData(), size);
    }

    /**
     * Reads the whole original document.
     */
    public static byte[] readOrigDocumentData(DocumentTemplate wflDoc) throws SecSignerException {
        return readOrigDocumentDataPrefix(wflDoc, Integer.MAX_VALUE);
    }

    public static byte[] readOrigDocumentDataPrefix(DocumentTemplate wflDoc, int size)
            throws SecSignerException {
        // The path takes precedence over the in-memory document content.
        return readDataFromFile(wflDoc, wflDoc.getPath(), wflDoc.getDocumentContent(), size);
    }

    /**
     * Reads the whole signature.
     */
    public static byte[] readSignatureData(DocumentTemplate wflDoc) throws SecSignerException {
        return readSignatureDataPrefix(wflDoc, Integer.MAX_VALUE);
    }

    public static byte[] readSignatureDataPrefix(DocumentTemplate wflDoc, int size) throws SecSignerException {
        // The code attribute takes precedence over the in-memory signature.
        return readDataFromFile(wflDoc, wflDoc.getCode(), wflDoc.getSignature(), size);
    }

    /**
     * Reads up to size bytes from filePath if it is set. Otherwise returns data as it is, which
     * may be null and is not cut to size.
     */
    private static byte[] readDataFromFile(DocumentTemplate wflDoc, String filePath, byte[] data, int size)
            throws SecSignerException {
        if (null != filePath) {
            // A size of Integer.MAX_VALUE is logged as "complete". Any other size is logged as
            // "first n bytes".
            Logger.logTrace("Reading the " + (size == Integer.MAX_VALUE ? "complete" : "first " + size + " bytes of the") +
                    " data of workflow document with ID " + wflDoc.getDocumentId() + " from " + filePath + " into a byte array.");
            try {
                return FileUtil.readFileBytes(filePath, size);
            } catch (IOException e) {
                Logger.logException(e);
                // IO failures are wrapped with status 4037 and carry the document ID and path.
                throw new SecSignerException(4037,
                        "Could not read the data of workflow document with ID " + wflDoc.getDocumentId() +
                                " from " + filePath + ": " + e.getMessage(), e);
            }
        } else {
            return data;
        }
    }

    /**
     * Creates unsigned copies of all workflow documents of the given portfolio, carrying their original document data.
     *
     * @param orgId The workflow portfolio id
     * @param conn  A pooled database connection to use
     */
    @NotNull
    public List<WorkflDocument> copyDocuments(Long orgId, Connection conn) throws SQLException, SecSignerException {
        // A null portfolio ID is rejected. A portfolio with no documents gives an empty list.
        if (orgId == null) {
            throw new SecSignerException("Portfolio ID must not be null.");
        }
        List<WorkflDocument> outList = new ArrayList<>();
        WorkflDocument wflDoc = new WorkflDocument();
        wflDoc.setPortfolioId(orgId);
        List<WorkflDocument> list = findByExample(wflDoc, conn);
        for (WorkflDocument doc : list) {
            WorkflDocument outDoc = new WorkflDocument();
            outDoc.setId(doc.getDocumentId());
            outDoc.setPortfolioId(doc.getOrgId());
            outDoc.setVersion(1);
            outDoc.setWorkflowDocIndex(doc.getWorkflowDocIndex());
            outDoc.setWorkflowId(doc.getWorkflowId());
            outDoc.setModifiedBy(doc.getPath());
            outDoc.setNote(doc.getPath());
            outDoc.setInvalidated(false);
            outDoc.setToBeSigned(true);
            // The original data is read from its file or from the row, so every copy carries real
            // bytes instead of a file reference.
            byte[] origDoc = readOrigDocumentData(doc);
            outDoc.setDocument(origDoc);
            outDoc.setOrigDocument(origDoc);
            outDoc.setDocumentName(doc.getDocumentName());
            outDoc.setOrigDocName(doc.getDocumentName());
            outDoc.setToBeSigned(doc.isSigned());
            outDoc.setDateChanged(new Date());
            // The length defaults to 0, so a document without original data gives a copy with
            // date-created 0 instead of failing.
            Long length = 0L;
            try {
                length =  (long) origDoc.length;
            } catch (NullPointerException e) {
                Logger.logException(e);
            }
            // The copy stores the byte length of the original data in the date-created field.
            outDoc.setDateCreated(length);
            outList.add(outDoc);
        }
        return outList;
    }

    /**
     * Replaces the original document data of one workflow document. Both the ID and the data must
     * be non-null.
     */
    public void updateDocumentData(Long wflDocId, byte[] docData, Connection conn)
            throws SecSignerException, IOException, SQLException {
        if (wflDocId == null) {
            throw new SecSignerException(
                    "Cannot update document data in workflow document. Workflow document ID is null.");
        }
        if (docData == null) {
            throw new SecSignerException(
                    "Cannot update document data in workflow document. Document data is null.");
        }

        // The two fields are cleared on the loaded row, which also serves as the WHERE template in
        // updateDocumentFiles.
        WorkflDocument doc = getById(wflDocId, conn);
        doc.setNote((String) null);
        doc.setDocStoredFileName(null);

        WorkflDocument updData = new WorkflDocument();
        updData.setOrigDocument(docData);
        // The data length is stored alongside the data. For example, 2048 bytes gives 2048.
        updData.setDateCreated((long) docData.length);
        updateDocumentFiles(doc, updData, conn);
    }

    /**
     * For each file attribute the old row has, writes the new data to a derived file and points
     * the row at it. Then updates exactly one row.
     */
    public long updateDocumentFiles(@NotNull WorkflDocument oldDoc, @NotNull WorkflDocument newDoc, Connection conn)
            throws IOException, SecSignerException {
        Objects.requireNonNull(oldDoc, "Old document must not be null.");
        Objects.requireNonNull(newDoc, "New document must not be null.");

        List<String> newAttributes = new ArrayList<>();
        // Only attributes that already have a file are moved to a new file. Attributes without one
        // keep their data in the update object.
        if (oldDoc.getPath() != null) {
            backupAndWriteFile(oldDoc.getPath(), newDoc.getDocumentContent(),
                    newDoc::setNote, newDoc::setDocument, newAttributes, "origDocument");
        }
        if (oldDoc.getStoredFileName() != null) {
            backupAndWriteFile(oldDoc.getStoredFileName(), newDoc.getDocumentData(),
                    newDoc::setModifiedBy, newDoc::setOrigDocument, newAttributes, "document");
        }
        if (oldDoc.getCode() != null) {
            backupAndWriteFile(oldDoc.getCode(), newDoc.getSignature(),
                    newDoc::setDocStoredFileName, newDoc::setSignedDocument, newAttributes, "signature");
        }
        // Update only explicitly selected attributes, so file-name columns are written even when
        // the new value is null.
        if (!newAttributes.isEmpty()) {
            // add selected attributes to update document to make sure attributes are really passed even if they are null
            String[] oldAttributes = newDoc.getSelectedAttributes();
            if (oldAttributes != null) {
                for (String oldAttribute : oldAttributes) {
                    // Skips keys already added, so the selection holds no duplicates.
                    if (!newAttributes.contains(oldAttribute)) {
                        newAttributes.add(oldAttribute);
                    }
                }
            }
            newDoc.setSelectedAttributes(newAttributes.toArray(new String[0]));
        }
        try {
            long nrRows = update(newDoc, oldDoc, conn);
            // Zero or several matched rows both count as failure.
            if (nrRows != 1) {
                throw new SecSignerException("Found " + nrRows + " rows to update for document with ID " +
                        oldDoc.getId() + ". Exactly one expected.");
            }
            return nrRows;
        } catch (BoException | SQLException | SecSignerException e) {
            // All failure types end up as a single SecSignerException with the cause attached.
            throw new SecSignerException("Could not update document in database: " + e.getMessage(), e);
        }

    }

    /**
     * Writes the data for a file attribute to a file and creates a <code>*u.tmp</code> file name.
     *
     * @param oldFileName The previous value of the attribute
     * @param newData The new data that shall be written to the file with <code>*u.tmp</code> file name
     * @param fileNameSetter The setter where the new file name shall be stored.
     * @param dataSetter The setter where the data array shall be set to <code>null</code>
     * @param newAttributes A list of file attribute "template keys", that a attribute to change will be added to
     * @param fileAttributeKey The key of the file attribute to add to <code>newAttributes</code>
     */
    private final void backupAndWriteFile(@NotNull String oldFileName, byte[] newData,
                                          Consumer<String> fileNameSetter, Consumer<byte[]> dataSetter,
                                          List<String> newAttributes, String fileAttributeKey)
            throws IOException {
        Objects.requireNonNull(oldFileName, "Old file name must not be null.");
        // Every ".tmp" in the name gets a "u" in front of it. For example, "a.tmp" becomes
        // "au.tmp". A name without ".tmp" is left unchanged, so the old file itself is
        // overwritten.
        String newFileName = oldFileName.replace(".tmp", "u.tmp");
        FileUtils.writeFile(newFileName, newData);
        fileNameSetter.accept(newFileName);
        // The in-memory data is cleared after writing, so the row refers only to the file.
        dataSetter.accept((byte[]) null);
        newAttributes.add(fileAttributeKey);
    }

    /**
     * Replaces the signature data of one workflow document. Both the ID and the signature must be
     * non-null.
     */
    public void updateSignatureData(Long wflDocId, byte[] newSignature, Connection conn)
            throws SecSignerException, IOException, SQLException {
        if (wflDocId == null) {
            throw new SecSignerException(
                    "Cannot update signature data in workflow document. Workflow document ID is null.");
        }
        if (newSignature == null) {
            throw new SecSignerException(
                    "Cannot update signature data in workflow document. Signature data is null.");
        }

        WorkflDocument doc = getById(wflDocId, conn);
        doc.setNote((String) null);
        doc.setModifiedBy(null);

        WorkflDocument updData = new WorkflDocument();
        updData.setSignedDocument(newSignature);
        // The signature length is stored in the date-invalidated field.
        updData.setDateInvalidated((long) newSignature.length);
        updateDocumentFiles(doc, updData, conn);
    }

    /**
     * Deletes all documents of a portfolio together with their dependent rows. The dependent rows
     * are deleted first, then the documents.
     */
    public void deleteByPortfolio(Long portfolioId, Connection conn) throws SecSignerException, SQLException {
        if (portfolioId == null) {
            throw new SecSignerException("Cannot delete entries from WorkflDocument. Portfolio ID is null.");
        }

        WorkflDocumentDao wDocDao = new WorkflDocumentDao(context, session);
        WorkflowPfDocSigAnnotDao wflPfDocSigAnnotDao = new WorkflowPfDocSigAnnotDao(context, session);
        WorkflPfDocAccessDao wflPfDocAccessDao = new WorkflPfDocAccessDao(context, session);
        WorkflPfDocCheckDao wflPfDocCheckDao = new WorkflPfDocCheckDao(context, session);
        WorkflPfDocChLogDao wflPfDocChLogDao = new WorkflPfDocChLogDao(context, session);

        // Get all portfolio documents
        WorkflDocument wflDocument = new WorkflDocument();
        wflDocument.setPortfolioId(portfolioId);
        List<WorkflDocument> wflDocuments = wDocDao.findByExample(wflDocument, conn);
        // With no documents there are no dependent rows, but the final document delete still runs.
        if (!wflDocuments.isEmpty()) {
            List<Long> wflDocIds = getIdList(wflDocuments);
            long nrDeletions = 0;
            try {
                WflPfDocSigAnnot wflPfDocSigAnnot = new WflPfDocSigAnnot();
                wflPfDocSigAnnot.addCondition("workflDocumentId", 12, wflDocIds);
                nrDeletions = wflPfDocSigAnnotDao.delete(wflPfDocSigAnnot, conn);
            } catch (BoException e) {
                throw new SecSignerException("Cannot delete WorkflPfDocSigAnno entries: " + e.getMessage(), e);
            }
            Logger.logTrace("Deleted " + nrDeletions + " entries from WorkflPfDocSigAnno for portfolio ID " +
                    portfolioId + " for document ids " + wflDocIds);

            try {
                WorkflPfDocAccess portfolioAccess = new WorkflPfDocAccess();
                portfolioAccess.addCondition("workflDocumentId", 12, wflDocIds);
                nrDeletions = wflPfDocAccessDao.delete(portfolioAccess, conn);
            } catch (BoException e) {
                throw new SecSignerException("Cannot delete WorkflPfDocAccess entries: " + e.getMessage(), e);
            }
            Logger.logTrace("Deleted " + nrDeletions + " entries from WorkflPfDocAccess for portfolio ID " +
                    portfolioId + " for document ids " + wflDocIds);

            // Change-log rows are selected by a subquery on the check rows, so they must be
            // deleted before the checks or they would no longer match.
            long nrDeletionsCheckLog;
            long nrDeletionsCheck;
            try {
                WorkflPfDocCheck wflPfDocCheck = new WorkflPfDocCheck();
                WorkflPfDocCheck wflPfDocCheckAttributes = new WorkflPfDocCheck();
                wflPfDocCheckAttributes.setId(0L);
                wflPfDocCheck.remove(wflPfDocCheckAttributes);
                wflPfDocCheck.addCondition("workflDocumentId", 12, wflDocIds);
                wflPfDocCheck.setName("WorkflPfDocCheck");

                WorkflPfDocChLog wflPfDocChLog = new WorkflPfDocChLog();
                wflPfDocChLog.addCondition("workflPfDocCheckId", 12, wflPfDocCheck);
                nrDeletionsCheckLog = wflPfDocChLogDao.delete(wflPfDocChLog, conn);
                nrDeletionsCheck = wflPfDocCheckDao.delete(wflPfDocCheck, conn);
            } catch (BoException e) {
                throw new SecSignerException("Cannot delete WorkflPfDocCheck and WorkflPfDocChLog entries: " +
                        e.getMessage(), e);
            }
            Logger.logTrace("Deleted " + nrDeletionsCheckLog + " entries from WorkflPfDocChLog for portfolio ID " +
                    portfolioId + " for document ids " + wflDocIds);
            Logger.logTrace("Deleted " + nrDeletionsCheck + " entries from WorkflPfDocCheck for portfolio ID " +
                    portfolioId + " for document ids " + wflDocIds);
        }

        // The documents themselves are deleted last, after all rows that refer to them.
        WorkflDocument wflDoc = new WorkflDocument();
        wflDoc.setPortfolioId(portfolioId);
        long nrDeletedDocuments = delete(wflDoc, conn);
        Logger.logTrace("Deleted " + nrDeletedDocuments + " entries from WorkflDocument for portfolio ID '" +
                portfolioId + "'.");
    }

    /**
     * Get all workflow documents of the given portfolio together with their access rights
     *
     * @param orgId       The workflow portfolio id
     * @param addContent  Should the content, i.e. the file attributes of the {@link WorkflDocument}, be loaded.
     *                    Controls the underlying {@link #findMatching} method.
     * @param conn        A pooled database connection to use
     */
    @NotNull
    public List<WorkflDocument> findByPortfolio(Long orgId, boolean addContent, Connection conn)
            throws SecSignerException, SQLException {
        // Loads access rights as well.
        return findOrderedByPortfolio(orgId, addContent, true, conn);
    }

    /**
     * Get all workflow documents of the given portfolio
     * <p>
     * The documents will be ordered based on workflowDocIndex in a ascending way. The resulting list might be empty.
     *
     * @param orgId       The workflow portfolio id
     * @param addContent  Should the content, i.e. the file attributes of the {@link WorkflDocument}, be loaded.
     *                    Controls the underlying {@link #findMatching} method.
     * @param addRights   Should the associated access rights be loaded? This is done by a separate method of
     *                    {@link WorkflPfDocAccessDao}.
     * @param conn        A pooled database connection to use
     */
    @NotNull
    public List<WorkflDocument> findOrderedByPortfolio(Long orgId, boolean addContent, boolean addRights, Connection conn)
            throws
            SecSignerException, SQLException {
        // A null portfolio ID is rejected. No matches gives an empty list.
        if (orgId == null) {
            throw new SecSignerException("Cannot get entries from WorkflDocument. Portfolio ID is null.");
        }
        WorkflDocument defaultValues = new WorkflDocument();
        defaultValues.setPortfolioId(orgId);
        defaultValues.setSortAttributes(new String[] { "workflowDocIndex ASC" });
        if (addContent) {
            if (conn instanceof PooledConnection) {
                ((PooledConnection) conn).destroy();
            }
        } else {
            // Without content, the default document is removed from the template before the query.
            defaultValues.remove(createDefaultDocument());
        }
        List<WorkflDocument> list = findByExample(defaultValues, conn);
        if (addRights) {
            // Rights are attached before the content is read. The result is the same list either
            // way.
            loadAccessRights(list, conn);
        }
        if (addContent && !list.isEmpty()) {
            for (WorkflDocument wflDoc : list) {
                // All three data kinds are read in full. The first failure aborts the whole call.
                try {
                    int maxLength = Integer.MAX_VALUE;
                    wflDoc.setOrigDocument(readDocumentDataPrefix(wflDoc, maxLength));
                    wflDoc.setSignedDocument(readSignatureDataPrefix(wflDoc, maxLength));
                    wflDoc.setDocument(readOrigDocumentDataPrefix(wflDoc, maxLength));
                } catch (SecSignerException se) {
                    Logger.logException(se);
                    throw new SecSignerException(se.getStatus(),
                            "Could not read the workflow document or signature with ID " + wflDoc.getId() +
                                    " for portfolio with ID " + orgId + " : " + se.getMessage(), se.getCause());
                }
            }
        }
        return list;
    }

    /**
     * Applies the given <code>consumer</code> to all workflow documents of the given portfolio.
     *
     * @param portfolioId The workflow portfolio id
     * @param consumer The consumer to apply to each workflow document in the portfolio.
     * @param conn A pooled database connection to use
     */
    public void forEachInPortfolio(Long portfolioId, Consumer<WorkflDocument> consumer, Connection conn)
            throws SecSignerException, SQLException {
        // Streams the documents to the consumer instead of collecting them in a list.
        if (portfolioId == null) {
            throw new SecSignerException("Cannot get entries from WorkflDocument. Portfolio ID is null.");
        }

        WorkflDocument defaultValues = new WorkflDocument();
        defaultValues.setPortfolioId(portfolioId);
        defaultValues.remove(createDefaultDocument());

        forEachObject(defaultValues, consumer, conn);
    }

    /**
     * Get all workflow documents of the given workflow portfolios, grouped by portfolio ID
     *
     * @param orgIds       The workflow portfolio ids
     * @param readDocuments  Should the content, i.e. the file attributes of the {@link WorkflDocument}, be loaded.
     *                    Controls the underlying {@link #findMatching} method.
     * @param conn        A pooled database connection to use
     */
    public Map<Long, List<WorkflDocument>> findByPortfolioIds(Collection<Long> orgIds, boolean readDocuments,
                                                              Connection conn)
            throws SecSignerException, SQLException {
        // A null or empty collection is rejected instead of giving an empty map.
        if (CollectionUtils.isEmpty(orgIds)) {
            throw new SecSignerException("Cannot get entries from " + WorkflDocument.class.getSimpleName() +
                    ". Portfolio ID set is null or empty.");
        }
        // The IDs are queried in chunks of at most 1000 to match the limit of
        // findMapByPortfolioIds. For example, 2500 IDs give 3 queries.
        Collection<Set<Long>> idPartitions = CollectionUtils.partition(orgIds, 1000);
        Map<Long, List<WorkflDocument>> orgDocsMapAll = new HashMap<>();
        for (Set<Long> idPartition : idPartitions) {
            Map<Long, List<WorkflDocument>> orgDocsMap = findMapByPortfolioIds(idPartition, readDocuments, conn);
            orgDocsMapAll.putAll(orgDocsMap);
        }
        return orgDocsMapAll;
    }

    /**
     * Get all workflow documents of the given workflow portfolios, grouped by portfolio ID
     *
     * @param orgIds       The workflow portfolio ids, at most 1000
     * @param readDocuments  Should the content, i.e. the file attributes of the {@link WorkflDocument}, be loaded.
     *                    Controls the underlying {@link #findMatching} method.
     * @param conn        A pooled database connection to use
     */
    public Map<Long, List<WorkflDocument>> findMapByPortfolioIds(Collection<Long> orgIds, boolean readDocuments,
                                                            Connection conn)
            throws SecSignerException, SQLException {
        // The accepted input is between 1 and 1000 IDs.
        if (CollectionUtils.isEmpty(orgIds)) {
            throw new SecSignerException("Cannot get entries from " + WorkflDocument.class.getSimpleName() +
                    ". Portfolio ID set is null or empty.");
        }
        if (orgIds.size() > 1000) {
            throw new SecSignerException("Cannot get entries from " + WorkflDocument.class.getSimpleName() +
                    ". Portfolio ID set has more than 1000 items.");
        }

        WorkflDocument defaultValues = new WorkflDocument();
        defaultValues.setSortAttributes(new String[] { "workflowDocIndex ASC" });
        try {
            defaultValues.addCondition("PortfolioId", 12, orgIds);
        } catch (BoException e) {
            throw new SecSignerException("Cannot set QBE IN pattern for workflow step pattern: " + e.getMessage(), e);
        }
        if (readDocuments) {
            if (conn instanceof PooledConnection) {
                ((PooledConnection) conn).destroy();
            }
        } else {
            defaultValues.remove(createDefaultDocument());
        }
        List<WorkflDocument> list = findByExample(defaultValues, conn);
        Map<Long, List<WorkflDocument>> orgDocsMap = new HashMap<>();
        for (WorkflDocument wflDoc : list) {
            if (readDocuments) {
                try {
                    int maxLength = Integer.MAX_VALUE;
                    wflDoc.setOrigDocument(readDocumentDataPrefix(wflDoc, maxLength));
                    wflDoc.setSignedDocument(readSignatureDataPrefix(wflDoc, maxLength));
                    wflDoc.setDocument(readOrigDocumentDataPrefix(wflDoc, maxLength));
                } catch (SecSignerException se) {
                    Logger.logException(se);
                    throw new SecSignerException(se.getStatus(),
                            "Could not read the workflow document or signature with ID " + wflDoc.getId() +
                                    " for portfolio with ID " + wflDoc.getOrgId() + " : " + se.getMessage(),
                            se.getCause());
                }
            }
            // The results are grouped by portfolio ID, in workflowDocIndex order within each
            // group. Portfolios without documents get no key.
            orgDocsMap.computeIfAbsent(wflDoc.getOrgId(), orgId -> new ArrayList<>()).add(wflDoc);
        }

        return orgDocsMap;
    }

    /**
     * Attaches the matching access rows to each document with one IN query. Null or empty input
     * does nothing.
     */
    private final void loadAccessRights(List<WorkflDocument> documents, Connection conn)
            throws SecSignerException, SQLException {
        if (CollectionUtils.isEmpty(documents)) {
            return;
        }
        Map<Long, WorkflDocument> docsById = new HashMap<>();
        for (final WorkflDocument doc : documents) {
            // If the same ID appears twice, the later document wins and only it receives the
            // rights.
            docsById.put(doc.getId(), doc);
        }
        WorkflPfDocAccessDao rightsDao = new WorkflPfDocAccessDao(context, session);
        WorkflPfDocAccess rightsQbe = new WorkflPfDocAccess();
        try {
            rightsQbe.addCondition("workflDocumentId", 12, docsById.keySet());
        } catch (BoException e) {
            throw new SecSignerException("Cannot set QBE IN pattern for workflow portfolio document access pattern: " +
                    e.getMessage(), e);
        }
        List<WorkflPfDocAccess> findMatchings = rightsDao.findByExample(rightsQbe, conn);
        for (WorkflPfDocAccess rights : findMatchings) {
            WorkflDocument document = docsById.get(rights.getWorkflDocumentId());
            // Rights for IDs that are not in the map are ignored.
            if (document != null) {
                document.addAccess(rights);
            }
        }
    }

    /**
     * Find only the workflow document IDs of the given portfolio argument.
     * The resulting set might be empty.
     */
    public Set<Long> findIdsByPortfolio(Long orgId, Connection conn) throws SecSignerException, SQLException {
        if (orgId == null) {
            throw new SecSignerException(
                    "Cannot get workflow document ids from WorkflDocument. Portfolio ID is null.");
        }
        // Only the ID is selected. The default document is removed from the template.
        WorkflDocument defaultValues = new WorkflDocument();
        defaultValues.setPortfolioId(orgId);

        WorkflDocument doc = new WorkflDocument();
        doc.setId(1L);
        defaultValues.remove(doc);

        List<WorkflDocument> list = findByExample(defaultValues, conn);
        return getIdSet(list);
    }

    public long countByPortfolio(Long orgId, Connection conn) throws SecSignerException, SQLException {
        if (orgId == null) {
            throw new SecSignerException(
                    "Cannot get number of from WorkflDocument in WorkflowPortfolio. Portfolio ID is null.");
        }
        // Counts the portfolio's rows. The ID is removed from the condition template.
        WorkflDocument defaultValues = new WorkflDocument();
        defaultValues.setId(1L);
        WorkflDocument condValues = new WorkflDocument();
        condValues.setPortfolioId(orgId);

        condValues.remove(defaultValues);
        return countBo(condValues, conn);
    }

    /**
     * Builds a template with every attribute set to a dummy value. Passing it to remove() strips
     * those attributes from a query template.
     */
    private static WorkflDocument createDefaultDocument() {
        Date date = new Date();
        WorkflDocument defaultValues = new WorkflDocument();
        defaultValues.setId(1L);
        defaultValues.setWorkflowId(1L);
        defaultValues.setWorkflowDocIndex(1);
        defaultValues.setPortfolioId(1L);
        defaultValues.setSortIndex(1L);
        defaultValues.setVersion(1);
        defaultValues.setDocDescription("");
        defaultValues.setDescription("");
        defaultValues.setOrigDocName("");
        defaultValues.setDocumentName("");
        defaultValues.setModifiedBy("");
        defaultValues.setDateCreated(1L);
        defaultValues.setOrigDocStoredFile("");
        defaultValues.setDocStoredFileName("");
        defaultValues.setDateInvalidated(1L);
        defaultValues.setDescription("");
        defaultValues.setToBeSigned(true);
        defaultValues.setDateChanged(date);
        defaultValues.setDateChanged(date);
        defaultValues.setTertiaryId(1L);
        defaultValues.setInvalidated(true);
        defaultValues.setDateChanged(date);
        return defaultValues;
    }

    /**
     * find filename and database id of documents matching a workflow portfolio
     *
     * @param orgId the identifier of the workflow portfolio
     * @return a map of names and identifiers of the document, or null if no document was found
     * @throws SecSignerException if any error occurs
     */
    public Map<String, Long> findNamesByPortfolio(Long orgId, Connection conn) throws SecSignerException, SQLException {
        // The list is sorted by workflowDocIndex, so with duplicate names the document with the
        // lower index keeps its ID.
        List<WorkflDocument> wflDocuments = findOrderedByPortfolio(orgId, false, false, conn);
        // for duplicate document names the first ID is kept
        if (!wflDocuments.isEmpty()) {
            return wflDocuments.stream().collect(
                    Collectors.toMap(WorkflDocument::getDocumentName, WorkflDocument::getId,
                            (id1, id2) -> {
                                Logger.logWarning("Duplicate document name in portfolio with ID '" + orgId +
                                        "' found: " + id1);
                                return id1;
                            }));
        }
        // An empty portfolio gives null, not an empty map.
        return null;
    }

    @Override
    public void save(BusinessObject bo, Connection conn) throws BoException, SecSignerException, SQLException, LengthLimitException {
        super.save(bo, conn);
    }

    /**
     * Creates and saves a new {@link WorkflDocument} instance in the database.
     *
     * @return the new ID, or null if it could not be determined
     */
    public Long insertDocument(WorkflDocument document, Connection conn)
            throws BoException, SecSignerException, SQLException {
        if (document == null) {
            throw new BoException("Document must not be null.");
        }
        // The new ID is trusted only if save changed the ID to a non-null value. Otherwise null is
        // returned.
        Long idBefore = document.getId();
        save(document, conn);
        // Now value of ID field should have changed. To be absolutely sure the previous value was not changed, an
        // additional check is made
        if (document.getId() != null && !document.getId().equals(idBefore)) {
            return document.getId();
        } else {
            Logger.logWarning("Could not safely return the new ID.");
            return null;
        }
    }

    /**
     * Sets the sort index field of the document with ID <code>oldPfId</code> to <code>newPfId</code>.
     */
    public void relinkToPortfolio(Long oldPfId, Long newPfId, Connection conn)
            throws BoException, SecSignerException, SQLException, LengthLimitException {
        // The row is matched by ID oldPfId, and only its sort index is set to newPfId.
        WorkflDocument where = new WorkflDocument();
        where.setId(oldPfId);
        WorkflDocument what = new WorkflDocument();
        what.setSortIndex(newPfId);
        update(what, where, conn);
    }

    /**
     * Matches rows with version 3 whose sort index equals the status.
     */
    public List<WorkflDocument> findByStatus(Long status, Connection conn) throws SQLException {
        WorkflDocument qbe = new WorkflDocument();
        qbe.setVersion(3);
        qbe.setSortIndex(status);
        return findByExample(qbe, conn);
    }

    /**
     * Sums up the file sizes of all documents in the given list of {@link DocumentTemplate} implementations.
     * @param documents   list of {@link DocumentTemplate} documents
     */
    public static long sumFileSizes(List<? extends DocumentTemplate> documents) {
        // A null list gives 0.
        long total = 0;
        if (documents != null) {
            for (DocumentTemplate document : documents) {
                total += fileSize(document);
            }
        }
        return total;
    }


    /**
     * Get the size of the signature if it is a PDF, otherwise the size of the document.
     *
     * @param doc    The document for which to retrieve the file size.
     * @return the size of the given document file.
     */
    public static long fileSize(DocumentTemplate doc) {
        // Only the first 10 bytes are read, which is enough to detect PDF data.
        byte[] documentData;
        String fileName = doc.getCode();
        if (null != fileName) {
            try {
                documentData = FileUtil.readFileBytes(fileName, 10);
            } catch (IOException e) {
                Logger.logException(e);
                Logger.logError("Could not read the workflow document with ID " + doc.getDocumentId() + " from " +
                        fileName + " to recognize its file type and to sum up its size: " + e.getMessage());
                // On a read error, the size falls back to the non-PDF branch or to 0.
                documentData = null;
            }
        } else {
            documentData = doc.getSignature();
        }
        // For a PDF signature, its size is taken from the file, then the in-memory bytes, then the
        // sort index. Otherwise the document is measured the same way, using the owner ID as the
        // last source.
        if (StringUtil.isPdf(documentData)) {
            if (null != fileName) {
                return new File(fileName).length();
            }
            if (doc.getSignature() != null) {
                return doc.getSignature().length;
            }
            if (doc.getSortIndex() != null) {
                return doc.getSortIndex().intValue();
            }
        } else {
            if (null != doc.getStoredFileName()) {
                return new File(doc.getStoredFileName()).length();
            }
            if (doc.getDocumentData() != null) {
                return doc.getDocumentData().length;
            }
            if (doc.getOwnerId() != null) {
                return doc.getOwnerId().intValue();
            }
        }
        // Gives 0 if no source is available.
        return 0;
    }

    /**
     * Returns the original-document size first and the size from fileSize second. Each is 0 when
     * unknown.
     */
    public static Pair<Long, Long> fileSizes(DocumentTemplate doc) {
        long origDocumentLength = 0L;
        if (null != doc.getPath()) {
            origDocumentLength = new File(doc.getPath()).length();
        } else if (doc.getDocumentContent() != null) {
            origDocumentLength =  doc.getDocumentContent().length;
        } else if (doc.getOwnerId() != null) {
            origDocumentLength = doc.getOwnerId();
        }
        long fileSize = fileSize(doc);
        return Pair.of(origDocumentLength, fileSize);
    }

    /**
     * Adds the seal image as an annotation at the default position and returns the new document.
     */
    private static byte[] stampSealImage(PdfDocument pdf, byte[] sealImage) throws ParseException, IOException, PdfException {
        PDFAnnotationDataItem sealAnnotation = new PDFAnnotationDataItem();
        sealAnnotation.setPdfSigBackgroundImage(sealImage);
        sealAnnotation.setPdfDisplayAnnotation(true);
        return pdf.addAnnotations(new Date(), new PDFAnnotationDataItem[] { sealAnnotation }, null, false);
    }

    public void applySealAnnotations(List<WorkflDocument> documents, DocumentContent sealImage, boolean onlyIfSealCountIsZero, boolean applyAlways, Connection conn) {
        for (var doc : documents) {
            // The signature is stamped if present. Otherwise the document data is stamped.
            boolean isSignature = doc.getSignature() != null;
            byte[] pdfData = isSignature ? doc.getSignature() : doc.getDocumentData();
            if (StringUtil.isPdf(pdfData)) {
                try {
                    PdfDocument pdf = new PdfDocument(pdfData);
                    // applyAlways takes precedence over onlyIfSealCountIsZero.
                    if (applyAlways) {
                        byte[] updatedPdf = stampSealImage(pdf, sealImage.getContent());
                        if (isSignature) {
                            updateSignatureData(doc.getId(), updatedPdf, conn);
                            doc.setSignedDocument(updatedPdf);
                        } else {
                            updateDocumentData(doc.getId(), updatedPdf, conn);
                            doc.setOrigDocument(updatedPdf);
                        }
                    } else if (onlyIfSealCountIsZero && isSignature && pdf.getSignatureCount() < 1 &&
                            pdf.getSignatureAnnotationCount() > 0) {
                        byte[] updatedPdf = stampSealImage(pdf, sealImage.getContent());
                        updateSignatureData(doc.getId(), updatedPdf, conn);
                        doc.setSignedDocument(updatedPdf);
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }

        }
    }

    /**
     * Returns the number of workflow portfolio documents that have a seal position
     */
    public long countWithSealPosition(Long portfolioId, Connection conn) throws SQLException {
        // A null portfolio ID throws NullPointerException with this message.
        Objects.requireNonNull(portfolioId, "Cannot check number of document with seal position in the portfolio. " +
                "PortfolioId is null.");
        WorkflDocument wflDoc = new WorkflDocument();
        wflDoc.setPortfolioId(portfolioId);
        wflDoc.addSortAttributes(new String[]{"sealSigAnnotation"});
        return countBo(wflDoc, conn);
    }

    /**
     * Builds an unsaved version-4 document from the seal content. Its length is stored in
     * date-created.
     */
    public static WorkflDocument newSealDocument(DocumentContent sealDocument) {
        WorkflDocument wflDoc = new WorkflDocument();
        wflDoc.setOrigDocument(sealDocument.getContent());
        wflDoc.setDateCreated(sealDocument.getLength());
        wflDoc.setDocumentName(sealDocument.getName());
        wflDoc.setOrigDocName(sealDocument.getName());
        wflDoc.setVersion(4);
        return wflDoc;
    }

    /**
     * Builds an unsaved version-5 document from the sign content. Its length is stored in
     * date-created.
     */
    public static WorkflDocument newSignDocument(DocumentContent signDocument) {
        WorkflDocument wflDoc = new WorkflDocument();
        wflDoc.setOrigDocument(signDocument.getContent());
        wflDoc.setDateCreated(signDocument.getLength());
        wflDoc.setDocumentName(signDocument.getName());
        wflDoc.setOrigDocName(signDocument.getName());
        wflDoc.setVersion(5);
        return wflDoc;
    }

    /**
     * Writes the current content of the document: the signed file if it has one, else the
     * document data.
     */
    public void updateDocument(WorkflDocument document, Connection conn)
            throws SecSignerException, IOException, SQLException {
        if (document.getCurrentContent() != null) {
            updateSignatureData(document.getId(), document.getCurrentContent(), conn);
        } else {
            updateDocumentData(document.getId(), document.getContent(), conn);
        }
    }
}
