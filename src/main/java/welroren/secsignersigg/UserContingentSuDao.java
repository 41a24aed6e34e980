/*
 * Supplies the generic base DAO with new UserContingentSU objects and adds no methods of its own.
 */
package welroren.secsignersigg;

import welroren.user.bo.UserContingentSU;

public class UserContingentSuDao extends BaseDao<UserContingentSU> {

    public UserContingentSuDao(RequestContext ctx, DaoConfig controllerThread){
        super(ctx,controllerThread);
    }

    @Override
    protected UserContingentSU createBo() {
        return new UserContingentSU();
    }

}
