/*
 * Data access for general user group type records, plus a static helper that maps a numeric type
 * id to a display label without any database call.
 */
package welroren.secsignersigg;

import welroren.mobile.bo.GenUserGroupType;

public class GenUserGroupTypeService extends BaseDao<GenUserGroupType> {

    public static String typeName(int aTypeId) {
        switch (aTypeId) {
            case 1: return "UserGroup";
            case 2: return "External UserGroup";
            // Ids other than 1 and 2 still return text that includes the id.
            default: return "Unkown (" + aTypeId + ")";
        }
    }

    public GenUserGroupTypeService(RequestContext aContext, DaoConfig session) {
        super(aContext, session);
    }

    @Override
    protected GenUserGroupType createBo() {
        return new GenUserGroupType();
    }
}
