/*
 * Data access for SoftSignUnitIdProf records that adds nothing to BaseDao except giving it new
 * empty objects.
 */
package welroren.secsignersigg;

import welroren.secpki.bo.SoftSignUnitIdProf;

public class SoftSignUnitIdProfDao extends BaseDao<SoftSignUnitIdProf> {

    public SoftSignUnitIdProfDao(RequestContext context, DaoConfig appServer) {
        super(context, appServer);
    }

    @Override
    protected SoftSignUnitIdProf createBo() {
        return new SoftSignUnitIdProf();
    }
}
