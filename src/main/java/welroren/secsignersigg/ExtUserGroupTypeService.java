/*
 * Data access for external user group type records, plus a static helper that maps a numeric type
 * id to a display label without any database call.
 */
package welroren.secsignersigg;

import welroren.mobile.bo.ExtUserGroupType;

public class ExtUserGroupTypeService extends BaseDao<ExtUserGroupType> {

    public static String typeName(int aTypeId) {
        switch (aTypeId) {
            case 1: return "LDAP";
            case 2: return "Azure AD";
            // Any other id, such as 7, still returns text that carries that number.
            default: return "Unkown (" + aTypeId + ")";
        }
    }

    public ExtUserGroupTypeService(RequestContext aContext, DaoConfig session) {
        super(aContext, session);
    }

    @Override
    protected ExtUserGroupType createBo() {
        return new ExtUserGroupType();
    }
}
