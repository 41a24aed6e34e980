/*
 * Holds lists of revision documents, signatures, prepared documents, hashes and timestamps in one
 * process-wide instance reached through getInstance. A setter called by one caller therefore
 * changes what every other caller reads.
 */
package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import welroren.workflow.bo.WorkflRevsnDoc;

public class SignatureDataHolder {

    private static final SignatureDataHolder instance = new SignatureDataHolder();

    List<WorkflRevsnDoc> revisionDocs = new ArrayList<WorkflRevsnDoc>();
    List<PdfDocument> signatures;
    List<DocumentContent> preparedDocuments;
    List<byte[]> hashes;
    List<byte[]> timestamps;

    static {
        // Replaces the initial ArrayList with an immutable empty list, so adding to what
        // getRevisionDocs returns throws UnsupportedOperationException until setRevisionDocs
        // installs another list; signatures gets the same empty list, while preparedDocuments,
        // hashes and timestamps stay null until set.
        instance.revisionDocs = Collections.emptyList();
        instance.signatures = Collections.emptyList();
    }

    public static SignatureDataHolder getInstance() {
        return instance;
    }

    public List<WorkflRevsnDoc> getRevisionDocs() {
        return revisionDocs;
    }

    public void setRevisionDocs(List<WorkflRevsnDoc> revisionDocs) {
        this.revisionDocs = revisionDocs;
    }

    public List<PdfDocument> getSignatures() {
        return signatures;
    }

    public void setSignatures(List<PdfDocument> signatures) {
        this.signatures = signatures;
    }

    public List<byte[]> getHashes() {
        return hashes;
    }

    public void setHashes(List<byte[]> hashes) {
        this.hashes = hashes;
    }

    public List<byte[]> getTimestamps() {
        return timestamps;
    }

    public void setTimestamps(List<byte[]> timestamps) {
        this.timestamps = timestamps;
    }

    public List<DocumentContent> getPreparedDocuments() {
        return preparedDocuments;
    }

    public void setPreparedDocuments(List<DocumentContent> preparedDocuments) {
        this.preparedDocuments = preparedDocuments;
    }
}
