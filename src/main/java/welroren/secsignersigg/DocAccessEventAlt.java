package welroren.secsignersigg;

/**
 * The deletion of a portfolio document (history task 36): the document's name and the hash that
 * identifies the deleted content.
 */
public class DocAccessEventAlt extends WorkflowTaskBase {

	private final String accessedDocument;

	/** The hash of the document, hex encoded. */
	private final String accessDetail;

	/** The algorithm of the hash. */
	private final String accessType;

	/**
	 * Same fields as the access event, recorded for a deletion; values are stored as given, with
	 * the hash still kept as hex text.
	 */
	public DocAccessEventAlt(String documentName, String documentHash, String hashAlgorithm) {
		this.accessedDocument = documentName;
		this.accessDetail = documentHash;
		this.accessType = hashAlgorithm;
	}

	public String getAccessedDocument() {
		return accessedDocument;
	}

	public String getAccessType() {
		return accessType;
	}

	public String getAccessDetail() {
		return accessDetail;
	}
}
