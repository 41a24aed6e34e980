/*
 * Data access for workflow portfolio manager rows, keyed by the portfolio they manage. Methods
 * count, find or delete rows by that managed portfolio id, and setSignerAsManager builds a new row
 * from a step signer. save is overridden to go through saveBoFlagged with the flag false.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfManager;

public class WorkflPfManagerDao extends BaseDao<WorkflPfManager> {
    public WorkflPfManagerDao(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected WorkflPfManager createBo() {
        return new WorkflPfManager();
    }

    @Override
    public void save(BusinessObject bo, Connection conn) throws SecSignerException, LengthLimitException, SQLException {
        saveBoFlagged(bo, conn, false);
    }

    public long countByPortfolioId(Long portfolioId, Connection conn) throws SecSignerException, SQLException {
        // There is no null check here, so a null id is put into the example as it is.
        WorkflPfManager wm = new WorkflPfManager();
        wm.setManagedPortfolioId(portfolioId);
        return countBo(wm, conn);
    }

    public void setSignerAsManager(WflPfStepSigner signer, Long portfolioId, Connection conn) throws SecSignerException, SQLException {
        if (portfolioId == null) {
            throw new SecSignerException("Cannot set signer as workflow manager. PortfolioID is null.");
        }

        if (signer == null) {
            throw new SecSignerException("Cannot set signer as workflow manager. Signer is null.");
        }

        // The row's fields are copied from the signer's getters as written below, and none of them
        // is checked for null.
        WorkflPfManager workflowManager = new WorkflPfManager();
        workflowManager.setManagedPortfolioId(portfolioId);
        workflowManager.setUserId(signer.getUserIdId());
        workflowManager.setPortfolioId(signer.getUserGroupId());
        workflowManager.setOrgId(signer.getGenericUserGroupId());
        try {
            save(workflowManager, conn);
        } catch (BoException e) {
            // The message includes the signer's string form and the portfolio id; an SQLException
            // from save passes through unwrapped.
            throw new SecSignerException("Cannot set signer '" + signer + "' as workflow portfolio manager for workflow portfiolio with ID '" + portfolioId + "'", e);
        }
    }

    public long deleteManagers(Long portfolioId, Connection conn) throws SecSignerException {
        if (portfolioId == null) {
            throw new SecSignerException("Cannot delete entries from WorkflPfManager. Portfolio ID is null.");
        }
        WorkflPfManager workflPfManager = new WorkflPfManager();
        workflPfManager.setManagedPortfolioId(portfolioId);
        try {
            // The count returned by the base delete is written to the trace log and then returned.
            long n = delete(workflPfManager, conn);
            Logger.logTrace("Deleted " + n + " entries from WorkflPfManager");
            return n;
        } catch (SecSignerException | SQLException e) {
            // Both exception kinds become a new SecSignerException whose message repeats the
            // cause's message.
            throw new SecSignerException("Cannot delete entries from WorkflPfManager: " + e.getMessage(), e);
        }
    }

    public List<WorkflPfManager> findByPortfolioId(Long portfolioId, Connection conn) throws SQLException {
        // A null id throws NullPointerException with this message rather than a
        // SecSignerException.
        Objects.requireNonNull(portfolioId, "Cannot get workflow portfolio manager. Portolio ID is null.");
        WorkflPfManager wm = new WorkflPfManager();
        wm.setManagedPortfolioId(portfolioId);
        return findByExample(wm, conn);
    }
}
