/*
 * Data access for request queue entries; it only tells BaseDao how to create an empty entry.
 */
package welroren.secsignersigg;

import welroren.mobile.bo.SecSignReqQueueE;

public class SecSignReqQueueEDao extends BaseDao<SecSignReqQueueE> {

    public SecSignReqQueueEDao(RequestContext context, DaoConfig session) {

        super(context, session);
    }

    @Override
    protected SecSignReqQueueE createBo() {

        return new SecSignReqQueueE();
    }
}
