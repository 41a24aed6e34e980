/*
 * Computes a SHA-256 digest of a workflow document. It streams the stored file when a file name is
 * set and otherwise hashes the in-memory document data.
 */
package welroren.secsignersigg;

import java.io.FileInputStream;
import java.io.IOException;

@ServiceComponent
public class FileDocumentHasher implements DocumentHasher {
    @Override
    public Sha256Digest hashDocument(final DocumentTemplate document) {
        final Sha256Digest hash = new Sha256Digest();

        final String fileName = document.getStoredFileName();
        // The stored file takes precedence: when a name is present, the in-memory data is never
        // read.
        if (null != fileName) {
            Logger.logTrace("Reading the document from the storage file " + fileName + " to compute its hash for the workflow history.");
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(fileName);
                // Bytes are only fed into the digest, so no output stream is given.
                StreamUtils.copyStreamNotifying(fis, null, new HashAlgorithm[] { hash });
            } catch (IOException ex) {
                Logger.logException(ex);
                Logger.logError("Could not read the workflow document with ID " + document + " from " + fileName + " to compute its hash: " + ex.getMessage());
                // A read failure becomes an unchecked IllegalStateException, while a failure to
                // close is only logged.
                throw new IllegalStateException("Could not read the workflow document from " + fileName + " to compute its hash", ex);
            } finally {
                if (null != fis) {
                    try {
                        fis.close();
                    } catch (IOException ex) {
                        Logger.logException(ex);
                        Logger.logError("Could not close the FileInputStream after computing the hash over the workflow document with ID " + document.getDocumentId() + " from " + fileName + ": " + ex.getMessage());
                    }
                }

            }
        } else if (document.getDocumentData() != null) {
            hash.update(document.getDocumentData());
        }

        // With neither a file name nor data, the digest is returned without having received any
        // input.
        return hash;
    }
}
