package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflPfUpDocDat;
import welroren.workflow.bo.WorkflPfUpldDoc;

/**
 * Data access for the content entries of uploaded documents.
 */
public class UploadDocDatDao extends BaseDao<WorkflPfUpDocDat> {
	
	public UploadDocDatDao(RequestContext context, DaoConfig thread) {
		super(context, thread);
	}
	
	@Override
	protected WorkflPfUpDocDat createBo() {
		return new WorkflPfUpDocDat();
	}
	
	/**
	 * Saves the given uploaded document data object in the database.
	 * 
	 * @param uploadDocDat the uploaded document data to save
	 * @param conn the DB connection to use to save the entry
	 * @throws SecSignerException if saving the entry fails
	 * @throws LengthLimitException 
	 * @throws SQLException 
	 */
	@Override
	public void save(final BusinessObject uploadDocDat, final Connection conn) throws SecSignerException, LengthLimitException, SQLException {
		// Always saves with the flag set to true.
		saveBoFlagged(uploadDocDat, conn, true);
	}
	
	/**
	 * Returns the document data of all uploaded documents of the given step and portfolio.
	 * 
	 * @param workflowPortfolioStepId the workflow portfolio step ID to filter by
	 * @param workflowPortfolioId the portfolio ID to filter by
	 * @param conn				the DB connection to use to perform the SQL queries
	 * @return					{@code WorkflPfUpDocDat[0..n]}
	 * @throws SQLException		if the SQL queries fail
	 * @throws SecSignerException if the IN pattern cannot be set
	 */
	public List<WorkflPfUpDocDat> findDocData(final Long workflowPortfolioStepId, final Long workflowPortfolioId, final Connection conn) throws SQLException, SecSignerException {
		final WorkflPfUpldDoc pfUpldDocDummy = new WorkflPfUpldDoc();
		pfUpldDocDummy.setWorkflPfUpldDocIdLegacy(0L);
		final WorkflPfUpldDoc pfUpldDocPattern = new WorkflPfUpldDoc();
		pfUpldDocPattern.remove(pfUpldDocDummy);
		pfUpldDocPattern.setWorkflPfStepId(workflowPortfolioStepId);
		pfUpldDocPattern.setWorkflPortfolioId(workflowPortfolioId);
		pfUpldDocPattern.setName("WorkflPfUpldDoc");
		
        final WorkflPfUpDocDat pattern = new WorkflPfUpDocDat();
        try {
			// 12 is the QBE IN pattern
			pattern.addCondition("workflPfUpldDocId", 12, pfUpldDocPattern);
		} catch (BoException e) {
			throw new SecSignerException("Cannot set QBEPattern IN for WorkflPfUpDocDat: " + e.getMessage(), e);
		}
        return findByExample(pattern, conn);
	}
}
