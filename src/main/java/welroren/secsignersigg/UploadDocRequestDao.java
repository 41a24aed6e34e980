package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import welroren.workflow.bo.WorkflPfUpDocDat;
import welroren.workflow.bo.WorkflPfUpldDoc;

/**
 * Data access for upload document requests of workflow steps.
 */
public class UploadDocRequestDao extends BaseDao<WorkflPfUpldDoc> {

	public UploadDocRequestDao(RequestContext context, DaoConfig thread) {
		super(context, thread);
	}
	
	@Override
	protected WorkflPfUpldDoc createBo() {
		return new WorkflPfUpldDoc();
	}
	
	/**
	 * Saves the given document request object in the database.
	 * 
	 * @param uploadDocRequest	document request that is to be saved (saved to the database)
	 * @param conn the DB connection to use to save the entry
	 * @throws SecSignerException 
	 * @throws LengthLimitException 
	 * @throws SQLException 
	 */
	@Override
	public void save(final BusinessObject uploadDocRequest, final Connection conn) throws SecSignerException, LengthLimitException, SQLException {
		// Always saves with the flag set to true.
		saveBoFlagged(uploadDocRequest, conn, true);
	}
	
	/**
	 * Returns {@code true} if any document is available for the given workflow step ID.
	 * 
	 * @param stepId the ID of the workflow step to find documents for
	 * @param conn the DB connection to be used to obtain the documents
	 * @return {@code true} if any document is available for the given workflow step ID
	 * @throws SQLException if the SQL query fails
	 * @throws SecSignerException 
	 */
	public boolean hasDocuments(final Long stepId, final Connection conn) throws SQLException, SecSignerException {
		// Builds the full document list with the portfolio left null, only to test whether it is
		// non-empty.
		return CollectionUtils.isNotEmpty(findSignedDocuments(stepId, null, conn));
	}
	
	/**
     * Searches all {@link WorkflPfUpldDoc} objects that correspond to the given portfolio ID.
     * 
     * @param portfolioId		the portfolio ID of which the {@link WorkflPfUpldDoc} objects
     *     						should be searched
     * @param conn				the DB connection to be used to execute the SQL query
     * @return					a list of all {@link WorkflPfUpldDoc} objects that are stored
     *     						in the database for the given portfolio ID
     * @throws SQLException		if the SQL query fails
     */
	public List<WorkflPfUpldDoc> findByPortfolioId(final Long portfolioId, final Connection conn) throws SQLException {
		Objects.requireNonNull(portfolioId, "Given portfolio ID must not be null.");
		
		final WorkflPfUpldDoc uploadDocRequestPattern = new WorkflPfUpldDoc();
		uploadDocRequestPattern.setWorkflPortfolioId(portfolioId);
		return findByExample(uploadDocRequestPattern, conn);
	}
	
	/**
	 * Searches all uploaded documents of the given step and portfolio and fills them with
	 * their attachments.
	 * 
	 * @param signatureId		the step ID for which the documents should be returned
	 * @param portfolioId		the portfolio ID for which the documents should be returned
	 * @param conn				the DB connection to use to perform the SQL queries
	 * @return					the list of all found documents with their attachments
	 * @throws SQLException		if the SQL statement fails to execute
	 * @throws SecSignerException 
	 */
	public List<SignedDocumentTo> findSignedDocuments(final Long signatureId, final Long portfolioId, final Connection conn) throws SQLException, SecSignerException {
		final List<SignedDocumentTo> uploadedDocTos = new ArrayList<SignedDocumentTo>();
		
		final WorkflPfUpldDoc filterUploadDocRequest = new WorkflPfUpldDoc();
		filterUploadDocRequest.setWorkflPfStepId(signatureId);
		filterUploadDocRequest.setWorkflPortfolioId(portfolioId);
		final List<WorkflPfUpldDoc> rootDocuments = findByExample(filterUploadDocRequest, conn);
		
		final UploadDocDatDao datDao = new UploadDocDatDao(context, session);
		final List<WorkflPfUpDocDat> allDocData = datDao.findDocData(signatureId, portfolioId, conn);
		
		for (final WorkflPfUpldDoc rootDocumentType: rootDocuments) {
			final SignedDocumentTo uploadDocTo = new SignedDocumentTo();
			
			// With no data at all, the per-document scan is skipped and documents come back
			// without attachments.
			if (! allDocData.isEmpty()) {
				// Each document scans the whole data list, so the cost grows with documents times
				// attachments.
				final List<WorkflPfUpDocDat> docData = allDocData.stream().filter((t) -> t.getWorkflPfUpldDocId().equals(rootDocumentType.getId())).collect(Collectors.toList());
				for (final WorkflPfUpDocDat attachment : docData) {
					final AttachmentTo attachTo = new AttachmentTo(uploadDocTo);
					attachTo.setContent(attachment.getDocumentData());
					attachTo.setSequence(attachment.getDocumentIndex());
					attachTo.setExtension(attachment.getOriginalFileExt());
					uploadDocTo.addAttachment(attachTo);
				}
			}
			
			uploadDocTo.setDocumentSerial(rootDocumentType.getId());
			uploadDocTo.setCreatedAt(rootDocumentType.getWorkflPfStepId());
			uploadDocTo.setModifiedAt(rootDocumentType.getWorkflPortfolioId());
			uploadDocTo.setDocumentName(rootDocumentType.getDocumentName());
			uploadDocTo.setTotalSize(rootDocumentType.getDocumentIndex());
			uploadDocTo.setComplete(rootDocumentType.getUploadRequired());
			
			uploadedDocTos.add(uploadDocTo);
		}
		
		return uploadedDocTos;
	}
}
