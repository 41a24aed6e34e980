/*
 * Data access for SoftKeyCACert objects; it only overrides createBo and inherits everything else
 * from BaseDao.
 */
package welroren.secsignersigg;

import welroren.user.bo.SoftKeyCACert;

public class SoftKeyCACertDao extends BaseDao<SoftKeyCACert> {
    public SoftKeyCACertDao(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected SoftKeyCACert createBo() {
        return new SoftKeyCACert();
    }
}
