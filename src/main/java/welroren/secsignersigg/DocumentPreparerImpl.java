package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipOutputStream;

import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflRevsnDoc;
import welroren.workflow.bo.WorkflowConf;

/**
 * Responsible for preparing a document for downloading by signers; resulting DocumentContent is
 * a zip archive if the document is invalidated and the invalidation note is configured to be
 * downloaded as a separate file
 */
@ServiceComponent
public class DocumentPreparerImpl implements DocumentPreparer {

    @InjectDependency
    private RequestContext context;

    @InjectDependency
    private Connection connection;

    @InjectDependency
    private SecAppServerThread documentLoader;

    @InjectDependency
    private WorkflowConfProvider workflowConfProvider;

    @InjectDependency
    private ServerSession entry;

    @Override
    public DocumentContent prepare(WorkflDocument document) throws SecSignerException, SQLException {
        WorkflowConf conf = workflowConfProvider.getWorkflowConf(this.entry.getOrgId());
        // A zip is built only for invalidated documents whose note is set to be a separate file
        // and not placed inside the PDF.
        if (Boolean.TRUE.equals(document.isInvalidated()) && conf != null &&
                conf.getBooleanSetting("invalidateDownloadNoteWithSingleFile") &&
                !conf.getBooleanSetting("invalidateEntryInPdf")) {
            // The zip contains the document and the invalidation note belonging to it
            Map<ArchiveEntryKey, Long> archive = new HashMap<>();
            // value in a hashmap corresponds to an id in another hashmap
            archive.put(new ArchiveEntryKey(document.getContent(), document.getDocumentName(), DocumentKind.DOCUMENT),
                    document.getDocumentId()
            );
            // The note is dereferenced without a check, so a missing note throws here.
            WorkflRevsnDoc invalidationNote = new RevsnDocDao(context, documentLoader).findInvalidationNote(document.getDocumentId(), connection);
            // The note entry has no document ID, so it never shares a zip index.
            archive.put(new ArchiveEntryKey(invalidationNote.getDocumentData(), invalidationNote.getDocumentName(), null), null);
            byte[] content;
            try {
                content = createZipArchive(archive, true);
            } catch (IOException e) {
                throw new SecSignerException("Error creating zip archive", e);
            }
            // Example: "a.pdf" becomes "a.pdf-invalidated-archive.zip".
            String contentName = document.getDocumentName() + "-invalidated-archive.zip";

            return new DocumentContent(content, contentName);

        } else {
            return new DocumentContent(document.getContent(), document.getDocumentName());
        }
    }

    /**
     * This function creates a zip archive of documents
     *
     * @param entries archive entries and their document IDs, or null
     * @param useZipEntryIndices whether to use previously visited zip-entry indices
     * @return byte-array with zip content
     */
    private final byte[] createZipArchive(Map<ArchiveEntryKey, Long> entries, boolean useZipEntryIndices) throws SecSignerException, IOException {
        Logger.logInfo("Creating a zip archive containing " + entries.size() + " documents.");

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(baos);
        HashSet<String> visitedDocsIndices = new HashSet<>();
        // Mapping documentIds to zip-entry indices
        Map<Long, Integer> docToZipIndices = new HashMap<>();
        // The HashMap gives no set order, and ArchiveEntryKey keeps identity equality, so entries
        // never merge.
        for (Map.Entry<ArchiveEntryKey, Long> entity : entries.entrySet()) {
            Integer entryZipIdx = null;
            // Reuses a zip index already given to the same document ID, if there is one.
            if (entity.getValue() != null && !(docToZipIndices.get(entity.getValue()) == null)) {
                entryZipIdx = docToZipIndices.get(entity.getValue());
            }
            Integer idx = PortfolioDownloads.addZipEntry(zos, entity.getKey().getName(),
                    entity.getKey().getContent(), entryZipIdx, visitedDocsIndices, useZipEntryIndices);
            // Records the index only when it is new or has changed for that document ID.
            if (entity.getValue() != null &&
                    !Objects.equals(docToZipIndices.get(entity.getValue()), idx)) {
                docToZipIndices.put(entity.getValue(), idx);
            }
        }
        zos.flush();
        // finish writes the zip central directory and must run before the bytes are read.
        zos.finish();
        zos.close();
        byte[] result = baos.toByteArray();
        baos.close();

        return result;
    }

    @Override
    public boolean shouldInvalidate(PortfolioDownloads.SignerRole roleEnum) {
        // When the config cannot be loaded, invalidation defaults to true.
        boolean invalidationResult = true;
        // Example: role SIGNER reads "invalidateDownloadDocuments_signer".
        String settingName = "invalidateDownloadDocuments_" + roleEnum.name().toLowerCase();
        try {
            return workflowConfProvider.getWorkflowConf(this.entry.getOrgId()).getBooleanSetting(settingName);
        } catch (SecSignerException e) {
            Logger.logError("Error while trying to get the setting for " + settingName + ": " + e);
        }
        return invalidationResult;
    }

    /**
     * Used as key parameter when creating hashmap for zip archive preparation
     */
    static class ArchiveEntryKey {
        private final byte[] content;
        private final String name;
        private final DocumentKind kind;

        public ArchiveEntryKey(byte[] content, String name, DocumentKind kind) {
            this.content = content;
            this.name = name;
            this.kind = kind;
        }

        public byte[] getContent() {
            return content;
        }

        public String getName() {
            return name;
        }
    }
}
