/*
 * Binds the base DAO to signer-change rows by supplying new instances; every query and save comes
 * from BaseDao.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WflPfSgnrChange;

public class WorkflowPfSignerChangeDao extends BaseDao<WflPfSgnrChange> {

    public WorkflowPfSignerChangeDao(RequestContext requestContext, DaoConfig session) {
        super(requestContext, session);
    }

    @Override
    protected WflPfSgnrChange createBo() {
        return new WflPfSgnrChange();
    }
}
