/*
 * Data access for UserAgent objects; it only overrides createBo and inherits all queries from
 * BaseDao.
 */
package welroren.secsignersigg;

import welroren.user.bo.UserAgent;

public class UserAgentDao extends BaseDao<UserAgent> {
    public UserAgentDao(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected UserAgent createBo() {
        return new UserAgent();
    }

}
