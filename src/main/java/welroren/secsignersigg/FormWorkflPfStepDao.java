/*
 * Stores and looks up the records linking a workflow portfolio step to a form, a form instance and
 * a sequence. insertStep starts from createDefault, overwrites its form instance id and sequence,
 * sets the form and step ids, and saves through the overridden save. The lookups build an example
 * object and pass it to findByExample: findStepIds returns the matching sequences, and
 * getSignerFormAssociations returns each matching record as a map from getBoAsMap.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import welroren.forms.bo.FormWorkflPfStep;

public class FormWorkflPfStepDao extends BaseDao<FormWorkflPfStep> {
    public FormWorkflPfStepDao(RequestContext pFormContext, DaoConfig pFormConfig) {
        super(pFormContext, pFormConfig);
    }

    @Override
    protected FormWorkflPfStep createBo() {
        return new FormWorkflPfStep();
    }

    /**
     * Both defaults are replaced by insertStep, so they only remain when the object is saved some
     * other way.
     */
    public static FormWorkflPfStep createDefault() {
        FormWorkflPfStep ws = new FormWorkflPfStep();

        ws.setFormInstanceId(FormWorkflPfStep.DEFAULT_FORM_ID);
        ws.setSequence(FormWorkflPfStep.DEFAULT_SEQUENCE);

        return ws;
    }

    /**
     * Single saves go through saveBoFlagged with the flag false, while saveAll inserts the whole
     * list through insertBatchChecked.
     */
    @Override
    public void save(BusinessObject bo, Connection conn) throws ServiceException, SQLException, LengthLimitException {
        super.saveBoFlagged(bo, conn, false);
    }

    @Override
    public void saveAll(List<? extends BusinessObject> allBusinessObjects, Connection conn)
            throws ServiceException, SQLException, DatabaseException, LengthLimitException {
        super.insertBatchChecked(allBusinessObjects, false, 500, conn, false);
    }

    /**
     * Records are matched on both the step id and the form instance id; with no match a new empty
     * list is returned, otherwise one sequence per record in query order.
     */
    public List<Integer> findStepIds(Long workflPfStepId, Long formInstanceId, Connection conn) throws SQLException {
        FormWorkflPfStep flow = new FormWorkflPfStep();

        flow.setWorkflPfStepId(workflPfStepId);
        flow.setFormInstanceId(formInstanceId);

        List<FormWorkflPfStep> steps = findByExample(flow, conn);

        if (steps.isEmpty()) {
            return new ArrayList<>();
        }

        return steps.stream().map(FormWorkflPfStep::getSequence).collect(Collectors.toList());
    }

    /**
     * Both ids must be non-null, or a NullPointerException with the given message is thrown;
     * records are matched on the step id taken from pWorkflPfId, and each is returned as a map.
     */
    public List<Map<String, Object>> getSignerFormAssociations(Long pPortfolioId, Long pWorkflPfId, Connection conn)
            throws SQLException {
        Objects.requireNonNull(pPortfolioId, "Cannot get workflow portfolio signer form associations. Portfolio ID is null.");
        Objects.requireNonNull(pWorkflPfId, "Cannot get workflow portfolio signer form associations. Workflow portfolio ID is null.");

        List<Map<String, Object>> response = new ArrayList<>();
        FormWorkflPfStep r = new FormWorkflPfStep();
        List<FormWorkflPfStep> sigForm = null;

        r.setWorkflPfStepId(pWorkflPfId);
        sigForm = findByExample(r, conn);

        for (FormWorkflPfStep form : sigForm) {
            response.add(BaseDao.getBoAsMap(form));
        }

        return response;
    }

    @Override
    public long insertBo(BusinessObject bo, Connection conn) throws ServiceException, SQLException {
        return super.insertBo(bo, conn);
    }

    /**
     * The given ids and seq replace the defaults before save stores the record through
     * saveBoFlagged.
     */
    public void insertStep(Long workflPfStepId, Long formId, Long formInstanceId, Integer seq,
                           Connection conn) throws LengthLimitException, ServiceException, SQLException {
        FormWorkflPfStep defaultObj = FormWorkflPfStepDao.createDefault();

        defaultObj.setFormInstanceId(formInstanceId);
        defaultObj.setFormId(formId);
        defaultObj.setWorkflPfStepId(workflPfStepId);
        defaultObj.setSequence(seq);
        save(defaultObj, conn);
    }
}
