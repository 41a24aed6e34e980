/*
 * BaseDao for IssuedTimestamp objects: it only creates new instances and inherits everything else
 * from BaseDao.
 */
package welroren.secsignersigg;

import welroren.secpki.bo.IssuedTimestamp;

public class IssuedTimestampDao extends BaseDao<IssuedTimestamp> {

    public IssuedTimestampDao(RequestContext requestContext, DaoConfig applicationServerThread) {
        super(requestContext, applicationServerThread);
    }

    @Override
    protected IssuedTimestamp createBo() {
        return new IssuedTimestamp();
    }

}
