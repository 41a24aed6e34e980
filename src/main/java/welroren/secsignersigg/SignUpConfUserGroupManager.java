/*
 * Entity layer for sign-up configuration user group rows; it only supplies the business-object
 * factory to AbstractEntityBl.
 */
package welroren.secsignersigg;

import welroren.user.bo.SignUpConfUsrGrp;

public class SignUpConfUserGroupManager extends AbstractEntityBl<SignUpConfUsrGrp> {

    public SignUpConfUserGroupManager(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected SignUpConfUsrGrp createBo() {
        return new SignUpConfUsrGrp();
    }
}
