/*
 * BaseDao for RevocReasonType objects: it only creates new instances and inherits everything else
 * from BaseDao.
 */
package welroren.secsignersigg;

import welroren.secpki.bo.RevocReasonType;

public class RevocReasonDao extends BaseDao<RevocReasonType> {

    public RevocReasonDao(RequestContext requestContext, DaoConfig applicationServerThread) {
        super(requestContext, applicationServerThread);
    }

    @Override
    protected RevocReasonType createBo() {
        return new RevocReasonType();
    }

}
