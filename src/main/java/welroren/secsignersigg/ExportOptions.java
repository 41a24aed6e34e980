package welroren.secsignersigg;

/**
 * Selects what a portfolio download (zip or mail attachment) contains: the documents, their
 * signatures, the verification reports and the workflow protocol, and whether the download is
 * allowed at all for the caller's role. Invalidated documents are left out.
 */
public class ExportOptions {

	private boolean documents;
	private boolean signatures;
	private boolean verificationReport;
	private boolean protocol;
	private boolean invalidatedDocuments;
	private boolean replaceUnsafeChars;
	/**
	 * Downloads are allowed until setAllowed(false). All content flags start false.
	 */
	private boolean allowed = true;

	public void setDocuments(boolean documents) {
		this.documents = documents;
	}

	public boolean isAddDocumentsToZip() {
		return documents;
	}

	public void setSignatures(boolean signatures) {
		this.signatures = signatures;
	}

	public boolean isAddSignaturesToZip() {
		return signatures;
	}

	public void setVerificationReport(boolean verificationReport) {
		this.verificationReport = verificationReport;
	}

	public boolean isAddVerificationReport() {
		return verificationReport;
	}

	public void setProtocol(boolean protocol) {
		this.protocol = protocol;
	}

	public boolean isAddWorkflowProtocol() {
		return protocol;
	}

	public boolean isAddInvalidatedDocuments() {
		return invalidatedDocuments;
	}

	public void setReplaceUnsafeChars(boolean replaceUnsafeChars) {
		this.replaceUnsafeChars = replaceUnsafeChars;
	}

	public boolean isReplaceUnsafeFilenameChars() {
		return replaceUnsafeChars;
	}

	public void setAllowed(boolean allowed) {
		this.allowed = allowed;
	}

	/**
	 * Returns true when at least one kind of content is selected.
	 */
	public boolean hasAnySelected() {
		// The invalidated-document and file name options are not content, so alone they select
		// nothing.
		return documents || signatures || verificationReport || protocol;
	}

	/**
	 * Returns true when the download is allowed and selects some content.
	 */
	public boolean hasAnyExport() {
		// With nothing selected this is false, even when allowed.
		return allowed && hasAnySelected();
	}
}
