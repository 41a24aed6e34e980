/*
 * Tracks one signature process for an org: its documents, uploaded data, signer, lifetime and
 * outcome. The process expires a fixed number of seconds after construction. markFinished and
 * failWith end it by calling release, which empties the document list and drops the data, while
 * cancel only sets a flag. The first-document getters read the step action of documents.get(0),
 * and lock stamps a time once and is never undone here.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class SignatureProcessBase {

    private String fileName;
    private byte[] data;
    private String contentType;
    protected List<SignatureDocument> documents;
    private Map<String, Object> properties;
    private final Long orgId;
    private final long startTime;
    protected long timeoutSeconds;
    protected Long signerId;
    private boolean finished;
    private boolean cancelled;
    private String lastError;


    /**
     * A null org ID is rejected with NullPointerException; the start time is taken here and the
     * timeout defaults to 900 seconds.
     */
    public SignatureProcessBase(Long orgId) {
        if (orgId == null) {
            throw new NullPointerException("Cannot create signature process. The org ID is null.");
        }
        this.orgId = orgId;
        this.startTime = System.currentTimeMillis();
        this.timeoutSeconds = 900;
    }

    /**
     * Synchronized on the process, so two releases cannot run at once; each document is cleared
     * before the list is emptied and set to null, after which getDocuments returns null and
     * getDocumentCount returns 0.
     */
    public synchronized void release() {
        if (documents != null) {
            documents.forEach(SignatureDocument::clear);
            documents.clear();
            documents = null;
        }
        data = null;
    }

    public boolean isExpired() {
        // Computes in long arithmetic: with startTime 1,000,000 ms and the default 900 seconds,
        // the process counts as expired from 1,900,001 ms on.
        return System.currentTimeMillis() > startTime + (1000 * timeoutSeconds);
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Long getOrgId() {
        return orgId;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public Long getSignerId() {
        return signerId;
    }

    public void setSignerId(Long signerId) {
        this.signerId = signerId;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    public List<SignatureDocument> getDocuments() {
        return documents;
    }

    /**
     * Throws when documents is null or the index is out of range.
     */
    public SignatureDocument getDocument(int index) {
        return this.documents.get(index);
    }

    /**
     * Finds a SignatureDocument in this process by provided documentId or orgId
     *
     * @param id documentId or orgId
     * @return the actual SignatureDocument or null, if nothing found
     */
    public SignatureDocument findDocument(Long id) {
        // Compares each document's documentId first and then its orgId, in list order, so the
        // first document matching either ID wins; a null ID or a null list gives null.
        if (id == null) {
            return null;
        }

        if (documents == null) {
            return null;
        }

        for (SignatureDocument doc : documents) {
            if (id.equals(doc.getDocumentId())) {
                return doc;
            }
            if (id.equals(doc.getOrgId())) {
                return doc;
            }
        }
        return null;
    }

    /**
     * Stores a copy, so later changes to the caller's list do not reach this process; a null
     * argument throws NullPointerException.
     */
    public void setDocuments(List<SignatureDocument> documents) {
        this.documents = new ArrayList<>(documents);
    }

    public int getDocumentCount() {
        if (documents == null) {
            return 0;
        }
        return documents.size();
    }

    /**
     * Needs a non-null document list. With one document its entry is returned even when null; with
     * more, null entries are dropped and the rest are filtered by portfolio ID through
     * SoapUtils.distinctBy.
     */
    public List<PortfolioStepAction> getEntries() {
        if (this.documents.isEmpty()) {
            return Collections.emptyList();
        }

        if (this.documents.size() == 1) {
            return Collections.singletonList(this.documents.get(0).getEntry());
        }

        return this.documents.stream()
                .map(SignatureDocument::getEntry)
                .filter(Objects::nonNull)
                .filter(SoapUtils.distinctBy(it -> it.getPortfolio().getId()))
                .collect(Collectors.toList());
    }

    /**
     * Each first-document getter reads documents.get(0), so it throws on an empty or released list
     * and returns null when that document has no entry; this one returns the ID of the entry's
     * portfolio.
     */
    public Long getFirstDocumentId() {
        if (this.documents.get(0).getEntry() == null) {
            return null;
        }
        return BaseDao.idOf(this.documents.get(0).getEntry().getPortfolio());
    }

    public Long getFirstDocumentRevision() {
        if (this.documents.get(0).getEntry() == null) {
            return null;
        }
        // Returns the ID of the entry's step, through BaseDao.idOf.
        return BaseDao.idOf(this.documents.get(0).getEntry().getStep());
    }

    public Integer getFirstDocumentPageCount(Connection conn) {
        // Returns null when the entry is missing, like the other first-document getters.
        if (this.documents.get(0).getEntry() == null) {
            return null;
        }
        return this.documents.get(0).getEntry().findActionTypeId(conn);
    }

    public String getFirstDocumentName() {
        if (this.documents.get(0).getEntry() == null) {
            return null;
        }
        return this.documents.get(0).getEntry().getActionName();
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Clears cancelled and releases the documents and data; a later cancel can still set
     * cancelled, because finished does not block it.
     */
    public void markFinished() {
        this.finished = true;
        this.cancelled = false;
        release();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Sets only the flag; documents and data stay held until markFinished, failWith or release.
     */
    public void cancel() {
        this.cancelled = true;
    }

    /**
     * Records the message, clears cancelled and releases, but leaves finished false, so isFinished
     * and hasLastError separate a failure from a success.
     */
    public void failWith(String errorMsg) {
        this.lastError = errorMsg;
        this.cancelled = false;
        release();
    }

    public String getLastError() {
        return lastError;
    }

    public boolean hasLastError() {
        // True only for a non-empty message, so failWith with null or empty text leaves no error
        // to report.
        return StringUtil.isNotEmpty(lastError);
    }

    /** When the process was locked, or null while it is not locked. */
    private Date lockedAt;

    /** Locks the process: a locked process is reported as it is, without asking its provider again. */
    public synchronized void lock() {
        // Keeps the first lock time: repeated calls do not move it, and no method in this class
        // unlocks.
        if (lockedAt == null) {
            lockedAt = new Date();
        }
    }

    public boolean isLocked() {
        return lockedAt != null;
    }

    public Date getLockedAt() {
        return lockedAt;
    }

    private Long portfolioId;

    /** @return the ID of the workflow portfolio this signature process belongs to, or null */
    public Long getPortfolioId() {
        return portfolioId;
    }

    public void setPortfolioId(Long portfolioId) {
        this.portfolioId = portfolioId;
    }
}
