/*
 * Data access for per-document access and signing flags attached to a workflow portfolio step.
 * setDocAccess is an insert-or-update keyed on document id and step id. It looks up existing rows
 * and inserts when there are none. With one match it leaves the row or updates it depending on
 * overwrite, and it refuses when several exist. Calls to save on this DAO, including the insert in
 * setDocAccess, go through saveBoFlagged with the flag false.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPfDocAccess;

public class WorkflPfDocAccessDao extends BaseDao<WorkflPfDocAccess> {
    public WorkflPfDocAccessDao(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected WorkflPfDocAccess createBo() {
        return new WorkflPfDocAccess();
    }

    @NotNull
    public List<WorkflPfDocAccess> findByPortfolioAndStep(Long portfolioId, Long stepId, Connection conn) throws SQLException, SecSignerException {
        // Only the portfolio id is checked; stepId is put into the example as given.
        if (portfolioId == null) {
            throw new SecSignerException("Given portfolio ID must not be null.");
        }

        WorkflPfDocAccess docAccess = new WorkflPfDocAccess();
        docAccess.setWorkflPortfolioId(portfolioId);
        docAccess.setWorkflPfStepId(stepId);

        return findByExample(docAccess, conn);
    }

    @Override
    public void save(BusinessObject bo, Connection conn) throws SecSignerException, LengthLimitException, SQLException {
        saveBoFlagged(bo, conn, false);
    }

    public WorkflPfDocAccess setDocAccess(Long portfolioId, Long stepId, Long documentId, Boolean docAccess, Boolean docSign, boolean overwrite, Connection conn) throws SecSignerException, SQLException {
        // This early return runs before the id checks, so a call with both flags null returns null
        // even when stepId or documentId is null.
        if (docAccess == null && docSign == null) {
            // no access flags given, nothing to store
            return null;
        }
        if (stepId == null) {
            throw new SecSignerException("Cannot set workflow doc access entry. Workflow portfolio step id is null.");
        }

        if (documentId == null) {
            throw new SecSignerException("Cannot set workflow doc access entry. Document id is null.");
        }

        // The lookup keys on document and step only; portfolioId is neither checked nor matched
        // here and is written only when a new row is inserted.
        WorkflPfDocAccess docAccessLookup = new WorkflPfDocAccess();
        docAccessLookup.setWorkflDocumentId(documentId);
        docAccessLookup.setWorkflPfStepId(stepId);

        List<WorkflPfDocAccess> workflPfDocAccesses = findByExample(docAccessLookup, conn);
        if (workflPfDocAccesses.isEmpty()) {
            WorkflPfDocAccess newDocAccess = new WorkflPfDocAccess();
            newDocAccess.setWorkflDocumentId(documentId);
            newDocAccess.setWorkflPortfolioId(portfolioId);
            newDocAccess.setWorkflPfStepId(stepId);
            newDocAccess.setWorkflowDocAccess(docAccess);
            newDocAccess.setWorkflowDocSign(docSign);
            try {
                save(newDocAccess, conn);
                return newDocAccess;
            } catch (BoException e) {
                throw new SecSignerException("Cannot insert portfolio step workflow doc access entry in table WorkflPfDocAccess: " + e.getMessage(), e);
            }
        } else if (workflPfDocAccesses.size() == 1) {
            if (!overwrite) {
                // Without overwrite, the stored row is returned as found and the flags passed in
                // are ignored.
                return workflPfDocAccesses.get(0);
            }
            WorkflPfDocAccess updatedDocAccess = new WorkflPfDocAccess();
            updatedDocAccess.setWorkflDocumentId(documentId);
            updatedDocAccess.setWorkflPfStepId(stepId);

            WorkflPfDocAccess newAttributes = new WorkflPfDocAccess();
            newAttributes.setWorkflowDocAccess(docAccess);
            newAttributes.setWorkflowDocSign(docSign);
            try {
                // The first argument holds only the new flag values and the second only the key,
                // so the flags of the row for this document and step are the ones changed.
                updateBo(newAttributes, updatedDocAccess, conn);
            } catch (BoException e) {
                throw new SecSignerException("Cannot update portfolio step workflow doc access entry in table WorkflPfDocAccess: " + e.getMessage(), e);
            }
            // The ids are added only after the update so they are not among the written
            // attributes; the object returned carries ids and flags but no row id or portfolio id.
            newAttributes.setWorkflDocumentId(documentId);
            newAttributes.setWorkflPfStepId(stepId);
            return newAttributes;
        } else {
            // Two or more rows for the same document and step stop the call instead of choosing
            // one.
            throw new SecSignerException("Cannot set workflow doc access. Found " + workflPfDocAccesses.size() + " entries for workflow portfolio step id '" + stepId + " and document id " + documentId + ". Must exactly 1!");
        }
    }
}
