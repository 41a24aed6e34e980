/*
 * Data access for document check requests of a workflow portfolio, with save overridden to go
 * through saveBoFlagged with the flag true. findSummaries combines the checks of a step with their
 * logs from WorkflPfDocChLogDao into one history object per check.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import welroren.workflow.bo.WorkflPfDocChLog;
import welroren.workflow.bo.WorkflPfDocCheck;

public class WorkflPfDocCheckDao extends BaseDao<WorkflPfDocCheck> {
    public WorkflPfDocCheckDao(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected WorkflPfDocCheck createBo() {
        return new WorkflPfDocCheck();
    }

    @Override
    public void save(BusinessObject bo, Connection conn) throws SecSignerException, LengthLimitException, SQLException {
        saveBoFlagged(bo, conn, true);
    }

    public List<WorkflPfDocCheck> findByPortfolioId(Long portfolioId, Connection conn) throws SQLException {
        // A null id throws NullPointerException with this message instead of the
        // SecSignerException used elsewhere in these DAOs.
        Objects.requireNonNull(portfolioId, "Given portfolio ID must not be null.");

        WorkflPfDocCheck workflPfDocCheck = new WorkflPfDocCheck();
        // The argument is written into the portfolio-ID field, so rows are matched by portfolio ID.
        workflPfDocCheck.setWorkflPortfolioId(portfolioId);

        return findByExample(workflPfDocCheck, conn);
    }

    public List<HistoryTo> findSummaries(Long portfolioId, Long portfolioStepId, Connection conn) throws SQLException, AttributeNotFoundException, DisallowedAttributeException, BoException {
        List<HistoryTo> docChLogs = new ArrayList<>();
        WorkflPfDocCheck lookup = new WorkflPfDocCheck();
        lookup.setWorkflPfStepId(portfolioStepId);
        lookup.setWorkflPortfolioId(portfolioId);
        List<WorkflPfDocCheck> docChecks = findByExample(lookup, conn);
        // All logs for the step and portfolio are fetched once and then split per check in memory,
        // instead of running one query per check.
        List<WorkflPfDocChLog> docChLogs1 = new WorkflPfDocChLogDao(context, session).findLogsByDocCheck(portfolioStepId, portfolioId, conn);
        for (WorkflPfDocCheck docCheck : docChecks) {
            // Each check gets a history object even when it has no logs. An empty check list gives
            // an empty result, and a check without logs gives a history with no entries.
            HistoryTo historyTo = new HistoryTo();
            if (!docChLogs1.isEmpty()) {
                // Logs are matched to the check by equal doc-check id; equals is called on the
                // log's id, so a log with a null doc-check id would throw NullPointerException.
                List<WorkflPfDocChLog> docLogsForCurrentDocCheck = docChLogs1.stream().filter(dcl -> dcl.getWorkflPfDocCheckId().equals(docCheck.getId())).collect(Collectors.toList());
                for (WorkflPfDocChLog docChLog : docLogsForCurrentDocCheck) {
                    HistoryEntryTo entry = new HistoryEntryTo(historyTo);
                    entry.setTimestamp(docChLog.getStartDate());
                    entry.setVersion(docChLog.getUserId());
                    entry.setComment(docChLog.getExtUserAddress());
                    historyTo.addEntry(entry);
                }
            }
            // The check's document id is stored as the batch id of its history object.
            historyTo.setBatchId(docCheck.getWorkflDocumentId());
            docChLogs.add(historyTo);
        }
        return docChLogs;
    }
}
