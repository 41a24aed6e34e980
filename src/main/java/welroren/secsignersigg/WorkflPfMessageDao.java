/*
 * Data access for messages of a workflow portfolio, with save overridden to go through
 * saveBoFlagged with the flag true, and lookups built as examples on portfolio and step ids.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import welroren.workflow.bo.WorkflPfMessage;

public class WorkflPfMessageDao extends BaseDao<WorkflPfMessage> {
    public WorkflPfMessageDao(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected WorkflPfMessage createBo() {
        return new WorkflPfMessage();
    }

    @Override
    public void save(BusinessObject bo, Connection conn) throws SecSignerException, LengthLimitException, SQLException {
        saveBoFlagged(bo, conn, true);
    }

    public List<WorkflPfMessage> findByPortfolioId(Long portfolioId, Connection conn) throws SQLException {
        // A null id throws NullPointerException with this message.
        Objects.requireNonNull(portfolioId, "Given portfolio ID must not be null.");

        WorkflPfMessage workflPfMessage = new WorkflPfMessage();
        // The argument is stored as the portfolio ID, so rows are matched by portfolio ID.
        workflPfMessage.setWorkflPortfolioId(portfolioId);

        return findByExample(workflPfMessage, conn);
    }

    public List<WorkflPfMessage> findMessagesChangedSince(Long stepId, Long portfolioId, Connection conn) throws SQLException {
        WorkflPfMessage lookup = new WorkflPfMessage();
        lookup.setWorkflPfStepId(stepId);
        lookup.setWorkflPortfolioId(portfolioId);
        // No date bound is applied: the result is the messages of this step and portfolio whose
        // code is dateChanged, and neither id is checked for null.
        lookup.setCode("dateChanged");
        return findByExample(lookup, conn);
    }
}
