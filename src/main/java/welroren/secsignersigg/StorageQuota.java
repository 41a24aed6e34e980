package welroren.secsignersigg;

/**
 * The storage quota of a portal account as the portal messages carry it.
 */
public class StorageQuota {

	/** The storage limit in bytes. */
	private long storageLimit;
	/** The used storage in bytes. */
	private long storageUsed;
	/** The maximum number of documents. */
	private long documentLimit;
	/** The number of stored documents. */
	private long documentCount;
	/** The largest upload in bytes. */
	private long maxUploadSize;
	/** The largest download in bytes. */
	private long maxDownloadSize;
	/** Whether a limit is reached. */
	private boolean limitReached;
	/** The number of parallel uploads, or null when not limited. */
	private Long concurrentUploads;

	public long getStorageLimit() {
		return storageLimit;
	}

	public void setStorageLimit(long storageLimit) {
		this.storageLimit = storageLimit;
	}

	public long getStorageUsed() {
		return storageUsed;
	}

	public void setStorageUsed(long storageUsed) {
		this.storageUsed = storageUsed;
	}

	public long getDocumentLimit() {
		return documentLimit;
	}

	public void setDocumentLimit(long documentLimit) {
		this.documentLimit = documentLimit;
	}

	public long getDocumentCount() {
		return documentCount;
	}

	public void setDocumentCount(long documentCount) {
		this.documentCount = documentCount;
	}

	public long getMaxUploadSize() {
		return maxUploadSize;
	}

	public void setMaxUploadSize(long maxUploadSize) {
		this.maxUploadSize = maxUploadSize;
	}

	public long getMaxDownloadSize() {
		return maxDownloadSize;
	}

	public void setMaxDownloadSize(long maxDownloadSize) {
		this.maxDownloadSize = maxDownloadSize;
	}

	public boolean isLimitReached() {
		return limitReached;
	}

	public void setLimitReached(boolean limitReached) {
		this.limitReached = limitReached;
	}

	public Long getConcurrentUploads() {
		return concurrentUploads;
	}

	public void setConcurrentUploads(Long concurrentUploads) {
		this.concurrentUploads = concurrentUploads;
	}
}
