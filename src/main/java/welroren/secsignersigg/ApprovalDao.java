/*
 * Reads, inserts and deletes portfolio approval records through the generic BaseDao, on a
 * connection the caller supplies. Lookups build an example object with only the wanted fields set
 * and pass it to findByExample. Where several records match, the "latest" is the one with the
 * highest ID. Deleting by portfolio removes the linked approval data and entries first, then the
 * approvals themselves.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPfApproval;

public class ApprovalDao extends BaseDao<WorkflPfApproval> {
    public ApprovalDao(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected WorkflPfApproval createBo() {
        return new WorkflPfApproval();
    }

    @Override
    public void save(BusinessObject bo, Connection conn)
            throws SecSignerException, LengthLimitException, SQLException {
        // The saving is delegated to saveBoFlagged with the flag set to true, where
        // NotesHistoryDao passes false.
        saveBoFlagged(bo, conn, true);
    }

    public WorkflPfApproval findLatestByPortfolio(@NotNull Long portfolioId, Connection conn)
            throws SecSignerException, SQLException {
        Objects.requireNonNull(portfolioId, "Given portfolio ID must not be null.");
        WorkflPfApproval qbe = new WorkflPfApproval();
        qbe.setPortfolioId(portfolioId);
        final List<WorkflPfApproval> all = findByExample(qbe, conn);
        // With no matching row the stream is empty and the method returns null; otherwise the
        // highest ID wins, e.g. IDs 4, 9 and 7 give the record with ID 9.
        return all.stream().max(Comparator.comparing(BusinessObject::getId)).orElse(null);
    }

    public WorkflPfApproval findLatest(@NotNull WorkflPfApproval qbe, Connection conn) throws SQLException {
        Objects.requireNonNull(qbe, "Given approval object must not be null.");
        // Clearing the ID makes the example match every record sharing its other fields instead of
        // a single row; this changes the caller's object.
        qbe.setId((Long) null);
        final List<WorkflPfApproval> all = findByExample(qbe, conn);
        return all.stream().max(Comparator.comparing(BusinessObject::getId)).orElse(null);
    }

    /**
     * Inserts an approval object into the database
     * @return the ID of the new approval object
     */
    public Long insertApproval(@NotNull WorkflPfApproval wflPfApproval, Connection conn) throws SecSignerException {
        Objects.requireNonNull(wflPfApproval, "Given workflow portfolio approval must not be null.");
        try {
            save(wflPfApproval, conn);
        }catch (BoException | SQLException | SecSignerException e) {
            throw new SecSignerException("Cannot insert workflow portfolio approval.", e);
        }

        // The result is the ID the object holds after save has run.
        return wflPfApproval.getId();
    }

    public long deleteByPortfolio(Long portfolioId, Connection conn) throws SecSignerException, SQLException {
        final WorkflApprovDataDao approvDataDao = new WorkflApprovDataDao(context, session);
        WorkflPfApproval qbe = new WorkflPfApproval();
        qbe.setPortfolioId(portfolioId);
        // The approval data of every matching approval is removed before the approvals it belongs
        // to.
        for (WorkflPfApproval approval : findByExample(qbe, conn)) {
            approvDataDao.deleteByApprovalId(approval.getId(), conn);
        }
        // This must run before the delete on the last line, which would otherwise leave no
        // approval to find; entries are removed only for this highest-ID approval.
        final WorkflPfApproval latest = findLatestByPortfolio(portfolioId, conn);
        if(latest != null) {
            final WPfApprEntriesDao wPfApprEntriesDao = new WPfApprEntriesDao(context, session);
            wPfApprEntriesDao.deleteByApprovalId(latest.getId(), conn);
        }
        return delete(qbe, conn);
    }



}
