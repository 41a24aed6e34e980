package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflPfStep;

/**
 * The thread cache of the portfolio steps that the workflow mailer reads. A step whose signers
 * were changed is updated here, so later reads in the same thread see the stored state.
 */
public class PortfolioStepCache {
	private final RequestContext context;

	public PortfolioStepCache(RequestContext context) {
		this.context = context;
	}

	/**
	 * Loads the portfolio step again from the database with the given connection ID and puts it
	 * into the cache; a step that no longer exists, or that belongs to another portfolio, is
	 * removed from it.
	 */
	public void update(Long portfolioId, Long stepId, String dbName) throws SQLException, SecSignerException {
		// The cache is per thread, so an update reaches only later reads on this same thread.
		Cache<Long, WorkflPfStep> cache = CacheManager.getInstance()
			.getOrCreateThreadCache(WorkflowMailer.class, Long.class, WorkflPfStep.class);
		AbstractSqlDatabase db = context.getDatabase(dbName);
		Connection conn = db.openConnection();
		try {
			WorkflPfStep step = BlFactory.getInstance(WorkflPfStepDao.class).getById(stepId, conn);
			// A null portfolioId skips the ownership check, and any existing step is cached.
			if (step == null || (portfolioId != null && !portfolioId.equals(step.getPortfolioId()))) {
				cache.remove(stepId);
			} else {
				cache.put(stepId, step);
			}
		} finally {
			// Closed even when the lookup throws; the cache is then left as it was.
			db.closeConnection(conn);
		}
	}
}
