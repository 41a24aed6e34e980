/*
 * Finds the documents linked to a step signer by filtering link rows on the step signer ID.
 * hasSignDocs reuses that lookup and reports whether any ID came back.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import welroren.workflow.bo.WflPfBSSgnDocSgn;

public class WorkflowPfSignDocSignerDao extends BaseDao<WflPfBSSgnDocSgn> {

    public WorkflowPfSignDocSignerDao(RequestContext requestContext, DaoConfig session) {
        super(requestContext, session);
    }

    @Override
    protected WflPfBSSgnDocSgn createBo() {
        return new WflPfBSSgnDocSgn();
    }

    public List<Long> findSignDocIds(Connection connection, Long workflPfStepSignerId) throws SQLException {
        WflPfBSSgnDocSgn wflPfBSSgnDocSgn = new WflPfBSSgnDocSgn();
        wflPfBSSgnDocSgn.setWflPfStepSignerId(workflPfStepSignerId);
        // Returns one document ID per matching link row, in result order, without removing
        // duplicates.
        return findByExample(wflPfBSSgnDocSgn, connection).stream().map(WflPfBSSgnDocSgn::getWorkflDocumentId).collect(Collectors.toList());
    }

    public Boolean hasSignDocs(Connection connection, Long workflPfStepSignerId) throws SQLException {
        List<Long> signDocIdList = findSignDocIds(connection, workflPfStepSignerId);
        // Returns a boxed Boolean that is never null here: an empty or null list gives false.
        return !CollectionUtils.isEmpty(signDocIdList);
    }

}
