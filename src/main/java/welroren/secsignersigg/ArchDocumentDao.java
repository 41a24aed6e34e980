/*
 * Reads and writes archive document records through the BaseDao helpers. It also keeps a
 * per-document download count, which may live either in its own field or inside an "INTERNAL"
 * entry of the signatures JSON. getDownloadCount reads the field and falls back to that JSON entry
 * when the field is zero. updateDocument writes the new count to the field and, in the same zero
 * case, drops the JSON entry before persisting.
 */
package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import welroren.archive.bo.ArchDocument;

public class ArchDocumentDao extends BaseDao<ArchDocument> {
	public ArchDocumentDao(RequestContext inputDao, DaoConfig connection) {
		super(inputDao, connection);
	}

	/**
	 * Creates a new, empty document instance.
	 *
	 * @return the instance
	 */
	@Override
	protected ArchDocument createBo() {
		return new ArchDocument();
	}

	/**
	 * Builds an example object that holds only the portfolio id and lets findByExample query with
	 * it. When either flag is false, the document bytes are set to null on the example before the
	 * query.
	 */
	public List<ArchDocument> findDocuments(Long archPortfolioId, boolean includeDocument , boolean includeContent, final Connection connection) throws SQLException {
		final ArchDocument archDocument = new ArchDocument();
		archDocument.setArchPortfolioId(archPortfolioId);
		if (!includeDocument) {
			archDocument.setDocument((byte[]) null);
		}
		if (!includeContent) {
			archDocument.setDocument((byte[]) null);
		}
		return findByExample(archDocument, connection);
	}

	/**
	 * Swallows both SQLException and SecSignerException and returns null, so a failed lookup
	 * reaches the caller only as null.
	 */
	public ArchDocument findDocument(Long archDocumentId, final Connection connection)  {
		try {
			return getById(archDocumentId,connection);
		} catch (SQLException s) {
			return null;
		} catch (SecSignerException s) {
			return null;
		}
	}

	/**
	 * A non-zero field value wins, and only a zero value causes the signatures JSON to be parsed.
	 * Example: with the field at 0 and the "array" list holding
	 * [{"X":1},{"INTERNAL":1,"documentDownloadCount":5}], the result is 5. With null signatures or
	 * no INTERNAL entry, the result is 0.
	 */
	public static Long getDownloadCount(ArchDocument archDocument) throws JsonParseException {
		if (archDocument.getDocDownloadCount() == 0) {
			Map internalSignature = null;
			if (archDocument.getSignatures() != null) {
				final List<Map> signatures = (List<Map>) JsonParser.parse(archDocument.getSignatures()).toMap().get("array");
				for (final Map signature : signatures) {
					if (!signature.containsKey("INTERNAL")) {
						continue;
					} else {
						internalSignature = signature;
						break;
					}
				}
			}
			if (internalSignature == null) {
				return 0L;
			} else {
				return (Long) internalSignature.getOrDefault("documentDownloadCount", 0L);
			}
		}
		return archDocument.getDocDownloadCount();
	}

	public void updateDocument(ArchDocument archDocument, Long downloadCount, final Connection connection) throws SecSignerException, SQLException, JsonParseException, LengthLimitException {
		// Same zero test as getDownloadCount, so the JSON entry is only touched while the field
		// has not yet carried a count.
		if (archDocument.getDocDownloadCount() == 0) {
			List<Map> signatures = new ArrayList<>();
			Map internalSignature = null;
			if (archDocument.getSignatures() != null) {
				signatures = ((List<Map>) JsonParser.parse(archDocument.getSignatures()).toMap().get("array"));
				for (final Map signature : signatures) {
					if (!signature.containsKey("INTERNAL")) {
						continue;
					} else {
						internalSignature = signature;
						break;
					}
				}
			}
			if (internalSignature != null) {
				// Only the first INTERNAL entry is removed. The remaining list is serialized back
				// to UTF-8 JSON and replaces the stored signatures before the count is written to
				// the field and the row is updated.
				signatures.remove(internalSignature);
				archDocument.setSignatures(Json.toJson(signatures).getBytes(StandardCharsets.UTF_8));
			}
		}
		archDocument.setDocDownloadCount(downloadCount);
		updateBoDefault(archDocument, connection);
	}
}
