/*
 * Data access for the log of who viewed a document check, with save overridden to go through
 * saveBoFlagged with the flag true. logDocCheck records a first view per check, user and external
 * address, using WorkflPfDocCheckDao to find the check. findLogsByDocCheck selects logs through a
 * condition built from a doc-check example for a step and portfolio.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import welroren.workflow.bo.WorkflPfDocChLog;
import welroren.workflow.bo.WorkflPfDocCheck;

public class WorkflPfDocChLogDao extends BaseDao<WorkflPfDocChLog> {
    public WorkflPfDocChLogDao(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected WorkflPfDocChLog createBo() {
        return new WorkflPfDocChLog();
    }

    @Override
    public void save(BusinessObject bo, Connection conn) throws SecSignerException, LengthLimitException, SQLException {
        saveBoFlagged(bo, conn, true);
    }

    public void logDocCheck(Long documentId, Long portfolioId, Long userId, String extUserAddress, Connection conn) throws SQLException, LengthLimitException, BoException, SecSignerException {
        WorkflPfDocCheck lookup = new WorkflPfDocCheck();
        lookup.setWorkflDocumentId(documentId);
        lookup.setWorkflPortfolioId(portfolioId);
        List<WorkflPfDocCheck> chs = new WorkflPfDocCheckDao(context, session).findByExample(lookup, conn);
        // When there is no check request for this document and portfolio, there is nothing to log
        // and the call ends quietly.
        if (chs.isEmpty()) {
            return;
        }

        if (chs.size() > 1) {
            Logger.logWarning("Expected exactly one document check request for a given document id and step id, but got " + chs.size());
        }

        // With several matches, the log is written only against the first one the lookup returned.
        WorkflPfDocCheck ch = chs.get(0);
        WorkflPfDocChLog chLog = new WorkflPfDocChLog();
        chLog.setWorkflPfDocCheckId(ch.getId());
        chLog.setUserId(userId);
        chLog.setExtUserAddress(extUserAddress);
        // An existing log for the same check, user and address ends the call, so each combination
        // is logged at most once. The start date is set only after this search so that it is not
        // part of the match.
        List<WorkflPfDocChLog> checkLogs = findByExample(chLog, conn);
        if (!checkLogs.isEmpty()) {
            return;
        }
        chLog.setStartDate(new Date());
        this.save(chLog, conn);
    }

    public List<WorkflPfDocChLog> findLogsByDocCheck(Long portfolioStepId, Long portfolioId, Connection connection) throws AttributeNotFoundException, DisallowedAttributeException, BoException, SQLException {
        WorkflPfDocCheck latestDocCheckVersion = new WorkflPfDocCheck();
        latestDocCheckVersion.setDeprecatedId(0L);
        WorkflPfDocCheck lookup = new WorkflPfDocCheck();
        lookup.remove(latestDocCheckVersion);
        lookup.setWorkflPfStepId(portfolioStepId);
        lookup.setWorkflPortfolioId(portfolioId);
        lookup.setName("WorkflPfDocCheck");

        final String docCheckForeignKey = "workflPfDocCheckId";
        WorkflPfDocChLog logLookup = new WorkflPfDocChLog();
        // The log example is tied to the doc-check lookup through its workflPfDocCheckId key, so
        // logs are found through the matching checks rather than by a known check id.
        logLookup.addCondition(docCheckForeignKey, 12, lookup);
        return findByExample(logLookup, connection);
    }
}
