/*
 * Data access for UserCertExpWrn objects; it only overrides createBo and inherits everything else
 * from BaseDao.
 */
package welroren.secsignersigg;

import welroren.user.bo.UserCertExpWrn;

public class UserCertExpWrnDao extends BaseDao<UserCertExpWrn> {
    public UserCertExpWrnDao(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected UserCertExpWrn createBo() {
        return new UserCertExpWrn();
    }

}
