/*
 * BaseDao for IncrHashTreeMsg objects: it only creates new instances and inherits everything else
 * from BaseDao.
 */
package welroren.secsignersigg;

import welroren.secpki.bo.IncrHashTreeMsg;

public class IncrHashTreeMsgDao extends BaseDao<IncrHashTreeMsg> {

    public IncrHashTreeMsgDao(RequestContext requestContext, DaoConfig applicationServerThread) {
        super(requestContext, applicationServerThread);
    }

    @Override
    protected IncrHashTreeMsg createBo() {
        return new IncrHashTreeMsg();
    }

}
