/*
 * Data-access class for AppKeyProtection records; BaseDao builds its generic operations on the
 * empty instance createBo supplies.
 */
package welroren.secsignersigg;

import welroren.pintan.bo.AppKeyProtection;

public class AppKeyProtectionDao extends BaseDao<AppKeyProtection> {

    public AppKeyProtectionDao(RequestContext context, DaoConfig session)
    {
        super(context,session);
    }


    @Override
	protected AppKeyProtection createBo() {
		return new AppKeyProtection();
	}

}
