/*
 * Supplies AbstractEntityBl with new UserGroupAgent objects as its business object and adds no
 * methods of its own.
 */
package welroren.secsignersigg;

import welroren.user.bo.UserGroupAgent;

public class UserGroupAgentDao extends AbstractEntityBl<UserGroupAgent> {

    public UserGroupAgentDao(RequestContext ctx, DaoConfig controllerThread){
        super(ctx, controllerThread);
    }

    @Override
    protected UserGroupAgent createBo() {
        return new UserGroupAgent();
    }


}
