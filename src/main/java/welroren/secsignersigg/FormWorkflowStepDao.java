/*
 * Stores and looks up the records linking a workflow step to a form and a sequence. insertStep
 * starts from createDefault, replaces its SEQUENCE_NULL sequence with the given seq, and saves
 * through saveBoFlagged with the flag false. getSignerFormAssociations returns every record for a
 * workflow step as a map.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import welroren.forms.bo.FormWorkflowStep;

public class FormWorkflowStepDao extends BaseDao<FormWorkflowStep> {
    public FormWorkflowStepDao(RequestContext pFormContext, DaoConfig pFormConfig) {
        super(pFormContext, pFormConfig);
    }

    @Override
    protected FormWorkflowStep createBo() {
        return new FormWorkflowStep();
    }

    @Override
    public void save(BusinessObject bo, Connection conn) throws ServiceException, SQLException, LengthLimitException {
        super.saveBoFlagged(bo, conn, false);
    }

    public static FormWorkflowStep createDefault() {
        FormWorkflowStep ws = new FormWorkflowStep();

        ws.setSequence(FormWorkflowStep.SEQUENCE_NULL);

        return ws;
    }

    /**
     * A null step id fails at once with a NullPointerException carrying the message; the query
     * runs on a second DAO built from this one's context and session, and getBoAsMap turns each
     * match into a map.
     */
    public List<Map<String, Object>> getSignerFormAssociations(Long pWorkflowStepId,
                                                               Connection conn) throws SQLException {
        Objects.requireNonNull(pWorkflowStepId, "Cannot get workflow signer form associations. WorkflowStepId is null.");

        List<Map<String, Object>> response = new ArrayList<>();
        FormWorkflowStepDao dao = new FormWorkflowStepDao(context, session);
        FormWorkflowStep r = new FormWorkflowStep();
        List<FormWorkflowStep> sig2form = null;

        r.setWorkflowStepId(pWorkflowStepId);
        sig2form = dao.findByExample(r, conn);

        for (FormWorkflowStep sf : sig2form) {
            response.add(BaseDao.getBoAsMap(sf));
        }

        return response;
    }

    public void insertStep(Long workflStepId, Long formId, Integer seq, Connection conn)
            throws LengthLimitException, ServiceException, SQLException {
        FormWorkflowStep defaultObj = FormWorkflowStepDao.createDefault();

        defaultObj.setWorkflowStepId(workflStepId);
        defaultObj.setFormId(formId);
        defaultObj.setSequence(seq);

        save(defaultObj, conn);
    }
}
