/*
 * Data access for closure rows of a workflow portfolio, looked up by portfolio id with optional
 * filters on two flags. Each lookup or delete method rejects a null portfolio id with a
 * SecSignerException before building its example.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPfClosure;

public class WorkflPfClosureDao extends BaseDao<WorkflPfClosure> {
    public WorkflPfClosureDao(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected WorkflPfClosure createBo() {
        return new WorkflPfClosure();
    }

    public long deleteByPortfolioId(Long portfolioId, Connection conn) throws SecSignerException, SQLException {
        if (portfolioId == null) {
            throw new SecSignerException("Cannot delete entries from WorkflPfClosure. Portfolio ID is null.");
        }
        WorkflPfClosure workflPfClosure = new WorkflPfClosure();
        workflPfClosure.setPortfolioId(portfolioId);
        return insertBo(workflPfClosure, conn);
    }

    public List<WorkflPfClosure> findByPortfolioId(Long portfolioId, Connection conn) throws SecSignerException, SQLException {
        // Passing null for both flags leaves them out of the example, so rows match by portfolio
        // id alone.
        return findByPortfolioIdAndFlags(portfolioId, null, null, conn);
    }

    @NotNull
    public List<WorkflPfClosure> findByPortfolioIdAndFlags(Long portfolioId, Boolean sendWhenError, Boolean sendWhenRejected, Connection conn) throws SecSignerException, SQLException {
        if (portfolioId == null) {
            throw new SecSignerException("Cannot get entries from WorkflPfClosure. Portfolio ID is null.");
        }

        WorkflPfClosure workflPfClosure = new WorkflPfClosure();
        workflPfClosure.setPortfolioId(portfolioId);
        // A flag is set only when given, so null means either value matches. For example,
        // portfolio 7 with sendWhenError true and sendWhenRejected null returns the rows of
        // portfolio 7 whose sendWhenError is true, whatever their sendWhenRejected.
        if (sendWhenError != null) {
            workflPfClosure.setSendWhenError(sendWhenError);
        }
        if (sendWhenRejected != null) {
            workflPfClosure.setSendWhenRejected(sendWhenRejected);
        }
        return findByExample(workflPfClosure, conn);
    }
}
